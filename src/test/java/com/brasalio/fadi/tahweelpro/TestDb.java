package com.brasalio.fadi.tahweelpro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import server.StubServer;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import network.ApiClient;

/**
 * Test set-up: a fresh database in the app folder, as on a first start, and the host's phone.
 */
public final class TestDb {

    public static TahweelDatabase fresh() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "tahweelpro");
        dir.mkdirs();
        AppPrefs.appFolder = dir.getPath();
        AppPrefs.schemaPending = true;
        AppPrefs.items = new ArrayList();
        Field instance = TahweelDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        installProviders();
        TahweelDatabase database = TahweelDatabase.getInstance(app);
        AppPrefs.items = database.getSettings();
        return database;
    }

    /** Grants every permission the manifest asks for, as a user who said yes. */
    public static void grantAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Creates the content providers the manifest declares, as Android does at start. */
    public static void installProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.brasalio.fadi.tahweelpro.com.squareup.picasso");
    }

    /** Starts the server stand-in on a free local port over the given data folder and points the app at it. */
    public static HttpServer server(Path data) throws Exception {
        HttpServer server = StubServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiClient.SERVER_URL, "http://localhost:" + server.getAddress().getPort() + "/").apply();
        return server;
    }

    public static HttpServer server() throws Exception {
        return server(Paths.get("stubs/server/data"));
    }

    /** Registers call-capable SIM accounts, the first with the given id. */
    public static void addSims(String... ids) {
        Context app = RuntimeEnvironment.getApplication();
        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        for (String id : ids) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), id);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM")
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).setIsEnabled(true).build());
        }
    }
}
