/*
 * Checks that callWithSimOption turns a profile and an encoded dial URI into an ACTION_CALL intent
 * on a chosen SIM, and checks the helpers that read, format and judge reply text. The call test
 * first grants the phone-state permission and registers two SIMs. It then expects the profile
 * named "1" to be routed to the second SIM.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void theDialCallsTheTemplateOnTheProfilesSim() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestDb.addSims("89963012345678901234", "89963098765432109876");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Statement profile = new Statement();
        // The name "1" is expected to select the second registered SIM: the assertions ask for
        // slot extra 1 and that SIM's serial as the phone account id.
        profile.name = "1";

        // The template's star and hash signs are encoded into the URI, and the assertion reads
        // back the decoded scheme-specific part, so it compares against the raw template.
        String uri = "tel:" + Uri.encode("*150*1*1234*1*500*0933123456*0933123456#");
        AppPrefs.callWithSimOption(profile, uri, activity);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*150*1*1234*1*500*0933123456*0933123456#", call.getData().getSchemeSpecificPart());
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        PhoneAccountHandle sim = call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        assertEquals("89963098765432109876", sim.getId());
    }

    @Test
    public void digitsAndErrorWordsOfReplies() {
        // Arabic-Indic digits come back as ASCII digits, and the space and dash are dropped,
        // leaving the ten digits of one phone number.
        assertEquals("0933123456", AppPrefs.extractDigits("٠٩٣٣ 123-456"));
        // formatNumber groups thousands with commas and keeps the fraction, while doubleToString
        // drops a zero fraction, so 1500.0 prints as 1500.
        assertEquals("12,500.5", AppPrefs.formatNumber(12500.5));
        assertEquals("1500", AppPrefs.doubleToString(1500.0));
        assertTrue(AppPrefs.containsErrorKeyword("عذرا لا يوجد رصيد كاف"));
        assertFalse(AppPrefs.containsErrorKeyword("تم تحويل 500 وحدة بنجاح"));
        // A null reply counts as having no error word instead of raising an exception.
        assertFalse(AppPrefs.containsErrorKeyword(null));
    }
}
