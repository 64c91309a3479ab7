/*
 * Draws text as a QR code bitmap with ZXing, and compares two codes by the sums of the integers
 * CodeParser.toIntArray reads from them. Both methods turn any exception into a failure value,
 * null or FALSE, instead of throwing.
 */
package app.dialogs;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import codes.CodeParser;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class QrCodeUtils {
    public static Bitmap createQrBitmap(String str) {
        try {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            MultiFormatWriter writer = new MultiFormatWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            // Encodes as UTF-8 with a one-module quiet zone and the lowest error correction level,
            // L, into a 500 by 500 matrix; BarcodeEncoder then turns the set modules into a
            // bitmap.
            BitMatrix result = writer.encode(
                    str,
                    BarcodeFormat.QR_CODE,
                    500,
                    500,
                    hints);
            return new BarcodeEncoder().createBitmap(result);
        } catch (Exception e) {
            return null;
        }
    }

    public static Boolean areSumsEqual(String qrCode1, String qrCode2) {
        try {
            int scannedCode1Sum = 0;
            int scannedCode2Sum = 0;
            // A parse failure on either string also ends in FALSE through the catch.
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
            // With sums 12 and 12 this reads index 0 and returns TRUE. With 12 and 15 it reads
            // index 3, and with 15 and 12 it reads index -3; both throw, giving FALSE.
            qrListOfOneDigit.get((int) (scannedCode2Sum - scannedCode1Sum));
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }


}
