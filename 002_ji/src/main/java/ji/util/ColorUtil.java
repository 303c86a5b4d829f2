/*
 * Converts colour data for images: one method rebuilds an indexed palette so that entries matching
 * a given colour become transparent, and three methods turn YCbCr, CMYK or YCCK samples of a
 * source raster into RGB samples in bands 0 to 2 of a destination raster, which they return. Each
 * raster conversion chooses between two paths with jiConfig.isSet(JRE6_SLOW_SUPPORT, confVal): a
 * strip path that reads whole bands for groups of rows into float arrays and writes them back with
 * setSamples, and a per-pixel path using getSample and setSample. Both paths clamp each derived
 * channel to 0..255, work on the area from (0,0) of width by height, and write only to the
 * destination raster.
 */
package ji.util;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.FileNotFoundException;
import java.io.IOException;

import ji.image.jiImageUtils;

/**
 * Utilities to map colours.
 */
public final class ColorUtil {

   // prevent instantiation
   private ColorUtil() { }

   /**
    * Take an index color model and map all pixels that match the specified
    * color to the transparent color.
    *
    * @param colorModel the IndexColorModel to compare the RGB values with.
    * @param transparentColor the color that should be converted to transparent.
    * @return IndexColorModel a new instance contain the transparent color if found.
    */
   public static IndexColorModel applyTransparentColor(IndexColorModel colorModel,
                                                       Color transparentColor) {
      // A null colour returns the same model object unchanged, not a copy.
      if (transparentColor == null) return colorModel;

      int mapSize = colorModel.getMapSize();
      int[] rgb = new int[mapSize];

      colorModel.getRGBs(rgb);

      // Only the low 24 RGB bits are compared, so alpha on both sides is ignored; for example
      // 0xFFFFFFFF and a palette entry 0x80FFFFFF both mask to 0xFFFFFF and match.
      int red = transparentColor.getRGB() & 0xffffff;
      int index = -1;

      for (int x = 0; x < rgb.length; x++) {
         int rgbx = rgb[x] & 0xffffff;
         if (red == rgbx) {
            // replacing the RGB with the rgbx value drops the alpha bits,
            // so this entry becomes fully transparent
            rgb[x] = rgbx;
            // Every matching entry gets alpha 0, but index keeps only the last match; with no
            // match it stays -1 and no palette entry is changed.
            index = x;
         }
      }

      // With hasAlpha true the alpha byte of each rgb entry is used, so cleared entries are
      // transparent while the others keep the alpha getRGBs reported; pixel size, map size and
      // transfer type are taken from the source model.
      return new IndexColorModel(colorModel.getPixelSize(),
                                  mapSize,
                                  rgb,
                                  0,
                                  true,
                                  index,
                                  colorModel.getTransferType());
   }

   /**
    * Uses R = Y + 1.402(Cr-128), G = Y - 0.344(Cb-128) - 0.714(Cr-128), B = Y + 1.772(Cb-128),
    * reading bands 0 to 2 as Y, Cb, Cr. For example Y 100, Cb 128, Cr 228 gives R 240.2, G 28.6, B
    * 100, which the per-pixel path truncates to 240, 28 and 100.
    */
   public static WritableRaster convertYUVtoRGB(WritableRaster raster,
                                                WritableRaster destinationRaster,
                                                int width,
                                                int height,
                                                String confVal)
   {
      if (jiConfig.isSet(jiConfig.JRE6_SLOW_SUPPORT, confVal))
      {
         int totalPixels = width*height;

         // Despite its name, bytesPerStrip is a row count: total pixels divided by 5242880 with
         // integer division. A 4000 by 3000 image gives 12,000,000 / 5242880 = 2 rows per strip;
         // any image under 5242880 pixels gives 0, which the next check turns into one strip
         // covering the full height.
         int bytesPerStrip = totalPixels/5242880;

         if (bytesPerStrip < 1 || bytesPerStrip > height)
         {
            bytesPerStrip = height;

         }

         int numStrips = height/bytesPerStrip;

         if (numStrips < 1)
         {
            numStrips = 1;
         }

         for (int y = 0; y < height; y += bytesPerStrip)
         {
            // The last strip is cut to the remaining rows: for height 5 and strips of 2, y runs 0,
            // 2, 4 and the final strip covers 1 row; the shrunk value is kept, but no later pass
            // reads it.
            if (y+bytesPerStrip > height) bytesPerStrip = height - y;

            // Each getSamples call with a null array returns a new array holding one band of the
            // strip row by row, width times rows long, so the three arrays line up pixel for
            // pixel.
            float[] y_array   = raster.getSamples(0, y, width, bytesPerStrip, 0, (float[]) null);
            float[] cb_array  = raster.getSamples(0, y, width, bytesPerStrip, 1, (float[]) null);
            float[] cr_array  = raster.getSamples(0, y, width, bytesPerStrip, 2, (float[]) null);

            int length = cb_array.length;

            for (int x = 0; x < length; x++)
            {
               float Y  = y_array[x];
               float Cb = cb_array[x];
               float Cr = cr_array[x];

               // java.awt.color.ColorSpace.TYPE_YCbCr to
               // java.awt.color.ColorSpace.TYPE_RGB
               float rval = Y + (float)1.402*(Cr-128);
               if (rval < 0) rval = 0;
               else if (rval > 255) rval = 255;
               float gval = Y - (float)0.344*(Cb-128) - (float)0.714*(Cr-128);
               if (gval < 0) gval = 0;
               else if (gval > 255) gval = 255;
               float bval = Y + (float)1.772*(Cb-128);
               if (bval < 0) bval = 0;
               else if (bval > 255) bval = 255;

               // Results are written back into the arrays just read, which from here on hold R, G
               // and B for bands 0, 1 and 2 despite their names.
               y_array[x] = (byte) rval;
               cb_array[x] = (byte) gval;
               cr_array[x] = (byte) bval;

            }

            destinationRaster.setSamples(0, y, width, bytesPerStrip, 0, y_array);    // Band 0
            destinationRaster.setSamples(0, y, width, bytesPerStrip, 1, cb_array);    // Band 1
            destinationRaster.setSamples(0, y, width, bytesPerStrip, 2, cr_array);    // Band 2

         }
      }
      else
      {
         // Per-pixel path: the (int) cast truncates toward zero before the clamp, so -0.5 becomes
         // 0 and 255.9 becomes 255.
         for (int y = 0; y < height; y++)
         {
            for (int x = 0; x < width; x++)
            {
               int Y  = raster.getSample(x, y, 0);
               int Cb = raster.getSample(x, y, 1);
               int Cr = raster.getSample(x, y, 2);

               // java.awt.color.ColorSpace.TYPE_YCbCr to
               // java.awt.color.ColorSpace.TYPE_RGB
               int rval = (int) (Y + (float)1.402*(Cr-128));
               if (rval < 0) rval = 0;
               else if (rval > 255) rval = 255;
               int gval = (int) (Y - (float)0.344*(Cb-128) - (float)0.714*(Cr-128));
               if (gval < 0) gval = 0;
               else if (gval > 255) gval = 255;
               int bval = (int) (Y + (float)1.772*(Cb-128));
               if (bval < 0) bval = 0;
               else if (bval > 255) bval = 255;

               destinationRaster.setSample(x, y, 0, rval);    // Band 0
               destinationRaster.setSample(x, y, 1, gval);    // Band 1
               destinationRaster.setSample(x, y, 2, bval);    // Band 2
            }
         }
      }
      // Returns the destination raster that was passed in, now holding RGB in bands 0 to 2.
      return destinationRaster;
   }

   /**
    * Reads C, M, Y and K from bands 0 to 3 and hands each pixel to jiImageUtils.toRGBArray,
    * writing elements 0, 1 and 2 of its result to bands 0 to 2. With inkedJPEG every channel is
    * first replaced by 255 minus itself, so a stored 0 is passed on as 255 and 200 as 55.
    */
   public static WritableRaster convertCMYKtoRGBBand(WritableRaster raster,
                                               WritableRaster destinationRaster,
                                               int width,
                                               int height,
                                               boolean inkedJPEG,
                                               String confVal)
                                         throws FileNotFoundException, IOException
   {

      // Any exception raised while converting is caught and dropped, so the method still returns
      // the destination holding whatever samples were written before the failure.
      try{

         if (jiConfig.isSet(jiConfig.JRE6_SLOW_SUPPORT, confVal))
         {

            int totalPixels = width*height;

            // Same strip sizing as in convertYUVtoRGB: a row count from integer division, falling
            // back to the full height.
            int bytesPerStrip = totalPixels/5242880;

            if (bytesPerStrip < 1 || bytesPerStrip > height)
            {
               bytesPerStrip = height;
            }

            int numStrips = height/bytesPerStrip;

            if (numStrips < 1)
            {
               numStrips = 1;
            }

            for (int y = 0; y < height; y += bytesPerStrip)
            {
               if (y+bytesPerStrip > height) bytesPerStrip = height - y;

               // Four bands are read per strip, so the source raster must have at least four
               // bands.
               float[] c_array = raster.getSamples(0, y, width, bytesPerStrip, 0, (float[]) null);
               float[] m_array = raster.getSamples(0, y, width, bytesPerStrip, 1, (float[]) null);
               float[] y_array = raster.getSamples(0, y, width, bytesPerStrip, 2, (float[]) null);
               float[] k_array = raster.getSamples(0, y, width, bytesPerStrip, 3, (float[]) null);

               int length = y_array.length;

               // Unlike the YCbCr path, results go into separate arrays of the same length rather
               // than overwriting the C, M, Y and K input arrays.
               float[] r_array = new float[length];
               float[] g_array = new float[length];
               float[] b_array = new float[length];

               for (int x = 0; x < length; x++)
               {

                  float C = c_array[x];
                  float M = m_array[x];
                  float Y = y_array[x];
                  float K = k_array[x];

                  // inked JPEGs store inverted values
                  if (inkedJPEG) {
                     C = 255-C;
                     M = 255-M;
                     Y = 255-Y;
                     K = 255-K;
                  }

                  // Called with float channel values here and with int values in the per-pixel
                  // path; in both only elements 0 to 2 of the returned array are used.
                  int[] rgb = jiImageUtils.toRGBArray(C, M, Y, K);

                  r_array[x] = (byte) rgb[0];
                  g_array[x] = (byte) rgb[1];
                  b_array[x] = (byte) rgb[2];
               }

               destinationRaster.setSamples(0, y, width, bytesPerStrip, 0, r_array);    // Band 0
               destinationRaster.setSamples(0, y, width, bytesPerStrip, 1, g_array);    // Band 1
               destinationRaster.setSamples(0, y, width, bytesPerStrip, 2, b_array);    // Band 2
            }
         }
         else
         {
            for( int y = 0; y < height; y++ )
            {
               for( int x = 0; x < width; x++ )
               {
                  int C = raster.getSample( x, y, 0 );
                  int M = raster.getSample( x, y, 1 );
                  int Y = raster.getSample( x, y, 2 );
                  int K = raster.getSample( x, y, 3 );

                  // inked JPEGs store inverted values
                  if (inkedJPEG) {
                     C = 255-C;
                     M = 255-M;
                     Y = 255-Y;
                     K = 255-K;
                  }

                  int[] rgb = jiImageUtils.toRGBArray(C, M, Y, K);

                  destinationRaster.setSample( x, y, 0, rgb[0] );    // Band 0
                  destinationRaster.setSample( x, y, 1, rgb[1] );    // Band 1
                  destinationRaster.setSample( x, y, 2, rgb[2] );    // Band 2
               }
            }
         }

      }
      catch (Exception e) {

      }

      return destinationRaster;
   }

   /**
    * Converts in two stages: Y, Cb and Cr become RGB, which is clamped and subtracted from 255 to
    * give CMY (Co, Mo, Yo); each is then inverted back and scaled by the inverted K, so R = (255 -
    * Co) * (255 - K) / 255. For example Y 200, Cb 128, Cr 128, K 51 gives Co 55, then R = 200 *
    * 204 / 255 = 160; with K 0, R stays 200.
    */
   public static WritableRaster convertYCCKtoRGBBand(WritableRaster raster,
                                               WritableRaster destinationRaster,
                                               int width,
                                               int height,
                                               boolean inkedJPEG,
                                               String confVal)
   {
      if (jiConfig.isSet(jiConfig.JRE6_SLOW_SUPPORT, confVal))
      {
         int totalPixels = width*height;

         int bytesPerStrip = totalPixels/5242880;

         if (bytesPerStrip < 1 || bytesPerStrip > height)
         {
            bytesPerStrip = height;
         }

         int numStrips = height/bytesPerStrip;

         if (numStrips < 1)
         {
            numStrips = 1;
         }

         for( int y = 0; y < height; y += bytesPerStrip )
         {

            if (y+bytesPerStrip > height) bytesPerStrip = height - y;

            float[] y_array  = raster.getSamples(0, y, width, bytesPerStrip, 0, (float[]) null);
            float[] cb_array = raster.getSamples(0, y, width, bytesPerStrip, 1, (float[]) null);
            float[] cr_array = raster.getSamples(0, y, width, bytesPerStrip, 2, (float[]) null);
            float[] k_array  = raster.getSamples(0, y, width, bytesPerStrip, 3, (float[]) null);

            int length = y_array.length;

            for( int x = 0; x < length; x++ )
            {
               // Inverting the arrays in place means every later read in this pass, k_array
               // included, sees the inverted values.
               if (inkedJPEG) {
                  y_array[x] = 255-y_array[x];
                  cb_array[x] = 255-cb_array[x];
                  cr_array[x] = 255-cr_array[x];
                  k_array[x] = 255-k_array[x];
               }

               float Y  = y_array[x];
               float Cb = cb_array[x];
               float Cr = cr_array[x];

               // YCCK TYPE: YCbCr to inverted RGB

               y_array[x] = (float) (255.0 - (Y + 1.402*(Cr-128)));
               // The conversions reuse y_array, cb_array and cr_array in place; Y, Cb and Cr were
               // copied to locals first because the G and B formulas still need them after y_array
               // and cb_array are overwritten.
               if (y_array[x] < 0) y_array[x] = 0;
               else if (y_array[x] > 255) y_array[x] = 255;

               cb_array[x] = (float) (255.0 - (Y - 0.3441363*(Cb-128) - 0.71413636*(Cr-128)));
               if (cb_array[x] < 0) cb_array[x] = 0;
               else if (cb_array[x] > 255) cb_array[x] = 255;

               cr_array[x] = (float) (255.0 - (Y + 1.772*(Cb-128)));
               if (cr_array[x] < 0) cr_array[x] = 0;
               else if (cr_array[x] > 255) cr_array[x] = 255;

               // Invert again !

               float Co = 255-y_array[x];
               float Mo = 255-cb_array[x];
               float Yo = 255-cr_array[x];
               // Ko is 255 minus the K sample, so K 0 keeps full intensity and K 255 drives R, G
               // and B to 0.
               float Ko = 255-k_array[x];

               // And now apply K

               double R = Co * Ko/255;
               double G = Mo * Ko/255;
               double B = Yo * Ko/255;

               // Only the first three arrays are written to the destination; k_array is read but
               // not written out.
               y_array[x] = (byte) R;
               cb_array[x] = (byte) G;
               cr_array[x] = (byte) B;

            }

            destinationRaster.setSamples(0, y, width, bytesPerStrip, 0, y_array);    // Band 0
            destinationRaster.setSamples(0, y, width, bytesPerStrip, 1, cb_array);    // Band 1
            destinationRaster.setSamples(0, y, width, bytesPerStrip, 2, cr_array);    // Band 2
         }
      }
      else
      {
         for( int y = 0; y < height; y++ )
         {
            for( int x = 0; x < width; x++ )
            {
               int Y  = raster.getSample( x, y, 0 );
               int Cb = raster.getSample( x, y, 1 );
               int Cr = raster.getSample( x, y, 2 );
               int K  = raster.getSample( x, y, 3 );

               if (inkedJPEG) {
                  Y = 255-Y;
                  Cb = 255-Cb;
                  Cr = 255-Cr;
                  K = 255-K;
               }

               // YCCK TYPE: YCbCr to inverted RGB

               int Co = (int) (255.0 - (Y + 1.402*(Cr-128)));
               // Per-pixel path: the integer multiply happens before the division by 255, so 200 *
               // 204 / 255 gives 160 with only the final truncation.
               if (Co < 0) Co = 0;
               else if (Co > 255.0) Co = 255;

               int Mo = (int) (255.0 - (Y - 0.3441363*(Cb-128) - 0.71413636*(Cr-128)));
               if (Mo < 0) Mo = 0;
               else if (Mo > 255.0) Mo = 255;

               int Yo = (int) (255.0 - (Y + 1.772*(Cb-128)));
               if (Yo < 0) Yo = 0;
               else if (Yo > 255.0) Yo = 255;

               // Invert again and apply K

               int R = (255-Co) * (255-K)/255;
               int G = (255-Mo) * (255-K)/255;
               int B = (255-Yo) * (255-K)/255;

               destinationRaster.setSample( x, y, 0, R );    // Band 0
               destinationRaster.setSample( x, y, 1, G );    // Band 1
               destinationRaster.setSample( x, y, 2, B );    // Band 2
            }
         }
      }

      return destinationRaster;
   }
}
