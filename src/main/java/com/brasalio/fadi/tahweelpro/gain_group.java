/*
 * Activity that shows the gain rows stored for one Statement and lets the user add or update a row
 * through a form that starts hidden. The Statement comes from the intent extra "C1", and its
 * serial number keys both the query in loadGains and each new row. Saving parses the two inputs
 * into a PriceRow, updates instead of inserting when a loaded row has the same price, and on
 * success reloads the list and clears the form. The add menu item shows or hides the form.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import toast.ToastHelper;

import java.util.List;

public class gain_group extends AppCompatActivity {
    TahweelDatabase database;
    List items;
    GainGroupAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Read once from the intent and must be present, since loadGains dereferences it right away.
     */
    Statement statement;
    LinearLayout addLayout;
    EditText priceInput, qtyInput;
    ImageButton saveButton;

    /**
     * After a save it reloads so that the new row appears and the duplicate check sees it, then
     * clears the inputs and reopens the keyboard on the quantity field for the next entry.
     */
    private void resetForm() {
        loadGains(statement);
        hideKeyboard();

        priceInput.setText("");
        qtyInput.setText("");
        qtyInput.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(qtyInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void loadGains(Statement statement) {
        // Each call runs a fresh query and builds a new adapter and layout manager, replacing the
        // items that the save handler's duplicate check reads.
        items = database.getGains(statement.getSerialNumber());

        adapter = new GainGroupAdapter(items, statement, this, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token, so nothing is hidden.
        if (this.getCurrentFocus() != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gain_group);

        database = TahweelDatabase.getInstance(this);

        recyclerView = (RecyclerView) findViewById(R.id.r_gain);
        addLayout = (LinearLayout) findViewById(R.id.L_add);
        qtyInput = (EditText) findViewById(R.id.buy_qty);
        priceInput = (EditText) findViewById(R.id.buy_price);
        saveButton = (ImageButton) findViewById(R.id.btn_save);

        addLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        statement = (Statement) intent.getSerializableExtra("C1");
        loadGains(statement);

        saveButton.setOnClickListener(v -> {
            if (!AppPrefs.validateNotEmpty(qtyInput) || !AppPrefs.validateNotEmpty(priceInput)) {
                return;
            }

            PriceRow row = new PriceRow();
            // The row's quantity holds the statement's serial number, the same key that loadGains
            // queries by.
            row.quantity = statement.getSerialNumber();
            // Text that is not a number shows a toast and saves nothing.
            try {
            // The price input fills amount and the quantity input fills price, so the duplicate
            // check below compares against the quantity that was typed.
            row.amount = Double.parseDouble(priceInput.getText().toString());
            row.price = Double.parseDouble(qtyInput.getText().toString());
            } catch (NumberFormatException e) {
                ToastHelper.error(gain_group.this, "يرجى ادخال رقم", Toast.LENGTH_SHORT).show();
                return;
            }

            boolean exists = false;
            // Exact double comparison: entering 5 in the quantity field matches a loaded row whose
            // price is 5.0 and takes the update path, while 5.01 would insert a new row.
            for (Object item : items) {
                if (((PriceRow) item).price == row.price) {
                    exists = true;
                    break;
                }
            }

            long result;
            String message;
            if (exists) {
                result = database.updateGainByQty(row);
                message = "موجود مسبقا - تم التحديث";
            } else {
                result = database.insertGain(row);
                message = "تمت الاضافة";
            }

            // A result of 0 or less shows no message and leaves the form as typed.
            if (result > 0) {
                ToastHelper.success(gain_group.this, message, Toast.LENGTH_SHORT).show();
                resetForm();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // Each tap on the add item shows or hides the form, and the quantity field gets focus
            // when the form opens.
            if (addLayout.getVisibility() == View.VISIBLE) {
                addLayout.setVisibility(View.GONE);
            } else {
                addLayout.setVisibility(View.VISIBLE);
                qtyInput.requestFocus();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
