/*
 * Lists parties from the database in a RecyclerView, limited to the account type passed through
 * ArgChecks. A search button filters the adapter by the typed text. In LOCKED mode the screen
 * shows a message and redirects to CheckDataActivity before the database or any views are touched.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.model.AccountRecyclerAdapter;
import app.model.AccountType;
import app.model.ArgChecks;
import app.dialogs.Base64SwapDecoder;

public class accountedit extends AppCompatActivity implements View.OnClickListener {
    RecyclerView recyclerView;
    ImageButton searchButton;
    TahweelDatabase store;

    private List accounts;

    private AccountRecyclerAdapter adapter;
    private LinearLayoutManager layoutManager;
    EditText searchField;

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_search){
            // Filters the current adapter. The text can only hold what AppPrefs.digitFilter lets
            // through.
            adapter.getFilter().filter(searchField.getText().toString());
        }
    }

    public void loadAccounts(){
        // Defaults to AccountType.ALL when no "accountType" argument is present.
        AccountType accountType=(AccountType)ArgChecks.getAs("accountType", AccountType.class);
        if(accountType==null)accountType=AccountType.ALL;
        accounts = store.getPartyList(accountType);
        // A new adapter is built on every load, so calling this again replaces both the list and
        // any active filter.
        adapter=new AccountRecyclerAdapter(accounts, this, this,this.getFragmentManager());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountedit);
        // Checked right after setContentView; the return keeps the rest of onCreate from running
        // on a finished activity.
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
          String msg = Base64SwapDecoder.decodeText(getString(R.string.ddgdg));
          AppPrefs.showToast(this, msg, Toast.LENGTH_LONG);
          startActivity(new Intent(this, CheckDataActivity.class));
          this.finish();
          return;
      }
      store=TahweelDatabase.getInstance(this);
      recyclerView=(RecyclerView)findViewById(R.id.recycler_view);
      searchButton=(ImageButton)findViewById(R.id.btn_search);
      searchField=(EditText)findViewById(R.id.header);
      searchField.setFilters(new InputFilter[] { AppPrefs.digitFilter });
      searchButton.setOnClickListener(this);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Replaced immediately by the list that loadAccounts reads from the database.
      accounts=new ArrayList();
      loadAccounts();

    }
}
