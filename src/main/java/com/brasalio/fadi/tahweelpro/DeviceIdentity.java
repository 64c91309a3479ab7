/*
 * Derives a numeric identity code from the SIM or phone-account identifier and checks it against
 * the value stored in the database under the "identity" setting. getSimSerial picks its source by
 * API level, keeps the digits, combines the two halves arithmetically and prefixes "5". It returns
 * "0" when permission is missing or when anything fails, and on most failures it also shows a
 * warning toast. checkIdentity runs that result through encodeNumber before comparing. The static
 * appContext must be set before any of these calls, because the permission check, system services,
 * database and toasts all use it.
 */
package com.brasalio.fadi.tahweelpro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Iterator;

import com.brasalio.fadi.tahweelpro.PermissionHelper;
import toast.ToastHelper;
import app.dialogs.Base64SwapDecoder;
import app.dialogs.QrCodeUtils;

// Device identification logic.
public abstract class DeviceIdentity {

    public static Context appContext = null;
    /**
     * Shared by the activities: accountedit and accounting check for LOCKED on creation and
     * redirect to CheckDataActivity instead of opening. The value starts as PRODUCTION.
     */
    public static AccessMode mode = AccessMode.PRODUCTION;

    public enum AccessMode {
        TEST,
        PRODUCTION,
        LOCKED
    }


    /**
     * Returns "0" without a toast when READ_PHONE_STATE is missing. Otherwise it returns "5"
     * followed by a code derived from the identifier. Any exception, such as an empty account list
     * or no SIM in slot 0, is caught and turned into "0".
     */
    public static String getSimSerial() {

        try {
            String TAG = "TAHWEEL TAG";
            String serialNumber = null;

            boolean hasPermission = PermissionHelper
                    .checkPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;

            if (!hasPermission) {
                return "0";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TelecomManager tm = (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);

                // On Q and later only the first call-capable phone account is read. If there are
                // no accounts, it.next() throws, and the catch block returns "0".
                Iterator<PhoneAccountHandle> it = tm.getCallCapablePhoneAccounts().listIterator();

                String id = it.next().getId();
                Log.d(TAG, "NEW: " + id);

                // Only IDs longer than 19 characters are used
                String temp = null;
                // An id of 19 characters or fewer leaves serialNumber null, which leads to the
                // warning toast and "0".
                if (id.length() > 19) {
                    temp = id.substring(0, 19);
                    temp = AppPrefs.extractDigits(temp);
                }
                serialNumber = temp;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                SubscriptionManager sm = (SubscriptionManager) appContext
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                // Only slot 0 is used. If no subscription is active there, sim is null, getIccId
                // throws, and the result is "0".
                SubscriptionInfo sim = sm.getActiveSubscriptionInfoForSimSlotIndex(0);
                sm.getActiveSubscriptionInfoForSimSlotIndex(1);

                String id = AppPrefs.extractDigits(sim.getIccId());
                Log.d(TAG, "OLD: " + id);
                serialNumber = id;

            } else {
                TelephonyManager tm = (TelephonyManager) appContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                serialNumber = AppPrefs.extractDigits(tm.getSimSerialNumber());
            }

            // Null → fallback
            if (serialNumber == null) {
                showIdentityWarning();
                return "0";
            }

            // Keep only digits and dots
            String numberOnly = serialNumber.replaceAll("[^\\d.]", "");

            // Get two halves
            String first = numberOnly.substring(0, numberOnly.length() / 2);

            // The part that parses as an Integer picks the int path; otherwise the Long path is
            // used. The right half starts one past the midpoint, so the middle character is
            // skipped. For "12345678": left is 1234 and right is "678". Then 1234*3 + 678/2 =
            // 4041, and 4041/3 = 1347, which formats as "0000001347".
            String result;
            if (AppPrefs.isInteger(first)) {
                Integer left = Integer.valueOf(numberOnly.substring(0, numberOnly.length() / 2));
                Integer right = Integer.valueOf(numberOnly.substring((numberOnly.length() / 2) + 1));
                result = String.format("%010d", (Integer)Math.abs((left * 3 + (right / 2)) / 3));
            } else {
                Long left = Long.valueOf(numberOnly.substring(0, numberOnly.length() / 2));
                Long right = Long.valueOf(numberOnly.substring((numberOnly.length() / 2) + 1));
                result = String.format("%010d", (Long)Math.abs((left * 3 + (right / 2)) / 3));
            }

            String p4 = AppPrefs.extractDigits(result);
            // A result that reduces to "0" is treated like a missing serial.
            if (p4.equals("0")) {
                showIdentityWarning();
                return "0";
            }

            return AppPrefs.extractDigits("5" + p4);

        } catch (Exception ex) {
            try {
                showIdentityWarning();
            } catch (Exception nested) {
                // fallback silently
            }
            return "0";
        }
    }

    // Pad a string with leading spaces to the given total width.
    private static String padLeft(String s, int width) {
        return String.format("%1$" + width + "s", s);
    }

    /**
     * Works on the digits of paramS as a double. For "1000": 1000/250 + 1000%5 = 4, then 4/5 =
     * 0.8, then 0.8*6 = 4.8. The "##.#" format gives "4.8", which becomes "48" and is then
     * left-padded to width 8.
     */
    public static String encodeNumber(String paramS) {
        double wNumber = Double.parseDouble(AppPrefs.extractDigits(paramS));
        double p1 = (wNumber / 250.0) + (wNumber % 5.0);
        double p2 = p1 / 5.0;
        double p3 = p2 * 6.0;
        String p4 = new DecimalFormat("##.#").format(p3);
        // Strips the decimal point, exponent marker and both Latin and Arabic decimal and grouping
        // separators, so the digits do not depend on the device locale.
        p4 = p4.replace(".", "")
                .replace("E", "")
                .replace("٫", "")
                .replace(",", "")
                .replace("٬", "");
        p4 = padLeft(p4, 8);
        return AppPrefs.extractDigits(p4);
    }

    /**
     * The fingerprint is always 9 characters ("35" plus seven single digits), so padding to 8 adds
     * nothing. The result is 10 characters starting with "535".
     */
    public static String getDeviceId() {
        String d = buildDeviceFingerprint();
        d = padLeft(d, 8);
        Log.d("TAHWEEL TAG", "getDeviceID 5" + d);
        return "5" + d;
    }


    private static String buildDeviceFingerprint() {
        return "35"
                + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10);
    }

    /**
     * Any "0" from getSimSerial, whether from missing permission or a failure, yields false before
     * the stored code is consulted. Calling this can show a toast through getSimSerial.
     */
    public static Boolean checkIdentity(){
        String wIdentityCode = TahweelDatabase.getInstance(appContext).getSettingValue("identity");
        String wPrepCode = DeviceIdentity.encodeNumber(DeviceIdentity.getSimSerial());
        if (wPrepCode.equals("0")){
            return false;
        }
        else {
            return QrCodeUtils.areSumsEqual(wIdentityCode, wPrepCode);
        }
    }

    /**
     * From TIRAMISU on, a different note resource is shown. The resource text is passed through
     * Base64SwapDecoder.decodeText before display.
     */
    private static void showIdentityWarning() {
        int messageResId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? R.string.android_version_note
                : R.string.text_sim_note;

        ToastHelper.error(
                appContext,
                Base64SwapDecoder.decodeText(appContext.getResources().getString(messageResId)),
                Toast.LENGTH_SHORT
        ).show();
    }


}
