/*
 * Shows a source image combined with a mask image as one bank of ARGB ints that are computed when
 * read, not stored. getElem converts a single mask element and source element to RGB and combines
 * them. grabInts does the same for a whole rectangle, pulling each buffer in bulk through its int
 * or byte grabber into weakly held scratch arrays. A write is refused unless it stores the value
 * already there. Releasing resources is passed on to both underlying buffers.
 */
package ji.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.lang.ref.WeakReference;

import ji.render.ByteGrabber;
import ji.render.IntGrabber;
import ji.util.HasResources;

/** MaskedImageDataBufferTrueColor is a pseudo DataBuffer which has a src data buffer and
  * a mask data buffer. The mask shouldn't contain any colors other than white and black for
  * stencil-type masking. */
public class MaskedImageDataBufferTrueColor extends DataBuffer implements HasResources, IntGrabber {
   /**
    * True when the mask has a grabber and either the source has one too or no source image was
    * given.
    */
   private final boolean allowIntGrab;
   private final DataBuffer srcDb;
   private final IntGrabber srcIntGrab;
   private final ByteGrabber srcByteGrab;
   private final ColorModel srcCM;
   /**
    * The alpha byte is zero, so the pixel is invisible whatever its red bits hold.
    */
   private static final int FULLY_TRANSPARENT = 0x00FF0000;
   private final DataBuffer maskDb;
   private final IntGrabber maskIntGrab;
   private final ByteGrabber maskByteGrab;
   private final ColorModel maskCM;
   private final boolean smask; // true=alpha, false=stencil
   /**
    * For a stencil mask, white mask pixels hide the source when true and black ones hide it when
    * false; for an alpha mask, true inverts the gray level.
    */
   private final boolean whiteIsTransparent;
   /**
    * These three weak references let large scratch arrays be reused between grabInts calls while
    * the garbage collector can still reclaim them.
    */
   private WeakReference<byte[]> cachedBytes;
   private WeakReference<int[]> cachedSrcInts;
   private WeakReference<int[]> cachedMaskInts;
   /**
    * One-element arrays let getElem reuse compute. Every getElem call on this instance shares
    * them.
    */
   private final int[] srcRGBTemp = new int[1];
   private final int[] maskRGBTemp = new int[1];
   private final int[] resultRGBTemp = new int[1];

   public MaskedImageDataBufferTrueColor( BufferedImage image, BufferedImage maskImage, boolean smask, boolean whiteIsTransparent ) {
      super( DataBuffer.TYPE_INT, 1 );
      maskDb = maskImage.getRaster().getDataBuffer();
      maskCM = maskImage.getColorModel();
      this.smask = smask;
      // No source image is used by the stencil subclass, which overrides getRGB and getSrcInts so
      // srcDb and srcCM are never read.
      if ( image == null ) {
         srcDb = null;
         srcCM = null;
      } else {
         srcDb = image.getRaster().getDataBuffer();
         srcCM = image.getColorModel();
      }
      boolean allowam;
      // An int grabber is preferred over a byte grabber. Without either, bulk grabbing is allowed
      // only when there is no source to fetch.
      if ( srcDb instanceof IntGrabber && ( (IntGrabber)srcDb ).isIntSupported() ) {
         srcIntGrab = (IntGrabber)srcDb;
         srcByteGrab = null;
         allowam = true;
      } else if ( srcDb instanceof ByteGrabber && ( (ByteGrabber)srcDb ).isByteSupported() ) {
         srcIntGrab = null;
         srcByteGrab = (ByteGrabber)srcDb;
         allowam = true;
      } else {
         srcIntGrab = null;
         srcByteGrab = null;
         allowam = ( image == null );
      }
      // The mask needs its own grabber for bulk access; without one, allowIntGrab is false
      // whatever the source supports.
      if ( maskDb instanceof IntGrabber && ( (IntGrabber)maskDb ).isIntSupported() ) {
         maskIntGrab = (IntGrabber)maskDb;
         maskByteGrab = null;
         allowIntGrab = allowam;
      } else if ( maskDb instanceof ByteGrabber && ( (ByteGrabber)maskDb ).isByteSupported() ) {
         maskIntGrab = null;
         maskByteGrab = (ByteGrabber)maskDb;
         allowIntGrab = allowam;
      } else {
         maskIntGrab = null;
         maskByteGrab = null;
         allowIntGrab = false;
      }
      this.whiteIsTransparent = whiteIsTransparent;
   }

   public int getElem( int i, int j ) {
      // The mask goes through its color model here, while the source goes through getRGB, which
      // the stencil subclass replaces with its fixed color.
      maskRGBTemp[0] = maskCM.getRGB( maskDb.getElem( i, j ) );
      srcRGBTemp[0] = getRGB( i, j );
      compute( maskRGBTemp, srcRGBTemp, 1, resultRGBTemp );
      return resultRGBTemp[0];
   }

   // Combines mask and source pixels: an alpha mask supplies the alpha from its gray level,
   // a stencil mask makes the source either fully transparent or leaves it as is.
   private void compute( int[] maskRGB, int[] srcRGB, int cnt, int[] result ) {
      for ( int i = 0; i < cnt; i++ ) {
         int index;
         // A one-element source array applies the same color to every pixel; this is how the
         // stencil subclass's color array covers a whole rectangle.
         if ( srcRGB.length == 1 ) {
            index = 0;
         } else {
            index = i;
         }
         // The blue channel serves as the gray level for stencil tests and for gray alpha masks.
         int b = ( maskRGB[i] & 0x000000FF );
         if ( smask ) {
            int r = ( maskRGB[i] & 0x00FF0000 ) >> 16;
            int g = ( maskRGB[i] & 0x0000FF00 ) >> 8;
            int alpha;
            if ( r == g && r == b ) {
               // gray mask pixel: any channel is the gray level
               alpha = b;
            } else {
               // A non-gray mask is turned into luminance; for example, pure red (r=255, g=0, b=0)
               // gives (int)76.5, which is 76.
               alpha = (int)( ( b * .11F ) + ( g * .59F ) + ( r * .3F ) );
            }
            // Inverting makes white (255) give alpha 0, which is fully transparent.
            if ( whiteIsTransparent )
               alpha = 255 - alpha;
            // The source's own alpha is dropped and replaced; for example, a 0x80 gray mask with
            // whiteIsTransparent false gives alpha 0x80 over the source RGB.
            result[i] = ( alpha << 24 ) | ( 0xFFFFFF & srcRGB[index] );
         } else {
            // Only the exact extreme blue values hide a pixel; a mask pixel with blue 0xFE keeps
            // the source even when whiteIsTransparent is set.
            if ( whiteIsTransparent && b == 0xFF ) {
               result[i] = FULLY_TRANSPARENT;
            } else if ( !whiteIsTransparent && b == 0x00 ) {
               result[i] = FULLY_TRANSPARENT;
            } else {
               result[i] = srcRGB[index];
            }
         }
      }
   }

   /**
    * The default reads the source buffer through its color model; subclasses can supply the color
    * some other way.
    */
   protected int getRGB( int i, int j ) {
      return srcCM.getRGB( srcDb.getElem( i, j ) );
   }

   public void setElem( int i, int j, int k ) {
      if ( k != getElem( i, j ) ) // just for the case where some filter will set the dib
         // to it's current value just to mark it as modified
         throw new UnsupportedOperationException();
   }

   /**
    * Both buffers are released, the mask first.
    */
   public void releaseResources() {
      releaseResources( maskDb );
      releaseResources( srcDb );
   }

   private void releaseResources( DataBuffer buffer ) {
      if ( buffer instanceof HasResources ) {
         ( (HasResources)buffer ).releaseResources();
      }
   }

   // grabs srcBuf and maskBuf one by one, rather than simultaneously

   public boolean grabInts( int x, int y, int w, int h, int off, int[] tmp ) {
      int[] srcTmp;
      byte[] srcByteTmp;
      int[] maskTmp;
      byte[] maskByteTmp;

      // Scratch arrays are reused between calls and held weakly so the garbage collector can
      // reclaim them. They hold w*h values, so the sources fill them with stride w.
      srcTmp = getSrcInts( w * h );
      // For the stencil subclass neither source grabber is set, so srcTmp stays the one-element
      // color array that getSrcInts returned.
      if ( srcIntGrab != null ) {
         // part 1 -- grab srcBuf
         srcIntGrab.grabInts( x, y, w, h, w, srcTmp );
         // Values in the default ARGB layout are already RGB, so the per-pixel conversion is
         // skipped.
         if ( !isStandardColorModel( srcCM ) ) {
            for ( int i = 0; i < w * h; i++ )
               srcTmp[i] = srcCM.getRGB( srcTmp[i] );
         }
      } else if ( srcByteGrab != null ) {
         // The byte scratch array is shared with the mask step below; this works because the
         // source bytes are all converted into srcTmp before the mask is grabbed.
         srcByteTmp = getCachedBytes( w * h );
         srcByteGrab.grabBytes( x, y, w, h, w, srcByteTmp );
         for ( int i = 0; i < w * h; i++ ) {
            srcTmp[i] = srcCM.getRGB( srcByteTmp[i] );
         }
      }

      // The mask uses a separate int array, so source and mask values both exist when compute
      // runs.
      maskTmp = getCachedMaskInts( w * h );
      if ( maskIntGrab != null ) {
         // part 2 -- grab maskBuf
         maskIntGrab.grabInts( x, y, w, h, w, maskTmp );
         if ( !isStandardColorModel( maskCM ) ) {
            for ( int i = 0; i < w * h; i++ )
               maskTmp[i] = maskCM.getRGB( maskTmp[i] );
         }
      } else if ( maskByteGrab != null ) {
         maskByteTmp = getCachedBytes( w * h );
         maskByteGrab.grabBytes( x, y, w, h, w, maskByteTmp );
         for ( int i = 0; i < w * h; i++ ) {
            maskTmp[i] = maskCM.getRGB( maskByteTmp[i] );
         }
      }

      // Writes w*h ARGB values into tmp starting at index 0, with rows packed at stride w.
      compute( maskTmp, srcTmp, w * h, tmp );
      return true;
   }

   /**
    * Only the red, green and blue masks are compared, since compute reads only those channels; a
    * DirectColorModel with masks 0xFF0000, 0xFF00 and 0xFF counts even if it has no alpha.
    */
   private boolean isStandardColorModel( ColorModel cm ) {
      if ( !( cm instanceof DirectColorModel ) )
         return false;
      DirectColorModel stdCM = (DirectColorModel)ColorModel.getRGBdefault();
      DirectColorModel dcm = (DirectColorModel)cm;
      if ( dcm.getRedMask() != stdCM.getRedMask() )
         return false;
      if ( dcm.getGreenMask() != stdCM.getGreenMask() )
         return false;
      if ( dcm.getBlueMask() != stdCM.getBlueMask() )
         return false;
      return true;
   }

   /**
    * Returns the cached array when it is still reachable and at least size long, so the result may
    * be longer than asked for. Otherwise it allocates a new array and caches it.
    */
   private byte[] getCachedBytes( int size ) {
      byte[] poss;
      if ( cachedBytes != null ) {
         poss = cachedBytes.get();
         if ( poss != null ) {
            if ( poss.length >= size ) {
               return poss;
            }
         }
      }
      poss = new byte[size];
      cachedBytes = new WeakReference<byte[]>( poss );
      return poss;
   }

   /**
    * Follows the same reuse rule as getCachedBytes; it is protected so the stencil subclass can
    * return its single color instead.
    */
   protected int[] getSrcInts( int size ) {
      int[] poss;
      if ( cachedSrcInts != null ) {
         poss = cachedSrcInts.get();
         if ( poss != null ) {
            if ( poss.length >= size ) {
               return poss;
            }
         }
      }
      poss = new int[size];
      cachedSrcInts = new WeakReference<int[]>( poss );
      return poss;
   }

   /**
    * Follows the same reuse rule as getCachedBytes, with a separate cache for mask ints.
    */
   public int[] getCachedMaskInts( int size ) {
      int[] poss;
      if ( cachedMaskInts != null ) {
         poss = cachedMaskInts.get();
         if ( poss != null ) {
            if ( poss.length >= size ) {
               return poss;
            }
         }
      }
      poss = new int[size];
      cachedMaskInts = new WeakReference<int[]>( poss );
      return poss;
   }

   public boolean isIntSupported() {
      if ( true )
         return false;
      return allowIntGrab;
   }
}
