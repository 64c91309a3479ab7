package network;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.dodo.MyApp;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit with Gson for the app's server. Its address is the setting "server_url" (default
 * preferences), which starts as R.string.server_url. Replies arrive on the main thread.
 */
public abstract class ApiClient {

    public static final String SERVER_URL = "server_url";

    public static String getBaseUrl() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.app)
                .getString(SERVER_URL, MyApp.app.getString(R.string.server_url));
    }

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
