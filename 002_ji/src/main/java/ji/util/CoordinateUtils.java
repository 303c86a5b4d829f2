package ji.util;

import java.awt.Dimension;

import ji.image.jiImageHeaderInterface;

/**
 * A set of methods to help with coordinate conversion
 */
public class CoordinateUtils {

  public static Dimension getSizeInPixelsNormalizedByResolution(jiImageHeaderInterface jihi) {
    return getSizeInPixelsNormalizedByResolution(
        jihi.getWidth(), jihi.getHeight(), jihi.getXResolution(), jihi.getYResolution());
  }

  /**
   * The axis with the lower resolution is scaled up to match the higher one. Example: 100x100 at
   * 200x100 dpi gives 100x200. A zero resolution on the scaled axis gives 0 for that side instead
   * of dividing by zero.
   */
  public static Dimension getSizeInPixelsNormalizedByResolution(int width, int height, double xPixelsPerInch, double yPixelsPerInch) {

    // Resolution is normalized using the largest resolution
    // (ie. we enlarge the space whose resolution is smallest).

    int normalizedWidth = width;
    if (yPixelsPerInch > xPixelsPerInch) {
      normalizedWidth = (xPixelsPerInch == 0 ? 0 : (int)((normalizedWidth * yPixelsPerInch) / xPixelsPerInch));
    }

    int normalizedHeight = height;
    if (xPixelsPerInch > yPixelsPerInch) {
      normalizedHeight = (yPixelsPerInch == 0 ? 0 : (int)((normalizedHeight * xPixelsPerInch) / yPixelsPerInch));
    }

    return new Dimension(normalizedWidth, normalizedHeight);
  }
}
