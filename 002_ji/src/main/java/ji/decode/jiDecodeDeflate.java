/*
 * Decodes Deflate-compressed image data by inflating the source bytes behind an InputStream and
 * passing that stream to the inherited stream decoder. For 1-bit and 2-bit samples, the inflated
 * output is capped at the size of the packed image, so the decoder never receives bytes beyond it.
 * Other depths use a cap of -1, meaning output continues until the inflater stops producing data.
 */
package ji.decode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import ji.filter.jiFilterContext;
import ji.image.jiDIBWrite;
import ji.io.jiFile;
import ji.v1event.jiStatusListener;

/**
 * Handles images compressed using Deflate compression.
 */
public class jiDecodeDeflate extends jiDecodeStream
{
    
    public jiDecodeDeflate(String decodePath)
    {
        super(decodePath);
    }
    
    @Override
    public int streamDecompress(byte src[], jiStatusListener statusListener, int srcLen, int xSize, int ySize,
                                   int bpc, int pixelDepth, int predictor, int stride, jiDIBWrite dest, int destOffset, jiFile file,
                                   jiFilterContext ctx, boolean shared, int mode) throws java.io.IOException
    {
        // calculate the length of the output data -- only applies to 1 and 2 bit images
        int maxOutputLength = -1;
        
        // Each row is rounded up to whole bytes. For xSize 10, (10+7)&~7 gives 16, which is 2
        // bytes per row, so a ySize of 3 caps the output at 6 bytes.
        if (bpc == 1) {
            maxOutputLength = ((xSize + 7) & ~0x7) / 8 * ySize;
        }
        else if (bpc == 2) {
            // At 2 bits, four pixels fit in a byte. For xSize 5, (5+3)&~3 gives 8, and 8/4 gives 2
            // bytes per row.
            maxOutputLength = ((xSize + 3) & ~0x3) / 4 * ySize;
        }
        
        InputStream in = new BufferedInputStream(new jiDeflateInputStream(src, srcLen, maxOutputLength));
        
        try {
            return streamDecompress(in, xSize, ySize, bpc, pixelDepth, predictor, stride, dest, destOffset, file, mode);
        }
        finally {
            // Closing in finally releases the stream even when decoding throws.
            in.close();
        }
    }
    
    
    private class jiDeflateInputStream extends InputStream
    {
        /**
         * The inflater receives the whole compressed input at construction, and its internal state
         * serves as the stream's read position.
         */
        private final Inflater inflater = new Inflater();
        private final byte oneByte[] = new byte[1];
        private final int maxOuputLength;
        /**
         * This counts the inflated bytes handed out so far, and both read methods check it against
         * the cap.
         */
        private int numOutput = 0;
        
        public jiDeflateInputStream(byte data[], int length, int maxOutputLength)
        {
            inflater.setInput(data, 0, length);
            this.maxOuputLength = maxOutputLength;
        }
        
        @Override
        public int read(final byte data[], final int offset, final int length) throws IOException
        {
            // These argument checks follow the InputStream contract for bulk reads.
            if (data == null) throw new NullPointerException();
            else if (offset < 0 || length < 0 || length > data.length-offset)
                throw new IndexOutOfBoundsException();
            else if (length == 0) return 0;
            
            // just call the inflater, data has already been extracted
            try {
                if (inflater.finished() == true) return -1;
                if (maxOuputLength != -1 && numOutput >= maxOuputLength) return -1;
                
                int value;
                // The request is clamped to what remains under the cap. For example, with a cap of
                // 6, 4 bytes already returned and length 8, only 2 bytes are requested.
                if (maxOuputLength > -1 && numOutput + length > maxOuputLength) {
                    value = inflater.inflate(data, offset, maxOuputLength - numOutput);
                }
                else {
                    value = inflater.inflate(data, offset, length);
                }
                
                // A zero result means the inflater needs more input or a dictionary. Since all
                // input was supplied at construction, this is reported as end of stream.
                if (value == 0) {
                    return -1;
                }
                
                numOutput += value;
                return value;
            }
            catch (DataFormatException e) {
                // Corrupt data is rethrown as an IOException, so callers deal with one exception
                // type.
                throw new IOException(e);
            }
        }
        
        /**
         * Read a single byte from the stream.
         */
        @Override
        public int read() throws IOException
        {
            try {
                if (inflater.finished() == true) return -1;
                if (maxOuputLength != -1 && numOutput >= maxOuputLength) return -1;
                
                // The single-byte path applies the same cap and updates the same counter as the
                // bulk read.
                int numRead = inflater.inflate(oneByte, 0, 1);
                if (numRead == 1) {
                    ++numOutput;
                    return oneByte[0] & 0xff;
                }
                
                // return end of stream nicely
                return -1;
            }
            catch (DataFormatException e) {
                throw new IOException(e);
            }
        }
        
    }
    
}
