package app.dialogs;

import android.graphics.Bitmap;

import c1.g_2;

import codes.CodeParser;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class QrCodeUtils {
    /**
     * Builds a 500×500 QR code in UTF-8 with margin 1 and error correction level L, the lowest.
     * Returns null if anything throws.
     */
    public static Bitmap createQrBitmap(String str) {
        try {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            c1.l_2 writer = new c1.l_2();
            Map<g_2, Object> hints = new EnumMap<g_2, Object>(g_2.class);
            hints.put(g_2.CHARACTER_SET, "UTF-8");
            hints.put(g_2.MARGIN, 1);
            hints.put(g_2.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            k1.b_2 result = writer.a(
                    str,
                    c1.a_2.QR_CODE,
                    500,
                    500,
                    hints);
            return new m2.b_2().a(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns TRUE only when both strings parse and their element sums are equal. Any exception,
     * including one from parsing, gives FALSE.
     */
    public static Boolean areSumsEqual(String qrCode1, String qrCode2) {
        try {
            int scannedCode1Sum = 0;
            int scannedCode2Sum = 0;
            int[] scannedCode1Array = CodeParser.toIntArray(qrCode1);
            int[] scannedCode2Array = CodeParser.toIntArray(qrCode2);

            // Calculate sums
            for (int i : scannedCode1Array) {
                scannedCode1Sum += i;
            }
            for (int i : scannedCode2Array) {
                scannedCode2Sum += i;
            }
            // Index 0 is the only valid one, so this throws unless both sums are equal
            List<Integer> qrListOfOneDigit = new ArrayList<>();
            qrListOfOneDigit.add(scannedCode1Sum);
            // Example: sums 12 and 12 give index 0 and pass; 12 and 13 give index 1 and throw. The
            // sums are ints and wrap on overflow.
            qrListOfOneDigit.get((int) (scannedCode2Sum - scannedCode1Sum));
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }


}
