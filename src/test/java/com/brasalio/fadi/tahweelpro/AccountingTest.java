/*
 * Robolectric tests that drive the accounting screens through their views and then check database
 * rows or balance strings in the TahweelDatabase that host returns for a SIM id. Screens are
 * reached from MainActivity or built directly, and ArgChecks values are seeded before a screen is
 * built where one reads them. Pager tabs are selected by position. Balances are compared with
 * AppPrefs.formatNumber output followed by a side word, so a change in number formatting or in
 * that wording changes the expected text.
 */
package com.brasalio.fadi.tahweelpro;

import static com.brasalio.fadi.tahweelpro.SettingsTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.model.AccountType;
import app.model.ArgChecks;

@RunWith(RobolectricTestRunner.class)
public class AccountingTest {

    /**
     * A fresh db is obtained in setUp before each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TahweelDatabase db;

    @Before
    public void setUp() throws Exception {
        db = host(app, "8996301234567890123456");
    }

    /**
     * Opens accounting the way a user would, through MainActivity's accounting button, and returns
     * the activity that click started.
     */
    private accounting hub() {
        click(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btnAccounting);
        return open(app, accounting.class);
    }

    /**
     * setCurrentItem without smooth scrolling, followed by idle, makes the pager create the
     * fragment. The fragment is then found under FragmentPagerAdapter's default tag,
     * android:switcher:<pager id>:<position>.
     */
    private View tab(accounting hub, int position) {
        ((ViewPager) hub.findViewById(R.id.container)).setCurrentItem(position, false);
        idle();
        return hub.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /**
     * Inserts a customer directly, with the phone in altPhone and an empty code in phone, the same
     * column mapping AccountCreateDialog uses. Returns the new row id as an int, for use as an
     * event's account.
     */
    private int customer(String name, String phone) {
        Subscriber c = new Subscriber();
        c.name = name;
        c.altPhone = phone;
        c.phone = "";
        c.typeId = 6;
        return (int) db.insertContact(c);
    }

    /**
     * Only adapter position 0 is used; findViewHolderForAdapterPosition returns null when that row
     * is not laid out, which fails here with a NullPointerException.
     */
    private static View row(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * The balance lists carry their formatted text in the altPhone of the first entry.
     */
    private static String balance(List balances) {
        return ((Subscriber) balances.get(0)).altPhone;
    }

    /** A transfer on credit to the account, confirmed by the carrier. */
    private void debt(int account, int price) {
        TransactionRecord e = new TransactionRecord();
        e.flag = account;
        e.code = AppPrefs.getCurrentDate();
        e.prefix = "n";
        e.count = price;
        e.level = 6;
        db.insertEvent(e);
        db.execute("update event set result = 1, response = 'ok'");
    }

    @Test
    public void theHubOpensFromMainWithItsThreeTabs() {
        accounting hub = hub();
        assertEquals(3, ((ViewPager) hub.findViewById(R.id.container)).getAdapter().getCount());
        View home = tab(hub, 0);
        assertNotNull(home.findViewById(R.id.homeCustomers).findViewById(R.id.showCustomerAccounts));
        assertNotNull(home.findViewById(R.id.homeSuppliers).findViewById(R.id.showSupplierAccounts));
        press(tab(hub, 2), R.id.showSupplierAccounts);
        assertSame(AccountType.SUPPLIER, ArgChecks.get("accountType"));
        open(app, accountedit.class);
    }

    @Test
    public void aPartyIsFoundByPhoneAndRenamed() {
        customer("Ali", "0991112223");
        customer("Omar", "0944556677");
        press(tab(hub(), 1), R.id.showCustomerAccounts);
        accountedit parties = open(app, accountedit.class);
        type(parties, R.id.header, "0991112223");
        click(parties, R.id.btn_search);
        RecyclerView list = parties.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        press(row(list), R.id.back);
        View editor = shown(parties);
        set(editor, R.id.name, "Ali B");
        press(editor, R.id.save);
        assertEquals("Ali B", db.getContactByPhone("0991112223").name);
    }

    @Test
    public void aBadNumberSavesNothingAndADeleteWaitsForActivation() {
        customer("Ali", "0991112223");
        ArgChecks.put(AccountType.CUSTOMER, "accountType");
        accountedit parties = Robolectric.buildActivity(accountedit.class).setup().get();
        press(row(parties.findViewById(R.id.recycler_view)), R.id.back);
        View editor = shown(parties);
        set(editor, R.id.name, "Ali B");
        set(editor, R.id.sale_price, "abc");
        press(editor, R.id.save);
        assertNotNull(((EditText) editor.findViewById(R.id.sale_price)).getError());
        assertTrue(editor.isAttachedToWindow());
        press(editor, R.id.delete);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertEquals("Ali", db.getContactByPhone("0991112223").name);
    }

    @Test
    public void contactsAndAccountsAreAdded() {
        ArgChecks.put("fast", "addSource");
        TransactionRecord call = new TransactionRecord();
        call.note = "0991234567";
        call.name = "";
        ArgChecks.put(call, "callObj");
        Intent intent = new Intent(app, addNew.class).putExtra("profile", db.getProfileById(6));
        addNew add = Robolectric.buildActivity(addNew.class, intent).setup().get();
        type(add, R.id.addnew_name, "Sami");
        click(add, R.id.addnew_save);
        assertTrue(add.isFinishing());
        assertEquals("Sami", db.getContactByPhone("0991234567").name);

        accounting hub = hub();
        View home = tab(hub, 0);
        press(home.findViewById(R.id.homeCustomers), R.id.btnAddNewAccount);
        View dialog = shown(hub);
        set(dialog, R.id.name, "Rami");
        press(dialog, R.id.save);
        assertNotNull(db.getContactByName("Rami"));
        press(home.findViewById(R.id.homeSuppliers), R.id.btnAddNewAccount);
        dialog = shown(hub);
        set(dialog, R.id.name, "Nour");
        press(dialog, R.id.save);
        assertEquals("Nour", db.getAccountByName("Nour").name);
    }

    @Test
    public void aPaymentChangesThePartysBalance() {
        debt(customer("Ali", "0991112223"), 5000);
        accounting hub = hub();
        press(tab(hub, 1), R.id.addpay);
        View dialog = shown(hub);
        press(dialog, R.id.showaccount);
        shown(hub);
        // Advances the main looper clock by a second so posted and delayed tasks run before the
        // list is read through the static AccountSearchDialog.instance.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(row(AccountSearchDialog.instance.recyclerView), R.id.back);
        set(dialog, R.id.value, "2000");
        press(dialog, R.id.save);
        assertEquals(AppPrefs.formatNumber(3000) + " لنا", balance(db.getContactBalances()));
    }

    @Test
    public void aPurchaseAddsTheNewSupplierAndAPaymentLowersTheDebt() {
        accounting hub = hub();
        press(tab(hub, 2), R.id.addnew);
        View dialog = shown(hub);
        set(dialog, R.id.showaccount1, "Nour");
        set(dialog, R.id.value, "10000");
        press(dialog, R.id.later);
        press(dialog, R.id.save);
        confirm();
        assertEquals(AppPrefs.formatNumber(10000) + " لـه", balance(db.getAccountDebts()));

        press(tab(hub, 2), R.id.addpay);
        dialog = shown(hub);
        set(dialog, R.id.showaccount1, "Nour");
        set(dialog, R.id.price, "4000");
        press(dialog, R.id.save);
        assertEquals(AppPrefs.formatNumber(6000) + " لـه", balance(db.getAccountDebts()));
    }

    @Test
    public void aTransferIsEditedAndItsDeleteWaitsForActivation() {
        debt(customer("Ali", "0991112223"), 5000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.lastoper);
        View dialog = shown(main);
        set(dialog, R.id.mprice, "");
        press(dialog, R.id.btn_savechange1);
        assertNotNull(((EditText) dialog.findViewById(R.id.mprice)).getError());
        assertEquals(5000, (int) db.getLastEvent().count);
        set(dialog, R.id.mprice, "4500");
        ((Spinner) dialog.findViewById(R.id.result)).setSelection(2);
        press(dialog, R.id.btn_savechange1);
        TransactionRecord saved = db.getLastEvent();
        assertEquals(4500, (int) saved.count);
        assertEquals(0, saved.kind);

        EditTransferDialog.newInstance("", saved, 0, "main").show(main.getFragmentManager(), null);
        press(shown(main), R.id.btn_delete1);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertNotNull(db.getLastEvent());

        EditTransferDialog.newInstance("", saved, 1, "event").show(main.getFragmentManager(), null);
        assertEquals(View.GONE, shown(main).findViewById(R.id.btn_delete1).getVisibility());
    }

    @Test
    public void aContactIsAddedWithoutASourceOrAProfile() {
        ArgChecks.put(null, "addSource");
        ArgChecks.put(null, "callObj");
        addNew add = Robolectric.buildActivity(addNew.class).setup().get();
        type(add, R.id.addnew_name, "Sami");
        type(add, R.id.addnew_phone, "0991234567");
        click(add, R.id.addnew_save);
        assertTrue(add.isFinishing());
        assertEquals("Sami", db.getContactByPhone("0991234567").name);
    }

    @Test
    public void theAccountSearchClosesWhenItsScreenIsRecreated() {
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Shadows.shadowOf(main.get()).clickMenuItem(R.id.action_search_accounts);
        assertNotNull(shown(main.get()).findViewById(R.id.recycler_view));
        main.recreate();
        idle();
        for (android.app.Fragment f : main.get().getFragmentManager().getFragments())
            assertFalse(f instanceof AccountSearchDialog);
    }
}
