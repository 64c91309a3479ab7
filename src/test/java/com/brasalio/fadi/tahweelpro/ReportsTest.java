/*
 * Drives the transfer log eventmain and the event list eventlist through their screens: totals,
 * paging, the result filters and alert banner, the filter dialog, PDF printing, Excel export, row
 * dialogs and redialling. Rows are written straight into the fresh database by event and contact.
 * openLog then puts the chosen profile records under profileWhere in ArgChecks before building the
 * log. top, row, shared and exported read back the dialog, list row or file that each click
 * produced. With AsyncTasks run inline, idle() on the main looper lets loads and file writes
 * finish.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.StorageUtil;
import app.model.ArgChecks;

/** The transfer log eventmain, its filter dialog, print, export and row actions; the event list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {

    /**
     * These are static so the static helpers can use them; setUp replaces all three before each
     * test.
     */
    static TahweelDatabase db;
    static Application app;
    static File sd;

    @Before
    public void setUp() throws Exception {
        db = TestDb.fresh();
        app = RuntimeEnvironment.getApplication();
        sd = android.os.Environment.getExternalStorageDirectory();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A transfer of today, to the profile's public customer unless callid is given. */
    static void event(int profile, int callid, String phone, double qty, int price, String cash, int result) {
        TransactionRecord e = new TransactionRecord();
        // A callid of 0 or less falls back to the profile's quantity value as the account.
        e.flag = callid > 0 ? callid : db.getProfileById(profile).quantity;
        e.code = AppPrefs.getCurrentDate();
        e.date = "10:15:00";
        e.amount = qty;
        e.note = phone;
        // The tests read these fields back as follows: note is the phone, prefix is the cash flag
        // y or n, count is the price, level is the profile, and balance is the gain per transfer
        // that the totals assume.
        e.name = e.suffix = "";
        e.prefix = cash;
        e.count = price;
        e.level = profile;
        e.balance = 2;
        db.insertEvent(e);
        // result is written afterwards, on the row with the highest id, which is the one just
        // inserted.
        db.execute("update event set result = " + result + " where id = (select max(id) from event)");
    }

    static int contact(String name) {
        Subscriber contact = new Subscriber();
        contact.name = name;
        contact.phone = contact.altPhone = "";
        // Returns the new row id as an int, so it can be passed to event as a callid.
        return (int) db.insertContact(contact);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** As MainActivity's and fast's detail buttons open the log. */
    static eventmain openLog(int... profiles) {
        // A raw list of profile records, stored under profileWhere for the log to read when it is
        // created.
        List where = new ArrayList();
        for (int p : profiles) where.add(db.getProfileById(p));
        ArgChecks.put(where, "profileWhere");
        eventmain log = Robolectric.buildActivity(eventmain.class).setup().get();
        idle();
        return log;
    }

    static View row(RecyclerView list, int position, int id) {
        // The holder exists only for a position that is laid out, so callers use rows near the top
        // or ones just scrolled to.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The file the last chooser shares or views. */
    static String shared() {
        // The started activity is a chooser. Its wrapped intent names the file through its data
        // URI when viewing and through EXTRA_STREAM when sharing.
        Intent target = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return (target.getData() != null ? target.getData() : (Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    }

    /** The Excel file the last chooser shares. */
    static Sheet exported() throws Exception {
        File xls = new File(sd, "tahweelpro/export/data.xls");
        // This also checks that the last chooser pointed at this file before the workbook is
        // opened.
        assertEquals(xls.getPath(), shared());
        return Workbook.getWorkbook(xls).getSheet(0);
    }

    /** The dialog shown last, after the moment a user takes to look at it. */
    static View top(FragmentManager fm) {
        fm.executePendingTransactions();
        // Moves the clock 300 ms forward, so delayed work that shows the dialog has run before the
        // fragment list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<android.app.Fragment> shown = fm.getFragments();
        // The newest shown fragment is the last in the list.
        return shown.get(shown.size() - 1).getView();
    }

    /** Opens the filter dialog and, in it, the picker of the given button. */
    static View search(eventmain log, int button) {
        log.findViewById(R.id.btnSearch).performClick();
        top(log.getFragmentManager()).findViewById(button).performClick();
        // Returns the picker that opened above the filter dialog.
        return top(log.getFragmentManager());
    }

    @Test
    public void theLogShowsItsTotalsAndLoadsAPageAsTheListNearsItsEnd() {
        // Every fifth transfer fails (i = 0, 5, …, 35), which leaves 32. Even i are cash at price
        // 11 and odd i are on debt at 22, with 16 of each left.
        for (int i = 0; i < 40; i++) event(6, 0, "09331234" + (10 + i), 1000, i % 2 == 0 ? 11 : 22, i % 2 == 0 ? "y" : "n", i % 5 == 0 ? 0 : 1);
        eventmain log = openLog(6);
        // 32 succeeded: 16 cash at 11, 16 on debt at 22, gain 2 each.
        assertEquals(AppPrefs.formatNumber(32000), text(log, R.id.balnce));
        // Cash is 16 × 11 = 176, debt is 16 × 22 = 352 and gain is 32 × 2 = 64. Sales are 176 +
        // 352 = 528, and cost is 528 − 64 = 464.
        assertEquals(AppPrefs.formatNumber(176), text(log, R.id.cash));
        assertEquals(AppPrefs.formatNumber(352), text(log, R.id.dept));
        assertEquals(AppPrefs.formatNumber(64), text(log, R.id.gain));
        assertEquals(AppPrefs.formatNumber(528), text(log, R.id.txtTotalSale));
        assertEquals(AppPrefs.formatNumber(464), text(log, R.id.txtCost));

        // The first page holds fewer than the 32 rows, and a small scroll far from the end must
        // not load another page.
        int loaded = log.items.size();
        assertTrue(loaded < 32);
        log.recyclerView.scrollBy(0, 10);
        idle();
        assertEquals("far from the end", loaded, log.items.size());
        // Each scroll to the last loaded row must add rows until all 32 are in, so a stalled load
        // fails the test instead of looping.
        while (log.items.size() < 32) {
            int before = log.items.size();
            log.recyclerView.scrollToPosition(before - 1);
            idle();
            assertTrue(log.items.size() > before);
        }
        assertEquals(32, log.recyclerView.getAdapter().getItemCount());
        // status values must strictly fall down the list, which shows that paging repeats no row.
        int last = Integer.MAX_VALUE;
        for (Object o : log.items) {
            assertTrue("each row once", ((TransactionRecord) o).status < last);
            last = ((TransactionRecord) o).status;
        }
    }

    @Test
    public void theResultFilterAndTheAlertBannerOfTheLog() {
        // Today there are two failed and three succeeded cash transfers.
        for (int i = 0; i < 5; i++) event(6, 0, "0933123456", 1000, 11, "y", i < 2 ? 0 : 1);
        // A recursive CTE adds 2996 old cash rows for callid 1, which makes 3001 rows in all.
        db.execute("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 2996) INSERT INTO event (callid, date, time, profilename, iscash) SELECT 1, '2020/01/01', '10:00', 6, 'y' FROM n");
        ArgChecks.put("yes", "showErorr"); // the reply notification opens the failed transfers
        eventmain log = openLog(6);
        // Opened on the failures, the log lists the two failed transfers and shows the alert
        // banner.
        assertEquals(2, log.items.size());
        assertTrue(log.findViewById(R.id.linearAlert).isShown());
        log.findViewById(R.id.r_all).performClick();
        idle();
        assertEquals(5, log.items.size());
        log.findViewById(R.id.r_ok).performClick();
        idle();
        assertEquals(3, log.items.size());
        // Ticking the banner's box hides it and stores that the alert is no longer shown.
        log.findViewById(R.id.chkAlert).performClick();
        assertFalse(log.findViewById(R.id.linearAlert).isShown());
        assertFalse(StorageUtil.isEventAlertShown(app));

        // 3000 cash transfers: no banner; the next opening shows the succeeded ones.
        StorageUtil.setEventAlertShown(app, true);
        // Deleting row 1, one of the failed ones, leaves exactly 3000 rows.
        db.execute("delete from event where id = 1");
        log = openLog(6);
        assertFalse(log.findViewById(R.id.linearAlert).isShown());
        assertEquals(3, log.items.size());
    }

    @Test
    public void theFilterDialogPicksAnAccountProfilesAndDates() {
        // The named account gets one transfer on profile 6 and one on profile 4; profile 6's own
        // customer gets a third transfer.
        int aliId = contact("علي");
        event(6, aliId, "0944000111", 1000, 11, "y", 1);
        event(4, aliId, "0944000111", 2000, 22, "y", 1);
        event(6, 0, "0933123456", 3000, 33, "y", 1);
        // Every row is moved three days back, so today has no transfers.
        db.execute("update event set date = '" + AppPrefs.getDateOffset(-3) + "'");
        eventmain log = openLog(6, 4);
        // Nothing today: the dialog opens by itself, on the last ten days.
        top(log.getFragmentManager()).findViewById(R.id.B_showDetail).performClick();
        idle();
        assertEquals(3, log.items.size());

        // Row 0 of the account picker is the entry for all accounts.
        row((RecyclerView) search(log, R.id.showaccount).findViewById(R.id.recycler_view), 0, R.id.back).performClick();
        assertEquals("عرض كل الحسابات", EventSearchFragment.instance.accountEdit.getText().toString());
        EventSearchFragment.instance.rootView.findViewById(R.id.B_showDetail).performClick();
        idle();
        assertEquals("all accounts: no account filter", 3, log.items.size());

        // Row 2 is expected to be the named account. With profile 4 unticked, only its 1000-unit
        // transfer on profile 6 should remain.
        row((RecyclerView) search(log, R.id.showaccount).findViewById(R.id.recycler_view), 2, R.id.back).performClick();
        View dialog = EventSearchFragment.instance.rootView;
        assertEquals("علي", ((TextView) dialog.findViewById(R.id.showaccount1)).getText().toString());
        dialog.findViewById(R.id.getprofile).performClick();
        RecyclerView profiles = top(log.getFragmentManager()).findViewById(R.id.recycler_view);
        for (int i = 0; ; i++)
            if (((TextView) row(profiles, i, R.id.mprofileName)).getText().equals(db.getProfileById(4).label)) {
                row(profiles, i, R.id.back).performClick(); // untick profile 4
                break;
            }
        dialog.findViewById(R.id.B_showDetail).performClick();
        idle();
        assertEquals(1, log.items.size());
        assertEquals(1000, ((TransactionRecord) log.items.get(0)).amount, 0);
    }

    @Test
    public void theLogPrintsEveryRowToPdfAndExportsThemToExcel() throws Exception {
        // Sixty transfers with amounts 1000 to 1059 and phones ending 10 to 69 are enough to fill
        // more than one PDF page.
        for (int i = 0; i < 60; i++) event(6, 0, "09331234" + (10 + i), 1000 + i, 11, "y", 1);
        eventmain log = openLog(6);
        log.findViewById(R.id.btn_print).performClick();
        idle();
        File pdf = new File(sd, "_PDF/Report.pdf");
        assertEquals(pdf.getPath(), shared());
        PdfReader reader = new PdfReader(pdf.getPath());
        assertTrue(reader.getNumberOfPages() > 1);
        String all = "";
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            String page = PdfTextExtractor.getTextFromPage(reader, p);
            // Each page must begin with its own number followed by " - ".
            assertTrue("the page header", page.startsWith(p + " - "));
            all += page;
        }
        for (int i = 10; i < 70; i++) assertTrue(all.contains("09331234" + i));

        log.findViewById(R.id.btn_export).performClick();
        idle();
        Sheet sheet = exported();
        // Of the 62 sheet rows, rows 1 to 60 are the transfers, newest first. Row 1 therefore
        // holds the phone ending 69, and row 61, column 4, holds 60 × 11 = 660.
        assertEquals(62, sheet.getRows());
        assertEquals("0933123469", sheet.getCell(1, 1).getContents());
        assertEquals(AppPrefs.doubleToString(60 * 11), sheet.getCell(4, 61).getContents());
    }

    @Test
    public void theEventListFromTheMenuShowsAProfilesTransfersByResultAndSharesThem() throws Exception {
        event(6, 0, "0933000001", 1000, 11, "y", 1);
        event(6, 0, "0933000002", 2000, 22, "n", 1);
        event(6, 0, "0933000003", 5000, 54, "n", 1);
        // This error reply makes row 3 the one transfer that the fail filter later finds, even
        // though its result is 1.
        db.execute("update event set response = 'عذرا رصيدك غير كاف' where id = 3");
        event(4, 0, "0933000004", 1000, 11, "y", 1);
        event(6, 0, "0933000005", 1000, 11, "y", 1);
        // Row 4 belongs to profile 4 and row 5 moves to yesterday, so profile 6 has rows 1 to 3
        // today.
        db.execute("update event set date = '" + AppPrefs.getDateOffset(-1) + "' where id = 5");
        eventlist list = Robolectric.buildActivity(eventlist.class, new Intent(app, eventlist.class).putExtra("Type", 1)).setup().get();
        idle();
        Spinner profiles = list.findViewById(R.id.event_spinner);
        for (int i = 0; i < profiles.getCount(); i++)
            if (((Statement) profiles.getItemAtPosition(i)).serialNumber == 6) profiles.setSelection(i);
        idle();
        // At first rows 1 and 2 show: the sum is 1000 + 2000 = 3000, the cash price 11, the debt
        // price 22 and the gain 2 × 2 = 4.
        assertEquals(2, list.recyclerView.getAdapter().getItemCount());
        assertEquals(AppPrefs.doubleToString(3000), text(list, R.id.gsum));
        assertEquals(AppPrefs.doubleToString(11), text(list, R.id.mcash));
        assertEquals(AppPrefs.doubleToString(22), text(list, R.id.gdebt));
        assertEquals(AppPrefs.doubleToString(4), text(list, R.id.msum));
        list.findViewById(R.id.tdatefrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] from = AppPrefs.getDateOffset(-1).split("/");
        // DatePickerDialog months are zero-based, so one is taken off the month from the date
        // string.
        picker.updateDate(Integer.parseInt(from[0]), Integer.parseInt(from[1]) - 1, Integer.parseInt(from[2]));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // From yesterday on, rows 1, 2 and 5 show. The fail filter leaves row 3 alone, and all
        // shows the four rows of profile 6.
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        list.findViewById(R.id.r_fail).performClick();
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        list.findViewById(R.id.r_all).performClick();
        assertEquals(4, list.recyclerView.getAdapter().getItemCount());
        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("0933000002", true);
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        list.findViewById(R.id.btn_share).performClick();
        Sheet sheet = exported();
        // Row 1 is the matched transfer, and row 2 holds a 2000 in column 3 as well, which is the
        // total of that one row.
        assertEquals(3, sheet.getRows());
        assertEquals("0933000002", sheet.getCell(1, 1).getContents());
        assertEquals(AppPrefs.doubleToString(2000), sheet.getCell(3, 1).getContents());
        assertEquals(AppPrefs.doubleToString(2000), sheet.getCell(3, 2).getContents());

        // The reply activation button is visible here and opens the accessibility settings.
        assertTrue(list.findViewById(R.id.activate_response).isShown());
        list.findViewById(R.id.activate_response).performClick();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aLogRowShowsItsReplySharesAsImageAndIsRedialled() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
        TestDb.addSims("8996301234567890123456");
        DeviceIdentity.appContext = app; // set by the start screen
        Statement profile = db.getProfileById(6);
        profile.date = "*150*1*1234*1*m*p*p#"; // the template with the line's secret code
        db.updateProfile(profile);
        event(6, 0, "0933123456", 5000, 54, "y", 1);
        db.execute("update event set response = 'تم تحويل 5000 وحدة'");
        eventmain log = openLog(6);
        FragmentManager fm = log.getFragmentManager();
        // Tapping the reply cell opens a dialog that shows the stored reply.
        row(log.recyclerView, 0, R.id.response).performClick();
        assertEquals("تم تحويل 5000 وحدة", ((TextView) top(fm).findViewById(R.id.response)).getText().toString());

        row(log.recyclerView, 0, R.id.btnShare).performClick();
        top(fm).findViewById(R.id.btn_share_image).performClick();
        // Sharing as an image writes a non-empty PNG under tahweelpro/export and shares that path.
        File png = new File(sd, "tahweelpro/export/transfer.png");
        assertTrue(png.length() > 0);
        assertEquals(png.getPath(), shared());

        // The row opens the transfer editor, whose repeat opens the transfer dialog.
        row(log.recyclerView, 0, R.id.back).performClick();
        top(fm).findViewById(R.id.repeate1).performClick();
        View redial = top(fm);
        // The redial dialog is filled in with the row's amount. Once the call is confirmed, the
        // template's m becomes 5000 and each p becomes the phone, giving
        // *150*1*1234*1*5000*0933123456*0933123456#.
        assertEquals("5000", ((TextView) redial.findViewById(R.id.qty)).getText().toString());
        redial.findViewById(R.id.makecall).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_response).performClick();
        idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*150*1*1234*1*5000*0933123456*0933123456#", call.getData().getSchemeSpecificPart());
        // The redial also adds a second transfer to the open log.
        assertEquals(2, log.items.size());
    }

    /** The event list of one profile, opened with the given Type extra (0 as when none is given). */
    static eventlist eventList(int type, int profile) {
        // The Type extra is set first, and the spinner entry whose serialNumber matches the
        // profile is then selected.
        eventlist list = Robolectric.buildActivity(eventlist.class, new Intent(app, eventlist.class).putExtra("Type", type)).setup().get();
        idle();
        Spinner profiles = list.findViewById(R.id.event_spinner);
        for (int i = 0; i < profiles.getCount(); i++)
            if (((Statement) profiles.getItemAtPosition(i)).serialNumber == profile) profiles.setSelection(i);
        idle();
        return list;
    }

    /** Scrolls the log to its end until no further page comes; the rows its list then holds. */
    static int scrolledToEnd(eventmain log) {
        // Starting from -1 makes the loop run at least once. Each pass scrolls to the last row and
        // idles, and the loop stops when a pass loads no new rows.
        for (int shown = -1; shown != log.recyclerView.getAdapter().getItemCount(); idle()) {
            shown = log.recyclerView.getAdapter().getItemCount();
            log.recyclerView.scrollToPosition(shown - 1);
        }
        return log.recyclerView.getAdapter().getItemCount();
    }

    @Test
    public void theLogOpenedOnTheFailedTransfersAndAfterAnExportStillPagesToTheEnd() throws Exception {
        // Of 80 transfers, the first 20 fail. Opened on the failures, the log pages exactly 20.
        // After switching to succeeded rows and exporting, the sheet has 62 rows and paging still
        // reaches all 60.
        for (int i = 0; i < 80; i++) event(6, 0, "09331234" + (10 + i), 1000, 11, "y", i < 20 ? 0 : 1);
        ArgChecks.put("yes", "showErorr");
        eventmain log = openLog(6);
        assertEquals(20, scrolledToEnd(log));
        log.findViewById(R.id.r_ok).performClick();
        idle();
        log.findViewById(R.id.btn_export).performClick();
        idle();
        assertEquals(62, exported().getRows());
        assertEquals(60, scrolledToEnd(log));
    }

    @Test
    public void aPrintOrExportThatCannotWriteItsFileClosesTheProgressAndSaysSo() throws Exception {
        event(6, 0, "0933123456", 1000, 11, "y", 1);
        eventmain log = openLog(6);
        new File(sd, "_PDF/Report.pdf").mkdirs(); // a folder where the file goes: it can't be written
        new File(sd, "tahweelpro/export/data.xls").mkdirs();
        for (int button : new int[] {R.id.btn_print, R.id.btn_export}) {
            ShadowToast.reset();
            log.findViewById(button).performClick();
            idle();
            // Each failed write must close its progress dialog and show exactly one toast.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, ShadowToast.shownToastCount());
        }
        eventlist list = eventList(0, 6);
        // The queue is emptied so that the null check below sees only what the share click
        // started.
        shadowOf(app).clearNextStartedActivities();
        list.findViewById(R.id.btn_share).performClick();
        org.junit.Assert.assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("تعذر التصدير", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLogsFilterDialogOutlivesARotation() {
        event(6, 0, "0933123456", 1000, 11, "y", 1);
        event(4, 0, "0933123457", 2000, 22, "y", 1);
        // An empty profile list is stored here instead of going through openLog.
        ArgChecks.put(new ArrayList(), "profileWhere");
        ActivityController<eventmain> screen = Robolectric.buildActivity(eventmain.class).setup();
        idle();
        screen.get().findViewById(R.id.btnSearch).performClick();
        top(screen.get().getFragmentManager());
        // The filter dialog must survive the recreate. The view fetched afterwards still has to
        // react to the account picker and the profile picker.
        screen.recreate();
        idle();
        FragmentManager fm = screen.get().getFragmentManager();
        View dialog = top(fm);
        dialog.findViewById(R.id.showaccount).performClick();
        row((RecyclerView) top(fm).findViewById(R.id.recycler_view), 0, R.id.back).performClick();
        assertEquals("عرض كل الحسابات", ((TextView) dialog.findViewById(R.id.showaccount1)).getText().toString());
        dialog.findViewById(R.id.getprofile).performClick();
        assertTrue(top(fm).findViewById(R.id.recycler_view).isShown());
    }

    @Test
    public void aReusedEventRowShowsTheReplyOfItsOwnRecord() {
        for (int i = 0; i < 30; i++) event(6, 0, "09331234" + (10 + i), 1000, 11, "y", 1);
        // Ids 1 to 29 get the reply, and id 30, the newest, has none.
        db.execute("update event set response = 'تم تحويل 1000 وحدة' where id < 30");
        eventlist list = eventList(0, 6);
        // The newest row has no reply; its view is reused for rows below as the list scrolls.
        for (int step = 0; step < 40; step++) {
            list.recyclerView.scrollBy(0, 60);
            for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
                TextView reply = list.recyclerView.getChildAt(i).findViewById(R.id.response);
                // After each 60-pixel scroll, every attached row's reply field must be visible
                // exactly when it holds text.
                assertEquals(reply.getText().length() > 0, reply.isShown());
            }
        }
    }

    @Test
    public void eventListRowsOfANamelessAccountOpenAndTwoListsKeepTheirOwnRows() {
        // A contact with no name set becomes the account of the first transfer.
        Subscriber nameless = new Subscriber();
        nameless.phone = nameless.altPhone = "";
        event(6, (int) db.insertContact(nameless), "0933000001", 1000, 11, "y", 1);
        event(6, 0, "0933000002", 2000, 22, "y", 1);
        event(4, 0, "0933000003", 3000, 33, "y", 1);
        eventlist six = eventList(1, 6);
        // Position 1 is the older transfer on profile 6, the one of the nameless account. The edit
        // changes its price from 11 to 1500.
        six.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        View edit = top(six.getFragmentManager());
        assertTrue(edit.findViewById(R.id.btn_savechange).isShown());
        ((TextView) edit.findViewById(R.id.mprice)).setText("1500");
        edit.findViewById(R.id.btn_savechange).performClick();
        idle();
        android.database.Cursor price = db.getReadableDatabase().rawQuery("select price from event where phone = '0933000001'", null);
        price.moveToFirst();
        assertEquals(1500, price.getInt(0));
        // Opening a second list, for profile 4, must leave the first list with its two rows.
        eventList(1, 4);
        assertEquals(2, six.recyclerView.getAdapter().getItemCount());
    }
}
