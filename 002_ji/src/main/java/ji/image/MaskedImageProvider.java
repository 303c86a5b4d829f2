/*
 * Static builders that wrap a source image, a mask image or both in a default-ARGB BufferedImage
 * whose pixels come from a computed data buffer rather than copied data. Every public method
 * passes its case to getGenericMaskedImage. That method checks sizes, picks a stencil-color,
 * mask-image or mask-function buffer, wraps it in a CustomRaster, and attaches the merged
 * properties of the mask and source.
 */
package ji.image;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.Hashtable;

import ji.render.CustomRaster;

/** MaskedImageProvider is a set of static methods for creating images from existing images, using
  * various masking techniques (through the use of MaskedImageDataBufferTrueColor objects).
  */
public class MaskedImageProvider
{
   /**
    * Size comes from src, or from mask when src is null. It throws IllegalStateException if both
    * are null or if their widths or heights differ.
    */
   private static BufferedImage getGenericMaskedImage( BufferedImage src, BufferedImage mask, boolean isAlphaMask, MaskFunction maskFunction, float[] decode, Color stencilMaskColor, String caller )
   {
      int w;
      int h;
      if ( src != null ) {
         w = src.getWidth();
         h = src.getHeight();
         if ( mask != null ) {
            if ( w != mask.getWidth() ) throw new IllegalStateException();
            if ( h != mask.getHeight() ) throw new IllegalStateException();
         }
      } else {
         if ( mask == null ) throw new IllegalStateException();
         w = mask.getWidth();
         h = mask.getHeight();
      }

      // The default ARGB model's compatible sample model reads one int per pixel, which matches
      // the single TYPE_INT bank every buffer below provides.
      ColorModel cm = ColorModel.getRGBdefault();
      SampleModel sm = cm.createCompatibleSampleModel( w, h );
      boolean whiteIsTransparent = !isAlphaMask; // only when mask is a stencil do we transcribe via whiteIsTransparent.
      DataBuffer db;
      // The cases are checked in order: a stencil color first, then a mask image when there is no
      // function, then the mask function.
      if ( stencilMaskColor != null ) {
         db = new StencilMaskDataBufferTrueColor( stencilMaskColor, mask, whiteIsTransparent );
      } else if ( maskFunction == null ) {
         db = new MaskedImageDataBufferTrueColor( src, mask, isAlphaMask, whiteIsTransparent );
      } else {
         db = new MaskFunctionDataBufferTrueColor( src, maskFunction );
      }
      CustomRaster raster = new CustomRaster( sm, db, new Point( 0, 0 ) );

      // The mask's properties go in first, so source values override any shared keys, and
      // hasTransparency is set last over both.
      Hashtable<String, Object> properties = new Hashtable<String, Object>();
      addImagePropertiesToTable( properties, mask );
      addImagePropertiesToTable( properties, src );
      properties.put( "hasTransparency", true );

      // The raster is marked non-premultiplied, so color channels are not scaled by the computed
      // alpha.
      return new BufferedImage( cm, raster, false, properties );
   }

   /**
    * @param maskColor array of 1, 3 or 4 bytes giving the masking color
    * @param decode unused
    * @return Image which uses the data of the given mask through a StencilMaskDataBufferTrueColor.
    */
   public static BufferedImage getStencilMaskedImage( BufferedImage mask, byte[] maskColor, float[] decode, String caller )
   {
      // With 3 or 4 bytes only the first three are used as red, green and blue; for example,
      // {0x10,0x20,0x30,0x40} gives 0x102030.
      Color c;
      // A single byte is a gray level, applied to all three channels.
      if ( maskColor.length == 1 ) c = new Color( maskColor[0] & 255, maskColor[0] & 255, maskColor[0] & 255 );
      else if ( maskColor.length == 3 || maskColor.length == 4 ) c = new Color( maskColor[0] & 255, maskColor[1] & 255, maskColor[2] & 255 );
      else
         throw new IllegalArgumentException();
      // With no source image and a stencil mask, white mask pixels become transparent and the rest
      // take color c.
      return getGenericMaskedImage( null, mask, false, null, decode, c, caller );
   }

   /**
    * Stencil masking: white mask pixels hide the source, and black or gray ones keep it.
    */
   public static BufferedImage getMaskedImage( BufferedImage src, BufferedImage mask, float[] decode, String caller )
   {
      return getGenericMaskedImage( src, mask, false, null, decode, null, caller );
   }

   /**
    * Alpha masking: the mask's gray level becomes the alpha, so white is opaque and black is
    * invisible.
    */
   public static BufferedImage getSMaskedImage( BufferedImage src, BufferedImage mask, float[] decode, String caller )
   {
      return getGenericMaskedImage( src, mask, true, null, decode, null, caller );
   }

   /**
    * Copies every non-null property except the checksum one, and does nothing for a null image.
    */
   private static void addImagePropertiesToTable( Hashtable<String, Object> table, BufferedImage src )
   {
      if ( src == null )
         return;
      String[] names = src.getPropertyNames();
      if ( names != null ) {
         for ( String name : names ) {
            // a baseline checksum property probably shouldn't be used with the image being modified.
            if ( "galranixChecksum".equals( name ) )
               continue;
            Object property = src.getProperty( name );
            if ( property != null ) {
               table.put( name, property );
            }
         }
      }
      // Looked up by name as well, so it is copied even when getPropertyNames returns null.
      Object property = src.getProperty( "galranixGenerated" );
      if ( property != null ) {
         table.put( "galranixGenerated", property );
      }
   }

   /**
    * An eight-element array whose first six entries are all zero needs no keying, so src itself is
    * returned; arrays of other lengths go straight to the color-key function.
    */
   public static BufferedImage getMaskedImage( BufferedImage src, int[] maskArray, String caller ) {
      boolean maskRequired=true;
      if ( maskArray.length==8 ) {
         maskRequired=false;
         for ( int i=0; i<6; i++ ) {
            if ( maskArray[i]!=0 ) {
               maskRequired=true;
               break;
            }
         }
         if ( !maskRequired ) {
            return src;
         }
      }
      return getGenericMaskedImage( src, null, false,  new ColorKeyMaskFunction( maskArray ), null, null, caller );
   }
}
