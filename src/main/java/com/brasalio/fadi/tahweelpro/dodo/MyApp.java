package com.brasalio.fadi.tahweelpro.dodo;

import android.app.Application;

import app.dialogs.ResponseTranslator;

/**
 * The application: sets up the reply translator once per process.
 */
public class MyApp extends Application {

    public static MyApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ResponseTranslator.initialize(this);
    }

    public static ResponseTranslator getTranslator() {
        return ResponseTranslator.getInstance();
    }
}
