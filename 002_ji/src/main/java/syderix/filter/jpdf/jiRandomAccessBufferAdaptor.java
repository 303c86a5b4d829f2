package syderix.filter.jpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ji.io.jiRandomAccessExtended;

import org.jpedal.io.RandomAccessBuffer;

// Exposes a jiRandomAccessExtended as a jpedal RandomAccessBuffer.
public class jiRandomAccessBufferAdaptor implements RandomAccessBuffer
{
  private final jiRandomAccessExtended ra;

  /**
   * Every call goes straight to the wrapped stream and moves its file pointer. close() closes the
   * wrapped stream too.
   */
  public jiRandomAccessBufferAdaptor(final jiRandomAccessExtended ra)
  {
    this.ra = ra;
  }

  @Override
  public long getFilePointer() throws IOException
  {
    return this.ra.getFilePointer();
  }

  @Override
  public void seek(final long offset) throws IOException
  {
    this.ra.seek(offset);    
  }

  @Override
  public int read() throws IOException
  {
    return this.ra.read();
  }

  /**
   * Returns null only at end of data before any character is read, and a blank line gives "". A
   * line ends at LF, CR or end of data, and the terminator is dropped.
   */
  @Override
  public String readLine() throws IOException
  {
    final StringBuilder b = new StringBuilder();

		int ch = read();
		
		if ( ch < 0 )
		{
			return null;
		}
		else
		{
		  while ( ch!=0x0a && ch!=0x0d && ch>=0)
			{
				b.append((char) ch);

				ch = read();
			}

			//ensure Windows files read correctly
			if ( ch==0x0a || ch==0x0d)
			{
				// CRLF and LFCR are consumed as one terminator. Example: "a\r\n\r\nb" yields "a",
				// "", "b".
				final long newPos = getFilePointer();
				
				final int newCh = read();
				
				if ( (newCh!=0x0a && newCh!=0x0d) || newCh==ch) // if next char is not 10 or 13 or if it is a 2nd end of line char, step back
				{
				  seek(newPos);
				}
			}
	
			return b.toString();
		}
  }

  @Override
  public long length() throws IOException
  {
    return this.ra.length();    
  }

  @Override
  public void close() throws IOException
  {
    this.ra.close();    
  }

  @Override
  public int read(final byte[] b) throws IOException
  {
    return this.ra.read(b, 0, b.length);    
  }

  /**
   * Reads from the current file pointer to the end, not from offset 0, and leaves the pointer at
   * the end. Returns null if a read fails.
   */
  @Override
  public byte[] getPdfBuffer()
  {
    try
    {
      // Keep reading till we get to the end of the stream, building up a byte array at the same time.
      final ByteArrayOutputStream bao = new ByteArrayOutputStream();
      
      final byte[] buf = new byte[1024*10];
          
      int numRead;

      while ( (numRead = this.read(buf)) > -1 )
      {
        bao.write(buf, 0, numRead);
      }
      
      return bao.toByteArray();
    }
    catch ( final IOException e )
    {
      e.printStackTrace();
      
      return null;
    }
  }


  public String getTempFileName()
  {
    return "";
  }
}
