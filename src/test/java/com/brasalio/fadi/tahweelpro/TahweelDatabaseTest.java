/*
 * Checks the app database against a fresh install made by TestDb. It covers seeded profiles,
 * settings and one public customer per profile, and that running table creation a second time adds
 * nothing. It also covers reading an event back through the report queries, the settings cache,
 * profile and price-tier round trips, and lookups of a deleted profile.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TahweelDatabaseTest {

    private TahweelDatabase database;

    @Before
    public void setUp() throws Exception {
        database = TestDb.fresh();
    }

    /**
     * Returns the first column of the first row. The query must yield at least one row, which
     * every count(*) query does.
     */
    private int count(String sql) {
        try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void freshDatabaseHasItsProfilesSettingsAndPublicCustomers() {
        List profiles = database.getProfiles("");
        assertEquals(12, profiles.size());
        assertEquals("1", database.getSettingValue("fastfirst"));
        assertEquals("1", AppPrefs.getSimLabel("suresend"));
        for (Object o : profiles) {
            Statement profile = (Statement) o;
            // Each profile's public customer is matched by its quantity field used as the main row
            // id, so 12 profiles need 12 such rows.
            assertEquals("زبون عام " + profile.label, 1,
                    count("select count(*) from main where name = 'زبون عام' and id = " + profile.quantity));
        }
        assertTrue(database.getGains(6).size() > 0);
        assertTrue(database.getGains(100003).size() > 0);

        // A second start runs the same statements over the existing tables: nothing doubles.
        database.createTables(database.getWritableDatabase());
        assertEquals(12, database.getProfiles("").size());
        // The 12 main rows are exactly the public customers, so even one duplicate from the second
        // run would change these counts.
        assertEquals(12, count("select count(*) from main"));
        assertEquals(1, count("select count(*) from account"));
        assertEquals(database.getGains(6).size(), count("select count(*) from gain where profile = 6"));
    }

    @Test
    public void anEventIsReadBackByTheReportQueries() {
        Statement profile = database.getProfileById(6);
        TransactionRecord event = new TransactionRecord();
        event.flag = profile.quantity;
        event.code = AppPrefs.getCurrentDate();
        event.date = "10:15:00";
        event.amount = 5000;
        event.note = "0933123456";
        event.name = "";
        event.prefix = "n";
        event.count = 54;
        event.level = 6;
        event.balance = 2.0;
        event.suffix = "ملاحظة";
        assertTrue(database.insertEvent(event) > 0);
        // Stores the carrier's reply on the event; the report row must then return it as its
        // title.
        database.updateResponse("عذرا رصيدك غير كاف", 1);

        String where = " AND t.date = '" + AppPrefs.getCurrentDate() + "'";
        List rows = database.getEvents(where, "0", "15");
        assertEquals(1, rows.size());
        TransactionRecord row = (TransactionRecord) rows.get(0);
        assertEquals(5000, row.amount, 0);
        assertEquals("0933123456", row.note);
        assertEquals("زبون عام", row.phone);
        assertEquals(54, (int) row.count);
        assertEquals("عذرا رصيدك غير كاف", row.title);
        assertEquals(0, row.kind);

        // The summary rows are compared position by position with the single event's figures:
        // amount 5000, balance 2 and count 54.
        List totals = database.getBalanceSummary(where);
        double[] expected = {5000, 2, 0, 54, 1};
        for (int i = 0; i < expected.length; i++)
            assertEquals("total " + i, expected[i], ((TransactionRecord) totals.get(i)).amount, 0);
    }

    @Test
    public void aSettingWrittenIsReadThroughTheCache() {
        database.setSetting("suresend", "0");
        // getSimLabel reads the cached AppPrefs.items, so the cache must be reloaded after a write
        // to see the new value. An unknown key yields an empty string.
        AppPrefs.items = database.getSettings();
        assertEquals("0", AppPrefs.getSimLabel("suresend"));
        assertEquals("", AppPrefs.getSimLabel("no_such_setting"));
    }

    @Test
    public void profileAndPriceTierRoundTrip() {
        Statement profile = database.getProfileById(6);
        profile.date = "*150*1*1234*1*m*p*p#";
        profile.name = "1";
        database.updateProfile(profile);
        Statement read = database.getProfileById(6);
        assertEquals("*150*1*1234*1*m*p*p#", read.date);
        assertEquals("1", read.name);

        PriceRow tier = new PriceRow();
        tier.quantity = 6;
        tier.price = 3000;
        tier.amount = 33;
        database.insertGain(tier);
        assertEquals(33, database.getGainByQty(6, 3000).amount, 0);
        // No exact tier: the nearest lower quantity answers.
        assertEquals(3000, database.getGainByQty(6, 4000).price, 0);
        // There is no tier at or below quantity 10, so there is no answer at all.
        assertNull(database.getGainByQty(6, 10));
    }

    @Test
    public void aProfileThatIsGoneIsReadAsNone() {
        // Both lookups must return null for a removed profile instead of failing.
        database.execute("delete from profile where id = 6");
        assertNull(database.getProfile(6));
        assertNull(database.getProfileById(6));
    }
}
