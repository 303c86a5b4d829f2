package com.bridalix.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes 8-bit grayscale (PNG color type 0) and converts colored pixels to luminance.
 */
public class GrayScaleEncoder extends Encoder {

  protected int getBytesPerSample() {
    return 1;
  }

  GrayScaleEncoder(int compressionLevel) {
    super(compressionLevel);
    colorType = 0;
  }

  public void setDimensions(int width, int height) {
    // Reset first so repeated calls replace the header instead of appending to it.
    headerChunk.reset();
    try {
      // DataOutputStream writes width and height as 4-byte big-endian values, as IHDR requires.
      DataOutputStream out = new DataOutputStream(headerChunk);
      out.write("IHDR".getBytes());
      out.writeInt(width);
      out.writeInt(height);
      out.write(8 *  getBytesPerSample()); // bit depth
      out.write(colorType);
      out.write(0); // compression=deflate
      out.write(0); // filter	
      out.write(0); // no interlace
    } catch (IOException e) {
    }
  }

  public void setPixels(int ax, int ay, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
    if (model == null || pixels == null) {
      return;
    }
    // With a non-indexed model, the bytes are taken as gray levels and written unchanged after a
    // zero filter byte per row.
    if (!(model instanceof IndexColorModel) &&  getBytesPerSample() == 1) {
      try {
        for (int y = 0; y < h; y++) {
          deflaterOut.write(0);
          deflaterOut.write(pixels, off + y * scansize, w* getBytesPerSample());
        }
      } catch (IOException e) {
      }
      return;
    }
    // The buffer is reused across calls and only grows. It holds one filter byte plus w
    // samples.
    if (pngPixels == null || pngPixels.length <  w * getBytesPerSample() + 1) {
      pngPixels = new byte[w* getBytesPerSample() + 1]; // we add one to prepend the
      // filter-type byte to each scanline
    }
    int r, g, b;
    int pixpos = 0;
    int pos;
    for (int y = 0; y < h; y++) {
      pngPixels[0] = (byte) (0); // prepend a filter-type byte to each
      // scanline (0=none)
      pos = 1;
      pixpos = off + y * scansize;
      for (int x = 0; x < w; x++) {
        r = model.getRed(pixels[pixpos]);
        g = model.getGreen(pixels[pixpos]);
        b = model.getBlue(pixels[pixpos]);
        // Equal channels are copied to avoid float error. Other colors use 0.30/0.59/0.11 weights,
        // truncated by the cast; for example, red 255 alone gives 76.
        if ((r == g) && (r == b)) {
          pngPixels[pos] = (byte) r;
        } else {
          pngPixels[pos] = (byte) (r * 0.30 + g * 0.59 + b * 0.11);
        }
        pos+= getBytesPerSample();
        pixpos++;
      }
      try {
        deflaterOut.write(pngPixels, 0, w* getBytesPerSample() + 1);
      } catch (IOException e) {
      }
    }
  }

  public void setPixels(int ax, int ay, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
    if (model == null || pixels == null) {
      return;
    }
    int r, g, b;
    int pixpos = 0;
    int pos;
    // Checked once per call rather than per pixel. Non-indexed ints are read as packed 0xRRGGBB,
    // and the model is ignored for those.
    boolean isindex = model instanceof IndexColorModel;
    if (pngPixels == null || pngPixels.length <  w * getBytesPerSample() + 1) {
      pngPixels = new byte[w* getBytesPerSample() + 1]; // we add one to prepend the
      // filter-type byte to each scanline
    }
    for (int y = 0; y < h; y++) {
      pngPixels[0] = (byte) (0); // prepend a filter-type byte to each
      // scanline (0=none)
      pos = 1;
      pixpos = off + y * scansize;
      for (int x = 0; x < w; x++) {
        if (isindex) {
          r = model.getRed(pixels[pixpos]);
          g = model.getGreen(pixels[pixpos]);
          b = model.getBlue(pixels[pixpos]);
        } else {
          r = (pixels[pixpos] >> 16) & 0xff;
          g = (pixels[pixpos] >> 8) & 0xff;
          b = (pixels[pixpos] & 0xff);
        }
        if ((r == g) && (r == b)) {
          pngPixels[pos] = (byte) r;
        } else {
          pngPixels[pos] = (byte) (r * 0.30 + g * 0.59 + b * 0.11);
        }        
        pos += getBytesPerSample();
        pixpos++;
      }
      try {
        deflaterOut.write(pngPixels, 0, w* getBytesPerSample() + 1);
      } catch (IOException e) {
      }
    }
  }
}
