package com.brasalio.fadi.tahweelpro.dodo;

import android.app.Application;

import app.dialogs.ResponseTranslator;

/**
 * The application: sets up the reply translator once per process.
 */
public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ResponseTranslator.initialize(this);
    }

    public static ResponseTranslator getTranslator() {
        return ResponseTranslator.getInstance2();
    }
}
