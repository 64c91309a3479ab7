/*
 * Robolectric tests that launch the app's screens and check what they show or start. They cover
 * the splash screen's version text, the welcome screen's permission request and routing, a sweep
 * that opens every activity in the manifest, the order of clips from the number-speaking button,
 * and dialogs that must behave correctly after the activity is recreated. Each test starts from
 * TestDb.fresh(). Tests that need permissions or a SIM card add them through TestDb before
 * building a screen. Screens that read arguments from the screen that opens them get those
 * arguments from handOnWhatTheCallerGives, through ArgChecks or intent extras, before they are
 * built.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.premium.transfer_old.TransferFromOldActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.dialogs.StorageUtil;
import app.model.AccountListDialog;
import app.model.ArgChecks;
import app.model.ResponseDialog;

import com.brasalio.fadi.tahweelpro.dodo.Agent;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, used to reach the package manager and to read which activities
     * were started at application level.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDb.fresh();
    }

    @Test
    public void splashShowsTheVersionAndStaysFromAndroid13On() {
        // pendingNumber is a static field, so it is cleared before the splash is built; otherwise
        // a value left by another test would reach this one.
        AppPrefs.pendingNumber = "";
        splash2 splash = Robolectric.buildActivity(splash2.class).setup().get();
        // Advances the main looper's clock by one second so callbacks posted with a delay inside
        // that window run. The assertions below then show the splash has neither finished nor
        // started another activity after that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The expected text starts with a space, and the comparison is exact, so that space must
        // stay.
        assertEquals(" اصدار رقم 78.6", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.txtSdkNote).getVisibility());
        assertFalse(splash.isFinishing());
        // Returns null when nothing was started through the application.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void welcomeAsksForPermissionsThenOpensSetupOrTheMainScreen() throws Exception {
        // Permissions are not granted yet, so the screen stays open and requests at least one
        // permission.
        welcome asking = Robolectric.buildActivity(welcome.class).setup().get();
        assertFalse(asking.isFinishing());
        assertTrue(shadowOf(asking).getLastRequestedPermission().requestedPermissions.length > 0);

        // With everything granted and the setup page not yet marked as shown, the first launch
        // goes to TransferFromOldActivity.
        TestDb.grantAll();
        welcome first = Robolectric.buildActivity(welcome.class).setup().get();
        assertEquals(TransferFromOldActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Once the setup page is marked as shown, the next welcome screen starts MainActivity and
        // finishes itself.
        StorageUtil.markSetupPageShown(app);
        welcome later = Robolectric.buildActivity(welcome.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        TestDb.grantAll();
        TestDb.addSims("8996301234567890123456");
        // Failures are collected instead of failing on the first one, so a single run reports
        // every screen that could not open.
        List<String> failures = new ArrayList<>();
        // GET_ACTIVITIES fills the activities array. Each ActivityInfo.name is a fully qualified
        // class name, which serves both as the intent's target and as the name passed to
        // Class.forName.
        for (ActivityInfo screen : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            try {
                Intent intent = new Intent().setClassName(app, screen.name);
                handOnWhatTheCallerGives(screen.name, intent);
                // setup() drives the activity through create, start and resume. If a declared
                // class is not an Activity, asSubclass throws ClassCastException, which is
                // recorded as a failure.
                Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), intent).setup();
                // Runs work that the screen posted during setup, so a crash in posted code is also
                // recorded against this screen.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                failures.add(screen.name + ": " + e);
            }
        }
        // The message puts each failure on its own line, so the test output lists every failing
        // screen with its exception.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }

    /** Screens reached only from another screen get what that screen hands on. */
    private void handOnWhatTheCallerGives(String screen, Intent intent) {
        // The check includes the dot before the simple name, so a class whose name only ends in
        // the same letters without a package separator does not match.
        if (screen.endsWith(".showdealer")) {
            Agent dealer = new Agent();
            dealer.name = "أحمد";
            dealer.mobile = "0933111222";
            // ArgChecks.put takes the value first and the key second, as in every call here.
            ArgChecks.put(dealer, "dealer");
        } else if (screen.endsWith(".gain_group")) {
            // gain_group reads its profile from the "C1" extra. This passes profile 6 from the
            // fresh database.
            intent.putExtra("C1", TahweelDatabase.getInstance(app).getProfileById(6));
        } else if (screen.endsWith(".pay_search") || screen.endsWith(".statment_detail")) {
            // pay_search and statment_detail receive the same three arguments: the source, a where
            // clause, and the account looked up by name.
            ArgChecks.put("pay", "source");
            ArgChecks.put(" tmain.name like 'زبون عام'  AND iscash != 'y'", "where");
            ArgChecks.put(TahweelDatabase.getInstance(app).getContactByName("زبون عام"), "account");
        }
    }

    /**
     * Searches only the framework fragment manager, not a support one, and returns the first
     * fragment of the given type, or null when none is attached.
     */
    private static android.app.Fragment shown(Activity a, Class<?> type) {
        for (android.app.Fragment f : a.getFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        return null;
    }

    @Test
    public void sayingTheNumberAgainPlaysItOnceInOrder() throws Exception {
        TestDb.grantAll();
        TestDb.addSims("8996301234567890123456");
        List<Object> clips = new ArrayList<>();
        // The provider is called once for each data source given to a MediaPlayer, so the list
        // records the clips in playing order. MediaInfo(1, 0) gives each clip a 1 ms duration and
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.add(source);
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        fast s = Robolectric.buildActivity(fast.class).setup().get();
        s.phoneField.setText("0991234567");
        s.findViewById(R.id.btnSayNumber).performClick();
        // Two seconds of looper time is enough for every 1 ms clip to play in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first pass is copied as the reference, then the list is cleared so the second pass
        // is recorded on its own.
        List<Object> once = new ArrayList<>(clips);
        clips.clear();
        // Two quick taps. The assertion below accepts one extra source followed by exactly one
        // full pass, so the second tap must not start a second overlapping sequence.
        s.findViewById(R.id.btnSayNumber).performClick();
        s.findViewById(R.id.btnSayNumber).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Saying "0991234567" once records 13 sources.
        assertEquals(13, once.size());
        assertEquals(once, clips.subList(1, clips.size()));
    }

    @Test
    public void theProfilePickerOfTheStatementSearchClosesWhenTheScreenTurns() {
        // pay_search needs the "pay" source argument to be set before it is built.
        ArgChecks.put("pay", "source");
        ActivityController<pay_search> search = Robolectric.buildActivity(pay_search.class).setup();
        search.get().findViewById(R.id.getprofile).performClick();
        // Attaches the dialog shown by the click now, so it exists before the recreate.
        search.get().getFragmentManager().executePendingTransactions();
        // recreate destroys and rebuilds the activity as a configuration change does, and
        // search.get() then returns the new instance. The picker must not come back.
        search.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shown(search.get(), AccountListDialog.class));
        search.get().findViewById(R.id.getprofile).performClick();
        search.get().getFragmentManager().executePendingTransactions();
        // A second tap after the recreate must still open the picker with its view attached and
        // visible.
        assertTrue(shown(search.get(), AccountListDialog.class).getView().isShown());
    }

    @Test
    public void theCarrierReplyKeepsItsTextWhenTheScreenTurns() {
        // AsyncTasks run at once on the calling thread, so the event list is loaded before the
        // test's next step.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TahweelDatabase db = TahweelDatabase.getInstance(app);
        TransactionRecord sent = new TransactionRecord();
        // The event is tied to profile 6 through the profile's quantity and to today's date
        // through code, so the log filtered to profile 6 shows it at position 0.
        sent.flag = db.getProfileById(6).quantity;
        sent.code = AppPrefs.getCurrentDate();
        sent.date = "10:15:00";
        sent.amount = 1000;
        sent.note = "0933123456";
        sent.name = sent.suffix = "";
        sent.prefix = "y";
        sent.count = 11;
        sent.level = 6;
        sent.balance = 2;
        db.insertEvent(sent);
        // There is no WHERE clause, so this updates every row in the event table, including the
        // one just inserted.
        db.execute("update event set result = 1, response = 'تم تحويل 1000 وحدة'");
        // eventmain reads its profile list from the "profileWhere" argument, given here as a
        // mutable list.
        ArgChecks.put(new ArrayList<>(Collections.singletonList(db.getProfileById(6))), "profileWhere");
        ActivityController<eventmain> log = Robolectric.buildActivity(eventmain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The view holder at position 0 exists only after the list has been laid out, which setup
        // and the idle above bring about.
        log.get().recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.response).performClick();
        log.get().getFragmentManager().executePendingTransactions();
        log.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreate, the restored ResponseDialog must still show the reply text and its
        // title.
        android.app.Fragment reply = shown(log.get(), ResponseDialog.class);
        assertEquals("تم تحويل 1000 وحدة", ((TextView) reply.getView().findViewById(R.id.response)).getText().toString());
        assertEquals("رد الشركة", ((TextView) reply.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theDealersScreensWhatsAppIconOpensAChatAsADealersCardDoes() {
        Dealersactivity dealers = Robolectric.buildActivity(Dealersactivity.class).setup().get();
        dealers.findViewById(R.id.whatsapp).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The link carries only a percent-encoded message and no phone parameter.
        assertEquals("https://api.whatsapp.com/send?text=اريد%20شراء%20تطبيق%20تحويل%20الرصيد%20Pro%20الاصدار78", chat.getDataString());
    }
}
