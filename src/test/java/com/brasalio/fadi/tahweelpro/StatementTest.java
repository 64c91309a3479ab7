/*
 * Drives the account statement screen in Robolectric and checks its rows, its debt, cash, payment
 * and balance totals, its PDF print and spreadsheet export, its paging, and which stored arguments
 * reach it. Arguments pass through the static ArgChecks store, so each helper puts where, account
 * and source before building statment_detail. Tests that open a second screen check that the first
 * screen's arguments were not carried over. Seeding, idling and the file helpers come from
 * ReportsTest, whose setUp runs first.
 */
package com.brasalio.fadi.tahweelpro;

import static com.brasalio.fadi.tahweelpro.ReportsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;

import jxl.Sheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.model.ArgChecks;

/** The statement search, the account statement, and what the screens hand on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatementTest {

    int ali;

    @Before
    public void setUp() throws Exception {
        new ReportsTest().setUp();
        ali = contact("علي");
        // Of the three events on this contact, the two marked "n" make the 100 + 200 = 300 debt
        // the statement shows, and the "y" one makes the 50 cash. The fourth event has no contact
        // and appears only where no account filter applies.
        event(6, ali, "0944000111", 1000, 100, "n", 1);
        event(6, ali, "0944000111", 2000, 200, "n", 1);
        event(6, ali, "0944000111", 500, 50, "y", 1);
        event(6, 0, "0933123456", 5000, 54, "y", 1);
    }

    /** As the debt list (AccountListAdapter mode "dept") opens the statement. */
    statment_detail openDebts() {
        // Every key is put before the activity is built, since the screen reads them as it starts.
        // The where clause leaves out cash rows, so only the debts of 100 and 200 are listed.
        ArgChecks.put(" tmain.name like 'علي'  AND iscash != 'y'", "where");
        ArgChecks.put(db.getContactByName("علي"), "account");
        ArgChecks.put("pay", "source");
        statment_detail statement = Robolectric.buildActivity(statment_detail.class).setup().get();
        idle();
        return statement;
    }

    /**
     * Taps t0 and then the given button, and checks that the add dialog arrives with the
     * statement's account already filled. It then types the value and saves, and idling lets the
     * list and totals refresh before the caller asserts.
     */
    void enter(statment_detail statement, int button, String value) {
        statement.findViewById(R.id.t0).performClick();
        statement.findViewById(button).performClick();
        AddPaymentDialog dialog = AddPaymentDialog.instance;
        top(statement.getFragmentManager());
        assertEquals("علي", dialog.accountText.getText().toString());
        ((TextView) dialog.getView().findViewById(R.id.value)).setText(value);
        dialog.getView().findViewById(R.id.save).performClick();
        idle();
    }

    @Test
    public void aPaymentAndADebtEnteredOnTheStatementShowInItsTotals() {
        ArgChecks.put("pay", "source"); // the accounting tab's statement button
        pay_search search = Robolectric.buildActivity(pay_search.class).setup().get();
        search.findViewById(R.id.showaccount).performClick();
        top(search.getFragmentManager());
        // Picks the row at position 2 of the account search list; the next assertion confirms it
        // is the seeded contact.
        row(AccountSearchDialog.instance.recyclerView, 2, R.id.back).performClick();
        assertEquals("علي", text(search, R.id.showaccount1));
        search.findViewById(R.id.B_showDetail).performClick();
        statment_detail statement = Robolectric.buildActivity(statment_detail.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(3, statement.items.size());
        // Balance is debt minus payments, with cash left out: 300 - 0 = 300 here, 300 - 120 = 180
        // after the payment of 120, and 700 - 120 = 580 after the debt of 400.
        assertEquals(AppPrefs.formatNumber(300), text(statement, R.id.dept));
        assertEquals(AppPrefs.formatNumber(50), text(statement, R.id.cash));
        assertEquals(AppPrefs.formatNumber(300) + " لنا", text(statement, R.id.balance));

        // fab1 adds a payment and fab2 a debt, as the totals that follow show.
        enter(statement, R.id.fab1, "120");
        assertEquals(4, statement.items.size());
        assertEquals(AppPrefs.formatNumber(120), text(statement, R.id.pay));
        assertEquals(AppPrefs.formatNumber(180) + " لنا", text(statement, R.id.balance));
        enter(statement, R.id.fab2, "400");
        assertEquals(AppPrefs.formatNumber(700), text(statement, R.id.dept));
        assertEquals(AppPrefs.formatNumber(580) + " لنا", text(statement, R.id.balance));
    }

    @Test
    public void theStatementPrintsAndExportsItsRows() throws Exception {
        statment_detail statement = openDebts();
        assertEquals(2, statement.items.size());
        statement.findViewById(R.id.btn_print).performClick();
        idle();
        // Printing writes Report.pdf and shares it; the first page must start with row number 1
        // and hold the phone number and both debts.
        File pdf = new File(sd, "_PDF/Report.pdf");
        assertEquals(pdf.getPath(), shared());
        String page = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        assertTrue(page.startsWith("1 - "));
        assertTrue(page.contains("0944000111") && page.contains(" 200 ") && page.contains(" 100 "));

        statement.findViewById(R.id.btn_export).performClick();
        idle();
        Sheet sheet = exported();
        // The sheet has three rows more than the statement: 2 items give 5 rows, as 20 give 23
        // below. Cell (3,4), in the last row, holds the 300 total.
        assertEquals(5, sheet.getRows());
        assertEquals("علي", sheet.getCell(0, 1).getContents());
        assertEquals("تحويل بالدين", sheet.getCell(7, 2).getContents());
        assertTrue(sheet.getCell(3, 4).getContents().contains(AppPrefs.formatNumber(300)));
    }

    @Test
    public void whatOneScreenIsHandedDoesNotReachTheNext() {
        // The row counts show which keys reached each screen: 4 rows means no account or where
        // filter applied, and 3 means only this contact's events.
        assertEquals(2, openDebts().items.size());
        // MainActivity's detail link hands on a phone/code filter only.
        ArgChecks.put(" AND t.phone like '%'  AND t.code like '%'", "customWhere");
        assertEquals(4, openLog().items.size());
        // The transfer dialog's detail button hands on a profile and an account id.
        ArgChecks.put(String.valueOf(ali), "account");
        // The account is read only once: the next open of the same profile, with no account put,
        // lists all 4 events again.
        assertEquals(3, openLog(6).items.size());
        // MainActivity's wholesale detail button: profiles only.
        assertEquals(4, openLog(6).items.size());
    }

    @Test
    public void aPaymentThatIsNotAWholeNumberIsRefused() {
        statment_detail statement = openDebts();
        enter(statement, R.id.fab1, "12.5");
        org.junit.Assert.assertNotNull(((TextView) AddPaymentDialog.instance.getView().findViewById(R.id.value)).getError());
        assertEquals(2, statement.items.size());
    }

    /** 18 more debts of علي, 20 in all: a first page of 15 and a second of 5. */
    statment_detail openLongDebts() {
        for (int i = 0; i < 18; i++) event(6, ali, "0944000111", 100, 10, "n", 1);
        statment_detail statement = openDebts();
        assertEquals(15, statement.items.size());
        return statement;
    }

    @Test
    public void aLongStatementLoadsItsNextPageNearItsEndAlsoAfterAPrint() {
        statment_detail statement = openLongDebts();
        // A 10-pixel scroll stays far from the end and must not load. A print between the scrolls
        // must not stop the later scroll to the end from loading the last 5 rows.
        statement.recyclerView.scrollBy(0, 10);
        idle();
        assertEquals("far from the end", 15, statement.items.size());
        statement.findViewById(R.id.btn_print).performClick();
        idle();
        shared();
        statement.recyclerView.scrollBy(0, 100000);
        idle();
        assertEquals(20, statement.items.size());
        assertEquals(20, statement.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void anExportTappedWhileAPageLoadsHasAllRows() throws Exception {
        statment_detail statement = openLongDebts();
        // Export is tapped before idling, while the second page may still be loading. The sheet
        // must still hold all 20 rows and the list must gain no duplicates.
        statement.recyclerView.scrollBy(0, 100000);
        statement.findViewById(R.id.btn_export).performClick();
        idle();
        assertEquals(23, exported().getRows());
        assertEquals(20, statement.items.size());
        assertEquals(20, statement.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void theFirstExportMakesTheAppFolder() throws Exception {
        statment_detail statement = openDebts();
        File folder = new File(sd, "tahweelpro");
        // Empties the app folder one level deep and removes it, so the export below starts with no
        // folder to write into.
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) for (File g : f.listFiles()) g.delete();
            f.delete();
        }
        assertTrue(folder.delete());
        statement.findViewById(R.id.btn_export).performClick();
        idle();
        assertEquals(5, exported().getRows());
    }

    @Test
    public void anEarlierStatementKeepsItsOwnRowsWhenAnotherListOpens() {
        statment_detail statement = openDebts();
        openLog();
        assertEquals(2, statement.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aPurchaseBoundAfterAnOpeningBalanceShowsItsType() {
        Subscriber dealer = new Subscriber();
        dealer.name = "موزع";
        dealer.altPhone = "";
        int id = (int) db.insertAccount(dealer);
        // Adds an opening balance "o" at 09:00 and a purchase "p" at 10:00, both today; the
        // adapter lists the purchase at position 0 and the opening at 1.
        for (String type : new String[] {"o", "p"}) {
            TransactionRecord p = new TransactionRecord();
            p.flag = id;
            p.code = AppPrefs.getCurrentDate();
            p.date = type.equals("o") ? "09:00:00" : "10:00:00";
            p.note = type;
            p.amount = 1000;
            p.count = 900;
            p.level = 6;
            p.title = "";
            p.prefix = "y";
            db.insertPurchase(p);
        }
        ArgChecks.put("", "where");
        ArgChecks.put(db.getAccounts().get(0), "account");
        ArgChecks.put("purch", "source");
        statment_detail statement = Robolectric.buildActivity(statment_detail.class).setup().get();
        idle();
        RecyclerView.Adapter adapter = statement.recyclerView.getAdapter();
        // One holder is bound twice, so the second bind must show again the type view that the
        // first bind hid.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(statement.recyclerView, 0);
        adapter.bindViewHolder(holder, 1); // the opening balance, bound first
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.type).getVisibility());
        adapter.bindViewHolder(holder, 0); // the purchase, in the recycled row
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.type).getVisibility());
    }

    @Test
    public void theSearchOpenedWithNoSourceStoredDoesNotCrash() {
        // With no source stored, the statement started from the search must finish instead of
        // crashing.
        ArgChecks.remove("source");
        pay_search search = Robolectric.buildActivity(pay_search.class).setup().get();
        search.findViewById(R.id.B_showDetail).performClick();
        assertTrue(Robolectric.buildActivity(statment_detail.class, shadowOf(search).getNextStartedActivity()).setup().get().isFinishing());
    }

    @Test
    public void aPrintOrExportThatCannotWriteItsFileClosesTheProgressAndSaysSo() {
        statment_detail statement = openDebts();
        new File(sd, "_PDF/Report.pdf").mkdirs(); // a folder where the file goes: it can't be written
        new File(sd, "tahweelpro/export/data.xls").mkdirs();
        // Toasts are reset for each button so the count covers only that attempt; the latest
        // dialog, the progress dialog, must be closed afterwards.
        for (int button : new int[] {R.id.btn_print, R.id.btn_export}) {
            org.robolectric.shadows.ShadowToast.reset();
            statement.findViewById(button).performClick();
            idle();
            org.junit.Assert.assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
        }
    }
}
