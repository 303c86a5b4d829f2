/*
 * A stencil-masked buffer whose source is one solid color. It passes no source image to its parent
 * and overrides getRGB and getSrcInts so every pixel uses that color.
 */
package ji.image;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class StencilMaskDataBufferTrueColor extends MaskedImageDataBufferTrueColor {
   private final int[] color;

   public StencilMaskDataBufferTrueColor( Color c, BufferedImage mask, boolean whiteIsTransparent ) {
      super( null, mask, false, whiteIsTransparent );
      this.color = new int[] { c.getRGB() };
   }

   protected int getRGB( int i, int j ) {
      return color[0];
   }

   protected int[] getSrcInts( int w ) {
      return color;
   }
}
