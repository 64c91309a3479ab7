/*
 * Robolectric tests of the jobs that talk to the local HTTP server returned by TestDb.server():
 * activation and sign-up on the check screen, the purchase screen, the update check, the dealers
 * list, and the retail price download. A test taps a button and then calls until, which sleeps and
 * drains the main looper until a condition holds, because the results arrive while the test is
 * waiting. open takes started intents off the application shadow until it finds the wanted screen,
 * then builds that screen with the intent, so each step follows the navigation the app itself
 * performed. The server field holds the running server so that tearDown can stop it. setUp grants
 * permissions, resets the database, adds one SIM serial and gives DeviceIdentity the application
 * context.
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
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brasalio.fadi.tahweelpro.retail_prices.UpdateRetailPriceActivity;

import app.dialogs.StorageUtil;

/**
 * The licence, purchase, update, dealers and price-download jobs, run against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Application app;
    /**
     * The server started by a test, or null for tests that start none.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDb.grantAll();
        TestDb.fresh();
        TestDb.addSims("8996301234567890123456");
        // DeviceIdentity keeps its context in a static field, so it is set before any screen that
        // reads the identity is built.
        DeviceIdentity.appContext = app;
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, so its socket is
        // closed before the next test starts its own server.
        if (server != null)
            server.stop(0);
    }

    /** Idles the main looper until the server's reply (or a background task) has been handled. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 400 rounds of 25 ms, about ten seconds in all. Each round sleeps, then runs
        // the callbacks posted to the main looper, and the loop stops early once the condition
        // holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked again after the loop, so a timeout fails the test instead of
        // letting it carry on.
        assertTrue(done.getAsBoolean());
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Skips intents for other classes. An intent with no component is compared as an empty
        // name. The queue is consumed, so skipped intents are gone for later calls.
        while (next != null && !type.getName().equals(next.getComponent() == null ? "" : next.getComponent().getClassName()))
            next = shadowOf(app).getNextStartedActivity();
        // When the queue runs out without a match, the failure message names the screen that was
        // never started.
        assertNotNull(type.getSimpleName() + " not started", next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private Intent nextView() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Consumes started intents up to and including the first ACTION_VIEW. Returns null when
        // there is none.
        while (next != null && !Intent.ACTION_VIEW.equals(next.getAction()))
            next = shadowOf(app).getNextStartedActivity();
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private CheckDataActivity checkScreen() {
        // Opens the check screen the way a user does: builds MainActivity, taps btnAc, then builds
        // the activity that MainActivity started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnAc).performClick();
        return open(CheckDataActivity.class);
    }

    @Test
    public void activationShowsTheCodeAsksTheServerAndStaysNotActivated() throws Exception {
        server = TestDb.server();
        // SDK_INT is set to 32 so the check screen shows its verification views, which are hidden
        // from Android 13 on. The finally block sets it back to 35 even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            CheckDataActivity check = checkScreen();
            // The device code is compared as the exact formatted text the screen shows for the SIM
            // added in setUp.
            assertEquals("5043-737-7288", text(check, R.id.code));
            assertNotNull(((ImageView) check.findViewById(R.id.imgQr)).getDrawable());
            ShadowToast.reset();
            check.findViewById(R.id.haveold).performClick();
            // Any toast means the tap was handled. The test only requires that its text differs
            // from the R.string.prob message.
            until(() -> ShadowToast.shownToastCount() > 0);
            assertFalse(app.getString(R.string.prob).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // After the server's answer, the identity setting stays "0", both identity checks are
        // false, and the access mode is still PRODUCTION.
        assertEquals("0", TahweelDatabase.getInstance(app).getSettingValue("identity"));
        assertFalse(DeviceIdentity.checkIdentity());
        assertFalse(StorageUtil.verifyDeviceKey(app));
        assertEquals(DeviceIdentity.AccessMode.PRODUCTION, DeviceIdentity.mode);

        // the licence-gated backup actions stay refused
        backup screen = Robolectric.buildActivity(backup.class).setup().get();
        // The delete tap must give exactly one toast and open no dialog.
        ShadowToast.reset();
        screen.findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpSendsTheFormAndTheRefusalShowsItsMessageAndActivatesNothing() throws Exception {
        server = TestDb.server();
        CheckDataActivity check = checkScreen();
        ((TextView) check.findViewById(R.id.storeName)).setText("محل النور");
        ((TextView) check.findViewById(R.id.storeOwner)).setText("سامر");
        ((TextView) check.findViewById(R.id.whatsapp)).setText("0933000111");
        check.findViewById(R.id.type2).performClick();
        ShadowToast.reset();
        check.findViewById(R.id.signup).performClick();
        until(() -> ShadowToast.shownToastCount() > 0);
        // The toast carries the server's refusal text, and the identity stays unactivated.
        assertEquals("الجهاز غير مفعل", ShadowToast.getTextOfLatestToast());
        assertEquals("0", TahweelDatabase.getInstance(app).getSettingValue("identity"));
        assertFalse(DeviceIdentity.checkIdentity());
    }

    @Test
    public void fromAndroid13OnTheActivationScreenHidesItsVerificationViews() throws Exception {
        // Starts no server. This runs at the SDK level the other tests restore, which is 35, so
        // the check screen reached from the drawer hides haveold and the QR image and shows its
        // note instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.drawer_ac_info);
        CheckDataActivity check = open(CheckDataActivity.class);
        assertEquals(View.GONE, check.findViewById(R.id.haveold).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.imgQr).getVisibility());
        assertEquals(View.VISIBLE, check.findViewById(R.id.txtAndroidVersionNote).getVisibility());
    }

    @Test
    public void purchaseShowsThePriceThePaymentMethodItsQrAndTheWhatsAppLink() throws Exception {
        server = TestDb.server();
        CheckDataActivity check = checkScreen();
        // The purchase button is hidden until the server's reply has been handled, so the test
        // waits for it before tapping.
        until(() -> check.findViewById(R.id.btnPurchase).getVisibility() == View.VISIBLE);
        check.findViewById(R.id.btnPurchase).performClick();
        PurchaseActivity purchase = open(PurchaseActivity.class);
        assertEquals("150000", text(purchase, R.id.txtPrice));
        assertEquals("سيرياتل كاش", text(purchase, R.id.txtPaymentMethodName));
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.imgQrPayment).getVisibility());
        // The serial shown on the purchase screen must match DeviceIdentity's SIM serial, which
        // also appears in the chat link below.
        assertEquals(DeviceIdentity.getSimSerial(), text(purchase, R.id.txtThesn));
        purchase.findViewById(R.id.btnWhatsapp).performClick();
        String url = nextView().getDataString();
        // The assertion message is the URL itself, so a failure shows the whole link.
        assertTrue(url, url.startsWith("https://wa.me/963933000111?text="));
        assertTrue(url, url.contains(DeviceIdentity.getSimSerial()));
    }

    private static Path data(String version) throws Exception {
        // Copies the three data files from stubs/server/data into a new temporary directory, so
        // the shared files are never edited.
        Path dir = Files.createTempDirectory("server-data");
        for (String name : new String[]{"agents.csv", "prices.csv", "app-config.properties"})
            Files.copy(Paths.get("stubs/server/data", name), dir.resolve(name));
        Path config = dir.resolve("app-config.properties");
        // Rewrites the version only where the exact text "application_version=78.6" occurs. For
        // example, data("78.10") yields a config with application_version=78.10. If the source
        // file holds any other version, it is left unchanged.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replace("application_version=78.6", "application_version=" + version).getBytes("UTF-8"));
        return dir;
    }

    @Test
    public void aNewerVersionOpensTheUpdateScreenAndNoNewerOneStaysQuiet() throws Exception {
        // The update checker stores last_check_time in these preferences. A value above 0 shows
        // that a check has finished.
        SharedPreferences checks = app.getSharedPreferences("update_checker_prefs", 0);
        server = TestDb.server();
        Robolectric.buildActivity(fast.class).setup();
        until(() -> checks.getLong("last_check_time", 0) > 0);
        // Drains every started intent. None may target UpdateActivity while the server reports the
        // app's own version.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
            assertFalse(UpdateActivity.class.getName().equals(i.getComponent() == null ? "" : i.getComponent().getClassName()));

        server.stop(0);
        // 78.10 counts as newer than 78.6 only when the parts are compared as numbers, 10 against
        // 6; compared as text or as a decimal, it would be older.
        server = TestDb.server(data("78.10"));
        // Removes last_check_time, so the next fast screen checks again instead of treating the
        // earlier check as recent.
        checks.edit().clear().commit(); // three days later
        Robolectric.buildActivity(fast.class).setup();
        until(() -> checks.getLong("last_check_time", 0) > 0);
        UpdateActivity update = open(UpdateActivity.class);
        // UpdateActivity fetches the version itself, so the test waits until its status text shows
        // the result.
        until(() -> text(update, R.id.txtStatus).equals("يتوفر تحديث جديد!"));
        assertEquals("78.10", text(update, R.id.txtNewVersion));
    }

    @Test
    public void dealersLoadFromTheServerFilterByTownAndTextAndOpenTheDealerOrWhatsApp() throws Exception {
        server = TestDb.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.cell_center);
        Dealersactivity dealers = open(Dealersactivity.class);
        // The adapter count and the agents table count are checked separately: the adapter reaches
        // 5 entries while the table holds 4 rows.
        until(() -> dealers.dealerAdapter.getItemCount() == 5);
        assertEquals(4, DatabaseUtils.queryNumEntries(TahweelDatabase.getInstance(app).getReadableDatabase(), "agents"));
        RecyclerView rows = dealers.findViewById(R.id.rvitem);
        // A RecyclerView creates child views only when laid out, so getChildCount and getChildAt
        // see rows only after this call.
        layOut(rows);
        assertEquals(5, rows.getChildCount()); // the agent without an address is shown too

        // Filtering publishes its results later, so the test waits for the count to drop to one.
        dealers.dealerAdapter.getFilter().filter("الشام");
        until(() -> dealers.dealerAdapter.getItemCount() == 1);
        layOut(rows);
        // The dealer's mobile number 0933111222 appears in the link as phone=963933111222: the
        // leading 0 is replaced by 963.
        rows.getChildAt(0).findViewById(R.id.btnWhatsapp).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=963933111222&text=اريد%20شراء%20تطبيق%20تحويل%20الرصيد%20Pro%20الاصدار78",
                nextView().getDataString());
        // The row's back view opens showdealer for that dealer, with the name and number checked
        // below.
        rows.getChildAt(0).findViewById(R.id.back).performClick();
        showdealer dealer = open(showdealer.class);
        assertEquals("أحمد", text(dealer, R.id.name));
        assertEquals("0933111222", text(dealer, R.id.contact));

        RecyclerView towns = dealers.findViewById(R.id.rvCities);
        layOut(towns);
        // Taps the town whose label matches. The count is asserted without waiting, so the town
        // filter has to apply straight away.
        for (int i = 0; i < towns.getChildCount(); i++)
            if (((TextView) towns.getChildAt(i)).getText().toString().equals("حلب"))
                towns.getChildAt(i).performClick();
        assertEquals(1, dealers.dealerAdapter.getItemCount());
        layOut(rows);
        assertEquals("مركز الشهباء", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    private static void layOut(View v) {
        // Exactly 480 by 4000 pixels, tall enough that every row in these lists is laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
    }

    /** Taps the download button, says yes, and waits for the answer to be handled. */
    private static void download(UpdateRetailPriceActivity prices) throws Exception {
        // Taps download, confirms on the latest dialog, then waits until the refresh button shows
        // again and a toast has appeared, which together mark the end of the job.
        prices.findViewById(R.id.btnRefreshPrice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_response).performClick();
        until(() -> prices.findViewById(R.id.btnRefreshPrice).getVisibility() == View.VISIBLE
                && ShadowToast.shownToastCount() > 0);
    }

    /** The gain rows as "profile:qty:price" with the profile's label. */
    private static String tiers() {
        StringBuilder rows = new StringBuilder();
        // The LEFT JOIN keeps gain rows whose profile no longer exists; their name comes back null
        // and is appended as "null". Ordering by profile and quantity makes the string stable. For
        // example, profile 4 with quantity 1000 and price 11 gives "4 <name>:1000:11".
        Cursor c = TahweelDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT g.profile, p.name, g.qty, g.price FROM gain g LEFT JOIN profile p ON p.id = g.profile ORDER BY g.profile, g.qty", null);
        while (c.moveToNext())
            rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(':').append(c.getString(2)).append(':').append(c.getString(3)).append('\n');
        c.close();
        return rows.toString();
    }

    @Test
    public void thePriceDownloadFromItsPromptReplacesTheRetailTiers() throws Exception {
        server = TestDb.server();
        fast screen = Robolectric.buildActivity(fast.class).setup().get();
        screen.getFragmentManager().executePendingTransactions();
        // fast adds a dialog fragment tagged "retail_price_update" when it starts.
        // executePendingTransactions above attaches it so findFragmentByTag can find it.
        DialogFragment prompt = (DialogFragment) screen.getFragmentManager().findFragmentByTag("retail_price_update");
        prompt.getView().findViewById(R.id.btnUpdate).performClick();
        UpdateRetailPriceActivity prices = open(UpdateRetailPriceActivity.class);
        ShadowToast.reset();
        // Passing the price screen to download taps its button and confirms the prompt.
        download(prices);
        assertEquals("تم تحديث الاسعار بنجاح", ShadowToast.getTextOfLatestToast());
        assertTrue(prices.isFinishing());
        // After success, the gain table holds exactly these eight rows, across profiles 4, 6 and
        // 100003.
        assertEquals("4 MTN وحدات:1000:11\n4 MTN وحدات:5000:54\n4 MTN وحدات:10000:107\n"
                + "6 Syrialtel وحدات:1000:11\n6 Syrialtel وحدات:5000:53\n6 Syrialtel وحدات:10000:106\n"
                + "100003 كاش MTN:10000:101\n100003 كاش MTN:50000:503\n", tiers());

        // gain_detail's own refresh button leads to the same download screen.
        gain_detail detail = Robolectric.buildActivity(gain_detail.class).setup().get();
        detail.findViewById(R.id.btnRefreshPrice).performClick();
        assertNotNull(open(UpdateRetailPriceActivity.class));
    }

    @Test
    public void withoutTheRetailProfilesTheDownloadReportsNoSuccess() throws Exception {
        server = TestDb.server();
        // Deleting every profile leaves nothing for the downloaded prices to match.
        TahweelDatabase.getInstance(app).getWritableDatabase().execSQL("DELETE FROM profile");
        // A snapshot taken before the download, compared at the end to show the gain rows are left
        // unchanged.
        String before = tiers();
        UpdateRetailPriceActivity prices = Robolectric.buildActivity(UpdateRetailPriceActivity.class).setup().get();
        ShadowToast.reset();
        download(prices);
        assertFalse(prices.isFinishing());
        assertEquals("لا توجد نماذج مطابقةL", ShadowToast.getTextOfLatestToast());
        assertEquals(before, tiers());
    }

    @Test
    public void aStoredDealerWithoutACityIsListed() throws Exception {
        // Points the client at port 1 on localhost, so the dealer request cannot reach a server
        // and the list shows only stored rows.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(network.ApiClient.SERVER_URL, "http://localhost:1/").apply(); // no server
        // The address is an empty string, not null. The list must still show this dealer, checked
        // at index 1.
        TahweelDatabase.getInstance(app).getWritableDatabase()
                .execSQL("INSERT INTO agents (mobile, name, company_name, address) VALUES ('0933111222', 'أحمد', 'مركز الشام', '')");
        Dealersactivity dealers = Robolectric.buildActivity(Dealersactivity.class).setup().get();
        assertEquals(2, dealers.dealerAdapter.getItemCount());
        RecyclerView rows = dealers.findViewById(R.id.rvitem);
        layOut(rows);
        assertEquals("مركز الشام", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }
}
