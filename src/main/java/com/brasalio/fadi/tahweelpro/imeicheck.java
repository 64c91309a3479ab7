/*
 * Activity that only shows the activity_imeicheck layout, with no logic of its own.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class imeicheck extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imeicheck);
    }
}
