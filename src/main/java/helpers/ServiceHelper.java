package helpers;

import android.content.Context;

/**
 * Holds the application context for a service. MyNotificationListenerService builds one in
 * onCreate; nothing else of it is used.
 */
public class ServiceHelper {

    private final Context context;

    public ServiceHelper(Context context) {
        this.context = context;
    }
}
