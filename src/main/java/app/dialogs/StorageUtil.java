/*
 * Keeps app flags and an event counter in the private "appPreferences" store, and mirrors the
 * counter into two files on external storage, each holding the value XORed with a fixed constant
 * and written as hex text. syncEventCount reads the preference and both files through
 * syncStoredValue, reconciles them, then writes the result back to all three. storeDeviceKey and
 * verifyDeviceKey form a pair over TahweelDatabase settings: the first saves a transformed number,
 * the second checks it against the "identity" setting.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class StorageUtil {

    /**
     * Both directories are at the root of external storage, outside the app's private storage, so
     * clearing the app's preferences does not remove these files.
     */
    static final String appDirectory = Environment.getExternalStorageDirectory() + "/tahweelpro/";
    static final String audiobookDirectory = Environment.getExternalStorageDirectory() + "/Audiobooks/";

    /**
     * Returns the decoded value when the file exists, so text "38eb1e14" decodes to 5; otherwise
     * it creates the file holding defaultValue and returns 0, as it also does after a read error.
     * The parameter appDirectory shadows the static field of the same name.
     */
    public static int syncStoredValue(int defaultValue, String appDirectory, String fileName) {
        File directory = new File(appDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File storedFile = new File(directory, fileName);

        if (storedFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(storedFile);
                byte[] buffer = new byte[(int) storedFile.length()];
                fis.read(buffer);
                fis.close();
                String value = new String(buffer, StandardCharsets.UTF_8);
                return Integer.parseInt(value, 16) ^ 0x38eb1e11;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(storedFile);
                fos.write(Integer.toHexString(defaultValue ^ 0x38eb1e11).getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0; // the file was just created or could not be read
    }

    public static int getEventCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        return pref.getInt("eventC", 0);
    }

    public static boolean isEventAlertShown(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        // Defaults to true until setEventAlertShown stores a value.
        return sharedPrefs.getBoolean("showEventAlert", true);
    }

    public static boolean isSetupPageShown(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("setupPageShown", false);
    }


// ✅ Try to show only if the total number of shown is less than 5
    public static Boolean shouldShowBalanceNote(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        int shownCount = pref.getInt("balanceNoteCount", 0);
        if (shownCount < 5) {
            // Each true result also raises the stored count, so only the first five calls return
            // true.
            pref.edit().putInt("balanceNoteCount", shownCount + 1).apply();
            return true;
        }
        return false;
    }

    /**
     * On first run the files do not exist yet, so syncStoredValue writes setCount into them and
     * returns 0, leaving setCount as the maximum.
     */
    public static int syncEventCount(Integer setCount, Context context) {
        int currentCount = getEventCount(context);
        int metaCount = syncStoredValue(setCount, appDirectory, "meta");
        int audiobookCount = syncStoredValue(setCount, audiobookDirectory, "audiobook");

        int maxCount = Math.max(setCount, Math.max(currentCount, Math.max(metaCount, audiobookCount)));

        // If any stored copy is above setCount, the result becomes 1500 instead of the maximum;
        // setCount 10 with a stored 12 yields 1500, while setCount 20 with a stored 12 yields 20.
        if (setCount < currentCount || setCount < metaCount || setCount < audiobookCount) {
            maxCount = 1500;
        }

        // حفظ النتيجة في الإعدادات والملفين
        setEventCount(context, maxCount);
        // Both files are rewritten even when syncStoredValue has just created them, so all three
        // copies end up equal.
        writeStoredValue(maxCount, appDirectory, "meta");
        writeStoredValue(maxCount, audiobookDirectory, "audiobook");

        return maxCount;
    }
    private static void writeStoredValue(int value, String folderPath, String fileName) {
        File dir = new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try {
            // Same encoding that syncStoredValue decodes: 5 becomes "38eb1e14".
            int obfuscated = value ^ 0x38eb1e11;
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(Integer.toHexString(obfuscated).getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void setEventCount(Context context, int count) {
        SharedPreferences pref = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        pref.edit().putInt("eventC", count).apply();

    }

    public static void markSetupPageShown(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("setupPageShown", true).apply();
    }

    public static void setEventAlertShown(Context context, boolean shown) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("showEventAlert", shown).apply();
    }
    public static void storeDeviceKey(String msg, Context context) {

        TahweelDatabase db = TahweelDatabase.getInstance(context);

        // msg must be a decimal long or Long.parseLong throws; the XORed number is kept in base 36
        // under the setting "dispalysize".
        long decoded = Long.parseLong(msg) ^ 0x20B5F7BCL;
        String stored = Long.toString(decoded, 36);
        db.setSetting("dispalysize", stored);

    }
    public static boolean verifyDeviceKey(Context context) {
        try {
            TahweelDatabase db = TahweelDatabase.getInstance(context);
            String saved = db.getSettingValue("dispalysize");
            if (saved == null || saved.isEmpty()) return false;

            // Reverses storeDeviceKey and compares the decimal result with the "identity" setting;
            // a missing identity or an unparsable saved value throws and ends in the catch, giving
            // false.
            if (db.getSettingValue("identity").equals(Long.toString(Long.parseLong(saved, 36) ^ 0x20B5F7BCL))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
