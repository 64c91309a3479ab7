package app.qr;

import c1.g_2;
import c1.u_2;
import c1.v_2;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import e2.c_2;
import e2.f_2;

import java.util.Map;

public final class QrCodeWriter implements u_2 {

   private static k1.b_2 renderResult(f_2 code, int width, int height, int quietZone) {
      e2.b_2 input = code.a();
      // The encoder must have produced a matrix before rendering.
      if (input == null) {
         throw new IllegalStateException();
      }
      int inputWidth = input.e();
      int inputHeight = input.d();
      int quietZoneTotal = quietZone << 1;
      int qrWidth = inputWidth + quietZoneTotal;
      int qrHeight = quietZoneTotal + inputHeight;
      int outputWidth = Math.max(width, qrWidth);
      int outputHeight = Math.max(height, qrHeight);
      // The scale is a whole number of pixels per module, and the output is never smaller than the
      // code plus its quiet zone. Example: 29 modules plus a margin of 4 on each side gives 37. A
      // width of 200 gives a scale of 5 and leftPadding (200 - 145) / 2 = 27.
      int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
      // Centering uses the bare code size, so the quiet zone comes out of the leftover space
      // rather than being drawn.
      int leftPadding = (outputWidth - inputWidth * multiple) / 2;
      int outputY = (outputHeight - inputHeight * multiple) / 2;
      k1.b_2 output = new k1.b_2(outputWidth, outputHeight);
      int inputY = 0;
      while (inputY < inputHeight) {
         int outputX = leftPadding;
         int inputX = 0;
         while (inputX < inputWidth) {
            if (input.b(inputX, inputY) == 1) {
               output.n(outputX, outputY, multiple, multiple);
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
   public k1.b_2 a(String contents, c1.a_2 format, int width, int height, Map hints) throws v_2 {
      if (contents.isEmpty()) {
         throw new IllegalArgumentException("Found empty contents");
      } else if (format != c1.a_2.QR_CODE) {
         throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
      } else if (width >= 0 && height >= 0) {
         ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
         int quietZone = 4;
         if (hints != null) {
            // Hint values go through toString, so an enum or its name both work. Unknown names
            // throw from valueOf, and non-numeric margins throw from parseInt.
            if (hints.containsKey(g_2.ERROR_CORRECTION)) {
               errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(g_2.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(g_2.MARGIN)) {
               quietZone = Integer.parseInt(hints.get(g_2.MARGIN).toString());
            }
         }

         f_2 code = c_2.n(contents, errorCorrectionLevel, hints);
         return renderResult(code, width, height, quietZone);
      } else {
         throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
      }
   }
}
