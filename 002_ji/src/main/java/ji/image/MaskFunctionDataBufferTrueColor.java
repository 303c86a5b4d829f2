/*
 * A read-only, single-bank int data buffer whose ARGB pixels are worked out on demand from a
 * source image and a MaskFunction. Each getElem reads the source element, turns it into RGB
 * through the source color model, asks the function for an alpha and merges the two. Writes throw,
 * and releasing resources is passed on to the source buffer when it supports that.
 */
package ji.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

import ji.util.HasResources;

public class MaskFunctionDataBufferTrueColor extends DataBuffer implements HasResources {
   private final DataBuffer srcDb;
   private final ColorModel srcCM;
   private final int fullyTransparent;
   private final MaskFunction function;

   public MaskFunctionDataBufferTrueColor( BufferedImage image, MaskFunction function ) {
      super( DataBuffer.TYPE_INT, 1 );
      this.function = function;
      srcDb = image.getRaster().getDataBuffer();
      srcCM = image.getColorModel();
      // Masking with zero gives 0, so a keyed-out pixel comes back as all-zero ARGB.
      fullyTransparent = 0xFF0000 & 0;
   }

   public int getElem( int bank, int i ) {
      int val = srcDb.getElem( bank, i );
      int rgb = srcCM.getRGB( val );
      int transparency = function.getTransparency( bank, i, val, rgb );
      if ( transparency == 0 ) {
         return fullyTransparent;
      } else {
         // Keeps the low 24 RGB bits and puts the alpha in the top byte; for example, rgb
         // 0xFF123456 with transparency 128 gives 0x80123456.
         return ( rgb & 0xFFFFFF ) | ( transparency << 24 );
      }
   }

   public void setElem( int bank, int i, int val ) {
      throw new UnsupportedOperationException();
   }

   public void releaseResources() {
      releaseResources( srcDb );
   }

   private void releaseResources( DataBuffer buffer ) {
      if ( buffer instanceof HasResources ) {
         ( (HasResources)buffer ).releaseResources();
      }
   }
}
