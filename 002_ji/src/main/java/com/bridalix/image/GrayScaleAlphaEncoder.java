/*
 * Converts pixels to a gray level plus an alpha value and streams each row, led by a zero filter
 * byte, into the inherited deflaterOut. Byte pixels are first expanded to ARGB through their color
 * model and then go down the int path, which computes gray from the RGB bits and takes alpha from
 * the top byte, unless the gray equals the level set by setTransparentColor, in which case alpha
 * is 0.
 */
package com.bridalix.image;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.io.IOException;

public class GrayScaleAlphaEncoder extends GrayScaleEncoder {
  /**
   * Gray level from 0 to 255 whose pixels get alpha 0; null turns the check off.
   */
  private Integer transparentGray;

  GrayScaleAlphaEncoder(int compressionLevel) {
    super(compressionLevel);
    colorType = 4;
  }

  protected int getBytesPerSample() {
    return 2;
  }

  public void setPixels(int ax, int ay, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
    if (model == null || pixels == null)
      return;
    int[] ipixels = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++)
      ipixels[i] = model.getRGB(pixels[i] & 0xff);
    setPixels(ax, ay, w, h, model, ipixels, off, scansize);
  }

  public void setPixels(int ax, int ay, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
    int r, g, b, a;
    int pixpos = 0;
    int pos;
    if (model == null || pixels == null)
      return;
    // The buffer holds one filter byte plus four bytes per pixel, and it only grows.
    if (pngPixels == null || pngPixels.length < 4 * w + 1) {
      pngPixels = new byte[4 * w + 1]; // we add one to prepend the
      // filter-type byte to each scanline
    }
    for (int y = 0; y < h; y++) {
      pngPixels[0] = (byte) (0); // prepend a filter-type byte to each
      // scanline (0=none)
      pos = 1;
      pixpos = off + y * scansize;
      for (int x = 0; x < w; x++) {
        r = (pixels[pixpos] >> 16) & 0xff;
        g = (pixels[pixpos] >> 8) & 0xff;
        b = (pixels[pixpos] & 0xff);
        if ((r == g) && (r == b)) {
          pngPixels[pos] = (byte) r;
        } else {
          // Example: r=200, g=100, b=50 gives 60+59+5.5=124.5, which truncates to 124.
          pngPixels[pos] = (byte) (r * 0.30 + g * 0.59 + b * 0.11);
        }
        // The byte is masked because Java bytes are signed, so gray 200 is stored as -56.
        if (transparentGray != null && (pngPixels[pos] & 0xff) == transparentGray.intValue())
          a = 0;
        else
          a = (pixels[pixpos] >> 24) & 0xff;
        pngPixels[pos + 2] = (byte) (a % 256); // store alpha channel in
        // little-endian format
        pngPixels[pos + 3] = (byte) (a / 256);
        pos += 4;
        pixpos++;
      }
      try {
        deflaterOut.write(pngPixels, 0, 4 * w + 1);
      } catch (IOException e) {
      }
    }
  }

  public void setTransparentColor(Color c) {
    if (c == null) {
      transparentGray = null;
    } else {
      int r, g, b;
      r = c.getRed();
      g = c.getGreen();
      b = c.getBlue();
      if ((r == g) && (g == b)) {
        transparentGray = c.getRed();
      } else {
        transparentGray = (int) (r * 0.30 + g * 0.59 + b * 0.11);
      }
    }
  }

}
