package tags;

import android.content.Context;

/**
 * The app's label as the launcher shows it (android:label of the application), e.g. appended to
 * fast's renew button text.
 */
public abstract class AppTag {

    public static String get(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
