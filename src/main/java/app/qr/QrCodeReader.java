package app.qr;

import c1.c_2;
import c1.h_2;
import c1.m_2;
import c1.o_2;
import c1.q_2;
import c1.r_2;
import c1.s_2;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import java.util.List;
import java.util.Map;

import k1.g_2;

/**
 * Reads a QR code on one of two paths. With the PURE_BARCODE hint it samples the image directly as
 * an axis-aligned grid and reports no result points. Otherwise a detector locates the code first.
 */
public class QrCodeReader implements o_2 {

   private static final s_2[] EMPTY_POINTS = new s_2[0];
   private final Decoder decoder = new Decoder();

   private static k1.b_2 extractPureBits(k1.b_2 image) throws m_2 {
      int[] leftTopBlack = image.j();
      int[] rightBottomBlack = image.f();
      if (leftTopBlack == null || rightBottomBlack == null) {
         throw m_2.a();
      }
      float moduleSize = computeModuleSize(leftTopBlack, image);
      int top = leftTopBlack[1];
      int bottom = rightBottomBlack[1];
      int left = leftTopBlack[0];
      int right = rightBottomBlack[0];
      if (left >= right || top >= bottom) {
         throw m_2.a();
      }
      int height = bottom - top;
      if (height != right - left) {
         // The code is square, so the right edge follows from the height
         right = left + height;
         // The recomputed right edge must still fall inside the image width.
         if (right >= image.k()) {
            throw m_2.a();
         }
      }
      int matrixWidth = Math.round((right - left + 1) / moduleSize);
      int matrixHeight = Math.round((height + 1) / moduleSize);
      if (matrixWidth <= 0 || matrixHeight <= 0) {
         throw m_2.a();
      }
      // A non-square sampling grid is rejected rather than decoded.
      if (matrixHeight != matrixWidth) {
         throw m_2.a();
      }
      // Sample from the middle of each module
      int nudge = (int) (moduleSize / 2.0F);
      int sampleTop = top + nudge;
      int sampleLeft = left + nudge;
      // If the last column's sample would land past the right edge, sampleLeft moves back. It may
      // move by at most nudge, so samples stay inside the first module. Example: moduleSize 4 and
      // left 10, right 93 give 21 modules, nudge 2, sampleLeft 12, and 80 + 12 - 93 = -1, so no
      // shift.
      int overshootRight = (int) ((matrixWidth - 1) * moduleSize) + sampleLeft - right;
      if (overshootRight > 0) {
         if (overshootRight > nudge) {
            throw m_2.a();
         }
         sampleLeft -= overshootRight;
      }
      int overshootBottom = (int) ((matrixHeight - 1) * moduleSize) + sampleTop - bottom;
      if (overshootBottom > 0) {
         if (overshootBottom > nudge) {
            throw m_2.a();
         }
         sampleTop -= overshootBottom;
      }
      k1.b_2 bits = new k1.b_2(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {
         int sampleY = (int) (y * moduleSize) + sampleTop;
         for (int x = 0; x < matrixWidth; x++) {
            if (image.e((int) (x * moduleSize) + sampleLeft, sampleY)) {
               bits.m(x, y);
            }
         }
      }
      return bits;
   }

   // Walks diagonally from the top-left black pixel across the finder pattern, which spans 7 modules
   private static float computeModuleSize(int[] leftTopBlack, k1.b_2 image) throws m_2 {
      int height = image.h();
      int width = image.k();
      int x = leftTopBlack[0];
      boolean inBlack = true;
      int y = leftTopBlack[1];
      int transitions = 0;
      for (; x < width && y < height; x++, y++) {
         if (inBlack != image.e(x, y)) {
            // Starting in black, the fifth colour change falls just past the seven-module pattern,
            // so x - start spans seven modules.
            if (++transitions == 5) {
               break;
            }
            inBlack ^= true;
         }
      }
      // Reaching the image edge before five changes means no usable pattern was crossed.
      if (x == width || y == height) {
         throw m_2.a();
      }
      return (x - leftTopBlack[0]) / 7.0F;
   }

   @Override
   public final q_2 a(c_2 image, Map hints) throws h_2, m_2 {
      k1.e_2 decoderResult;
      s_2[] points;
      // Only the presence of the key matters; its value is never read.
      if (hints != null && hints.containsKey(c1.e_2.PURE_BARCODE)) {
         k1.b_2 bits = extractPureBits(image.a());
         decoderResult = this.decoder.decode(bits, hints);
         points = EMPTY_POINTS;
      } else {
         g_2 detectorResult = (new d2.c_2(image.a())).e(hints);
         decoderResult = this.decoder.decode(detectorResult.a(), hints);
         points = detectorResult.b();
      }

      // On the pure path the points array is empty, so the correction has nothing to move.
      if (decoderResult.d() instanceof QRCodeDecoderMetaData) {
         ((QRCodeDecoderMetaData) decoderResult.d()).applyMirroredCorrection(points);
      }

      q_2 result = new q_2(decoderResult.h(), decoderResult.e(), points, c1.a_2.QR_CODE);
      List byteSegments = decoderResult.a();
      if (byteSegments != null) {
         result.h(r_2.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.b();
      if (ecLevel != null) {
         result.h(r_2.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      // Sequence and parity are reported only when the decoder flags structured append.
      if (decoderResult.i()) {
         result.h(r_2.STRUCTURED_APPEND_SEQUENCE, decoderResult.g());
         result.h(r_2.STRUCTURED_APPEND_PARITY, decoderResult.f());
      }

      return result;
   }

   @Override
   public q_2 b(c_2 image) throws h_2, m_2 {
      // Without hints this always takes the detector path.
      return this.a(image, (Map) null);
   }

   @Override
   public void c() {
   }
}
