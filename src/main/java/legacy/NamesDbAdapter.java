package legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brasalio.fadi.tahweelpro.Subscriber;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names of an old database file, opened read-only, from its table main with the columns
 * of this app's own main table, read the way the app reads its own.
 */
public class NamesDbAdapter {

    private final SQLiteDatabase db;

    private NamesDbAdapter(SQLiteDatabase db) {
        this.db = db;
    }

    public static NamesDbAdapter open(Context context, String path) {
        return new NamesDbAdapter(SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY));
    }

    /**
     * Every row of main as a Subscriber; the database is closed afterwards.
     */
    public List<Subscriber> readAll() {
        List<Subscriber> contacts = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM main", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    contacts.add(TahweelDatabase.readContact(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return contacts;
    }
}
