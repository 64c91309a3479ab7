/*
 * Feeds carrier replies to USSDService as accessibility window events after dials set up through a
 * WholesaleTest host. Each test checks what a reply leaves behind: the back action, the event row,
 * opening-balance rows, the popup started, notifications and flags. The popup tests build mydailog
 * directly from a stored message and read its title visibility and background colour.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.ArgChecks;

/**
 * The carrier's reply reaching USSDService as the system's accessibility event after a dial, and
 * the popup mydailog that shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class UssdReplyTest {

    WholesaleTest host = new WholesaleTest();
    USSDService service;

    @Before
    public void setUp() throws Exception {
        host.setUp();
        // The balance fields are static and may be left over from an earlier test; the balance
        // test checks that they are cleared after a reply.
        AppPrefs.balanceScreen = "";
        AppPrefs.balanceProfile = null;
        service = Robolectric.setupService(USSDService.class);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /**
     * Builds the event the phone app would send and calls the service directly, then idles so the
     * work it posts finishes before any assertion.
     */
    void reply(String className, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        event.setClassName(className);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        WholesaleTest.idle();
    }

    void reply(String text) {
        reply("android.app.AlertDialog", text);
    }

    @Test
    public void replyIsClosedStoredOnTheEventAndShown() {
        host.open();
        host.transfer("0933123456", "1000");
        // Reads the activities started so far, so the later check sees only what the reply opens.
        host.started();
        String text = "تم تحويل 1000 وحدة إلى الرقم 0933123456";
        reply(text);
        // A single back action dismisses the carrier dialog. The reply is stored with result 1 on
        // the event, and sent is cleared.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(text + "|1", host.row("select response, result from event"));
        assertEquals(mydailog.class.getName(), host.started().get(0).getComponent().getClassName());
        assertEquals(text, ArgChecks.get("msg"));
        assertFalse(AppPrefs.sent);
    }

    @Test
    public void replyWithoutADialIsOnlyShown() {
        host.open();
        host.transfer("0933123456", "1000");
        // Clearing sent means no dial is waiting. A FrameLayout event is then ignored outright,
        // while an AlertDialog reply is still dismissed and shown but leaves the event response
        // empty.
        AppPrefs.sent = false;
        host.started();
        reply("android.widget.FrameLayout", "شاشة أخرى");
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertTrue(host.started().isEmpty());
        reply("رد متأخر");
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals("|1", host.row("select response, result from event"));
        assertEquals("رد متأخر", ArgChecks.get("msg"));
    }

    @Test
    public void balanceReplyBecomesAnOpeningRow() {
        host.open();
        host.transfer("0933123456", "1000");
        host.tap(R.id.btnBalanceUnit);
        reply("رصيدك الحالي هو 15,250.50 ل.س. صالح حتى 2026/12/31");
        assertEquals("|1", host.row("select response, result from event"));
        // The grouping comma is dropped, so 15,250.50 is read as 15250.5 and stored as an opening
        // row on profile 1. The profile balance reads back as the whole 15250.
        assertEquals("o|15250.5|1|تحديث تلقائي", host.row("select type, value, profile, note from purch"));
        assertEquals(15250, host.db.getProfileBalance(1));
        assertEquals("", AppPrefs.balanceScreen);
        assertNull(AppPrefs.balanceProfile);
    }

    @Test
    public void prepaidRepliesRefreshTheRetailBalancesAndKeepAmountsFollowedByDots() {
        host.profile(6, "*150*1*5678*1*m*p*p#", "*150*2*1234*5678*1#", "0");
        fast retail = Robolectric.buildActivity(fast.class).setup().get();
        WholesaleTest.click(retail.profile3Value.getRootView(), R.id.profiel3);
        reply("رصيد مسبق الدفع: 2500 ل.س رصيد لاحق الدفع: 0");
        assertEquals("o|2500|6", host.row("select type, value, profile from purch"));
        assertEquals("2500", retail.profile3Value.getText().toString());
        WholesaleTest.click(retail.profile3Value.getRootView(), R.id.profiel3);
        // Both the amount and the trailing 0 are followed by a dot, and 2500.50 must still be read
        // as 2500.5; ordering by ID picks the newest row.
        reply("رصيد مسبق الدفع: 2500.50 S.P. رصيد لاحق الدفع: 0.");
        assertEquals("o|2500.5|6", host.row("select type, value, profile from purch order by ID desc"));
    }

    @Test
    public void errorReplyIsMarkedFailedAndNotifies() {
        host.open();
        host.transfer("0933123456", "1000");
        // An error reply sets result 0 and posts one notification that opens eventmain.
        reply("عذرا لا يمكن إتمام العملية");
        assertEquals("0", host.row("select result from event"));
        List<Notification> shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(eventmain.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("yes", ArgChecks.get("showErorr"));
    }

    int popup(String msg) {
        ArgChecks.put(msg, "msg");
        mydailog popup = Robolectric.buildActivity(mydailog.class).setup().get();
        // A message containing MMI hides the title, and the response text must end with the
        // message.
        assertEquals(msg.contains("MMI") ? View.GONE : View.VISIBLE, popup.title.getVisibility());
        assertTrue(((TextView) popup.findViewById(R.id.response)).getText().toString().endsWith(msg));
        return ((ColorDrawable) popup.back.getBackground()).getColor();
    }

    @Test
    public void popupColoursTheReplyByItsResult() {
        AppPrefs.balancesChanged = false;
        // A refusal shows red (255, 51, 0) and leaves balancesChanged false; an MMI error shows
        // orange; a success shows light green and sets balancesChanged.
        assertEquals(Color.rgb(255, 51, 0), popup("عذرا رصيدك غير كاف"));
        assertFalse(AppPrefs.balancesChanged);
        assertEquals(Color.rgb(255, 153, 0), popup("MMI code error"));
        assertEquals(Color.rgb(235, 255, 215), popup("تم التحويل بنجاح"));
        assertTrue(AppPrefs.balancesChanged);
    }
}
