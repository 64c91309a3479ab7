/*
 * Serves as the app's single SQLite store: contacts in main, profiles, transfer events, payments
 * in pay, purchases in purch, supplier accounts, gain price tiers, settings and agents. The schema
 * is not built in onCreate; the constructor runs createTables when AppPrefs.schemaPending is set,
 * and createTables creates tables from string resources, seeds rows with insert-if-absent
 * statements and adds newer columns with ALTER TABLE statements whose errors execute swallows.
 * Read methods build SQL, many by splicing caller-supplied fragments in with String.format and
 * turning '#' into the LIKE wildcard '%', then copy cursor columns into Subscriber, Statement,
 * TransactionRecord, PriceRow or PartyItem fields whose names often differ from the columns.
 * Balances are summed in SQL by unioning event and pay rows, or purch rows, with a sign column
 * named oper. Many methods catch exceptions and return an empty list, null, false or 0 instead of
 * failing.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.dodo.Agent;
import com.brasalio.fadi.tahweelpro.dodo.MyApp;

import app.dialogs.StorageUtil;
import app.model.PartyItem;
import app.model.AccountType;
import app.model.AccountRecord;
import summary.BalanceSummary;
import toast.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One SQLiteOpenHelper backs the whole store, opened at schema version 2. Callers normally reach
 * it through getInstance so that every screen shares one helper and its cached database object.
 * The public constructor still allows extra instances, and each one checks AppPrefs.schemaPending
 * again.
 */
public class TahweelDatabase extends SQLiteOpenHelper {

    /**
     * Used to load the schema strings in createTables, to show toasts in getPartyList, to build
     * AccountRecord objects and to reach getInstance from the contact lookups. When the helper
     * comes from getInstance, this is the application context, which outlives any activity.
     */
    Context context;
    /**
     * Shared helper created lazily on the first getInstance call and guarded by the class lock
     * that getInstance holds.
     */
    private static TahweelDatabase instance;

    /**
     * Ends the current process at once. createTables calls it when one of its steps throws, so the
     * app does not keep running after such a failure.
     */
    private void exitProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Synchronizing on the class stops two threads from each building a helper. The application
     * context is passed on so the cached helper does not hold an activity alive.
     */
    public static synchronized TahweelDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TahweelDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public TahweelDatabase(Context context) {
        // The name is a full path under AppPrefs.appFolder, so the database file lives in that
        // folder and not in the app's private databases directory. Raising the version would only
        // reach onUpgrade, which does nothing; schema changes are made in createTables instead.
        super(context, AppPrefs.appFolder + File.separator + "tahweel" + ".db", null, 2);
        this.context = context;

        try {
            // getWritableDatabase opens or creates the file before createTables runs. The flag is
            // cleared only after createTables returns. An exception skips the reset and is
            // swallowed, so the constructor itself does not fail and a later construction tries
            // the schema again.
            if (AppPrefs.schemaPending) {
                createTables(getWritableDatabase());
                AppPrefs.schemaPending = false;
            }
        } catch (Exception e) {

        }
    }

    File dbFile = null;
    boolean dbCreated = false;
    SQLiteDatabase database = null;


    /**
     * Table creation does not happen in this callback; createTables, run from the constructor,
     * builds and seeds every table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            File siteDirectory = null;
            siteDirectory = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/" + "tahweel" + ".db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No migration runs here on a version change. Columns from later schema revisions come from
     * the ALTER TABLE statements in createTables, whose errors on already existing columns execute
     * ignores.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Maps a main row into a Subscriber: id to groupId, code to phone, phone to altPhone,
     * phonecall (the owning profile id) to typeId, sale_qty to unitPrice and sale_price to
     * discount. insertContact and insertContacts write the same fields back in reverse, so a
     * read-write round trip keeps each value in its column. The cursor must contain all seven
     * columns; a missing one gives index -1 and the getter throws.
     */
    public static Subscriber readContact(Cursor cursor) {
        Subscriber contact = new Subscriber();
        contact.groupId = cursor.getInt(cursor.getColumnIndex("id"));
        contact.name = cursor.getString(cursor.getColumnIndex("name"));
        contact.phone = cursor.getString(cursor.getColumnIndex("code"));
        contact.altPhone = cursor.getString(cursor.getColumnIndex("phone"));
        contact.typeId = cursor.getInt(cursor.getColumnIndex("phonecall"));
        contact.unitPrice = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
        contact.discount = cursor.getDouble(cursor.getColumnIndex("sale_price"));
        return contact;
    }

    /**
     * Maps a profile row into a Statement whose field names do not match the columns: id to
     * serialNumber, publicid to quantity, name to label, value to date, balance to time, sim to
     * name, type to phone, lowbalance to response, buy_qty to balance, buy_price to price,
     * sale_qty to amount and sale_price to total. insertProfile, updateProfile and
     * updateProfileRates write those fields back under the same mapping.
     */
    private static Statement readProfile(Cursor cursor) {
        Statement profile = new Statement();
        profile.serialNumber = cursor.getInt(cursor.getColumnIndex("id"));
        profile.quantity = cursor.getInt(cursor.getColumnIndex("publicid"));
        profile.label = cursor.getString(cursor.getColumnIndex("name"));
        profile.date = cursor.getString(cursor.getColumnIndex("value"));
        profile.time = cursor.getString(cursor.getColumnIndex("balance"));
        profile.name = cursor.getString(cursor.getColumnIndex("sim"));
        profile.phone = cursor.getString(cursor.getColumnIndex("type"));
        String profileValue = cursor.getString(cursor.getColumnIndex("lowbalance"));
        // A NULL lowbalance becomes the text "0", so response is never null for profiles read
        // through this method.
        if (profileValue == null) {
            profileValue = "0";
        }
        profile.response = profileValue;
        profile.balance = cursor.getDouble(cursor.getColumnIndex("buy_qty"));
        profile.price = cursor.getDouble(cursor.getColumnIndex("buy_price"));
        profile.amount = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
        profile.total = cursor.getDouble(cursor.getColumnIndex("sale_price"));
        return profile;
    }

    /**
     * Returns the cutoff used by getRecentSuggestions. Calendar.add moves back six months and
     * clamps the day, so the 31st of a month becomes the last day of a shorter month.
     */
    private String getSixMonthsAgoDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -6);
        // Locale.US keeps ASCII digits. Zero-padded yyyy/MM/dd strings sort in time order, so the
        // plain text comparison against event.date in getRecentSuggestions works as a date
        // comparison.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Adds the AUTOINCREMENT counters that SQLite keeps in sqlite_sequence for event, pay and
     * purch. These hold the highest id ever issued, so deleting rows, as clearAllData does, does
     * not lower the total.
     */
    private Integer getTotalSequenceCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // ifnull turns a table that has no sequence row yet into 0. For example, event at 120, pay
        // at 5 and purch never inserted gives 120 + 5 + 0 = 125 in column cc.
        String countQuery = "select ifnull( (SELECT seq FROM sqlite_sequence WHERE name='event' ),0) + ifnull( (SELECT seq FROM sqlite_sequence WHERE name='pay' ),0) + ifnull( (SELECT seq FROM sqlite_sequence WHERE name='purch' ),0)  as cc;";
        int sequenceCount = 0;
        Cursor cursor = db.rawQuery(countQuery, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    sequenceCount = cursor.getInt(cursor.getColumnIndex("cc"));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // null, not 0, lets getSequenceTotal tell a failed query apart from an empty store.
            // The finally block closes the cursor on both paths.
            return null;
        } finally {
            cursor.close();
        }
        return sequenceCount;
    }

    /**
     * Removes every event whose iscash is 'y', compacts the file and then reports true without
     * looking at execute's results. It runs on the calling thread; deleteCashEventsAsync moves it
     * to a background thread.
     */
    private void clearCashEvents(ResultCallback resultCallback) {
        execute("delete from  event where iscash = 'y';");
        execute("delete from  event where iscash = 'y';");
        // DELETE only marks pages free inside the file; VACUUM rebuilds the file so it actually
        // shrinks. VACUUM cannot run inside an open transaction, which is why it is issued on its
        // own afterwards.
        execute("vacuum;");

        resultCallback.onFinished(true);
    }

    /**
     * Empties the three ledger tables (pay, purch, event) and keeps contacts, profiles, accounts,
     * gain tiers and settings. DELETE does not reset sqlite_sequence, so new rows continue from
     * the old ids and getTotalSequenceCount still counts them.
     */
    private void clearAllData() {
        execute("delete from  pay;");
        execute("delete from  purch;");
        execute("delete from  event;");
        execute("vacuum;");
    }

    /**
     * Rewrites a purch row with the same field mapping as insertPurchase (flag to account, code to
     * date, date to time, note to type, amount to value, count to price, level to profile, title
     * to note, prefix to iscash), keyed by transaction.status. stamp is left alone, so the row
     * keeps its place relative to the opening balance window in getProfileBalance.
     */
    public long updatePurchase(TransactionRecord transaction) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("account", transaction.flag);
        values.put("date", transaction.code);
        values.put("time", transaction.date);
        values.put("type", transaction.note);
        values.put("value", transaction.amount);
        values.put("price", transaction.count);
        values.put("profile", transaction.level);
        values.put("note", transaction.title);
        values.put("iscash", transaction.prefix);
        // Returns the number of rows changed: 0 when no purch row has that id and 1 otherwise,
        // since id is the key.
        return db.update("purch", values, "id=?", new String[]{String.valueOf(transaction.status)});
    }

    /**
     * Starts a new thread on every call. The callback therefore runs on that background thread,
     * and UI code must move back to the main thread itself before touching views.
     */
    public void clearAllDataAsync(ResultCallback resultCallback) {
        new Thread(() -> { clearAllData(); resultCallback.onFinished(true); }).start();
    }

    /**
     * Adds a main row for this name, phone and code unless one already exists. Null phone or code
     * becomes "" and each passes through AppPrefs.toEnglishDigits before both the lookup and the
     * insert, so the stored values match what later lookups compare against. Failures are logged
     * and not rethrown.
     */
    public void createContactIfAbsent(Subscriber contact, String _phone, String _code, Statement profile) {
        String phone = AppPrefs.toEnglishDigits(_phone == null ? "" : _phone);
        String code = AppPrefs.toEnglishDigits(_code == null ? "" : _code);
        SQLiteDatabase db = this.getReadableDatabase();
        // The count is aliased as id so the reader below can fetch it by that column name; 0 means
        // no matching contact.
        String query = "SELECT count(id) as id FROM main WHERE name=? AND phone=? AND code=?;";
        // String.valueOf turns a null name into the four-letter text null, which is then compared
        // and stored literally.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contact.getName()), String.valueOf(phone), String.valueOf(code)});
        try {
            if (cursor.moveToFirst())
                if (cursor.getInt(cursor.getColumnIndex("id")) == 0) {

                    ContentValues values = new ContentValues();

                    values.put("name", contact.getName());
                    values.put("phone", phone);
                    values.put("code", code);
                    // phonecall records which profile owns the contact; searchProfileContacts and
                    // getSuggestions filter contacts by it.
                    values.put("phonecall", profile.getSerialNumber());

                    SQLiteDatabase writableDb = this.getWritableDatabase();
                    writableDb.insert("main", null, values);
                }
        } catch (Exception e) {
            Log.e("createAndAssignNewNumbe", e.getMessage());
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates only the existing settings row named identity; createTables seeds that row with id
     * 32, and without it the update changes nothing.
     */
    public void setIdentity(String identity) {
        String query = "UPDATE settings    SET  value = ?  WHERE name = 'identity'";
        execute(query, new Object[]{String.valueOf(identity)});
    }

    /**
     * Clears the whole agents table; insertAgent then adds rows one at a time.
     */
    public void deleteAgents() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("agents", null, null);
    }

    /**
     * Points one event at a contact id. Both values are formatted into the SQL and the id is cast
     * to INTEGER so it matches the integer key. The return value is always 1 whether or not a row
     * changed.
     */
    public long setEventCallId(TransactionRecord transaction, Integer callId) {
        String query = "update event set callid = '%s'  where id =  CAST('%s' as INTEGER) ";
        query = String.format(query, callId, transaction.status);
        execute(query);
        return 1;
    }

    /**
     * Runs clearCashEvents on a new thread, so the callback arrives off the main thread.
     */
    public void deleteCashEventsAsync(ResultCallback resultCallback) {
        new Thread(() -> clearCashEvents(resultCallback)).start();
    }

    /**
     * theorder drives the ORDER BY in getProfiles. Profiles never ordered keep the column default
     * of 9999 from createTables and sort after the ordered ones. The int is concatenated into the
     * SQL and the name is bound.
     */
    public void setProfileOrder(String profileName, int order) {
        String query = "UPDATE profile    SET  theorder = " + order + "  WHERE name = ?";
        execute(query, new Object[]{String.valueOf(profileName)});
    }

    /**
     * Completion hook for the cleanup methods. It is called on whatever thread did the work, with
     * false only from the catch branch in deleteEventsOlderThan.
     */
    public interface ResultCallback {
        void onFinished(boolean status);
    }

    /**
     * Deletes events dated before a cutoff that SQLite computes itself. strftime produces the same
     * yyyy/MM/dd text as event.date, so a plain string comparison is enough. SQLite's 'now' is
     * UTC, so near midnight the cutoff can differ by a day from local time.
     */
    public void deleteEventsOlderThan(int period, ResultCallback resultCallback) {
        try {
            // period is concatenated into the modifier; for example, 30 yields '-30 day', and
            // every event whose date sorts before that day is removed.
            String query = "DELETE  FROM event WHERE date < strftime('%Y/%m/%d','now','-" + period + " day');";
            execute(query);
            resultCallback.onFinished(true);
        } catch (Exception e) {
            resultCallback.onFinished(false);
        }
    }

    /**
     * Update-only write: a name with no existing settings row is not created. createTables seeds
     * every name the app expects.
     */
    public void setSetting(String name, String value) {
        String query = "UPDATE settings    SET  value = ?  WHERE name = ?";
        execute(query, new Object[]{String.valueOf(value), String.valueOf(name)});
    }

    /**
     * Adds an event row. The record's fields map as flag to callid, code to date, date to time,
     * amount to qty, note to phone, name to code, prefix to iscash, count to price, level to
     * profilename, balance to gain and suffix to notes. is_show is forced to 1 so the event shows
     * in suggestions, and stamp gets the current millis that getProfileBalance compares with the
     * opening purchase stamp. Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insertEvent(TransactionRecord statementItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("callid", statementItem.flag);
        values.put("date", statementItem.code);
        values.put("time", statementItem.date);
        values.put("qty", statementItem.amount);
        values.put("phone", statementItem.note);
        values.put("code", statementItem.name);
        values.put("iscash", statementItem.prefix);
        values.put("price", statementItem.count);
        values.put("profilename", statementItem.level);
        values.put("gain", statementItem.balance);
        values.put("notes", statementItem.suffix);
        values.put("is_show", "1");
        values.put("stamp", getTimestamp());
        return db.insert("event", null, values);

    }

    /**
     * Stores the reply for the newest event only, chosen as the row with the highest id. Because
     * new rows get '' from the column default, the first reply fills response and result, and
     * later calls hit the ELSE branches and leave both unchanged.
     */
    public void updateResponse(String response, Integer kind) {


        // Inside the UPDATE, the inner selects read the current row. A response that is '' takes
        // the bound text and the new result; any other value is written back as is. A NULL
        // response compares as unknown, so it also takes the ELSE branch and stays NULL.
        String query = "update event set response =(\ncase when (select response   where id =(select  Max(id) from event)) = '' THEN  ? ELSE ( select response   where id =(select  Max(id) from event) ) END),\n\nresult = (\ncase when (select response   where id =(select  Max(id) from event)) = '' THEN  %s ELSE ( select result   where id =(select  Max(id) from event) ) END)  where id =(select  Max(id) from event);";
        // The kind argument is replaced: result becomes 0 when AppPrefs.containsErrorKeyword finds
        // an error keyword in the reply, and 1 otherwise. searchEvents, getProfileBalance and the
        // balance queries count only events whose result is 1.
        kind = AppPrefs.containsErrorKeyword(response) ? 0 : 1;
        query = String.format(query, kind);
        execute(query, new Object[]{String.valueOf(response)});

    }

    /**
     * Runs one statement and reports failure as false instead of throwing. createTables depends on
     * this: ALTER TABLE ADD on a column that already exists raises an error that is simply
     * dropped, so the whole schema script can be replayed on an existing database.
     */
    public boolean execute(String query) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
            return true;

        } catch (Exception e) {
            return false;
        }

    }

    // Runs a statement with bound values; failures are swallowed like execute(String).
    private boolean execute(String query, Object[] bindArgs) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query, bindArgs);
            return true;

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Looks up a supplier account by exact name and fills only groupId and name; returns null when
     * no account matches or the query throws.
     */
    public Subscriber getAccountByName(String accountName) {
        Subscriber account = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT *  FROM account where name = ? LIMIT 1";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountName)});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    account = new Subscriber();
                    account.groupId = cursor.getInt(cursor.getColumnIndex("ID"));
                    account.name = cursor.getString(cursor.getColumnIndex("name"));
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * part is raw SQL placed after the placeholder-name filter, so it must be empty or begin with
     * a connector such as "and name like '%x%'". Grouping by name returns one contact per name.
     */
    public List searchContacts(String part) {
        List contacts = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();

        // With max(phone) as the only aggregate, SQLite takes every other column of a group from
        // the row holding the largest phone. For example, a name stored with phones 0911 and 0944
        // comes back as the 0944 row, with that row's id and code.
        String query = "SELECT max(phone) , *  FROM main where name not like 'زبون عام' %s  group by name  order by name ";
        query = String.format(query, part);
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = readContact(cursor);
                    contacts.add(contact);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Lists contacts marked is_show = 1, sorted by name, leaving out the per-profile placeholder
     * rows that createTables inserts under one fixed name.
     */
    public ArrayList getVisibleContacts() {
        ArrayList<Subscriber> contacts = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM main where name not like 'زبون عام' and is_show = 1 order by name";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = readContact(cursor);

                    contacts.add(contact);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Like searchContacts, but grouped by phone and name. A name stored with two different phones
     * therefore comes back twice, once per phone.
     */
    public List searchContactsGroupedByPhone(String part) {
        List contacts = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT max(phone) , *  FROM main where name not like 'زبون عام' %s  group by phone,name  order by name ";
        query = String.format(query, part);
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = readContact(cursor);
                    contacts.add(contact);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Lists supplier accounts. type 'o' marks the opening-balance account that createTables
     * inserts, and it is excluded. The account type is carried in altPhone and phone is left
     * blank.
     */
    public List getAccounts() {
        ArrayList accounts = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM account where type != 'o' order by name";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber account = new Subscriber();
                    account.groupId = cursor.getInt(cursor.getColumnIndex("ID"));
                    account.name = cursor.getString(cursor.getColumnIndex("name"));
                    account.altPhone = cursor.getString(cursor.getColumnIndex("type"));
                    account.phone = "";
                    accounts.add(account);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accounts;
    }


    /**
     * Deletes an event by its id (the record's status). getReadableDatabase normally returns the
     * same writable handle, so execSQL can run on it. SQL errors are not caught here, and the
     * return value is always 1.
     */
    public long deleteEvent(TransactionRecord statementItem) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "delete from event where id = "
                + statementItem.getStatus();
        db.execSQL(selectQuery);
        return 1;
    }

    /**
     * Builds the autocomplete strings for the profiles listed in condition, which must be a
     * parenthesised SQL list such as "(1,4)". Each entry is the phone alone, or "phone - name"
     * when the name is present and is not the placeholder name. Any exception ends the loop and
     * returns what was collected so far.
     */
    public ArrayList getSuggestions(String condition) {
        ArrayList accounts = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Three sources are unioned: event codes whose phone and code match a visible named
            // contact; event codes with no named contact whose event is_show is still 1; and codes
            // stored on contacts of these profiles. In the event branches the column called phone
            // is event.code. The outer DISTINCT removes identical phone and name pairs.
            String query = "select DISTINCT(phone ) as phone , name from (\nSELECT ifnull(main.name, '') AS name,\n                event.code AS phone\n  FROM event\n       LEFT JOIN\n       main ON event.phone = main.phone AND \n               event.code = main.code\n  WHERE event.profilename in  %1$s AND \n       main.name != '' and main.is_show =1\nUNION ALL\nSELECT *\n  FROM (\n           SELECT ifnull(main.name, '') AS name,\n                           event.code AS phone\n             FROM event\n                  LEFT JOIN\n                  main ON event.phone = main.phone AND \n                          event.code = main.code\n             WHERE event.profilename in  %1$s AND \n                  (main.name IS NULL OR \n                   main.name = '')  AND event.is_show = 1 \n            \n       )\n UNION ALL\n SELECT main.name as name ,main.code \n FROM main \n WHERE main.phonecall in %1$s and main.code !=''\n \n)\n";
            // %1$s is used three times, so one format argument fills every IN list.
            query = String.format(query, condition);
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String phone = cursor.getString(cursor.getColumnIndex("phone"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String fullText = "";

                    // The placeholder contact name is treated like an empty name, so such rows
                    // show as a bare phone.
                    if (!name.isEmpty() && !name.equals("زبون عام")) {
                        fullText = " - " + name;
                    }
                    // contains compares the bare phone with stored entries that may end in " -
                    // name". It therefore skips only a repeated bare phone, and a phone can still
                    // appear once per distinct name.
                    if (!accounts.contains(phone))
                        accounts.add(phone + fullText);
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {

        }
        return accounts;
    }

    /**
     * Returns the gain tiers of one profile as PriceRow objects ordered by ascending qty. An error
     * leaves the list empty or partly filled.
     */
    public ArrayList getGains(int profile) {

        ArrayList accounts = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM gain WHERE profile = CAST('%s' as INTEGER)  order by qty ";
            selectQuery = String.format(selectQuery, profile);

            Cursor cursor = db.rawQuery(selectQuery, null);
            PriceRow account;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    account = new PriceRow();
                    // PriceRow fields do not match the columns: ID goes to count, profile to
                    // quantity, qty to price and price to amount. insertGain and the update
                    // methods reverse the same mapping.
                    account.count = cursor.getInt(cursor.getColumnIndex("ID"));

                    account.quantity = cursor.getInt(cursor.getColumnIndex("profile"));
                    account.price = cursor.getDouble(cursor.getColumnIndex("qty"));
                    account.amount = cursor.getDouble(cursor.getColumnIndex("price"));
                    accounts.add(account);
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {

        }
        return accounts;
    }

    /**
     * Rewrites one event after it has been settled. Numbers are formatted into the SQL, and the
     * four text values are bound to the four ? marks in order: isCash, title as response, code as
     * date and suffix as notes. The return value is always 1.
     */
    public long updateEventCash(TransactionRecord statementItem, String isCash) {
        // price is quoted while gain and result are not; all three reach columns declared as
        // numbers, so SQLite's type affinity stores each as a number.
        String query = "update event set iscash = ? , price = '%s' , response =? ,gain = %s , result = %s , date = ? ,notes = ? where id =  CAST('%s' as INTEGER) ";

        query = String.format(query, statementItem.count, statementItem.balance, statementItem.kind, statementItem.status);

        execute(query, new Object[]{String.valueOf(isCash), String.valueOf(statementItem.title), String.valueOf(statementItem.code), String.valueOf(statementItem.suffix)});
        return 1;

    }

    /**
     * Suggestion list of event phones with their contact names, newest names first. condition is
     * spliced directly after the join and must supply the WHERE keyword itself, for example "where
     * event.profilename = 4".
     */
    public ArrayList getRecentSuggestions(String condition) {
        ArrayList accounts = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // Only named contacts that are visible, and unmatched events still marked visible,
            // pass the filter; hideEventsByPhone turns off the second kind.
            String query = "SELECT DISTINCT IFNULL(main.name, '') AS name,\n                event.phone AS phone\n  FROM event\n       LEFT JOIN\n       main ON event.phone = main.phone AND \n               event.code = main.code\n %1$s AND \n       ( (main.name IS NOT NULL AND \n          main.name != '' AND \n          main.is_show = 1) OR \n         (main.name IS NULL AND \n          event.is_show = 1) %2$s )\nOrder by name desc\n";
            // When the show_old_suggestions setting is "0", a date filter is appended after the
            // second branch. Since AND binds tighter than OR, it limits only events without a
            // named contact to the last six months; named visible contacts are suggested however
            // old their events are.
            query = String.format(query, condition, AppPrefs.getSimLabel("show_old_suggestions").equals("0") ? String.format("and event.date > '%s'", getSixMonthsAgoDate()) : "");


            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber account = new Subscriber();
                    String phone = cursor.getString(cursor.getColumnIndex("phone"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String fullText = "";

                    if (!name.isEmpty() && !name.equals("زبون عام")) {
                        fullText = " - " + name;
                    }
                    if (!accounts.contains(phone))
                        accounts.add(phone + fullText);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {

        }
        return accounts;
    }

    /**
     * Returns every contact name once, including hidden contacts and the placeholder rows. With no
     * aggregate in the query, SQLite fills the other columns of each name group from one arbitrary
     * row of that group.
     */
    public ArrayList getContactsByName() {
        ArrayList<Subscriber> contacts = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM main group by name order by name";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = new Subscriber();
                    contact.groupId = cursor.getInt(cursor.getColumnIndex("id"));
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.phone = cursor.getString(cursor.getColumnIndex("code"));
                    contact.altPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    contact.typeId = cursor.getInt(cursor.getColumnIndex("phonecall"));
                    contact.discount = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    contact.unitPrice = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
                    contacts.add(contact);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }


    /**
     * Pages through the combined ledger of successful events and payments. condition is the whole
     * WHERE predicate (pass "1=1" for none), and starting and ending become LIMIT offset,count.
     * For example, "0","50" returns the first 50 rows by date and time, newest first.
     */
    public List searchEvents(String condition, String starting, String ending) {
        List transactions = new ArrayList();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // A pay row is reshaped to the event column layout: qty, phone, code and gain are 0,
            // the contact's profile (phonecall) fills profilename, iscash is 'p', pay.qty becomes
            // price, note becomes response, result is 1 and direction becomes oper. dir is 'n' for
            // direction -1 and 'p' otherwise. Event rows get oper 1 and keep iscash as dir.
            String query = "select t.*,tmain.name ,ifnull( tprofile.name,'') as profile  from (\n" +
                    "select id, callid, date, time, qty, profilename, phone, code, gain, iscash, price, response, stamp, result, notes,1 as oper ,iscash as dir from event as tevent  where tevent.result  = 1\n" +
                    "union all\n" +
                    "select tpay.id , tpay.callid,tpay.date,tpay.time,0, tmm.phonecall ,0,0,0,'p',tpay.qty, tpay.note,0,1,'',tpay.direction  ,(   case   when  direction= -1  THEN 'n' ELSE 'p' END)  from pay as tpay inner join main as tmm on tmm.id = tpay.callid  \n" +
                    "\n" +
                    ") as t\n" +
                    "inner join main as tmain on tmain.id = t.callid \n" +
                    "left join profile as tprofile on tprofile.id = t.profilename\n" +
                    " WHERE %s \n" +
                    "order by date desc , time desc\n" +
                    "limit %s,%s";
            // All three values are spliced in as text, so starting and ending must be numeric
            // strings for the LIMIT clause to parse.
            query = String.format(query, condition, starting, ending);

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();


                    object.status = cursor.getInt(cursor.getColumnIndex("id"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("qty"));
                    // transactionId takes oper, so it is 1 for an event and the pay direction for
                    // a payment row.
                    object.transactionId = cursor.getInt(cursor.getColumnIndex("oper"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("callid"));
                    object.kind = cursor.getInt(cursor.getColumnIndex("result"));
                    // getInt truncates a price with a fractional part.
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    String response = cursor.getString(cursor.getColumnIndex("response"));
                    if (response == null) {
                        response = "";
                    }
                    object.title = response;
                    object.note = cursor.getString(cursor.getColumnIndex("phone"));
                    object.reference = cursor.getString(cursor.getColumnIndex("profile"));
                    object.balance = cursor.getDouble(cursor.getColumnIndex("gain"));
                    object.name = cursor.getString(cursor.getColumnIndex("code"));
                    object.phone = cursor.getString(cursor.getColumnIndex("name"));
                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.suffix = cursor.getString(cursor.getColumnIndex("notes"));
                    object.reference = cursor.getString(cursor.getColumnIndex("profile"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profilename"));
                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Current stock of one profile: purchases count as +value and successful events as -qty,
     * starting from the latest opening purchase (type 'o'). For example, an opening of 10000
     * followed by a purchase of 5000 and events of 3000 and 2000 gives 10000 + 5000 - 3000 - 2000
     * = 10000. Events older than the opening do not count.
     */
    public int getProfileBalance(Integer profile) {
        String query = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // With no opening purchase, max(stamp) is NULL, every stamp >= NULL test is unknown,
            // no rows pass and ifnull yields 0. The opening row itself has the maximum stamp, so
            // it is always inside the window.
            query = "select ifnull( sum(value*oper),0) as sum from(\nselect * from(\nSELECT stamp, type, value, profile, 1 AS oper FROM purch where profile = %1$s \nunion all\nSELECT stamp, 'e' AS type, qty AS value, profilename AS profile,-1 AS oper FROM event where profilename =%1$s and result = 1 \n) \nwhere stamp >= (select max(stamp) as id  from purch  where type = 'o' and profile = %1$s) )";
            query = String.format(query, profile);
            Cursor cursor = db.rawQuery(query, null);
            // The sum is read as an int, so fractions are dropped; any error also returns 0.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                return cursor.getInt(cursor.getColumnIndex("sum"));
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Searches one profile's events whose phone, code or contact name contains number, within a
     * date range. condition is raw SQL placed before the date test and must be empty or end with
     * "and". type 2 swaps the date range for an iscash 'n' filter. Note that start is bound as the
     * lower bound and end as the upper, although end comes first in the parameter list.
     */
    public ArrayList filterEvents(String callId, String end, String start, String number, String condition, Integer profile, Integer type) {
        ArrayList transactions = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Wrapping in '#' and then replacing it makes a contains pattern. For example, "0933"
            // becomes "#0933#" and then "%0933%"; a '#' typed inside number also becomes a
            // wildcard.
            String pattern = ("#" + number + "#").replace("#", "%");
            String query = "SELECT e.response,e.result, e.id , e.callid , e.qty , e.date, e.time,e.profilename  , e.phone,e.gain ,e.code , e.iscash  ,e.price, m.name ,e.notes FROM   event as e inner join main as m on e.callid = m.id WHERE  %s (e.date >= ? AND e.date <= ?)  and ( e.phone like ? OR  e.code like ? OR m.name like ? ) and e.profilename = CAST('%s' as INTEGER)  order by e.id desc";
            query = String.format(query, condition, profile);
            // The five arguments line up with the five ? marks: start, end, then the same pattern
            // for phone, code and contact name.
            String[] args = new String[]{String.valueOf(start).replace("#", "%"), String.valueOf(end).replace("#", "%"), pattern, pattern, pattern};

            // For type 2 the date range is removed and only iscash 'n' rows are kept, so the
            // argument list shrinks to the three patterns.
            if (type.intValue() == 2) {
                query = String.format("SELECT e.response,e.result, e.id , e.callid , e.qty , e.date, e.time,e.profilename  , e.phone,e.gain ,e.code , e.iscash ,e.price ,e.notes, m.name FROM   event as e inner join main as m on e.callid = m.id WHERE  %s  ( e.phone like ? OR  e.code like ? OR m.name like ?) and e.profilename = CAST('%s' as INTEGER) and iscash like 'n' order by e.id desc", condition, profile);
                args = new String[]{pattern, pattern, pattern};

            }

            // The replacement runs after formatting, so a '#' inside condition also becomes '%',
            // which lets callers write LIKE patterns there.
            query = query.replace("#", "%");
            Cursor cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();


                    object.status = cursor.getInt(cursor.getColumnIndex("id"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("qty"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("callid"));
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    object.kind = cursor.getInt(cursor.getColumnIndex("result"));
                    object.title = cursor.getString(cursor.getColumnIndex("response"));
                    object.note = cursor.getString(cursor.getColumnIndex("phone"));
                    object.balance = cursor.getDouble(cursor.getColumnIndex("gain"));
                    object.name = cursor.getString(cursor.getColumnIndex("code"));
                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.phone = cursor.getString(cursor.getColumnIndex("name"));
                    object.suffix = cursor.getString(cursor.getColumnIndex("notes"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profilename"));
                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return transactions;
    }

    /**
     * COUNT always returns one row, so reading column 0 after moveToFirst is valid even when there
     * are no cash events.
     */
    public long countCashEvents() {
        String countQuery = "select count(id) from event where iscash = 'y';";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;

    }

    /**
     * Lists events whose phone equals code exactly, newest id first. The inner join with main
     * drops events whose callid has no contact row.
     */
    public ArrayList getEventsByPhone(String code) {
        ArrayList transactions = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT e.response,e.result, e.id , e.callid , e.qty , e.date, e.time,e.profilename  , e.phone,e.gain ,e.code , e.iscash  ,e.price, m.name,e.notes FROM   event as e inner join main as m on e.callid = m.id WHERE  e.phone = ?  order by e.id desc";
            selectQuery = selectQuery.replace("#", "%");

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(code).replace("#", "%")});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {


                    TransactionRecord object = new TransactionRecord();
                    object.status = cursor.getInt(cursor.getColumnIndex("id"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("qty"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("callid"));
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    object.title = cursor.getString(cursor.getColumnIndex("response"));
                    object.kind = cursor.getInt(cursor.getColumnIndex("result"));
                    object.note = cursor.getString(cursor.getColumnIndex("phone"));

                    object.balance = cursor.getDouble(cursor.getColumnIndex("gain"));
                    object.name = cursor.getString(cursor.getColumnIndex("code"));
                    object.suffix = cursor.getString(cursor.getColumnIndex("notes"));

                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.phone = cursor.getString(cursor.getColumnIndex("name"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profilename"));

                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Passes the id-counter total from getTotalSequenceCount to StorageUtil.syncEventCount
     * together with the context, and returns that call's result; a failed count query returns 0
     * without calling it.
     */
    public int getSequenceTotal() {
        Integer cursor = getTotalSequenceCount();
        if (cursor == null) {
            return 0;
        }
        return StorageUtil.syncEventCount(cursor, context);
    }

    /**
     * Lists events whose code equals code exactly, newest first, mapped the same way as
     * getEventsByPhone; events without a contact row are dropped by the join.
     */
    public ArrayList getEventsByCode(String code) {
        ArrayList transactions = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT e.response,e.result, e.id , e.callid , e.qty , e.date, e.time,e.profilename  , e.phone,e.gain ,e.code , e.iscash  ,e.price, m.name,e.notes FROM   event as e inner join main as m on e.callid = m.id WHERE  e.code = ?  order by e.id desc";
            selectQuery = selectQuery.replace("#", "%");

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(code).replace("#", "%")});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {


                    TransactionRecord object = new TransactionRecord();
                    object.status = cursor.getInt(cursor.getColumnIndex("id"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("qty"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("callid"));
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    object.kind = cursor.getInt(cursor.getColumnIndex("result"));
                    object.title = cursor.getString(cursor.getColumnIndex("response"));
                    object.suffix = cursor.getString(cursor.getColumnIndex("notes"));
                    object.note = cursor.getString(cursor.getColumnIndex("phone"));

                    object.balance = cursor.getDouble(cursor.getColumnIndex("gain"));
                    object.name = cursor.getString(cursor.getColumnIndex("code"));

                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.phone = cursor.getString(cursor.getColumnIndex("name"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profilename"));

                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Returns the newest contact (highest id) with exactly this name, or null. It goes through
     * getInstance, which is normally this same helper.
     */
    public Subscriber getContactByName(String name) {

        SQLiteDatabase db = TahweelDatabase.getInstance(context).getReadableDatabase();
        String query = "select * from main where name = ?  order by id desc limit 1";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
        Subscriber result = null;
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result = readContact(cursor);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            Log.i("Msg", "getAllOrders: " + e.getMessage());

        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns five totals in the order the selects appear: sum of qty, sum of gain, sum of price
     * for iscash 'y', sum of price for iscash 'n', and the event count. condition is appended to
     * each WHERE and must be empty or start with "and"; for example, "and t.profilename = 3" gives
     * the five totals for profile 3. Callers read the results by position.
     */
    public ArrayList getBalanceSummary(String condition) {
        ArrayList transactions = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select ifnull( sum(qty ),0)  as balance   from  event as t\ninner join main as tmain on tmain.id = t.callid \nleft join profile as tprofile on tprofile.id = t.profilename\nwhere 1 = 1 %1$s\nunion all\nselect ifnull( sum(gain ),0)  as balance   from  event as t\ninner join main as tmain on tmain.id = t.callid \nleft join profile as tprofile on tprofile.id = t.profilename\nwhere 1 = 1 %1$s\nunion all\nselect ifnull( sum(price ),0)  as balance   from  event as t\ninner join main as tmain on tmain.id = t.callid \nleft join profile as tprofile on tprofile.id = t.profilename\nwhere  iscash = 'y' %1$s\nunion all\nselect ifnull( sum(price ),0)  as balance   from  event as t\ninner join main as tmain on tmain.id = t.callid \nleft join profile as tprofile on tprofile.id = t.profilename\nwhere  iscash = 'n' %1$s\nunion all\nselect ifnull( count(t.id ),0)  as balance   from  event as t\ninner join main as tmain on tmain.id = t.callid \nleft join profile as tprofile on tprofile.id = t.profilename\nwhere 1=1 %1$s";

            query = String.format(query, condition);
            query = query.replace("#", "%");
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();

                    object.amount = cursor.getDouble(cursor.getColumnIndex("balance"));
                    // Each total is also stored in count, truncated to an int.
                    object.count = (int) object.amount;
                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactions;
    }

    public Subscriber getContactByPhone(String phone) {

        SQLiteDatabase db = TahweelDatabase.getInstance(context).getReadableDatabase();
        String query = "select * from main where phone = ?  order by id desc limit 1";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(phone)});
        Subscriber result = null;
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result = readContact(cursor);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            Log.i("Msg", "getAllOrders: " + e.getMessage());

        } finally {
            cursor.close();
        }
        return result;
    }


    /**
     * Picks the price tier for a quantity: an exact qty match if there is one, otherwise the tier
     * with the largest qty not above it. For example, with tiers at 1000, 5000 and 10000, a qty of
     * 7000 returns the 5000 tier and 500 returns null.
     */
    public PriceRow getGainByQty(int profile, double qty) {

        ArrayList accounts = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The double is formatted as text such as 7000.0 and cast back to REAL, so equal
            // values compare equal.
            String selectQuery = "SELECT * FROM gain WHERE profile = CAST('%s' as INTEGER) AND qty = CAST('%s' as REAL)";
            selectQuery = String.format(selectQuery, profile, qty);

            Cursor cursor = db.rawQuery(selectQuery, null);
            PriceRow account;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    account = new PriceRow();
                    account.count = cursor.getInt(cursor.getColumnIndex("ID"));

                    account.quantity = cursor.getInt(cursor.getColumnIndex("profile"));
                    account.price = cursor.getDouble(cursor.getColumnIndex("qty"));
                    account.amount = cursor.getDouble(cursor.getColumnIndex("price"));
                    accounts.add(account);
                    cursor.moveToNext();

                }
            }

            cursor.close();

            // no exact match: fall back to the nearest lower quantity
            if (accounts.size() == 0) {
                selectQuery = "SELECT * FROM gain WHERE profile = CAST('%s' as INTEGER) AND qty <= CAST('%s' as REAL) ORDER BY qty DESC LIMIT 1";
                selectQuery = String.format(selectQuery, profile, qty);

                cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    account = new PriceRow();
                    account.count = cursor.getInt(cursor.getColumnIndex("ID"));

                    account.quantity = cursor.getInt(cursor.getColumnIndex("profile"));
                    account.price = cursor.getDouble(cursor.getColumnIndex("qty"));
                    account.amount = cursor.getDouble(cursor.getColumnIndex("price"));
                    accounts.add(account);
                }
                cursor.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (accounts.size() > 0) {
            return (PriceRow) accounts.get(0);
        } else {
            return null;
        }
    }


    /**
     * Builds the party list: CUSTOMER reads main rows other than placeholders, SUPPLIER reads
     * account rows other than id 1, and any other value (including null) unions both. A fixed type
     * label on each row tells the two kinds apart.
     */
    public List getPartyList(AccountType partyType) {
        List contacts = new ArrayList();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery_customers = "SELECT " + "tmain.id AS id,\n" +
                    "       tmain.name AS name,\n" +
                    "       tmain.code AS code,\n" +
                    "       tmain.phone AS phone,\n" +
                    "       tmain.phonecall AS phonecall,\n" +
                    "       tmain.sale_qty AS sale_qty,\n" +
                    "       tmain.sale_price AS sale_price,\n" +
                    "       'زبون' AS type,\n" +
                    "       tmain.is_show AS is_show\n" +
                    "  FROM main AS tmain\n" +
                    " WHERE tmain.name NOT LIKE 'زبون عام'"
                    + "\n";
            // Suppliers have no code, phone or prices, so blanks are selected to keep the column
            // layout the same as the customer query for the UNION.
            String selectQuery_suppliers = "SELECT id AS id,\n" +
                    "       name as name,\n" +
                    "       '' AS code,\n" +
                    "       '' AS phone,\n" +
                    "       0 AS phonecall,\n" +
                    "       '' AS sale_qty,\n" +
                    "       '' AS sale_price,\n" +
                    "       'مورد' AS type,\n" +
                    "       1 as is_show  \n" +
                    "  FROM account\n" +
                    " WHERE id != 1\n" +
                    " ORDER BY type DESC,\n" +
                    "          name;\n";
            // In the combined query the trailing ORDER BY sorts the whole union by type descending
            // and then by name.
            String selectQuery_old = selectQuery_customers + "UNION ALL\n" + selectQuery_suppliers;


            String selectQuery;
            if (partyType == AccountType.CUSTOMER) {
                selectQuery = selectQuery_customers;
            } else if (partyType == AccountType.SUPPLIER) {
                selectQuery = selectQuery_suppliers;
            } else {
                selectQuery = selectQuery_old;
            }

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    PartyItem object = new PartyItem();
                    object.id = cursor.getInt(cursor.getColumnIndex("id"));
                    object.name = cursor.getString(cursor.getColumnIndex("name"));
                    object.code = cursor.getString(cursor.getColumnIndex("code"));
                    object.phone = cursor.getString(cursor.getColumnIndex("phone"));
                    object.phonecall = cursor.getString(cursor.getColumnIndex("phonecall"));
                    object.type = cursor.getString(cursor.getColumnIndex("type"));
                    // A blank sale price or quantity from the supplier rows reads as 0.0, because
                    // SQLite converts non-numeric text to zero when a double is requested.
                    object.salePrice = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    object.saleQty = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
                    object.show = cursor.getInt(cursor.getColumnIndex("is_show")) == 1;
                    contacts.add(object);
                    cursor.moveToNext();

                }
            }

            cursor.close();
        } catch (Exception e) {
            // Shows a generic message followed by the exception text; the toast calls need a
            // thread with a Looper, normally the main thread.
            ToastHelper.makeText(context, "لم يتمكن من عرض الاسماء", Toast.LENGTH_LONG).show();
            ToastHelper.makeText(context, e.getMessage() == null ? "" : e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Returns every settings row as an AccountRecord, with the value text stored in phone.
     */
    public List getSettings() {
        ArrayList settings = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "select * from " + "settings " + " ";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    AccountRecord setting = new AccountRecord(context);
                    setting.id = cursor.getInt(cursor.getColumnIndex("id"));
                    setting.name = cursor.getString(cursor.getColumnIndex("name"));
                    setting.phone = cursor.getString(cursor.getColumnIndex("value"));
                    settings.add(setting);
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Fills the transfer defaults for a code within a profile. It takes name, phone, quantity and
     * price from the newest event with that code. A quantity or price of 0 falls back to the
     * contact's sale_qty or sale_price, and then to the profile's.
     */
    public Subscriber getCodeDetails(String code, int profileId) {


        Subscriber contacts = new Subscriber();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // max(te.id) makes the other event columns come from the newest matching event. When
            // no event matches, the aggregate still returns one row of NULLs, and the ifnull
            // chains fill code from the argument, phone from a contact with that code and prices
            // from the contact or the profile.
            String selectQuery = "select max(te.id) ,tp.name ,ifnull( te.phone,(select phone from main where code like ?1))as phone ,ifnull( te.code,?1) as code,ifnull(te.qty,0) as qty,ifnull( te.price,0) as price ,\n" +
                    "ifnull(ifnull( tm.sale_qty,(select sale_qty from main where code like ?1)),(select sale_qty from profile where id = %2$s)) as sale_qty ,ifnull(ifnull(tm.sale_price,(select sale_price from main where code like ?1)),(select sale_price from profile where id = %2$s)) as sale_price from event as te \n" +
                    "left join (\n" +
                    "select distinct * from (\n" +
                    "select tmain.name, tevent.phone,tevent.code from event as tevent \n" +
                    "inner join main as tmain on tmain.id = tevent.callid\n" +
                    "union all\n" +
                    "select name ,phone,code  from main\n" +
                    ") \n" +
                    ") as tp on tp.code = te.code\n" +
                    "left join main as tm on tm.code = te.code\n" +
                    "where te.code = ?1 and te.profilename = '%2$s' \n" +
                    "";
            // Only %2$s appears in the template, so profileId is spliced in while code reaches
            // SQLite only through the ?1 binding, which every ?1 in the query shares.
            selectQuery = String.format(selectQuery, code, profileId);
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(code)});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    contacts.name = cursor.getString(cursor.getColumnIndex("name"));
                    contacts.phone = cursor.getString(cursor.getColumnIndex("code"));
                    contacts.altPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    contacts.unitPrice = cursor.getDouble(cursor.getColumnIndex("qty"));

                    // For example, a last event with qty 0 and price 1500 for a contact whose
                    // sale_qty is 5000 yields unitPrice 5000 and discount 1500.
                    if (contacts.unitPrice == 0) {
                        contacts.unitPrice = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
                    }

                    contacts.discount = cursor.getDouble(cursor.getColumnIndex("price"));

                    if (contacts.discount == 0) {
                        contacts.discount = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    }
                    // Only the first row is read; a query failure returns the partly filled
                    // object, never null.
                    return contacts;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }


    /**
     * Net open balance per contact name over credit events (iscash 'n') and payments. value is
     * -price*oper, and events carry oper -1. For example, a credit event of 1000 and a payment of
     * 600 with direction 1 give 1000 - 600 = 400, shown with the positive suffix. Contacts that
     * share a name are merged by the GROUP BY.
     */
    public ArrayList getContactBalances() {
        ArrayList contacts = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The "-" ending one line and the "1 AS oper" starting the next form the single
            // literal -1 once the strings are joined.
            String selectQuery = "SELECT sum( -1 * price * oper) AS value,\n" +
                    "       tmain.name,\n" +
                    "       tmain.id AS mainid\n" +
                    "  FROM (\n" +
                    "           SELECT callid,\n" +
                    "                  price,\n" +
                    "-                 1 AS oper,\n" +
                    "                  iscash\n" +
                    "             FROM event AS tevent\n" +
                    "            WHERE tevent.result = 1\n" +
                    "           UNION ALL\n" +
                    "           SELECT callid,\n" +
                    "                  tpay.qty,\n" +
                    "                  tpay.direction,\n" +
                    "                  'p' AS iscash\n" +
                    "             FROM pay AS tpay\n" +
                    "       )\n" +
                    "       AS t\n" +
                    "       INNER JOIN\n" +
                    "       main AS tmain ON tmain.id = t.callid\n" +
                    " WHERE iscash = 'n' OR \n" +
                    "       iscash = 'p'\n" +
                    " GROUP BY tmain.name\n" +
                    " ORDER BY tmain.name;\n" +
                    "";


            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber account = new Subscriber();
                    account.groupId = cursor.getInt(cursor.getColumnIndex("mainid"));

                    account.name = cursor.getString(cursor.getColumnIndex("name"));
                    Double value = cursor.getDouble(cursor.getColumnIndex("value"));

                    // The sign picks one of two fixed suffixes, and the amount is shown as an
                    // absolute value through AppPrefs.formatNumber.
                    if (value > 0) {
                        account.altPhone = AppPrefs.formatNumber(Math.abs(value)) + " لنا";
                    } else {
                        account.altPhone = AppPrefs.formatNumber(Math.abs(value)) + " لـه";
                    }

                    // Settled contacts, whose value is exactly 0, are left out of the list.
                    if (value != 0) {
                        contacts.add(account);
                    }
                    cursor.moveToNext();

                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Returns every main row by name, including hidden contacts and the placeholder rows.
     */
    public List getAllContacts() {
        ArrayList contacts = new ArrayList();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "SELECT * FROM main  order by name";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = new Subscriber();
                    contact.groupId = cursor.getInt(cursor.getColumnIndex("id"));
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.phone = cursor.getString(cursor.getColumnIndex("code"));
                    contact.altPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    contact.typeId = cursor.getInt(cursor.getColumnIndex("phonecall"));
                    contact.discount = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    contact.unitPrice = cursor.getDouble(cursor.getColumnIndex("sale_qty"));


                    contacts.add(contact);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return contacts;
    }

    /**
     * Net balance per supplier account from purch rows with iscash 'n' or 'p', leaving out
     * opening-balance accounts. oper is +1 for a row of type 'c' with iscash 'p' and -1 for every
     * other row, and value is -sum(oper*price). For example, a non-'c' row of 1000 and a 'c','p'
     * row of 400 give 1000 - 400 = 600.
     */
    public ArrayList getAccountDebts() {
        ArrayList contacts = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT accountId AS id,\n" +
                    "-      1 * sum(oper * price) AS value,\n" +
                    "       accountname\n" +
                    "  FROM (\n" +
                    "           SELECT tp.*,\n" +
                    "           ta.ID AS accountId,\n" +
                    "                  ta.name AS accountname,\n" +
                    "                  (CASE WHEN tp.type = 'c' AND \n" +
                    "                             iscash = 'p' THEN 1 WHEN tp.type = 'c' AND \n" +
                    "                                                      iscash = 'n' THEN -1 ELSE -1 END) AS oper\n" +
                    "             FROM purch AS tp\n" +
                    "                  INNER JOIN\n" +
                    "                  account AS ta ON ta.ID = tp.account\n" +
                    "            WHERE (iscash = 'n' OR \n" +
                    "                   iscash = 'p') AND \n" +
                    "                  ta.type != 'o'\n" +
                    "       )\n" +
                    " GROUP BY account\n" +
                    " ORDER BY accountname;\n" +
                    "";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = new Subscriber();
                    // Column 0 is accountId, aliased as id, read by position.
                    contact.groupId = cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0)));
                    contact.name = cursor.getString(cursor.getColumnIndex("accountname"));
                    Double value = cursor.getDouble(cursor.getColumnIndex("value"));
                    // The suffixes are the reverse of getContactBalances: a positive value gets
                    // the suffix that there marks a negative one.
                    if (value > 0) {
                        contact.altPhone = AppPrefs.formatNumber(Math.abs(value)) + " لـه";
                    } else {
                        contact.altPhone = AppPrefs.formatNumber(Math.abs(value)) + " لنا";
                    }
                    if (value != 0) {
                        contacts.add(contact);
                    }

                    cursor.moveToNext();

                }
            }
        } catch (NumberFormatException ignored) {
        }

        return contacts;
    }


    /**
     * Searches visible, non-placeholder contacts whose name, phone or code contains part, limited
     * to the profiles given as Statement objects. Digits in part are normalized before matching.
     */
    public List searchProfileContacts(String part, List accounts) {
        List contacts = new ArrayList();

        List<Integer> numbers = new ArrayList<>();
        for (Statement profile : (List<Statement>) accounts) {
            numbers.add(profile.getSerialNumber());
        }
        // The serial numbers become a comma list for the IN clause; with no profiles SQLite
        // accepts the empty IN () and matches nothing.
        String number = TextUtils.join(",", numbers);
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String search = AppPrefs.toEnglishDigits(part);
            String pattern = "%" + search + "%";
            String query = "SELECT * FROM main where ( name like ? OR phone like ? OR code like ?) and name not like 'زبون عام' and is_show = 1 and  phonecall in ( " + number + ") order by name";

            Cursor cursor = db.rawQuery(query, new String[]{pattern, pattern, pattern});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = new Subscriber();
                    contact.groupId = cursor.getInt(cursor.getColumnIndex("id"));
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.phone = cursor.getString(cursor.getColumnIndex("code"));
                    contact.altPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    contact.typeId = cursor.getInt(cursor.getColumnIndex("phonecall"));
                    contact.discount = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    contact.unitPrice = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
                    contacts.add(contact);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }


    /**
     * Sums the per-account values from the getAccountDebts query into a BalanceSummary: all values
     * go to total, positive values to positiveTotal, and zero or negative values to negativeTotal.
     */
    public BalanceSummary getPurchaseTotals() {

        BalanceSummary summary = new BalanceSummary();


        try {
            String query = "SELECT accountId AS id,\n-      1 * sum(oper * price) AS value,\n       accountname\n  FROM (\n           SELECT tp.*,\n                  ta.ID AS accountId,\n                  ta.name AS accountname,\n                  (CASE WHEN tp.type = 'c' AND \n                             iscash = 'p' THEN 1 WHEN tp.type = 'c' AND \n                                                      iscash = 'n' THEN -1 ELSE -1 END) AS oper\n             FROM purch AS tp\n                  INNER JOIN\n                  account AS ta ON ta.ID = tp.account\n            WHERE (iscash = 'n' OR \n                   iscash = 'p') AND \n                  ta.type != 'o'\n       )\n GROUP BY account\n ORDER BY accountname;\n";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Double value = cursor.getDouble(cursor.getColumnIndex("value"));
                    summary.total = value + summary.total;
                    if (value > 0) {
                        summary.positiveTotal = value + summary.positiveTotal;

                    } else {
                        summary.negativeTotal = value + summary.negativeTotal;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return summary;
    }

    /**
     * Sums the per-contact values from the getContactBalances query. Positive values are added to
     * negativeTotal and the others to positiveTotal, the reverse of getPurchaseTotals.
     */
    public BalanceSummary getEventTotals() {
        BalanceSummary summary = new BalanceSummary();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT name, sum( -1 * price * oper) AS value\n  FROM (\n           SELECT callid,\n                  price,\n-                 1 AS oper,\n                  iscash\n             FROM event AS tevent\n            WHERE tevent.result = 1\n           UNION ALL\n           SELECT callid,\n                  tpay.qty,\n                  tpay.direction,\n                  'p' AS iscash\n             FROM pay AS tpay\n       )\n       AS t\nINNER JOIN main as tmain on tmain.id = t.callid\n WHERE iscash = 'n' OR \n       iscash = 'p'\n GROUP BY tmain.name\n\n";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Double value = cursor.getDouble(cursor.getColumnIndex("value"));

                    summary.total = value + summary.total;
                    if (value > 0) {
                        summary.negativeTotal = value + summary.negativeTotal;
                    } else {
                        summary.positiveTotal = value + summary.positiveTotal;
                    }
                    cursor.moveToNext();

                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return summary;
    }

    /**
     * Normalizes the name through AppPrefs.normalizeText before an exact lookup; with no ORDER BY,
     * any one matching contact may be returned, or null.
     */
    public Subscriber findContactByName(String name) {
        Subscriber contact = null;
        try {
            name = AppPrefs.normalizeText(name);
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT *  FROM main where name = ? LIMIT 1";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    contact = readContact(cursor);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Reads the event with the highest id together with its contact name. A matching row returns
     * at the first iteration; a thrown error returns null.
     */
    public TransactionRecord getLastEvent() {

        TransactionRecord object = new TransactionRecord();


        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Because of the max() aggregate, SQLite fills tevent.* and name from the row with the
            // largest id. On an empty join it still yields one all-NULL row, so the record comes
            // back with status 0 and null strings rather than null.
            String query = "select max(tevent.id) , tevent.*,name from event as tevent inner join main as tmain on tmain.id = tevent.callid";
            query = query.replace("#", "%");
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    object.status = cursor.getInt(cursor.getColumnIndex("id"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("qty"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("callid"));
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    object.kind = cursor.getInt(cursor.getColumnIndex("result"));
                    object.title = cursor.getString(cursor.getColumnIndex("response"));
                    object.note = cursor.getString(cursor.getColumnIndex("phone"));
                    object.balance = cursor.getDouble(cursor.getColumnIndex("gain"));
                    object.name = cursor.getString(cursor.getColumnIndex("code"));
                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.phone = cursor.getString(cursor.getColumnIndex("name"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profilename"));
                    return object;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Only the name is normalized; code must already match the stored text exactly.
     */
    public Subscriber findContactByNameAndCode(String name, String code) {
        Subscriber contact = null;
        try {
            name = AppPrefs.normalizeText(name);

            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT *  FROM main where name = ? and code = ? LIMIT 1";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name), String.valueOf(code)});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    contact = readContact(cursor);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }


    /**
     * Wall-clock millis from AppPrefs, stored in the stamp columns and compared in
     * getProfileBalance.
     */
    public double getTimestamp() {
        return AppPrefs.currentMillis();
    }

    /**
     * Builds a short history line for a phone pattern in which '#' stands for '%'. The query
     * returns two rows, the event count and then the date and time of the newest event. For
     * example, 3 matches give the count label, "3", then the last-event label with that event's
     * date and time.
     */
    public String getPhoneHistorySummary(String phone) {
        String result = "";
        String date = "";
        String time = "";
        String count = "0";
        int selected = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // max(id) makes date and time come from the newest matching event; ifnull turns the
            // no-match case into empty strings.
            String query = "select ifnull( count(id),0) as count , '' as date,'' as time from event where phone like ?\n" +
                    "UNION ALL\n" +
                    "select ifnull( max(id),0) ,ifnull( date,'') ,ifnull( time,'') from event where phone like ?";

            query = query.replace("#", "%");

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(phone).replace("#", "%"), String.valueOf(phone).replace("#", "%")});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    switch (selected) {
                        case 0:
                            count = cursor.getString(cursor.getColumnIndex("count"));

                            // A count of "0" returns "" at once, so the second row is never read.
                            if (count.equals("0")) {
                                return "";
                            }
                            result = "تحويلات سابقة:" + count;
                            selected++;
                            break;
                        case 1:
                            if (!count.equals("0")) {
                                date = cursor.getString(cursor.getColumnIndex("date"));
                                time = cursor.getString(cursor.getColumnIndex("time"));
                                result += "-الأخيرة " + date + "  " + time;
                            }
                            break;
                    }
                    cursor.moveToNext();

                }

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the earliest event.date, or the fixed fallback text in the query when the table is
     * empty; null means the query failed.
     */
    public String getMinEventDate() {
        String mintime = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select  ifnull( min(date) ,'2018/11/11') as mindate , ifnull( max(date) ,0) as maxdate from  event";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    mintime = cursor.getString(cursor.getColumnIndex("mindate"));
                    cursor.moveToNext();

                }

            }
            return mintime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as getPhoneHistorySummary, but matches event.code and uses its own labels.
     */
    public String getCodeHistorySummary(String code) {
        String result = "";
        String date = "";
        String time = "";
        String count = "0";

        int selected = 0;



        try {


            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select ifnull( count(id),0) as count , '' as date,'' as time from event where code like ?\n" +
                    "UNION ALL\n" +
                    "select ifnull( max(id),0) ,ifnull( date,'') ,ifnull( time,'') from event where code like ?";
            query = query.replace("#", "%");

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(code).replace("#", "%"), String.valueOf(code).replace("#", "%")});

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    switch (selected) {
                        case 0:
                            count = cursor.getString(cursor.getColumnIndex("count"));

                            if (count.equals("0")) {
                                return "";
                            }
                            result = "التحويلات السابقة:" + count;
                            selected++;
                            break;
                        case 1:
                            if (!count.equals("0")) {
                                date = cursor.getString(cursor.getColumnIndex("date"));
                                time = cursor.getString(cursor.getColumnIndex("time"));
                                result += "-الأخيرة في " + date + "  " + time;
                            }
                            break;
                    }
                    cursor.moveToNext();

                }

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Returns the settings whose name starts with profile, with the value parsed as an int into
     * balance. createTables seeds profile1 to profile4, profile5 and profile7, whose values are
     * profile ids, for example profile5 holds 100001.
     */
    public List getProfileSettings() {
        ArrayList profileSettings = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "select * from " + "settings where name like 'profile%' ";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    AccountRecord setting = new AccountRecord(context);
                    setting.id = cursor.getInt(cursor.getColumnIndex("id"));
                    setting.name = cursor.getString(cursor.getColumnIndex("name"));
                    setting.balance = cursor.getInt(cursor.getColumnIndex("value"));
                    profileSettings.add(setting);
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {
        }
        return profileSettings;
    }


    /**
     * Deletes one gain tier by its ID, which PriceRow keeps in count. SQL errors propagate.
     */
    public void deleteGain(PriceRow account) {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "delete from gain where ID = "
                + account.getCount();
        db.execSQL(selectQuery);
    }


    /**
     * Returns the price column (PriceRow.amount) of each tier of the profile, in ascending qty
     * order.
     */
    public ArrayList getGainPrices(int profileId) {
        List<PriceRow> array = getGains(profileId);
        ArrayList<Double> gains = new ArrayList<>();
        for (PriceRow item : array) {
            gains.add(item.amount);
        }
        return gains;
    }

    /**
     * Writes quantity as profile, price as qty and amount as price, the reverse of the getGains
     * mapping; returns the new ID or -1.
     */
    public long insertGain(PriceRow account) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("profile", account.quantity);
        values.put("qty", account.price);
        values.put("price", account.amount);


        return db.insert("gain", null, values);

    }

    /**
     * Returns the qty column (PriceRow.price) of each tier, in ascending qty order.
     */
    public ArrayList getGainQuantities(int profileId) {
        List<PriceRow> array = getGains(profileId);

        ArrayList<Double> gains = new ArrayList<>();
        for (PriceRow item : array) {
            gains.add(item.price);
        }
        return gains;
    }


    /**
     * Finds the tier by profile and its current qty, taken from account.price, and sets qty to
     * that same value, so only the price changes. For example, price 5000 and amount 5100 set the
     * 5000 tier's price to 5100. Returns 1 regardless.
     */
    public long updateGainByQty(PriceRow account) {
        String query = "UPDATE gain    SET  qty = CAST('%s' as REAL) ,price = CAST('%s' as REAL)  WHERE  profile =  CAST('%s' as INTEGER) AND qty =  CAST('%s' as REAL)";
        query = String.format(query, account.price, account.getAmount(), account.quantity, account.price);
        execute(query);
        return 1;


    }

    /**
     * whereClause is appended directly after the table name, so it must be empty or start with a
     * space, for example " where sim = 1". Rows sort by theorder as set by setProfileOrder.
     */
    public List getProfiles(String whereClause) {
        ArrayList profiles = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM profile" + whereClause + " order by theorder";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Statement profile = readProfile(cursor);
                    profiles.add(profile);
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {

        }
        return profiles;
    }

    /**
     * Rewrites qty and price of the tier with this ID, which allows moving a tier to another
     * quantity. Returns 1 regardless.
     */
    public long updateGainById(PriceRow account) {
        String query = "UPDATE gain    SET  qty = CAST('%s' as REAL) ,price = CAST('%s' as REAL)  WHERE  ID =  CAST('%s' as INTEGER) ";
        query = String.format(query, account.price, account.getAmount(), account.getCount());
        execute(query);
        return 1;
    }


    /**
     * Returns the value of the last row with this name, "" when no row exists, or null if the
     * stored value is NULL.
     */
    public String getSettingValue(String name) {
        String setting = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT value FROM settings where name = ?";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    setting = cursor.getString(cursor.getColumnIndex("value"));
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return setting;
    }


    /**
     * Probes for the iscash column by reading it from the first event. A missing column gives
     * index -1 and the read throws, so the result is false. An empty event table returns true
     * without probing.
     */
    public Boolean checkEventIscashColumn() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * from event";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String name = cursor.getString(cursor.getColumnIndex("iscash"));
                    cursor.moveToNext();
                    return true;

                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same probe for event.price, used by createTables to decide whether to add the column.
     */
    public Boolean checkEventPriceColumn() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * from event";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String name = cursor.getString(cursor.getColumnIndex("price"));
                    cursor.moveToNext();
                    return true;

                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same probe for profile.balance.
     */
    public Boolean checkProfileBalanceColumn() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * from profile";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String name = cursor.getString(cursor.getColumnIndex("balance"));
                    cursor.moveToNext();
                    return true;

                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts profile rows, or returns 0 on error. createTables inserts the default profiles only
     * when this is 0 or less.
     */
    public int countProfiles() {
        int res = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT count(id) as count FROM profile ";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    res = cursor.getInt(cursor.getColumnIndex("count"));
                    cursor.moveToNext();

                }
            }

            return res;
        } catch (Exception e) {
            return res;
        }
    }

    /**
     * Adds a pay row. direction comes from transaction.amount, and searchEvents treats -1 as 'n'
     * and anything else as 'p'. qty comes from count and note from title. Returns the row id or
     * -1.
     */
    public long insertPayment(TransactionRecord transaction) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Creating content values
        ContentValues values = new ContentValues();
        values.put("callid", transaction.flag);
        values.put("date", transaction.code);
        values.put("time", transaction.date);
        values.put("direction", transaction.amount);
        values.put("qty", transaction.count);
        values.put("note", transaction.title);

        return db.insert("pay", null, values);
    }

    /**
     * Setting is_show to 0 removes that phone's unmatched events from getSuggestions and
     * getRecentSuggestions; events linked to a visible named contact still appear.
     */
    public void hideEventsByPhone(String phone) {
        String query = "update event set is_show = '0' where phone = ?";
        execute(query, new Object[]{String.valueOf(phone)});

    }

    /**
     * Adds a purch row with the same field mapping as updatePurchase plus a fresh stamp, so
     * getProfileBalance counts it when it falls after the latest opening purchase.
     */
    public long insertPurchase(TransactionRecord transaction) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Creating content values
        ContentValues values = new ContentValues();
        values.put("account", transaction.flag);
        values.put("date", transaction.code);
        values.put("time", transaction.date);
        values.put("type", transaction.note);
        values.put("value", transaction.amount);
        values.put("price", transaction.count);
        values.put("profile", transaction.level);
        values.put("note", transaction.title);
        values.put("iscash", transaction.prefix);
        values.put("stamp", getTimestamp());
        return db.insert("purch", null, values);
    }

    /**
     * Stores one agent row. Each occurrence of the prefix string in mobile becomes a single 0, and
     * null city, name or company become "". A null mobile throws before any write.
     */
    public long insertAgent(Agent agent) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mobile", agent.mobile.replace("00963", "0"));
        String city = agent.city;
        values.put("city", city == null ? "" : city);
        String name = agent.name;
        values.put("name", name == null ? "" : name);
        String companyName = agent.company_name;
        values.put("company_name", companyName != null ? companyName : "");
        values.put("address", agent.getFullAddress());
        return db.insert("agents", null, values);
    }

    /**
     * Replaces the opening balance of a profile. Earlier opening rows are deleted first, so at
     * most this one remains, and its new stamp restarts the window that getProfileBalance sums
     * over.
     */
    public long insertOpeningPurchase(TransactionRecord transaction) {
        // The delete runs through execute, so an SQL error there is ignored and the insert still
        // runs; the two steps are not in one transaction.
        String query = " DELETE FROM  purch where type ='o' and profile = %s";
        query = String.format(query, transaction.level);
        execute(query);
        SQLiteDatabase db = this.getWritableDatabase();
        // Creating content values
        ContentValues values = new ContentValues();
        values.put("account", transaction.flag);
        values.put("date", transaction.code);
        values.put("time", transaction.date);
        values.put("type", transaction.note);
        values.put("value", transaction.amount);
        values.put("price", transaction.count);
        values.put("profile", transaction.level);
        values.put("note", transaction.title);
        values.put("iscash", transaction.prefix);
        values.put("stamp", getTimestamp());
        return db.insert("purch", null, values);
    }


    /**
     * True when at least one main row matches name, phone and code exactly; values are compared as
     * given, with no digit normalization.
     */
    public boolean contactExists(String name, String phone, String code) {

        SQLiteDatabase db = TahweelDatabase.getInstance(context).getReadableDatabase();
        String query = "select id from main where name = ? and phone = ?  and code =?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name), String.valueOf(phone), String.valueOf(code)});
        boolean existence = false;
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    existence = true;
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            Log.i("Msg", "getAllOrders: " + e.getMessage());

        } finally {
            cursor.close();
        }
        return existence;
    }

    /**
     * Deletes the contact, except a row carrying the placeholder name, and then its events. SQL
     * errors are printed and not rethrown.
     */
    public void deleteContact(Subscriber contact) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();


            String query = "delete from main where id = %s and name not like 'زبون عام' ";
            query = String.format(query, contact.getGroupId());
            db.execSQL(query);


            // Events are kept when the contact id equals some profile's publicid, which is the id
            // createTables gives to each profile's placeholder contact.
            String oQuery = "delete from event where callid = %s and callid not in(select publicid from profile)";
            oQuery = String.format(oQuery, contact.groupId);
            db.execSQL(oQuery);


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the profile with id 100003, one of the fixed profiles that createTables inserts,
     * exists. createTables calls this before inserting that profile, so on a fresh database its
     * gain resource is loaded once, and later runs skip it.
     */
    public boolean hasDefaultProfile() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select count(*) as count from profile where id = 100003";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndex("count"));
        cursor.close();
        return count > 0;
    }

    /**
     * Same as deleteContact, but takes the id directly and also removes the contact's pay rows
     * under the same publicid exception.
     */
    public void deleteContactById(Integer deletedId) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();


            String query = "delete from main where id = %s and name not like 'زبون عام' ";
            query = String.format(query, deletedId);
            db.execSQL(query);


            String oQuery = "delete from event where callid = %s and callid not in(select publicid from profile)";
            oQuery = String.format(oQuery, deletedId);
            db.execSQL(oQuery);

            oQuery = "delete from pay where callid = %s and callid not in(select publicid from profile)";
            oQuery = String.format(oQuery, deletedId);
            db.execSQL(oQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any profile has a gain tier at this quantity; the profile is not part of the test.
     */
    public boolean gainExists(double quantity) {
        boolean exists = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT COUNT(*) FROM gain WHERE qty = CAST('%s' as REAL)";
            selectQuery = String.format(selectQuery, quantity);

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                exists = count > 0;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Inserts name, value, balance, lowbalance and sim from the Statement fields; type and the buy
     * and sale columns are written only by updateProfileRates. Returns the new id or -1.
     */
    public long insertProfile(Statement profile) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", profile.label);
        values.put("value", profile.date);
        values.put("balance", profile.time);
        values.put("lowbalance", profile.response);
        values.put("sim", profile.name);

        return db.insert("profile", null, values);

    }


    /**
     * Reads one profile by id through readProfile.
     */
    public Statement getProfile(int profileId) {
        ArrayList profiles = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM profile where id = " + profileId;

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Statement profile = readProfile(cursor);
                    profiles.add(profile);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null when no profile has this id or the query failed.
        return profiles.isEmpty() ? null : (Statement) profiles.get(0);
    }

    /**
     * Deletes a profile together with its contacts (phonecall = id), purchases and gain tiers.
     * Event and pay rows are not touched here. SQL errors are printed and not rethrown.
     */
    public void deleteProfile(Statement profile) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();


            String query = "delete from profile where id = " + profile.getSerialNumber();
            db.execSQL(query);


            String oQuery = "delete from main where phonecall = %s";
            oQuery = String.format(oQuery, profile.getSerialNumber());
            db.execSQL(oQuery);

            oQuery = "delete from purch where profile = %s";
            oQuery = String.format(oQuery, profile.getSerialNumber());
            db.execSQL(oQuery);

            oQuery = "delete from gain where profile = %s";
            oQuery = String.format(oQuery, profile.getSerialNumber());
            db.execSQL(oQuery);


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts all contacts in one transaction, which is much faster than one commit per row. If
     * anything throws before setTransactionSuccessful, endTransaction rolls back every row.
     */
    public void insertContacts(List contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction(); // Start the transaction

        try {
            ContentValues values = new ContentValues();
            for (Object obj : contacts) {
                Subscriber contact = (Subscriber) obj;
                values.clear();
                values.put("name", contact.name);
                values.put("code", contact.phone);
                values.put("phone", contact.altPhone);
                values.put("phonecall", contact.typeId);
                values.put("sale_qty", contact.unitPrice);
                values.put("sale_price", contact.discount);
                // insert reports a rejected row as -1 without throwing, so such a row is skipped
                // and the rest still commit.
                db.insert("main", null, values); // Perform the insert operation
            }
            db.setTransactionSuccessful(); // Mark the transaction as successful
        } finally {
            db.endTransaction(); // End the transaction
        }
    }


    /**
     * Deletes the supplier account and then its purch rows; SQL errors are printed and not
     * rethrown.
     */
    public void deleteAccount(Integer deletedId) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "delete from account where id = %s ";
            query = String.format(query, deletedId);
            db.execSQL(query);

            query = "delete from purch where account = %s ";
            query = String.format(query, deletedId);
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites name, value, balance, sim and lowbalance of the profile keyed by serialNumber;
     * returns the number of rows changed.
     */
    public long updateProfile(Statement profile) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Creating content values
        ContentValues values = new ContentValues();
        values.put("name", profile.label);
        values.put("value", profile.date);
        values.put("balance", profile.time);
        values.put("sim", profile.name);
        values.put("lowbalance", profile.response);
        // Updating profile row
        return db.update("profile", values, "id=?", new String[]{String.valueOf(profile.getSerialNumber())});

    }


    /**
     * Writes a contact with the reverse of the readContact mapping; returns the new id or -1.
     */
    public long insertContact(Subscriber contact) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", contact.name);
        values.put("code", contact.phone);
        values.put("phone", contact.altPhone);
        values.put("phonecall", contact.typeId);
        values.put("sale_qty", contact.unitPrice);
        values.put("sale_price", contact.discount);

        return db.insert("main", null, values);

    }


    /**
     * altPhone becomes the account type; type 'o' marks an opening-balance account, which
     * getAccounts and the debt queries exclude.
     */
    public long insertAccount(Subscriber contact) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", contact.name);
        values.put("type", contact.altPhone);

        return db.insert("account", null, values);

    }

    /**
     * Rewrites type and the buy and sale rates, plus lowbalance, of the profile keyed by
     * serialNumber; returns the rows changed.
     */
    public long updateProfileRates(Statement profile) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Creating content values
        ContentValues values = new ContentValues();
        values.put("type", profile.phone);
        values.put("buy_qty", profile.balance);
        values.put("buy_price", profile.price);
        values.put("sale_qty", profile.amount);
        values.put("sale_price", profile.total);

        values.put("lowbalance", profile.response);
        // Updating profile row
        return db.update("profile", values, "id=?", new String[]{String.valueOf(profile.getSerialNumber())});

    }

    /**
     * Returns four totals over the same event-and-pay union as searchEvents, but with events
     * carrying oper -1. where is a complete predicate used after both AND and WHERE, such as
     * "1=1".
     */
    public ArrayList getProfileBalances(String where) {
        ArrayList balances = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The rows are: payments with direction 1; cash events (iscash 'y'); minus the credit
            // events plus the payments with direction -1; and the total row count. For example, a
            // payment of 500 in, cash of 2000, credit of 1000 and a payment of 300 out give 500,
            // 2000, -1300 and 4.
            String selectQuery = "select ifnull( sum(price*oper ),0)  as balance   from (\n" +
                    "select id, callid, date, time, qty, profilename, phone, code, gain, iscash, price, response, stamp, result, notes,-1 as oper ,iscash as dir  from event as tevent where tevent.result =1 \n" +
                    "union all\n" +
                    "select tpay.id , tpay.callid,tpay.date,tpay.time,0, tmm.phonecall  ,0,0,0,'p',tpay.qty, tpay.note,0,1,'',tpay.direction ,(   case   when  direction= -1  THEN 'n' ELSE 'p' END) from pay as tpay inner join main as tmm on tmm.id = tpay.callid  \n" +
                    "\n" +
                    ") as t\n" +
                    "inner join main as tmain on tmain.id = t.callid \n" +
                    "left join profile as tprofile on tprofile.id = t.profilename\n" +
                    "where iscash = 'p'  and oper == 1 AND %1$s\n" +
                    "union all\n" +
                    "select ifnull( sum(price ) ,0) as balance   from (\n" +
                    "select id, callid, date, time, qty, profilename, phone, code, gain, iscash, price, response, stamp, result, notes,-1 as oper ,iscash as dir  from event as tevent where tevent.result =1\n" +
                    "union all\n" +
                    "select tpay.id , tpay.callid,tpay.date,tpay.time,0, tmm.phonecall ,0,0,0,'p',tpay.qty, tpay.note,0,1,'',tpay.direction ,(   case   when  direction= -1  THEN 'n' ELSE 'p' END) from pay as tpay inner join main as tmm on tmm.id = tpay.callid  \n" +
                    "\n" +
                    ") as t\n" +
                    "inner join main as tmain on tmain.id = t.callid \n" +
                    "left join profile as tprofile on tprofile.id = t.profilename\n" +
                    "where iscash = 'y' AND %1$s \n" +
                    "union all\n" +
                    "select ifnull( sum(price*oper ),0)  as balance   from (\n" +
                    "select id, callid, date, time, qty, profilename, phone, code, gain, iscash, price, response, stamp, result, notes,-1 as oper  ,iscash as dir from event as tevent where tevent.result =1\n" +
                    "union all\n" +
                    "select tpay.id , tpay.callid,tpay.date,tpay.time,0, tmm.phonecall ,0,0,0,'p',tpay.qty, tpay.note,0,1,'',tpay.direction ,(   case   when  direction= -1  THEN 'n' ELSE 'p' END) from pay as tpay inner join main as tmm on tmm.id = tpay.callid  \n" +
                    "\n" +
                    ") as t\n" +
                    "inner join main as tmain on tmain.id = t.callid\n" +
                    "left join profile as tprofile on tprofile.id = t.profilename\n" +
                    "where (iscash = 'n'  OR (iscash = 'p'  and oper == -1)) AND %1$s \n" +
                    "union all\n" +
                    "select ifnull( count(t.id),0) as balance   from (\n" +
                    "select id, callid, date, time, qty, profilename, phone, code, gain, iscash, price, response, stamp, result, notes,-1 as oper ,iscash as dir from event as tevent where tevent.result =1\n" +
                    "union all\n" +
                    "select tpay.id , tpay.callid,tpay.date,tpay.time,0, tmm.phonecall  ,0,0,0,'p',tpay.qty, tpay.note,0,1,'',tpay.direction ,(   case   when  direction= -1  THEN 'n' ELSE 'p' END) from pay as tpay inner join main as tmm on tmm.id = tpay.callid  \n" +
                    "\n" +
                    ") as t\n" +
                    "inner join main as tmain on tmain.id = t.callid \n" +
                    "left join profile as tprofile on tprofile.id = t.profilename \n" +
                    " WHERE %1$s";
            selectQuery = String.format(selectQuery, where);
            selectQuery = selectQuery.replace("#", "%");

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();
                    // Each total is read as an int, so fractions are dropped.
                    object.count = cursor.getInt(cursor.getColumnIndex("balance"));
                    balances.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return balances;
    }

    /**
     * Returns the profiles that have at least one event, except a profile whose value equals one
     * fixed code string; errors return what was read so far.
     */
    public ArrayList getActiveProfiles() {
        ArrayList profiles = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM profile where id in ( select max( profilename) from event group by profilename) and value not like '*134*1*2*p#'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Statement profile = readProfile(cursor);
                    profiles.add(profile);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {

        }
        return profiles;
    }

    /**
     * Builds or updates the whole schema and its seed data, and is safe to run again: CREATE
     * statements from string resources, insert-if-absent rows for parents, settings and profiles,
     * and ALTER TABLE additions whose errors execute swallows. Every statement goes through
     * execute, which opens the writable database itself. Any thrown exception ends the process.
     */
    public void createTables(SQLiteDatabase db) {
        try {
            // Resource lookups are the only steps here that can throw a missing-resource error and
            // reach the catch that ends the process.
            String query1 = context.getString(R.string.create_table_parents);
            execute(query1);

            String query2 = context.getString(R.string.create_table_main);
            execute(query2);

            String query3 = context.getString(R.string.create_table_profile);
            // These resources write double quotes as '#', which is swapped back before running.
            query3 = query3.replace("#", "\"");
            execute(query3);

            String query4 = context.getString(R.string.create_table_settings);
            execute(query4);

            String query5 = context.getString(R.string.create_table_event);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.create_veiw_event);
            execute(query5);

            query5 = context.getString(R.string.create_table_pay);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.create_gain);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.create_public_main);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.create_table_account);
            query5 = query5.replace("#", "\"");
            execute(query5);


            query5 = context.getString(R.string.create_table_agents);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.create_table_purch);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.idx_main_name);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.idx_main_phone);
            query5 = query5.replace("#", "\"");
            execute(query5);

            query5 = context.getString(R.string.idx_main_phonecall);
            query5 = query5.replace("#", "\"");
            execute(query5);


            // WHERE NOT EXISTS keyed on the id makes each seed insert a no-op when the row is
            // already present, so existing user values survive a rerun.
            String iquery1 = "INSERT INTO parents(id,name,can_delete) SELECT 1, 'المجموعة الرئيسية' ,0 WHERE NOT EXISTS(SELECT 1 FROM parents WHERE id = 1 );";
            execute(iquery1);

            // The profile1 to profile7 settings hold the profile ids that getProfileSettings
            // returns as ints.
            iquery1 = "INSERT INTO settings(id,name,value)SELECT 4, 'profile1' ,4 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 4 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 5, 'profile2' ,5 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 5 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 6, 'profile3' ,6 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 6 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 7, 'profile4' ,7 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 7 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value) SELECT 8, 'fastfirst' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 8 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 9, 'adminpass' ,'' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 9 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 10, 'userpass' ,'' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 10 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 11, 'enableperm' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 11 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 12, 'showevnet' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 12 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 13, 'deleteevent' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 13 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 14, 'showtotal' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 14 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 15, 'editprofiles' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 15 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 16, 'enableNofit' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 16 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 17, 'suresend' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 17 );";
            execute(iquery1);

            // AppPrefs.simTag is formatted into the SQL as the default value of the com setting.
            iquery1 = "INSERT INTO settings(id,name,value)SELECT 18, 'com' ,'%s' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 18 );";
            iquery1 = String.format(iquery1, AppPrefs.simTag);
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 26, 'showMtnCashRetail' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 26 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 27, 'showMtnFoateerRetail' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 27 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 28, 'showSyriatelCashRetail' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 28 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 29, 'showSyriatelFoateerRetail' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 29 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 30, 'showOnlyWholesale' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 30 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 31, 'showcode' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 31 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 32, 'identity' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 32 );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(id,name,value)SELECT 33, 'profile5' ,100001 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 33 );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(id,name,value)SELECT 34, 'profile7' ,100003 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = 34 );";
            execute(iquery1);

            // Settings without a fixed id use the name as the existence key instead.
            iquery1 = "INSERT INTO settings(name,value)SELECT  'bluetooth' ,'0' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'bluetooth' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'play_tone' ,'0' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'play_tone' );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(name,value)SELECT  'show_fast_task' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'show_fast_task' );";
            execute(iquery1);


            iquery1 = "INSERT INTO settings(name,value)SELECT  'show_price' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'show_price' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'show_old_suggestions' ,'0' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'show_old_suggestions' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'show_old_currency' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'show_old_currency' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'show_paste_button' ,'0' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'show_paste_button' );";
            execute(iquery1);

            // The account with type 'o' holds opening balances; the list and debt queries filter
            // that type out.
            iquery1 = "INSERT into account (name, type)  values ('رصيد افتتاحي','o')";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'updatebalance' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'updatebalance' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'defualtpaid' ,0 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'defualtpaid' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'lastchange_m' ,'' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'lastchange_m' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'lastchange_j' ,'' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'lastchange_j' );";
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  'dispalysize' ,'0' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = 'dispalysize' );";
            execute(iquery1);


            // One template is reused, with %1$s filling both the inserted name and the existence
            // check.
            iquery1 = "INSERT INTO settings(name,value)SELECT  '%1$s' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = '%1$s' );";
            iquery1 = String.format(iquery1, "showSyriatelCashWholesale");
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  '%1$s' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = '%1$s' );";
            iquery1 = String.format(iquery1, "showSyriatelUnitWholesale");
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  '%1$s' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = '%1$s' );";
            iquery1 = String.format(iquery1, "showMtnFoateerWholesale");
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  '%1$s' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = '%1$s' );";
            iquery1 = String.format(iquery1, "showMtnUnitWholesale");
            execute(iquery1);

            iquery1 = "INSERT INTO settings(name,value)SELECT  '%1$s' ,'1' WHERE NOT EXISTS(SELECT 1 FROM settings WHERE name = '%1$s' );";
            iquery1 = String.format(iquery1, "showMtnCashWholesale");
            execute(iquery1);


            // Each ALTER adds a column that later code reads; on a database that already has it,
            // the statement fails silently and the rest continues.
            String UPDATE = "ALTER TABLE event ADD stamp  DECIMAL  DEFAULT (0)";
            execute(UPDATE);
            UPDATE = "ALTER TABLE event ADD is_show  INTEGER  DEFAULT (1)";
            execute(UPDATE);

            UPDATE = "ALTER TABLE main ADD is_show  INTEGER  DEFAULT (1)";
            execute(UPDATE);

            UPDATE = "ALTER TABLE main ADD parent_id  INTEGER  DEFAULT (1)";
            execute(UPDATE);

            UPDATE = "ALTER TABLE purch ADD stamp  DECIMAL  DEFAULT (0)";
            execute(UPDATE);

            UPDATE = "ALTER TABLE profile ADD lowbalance INTEGER DEFAULT (0) ";
            execute(UPDATE);
            UPDATE = "ALTER TABLE profile ADD theorder   INTEGER DEFAULT (9999) ";
            execute(UPDATE);

            UPDATE = "ALTER TABLE event ADD notes    TEXT     DEFAULT '' ";
            execute(UPDATE);

            UPDATE = "ALTER TABLE event ADD response    TEXT     DEFAULT '' ";
            execute(UPDATE);

            // The event result column defaults to 1, so rows written before updateResponse runs
            // count as successful in the balance queries.
            UPDATE = "ALTER TABLE event ADD     result      INTEGER  DEFAULT (1) NOT NULL ";
            execute(UPDATE);

            UPDATE = "ALTER TABLE main add sale_qty   DOUBLE  DEFAULT (5000) NOT NULL";
            execute(UPDATE);

            UPDATE = "ALTER TABLE main add sale_price   DOUBLE  DEFAULT (0) NOT NULL";
            execute(UPDATE);


            // These three columns are added only when the probe fails, after the plain ALTERs
            // above.
            if (!checkEventIscashColumn()) {
                UPDATE = "ALTER TABLE event ADD iscash       TEXT    DEFAULT \"y\";";
                execute(UPDATE);
            }

            if (!checkEventPriceColumn()) {
                UPDATE = "ALTER TABLE event ADD price INTEGER  DEFAULT (0) NOT NULL;";
                execute(UPDATE);
            }

            if (!checkProfileBalanceColumn()) {
                UPDATE = "ALTER TABLE profile ADD balance       TEXT    DEFAULT \"\";";
                execute(UPDATE);
            }

            String iquery;
            // Default profiles are seeded only into an empty profile table, so user edits are
            // never overwritten on later runs.
            int profilesCount = countProfiles();
            if (profilesCount <= 0) {

                // value and balance hold code templates that other code fills in and that this
                // class stores as text only.
                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,sale_qty,sale_price,balance)  values (1,'Syriatel جملة','*150*3*&&&&&*$$$$$*c*c*1*m#',0,'f',1000,1000,1000,1010,'*150*2*&&&&&*$$$$$*1#')";
                execute(iquery);
                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,sale_qty,sale_price,balance)  values (2,'MTN جملة وحدات','*150*$$$$$*c*p*m#',1,'f',1000,1000,1000,1060,'*155*1#')";
                execute(iquery);
                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,sale_qty,sale_price,balance)  values (3,'MTN جملة فواتير','*154*$$$$$*c*p*m#',1,'f',1000,1000,1000,1010,'*155*1#')";
                execute(iquery);
                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,balance)  values (4,'MTN وحدات','*150*$$$$$*p*m#','1','g',1000,1060,'*155*1#')";
                execute(iquery);
                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,sale_qty,sale_price,balance)  values (5,'MTN فواتير','*154*$$$$$*p*m#','1','f',1000,1010,1000,1050,'*155*1#')";
                execute(iquery);

                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,balance)  values (6,'Syrialtel وحدات','*150*1*$$$$$*1*m*p*p#',0,'g',1000,1060,'*150*2*&&&&&*$$$$$*1#')";
                execute(iquery);

                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,sale_qty,sale_price,balance)  values (7,'Syriatel فواتير','*150*1*$$$$$*5*m*p*p#',0,'f',1000,1010,1000,1050,'*150*2*&&&&&*$$$$$*5#')";
                execute(iquery);

                iquery = "INSERT into profile (id,name, value,sim,type,buy_qty,buy_price,sale_qty,sale_price)  SELECT 8,'MTN ADSL فواتير','*160*&&&&&*963p*m#',1,'f',1000,1060,1000,1100  WHERE NOT EXISTS(SELECT 1 FROM profile WHERE id = 8 );";
                execute(iquery);

                // The starter gain tiers come from string resources and are loaded together with
                // the default profiles.
                iquery = context.getString(R.string.insert_gain_1);
                execute(iquery);

                iquery = context.getString(R.string.insert_gain_3);
                execute(iquery);
            }

            // Runs before the profile 100003 insert below, so the matching gain resource is loaded
            // on the first run only.
            if (!hasDefaultProfile()) {
                iquery = context.getString(R.string.insert_gain_mtn_cash);
                execute(iquery);
            }

            // The fixed-id profiles have publicid equal to id; the insert-if-absent guard adds
            // each one once.
            iquery = "INSERT into profile (id,publicid,name, value,balance,sim,type,buy_qty,buy_price,sale_qty,sale_price)  \n" +
                    "SELECT 100001,100001,'كاش سيرياتل','*150*10*$$$$$*1*m*p*p#','*150*12*&&&&&*$$$$$*3#'\n" +
                    ",0,'f',5000,5100,1000,1100  WHERE NOT EXISTS(SELECT 1 FROM profile WHERE id =100001 ) ;";
            execute(iquery);

            iquery = "INSERT into profile (id,publicid,name, value,balance,sim,type,buy_qty,buy_price,sale_qty,sale_price)  \n" +
                    "SELECT 100002,100002,'كاش سيرياتل جملة','*150*13*&&&&&*$$$$$*c*c*3*m#','*150*12*&&&&&*$$$$$*3#'\n" +
                    ",0,'f',5000,5100,1000,1100  WHERE NOT EXISTS(SELECT 1 FROM profile WHERE id =100002 );\n";
            execute(iquery);

            iquery = "INSERT into profile (id,publicid,name, value,balance,sim,type,buy_qty,buy_price,sale_qty,sale_price)  \n" +
                    "SELECT 100003, 100003,'كاش MTN','*151*1*0000*p*m#','*151*3#'\n" +
                    ",1,'g',5000,5100,1000,1100  WHERE NOT EXISTS(SELECT 1 FROM profile WHERE id =100003 );";
            execute(iquery);

            iquery = "INSERT into profile (id,publicid,name, value,balance,sim,type,buy_qty,buy_price,sale_qty,sale_price)  \n" +
                    "SELECT 100004,100004,'كاش MTN جملة','*151*2*0000*c*p*m#','*151*3#'\n" +
                    ",1,'f',5000,5100,1000,1100  WHERE NOT EXISTS(SELECT 1 FROM profile WHERE id =100004 );";
            execute(iquery);

            // For each profile whose publicid has no main row, adds a placeholder contact with id
            // and phonecall equal to that publicid. deleteContact relies on this link when it
            // keeps those events.
            iquery = "insert into main (id, name,code,phone,phonecall) select publicid ,'زبون عام','','',publicid  from(\n" +
                    "\n" +
                    "select tp.id as profileid ,tp.publicid , tm.* from profile as tp\n" +
                    "left join main as tm on tm.id = tp.publicid\n" +
                    ")\n" +
                    "where id  is null";
            execute(iquery);

            // Compacts the file after the schema work; it runs outside any transaction, as VACUUM
            // requires.
            iquery = "vacuum;";
            execute(iquery);
        } catch (Exception e) {
            // A thrown error ends the process immediately instead of letting the app run against
            // an incomplete schema.
            exitProcess();
        }

    }


    /**
     * Pages through events only, including failed ones, newest id first. condition is appended
     * after WHERE 1=1 and must be empty or start with "and", and starting and ending form the
     * LIMIT offset and count. Replies are passed through MyApp.getTranslator() before they are
     * returned.
     */
    public List getEvents(String condition, String starting, String ending) {
        List transactions = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The contact name is aliased NAME and the profile name profile, so neither is
            // confused with the other joined columns.
            String query = "select t.*,tmain.name as NAME,ifnull( tprofile.name,'') as profile  from (\n" +
                    "select tevent.*,1 as oper ,iscash as dir from event as tevent  \n" +
                    "\n" +
                    ") as t\n" +
                    "inner join main as tmain on tmain.id = t.callid \n" +
                    "left join profile as tprofile on tprofile.id = t.profilename\n" +
                    " WHERE 1=1 %s \n" +
                    "order by t.id desc\n" +
                    "limit %s,%s";
            query = String.format(query, condition, starting, ending);

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();

                    object.status = cursor.getInt(cursor.getColumnIndex("id"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("qty"));
                    object.transactionId = cursor.getInt(cursor.getColumnIndex("oper"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("callid"));
                    object.kind = cursor.getInt(cursor.getColumnIndex("result"));
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    String response = cursor.getString(cursor.getColumnIndex("response"));
                    if (response == null) {
                        response = "";
                    } else {
                        // Only non-null replies are translated; null becomes "".
                        response = MyApp.getTranslator().translate(response);
                    }
                    object.title = response;
                    object.note = cursor.getString(cursor.getColumnIndex("phone"));
                    object.reference = cursor.getString(cursor.getColumnIndex("profile"));
                    object.balance = cursor.getDouble(cursor.getColumnIndex("gain"));
                    object.name = cursor.getString(cursor.getColumnIndex("code"));
                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.reference = cursor.getString(cursor.getColumnIndex("profile"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profilename"));
                    object.phone = cursor.getString(cursor.getColumnIndex("NAME"));
                    object.suffix = cursor.getString(cursor.getColumnIndex("notes"));
                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Reads one profile by id with the same field mapping as readProfile, written out inline;
     * returns null when none matches.
     */
    public Statement getProfileById(int profileId) {
        ArrayList profiles = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM profile where id = " + profileId;

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Statement profile = new Statement();
                    profile.serialNumber = cursor.getInt(cursor.getColumnIndex("id"));
                    profile.quantity = cursor.getInt(cursor.getColumnIndex("publicid"));
                    profile.label = cursor.getString(cursor.getColumnIndex("name"));
                    profile.time = cursor.getString(cursor.getColumnIndex("balance"));
                    profile.phone = cursor.getString(cursor.getColumnIndex("type"));
                    String profileValue = cursor.getString(cursor.getColumnIndex("lowbalance"));
                    if (profileValue == null)
                        profileValue = "0";
                    profile.response = profileValue;
                    profile.date = cursor.getString(cursor.getColumnIndex("value"));
                    profile.name = cursor.getString(cursor.getColumnIndex("sim"));
                    profile.price = cursor.getDouble(cursor.getColumnIndex("buy_price"));
                    profile.balance = cursor.getDouble(cursor.getColumnIndex("buy_qty"));
                    profile.amount = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
                    profile.total = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    profiles.add(profile);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null when no profile has this id or the query failed.
        return profiles.isEmpty() ? null : (Statement) profiles.get(0);
    }


    /**
     * Pages through purchases newest first, with the account name and the profile name. oper is 1
     * for type 'c' with iscash 'p', -1 for type 'c' with iscash 'n', and 0 otherwise.
     */
    public List getPurchases(String condition, String starting, String ending) {

        List transactions = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // condition sits directly before "order by" with no space, so it must be empty or end
            // with a space, for example "and tp.profile = 4 ".
            String query = "select  tp.* ,ta.name  as accountname ,ifnull( tprofile.name,'') as profilename \n" +
                    ",(case when tp.type = 'c' and iscash = 'p' then 1 when  tp.type = 'c' and iscash = 'n' THEn -1 ELSE 0  END) as oper \n" +
                    " from purch as tp\n" +
                    "inner join account as ta on ta.ID = tp.account\n" +
                    "left join profile as tprofile on tprofile.id = tp.profile\n" +
                    "where 1=1 %sorder by date desc , time desc\n" +
                    "limit %s,%s";

            query = String.format(query, condition, starting, ending);

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();


                    object.status = cursor.getInt(cursor.getColumnIndex("ID"));
                    object.amount = cursor.getDouble(cursor.getColumnIndex("value"));
                    object.transactionId = cursor.getInt(cursor.getColumnIndex("oper"));
                    object.code = cursor.getString(cursor.getColumnIndex("date"));
                    object.date = cursor.getString(cursor.getColumnIndex("time"));
                    object.flag = cursor.getInt(cursor.getColumnIndex("account"));
                    object.count = cursor.getInt(cursor.getColumnIndex("price"));
                    String response = cursor.getString(cursor.getColumnIndex("note"));
                    if (response == null) {
                        response = "";
                    }
                    object.title = response;
                    object.note = cursor.getString(cursor.getColumnIndex("type"));
                    object.balance = 0.0;
                    object.name = "";
                    object.phone = cursor.getString(cursor.getColumnIndex("accountname"));
                    object.prefix = cursor.getString(cursor.getColumnIndex("iscash"));
                    object.reference = cursor.getString(cursor.getColumnIndex("profilename"));
                    object.level = cursor.getInt(cursor.getColumnIndex("profile"));
                    object.suffix = "";
                    transactions.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Rewrites a pay row keyed by status with the same mapping as insertPayment; returns the rows
     * changed.
     */
    public long updatePayment(TransactionRecord transaction) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Creating content values
        ContentValues values = new ContentValues();
        values.put("callid", transaction.flag);
        values.put("date", transaction.code);
        values.put("time", transaction.date);
        values.put("direction", transaction.amount);
        values.put("qty", transaction.count);
        values.put("note", transaction.title);

        return db.update("pay", values, "id=?", new String[]{String.valueOf(transaction.status)});

    }

    /**
     * Returns four purchase totals in the order of the selects: sum of price for iscash 'p', for
     * 'y' and for 'n', then the row count. where is appended to each WHERE and must be empty or
     * start with "and", and '#' in it becomes '%'.
     */
    public ArrayList getPurchaseBalances(String where) {
        ArrayList balances = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "select  sum(price) as balance  from purch as tp\n" +
                    "inner join account as ta on ta.ID = tp.account\n" +
                    "left join profile as tprofile on tprofile.id = tp.profile\n" +
                    "where  iscash = 'p' %1$s\n" +
                    "\n" +
                    "union all\n" +
                    "select  sum(price) as balance  from purch as tp\n" +
                    "inner join account as ta on ta.ID = tp.account\n" +
                    "left join profile as tprofile on tprofile.id = tp.profile\n" +
                    "where  iscash = 'y' %1$s\n" +
                    "\n" +
                    "union all\n" +
                    "select  sum(price) as balance  from purch as tp\n" +
                    "inner join account as ta on ta.ID = tp.account\n" +
                    "left join profile as tprofile on tprofile.id = tp.profile\n" +
                    "where iscash = 'n'  %1$s \n" +
                    "union all\n" +
                    "select count(tp.id) as balance from purch as tp inner join account as ta on ta.ID = tp.account left join profile as tprofile on tprofile.id = tp.profile where 1=1 %1$s";
            selectQuery = String.format(selectQuery, where);
            selectQuery = selectQuery.replace("#", "%");

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    TransactionRecord object = new TransactionRecord();
                    // A sum over no rows is NULL, which getInt reads as 0.
                    object.count = cursor.getInt(cursor.getColumnIndex("balance"));
                    if (object.count == null) {
                        object.count = 0;
                    }
                    balances.add(object);
                    cursor.moveToNext();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return balances;
    }
}
