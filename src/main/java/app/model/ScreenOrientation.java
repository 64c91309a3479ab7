package app.model;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Abstract and holding only a static helper, so it is not instantiated.
 */
public abstract class ScreenOrientation {
    // use this to force portrait orientation for activity
    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
