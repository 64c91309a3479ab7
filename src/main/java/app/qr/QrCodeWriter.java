/*
 * Encodes text as a QR code and scales it into a BitMatrix at least as large as requested. encode
 * validates the arguments and reads the error-correction level and margin from optional hints,
 * defaulting to level L and a 4-module margin. Encoder then builds the module matrix, and
 * renderResult enlarges each dark module by a whole-number factor and centres the result.
 */
package app.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {

   /**
    * The scale factor is the largest integer at which the code plus its quiet zone fits both
    * dimensions. For example, a 21-module code with margin 4 is 29 modules wide, so a 200x200
    * request gives a multiple of 6 and leftPadding (200 - 126) / 2 = 37.
    */
   private static BitMatrix renderResult(QRCode code, int width, int height, int quietZone) {
      ByteMatrix input = code.getMatrix();
      if (input == null) {
         throw new IllegalStateException();
      }
      int inputWidth = input.getWidth();
      int inputHeight = input.getHeight();
      int quietZoneTotal = quietZone << 1;
      int qrWidth = inputWidth + quietZoneTotal;
      int qrHeight = quietZoneTotal + inputHeight;
      // A request smaller than the code plus its margin is widened to that minimum, so the
      // multiple is at least 1.
      int outputWidth = Math.max(width, qrWidth);
      int outputHeight = Math.max(height, qrHeight);
      int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
      // Padding is computed from the code alone, so the quiet zone and any leftover space are
      // split evenly on both sides.
      int leftPadding = (outputWidth - inputWidth * multiple) / 2;
      int outputY = (outputHeight - inputHeight * multiple) / 2;
      BitMatrix output = new BitMatrix(outputWidth, outputHeight);
      int inputY = 0;
      while (inputY < inputHeight) {
         int outputX = leftPadding;
         int inputX = 0;
         while (inputX < inputWidth) {
            // Only cells equal to 1 are drawn; all other cells stay light.
            if (input.get(inputX, inputY) == 1) {
               output.setRegion(outputX, outputY, multiple, multiple);
            }
            inputX++;
            outputX += multiple;
         }
         inputY++;
         outputY += multiple;
      }
      return output;
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
      // Equivalent to passing no hints: level L and a 4-module margin.
      return encode(contents, format, width, height, null);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
      // Contents must be non-empty and the format must be QR_CODE. Negative dimensions are
      // rejected, while zero is allowed and yields the minimum size.
      if (contents.isEmpty()) {
         throw new IllegalArgumentException("Found empty contents");
      } else if (format != BarcodeFormat.QR_CODE) {
         throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
      } else if (width >= 0 && height >= 0) {
         ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
         int quietZone = 4;
         if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
               // The hint is matched by its string form, so either an ErrorCorrectionLevel or its
               // name is accepted. An unknown name makes valueOf throw IllegalArgumentException.
               errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(EncodeHintType.MARGIN)) {
               // The margin is parsed from the value's string form; non-numeric text throws
               // NumberFormatException.
               quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
         }

         // The full hints map is passed on to the encoder as well.
         QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
         return renderResult(code, width, height, quietZone);
      } else {
         throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
      }
   }
}
