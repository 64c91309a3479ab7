/*
 * Supplies one device id per install. It checks memory first, then the copies saved in
 * SharedPreferences and in a file in app storage, and only if neither exists does it build a new
 * id hashed from build and display properties. A new id is written to both places, so later calls
 * and later processes read it back instead of hashing again.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.UUID;

public class DeviceIdProvider {
    /**
     * Static, so the id is shared by every instance in the process once any one of them has loaded
     * or built it.
     */
    private static String cachedId;
    private Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    /**
     * Concatenates build fields, the first supported ABI and the screen's width, height and
     * density, then returns the SHA-256 digest as 64 lowercase hex characters.
     */
    private String buildFingerprintId() {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.FINGERPRINT)
               .append(Build.BOARD)
               .append(Build.HARDWARE)
               .append(Build.MANUFACTURER)
               .append(Build.BRAND)
               .append(Build.MODEL)
               .append(Build.DEVICE)
               .append(Build.SUPPORTED_ABIS[0]);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        builder.append(dm.widthPixels)
               .append(dm.heightPixels)
               .append(dm.densityDpi);
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(builder.toString().getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 255 maps a negative byte into 0 to 255, and single digits get a
                // leading zero: -1 becomes ff and 10 becomes 0a.
                String s = Integer.toHexString(b & 255);
                if (s.length() == 1) hex.append('0');
                hex.append(s);
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // If hashing fails, a random UUID is used instead; getDeviceId saves it like any other
            // id, so it stays the same on later calls.
            return UUID.randomUUID().toString();
        }
    }

    private String readStoredId() {
        SharedPreferences prefs = context.getSharedPreferences("device_id_prefs", Context.MODE_PRIVATE);
        // The preference copy wins. The file is read only when that copy is absent, and any read
        // failure yields null, which leads getDeviceId to build a new id.
        String stored = prefs.getString("persistent_device_id", null);
        if (stored != null) return stored;
        try {
            File file = new File(context.getFilesDir(), "device_id.txt");
            if (!file.exists()) return null;
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            raf.close();
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void storeId(String id) {
        context.getSharedPreferences("device_id_prefs", Context.MODE_PRIVATE)
               .edit()
               .putString("persistent_device_id", id)
               .apply();
        try {
            File file = new File(context.getFilesDir(), "device_id.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(id.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDeviceId() {
        if (cachedId != null) return cachedId;
        String stored = readStoredId();
        if (stored != null) {
            cachedId = stored;
            return stored;
        }
        String newId = buildFingerprintId();
        storeId(newId);
        cachedId = newId;
        return newId;
    }
}
