/*
 * Totals a count of notes or units by face value. Each of nine fields holds how many of one
 * denomination there are, and every edit recomputes the sum of count × denomination into
 * totalView. All fields feed one recompute, so the total always reflects every field, not just the
 * edited one. Example: 3 in qty_5 and 2 in qty_100 give 15 + 200 = 215.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class unitcalc extends AppCompatActivity {

    /**
     * The number in each field name is the multiplier that updateTotal applies to it.
     */
    private EditText qty_5, qty_10, qty_25, qty_50, qty_100, qty_200, qty_500, qty_1000, qty_2000;
    private TextView btnResponse, totalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unitcalc);
        bindViews();
        attachWatchers();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void bindViews() {
        btnResponse = findViewById(R.id.btn_response);
        qty_5 = findViewById(R.id.qty_5);
        qty_10 = findViewById(R.id.qty_10);
        qty_25 = findViewById(R.id.qty_25);
        qty_50 = findViewById(R.id.qty_50);
        qty_100 = findViewById(R.id.qty_100);
        qty_200 = findViewById(R.id.qty_200);
        qty_500 = findViewById(R.id.qty_500);
        qty_1000 = findViewById(R.id.qty_1000);
        qty_2000 = findViewById(R.id.qty_2000);
        totalView = (TextView) findViewById(R.id.total);
    }

    private void attachWatchers() {
        // Each field gets its own watcher instance. They hold no state and all call updateTotal,
        // so one shared watcher would behave the same.
        qty_5.addTextChangedListener(createWatcher());
        qty_10.addTextChangedListener(createWatcher());
        qty_25.addTextChangedListener(createWatcher());
        qty_50.addTextChangedListener(createWatcher());
        qty_100.addTextChangedListener(createWatcher());
        qty_200.addTextChangedListener(createWatcher());
        qty_500.addTextChangedListener(createWatcher());
        qty_1000.addTextChangedListener(createWatcher());
        qty_2000.addTextChangedListener(createWatcher());
    }

    private TextWatcher createWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs once the edit is applied, so the recompute reads the new
                // text.
                updateTotal();
            }
        };
    }

    private void updateTotal() {
        // The sum uses int arithmetic and is boxed only for the string below. Very large counts
        // wrap past Integer.MAX_VALUE without any error.
        Integer total = parseQty(qty_5) * 5
                + parseQty(qty_10) * 10
                + parseQty(qty_25) * 25
                + parseQty(qty_50) * 50
                + parseQty(qty_100) * 100
                + parseQty(qty_200) * 200
                + parseQty(qty_500) * 500
                + parseQty(qty_1000) * 1000
                + parseQty(qty_2000) * 2000;
        totalView.setText("المجموع : " + total);
    }

    private int parseQty(EditText editText) {
        // An empty field counts as 0. Any text Integer.parseInt cannot read, such as a lone "-",
        // or ten digits or more, counts as 0 too.
        try {
        return editText.getText().toString().isEmpty() ? 0 : Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) { return 0; }
    }
}
