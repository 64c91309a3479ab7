/*
 * Finds a roughly rectangular black region in a binary image and returns four corner points for
 * it. detect starts from the box set by a constructor and pushes each side outward in turn (right,
 * bottom, left, top) until every side lies on white, then probes short diagonals in from each box
 * corner with findBlackPoint, and computeCorners orders and shifts the hits. Any failure throws
 * NotFoundException rather than returning a partial result.
 */
package app.dratatra;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class QrDetector {

  private final BitMatrix image;
  private final int height;
  private final int width;
  private final int left;
  private final int right;
  private final int top;
  private final int bottom;

  public QrDetector(BitMatrix image) throws NotFoundException {
    // Default start is a 10-pixel box centred on the image; for a 100×80 image halfsize is 5,
    // giving left 45, right 55, top 35, bottom 45.
    this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }

  public QrDetector(BitMatrix image, int initSize, int x, int y)
      throws NotFoundException {
    this.image = image;
    this.height = image.getHeight();
    this.width = image.getWidth();
    // An odd initSize loses a pixel here: initSize 11 still gives halfsize 5.
    int halfsize = initSize / 2;
    this.left = x - halfsize;
    this.right = x + halfsize;
    this.top = y - halfsize;
    this.bottom = y + halfsize;
    // detect reads pixels on the box edges, so the starting box must lie fully inside the image.
    if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  public ResultPoint[] detect() throws NotFoundException {

    int left = this.left;
    int top = this.top;
    int right = this.right;
    int bottom = this.bottom;

    boolean sizeExceeded = false;
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnBorder = false;

    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;

    // Each pass moves all four sides once; another pass runs only if some side grew because it met
    // black, so growth ends after a pass where every side was already white.
    while (aBlackPointFoundOnBorder) {

      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      // Until this side has met black it keeps stepping outward over white columns; after that it
      // steps only while the column holds black and stops on the first all-white column.
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
        rightBorderNotWhite = hasBlackRun(top, bottom, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        } else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }

      // Running into the image edge means the region was not bounded by white, so nothing is
      // returned.
      if (right >= width) {
        sizeExceeded = true;
        break;
      }

      // .....
      // .   .
      // .___.
      boolean bottomBorderNotWhite = true;
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
        bottomBorderNotWhite = hasBlackRun(left, right, bottom, true);
        if (bottomBorderNotWhite) {
          bottom++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        } else if (!atLeastOneBlackPointFoundOnBottom) {
          bottom++;
        }
      }

      if (bottom >= height) {
        sizeExceeded = true;
        break;
      }

      // .....
      // |   .
      // .....
      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        leftBorderNotWhite = hasBlackRun(top, bottom, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        } else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        sizeExceeded = true;
        break;
      }

      // .___.
      // .   .
      // .....
      boolean topBorderNotWhite = true;
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
        topBorderNotWhite = hasBlackRun(left, right, top, true);
        if (topBorderNotWhite) {
          top--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        } else if (!atLeastOneBlackPointFoundOnTop) {
          top--;
        }
      }

      if (top < 0) {
        sizeExceeded = true;
        break;
      }

    }

    if (sizeExceeded) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Width of the final box, used as the longest diagonal probe.
    int maxSize = right - left;

    ResultPoint z = null;
    int d1 = 1;
    // Probes diagonals of growing length d1 across the bottom-left corner, from (left, bottom-d1)
    // to (left+d1, bottom), so the first hit is the black pixel nearest that corner; the next
    // three loops do the same for top-left, top-right and bottom-right.
    while (z == null && d1 < maxSize) {
      z = findBlackPoint(left, bottom - d1, left + d1, bottom);
      d1++;
    }
    if (z == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint t = null;
    int d2 = 1;
    while (t == null && d2 < maxSize) {
      t = findBlackPoint(left, top + d2, left + d2, top);
      d2++;
    }
    if (t == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint x = null;
    int d3 = 1;
    while (x == null && d3 < maxSize) {
      x = findBlackPoint(right, top + d3, right - d3, top);
      d3++;
    }
    if (x == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint y = null;
    int d4 = 1;
    while (y == null && d4 < maxSize) {
      y = findBlackPoint(right, bottom - d4, right - d4, bottom);
      d4++;
    }
    if (y == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    // Arguments go in as bottom-right, bottom-left, top-right, top-left, matching a, b, c, d in
    // computeCorners.
    return computeCorners(y, z, x, t);

  }

  private ResultPoint[] computeCorners(ResultPoint a,
                                       ResultPoint b,
                                       ResultPoint c,
                                       ResultPoint d) {

    float x0 = a.getX();
    float y0 = a.getY();
    float x1 = b.getX();
    float y1 = b.getY();
    float x2 = c.getX();
    float y2 = c.getY();
    float x3 = d.getX();
    float y3 = d.getY();

    // Which half of the image the bottom-right hit a lies in picks the sign of each one-pixel
    // shift.
    float centerX = this.width / 2.0f;

    if (x0 < centerX) {
      // Output order is d, b, c, a, each moved one pixel in x and y; for example a top-left point
      // d at (20, 20) becomes (19, 21).
      return new ResultPoint[]{new ResultPoint(x3 - 1, y3 + 1),
                               new ResultPoint(x1 + 1, y1 + 1),
                               new ResultPoint(x2 - 1, y2 - 1),
                               new ResultPoint(x0 + 1, y0 - 1)};
    }
    else {
      return new ResultPoint[]{new ResultPoint(x3 + 1, y3 + 1),
                               new ResultPoint(x1 + 1, y1 - 1),
                               new ResultPoint(x2 - 1, y2 + 1),
                               new ResultPoint(x0 - 1, y0 - 1)};
    }

  }

  private ResultPoint findBlackPoint(float fromX,
                                     float fromY,
                                     float toX,
                                     float toY) {

    // Samples dist points starting at the start point and never reaching the end point; for d=3
    // the length 4.24 rounds to 4, so steps of 0.75 are taken at i = 0..3, and for d=1 only the
    // start pixel is read.
    int dist = MathUtils.round(MathUtils.distance(fromX, fromY, toX, toY));
    float xStep = (toX - fromX) / dist;
    float yStep = (toY - fromY) / dist;

    for (int i = 0; i < dist; i++) {
      int x = MathUtils.round(fromX + i * xStep);
      int y = MathUtils.round(fromY + i * yStep);
      if (image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }

  /**
   * With horizontal true this scans row fixed, otherwise column fixed, from start to end. Both
   * bounds are inclusive.
   */
  private boolean hasBlackRun(int start, int end, int fixed, boolean horizontal) {
    // Stops at the first black pixel; if start is greater than end nothing is read and false is
    // returned.
    boolean hasBlack = false;
    if (horizontal) {
      for (int i = start; i <= end; i++) {
        if (image.get(i, fixed)) {
          hasBlack = true;
          break;
        }
      }
    } else {
      for (int i = start; i <= end; i++) {
        if (image.get(fixed, i)) {
          hasBlack = true;
          break;
        }
      }
    }
    return hasBlack;
  }

}
