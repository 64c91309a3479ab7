/*
 * Holds an account's id, name, phone and balance; its constructor also obtains
 * TahweelDatabase.getInstance for the given context.
 */
package app.model;

import android.content.Context;

import com.brasalio.fadi.tahweelpro.TahweelDatabase;

public class AccountRecord {
    Context context;
    public Integer id;
    public String name, phone;
    public Integer balance;
    TahweelDatabase database;

    public AccountRecord(Context context) {
        this.context = context;
        database = TahweelDatabase.getInstance(context);
    }
}
