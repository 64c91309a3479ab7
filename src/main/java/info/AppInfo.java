package info;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version text for MainActivity's title: the build number (versionCode from the manifest, read
 * through the PackageManager) placed between the title and the version name.
 */
public abstract class AppInfo {

    public static String getVersionSuffix(Context context) {
        try {
            return " (" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ") v";
        } catch (PackageManager.NameNotFoundException e) {
            return " v";
        }
    }
}
