package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.support.v7.app.d_2;

/**
 * Shows only the activity_imeicheck layout.
 */
public class imeicheck extends d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imeicheck);
    }
}
