/*
 * Decodes a JBIG2 stream held in a byte array. Signed bytes become unsigned short values, the
 * optional globals are placed before the main data, and Jbig2Image.parseChunks does the decoding.
 * Every output byte is then bit-inverted. Any failure prints a stack trace and returns null.
 */
package syderix.filter.jpdf.jbig2;

import syderix.filter.jpdf.jbig2.js.Chunk;
import syderix.filter.jpdf.jbig2.js.Jbig2Image;

public class JBIG2Decoder
{
  public byte[] decode(final byte[] blobByte, byte[] globalsByte)
  {
    try
    {
      Chunk globalsChunk = null;

      if (globalsByte != null)
      {
        final short[] globals = new short[globalsByte.length];
        for (int i = 0; i < globalsByte.length; i++)
        {
          // Masking with 0xFF turns a signed byte such as -1 into 255, giving the 0..255 range the
          // chunks hold.
          globals[i] = (short) (globalsByte[i] & 0xFF);
        }
        globalsChunk = new Chunk(globals, 0, globals.length);
      }
  
      final short[] blob = new short[blobByte.length];
      for (int i = 0; i < blobByte.length; i++)
      {
        blob[i] = (short) (blobByte[i] & 0xFF);
      }
      final Chunk blobChunk = new Chunk(blob, 0, blob.length);
  
      final Jbig2Image jbig2 = new Jbig2Image();
  
      final Chunk[] chunks;
  
      if (globalsChunk == null)
      {
        chunks = new Chunk[] { blobChunk };
      }
      else
      {
        chunks = new Chunk[] { globalsChunk, blobChunk };
      }
  
      final short[] res = jbig2.parseChunks(chunks);
  
      final byte[] ret = new byte[res.length];
      for (int i = 0; i < res.length; i++)
      {
        // XOR with 0xFF flips every bit, so a result of 0x0F becomes 0xF0.
        ret[i] = (byte) (res[i] ^ 0xFF);
      }

      return ret;
    }
    catch (final Throwable t)
    {
      t.printStackTrace();
      
      return null;
    }
  }
}
