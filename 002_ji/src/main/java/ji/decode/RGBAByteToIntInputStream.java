/*
 * Reads four bytes per pixel as R, G, B, A and returns an ARGB int widened to an unsigned long, or
 * -1 on a partial pixel.
 */
package ji.decode;

import java.io.IOException;
import java.io.InputStream;

public class RGBAByteToIntInputStream
  extends IntInputStreamBase
{
  private byte[] bytes = new byte[4];
  
  public RGBAByteToIntInputStream(InputStream is)
  {
    super(is);
  }
  
  public long read() throws IOException
  {
    int r = readByte();
    if (r == -1) {
      return -1L;
    }
    int g = readByte();
    if (g == -1) {
      return -1L;
    }
    int b = readByte();
    if (b == -1) {
      return -1L;
    }
    int a = readByte();
    if (a == -1) {
      return -1L;
    }
    // For example, r=200 with a=128 gives 25600/255, which truncates to 100.
    int a0 = a & 0xFF;
    
    // colour channels are premultiplied by alpha; the result is always opaque
    int rgb = 0xFF000000 | a0 * (r & 0xFF) / 255 << 16 & 0xFF0000 | a0 * (g & 0xFF) / 255 << 8 & 0xFF00 | a0 * (b & 0xFF) / 255 & 0xFF;
    
    return rgb & 0xFFFFFFFFL;
  }
}
