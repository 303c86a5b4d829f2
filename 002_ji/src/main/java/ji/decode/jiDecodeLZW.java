/*
 * Decodes LZW-compressed bytes: it wraps the input buffer in an LZWInputStream told the expected
 * output size, passes that stream to the inherited stream-based streamDecompress, and closes it
 * afterwards.
 */
package ji.decode;

import java.io.IOException;
import java.io.InputStream;

import ji.filter.jiFilterContext;
import ji.image.jiDIBWrite;
import ji.io.jiFile;
import ji.v1event.jiStatusListener;

public class jiDecodeLZW extends jiDecodeStream
{

  public jiDecodeLZW(String sSession)
  {
    super(sSession);
  }

  @Override
  public final int streamDecompress(
    byte[] lineBuffer, 
    jiStatusListener pl, 
    int compression,
    int lineBytes, 
    int inY, 
    int bytesPerPixel, 
    int predictor, 
    int interleave, 
    int interBytes, 
    jiDIBWrite dibWrite, 
    int outY, 
    jiFile f, 
    jiFilterContext ctx, 
    boolean reset,
    
    int MSB_LSB) throws IOException
  {
    //expected size of the decoded data
    int preencodedBytes = -1;
    // The expected size depends on bytesPerPixel. A value of 1 rounds lineBytes up to a multiple
    // of 8 and divides by 8, so 10 gives 2 bytes per line. A value of 24 gives 3 × lineBytes per
    // line, and any other value passes 0.
    if(bytesPerPixel != 1)
    {
      if(bytesPerPixel == 24)
        preencodedBytes = 3 * inY * lineBytes;
      else
        preencodedBytes = 0;
    }
    else
      preencodedBytes = ((lineBytes + 7) & ~7) / 8 * inY;

    InputStream is = new LZWInputStream(lineBuffer, compression, preencodedBytes);
    
    // The finally block closes the stream even when decoding throws.
    try
    {
      return(streamDecompress(is, lineBytes, inY, bytesPerPixel, predictor, interleave, interBytes, dibWrite, outY, f, MSB_LSB));
    }
    finally
    {
      //close the stream
      is.close();
    }
  }

}
