/*
 * Decodes a QR code from a binarized image into a Result with its text, raw bytes, corner points
 * and optional metadata. With the PURE_BARCODE hint, detection is skipped: extractPureBits takes
 * the bounding box of black pixels as the symbol, computeModuleSize estimates one module's pixel
 * size from the top-left finder pattern, and each module centre is copied into a new BitMatrix.
 * Without the hint, a Detector locates the symbol and supplies both the sampled bits and the
 * points. Either matrix goes to the one shared Decoder, and its DecoderResult is copied field by
 * field into the returned Result.
 */
package app.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

public class QrCodeReader implements Reader {

   /**
    * Zero-length array used as the points of a pure-barcode result, since that path locates no
    * corners.
    */
   private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
   /**
    * One Decoder per reader, reused by every decode call.
    */
   private final Decoder decoder = new Decoder();

   /**
    * Assumes the image holds only an upright, unrotated symbol, so the outermost black pixels
    * bound the code itself. Every check that this box cannot be a square grid of whole modules
    * throws NotFoundException.
    */
   private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {
      int[] leftTopBlack = image.getTopLeftOnBit();
      int[] rightBottomBlack = image.getBottomRightOnBit();
      // A blank image has no on bits, so there is nothing to sample.
      if (leftTopBlack == null || rightBottomBlack == null) {
         throw NotFoundException.getNotFoundInstance();
      }
      float moduleSize = computeModuleSize(leftTopBlack, image);
      int top = leftTopBlack[1];
      int bottom = rightBottomBlack[1];
      int left = leftTopBlack[0];
      int right = rightBottomBlack[0];
      if (left >= right || top >= bottom) {
         throw NotFoundException.getNotFoundInstance();
      }
      int height = bottom - top;
      if (height != right - left) {
         // The code is square, so the right edge follows from the height
         right = left + height;
         // The squared-up right edge must still lie inside the image.
         if (right >= image.getWidth()) {
            throw NotFoundException.getNotFoundInstance();
         }
      }
      // Module counts per side, rounded from the inclusive pixel extent. For example, a box 210
      // pixels wide with 10-pixel modules gives 21 modules.
      int matrixWidth = Math.round((right - left + 1) / moduleSize);
      int matrixHeight = Math.round((height + 1) / moduleSize);
      if (matrixWidth <= 0 || matrixHeight <= 0) {
         throw NotFoundException.getNotFoundInstance();
      }
      // A grid that is not square cannot be a QR symbol.
      if (matrixHeight != matrixWidth) {
         throw NotFoundException.getNotFoundInstance();
      }
      // Sample from the middle of each module
      int nudge = (int) (moduleSize / 2.0F);
      int sampleTop = top + nudge;
      int sampleLeft = left + nudge;
      // Fractional module sizes can push the last sampled column past the right edge. A shift of
      // up to half a module is absorbed by moving the grid left; more means the size estimate is
      // off. For example, with moduleSize 10.4, 21 modules, left 0 and right 210, nudge is 5 and
      // the last sample falls at 208 + 5 = 213. The overshoot is 3, so sampleLeft drops from 5 to
      // 2.
      int overshootRight = (int) ((matrixWidth - 1) * moduleSize) + sampleLeft - right;
      if (overshootRight > 0) {
         if (overshootRight > nudge) {
            throw NotFoundException.getNotFoundInstance();
         }
         sampleLeft -= overshootRight;
      }
      // Applies the same correction vertically, against the bottom edge.
      int overshootBottom = (int) ((matrixHeight - 1) * moduleSize) + sampleTop - bottom;
      if (overshootBottom > 0) {
         if (overshootBottom > nudge) {
            throw NotFoundException.getNotFoundInstance();
         }
         sampleTop -= overshootBottom;
      }
      BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {
         // Row y is read at y * moduleSize truncated to whole pixels, plus the centred start.
         // Columns use the same mapping.
         int sampleY = (int) (y * moduleSize) + sampleTop;
         for (int x = 0; x < matrixWidth; x++) {
            if (image.get((int) (x * moduleSize) + sampleLeft, sampleY)) {
               bits.set(x, y);
            }
         }
      }
      return bits;
   }

   // Walks diagonally from the top-left black pixel across the finder pattern, which spans 7 modules
   private static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
      int height = image.getHeight();
      int width = image.getWidth();
      int x = leftTopBlack[0];
      // Starts on the black corner pixel. Each colour change met along the diagonal counts as one
      // transition.
      boolean inBlack = true;
      int y = leftTopBlack[1];
      int transitions = 0;
      for (; x < width && y < height; x++, y++) {
         if (inBlack != image.get(x, y)) {
            // Along the diagonal the finder pattern runs black, white, black, white, black. The
            // fifth change is the step off its last black run, so x then sits just past the
            // pattern's seven modules.
            if (++transitions == 5) {
               break;
            }
            inBlack ^= true;
         }
      }
      // Reaching an image edge before the fifth change means no complete finder pattern was
      // crossed.
      if (x == width || y == height) {
         throw NotFoundException.getNotFoundInstance();
      }
      // Each diagonal step moves one pixel in x, so the x distance divided by 7 gives pixels per
      // module. For example, 70 steps gives 10.0.
      return (x - leftTopBlack[0]) / 7.0F;
   }

   @Override
   public final Result decode(BinaryBitmap image, Map hints) throws NotFoundException, ChecksumException, FormatException {
      DecoderResult decoderResult;
      ResultPoint[] points;
      // Only the presence of the PURE_BARCODE key matters; its value is never read.
      if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         BitMatrix bits = extractPureBits(image.getBlackMatrix());
         decoderResult = this.decoder.decode(bits, hints);
         points = EMPTY_POINTS;
      } else {
         DetectorResult detectorResult = (new Detector(image.getBlackMatrix())).detect(hints);
         decoderResult = this.decoder.decode(detectorResult.getBits(), hints);
         points = detectorResult.getPoints();
      }

      // When the decoder's extra data is mirror metadata, it corrects the point order to match a
      // mirrored reading. On the pure path the array is empty, so there is nothing to adjust.
      if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
         ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
      }

      // Each metadata entry below is added only when the decoder supplied that value.
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
      List byteSegments = decoderResult.getByteSegments();
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      // The sequence number and parity are recorded only for symbols that are part of a
      // structured-append series.
      if (decoderResult.hasStructuredAppend()) {
         result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
         result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
      }

      return result;
   }

   @Override
   public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
      // Passing null hints always takes the detector path.
      return this.decode(image, (Map) null);
   }

   /**
    * This class keeps no per-image state of its own, so reset has nothing to clear.
    */
   @Override
   public void reset() {
   }
}
