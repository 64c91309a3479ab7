/*
 * Drives the retail activity `fast` and its settings screens under Robolectric by typing into
 * fields, clicking views and advancing the main looper, then checks saved database rows, dialed
 * call strings, started screens and field text. Each test gets a new application and database in
 * setUp, where the placeholder SIM codes in every profile below id 100000 are filled in first.
 * `open()` builds the activity and clears the queue of started intents, so later `next()` calls
 * return only intents caused by the test's own steps. The static `AppPrefs` and `ArgChecks` are
 * shared with the app, so `setting()` reloads `AppPrefs.items` after each write.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.dialogs.SuggestionAdapter;
import app.model.ArgChecks;
import app.subset.SubsetFragment;

/** The retail screen fast as the app opens it, its helpers, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RetailTest {

    /**
     * The Robolectric application; its shadow holds the queue of started activities and the
     * granted or denied permissions.
     */
    Application app;
    /**
     * Tests seed this database directly and read it back through `row()` to check what the screens
     * saved.
     */
    TahweelDatabase db;

    /**
     * Runs before every test, so each test starts from the database, permissions and SIM that the
     * `TestDb` helpers set here.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = TestDb.fresh();
        TestDb.grantAll();
        TestDb.addSims("8996301234567890123456");
        // The SIM codes as the user sets them in the transfer settings (the app builds the Syriatel cash one).
        for (Object o : db.getProfiles(" where id < 100000")) {
            // Profiles from id 100000 up are skipped, so cash templates such as profile 100001
            // keep the form the app builds itself.
            Statement p = (Statement) o;
            // Any "$$$$$" in the date template becomes "1234", and in the time template "&&&&&"
            // also becomes "5678". The dial strings asserted later contain these codes.
            p.date = p.date.replace("$$$$$", "1234");
            p.time = p.time.replace("$$$$$", "1234").replace("&&&&&", "5678");
            // Written back so the activity sees the filled codes when it loads profiles at
            // startup.
            db.updateProfile(p);
        }
    }

    /**
     * Advances the main looper's clock by the given time and runs any task that falls due;
     * `pass(0)` runs only what is due now.
     */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles after the click so handlers and dialogs posted by it exist before the next assertion.
     */
    static void click(View v) {
        v.performClick();
        pass(0);
    }

    /**
     * A RecyclerView has no view holders until it is measured and laid out, so it is given a fixed
     * 1000 by 2000 frame and 300 ms of looper time first. `position` must be a row that fits in
     * that frame, and an `id` of 0 clicks the whole row instead of a child view.
     */
    static void clickRow(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        pass(300);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        click(id == 0 ? row : row.findViewById(id));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Phone, quantity and price joined by "|", so "||" means all three are empty and
     * "0944123456|5000|54" shows a price filled in by the activity.
     */
    static String fields(fast s) {
        return s.phoneField.getText() + "|" + s.qtyField.getText() + "|" + s.priceField.getText();
    }

    /**
     * Leaves the price alone so a test can check the price the activity derives, e.g. 5000 gives
     * 54.
     */
    static void type(fast s, String phone, String qty) {
        s.phoneField.setText(phone);
        s.qtyField.setText(qty);
    }

    /**
     * Pending transactions are run first so a fragment the activity has just committed under `tag`
     * can be found; the result is null if none is shown, and the unchecked cast relies on the
     * caller naming the right type.
     */
    static <T extends Fragment> T shown(Activity a, String tag) {
        a.getFragmentManager().executePendingTransactions();
        return (T) a.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The activity reads settings from the static `AppPrefs.items`, so the list is reloaded after
     * the write; tests call this before `open()` so the value is in force at startup.
     */
    void setting(String name, String value) {
        db.setSetting(name, value);
        AppPrefs.items = db.getSettings();
    }

    /**
     * Puts a code template straight into a profile's date column, e.g. "*150*10*$$$$$*1*m*p*p#",
     * bypassing the SIM code filling done in setUp.
     */
    void template(int profile, String code) {
        Statement p = db.getProfileById(profile);
        p.date = code;
        db.updateProfile(p);
    }

    /**
     * After setup and one looper pass, the started-activity queue is cleared so intents started
     * while the screen was opening do not show up in `next()`.
     */
    fast open() {
        fast s = Robolectric.buildActivity(fast.class).setup().get();
        pass(0);
        shadowOf(app).clearNextStartedActivities();
        return s;
    }

    /**
     * Pops the oldest intent started since the last call; null when there is none.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Explicit intents are named by their class: the greedy ".*\\." strips everything up to the
     * last dot, so ".tahweelsetting" gives "tahweelsetting". Implicit intents are named by their
     * action.
     */
    String screenOf(Intent i) {
        return i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /**
     * Fails unless the next intent is ACTION_CALL, then returns the part of its URI after the
     * scheme, which is the dialed string.
     */
    String dialed() {
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    /**
     * Returns the first column of the first result row as a string.
     */
    String row(String sql) {
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(), sql, null);
    }

    @Test
    public void retailTransferSavesTheEventThenDialsAfterTheConfirm() {
        fast s = open();
        type(s, "0944123456", "1000");
        // With no "suresend" setting, the transfer button only shows a confirm dialog; nothing is
        // saved or dialed until its button is pressed.
        click(s.findViewById(R.id.mmakecall4));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.findViewById(R.id.response)).contains("0944123456"));
        click(confirm.findViewById(R.id.btn_response));
        // The event keeps the quantity as 1000.0 with profile 4, price 11 and iscash "y".
        assertEquals("0944123456|1000.0|4|11|y", row("select phone||'|'||qty||'|'||profilename||'|'||price||'|'||iscash from event"));
        assertEquals("*150*1234*0944123456*1000#", dialed());
        // After dialing, all three fields are empty again.
        assertEquals("||", fields(s));
    }

    @Test
    public void thePrefixPicksTheCarrierAndSyriatelStoresHundredths() {
        // Set to "0" here, the transfer button saves and dials at once, without the confirm dialog
        // of the previous test.
        setting("suresend", "0");
        fast s = open();
        // A prefix of "095" already selects the mtn source and profile 4, while "12" matches no
        // profile and leaves none selected.
        s.phoneField.setText("095");
        assertEquals("mtn|4", s.sourceType + "|" + s.selectedProfile.serialNumber);
        s.phoneField.setText("12");
        assertNull(s.selectedProfile);
        type(s, "0933123456", "2500");
        assertEquals("syr|6", s.sourceType + "|" + s.selectedProfile.serialNumber);
        click(s.findViewById(R.id.mmakecall2));
        // The Syriatel transfer of 2500 is stored as 25.0, i.e. 2500 / 100, under profile name 7.
        assertEquals("0933123456|25.0|7", row("select phone||'|'||qty||'|'||profilename from event"));
        assertEquals("*150*1*1234*5*2500*0933123456*0933123456#", dialed());
    }

    @Test
    public void syriatelCashIsBuiltFromTheUnitCodeAndCodesNotSetOpenTheSettings() {
        setting("suresend", "0");
        fast s = open();
        type(s, "0933123456", "2500");
        // The cash button dials from profile 100001's template, with the quantity and the number
        // twice.
        click(s.findViewById(R.id.mmakecall5));
        assertEquals("*150*10*1234*1*2500*0933123456*0933123456#", dialed());
        // The time column of the cash profile holds a code the app built, containing both SIM
        // codes set up earlier.
        assertEquals("*150*12*5678*1234*3#", db.getProfileById(100001).time);
        // Putting the placeholder back into the cash template and changing profile 6 leaves a code
        // not set; `loadProfiles()` makes the activity read the change.
        template(100001, "*150*10*$$$$$*1*m*p*p#");
        template(6, "*150*1*1234*2*m*p*p#");
        s.loadProfiles();
        type(s, "0933123456", "2500");
        click(s.findViewById(R.id.mmakecall5));
        // Instead of dialing, the settings screen opens with "retail" as its source argument, and
        // the event count stays 1 from the first transfer.
        assertEquals("tahweelsetting", screenOf(next()));
        assertEquals("retail", ArgChecks.get("source"));
        assertEquals("1", row("select count(*) from event"));
    }

    @Test
    public void anUnknownUnitIsConfirmedAndOnlySaveDialsNothing() {
        fast s = open();
        type(s, "0944123456", "1500");
        // With only-save checked, the confirmed event is stored but no intent is started at all.
        s.onlySaveCheck.setChecked(true);
        click(s.findViewById(R.id.mmakecall3));
        // The unit-not-found dialog blocks the save until its confirm button is clicked.
        click(shown(s, "unit_not_found_dialog").getView().findViewById(R.id.btnConfirm));
        assertEquals("0944123456|1500.0|4", row("select phone||'|'||qty||'|'||profilename from event"));
        assertNull(next());
    }

    @Test
    public void balanceDialsAndTheStoredBalancesShow() {
        // An opening purchase of 5000 at level 4 is what the first balance slot shows once the
        // screen opens.
        TransactionRecord opening = new TransactionRecord();
        opening.note = "o";
        opening.amount = 5000;
        opening.level = 4;
        db.insertOpeningPurchase(opening);
        setting("suresend", "0");
        fast s = open();
        assertEquals("5000", text(s.findViewById(R.id.profile1_value)));
        // Tapping the balance slot dials its balance code and records the screen name and profile
        // 4 in `AppPrefs`.
        click(s.findViewById(R.id.profiel1));
        assertEquals("*155*1#", dialed());
        assertEquals("fast|4", AppPrefs.balanceScreen + "|" + AppPrefs.balanceProfile.serialNumber);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_response));
        // The dialog's button opens the accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        type(s, "0944123456", "1000");
        click(s.findViewById(R.id.mmakecall4));
        // Drops the call intent of the transfer so the balance check below reads the right intent.
        next();
        // The shown balance is reduced by the transfer: 5000 − 1000 = 4000.
        assertEquals("4000", text(s.findViewById(R.id.profile1_value)));
        click(s.findViewById(R.id.txtShowCashMTNBalance));
        assertEquals("*151*3#", dialed());
    }

    @Test
    public void unitPickerPriceLookupAndOldCurrencyFillTheFields() {
        fast s = open();
        // Quantity 5000 fills a price of 54 as soon as it is typed.
        type(s, "0944123456", "5000");
        assertEquals("0944123456|5000|54", fields(s));
        s.qtyField.setText("");
        click(s.findViewById(R.id.getunit));
        // The unit picker is a platform fragment, so its transaction is run on
        // `getFragmentManager()`, not the support manager.
        s.getFragmentManager().executePendingTransactions();
        // Picking row 1 of the emptied quantity fills 2000 and its price 22.
        clickRow(UnitPickerDialog.instance.getView().findViewById(R.id.recycler_view), 1, R.id.back);
        assertEquals("0944123456|2000|22", fields(s));
        click(s.findViewById(R.id.switchOldCurrency));
        // The old-currency switch shows the price times 100: 22 becomes 2200.
        assertEquals("0944123456|2000|2200", fields(s));
    }

    @Test
    public void subsetCalculatorSuggestsChipsAndCopiesTheSummary() {
        fast s = open();
        type(s, "0944123456", "3000");
        // The subset panel is a support fragment, shown under the tag "subsetFragment".
        click(s.findViewById(R.id.btnSubset));
        s.getSupportFragmentManager().executePendingTransactions();
        // For 3000 the panel shows the balance that arrives and a new price of 33.
        assertEquals("💳بيوصل:3000 السعر عالجديد: 33", text(s.findViewById(R.id.txtChipsBalance)) + text(s.findViewById(R.id.txtChipsPriceNew)));
        View panel = s.getSupportFragmentManager().findFragmentByTag("subsetFragment").getView();
        RecyclerView chips = panel.findViewById(R.id.rvChips);
        assertEquals(2, chips.getAdapter().getItemCount());
        // Picking the first of the two chips puts 2000 into the quantity field.
        clickRow(chips, 0, 0);
        assertEquals("2000", s.qtyField.getText().toString());
        click(panel.findViewById(R.id.btnSummary));
        click(shown(s, "subset_summary").getView().findViewById(R.id.btnCopy));
        ClipData copied = s.getSystemService(ClipboardManager.class).getPrimaryClip();
        // The copied summary contains the phone number line.
        assertTrue(copied.getItemAt(0).getText().toString().contains("الرقم: 0944123456"));
    }

    @Test
    public void voicePasteSpeakAndClearFillTheFields() {
        List<Object> clips = new ArrayList<>();
        // Records each source handed to a MediaPlayer and gives it a duration of 1 ms and no
        // preparation delay, so the spoken clips finish within the 2000 ms passed below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.add(source);
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        fast s = open();
        click(s.findViewById(R.id.btn_mic));
        // The mic starts a recognizer intent; its result is fed back with Arabic-Indic digits and
        // a quantity, and the fields get Latin digits and the derived price 54.
        shadowOf(s).receiveResult(next(), Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("٠٩٩١٢٣٤٥٦٧ 5000"))));
        assertEquals("0991234567|5000|54", fields(s));
        click(s.findViewById(R.id.btnSayNumber));
        pass(2000);
        // Speaking the number requested 13 clips.
        assertEquals(13, clips.size());
        click(s.findViewById(R.id.btnCancel));
        assertEquals("||", fields(s));
        // Pasting the international form with spaces fills only the phone field with the local
        // form.
        s.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "+963 991 234 567"));
        click(s.findViewById(R.id.btnPast));
        assertEquals("0991234567||", fields(s));
    }

    @Test
    public void pastNumbersAreSuggestedAndDeletingHidesThem() {
        TransactionRecord past = new TransactionRecord();
        // A past event for the number dated today at level 4 is what the phone field's suggestion
        // list offers.
        past.note = "0944123456";
        past.code = AppPrefs.getCurrentDate();
        past.level = 4;
        past.count = 0;
        db.insertEvent(past);
        fast s = open();
        // The row view is built straight from the adapter with a throwaway parent, so its buttons
        // can be clicked without showing the dropdown.
        View item = ((SuggestionAdapter) s.phoneField.getAdapter()).getView(0, null, new FrameLayout(s));
        click(item.findViewById(R.id.phoneNumberTextView));
        assertEquals("0944123456||", fields(s));
        click(item.findViewById(R.id.deleteButton));
        // Deleting does not remove the event; it sets is_show to 0, and the suggestion list
        // becomes empty.
        assertEquals("0", row("select is_show from event"));
        assertEquals(0, s.phoneField.getAdapter().getCount());
    }

    @Test
    public void sharedTextOpensFastWithTheNumberAndQuantity() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "حول للرقم 0991234567 رصيد 5000");
        // A shared text with a number and a quantity opens the screen with both filled and the
        // price 54.
        assertEquals("0991234567|5000|54", fields(Robolectric.buildActivity(fast.class, share).setup().get()));
    }

    @Test
    public void savedNumbersAreAddedEditedPickedAndCleared() {
        View panel = open().findViewById(R.id.fragmentContainerSchedule);
        RecyclerView list = panel.findViewById(R.id.recyclerView);
        // Each number is saved with value 500 through the add dialog.
        for (String phone : new String[]{"0933111222", "0944555666"}) {
            click(panel.findViewById(R.id.ivAdd));
            Dialog add = ShadowDialog.getLatestDialog();
            ((TextView) add.findViewById(R.id.etPhone)).setText(phone);
            ((TextView) add.findViewById(R.id.etValue)).setText("500");
            click(add.findViewById(R.id.btnSave));
        }
        clickRow(list, 0, R.id.ivEdit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        pass(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.etValue)).setText("700");
        click(edit.findViewById(R.id.btnSave));
        clickRow(list, 0, 0);
        // Picking row 0 fills the running activity with 0944555666 and 700, and leaves the price
        // empty.
        assertEquals("0944555666|700|", fields(fast.getInstance()));
        assertEquals(1, list.getAdapter().getItemCount());
        click(panel.findViewById(R.id.tvClearAll));
        // Clearing all asks first; only the positive button empties the list.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void accountsLinkToTheNumberAndOpenHistoryAndDebts() {
        Subscriber client = new Subscriber();
        client.name = "أحمد";
        // The contact has an empty phone, so picking it fills the phone field from its alternate
        // number.
        client.phone = "";
        client.altPhone = "0944111222";
        client.typeId = 4;
        long id = db.insertContact(client);
        fast s = open();
        click(s.findViewById(R.id.showaccount));
        s.getFragmentManager().executePendingTransactions();
        clickRow(AccountSearchDialog.instance.getView().findViewById(R.id.recycler_view), 0, R.id.back);
        assertEquals("0944111222||أحمد", fields(s) + s.nameText.getText());
        s.phoneField.setText("0944999888");
        click(s.findViewById(R.id.btnChangeName));
        s.getFragmentManager().executePendingTransactions();
        clickRow(AccountSearchDialog.instance.getView().findViewById(R.id.recycler_view), 0, R.id.back);
        // Choosing the account for a new number writes a main row for that number with phonecall
        // 4.
        assertEquals("أحمد|4", text(s.nameText) + "|" + row("select phonecall from main where phone = '0944999888'"));
        s.codeField.setText("77");
        // The add button opens the `addNew` form with the current number and code.
        click(s.findViewById(R.id.add_phone2));
        addNew form = Robolectric.buildActivity(addNew.class, next()).setup().get();
        assertEquals("0944999888|77", form.phoneField.getText() + "|" + form.codeField.getText());
        click(s.findViewById(R.id.detail));
        assertEquals("eventmain", screenOf(next()));
        // The detail screen gets a filter, passed through `ArgChecks`, that contains the quoted
        // number.
        assertTrue(ArgChecks.get("customWhere").toString().contains("'0944999888'"));

        TransactionRecord debt = new TransactionRecord();
        // A debt event is linked to the contact through `flag`, which holds the id returned by the
        // insert.
        debt.flag = (int) id;
        debt.prefix = "n";
        debt.count = 5000;
        db.insertEvent(debt);
        View main = s.findViewById(R.id.mainl);
        // Feeds a swipe of four touch events 20 ms apart: down, two moves and up, with x going
        // 600, 450, 300, 150 at y 400. The left swipe opens the account list with debts.
        for (int i = 0; i < 4; i++)
            shadowOf(main).getOnTouchListener().onTouch(main,
                    MotionEvent.obtain(0, i * 20, i == 0 ? 0 : i == 3 ? 1 : 2, 600 - 150 * i, 400, 0));
        s.getFragmentManager().executePendingTransactions();
        RecyclerView debts = AccountSearchDialog.instance.getView().findViewById(R.id.recycler_view);
        clickRow(debts, 0, R.id.back);
        // A debt of 5000 is shown as "5,000 لنا", and picking the row opens the statement detail
        // screen.
        assertEquals("5,000 لنا", text(debts.getChildAt(0).findViewById(R.id.phone)));
        assertEquals("statment_detail", screenOf(next()));
    }

    @Test
    public void drawerItemsAndButtonsOpenTheirScreens() {
        fast s = open();
        DrawerLayout drawer = s.findViewById(R.id.drawerLayout);
        click(s.findViewById(R.id.btnMenu));
        // The drawer slides over time, so the looper is advanced and `computeScroll()` lets it
        // settle before `isDrawerOpen` is asked.
        pass(1000);
        drawer.computeScroll();
        pass(0);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Menu menu = ((NavigationView) s.findViewById(R.id.shitstuff)).getMenu();
        menu.performIdentifierAction(R.id.dept, 0);
        s.getFragmentManager().executePendingTransactions();
        // The debts item adds a ManyEventDialog fragment instead of starting a screen.
        assertTrue(s.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ManyEventDialog));
        // `items[i]` must start `opened[i]`, so both arrays keep the same length and order; two
        // items open CheckDataActivity and one starts a plain ACTION_VIEW intent.
        int[] items = {R.id.accounts, R.id.main_accounting, R.id.app_update, R.id.backup, R.id.cell_center,
                R.id.drawer_ac_info, R.id.haveold, R.id.setting, R.id.explain, R.id.activate_response, R.id.gofast};
        String[] opened = {"accountedit", "accounting", "UpdateActivity", "backup", "Dealersactivity",
                "CheckDataActivity", "CheckDataActivity", "tahweelsetting", Intent.ACTION_VIEW,
                Settings.ACTION_ACCESSIBILITY_SETTINGS, "MainActivity"};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            pass(0);
            assertEquals(opened[i], screenOf(next()));
        }
        click(s.findViewById(R.id.mbtndetail));
        assertEquals("eventmain", screenOf(next()));
    }

    @Test
    public void theDefaultPriceTiersAreReinstalled() {
        // With the 2000 tier of profile 4 deleted, the change button puts it back at price 22.0
        // and then hides itself.
        db.execute("delete from gain where profile = 4 and qty = 2000");
        fast s = open();
        click(s.findViewById(R.id.change2));
        assertEquals("22.0", row("select price from gain where profile = 4 and qty = 2000"));
        assertEquals(View.GONE, s.findViewById(R.id.change2).getVisibility());
    }

    @Test
    public void bluetoothDeviceSendsNumberAndQuantity() throws Exception {
        // With bluetooth on and one bonded device, the screen asks at startup which device to use;
        // picking item 0 stores its address under "mac" in the default preferences.
        setting("bluetooth", "1");
        String mac = "00:11:22:33:44:55";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        fast s = open();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(mac, PreferenceManager.getDefaultSharedPreferences(app).getString("mac", ""));
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Waits up to 200 × 10 ms for the socket to report connected before feeding data.
        for (int i = 0; i < 200 && !socket.isConnected(); i++)
            Thread.sleep(10);
        shadowOf(socket).getInputStreamFeeder().write("0991234567#500".getBytes());
        // Waits up to 200 × 10 ms for the quantity, idling the main looper on each round so work
        // posted to it runs.
        for (int i = 0; i < 200 && s.qtyField.length() == 0; i++) {
            Thread.sleep(10);
            pass(0);
        }
        assertEquals("0991234567|500|", fields(s));
        // The message "number#quantity" fills phone and quantity, and a notification with id 13939
        // shows it as text.
        assertEquals("0991234567#500", shadowOf(s.getSystemService(NotificationManager.class))
                .getNotification(13939).extras.getString("android.text"));
    }

    @Test
    public void fastSettingKeepsTheProfileOfEachSlot() {
        click(Robolectric.buildActivity(settingapp.class).setup().get().findViewById(R.id.fast_setting));
        Intent slots = next();
        // The same intent from the settings screen is used twice, so the second build shows what
        // the save stored.
        Spinner unit = Robolectric.buildActivity(fast_setting.class, slots).setup().get().findViewById(R.id.profiel1);
        Spinner cash = ((Activity) unit.getContext()).findViewById(R.id.profileCashMtn);
        // Before any save, the slots hold profile 4, MTN cash 100003 and Syriatel cash 100001.
        assertEquals(4, (int) ((Statement) unit.getSelectedItem()).serialNumber);
        assertEquals(100003, (int) ((Statement) cash.getSelectedItem()).serialNumber);
        assertEquals(100001, (int) ((Statement) ((Spinner) ((Activity) unit.getContext()).findViewById(R.id.profileCashSyriatel)).getSelectedItem()).serialNumber);
        for (int i = 0; i < unit.getCount(); i++)
            if (((Statement) unit.getItemAtPosition(i)).serialNumber == 100003)
                unit.setSelection(i);
        cash.setSelection(0);
        // Saving stores the unit slot as 100003 and the MTN cash slot as the profile at position
        // 0, serial 1.
        click(((Activity) unit.getContext()).findViewById(R.id.save2));
        assertEquals("100003", row("select value from settings where id = 4"));
        assertEquals("1", row("select value from settings where id = 34"));
        unit = Robolectric.buildActivity(fast_setting.class, slots).setup().get().findViewById(R.id.profiel1);
        assertEquals(100003, (int) ((Statement) unit.getSelectedItem()).serialNumber);
        cash = ((Activity) unit.getContext()).findViewById(R.id.profileCashMtn);
        assertEquals(1, (int) ((Statement) cash.getSelectedItem()).serialNumber);
        fast s = open();
        s.phoneField.setText("0944123456");
        // The new unit slot now decides the profile picked for the 0944 number.
        assertEquals(100003, (int) s.selectedProfile.serialNumber);
    }

    @Test
    public void theAppStartOpensFastWhichOffersPricesAndChecksUpdatesAndTheLicence() throws Exception {
        // The marker put in `ArgChecks` and a local server publishing "application_version=79.0"
        // make the start screen route to `fast` and find an update.
        ArgChecks.put("n", "isFromFast");
        Path data = Files.createTempDirectory("server");
        Files.write(data.resolve("app-config.properties"), "application_version=79.0\n".getBytes());
        HttpServer server = TestDb.server(data);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Intent started;
            // Skips earlier started intents until one names `fast`; that intent is used to build
            // the screen.
            do started = next(); while (!screenOf(started).equals("fast"));
            fast s = Robolectric.buildActivity(fast.class, started).setup().get();
            click(shown(s, "retail_price_update").getView().findViewById(R.id.btnUpdate));
            assertEquals("UpdateRetailPriceActivity", screenOf(next()));
            // The update check runs off the main thread, so this waits up to 300 × 20 ms for the
            // UpdateActivity intent.
            for (int i = 0; i < 300 && (started = next()) == null; i++) {
                Thread.sleep(20);
                pass(0);
            }
            assertEquals("UpdateActivity", screenOf(started));
            assertTrue(DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST);
            assertEquals(View.VISIBLE, s.findViewById(R.id.btnAc).getVisibility());
        } finally {
            // Stopped in the finally block so a failed assertion still frees the server.
            server.stop(0);
        }
    }

    @Test
    public void withoutPermissionsFastAsksForThemAndCloses() {
        // Without CALL_PHONE the screen requests permissions, including that one, and finishes.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        fast s = Robolectric.buildActivity(fast.class).setup().get();
        assertTrue(s.isFinishing());
        assertTrue(Arrays.asList(shadowOf(s).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));
    }

    @Test
    public void aPermissionDeniedOnceIsAskedForAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // The same happens when the system reports that a rationale should be shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        fast s = Robolectric.buildActivity(fast.class).setup().get();
        assertTrue(s.isFinishing());
        assertTrue(Arrays.asList(shadowOf(s).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));
    }

    @Test
    public void fastTasksTurnedOffStayHiddenAfterALayout() {
        setting("show_fast_task", "0");
        fast s = open();
        // A global layout is dispatched by hand so layout-time code runs; with "show_fast_task" at
        // "0" the extra area stays hidden.
        s.findViewById(R.id.mainLayout).getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, s.findViewById(R.id.extra).getVisibility());
    }

    @Test
    public void fastSettingWithoutProfilesSavesNothing() {
        // With no profiles, saving leaves settings row 4 at its value "4".
        db.execute("delete from profile");
        click(Robolectric.buildActivity(fast_setting.class).setup().get().findViewById(R.id.save1));
        assertEquals("4", row("select value from settings where id = 4"));
    }

    @Test
    public void fastSharedToBeforeTheAppRanReadsTheSettings() {
        // An empty settings list stands for a start where the app never loaded them; the shared-to
        // screen still shows the price field and the extra area.
        AppPrefs.items = new ArrayList();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "0991234567");
        fast s = Robolectric.buildActivity(fast.class, share).setup().get();
        assertEquals(View.VISIBLE, s.priceField.getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.extra).getVisibility());
    }

    @Test
    public void theSubsetPanelAndItsSummaryStayWhenTheScreenTurns() {
        org.robolectric.android.controller.ActivityController<fast> c = Robolectric.buildActivity(fast.class).setup();
        pass(0);
        type(c.get(), "0944123456", "3000");
        click(c.get().findViewById(R.id.btnSubset));
        c.get().getSupportFragmentManager().executePendingTransactions();
        View panel = c.get().getSupportFragmentManager().findFragmentByTag("subsetFragment").getView();
        clickRow(panel.findViewById(R.id.rvChips), 0, 0);
        click(panel.findViewById(R.id.btnSummary));
        // After the activity is recreated, the subset panel keeps its two chips and the summary
        // keeps the number and the picked quantity 2000.
        c.recreate();
        pass(0);
        fast s = c.get();
        panel = s.getSupportFragmentManager().findFragmentByTag("subsetFragment").getView();
        assertEquals(2, ((RecyclerView) panel.findViewById(R.id.rvChips)).getAdapter().getItemCount());
        View summary = shown(s, "subset_summary").getView();
        assertEquals("0944123456", text(summary.findViewById(R.id.tvPhone)));
        assertEquals("2000", text(summary.findViewById(R.id.tvSumQty)));
    }
}
