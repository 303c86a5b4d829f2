/*
 * Undoes horizontal differencing on rows of imageWidth samples. It reads chunks into lineBytes and
 * decodes them one byte per read(). With 8 or more bits per sample each byte adds the byte one
 * sample earlier; below that each byte is two 4-bit samples with a running sum.
 * totalBytesReadPerLine tracks the row position so every row restarts prediction.
 */
package ji.decode;

import java.io.IOException;
import java.io.InputStream;

public class PredictorInputStream
  extends InputStream
{
  private final InputStream is;
  private final int imageWidth;
  private final int numBitsPerSample;
  private final boolean simplePrediction;
  private final int numBytesPerSample;
  private final byte[] lineBytes;
  private final boolean nibbleFix;
  private int indexLineBytes;
  private int numBytesRead;
  private int storeNibble;
  private int totalBytesReadPerLine;
  private byte[] lastBytesRead;
  private boolean eof = false;
  
  public PredictorInputStream(InputStream is, int imagewidth, int numbits, boolean nibbleFix)
  {
    this.is = is;
    imageWidth = imagewidth;
    numBitsPerSample = numbits;
    this.nibbleFix = nibbleFix;
    
    // In nibble mode the row takes ceil(width/2) bytes, so width 5 gives 3; numBitsPerSample is
    // not used further there.
    simplePrediction = (numbits >= 8);
    
    int size = 0;
    if (simplePrediction) {
      numBytesPerSample = (numBitsPerSample / 8);
      // For example, width 100 at 16 bits gives 2 bytes per sample and a 200-byte row.
      size = imageWidth * (numBitsPerSample / 8);
    }
    else {
      numBytesPerSample = 0;
      size = (imageWidth + imageWidth % 2) / 2;
    }
    
    lineBytes = new byte[size];
    lastBytesRead = new byte[numBytesPerSample];
  }
  
  public final int read() throws IOException
  {
    if (eof) {
      return -1;
    }
    if ((numBytesRead == 0) || (indexLineBytes >= numBytesRead)) {
      // Before refilling, the last sample's decoded bytes are saved so a chunk that starts mid-row
      // can still predict its first sample.
      if ((numBytesRead != 0) && (lastBytesRead.length > 0)) {
        for (int k = numBytesPerSample - 1; k > -1; k--) {
          lastBytesRead[k] = lineBytes[(numBytesRead - numBytesPerSample + k)];
        }
      }
      int b = is.read(lineBytes);
      if (b == -1) {
        numBytesRead = 0;
        eof = true;
        return -1;
      }
      numBytesRead = b;
      indexLineBytes = 0;
    }
    
    // At each row boundary the counters reset, so the first sample passes through unchanged and
    // the nibble sum restarts at 0.
    if (totalBytesReadPerLine == lineBytes.length) {
      totalBytesReadPerLine = 0;
      storeNibble = 0;
    }
    
    if (simplePrediction) {
      // Later bytes add the byte one sample back, from this chunk or the saved bytes. At 8 bits,
      // input 10,5,250 gives 10,15,9, wrapping modulo 256.
      if (totalBytesReadPerLine >= numBytesPerSample)
      {
        if (indexLineBytes >= numBytesPerSample) {
          lineBytes[indexLineBytes] = ((byte)(lineBytes[indexLineBytes] + lineBytes[(indexLineBytes - numBytesPerSample)]));
        } else
          lineBytes[indexLineBytes] = ((byte)(lineBytes[indexLineBytes] + lastBytesRead[indexLineBytes]));
      }
    } else {
      // The high nibble plus the previous decoded value gives c, and the low nibble plus c gives
      // d; only d is masked, and only when nibbleFix is set. Previous 3 with byte 0x21 gives c=5,
      // d=6, so 0x56.
      int a = lineBytes[indexLineBytes] >> 4 & 0xF;
      int b = lineBytes[indexLineBytes] & 0xF;
      int c = a + storeNibble;
      int d = c + b;
      if (nibbleFix) d &= 0xF;
      storeNibble = d;
      lineBytes[indexLineBytes] = ((byte)(c << 4 | d));
    }
    
    totalBytesReadPerLine += 1;
    
    return lineBytes[(indexLineBytes++)] & 0xFF;
  }
}
