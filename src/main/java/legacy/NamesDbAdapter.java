package legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brasalio.fadi.tahweelpro.Subscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names of an old database file, opened read-only, from its table main with the columns
 * of this app's own main table (name, code, phone, phonecall, sale_qty, sale_price).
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
    public List readAll() {
        ArrayList contacts = new ArrayList();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM main", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Subscriber contact = new Subscriber();
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.phone = cursor.getString(cursor.getColumnIndex("code"));
                    contact.altPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    contact.typeId = cursor.getInt(cursor.getColumnIndex("phonecall"));
                    contact.unitPrice = cursor.getDouble(cursor.getColumnIndex("sale_qty"));
                    contact.discount = cursor.getDouble(cursor.getColumnIndex("sale_price"));
                    contacts.add(contact);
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
