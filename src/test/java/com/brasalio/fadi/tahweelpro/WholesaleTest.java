/*
 * Robolectric tests that drive MainActivity end to end against a fresh database and a local HTTP
 * server, covering logins, carrier tabs, transfers, balance calls, menus and start-up work. setUp
 * seeds settings, two SIMs and a dial template for profile 1. Tests then change settings or
 * profiles before open(), because the activity reads them when it is built. Actions go through
 * tap() and click(), which idle the main looper afterwards. Results are read back from started
 * intents, from the database through row(), and from fragments through shown(). started() drains
 * the recorded intents, so calling it also clears them before the next action.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.premium.backup.DailyBackupActivity;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.model.ArgChecks;

/**
 * The wholesale screen as the app opens it once wholesale was chosen at first run (fastfirst 0),
 * with the Syriatel wholesale PIN set in the transfer settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WholesaleTest {

    /**
     * Application whose shadow records the intents that started() and dialled() read.
     */
    Application app;
    /**
     * Database built by TestDb.fresh() in setUp; helpers write fixtures into it and row() queries
     * it.
     */
    TahweelDatabase db;
    /**
     * Local server from TestDb.server(); a test may add contexts to it, and tearDown stops it.
     */
    HttpServer server;
    /**
     * Activity from the last open(); a second open() replaces it.
     */
    MainActivity main;
    /**
     * Root view of main, used by tap() to find buttons by id.
     */
    View root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = TestDb.fresh();
        TestDb.grantAll();
        TestDb.addSims("8996301234567890123456", "8996309876543210987654");
        server = TestDb.server();
        // Runs AsyncTask work inline on the calling thread, so its results exist as soon as the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ArgChecks.put(null, "isFromFast");
        ArgChecks.put(null, "mainObj");
        // AppPrefs fields are static and tests assert on them, so they are reset before every
        // test.
        AppPrefs.adminUser = "";
        AppPrefs.sent = false;
        // Settings have to be in place before open(), because the activity reads AppPrefs.items
        // while it is created.
        setting("fastfirst", "0");
        setting("suresend", "0");
        // Profile 1's template fills each "c" with the code and "m" with the quantity: code
        // 0933123456 and quantity 1000 dial *150*3*1234*5678*0933123456*0933123456*1*1000#.
        profile(1, "*150*3*1234*5678*c*c*1*m#", "*150*2*1234*5678*1#", "0");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test can start its own.
        server.stop(0);
    }

    void setting(String name, String value) {
        // Writes the row, then reloads AppPrefs.items; without the reload, code that reads the
        // in-memory settings would still see the old value.
        db.setSetting(name, value);
        AppPrefs.items = db.getSettings();
    }

    void profile(int id, String dial, String balance, String sim) {
        // Loads the stored profile and overwrites three fields. The tests read them back as the
        // dial template (date), the balance code (time) and the SIM index (name).
        Statement p = db.getProfileById(id);
        p.date = dial;
        p.time = balance;
        p.name = sim;
        db.updateProfile(p);
    }

    MainActivity open() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test touches them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = main.mainPanel.getRootView();
        // Lets posted and delayed start-up work run before the test inspects the screen.
        idle();
        return main;
    }

    static void idle() {
        // Advances the paused main looper's clock by 600 ms and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    void tap(int id) {
        click(root, id);
    }

    List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // Drains every recorded intent. Inserting each at index 0 leaves the list in the reverse
        // of the order getNextStartedActivity hands them out. The drained intents are gone
        // afterwards.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) all.add(0, next);
        return all;
    }

    Intent started(String what) {
        for (Intent next : started())
            if (what.equals(next.getAction()) || next.getComponent() != null && next.getComponent().getClassName().equals(what)) return next;
        return null;
    }

    String dialled() {
        Intent call = started(Intent.ACTION_CALL);
        // For a tel: URI the scheme-specific part is the dialled text. This returns null when no
        // ACTION_CALL intent was started.
        return call == null ? null : call.getData().getSchemeSpecificPart();
    }

    String row(String sql) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // Returns null when the query has no rows, which tests use to check that nothing was
            // saved.
            if (!c.moveToFirst()) return null;
            StringBuilder out = new StringBuilder(c.getString(0));
            // Joins every column of the first row with "|"; for example qty 1000 and price 1010
            // give "1000|1010".
            for (int i = 1; i < c.getColumnCount(); i++) out.append("|").append(c.getString(i));
            return out.toString();
        }
    }

    static View row(RecyclerView list, int position) {
        // Without a measure and layout pass the list creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T> T shown(Activity activity, Class<T> type) {
        // Commits pending fragment transactions first, so a dialog fragment shown just before is
        // found. Returns the first fragment of the type, or null.
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    void transfer(String code, String qty) {
        main.codeInput.setText(code);
        main.quantityInput.setText(qty);
        // The unit button sends with whatever the code and quantity fields hold.
        tap(R.id.btnCallUnit);
    }

    @Test
    public void passwordLogsInAsAdminOrRestrictedUser() {
        setting("adminpass", "4321");
        setting("userpass", "1111");
        setting("enableperm", "1");
        open();
        // With enableperm on, the password panel covers the screen until a password is accepted.
        assertEquals(View.VISIBLE, main.passLayout.getVisibility());
        main.passwordInput.setText("9999");
        tap(R.id.login);
        assertEquals(View.VISIBLE, main.passLayout.getVisibility());
        main.passwordInput.setText("1111");
        tap(R.id.login);
        assertEquals(View.GONE, main.passLayout.getVisibility());
        assertEquals("user", AppPrefs.adminUser);
        // Discards the intents of start-up and login, so the next check sees only what the
        // settings menu starts.
        started();
        shadowOf(main).clickMenuItem(R.id.action_setting1);
        // A restricted user opens no settings screen.
        assertTrue(started().isEmpty());
        main.passwordInput.setText("4321");
        tap(R.id.login);
        assertEquals("admin", AppPrefs.adminUser);
    }

    @Test
    public void carrierTabsAndTheProfileSpinnerPickTheProfile() {
        Statement extra = db.getProfileById(8);
        // Inserts a copy of profile 8 under a new label, so the spinner for that tab has a second
        // entry at position 1.
        extra.label = "ADSL 2";
        db.insertProfile(extra);
        open();
        assertEquals(1, (int) main.currentProfile.serialNumber);
        assertEquals(View.GONE, root.findViewById(R.id.phoneL).getVisibility());
        tap(R.id.btnMtn);
        assertEquals(2, (int) main.currentProfile.serialNumber);
        assertEquals(View.VISIBLE, root.findViewById(R.id.phoneL).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnCallBill).getVisibility());
        tap(R.id.btnOther);
        assertEquals(8, (int) main.currentProfile.serialNumber);
        assertEquals(View.GONE, root.findViewById(R.id.codeL).getVisibility());
        main.profileSpinner.setSelection(1);
        idle();
        assertEquals("ADSL 2", main.currentProfile.label);
    }

    @Test
    public void transferSavesTheEventThenDialsTheFilledTemplate() {
        open();
        main.codeInput.setText("0933123456");
        main.quantityInput.setText("1000");
        // The price field is filled as the quantity is typed: 1000 plus one percent gives 1,010,
        // shown with grouping.
        assertEquals("1,010", main.priceInput.getText().toString());
        tap(R.id.btnCallUnit);
        // The event row is saved with profile 1, quantity 1000, code 0933123456, price 1010 and
        // iscash "y".
        assertEquals("1|1000|0933123456|1010|y", row("select profilename, qty, code, price, iscash from event"));
        assertEquals("*150*3*1234*5678*0933123456*0933123456*1*1000#", dialled());
        assertTrue(AppPrefs.sent);
    }

    @Test
    public void confirmDialogSavesItsNoteAndWarnsOnlyAtTheMinimumBalance() {
        // With suresend on, a transfer first opens a confirmation dialog instead of saving.
        setting("suresend", "1");
        Statement syr = db.getProfileById(1);
        // Stores 5000 in profile 1's response field; the test treats it as the minimum balance.
        syr.response = "5000";
        db.updateProfile(syr);
        opening(20000);
        open();
        transfer("0933123456", "2000");
        // Nothing is saved until the dialog is confirmed.
        assertNull(row("select id from event"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(message().contains("الحد الأدنى"));
        ((EditText) confirm.findViewById(R.id.txtNote)).setText("لأبي علي");
        click(confirm.getWindow().getDecorView(), R.id.btn_response);
        // The note typed in the dialog is stored with the event.
        assertEquals("2000|لأبي علي", row("select qty, notes from event"));
        assertEquals("*150*3*1234*5678*0933123456*0933123456*1*2000#", dialled());
        // After another opening record of 3000, the next transfer's message is expected to open
        // with the warning text.
        opening(3000);
        transfer("0933123456", "1000");
        assertTrue(message().startsWith("بلغ رصيدك الحد الأدنى"));
    }

    void opening(double value) {
        // An opening purchase record that feeds the balance used by the confirmation dialog.
        TransactionRecord o = new TransactionRecord();
        o.note = "o";
        o.amount = value;
        o.level = 1;
        db.insertOpeningPurchase(o);
    }

    static String message() {
        // Reads the message text from the latest dialog's response view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.response)).getText().toString();
    }

    @Test
    public void balanceDialsTheBalanceCodeOnTheSimOfItsOwnProfile() {
        // the Syriatel cash line sits on the second SIM
        profile(100002, "*150*13*1234*5678*c*c*3*m#", "*150*12*1234*5678*3#", "1");
        open();
        started();
        tap(R.id.btnBalanceCash);
        Intent call = started(Intent.ACTION_CALL);
        assertEquals("*150*12*1234*5678*3#", call.getData().getSchemeSpecificPart());
        // SIM index "1" from the profile arrives as slot extra 1 on the call intent.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals("main", AppPrefs.balanceScreen);
        // The balance call records which screen and which profile asked for it.
        assertEquals(100002, (int) AppPrefs.balanceProfile.serialNumber);
        tap(R.id.btnBalanceUnit);
        // The unit balance button dials profile 1's balance code on its own profile.
        assertEquals("*150*2*1234*5678*1#", dialled());
    }

    void account(String name, String code) {
        Subscriber s = new Subscriber();
        s.name = name;
        s.phone = code;
        s.altPhone = "";
        // typeId 1 ties the account to profile 1, whose template the send test expects to be
        // dialled.
        s.typeId = 1;
        db.insertContact(s);
    }

    @Test
    public void accountListSendsThroughTheTransferDialog() {
        account("أبو علي", "0933111222");
        open();
        click(row(main.recyclerView, 0), R.id.btnSend);
        TransferFragment dialog = shown(main, TransferFragment.class);
        assertEquals("أبو علي", dialog.nameText.getText().toString());
        dialog.quantityInput.setText("25000");
        // The dialog shows the price without grouping: 25000 plus one percent is 25250.
        assertEquals("25250", dialog.priceInput.getText().toString());
        // A cleared price is saved as the quantity, 25000.
        dialog.priceInput.setText("");
        click(dialog.rootView, R.id.makecall);
        assertEquals("1|25000|0933111222|25000", row("select profilename, qty, code, price from event"));
        assertEquals("*150*3*1234*5678*0933111222*0933111222*1*25000#", dialled());
        // The dialog is dismissed after sending.
        assertNull(shown(main, TransferFragment.class));
    }

    @Test
    public void accountSearchFillsTheFieldsOfThePickedAccount() {
        account("أبو علي", "0933111222");
        account("سامر", "0944555666");
        open();
        shadowOf(main).clickMenuItem(R.id.action_search_accounts);
        AccountSearchDialog search = shown(main, AccountSearchDialog.class);
        ((EditText) search.rootView.findViewById(R.id.header)).setText("سامر");
        idle();
        click(row(search.recyclerView, 0), R.id.back);
        assertEquals("0944555666", main.codeInput.getText().toString());
        assertEquals("سامر", ((TextView) main.findViewById(R.id.txtCurrentAccountName)).getText().toString());
    }

    @Test
    public void everyMenuItemOpensItsScreenOrDialog() {
        open();
        started();
        // Pairs of menu item id and the activity class it is expected to start. Two ids lead to
        // the same screen.
        Object[][] screens = {{R.id.action_setting1, tahweelsetting.class}, {R.id.action_appsetting, settingapp.class},
                {R.id.action_statment, fast.class}, {R.id.accounts, accountedit.class}, {R.id.action_dealers, Dealersactivity.class},
                {R.id.cell_center, Dealersactivity.class}, {R.id.backup, backup.class}, {R.id.drawer_ac_info, CheckDataActivity.class}};
        for (Object[] item : screens) {
            shadowOf(main).clickMenuItem((Integer) item[0]);
            // Each item must start exactly one activity; the drain also clears it before the next
            // item.
            List<Intent> opened = started();
            assertEquals(1, opened.size());
            assertEquals(((Class<?>) item[1]).getName(), opened.get(0).getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.explain);
        assertEquals(Intent.ACTION_VIEW, started().get(0).getAction());
        shadowOf(main).clickMenuItem(R.id.change_pass);
        assertNotNull(shown(main, ChangePasswordFragment.class));
        shadowOf(main).clickMenuItem(R.id.action_manyevent);
        click(shown(main, ManyEventDialog.class).rootView, R.id.syriatel);
        // The button in the many-event dialog dials its own code straight away.
        assertEquals("*150*6*1234*5678*0#", dialled());
    }

    @Test
    public void startUpDutiesRunAndTheLicenceStaysRefused() throws Exception {
        // The test expects start-up to rewrite both codes of this profile to the values checked
        // below.
        profile(100004, "*151*0000*c*p*m#", "*155*1#", "1");
        StringBuilder asked = new StringBuilder();
        server.createContext("/query", exchange -> {
            asked.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // Replies with the two-byte body "{}", which carries no success field.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        open();
        assertEquals("*151*2*0000*c*p*m#|*151*3#", row("select value, balance from profile where id = 100004"));
        assertNotNull(((ImageView) main.findViewById(R.id.imgQr)).getDrawable());
        assertNotNull(started(DailyBackupActivity.class.getName()));
        // The request is sent off the main thread, so the test polls for up to 100 × 50 ms, 5
        // seconds, until a body arrives.
        for (int i = 0; i < 100 && asked.length() == 0; i++) Thread.sleep(50);
        idle();
        // The request carries the SIM serial as code=.
        assertTrue(asked.toString().contains("code=" + DeviceIdentity.getSimSerial()));
        assertEquals(DeviceIdentity.AccessMode.PRODUCTION, DeviceIdentity.mode);
        assertEquals(View.VISIBLE, main.accountingLayout.getVisibility());
    }

    @Test
    public void speakTheNumberAndRepeatMode() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every source a 100 ms length, so playback completes as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open();
        main.codeInput.setText("0933123456");
        tap(R.id.btnSayNumber);
        // The players are recorded in creation order. The test expects the second and third to be
        // the prompt and the code.
        assertEquals(R.raw.please_listen, players.get(1).getSourceResId());
        assertEquals(R.raw.the_code_is, players.get(2).getSourceResId());

        // With repeat on, the code field keeps its value after a transfer.
        tap(R.id.btn_repeat);
        transfer("0933123456", "1000");
        assertEquals("0933123456", main.codeInput.getText().toString());
        tap(R.id.btn_repeat);
        // Tapping repeat again turns it off, and the code field is cleared.
        assertEquals("", main.codeInput.getText().toString());
    }

    @Test
    public void saveOnlyStoresTheChosenDateWithoutDialling() {
        open();
        main.saveOnlyCheckBox.setChecked(true);
        // Checking save-only shows the date field, whose text is saved as the event's date.
        assertEquals(View.VISIBLE, main.dateView.getVisibility());
        main.dateView.setText("2024/01/15");
        main.codeInput.setText("0933123456");
        main.quantityInput.setText("1000");
        started();
        tap(R.id.btn_save);
        assertEquals("2024/01/15|1000", row("select date, qty from event"));
        // Save-only stores the event but starts no call.
        assertNull(dialled());
    }

    @Test
    public void otherTabSendsWithoutACodeAndSuggestsTheNumberNextTime() {
        for (String shown : new String[]{"SyriatelUnit", "SyriatelCash", "MtnUnit", "MtnCash", "MtnFoateer"})
            setting("show" + shown + "Wholesale", "0");
        profile(8, "*160*1234*963p*m#", "", "1");
        open();
        main.phoneInput.setText("11223344");
        main.quantityInput.setText("1000");
        main.priceInput.setText("1100");
        tap(R.id.btnCallOther);
        // In this template "p" takes the phone number and "m" the quantity: 11223344 and 1000 give
        // *160*1234*96311223344*1000#.
        assertEquals("*160*1234*96311223344*1000#", dialled());
        // A second open() builds a new activity whose phone field suggests the last number sent.
        assertEquals("11223344", open().phoneInput.getAdapter().getItem(0));
    }

    @Test
    public void aLoneDecimalPointInTheTransferDialogCountsAsEmpty() {
        account("أبو علي", "0933111222");
        open();
        click(row(main.recyclerView, 0), R.id.btnSend);
        TransferFragment dialog = shown(main, TransferFragment.class);
        dialog.quantityInput.setText(".");
        // A lone "." computes no price.
        assertEquals("", dialog.priceInput.getText().toString());
        click(dialog.rootView, R.id.makecall);
        assertNull(row("select id from event"));
        // The send is refused with an error on the quantity field, and nothing is saved.
        assertNotNull(dialog.quantityInput.getError());
        dialog.quantityInput.setText("1000");
        dialog.priceInput.setText(".");
        click(dialog.rootView, R.id.makecall);
        // A price of "." counts as empty, so the quantity 1000 is saved as the price.
        assertEquals("1000|1000", row("select qty, price from event"));
    }

    @Test
    public void theUnitPickerClosesWhenTheScreenIsRecreated() {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        root = main.mainPanel.getRootView();
        tap(R.id.getunit);
        assertNotNull(shown(main, UnitPickerDialog.class));
        // After recreation, shown() is run on the new activity from screen.get(), not on the old
        // one.
        screen.recreate();
        idle();
        assertNull(shown(screen.get(), UnitPickerDialog.class));
    }

    @Test
    public void anEmptyPasswordIsRefusedWhenNoUserPasswordIsSet() {
        setting("adminpass", "4321");
        setting("enableperm", "1");
        open();
        // No user password is set, so an empty entry must not match one.
        main.passwordInput.setText("");
        tap(R.id.login);
        assertEquals(View.VISIBLE, main.passLayout.getVisibility());
        assertEquals("", AppPrefs.adminUser);
    }

    @Test
    public void aPermissionDeniedOnceIsAskedForAgain() {
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Denied with the rationale flag on: the activity finishes and asks for the permission
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE, true);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(m.isFinishing());
        assertNotNull(shadowOf(m).getLastRequestedPermission());
    }

    @Test
    public void aPhoneProfileSavesWhenAnAccountHasNoPhone() {
        profile(8, "*160*1234*963p*m#", "", "1");
        Subscriber s = new Subscriber();
        s.name = "أبو علي";
        s.phone = "55";
        // An account of type 8 with phone "55" and no altPhone is in the list when the other tab
        // sends.
        s.typeId = 8;
        db.insertContact(s);
        open();
        tap(R.id.btnOther);
        main.phoneInput.setText("11223344");
        main.quantityInput.setText("1000");
        main.priceInput.setText("1100");
        tap(R.id.btnCallOther);
        assertEquals("*160*1234*96311223344*1000#", dialled());
    }

    @Test
    public void aRowTappedWhileTheListIsRefreshedIsIgnored() {
        account("أبو علي", "0933111222");
        open();
        View first = row(main.recyclerView, 0);
        // Marks every holder's position as unknown until the next layout, and the clicks below
        // land in that window.
        main.adapter.notifyDataSetChanged();
        first.performClick();
        first.findViewById(R.id.btnSend).performClick();
        idle();
        // Neither tap takes effect: the code stays empty and no transfer dialog opens.
        assertEquals("", main.codeInput.getText().toString());
        assertNull(shown(main, TransferFragment.class));
    }

    @Test
    public void cashWithoutAUnitCodeOpensTheSettings() {
        // This template has no "c" or "m" to fill.
        profile(1, "*150*99#", "*150*2*1234*5678*1#", "0"); // no Syriatel wholesale unit code
        open();
        main.codeInput.setText("0933123456");
        main.quantityInput.setText("1000");
        tap(R.id.btnCallCash);
        assertNotNull(started(tahweelsetting.class.getName()));
        // The cash button opens the transfer settings and saves nothing.
        assertNull(row("select id from event"));
    }
}
