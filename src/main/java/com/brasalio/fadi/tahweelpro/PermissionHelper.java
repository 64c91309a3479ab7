/*
 * Asks an activity for runtime permissions and sorts the answer into callbacks. checkPermissions
 * requests only the permissions not yet granted, all under REQUEST_CODE. The host must pass its
 * onRequestPermissionsResult arguments to handleResult, which calls exactly one of granted,
 * rationale or denied.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

import toast.ToastHelper;

/**
 * Runtime permissions on the support library. The instance asks an activity for a list of
 * permissions and reports the outcome to its callback.
 */
public class PermissionHelper {

    /**
     * Used for every request and for the direct grant in showExplanation.
     */
    public static final int REQUEST_CODE = 100;

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);

        /**
         * Receives the list of permissions that were denied.
         */
        void onPermissionRationale(int requestCode, ArrayList permissions);

        void onPermissionReset(int requestCode);
    }

    private final Activity activity;
    private final PermissionCallback callback;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Keeps the caller's order.
     */
    private ArrayList<String> missing(ArrayList<String> permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }

    /**
     * Returns false when every permission is already granted. Otherwise it asks for the missing
     * ones and returns true; the answer arrives through handleResult.
     */
    public boolean checkPermissions(ArrayList<String> permissions) {
        ArrayList<String> missing = missing(permissions);
        if (missing.isEmpty())
            return false;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return true;
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel arrays from the system.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        // An empty result, as from an interrupted request, is not a grant: denied is then empty,
        // the loop below does nothing, and onPermissionDenied follows.
        if (grantResults.length > 0 && denied.isEmpty()) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        for (String permission : denied) {
            // One denied permission that still allows a rationale is enough. With CALL_PHONE
            // denied once and another permission denied for good, the whole denied list goes to
            // onPermissionRationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                callback.onPermissionRationale(requestCode, denied);
                return;
            }
        }
        callback.onPermissionDenied(requestCode);
    }

    /**
     * Shows the message, then asks again for whatever is still missing.
     */
    public void showExplanation(ArrayList<String> permissions, String message, int duration) {
        ToastHelper.makeText(activity, message, duration).show();
        // When nothing is missing any more no dialog appears, so the grant is reported here
        // directly.
        if (!checkPermissions(permissions))
            callback.onPermissionGranted(REQUEST_CODE);
    }
}
