/*
 * read() returns a long so any unsigned 32-bit pixel stays distinct from -1, the end marker.
 */
package ji.decode;

import java.io.IOException;

public abstract interface IntInputStream
{
  public abstract long read()
    throws IOException;
  
  public abstract int read(int[] b)
    throws IOException;
  
  public abstract int read(int[] b, int off, int len)
    throws IOException;
}
