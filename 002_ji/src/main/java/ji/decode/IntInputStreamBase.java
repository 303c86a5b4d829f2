/*
 * Wraps a byte stream for subclasses, whose read() builds one pixel from readByte() calls; the
 * array read methods call that read() repeatedly.
 */
package ji.decode;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class IntInputStreamBase
  implements IntInputStream
{
  private final InputStream is;
  
  public IntInputStreamBase(InputStream is)
  {
    this.is = is;
  }
  
  public int read(int[] b)
    throws IOException
  {
    return read(b, 0, b.length);
  }
  
  /**
   * Returns -1 only when the first value is missing; otherwise it returns how many values were
   * stored, stopping early at a -1 or an EOFException. Each long is cast to int, keeping its 32
   * pixel bits.
   */
  public int read(int[] b, int off, int len)
    throws IOException
  {
    if (b == null) {
      throw new NullPointerException();
    }
    if ((off < 0) || (len < 0) || (len > b.length - off)) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    long c = read();
    if (c == -1L) {
      return -1;
    }
    b[off] = ((int)c);
    
    int i = 1;
    try
    {
      for (; i < len; i++)
      {
        c = read();
        if (c == -1L) {
          return i;
        }
        b[(off + i)] = ((int)c);
      }
    } catch (EOFException ee) {}
    return i;
  }
  
  protected int readByte()
    throws IOException
  {
    return is.read();
  }
}
