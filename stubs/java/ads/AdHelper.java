package ads;

import android.app.Activity;
import android.content.Context;

/**
 * STAND-IN for the ad service, which can't be had here: it loads and shows no ad, and reports the
 * service as not running.
 */
public abstract class AdHelper {

    public static void load(Activity activity) {
    }

    public static void show(Activity activity) {
    }

    public static boolean isServiceEnabled(Context context) {
        return false;
    }
}
