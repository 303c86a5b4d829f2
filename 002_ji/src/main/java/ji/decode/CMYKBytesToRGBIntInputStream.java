/*
 * Reads four bytes per pixel as C, M, Y, K and returns an opaque ARGB int widened to an unsigned
 * long, or -1 if the stream ends anywhere inside a pixel.
 */
package ji.decode;

import java.io.IOException;
import java.io.InputStream;

public class CMYKBytesToRGBIntInputStream extends IntInputStreamBase
{
  public CMYKBytesToRGBIntInputStream(InputStream is)
  {
    super(is);
  }
  
  public long read()
    throws IOException
  {
    int c = readByte();
    if (c == -1) {
      return -1L;
    }
    int m = readByte();
    if (m == -1) {
      return -1L;
    }
    int y = readByte();
    if (y == -1) {
      return -1L;
    }
    int k = readByte();
    if (k == -1) {
      return -1L;
    }
    
    double red = 1.0D;
    double blue = 1.0D;
    double green = 1.0D;
    double c_d = c == 0 ? 0.0D : (c & 0xFF) / 255.0D;
    double m_d = m == 0 ? 0.0D : (m & 0xFF) / 255.0D;
    double y_d = y == 0 ? 0.0D : (y & 0xFF) / 255.0D;
    double k_d = k == 0 ? 0.0D : (k & 0xFF) / 255.0D;
    // Each channel is darkened by k plus its ink share of what k leaves; k=255 skips this, so all
    // channels stay 1.0 and the pixel is black.
    if (k_d < 1.0D)
    {
      red = k_d + c_d * (1.0D - k_d);
      green = k_d + m_d * (1.0D - k_d);
      blue = k_d + y_d * (1.0D - k_d);
    }
    // Channel values are inverted, scaled by 255 and truncated; C=255, M=Y=K=0 gives red 0, green
    // and blue 255, so 0xFF00FFFF.
    int rgb = 0xFF000000 | ((int)((1.0D - red) * 255.0D) & 0xFF) << 16 | ((int)((1.0D - green) * 255.0D) & 0xFF) << 8 | (int)((1.0D - blue) * 255.0D) & 0xFF;
    
    return rgb & 0xFFFFFFFFL;
  }
}
