/*
 * Gives a fully transparent result (0) when a pixel falls inside inclusive key ranges and an
 * opaque one (255) otherwise. A two-element array is one min/max range for the raw sample. A
 * six-element array holds min/max pairs for red, green and blue, in that order.
 */
package ji.image;

public class ColorKeyMaskFunction implements MaskFunction {
   private final int [] maskArray;

   public ColorKeyMaskFunction(int [] maskArray) {
      if ( maskArray.length!=6 && maskArray.length!=2 ) {
         throw new IllegalStateException("Mask Array doesn't contain 2 or 6 elements.");
      }
      this.maskArray=maskArray;
   }

   public int getTransparency(int i, int j, int sample, int rgb) {
      if ( maskArray.length==2 ) {
         if ( sample>=maskArray[0] && sample<=maskArray[1] ) {
            return 0;
         } else {
            return 255;
         }
      }
      // All three channels must be in range for the pixel to be keyed out. For example, with
      // ranges {0,10,0,10,0,10}, rgb 0x050505 gives 0 and 0x050B05 gives 255.
      int r= ( rgb & 0x00FF0000 ) >> 16;
      if ( r>=maskArray[0] && r<=maskArray[1] ) {
         int g= ( rgb & 0x0000FF00 ) >> 8;
         if ( g>=maskArray[2] && g<=maskArray[3] ) {
            int b= ( rgb & 0x000000FF );
            if ( b>=maskArray[4] && b<=maskArray[5] ) {
               return 0;
            } else {
               return 255;
            }
         } else {
            return 255;
         }
      } else {
         return 255;
      }
   }
}
