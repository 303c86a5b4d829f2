/*
 * Builds an indexed image whose palette entries carry transparency by keeping tRNS buffers that
 * mirror the palette buffers of IndexedEncoder. encode resets both tRNS buffers to their type tag
 * before delegating, so no entries carry over between images. Byte pixels from an IndexColorModel
 * copy the model's palette and alphas once and then write the indices unchanged. Int pixels grow
 * the palette as new colors appear when indexedColorMode is 2 or 0, and go through setPixel when
 * it is 1 or 0. writeChunks then emits either the direct pair of palette and tRNS or the converted
 * pair.
 */
package com.bridalix.image;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IndexedAlphaEncoder extends IndexedEncoder {
  /**
   * Pairs with paletteChunk, and trnsChunk_converted pairs with paletteChunk_converted.
   */
  protected ByteArrayOutputStream trnsChunk = new ByteArrayOutputStream();
  protected ByteArrayOutputStream trnsChunk_converted = new ByteArrayOutputStream();
  /**
   * Set once the tRNS data for the current image has been started, so the leading entry is written
   * only once.
   */
  private boolean transparency_set;
  private Color transparentColor;

  IndexedAlphaEncoder(int compressionLevel) {
    super(compressionLevel);
    colorType = 5;
  }

  synchronized void encode(Image image, DataOutputStream out) throws IOException {
    trnsChunk.reset();
    trnsChunk.write("tRNS".getBytes());
    trnsChunk_converted.reset();
    trnsChunk_converted.write("tRNS".getBytes());
    transparency_set = false;
    super.encode(image, out);
  }

  protected void readAlpha(IndexColorModel model) throws IOException {
    byte[] value;
    trnsChunk.reset();
    trnsChunk.write("tRNS".getBytes());
    trnsChunk_converted.reset();
    trnsChunk_converted.write("tRNS".getBytes());
    value = new byte[model.getMapSize()];
    model.getAlphas(value);
    for (byte v:value) {
      trnsChunk.write(v);
    }
    transparency_set = true;
  }

  /**
   * tRNS goes after the palette it describes and before the image data, as PNG requires.
   */
  protected void writeChunks(DataOutputStream out) throws IOException {
    writeChunk(headerChunk, out);
    if (!encode_converted) {
      writeChunk(paletteChunk, out);
      writeChunk(trnsChunk, out);
    } else {
      writeChunk(paletteChunk_converted, out);
      writeChunk(trnsChunk_converted, out);
    }
    writeChunk(idatChunk, out);
  }

  public void setDimensions(int width, int height) {
    headerChunk.reset();
    try {
      DataOutputStream out = new DataOutputStream(headerChunk);
      out.write("IHDR".getBytes());
      out.writeInt(width);
      out.writeInt(height);
      out.write(8); // bit depth
      out.write(3); // color type: indexed
      out.write(0); // compression=deflate
      out.write(0); // filter
      out.write(0); // no interlace
    } catch (IOException e) {
    }
  }

  public void setPixels(int ax, int ay, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
    if (model == null || pixels == null) {
      return;
    }
    int a;
    int pixpos = 0;

    if (!palette_set && (indexedColorMode == 1 || indexedColorMode == 0)) {
      initPalette();
      palette_set = true;
    }

    if (!transparency_set) {
      // Entry 0 of the converted table is fully transparent, so the converted path maps pixels
      // with alpha 0, or with the transparent RGB, to index 0.
      trnsChunk_converted.write(0);
      transparency_set = true;
    }

    int tr = -1;
    if(transparentColor == null){
      tr = 0;
    }else{
      tr = transparentColor.getRGB() & 0xffffff;
    }
    
    // Each palette entry adds three bytes after the first four. For example, 13 bytes give
    // palette_count 9, so the next new color gets index 9/3=3.
    palette_count = paletteChunk.size() - 4;
    for (int y = 0; y < h; y++) {
      // Each row starts with filter byte 0 in both buffers, and cur_pixel keeps counting across
      // calls.
      pngPixels_converted[cur_pixel] = 0;
      pngPixels[cur_pixel] = 0;
      cur_pixel++;
      pixpos = off + y * scansize;
      for (int x = 0; x < w; x++) {
        if (indexedColorMode == 1 || indexedColorMode == 0) {
          a = model.getAlpha(pixels[pixpos]);
          if (a == 0) {
            pngPixels_converted[cur_pixel] = 0;
          } else if(transparentColor != null && ((model.getRGB(pixels[pixpos]) & 0xffffff) == (transparentColor.getRGB() & 0xffffff))) {
            pngPixels_converted[cur_pixel] = 0;
          } else {
            setPixel(pixels[pixpos]);
          }
        }

        if (indexedColorMode == 2 || indexedColorMode == 0) {
          int pos = paletteMap.get(pixels[pixpos]);
          // 768 bytes is 256 entries of three bytes each. Once the palette is full, new colors
          // fall through to index 0.
          if (pos == -1 && palette_count < 768) {
            int rgb = model.getRGB(pixels[pixpos]);
            paletteChunk.write(((byte) (rgb >> 16) & 0xff));
            paletteChunk.write(((byte) (rgb >> 8) & 0xff));
            paletteChunk.write(((byte) (rgb >> 0) & 0xff));
            // transparentColor
            if(transparentColor != null && (rgb & 0xffffff) == tr){
              trnsChunk.write(0);
            }else{
              trnsChunk.write((byte) (model.getAlpha(pixels[pixpos])));
            }            
            pos = palette_count / 3;
            paletteMap.put(pixels[pixpos], pos);
            palette_count += 3;
          }
          if (pos >= 0) {
            pngPixels[cur_pixel] = (byte) pos;
          } else {
            pngPixels[cur_pixel] = 0;
          }
        }
        cur_pixel++;
        pixpos++;
      }
      // From this point the converted buffers are written instead of the direct ones.
      if (indexedColorMode == 1 || (indexedColorMode == 0 && palette_count >= 768)) {
        encode_converted = true;
      }
    }
  }

  public void setPixels(int ax, int ay, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
    if (model == null || pixels == null) {
      return;
    }
    int tred = 0;
    int tgreen = 0;
    int tblue = 0;
    // The palette is copied from the first call's model only.
    if (!palette_set) {
      int mapsize = ((IndexColorModel) model).getMapSize();
      byte[] alpha = new byte[mapsize];
      byte[] red = new byte[mapsize];
      byte[] green = new byte[mapsize];
      byte[] blue = new byte[mapsize];
      if(transparentColor != null){
        // The cast makes these values signed like the byte arrays, so red 200 becomes -56 and
        // matches red[i].
        tred = (byte) transparentColor.getRed();
        tgreen = (byte) transparentColor.getGreen();
        tblue = (byte) transparentColor.getBlue();
      }
      ((IndexColorModel) model).getAlphas(alpha);
      ((IndexColorModel) model).getReds(red);
      ((IndexColorModel) model).getGreens(green);
      ((IndexColorModel) model).getBlues(blue);
      for (int i = 0; i < mapsize; i++) {
        // transparentColor
        if(transparentColor != null && tred == red[i] && tgreen == green[i] && tblue == blue[i]){          
          alpha[i] = 0; 
        }        
        paletteChunk.write(red[i]);
        paletteChunk.write(green[i]);
        paletteChunk.write(blue[i]);
        trnsChunk.write(alpha[i]);
      }
      palette_set = true;
    }
    try {
      for (int y = 0; y < h; y++) {
        // Rows are written as the model's own indices behind filter byte 0.
        deflaterOut.write(0);
        deflaterOut.write(pixels, off + y * scansize, w);
      }
    } catch (IOException e) {
    }
  }
  
  /**
   * Applies from the next setPixels call, and null turns it off.
   */
  public void setTransparentColor(Color c){
    transparentColor = c;
  }
}
