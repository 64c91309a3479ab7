package app.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the licence and update screens: an AppCompatActivity that reads the app's version name
 * (set in the manifest) from the PackageManager.
 */
public class BaseActivity extends AppCompatActivity {

    public String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
