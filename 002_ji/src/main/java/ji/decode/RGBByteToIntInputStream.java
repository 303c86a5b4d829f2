/*
 * Reads three bytes per pixel as R, G, B and returns them as opaque ARGB widened to an unsigned
 * long, or -1 on a partial pixel.
 */
package ji.decode;

import java.io.IOException;
import java.io.InputStream;

public class RGBByteToIntInputStream
  extends IntInputStreamBase
{
  public RGBByteToIntInputStream(InputStream is)
  {
    super(is);
  }
  
  public long read()
    throws IOException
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
    // Bytes 0x12,0x34,0x56 give 0xFF123456.
    int rgb = 0xFF000000 | (r & 0xFF) << 16 & 0xFF0000 | (g & 0xFF) << 8 & 0xFF00 | b & 0xFF;
    
    return rgb & 0xFFFFFFFFL;
  }
}
