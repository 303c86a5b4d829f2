/*
 * Mutable result holder for encoding; the depths start at 0 and the palette at null.
 */
package ji.encode;

public class jiEncoderResult
{
   public int pixelDepthIn = 0;
   public int pixelDepthOut = 0;
   public int[] palette = null;
}
