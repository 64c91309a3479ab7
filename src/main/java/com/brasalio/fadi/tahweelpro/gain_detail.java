/*
 * Activity that lists the profiles returned by TahweelDatabase.getProfiles through
 * GainDetailAdapter and opens UpdateRetailPriceActivity from its refresh button. onCreate sets the
 * layout, gets the shared database, keeps the keyboard hidden and builds the list once; this class
 * does not reload the list when the user comes back from the price screen.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.retail_prices.UpdateRetailPriceActivity;

import java.util.List;

public class gain_detail extends AppCompatActivity {
    TahweelDatabase database;
    List items;
    GainDetailAdapter adapter;
    RecyclerView recyclerView;
    TextView refreshPriceButton;

    private void setupList() {
        // Loaded once, in onCreate, and the adapter receives this list itself rather than a copy.
        items = database.getProfiles("");

        adapter = new GainDetailAdapter(items, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
    }

    public void configureWindow() {
        // Hide keyboard initially
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gain_detail);

        database = TahweelDatabase.getInstance(this);

        recyclerView = (RecyclerView) findViewById(R.id.r_gain);
        refreshPriceButton = (TextView) findViewById(R.id.btnRefreshPrice);

        configureWindow();
        setupList();

        refreshPriceButton.setOnClickListener(v -> {
            startActivity(new Intent(gain_detail.this, UpdateRetailPriceActivity.class));
        });
    }
}
