/*
 * Lets the user assign a profile to each of six spinners and saves each choice's serialNumber into
 * a fixed settings row. onCreate loads every profile and the profile-setting records, gives each
 * spinner an adapter over the same profile list, then preselects each spinner from one record.
 * Either save control runs onClick, which writes all six selections at once: four through
 * formatted SQL text and two through bound parameters.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.model.AccountAdapter;
import app.model.AccountRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that picks a profile for each of four slots and the two cash slots and stores the chosen
 * serialNumber in the settings table.
 */
public class fast_setting extends AppCompatActivity implements View.OnClickListener {
    private Spinner spinner1, spinner2,spinner3,spinner4,spinner5, spinner6;
    /**
     * All profiles, in the same order as every spinner's positions, so an index here is a spinner
     * selection.
     */
    private List profiles;
    TahweelDatabase database;
    /**
     * Profile-setting rows; the balance field of records.get(n) is compared with each profile's
     * serialNumber to preselect one spinner.
     */
    List records;
    ImageButton save1Button;

    public void selectProfile (Spinner s, int indx)
    {

        // Picks the first profile whose serialNumber equals the record's balance; with no match,
        // the spinner keeps its default position. When profiles is non-empty, records must hold
        // more than indx entries; for example, selectProfile(spinner5, 5) reads records.get(5).
        for (int i =0 ; i < profiles.size() ; i++)
        {
            Statement subscriber = (Statement) profiles.get(i);
            AccountRecord ar = (AccountRecord) records.get(indx);
            if (subscriber.serialNumber.equals(ar.balance)) {
                s.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both save controls run the same update. Spinner n of 1-4 is written to settings row n+3 and
        // preselected from records index n-1 in onCreate; the MTN cash spinner goes to row 34
        // (index 5) and the Syriatel one to row 33 (index 4), so change both mappings together.
        // With no profiles the spinners are empty and there is nothing to save.
        if (profiles.isEmpty())
            return;
        if (v.getId() == R.id.save1 || v.getId() ==R.id.save2) {

            String sql = String.format("Update settings set value = %s  WHERE ID = %s ; ", ((Statement) spinner1.getSelectedItem()).serialNumber, 4);
            database.execute(sql);
            sql = String.format("Update settings set value = %s  WHERE ID = %s ; ", ((Statement) spinner2.getSelectedItem()).serialNumber, 5);
            database.execute(sql);

            sql = String.format("Update settings set value = %s  WHERE ID = %s ; ", ((Statement) spinner3.getSelectedItem()).serialNumber, 6);
            database.execute(sql);

            sql = String.format("Update settings set value = %s  WHERE ID = %s ; ", ((Statement) spinner4.getSelectedItem()).serialNumber, 7);
            database.execute(sql);
            // execSQL with an Object[] binds both values to the ? placeholders, so the serial
            // number is not spliced into the SQL text.
            database.getWritableDatabase().execSQL("Update settings set value = ? WHERE ID = ?", new Object[]{((Statement) spinner5.getSelectedItem()).serialNumber, 34});
            database.getWritableDatabase().execSQL("Update settings set value = ? WHERE ID = ?", new Object[]{((Statement) spinner6.getSelectedItem()).serialNumber, 33});

            AppPrefs.showToast(this,"تم الحفظ بنجاح",Toast.LENGTH_SHORT);

        }
    }

    TextView save2View;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_setting);
        spinner1 = (Spinner) findViewById(R.id.profiel1);
        spinner2 = (Spinner) findViewById(R.id.profiel2);
        spinner3 = (Spinner) findViewById(R.id.profiel3);
        spinner4 = (Spinner) findViewById(R.id.profiel4);
        spinner5 = (Spinner) findViewById(R.id.profileCashMtn);
        spinner6 = (Spinner) findViewById(R.id.profileCashSyriatel);

        save1Button = (ImageButton)findViewById(R.id.save1);
        save2View = (TextView)findViewById(R.id.save2);
        save1Button.setOnClickListener(this);
        save2View.setOnClickListener(this);
        profiles = new ArrayList<>();
        database = TahweelDatabase.getInstance(this);
        profiles = database.getProfiles("");
        records = new ArrayList<>();
        records = database.getProfileSettings();
        // Every adapter wraps the same profiles list, so position i in any spinner is
        // profiles.get(i), which selectProfile and the save step rely on.
        AccountAdapter adapter = new AccountAdapter(this, R.layout.prfile_obj, profiles,this.getLayoutInflater(),this);
        spinner1.setAdapter(adapter);

        AccountAdapter adapter2 = new AccountAdapter(this, R.layout.prfile_obj, profiles,this.getLayoutInflater(),this);

        spinner2.setAdapter(adapter2);

        AccountAdapter adapter3 = new AccountAdapter(this, R.layout.prfile_obj, profiles,this.getLayoutInflater(),this);

        spinner3.setAdapter(adapter3);
        AccountAdapter adapter4 = new AccountAdapter(this, R.layout.prfile_obj, profiles,this.getLayoutInflater(),this);

        spinner4.setAdapter(adapter4);

        AccountAdapter adapter5 = new AccountAdapter(this, R.layout.prfile_obj, profiles,this.getLayoutInflater(),this);

        spinner5.setAdapter(adapter5);

        AccountAdapter adapter6 = new AccountAdapter(this, R.layout.prfile_obj, profiles,this.getLayoutInflater(),this);

        spinner6.setAdapter(adapter6);
        // Preselection runs only after every adapter is set, because setSelection works on the
        // items the adapter supplies.
        selectProfile(spinner1,0);
        selectProfile(spinner2,1);
        selectProfile(spinner3,2);
        selectProfile(spinner4,3);
        selectProfile(spinner5,5);
        selectProfile(spinner6,4);

    }

}
