/*
 * Stores and checks two times in the BackupPrefs preferences: when the last backup was taken and
 * when the last check was made. Days are compared as whole days since the epoch, found by integer
 * division by DAY_IN_MILLIS, so day boundaries fall at UTC midnight rather than local midnight.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

public abstract class BackupTimestamps {

    public static boolean isBackupTakenToday(Context context) {
        long lastBackupTaken = context
                .getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE)
                .getLong("lastBackupTaken", 0L);
        // A missing value reads as 0, which is day zero, so with no recorded backup this returns
        // false.
        return (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS) - (lastBackupTaken / DateUtils.DAY_IN_MILLIS) == 0;
    }

    public static boolean isBackupOverdue(Context context) {
        long lastCheckTaken = context
                .getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE)
                .getLong("lastCheckTaken", System.currentTimeMillis());
        return (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS) - (lastCheckTaken / DateUtils.DAY_IN_MILLIS) > 30;
    }

    public static void recordBackupTime(Context context) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putLong("lastBackupTaken", System.currentTimeMillis());
        editor.apply();
    }

    public static void recordCheckTime(Context context) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putLong("lastCheckTaken", System.currentTimeMillis());
        editor.apply();
    }
}
