/*
 * Decides whether to open UpdateActivity, asking the server at most once per 72 hours and
 * otherwise reusing the last answer. checkForUpdate either replays the cached result from
 * "update_checker_prefs" or calls fetchConfig, whose Retrofit callback passes the config to
 * handleConfig. handleConfig stores the result there and also in "app_update_status", which the
 * static helpers read and clear, then opens the screen when the server version is newer. The
 * "update_shown" flag keeps the cached path from opening the screen more than once per result.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import android.support.annotation.NonNull;

import com.brasalio.fadi.tahweelpro.UpdateActivity;
import com.brasalio.fadi.tahweelpro.dodo.APIinterface;
import com.brasalio.fadi.tahweelpro.dodo.AppConfig;
import com.brasalio.fadi.tahweelpro.dodo.AppConfigResponse;
import network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateChecker {
    
    private final Context appContext;
    private final String currentVersion;
    private final SharedPreferences prefs;

    public UpdateChecker(Context context, String currentVersion) {
        // An application context avoids holding an Activity. Starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, which openUpdateScreen sets.
        this.appContext = context.getApplicationContext();
        this.currentVersion = currentVersion;
        this.prefs = appContext.getSharedPreferences("update_checker_prefs", Context.MODE_PRIVATE);
    }

    public void checkForUpdate() {
        // A missing time reads as 0, so the first call always goes to the server.
        long lastCheckTime = prefs.getLong("last_check_time", 0);
        long currentTime = System.currentTimeMillis();
        
        boolean alreadyShown = prefs.getBoolean("update_shown", false);
        
        long timeDiff = currentTime - lastCheckTime;
        
        Log.d("UpdateChecker", "Last check: " + lastCheckTime + ", now: " + currentTime + ", diff: " + timeDiff);
        Log.d("UpdateChecker", "Already shown: " + alreadyShown);
        
        // 72 hours is 259,200,000 ms, which still fits in an int. last_check_time changes only
        // when a response reaches handleConfig, so after a failed request the next call asks
        // again.
        if (timeDiff < (72*60*60*1000) ) { 
            if (!alreadyShown) {
                boolean hadUpdate = prefs.getBoolean("update_available", false);
                Log.d("UpdateChecker", "Cached update available: " + hadUpdate);
                if (hadUpdate) {
                    markUpdateShown();
                    openUpdateScreen();
                }
            }
        } else {
            Log.d("UpdateChecker", "3 days passed, checking server...");
            // Clears the flag before fetching so that a fresh result can be shown again.
            prefs.edit().putBoolean("update_shown", false).commit();
            fetchConfig();
        }
    }

    private void markUpdateShown() {
        prefs.edit().putBoolean("update_shown", true).commit();
    }

    private void fetchConfig() {
        try {
            APIinterface apiInterface = ApiClient.getClient().create(APIinterface.class);
            Call<AppConfigResponse> call = apiInterface.getAppConfig();
            // enqueue runs the request asynchronously; failures and exceptions are dropped without
            // recording a check time.
            call.enqueue(new Callback<AppConfigResponse>() {
                @Override
                public void onResponse(@NonNull Call<AppConfigResponse> call, @NonNull Response<AppConfigResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        AppConfig config = response.body().data;
                        handleConfig(config);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<AppConfigResponse> call, @NonNull Throwable t) {
                }
            });
        } catch (Exception e) {
        }
    }

    private void handleConfig(AppConfig config) {
        boolean hasUpdate = false;
        String newVersion = "";
        
        // A null config or one without a version counts as no update, with an empty version
        // string.
        if (config != null && config.hasVersion()) {
            newVersion = config.applicationVersion;
            hasUpdate = UpdateActivity.isNewerVersion(newVersion, currentVersion);
        }
        
        Log.d("UpdateChecker", "Server response - new version: " + newVersion + ", update available: " + hasUpdate);
        
        // update_shown is set to hasUpdate because this method opens the screen itself when there
        // is an update, so the cached path must not open it again; commit writes synchronously and
        // its result is logged.
        boolean saved = prefs.edit()
            .putLong("last_check_time", System.currentTimeMillis())
            .putBoolean("update_available", hasUpdate)
            .putString("new_version", newVersion)
            .putBoolean("update_shown", hasUpdate)
            .commit();
        
        Log.d("UpdateChecker", "Preferences saved: " + saved);
        
        saveUpdateStatus(hasUpdate, newVersion);
        
        if (hasUpdate) {
            openUpdateScreen();
        }
    }
    
    /**
     * Resets only the "app_update_status" store; the cached state in "update_checker_prefs" is
     * left as it is.
     */
    public static void clearUpdateStatus(Context context) {
        context.getSharedPreferences("app_update_status", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("has_update", false)
                .putString("new_version", "")
                .commit();
    }
    
    public static boolean hasUpdate(Context context) {
        return context.getSharedPreferences("app_update_status", Context.MODE_PRIVATE)
                .getBoolean("has_update", false);
    }
    
    public static String getSavedVersion(Context context) {
        return context.getSharedPreferences("app_update_status", Context.MODE_PRIVATE)
                .getString("new_version", "");
    }
    
    private void saveUpdateStatus(boolean hasUpdate, String version) {
        android.content.SharedPreferences prefs = appContext.getSharedPreferences("app_update_status", Context.MODE_PRIVATE);
        if (hasUpdate) {
            prefs.edit()
                .putBoolean("has_update", true)
                .putString("new_version", version)
                .commit();
        } else {
            prefs.edit()
                .putBoolean("has_update", false)
                .putString("new_version", "")
                .commit();
        }
    }

    private void openUpdateScreen() {
        Intent intent = new Intent(appContext, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
}
