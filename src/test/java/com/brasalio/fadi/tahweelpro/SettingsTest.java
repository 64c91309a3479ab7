/*
 * Robolectric tests of the settings screens and of what the rest of the app does with what they
 * save: USSD templates, passwords and switches, profile order and editing, rates and price tiers,
 * code changes made by USSD, and the short-code dialog. host builds a fresh database with
 * permissions granted, two SIM serials, synchronous AsyncTasks and the static AppPrefs and
 * ArgChecks state reset. The static helpers drive screens by typing, clicking, confirming the
 * latest dialog and building the next started activity. Each test edits a screen, then reads back
 * either profile rows through db or the USSD string of the call intent found with started.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.model.ArgChecks;
import app.retail.UssdCodes;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Initialised once per test instance; JUnit creates a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TahweelDatabase db;

    /** A fresh install; the user granted everything and chose wholesale at the first run. */
    static TahweelDatabase host(Application app, String... sims) throws Exception {
        TahweelDatabase db = TestDb.fresh();
        TestDb.grantAll();
        TestDb.addSims(sims);
        // AsyncTasks run on the calling thread, so their database writes finish before the test's
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db.setSetting("fastfirst", "0");
        // Read after fastfirst is written, so the copied settings include that value.
        AppPrefs.items = db.getSettings();
        // These are static, so they are reset here to keep values left by another test out of this
        // one.
        AppPrefs.adminUser = "";
        ArgChecks.put(null, "source");
        return db;
    }

    @Before
    public void setUp() throws Exception {
        // Adds two SIM serials. Several tests below expect dialing on slot 1.
        db = host(app, "8996301234567890123456", "8996309876543210987654");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent started for the screen or action. */
    static Intent started(Application app, String name) {
        // Consumes started intents until one whose action or component class equals name, so the
        // same helper finds both ACTION_CALL and screens. && binds tighter than ||, so the null
        // check guards only the class comparison.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (name.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(name))
                return i;
        // Reached when the queue runs out, failing with the name that was looked for.
        throw new AssertionError("not started: " + name);
    }

    static <T extends Activity> T open(Application app, Class<T> type) {
        // Built from the started intent, so extras set by the calling screen reach the new one.
        return Robolectric.buildActivity(type, started(app, type.getName())).setup().get();
    }

    private Intent dial() {
        // Every dial is expected as an ACTION_CALL. The USSD string is the data URI's
        // scheme-specific part.
        return started(app, Intent.ACTION_CALL);
    }

    private Statement profile(int id) {
        return db.getProfileById(id);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void set(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    static void press(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    static void confirm() {
        // Presses btn_response inside the content view of the most recently shown Dialog.
        press(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.btn_response);
    }

    /** The view of the dialog fragment shown last. */
    static View shown(Activity a) {
        // Attaches fragments added by the last click and runs posted work, so the newest dialog
        // has a view.
        a.getFragmentManager().executePendingTransactions();
        idle();
        List<android.app.Fragment> shown = a.getFragmentManager().getFragments();
        // Returns the view of the last fragment in the list. With no fragment attached, get throws
        // IndexOutOfBoundsException.
        return shown.get(shown.size() - 1).getView();
    }

    /** Syriatel code 5555 and password 7777, saved in the tab shown. */
    private static void saveCodes(tahweelsetting settings) {
        type(settings, R.id.s_pass, "7777");
        type(settings, R.id.s_code, "5555");
        click(settings, R.id.save);
    }

    @Test
    public void aTemplateSavedInSettingsIsTheOneMainDialsNext() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_setting1);
        saveCodes(open(app, tahweelsetting.class));
        // Takes main through the lifecycle it goes through when returning from settings. The
        // dialed code below shows that the saved template is now in use.
        main.pause().stop().restart().start().resume();
        idle();
        type(main.get(), R.id.mcode, "4321");
        type(main.get(), R.id.mqty, "1000");
        type(main.get(), R.id.mprice, "1100");
        click(main.get(), R.id.mmakecall);
        confirm();
        // Worked example: template *150*3*5555*7777*c*c*1*m# with code 4321 and quantity 1000
        // becomes *150*3*5555*7777*4321*4321*1*1000#. Each c is replaced by the code and m by the
        // quantity.
        assertEquals("*150*3*5555*7777*4321*4321*1*1000#", dial().getData().getSchemeSpecificPart());
    }

    @Test
    public void settingsOpenedWithoutSourceSaveTheTabShown() {
        tahweelsetting settings = Robolectric.buildActivity(tahweelsetting.class).setup().get();
        click(settings, R.id.wholesale);
        saveCodes(settings);
        // The wholesale tab was shown, so profile 1's template receives password 5555 and code
        // 7777.
        assertEquals("*150*3*5555*7777*c*c*1*m#", profile(1).date);
        // Profile 6 keeps its template untouched, because only the tab shown was saved.
        assertEquals("*150*1*$$$$$*1*m*p*p#", profile(6).date);
    }

    @Test
    public void passwordsAndSwitchesAreSavedAndObeyed() {
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clickMenuItem(R.id.action_appsetting);
        settingapp settings = open(app, settingapp.class);
        // pass1 is stored as adminpass 4321.
        type(settings, R.id.pass1, "4321");
        click(settings, R.id.save1);
        click(settings, R.id.enableperm);
        type(settings, R.id.pass2, "4321");
        click(settings, R.id.save2);
        // pass2 is typed as 4321, the same as the admin password. It gets an error and userpass
        // stays empty.
        assertNotNull(((EditText) settings.findViewById(R.id.pass2)).getError());
        assertEquals("", db.getSettingValue("userpass"));
        assertEquals("4321", db.getSettingValue("adminpass"));
        assertEquals("1", db.getSettingValue("enableperm"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a password set and enableperm on, a newly built main shows its passL view.
        assertEquals(View.VISIBLE, next.findViewById(R.id.passL).getVisibility());

        // As "user", the settings panel stays hidden until the text typed equals adminpass. Typing
        // alone is enough; no button is pressed.
        AppPrefs.adminUser = "user";
        settings = Robolectric.buildActivity(settingapp.class).setup().get();
        type(settings, R.id.passlogin, "1111");
        // 1111 does not match 4321, so the panel stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settingL).getVisibility());
        type(settings, R.id.passlogin, "4321");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingL).getVisibility());
    }

    @Test
    public void theDraggedOrderIsSavedForEveryRow() {
        click(Robolectric.buildActivity(tahweelsetting.class).setup().get(), R.id.showother);
        ProfileListActivity list = open(app, ProfileListActivity.class);
        // Takes the label of the last row before the move, so the saved order can be checked
        // against it.
        int last = list.profiles.size() - 1;
        String moved = ((Statement) list.profiles.get(last)).label;
        // Moves the last row to the top through the adapter, as a drag does.
        list.profileAdapter.onItemMoved(last, 0);
        idle();
        click(list, R.id.saveorder);
        List saved = db.getProfiles(" ");
        // getProfiles(" ") returns the saved order, so the moved label must come first.
        assertEquals(moved, ((Statement) saved.get(0)).label);
        // The row now at the last index must match too, which shows that every row's position was
        // saved, not just the moved one.
        assertEquals(((Statement) list.profiles.get(last)).label, ((Statement) saved.get(last)).label);
    }

    @Test
    public void aProfileIsAddedAndEditedInTheEditor() {
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        click(list, R.id.btnAddNew);
        View editor = shown(list);
        set(editor, R.id.profilename, "Other");
        set(editor, R.id.profilevalue, "*100*P*M#");
        set(editor, R.id.balancealter, "0");
        press(editor, R.id.btnsaveprofile);
        // Thirteen rows: one more than the 12 profiles in the fresh database.
        assertEquals(13, list.profileAdapter.getItemCount());
        // The template is stored in lower case: *100*P*M# becomes *100*p*m#.
        assertEquals("*100*p*m#", ((Statement) db.getProfiles(" where name = 'Other'").get(0)).date);

        // The back view of row 0 opens the editor for that profile. Saving changes the first
        // profile returned by getProfiles(" ").
        press(((RecyclerView) list.findViewById(R.id.rvprofile)).findViewHolderForAdapterPosition(0).itemView, R.id.back);
        editor = shown(list);
        set(editor, R.id.profilevalue, "*150*3*1*2*c*c*1*m#");
        press(editor, R.id.btnsaveprofile);
        assertEquals("*150*3*1*2*c*c*1*m#", ((Statement) db.getProfiles(" ").get(0)).date);
    }

    @Test
    public void savingRatesKeepsTheLowBalance() {
        // The low balance is set directly in the database first, so the test can tell whether
        // saving a rate overwrites it.
        db.execute("update profile set lowbalance = '500' where id = 1");
        click(Robolectric.buildActivity(tahweelsetting.class).setup().get(), R.id.btn_jomla);
        gain_detail rates = open(app, gain_detail.class);
        View row = ((RecyclerView) rates.findViewById(R.id.r_gain)).findViewHolderForAdapterPosition(0).itemView;
        set(row, R.id.sale_price, "1020");
        press(row, R.id.btn_savechange);
        assertEquals(1020.0, profile(1).total, 0);
        // Statement.response holds the lowbalance column, which must still read 500 after the rate
        // is saved.
        assertEquals("500", profile(1).response);
    }

    @Test
    public void aTierAddedIsTheOneThePriceLookupFinds() {
        // gain_group takes its profile from the "C1" extra; here that is profile 6.
        Intent intent = new Intent(app, gain_group.class).putExtra("C1", profile(6));
        gain_group tiers = Robolectric.buildActivity(gain_group.class, intent).setup().get();
        shadowOf(tiers).clickMenuItem(R.id.action_add);
        type(tiers, R.id.buy_qty, "7000");
        type(tiers, R.id.buy_price, "7700");
        click(tiers, R.id.btn_save);
        // The price lookup for quantity 7000 on profile 6 must return the new tier's price of
        // 7700.
        assertEquals(7700.0, db.getGainByQty(6, 7000).amount, 0);

        int count = db.getGains(6).size();
        View row = ((RecyclerView) tiers.findViewById(R.id.r_gain)).findViewHolderForAdapterPosition(0).itemView;
        set(row, R.id.buy_price, "1234");
        press(row, R.id.btn_edit);
        // Editing row 0 changes the first tier returned by getGains(6).
        assertEquals(1234.0, ((PriceRow) db.getGains(6).get(0)).amount, 0);
        press(row, R.id.btn_delete);
        // Delete removes one row from the screen's adapter, compared with the count taken before
        // the edit.
        assertEquals(count - 1, ((RecyclerView) tiers.findViewById(R.id.r_gain)).getAdapter().getItemCount());
    }

    /** Syriatel code 5555 and password 7777; the retail line on SIM 2. */
    private void configureSyriatel() {
        // Profile 1 holds the wholesale templates for codes 5555 and 7777.
        db.execute("update profile set value = '*150*3*5555*7777*c*c*1*m#', balance = '*150*2*5555*7777*1#' where id = 1");
        // Profile 6 holds the retail template with 7777 and sim '1', which is why its calls carry
        // simSlot 1.
        db.execute("update profile set value = '*150*1*7777*1*m*p*p#', balance = '*150*2*5555*7777*1#', sim = '1' where id = 6");
    }

    private void changeCode(Activity host) {
        // Enters the new code 9999 twice in the dialog shown last, saves, then confirms the prompt
        // that follows.
        View dialog = shown(host);
        set(dialog, R.id.pass1, "9999");
        set(dialog, R.id.pass2, "9999");
        press(dialog, R.id.save);
        confirm();
    }

    @Test
    public void theWholesaleCodeIsChangedByUssdAndStored() {
        configureSyriatel();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.change_pass);
        changeCode(main);
        // Worked example: *150*4* + 5555 + old 7777 + new 9999 twice + #.
        assertEquals("*150*4*5555*7777*9999*9999#", dial().getData().getSchemeSpecificPart());
        // Once the change succeeds, 7777 in profile 1's template is replaced by 9999.
        assertEquals("*150*3*5555*9999*c*c*1*m#", profile(1).date);
        // The change date is stored as today's date under lastchange_j.
        assertEquals(AppPrefs.getCurrentDate(), db.getSettingValue("lastchange_j"));
    }

    @Test
    public void theRetailCodeIsChangedFromFastOrSettingsWhateverTheProfileOrder() {
        configureSyriatel();
        fast retail = Robolectric.buildActivity(fast.class).setup().get();
        click(retail, R.id.btnRnewSyriatel);
        changeCode(retail);
        Intent call = dial();
        assertEquals("*150*4*5555*7777*9999*9999#", call.getData().getSchemeSpecificPart());
        // The call goes out on slot 1, taken from profile 6's sim setting.
        assertEquals(1, call.getIntExtra("simSlot", -1));
        assertEquals("*150*1*9999*1*m*p*p#", profile(6).date);

        // Settings, opened from fast's menu, saves the fields it shows first, stays open, and the
        // same dialog works on them.
        ((NavigationView) retail.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(R.id.setting, 0);
        tahweelsetting settings = open(app, tahweelsetting.class);
        type(settings, R.id.s_pass, "8888");
        // Tapping change_pass first saves the 8888 typed in s_pass into profile 6, as asserted
        // next, and only then opens the dialog.
        click(settings, R.id.change_pass);
        assertEquals("*150*1*8888*1*m*p*p#", profile(6).date);
        changeCode(settings);
        // The old code in the dial is now 8888, the value just saved.
        assertEquals("*150*4*5555*8888*9999*9999#", dial().getData().getSchemeSpecificPart());
        assertEquals("*150*1*9999*1*m*p*p#", profile(6).date);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void shortCodesDialOnTheSimOfTheirProfile() {
        configureSyriatel();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds one list from both carriers' wholesale codes and shows it in ManyEventDialog.
        List wholesale = new ArrayList(UssdCodes.getSyriatelWholesaleCodes(main));
        wholesale.addAll(UssdCodes.getMtnWholesaleCodes(main));
        ManyEventDialog.newInstance(wholesale, false).show(main.getFragmentManager(), null);
        View dialog = shown(main);
        // The mtn button dials its code on slot 1.
        press(dialog, R.id.mtn);
        Intent mtn = dial();
        assertEquals("*155*3#", mtn.getData().getSchemeSpecificPart());
        assertEquals(1, mtn.getIntExtra("simSlot", -1));
        set(dialog, R.id.num, "3");
        press(dialog, R.id.syriatel);
        // With 3 in num, the syriatel button dials a code built from profile 1's 5555 and 7777,
        // ending in 2.
        assertEquals("*150*6*5555*7777*2#", dial().getData().getSchemeSpecificPart());
    }

    @Test
    public void theShortCodesDialogStillDialsAfterRotation() {
        configureSyriatel();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_manyevent);
        // Attaches the dialog before the recreate.
        shown(main.get());
        // recreate rebuilds the activity. The restored dialog must still dial with profile 1's
        // codes.
        main.recreate();
        View dialog = shown(main.get());
        set(dialog, R.id.num, "3");
        press(dialog, R.id.syriatel);
        assertEquals("*150*6*5555*7777*2#", dial().getData().getSchemeSpecificPart());
    }

    @Test
    public void aRateOrTierThatIsNotANumberSavesNothing() {
        click(Robolectric.buildActivity(tahweelsetting.class).setup().get(), R.id.btn_jomla);
        gain_detail rates = open(app, gain_detail.class);
        // The total before the edit, so the test can show that "." leaves it unchanged.
        double total = profile(1).total;
        View row = ((RecyclerView) rates.findViewById(R.id.r_gain)).findViewHolderForAdapterPosition(0).itemView;
        set(row, R.id.sale_price, ".");
        // "." is not a number, so saving leaves total as it was.
        press(row, R.id.btn_savechange);
        assertEquals(total, profile(1).total, 0);

        Intent intent = new Intent(app, gain_group.class).putExtra("C1", profile(6));
        gain_group tiers = Robolectric.buildActivity(gain_group.class, intent).setup().get();
        // The tiers before the edits, used to show that neither the add nor the edit changes them.
        List gains = db.getGains(6);
        shadowOf(tiers).clickMenuItem(R.id.action_add);
        // A quantity of "." adds no tier.
        type(tiers, R.id.buy_qty, ".");
        type(tiers, R.id.buy_price, "7700");
        click(tiers, R.id.btn_save);
        assertEquals(gains.size(), db.getGains(6).size());
        row = ((RecyclerView) tiers.findViewById(R.id.r_gain)).findViewHolderForAdapterPosition(0).itemView;
        set(row, R.id.buy_price, "-");
        // A price of "-" leaves the first tier's amount unchanged.
        press(row, R.id.btn_edit);
        assertEquals(((PriceRow) gains.get(0)).amount, ((PriceRow) db.getGains(6).get(0)).amount, 0);
    }

    @Test
    public void aSecondTierScreenLeavesTheFirstItsOwnRows() {
        // The first tier screen is for profile 6. A second one for profile 1 is built after it.
        gain_group first = Robolectric.buildActivity(gain_group.class, new Intent(app, gain_group.class).putExtra("C1", profile(6))).setup().get();
        Robolectric.buildActivity(gain_group.class, new Intent(app, gain_group.class).putExtra("C1", profile(1))).setup();
        // The first screen's adapter must still show profile 6's tier count after the second
        // screen has loaded profile 1.
        assertEquals(db.getGains(6).size(), first.adapter.getItemCount());
    }

    @Test
    public void theProfileEditorOpensBelowAndroidPWithNothingFocused() {
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        // Nothing has focus when the list opens.
        assertNull(list.getCurrentFocus());
        // O_MR1 is the last level below Android P. The finally block restores VANILLA_ICE_CREAM
        // even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            click(list, R.id.btnAddNew);
            assertNotNull(shown(list).findViewById(R.id.btnsaveprofile));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
