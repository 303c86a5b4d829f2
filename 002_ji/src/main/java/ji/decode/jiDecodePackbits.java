package ji.decode;

import java.util.concurrent.atomic.AtomicBoolean;

import ji.filter.jiFilterContext;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileWrite;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * implements the packbits decompression algorithm commonly found used in TIFF images
 *
 *  Data is compressed using the following algorithm:
 *<br> 1. runs of more than 2 identical bytes are replaced by a count.
 *   byte value of -(count-1), followed by the byte.  (limit = 128)
 *<br> 2. lists of data not including a run of 3 or more identical bytes
 *   are preceded by a byte value of (count-1)
 *3. a count byte of -128 is a NOP
 */
public class jiDecodePackbits 
{
    /**
	 * Event used for display of progress whilst decompressing
	 */
	private final jiStatusEvent progressEvent; //used for display of progress whilst decompressing
    /**
	 * Number of bytes between two progress updates
	 */
	private int progressBuffer; //used for display of progress whilst decompressing
    /**
	 * Bytes left until the next progress update
	 */
	private int progress; //used for display of progress whilst decompressing
    /**
	 * Total number of bytes expected for the image
	 */
	private int progressLength; //used for display of progress whilst decompressing
    /**
	 * Bytes not yet reported as progress
	 */
	private int progressSoFar; // used for display of progress whilst decompressing

    /**
	 * Set when decompression is aborted
	 */
	private final AtomicBoolean aborted = new AtomicBoolean(); // used to stop decompress routine

    /**
     * Abort Method:
     */
    public final void abort()
    {
        // The decompress loop checks this flag only before each control byte, so a run or literal
        // already started is finished first.
        aborted.set(true);
    }
    //---------------------------------------------------------------------------------------------------------------
    /**
     * Standard Constructor:
     */
    public jiDecodePackbits(jiStatusListener sta, jiImageHeader h, jiDIBWrite dib) throws Exception 
    {
        // used for display of progress during decomp:
        if (sta != null) { // do calculate the progress values:
            // Expected output size drives only the progress display. For 1 BPP a width of 100 and
            // height of 10 give (100>>3)*10 = 120 bytes. Depths not listed leave it at 0.
            if (h.bitsPerSample < 2) {
                progressLength = (h.getWidth() >> 3) * h.getHeight();
            } else if (h.bitsPerSample == 4) {
                // For 4 BPP each row counts width/2 bytes plus one, so a width of 101 gives 51
                // bytes per row.
                progressLength = (1 + (h.getWidth() / 2)) * h.getHeight();
            } else if (h.bitsPerSample == 8) {
                progressLength = h.getWidth() * h.getHeight();
            } else if (h.bitsPerSample == 24) {
                progressLength = 3 * h.getWidth() * h.getHeight();
            } else if (h.bitsPerSample == 32) {
                progressLength = 4 * h.getWidth() * h.getHeight();
            }
            // This counts down by progressBuffer at each update. The percentage shown is
            // 100*(progressLength - progressSoFar)/progressLength.
            progressSoFar = progressLength; // when 0, set to 100%
            // For example, 3000 bytes give an update every 200 bytes, and 150 bytes give
            // max(10,16) = 16.
            progressBuffer = Math.max((progressLength / 15), 16); // update about every 1/15 of the data, at least every 16 bytes
            progress = progressBuffer;
            // One event object is reused, and only its text changes per update.
            progressEvent = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "");
        } else {
            progressEvent = null;
        }
    }
    //---------------------------------------------------------------------------------------------------------------
    /**
     */
    public final void close()
    {
    }
	//---------------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------------
	/**
	 *  decompresses a TIFF PackBits data stream,
     *@param inFile
     *@param stat
     *@param dataLen
     *@param width
     *@param height
     *@param hdr
     *@param image
     *@param outFile
     *@param filterContext
     *@return
     *@exception Exception
	 */
    public final int decompress(TIFFStripReadHelper inFile, jiStatusListener stat, int dataLen, int width,
            int height, jiImageHeader hdr, jiDIBWrite image, jiFileWrite outFile, jiFilterContext filterContext) throws Exception 
    {
        int outCount;
        int count;
        byte[] data;
        int dataVal;
        int tileSize;
        int tileSize2;
        int i, j;
        boolean useBlockWrite = false;
        byte[] lastLine = null;
        int width1;
        int getAmount;
        boolean isInverted = false;
        byte[] inBuffer;
        int inBufferFill, inBufferPtr;
        int dataIn;

        // With photometric 1, bytes are inverted while decoding only when there is no image or no
        // palette. With a palette, 4 and 8 BPP data are inverted in the finally block instead.
        if (hdr.photometric == 1) {
            isInverted = image == null || image.getPalette() == null;
        }

        if (hdr.bitsPerSample < 2) {
            //monochrome binary, 1 BPP
            width1 = (width + 7) & 0xFFFFFFF8;  //width1 is rounded up to a multiple of 8
            count = width1 * height / 8;
            // The buffer holds about 100 KB worth of rows. A width of 1000 gives 102 rows and a
            // 102000-byte buffer.
            tileSize = Math.max(100 * 1024 / width, 1);
            tileSize2 = width * tileSize;
            data = new byte[tileSize2];
            // The progress block below is skipped for 1 BPP, whatever listener was passed in.
            stat = null; // no progress display for 1 BPP images
        } else if (hdr.bitsPerSample == 4) {
            //color index binary, 4 BPP
            data = image.getByteImageData();
            count = data.length;
            // For example, data.length 5000 and width 100 give tileSize 50 and tileSize2 10000.
            // outCount stops at count before reaching that, so no flush happens.
            tileSize = Math.max((2 * data.length + 1) / (2 * width), 1);
            tileSize2 = 2 * width * tileSize;
        } else if (hdr.bitsPerSample == 8) {
            //color index binary, 8 BPP
            if (image.isBlockWrite()) {
                // This also decodes into the DIB array. tileSize2 comes to about twice the array
                // (10000 bytes at width 100 give 20000), so output stops at count before any
                // flush.
                data = image.getByteImageData();
                count = data.length;
                tileSize = Math.max((2 * data.length / width), 1);
                tileSize2 = tileSize * width;
            } else {
                // Here decoded bytes go to image.writeBlock in chunks. A width of 1000 gives 204
                // rows, so chunks are 204000 bytes.
                useBlockWrite = true;
                count = width * height;

                tileSize = Math.min(width, 200 * 1024 / width);
                tileSize2 = tileSize * width;

                data = new byte[tileSize2];
                lastLine = new byte[tileSize2];
            }
        } else if (hdr.bitsPerSample == 24) {
            //true color, 24 BPP (RRGGBB)
            count = 3 * width * height;
            // The whole image is decoded into one array and converted to pixels in the finally
            // block. tileSize2 is twice count, so the flushes to outFile never trigger.
            data = new byte[count];            //RGB, 3 bytes per pixel
            tileSize2 = data.length * 2;
        }
        else if (hdr.bitsPerSample == 32) {
            //true color, 32 BPP (RRGGBBAA)
            count = 4 * width * height;
            data = new byte[count];            //RGBA, 4 bytes per pixel (converted to RGB during decompress)
            tileSize2 = data.length * 2;

        } else {
            // This throws before the try, so the finally conversions do not run for other depths.
            throw new UnsupportedOperationException("Unsupported bitsPerSample " + hdr.bitsPerSample);
        }

        long t1 = System.currentTimeMillis();

        outCount = 0;
        try {

            dataIn = 0;
            // The input buffer size depends only on width, not on depth. For example, a width of
            // 1000 gives 204*1000 bytes.
            getAmount = Math.min(width, 200 * 1024 / width) * width;
            inBuffer = new byte[getAmount];
            // After every byte taken, the buffer is refilled once the pointer reaches the fill
            // mark. This keeps inBufferPtr on an unread byte for the next access.
            inBufferFill = inFile.read(inBuffer);
            inBufferPtr = 0;
            // The loop stops after dataLen compressed bytes, count output bytes, or an abort.
            while (dataIn < dataLen && outCount < count && !aborted.get()) {

                // This flushes output left full by the previous control byte before decoding the
                // next one.
                if (outCount >= tileSize2 || outCount >= count) { //if output buffer is full:
                    if (useBlockWrite) {
                        image.writeBlock(data, outCount, -1, -1, true);
                    } else {
                        outFile.write(data, 0, outCount);
                    }
                    outCount = 0;
                }

                // Java bytes are signed, so the PackBits control values -128..127 come out
                // directly.
                dataVal = inBuffer[inBufferPtr++];
                if (inBufferPtr >= inBufferFill) { //refill input buffer
                    inBufferFill = inFile.read(inBuffer);
                    inBufferPtr = 0;
                }

                dataIn++;

                // A control byte n in 0..127 is followed by n+1 literal bytes. A control byte that
                // is the last byte of the stream is ignored.
                if (dataVal >= 0 && dataVal <= 127 && dataIn < dataLen) //just a list of bytes (includes color data)
                {
                    // copy the literal bytes into the output buffer:

                    for (i = 0; i < dataVal + 1 && dataIn < dataLen && outCount < count; i++) {
                        // In byte arithmetic, 255 - b is the bitwise complement, so 0x00 becomes
                        // 0xFF and 0xFF becomes 0x00.
                        data[outCount] = inBuffer[inBufferPtr++];
                        if (isInverted) {
                            data[outCount] = (byte) (255 - data[outCount]);
                        }
                        outCount++;

                        if (inBufferPtr >= inBufferFill) { //refill input buffer
                            inBufferFill = inFile.read(inBuffer);
                            inBufferPtr = 0;
                        }

                        dataIn++;
                        // This counts down once per output byte toward the next progress update.
                        progress--;

                        // flush the output buffer when full:
                        if (outCount >= tileSize2) {
                            // A literal longer than the space left in the buffer is flushed
                            // mid-copy and continues at index 0.
                            if (useBlockWrite) {
                                image.writeBlock(data, outCount, -1, -1, true);
                            } else {
                                outFile.write(data, 0, outCount);

                            }
                            outCount = 0;
                        }

                    }
                } else if (dataVal < 0 && dataVal >= -127 && dataIn < dataLen) // -128 is no op
                {
                    // repeat the next byte -dataVal + 1 times:

                    byte repVal = inBuffer[inBufferPtr++];
                    // A control byte n in -127..-1 repeats the next byte; -128 matches neither
                    // branch and consumes only itself.
                    if (isInverted) {
                        repVal = (byte) (255 - repVal);
                    }

                    if (inBufferPtr >= inBufferFill) { //refill input buffer
                        inBufferFill = inFile.read(inBuffer);
                        inBufferPtr = 0;
                    }

                    dataIn++;

                    // The repeat count is -n+1, so -3 writes 4 copies. Output is capped at count.
                    for (i = 0; i < -dataVal + 1 && outCount < count; i++) {
                        data[outCount++] = repVal;
                        progress--;
                        if (outCount >= tileSize2) {
                            if (useBlockWrite) {
                                image.writeBlock(data, outCount, -1, -1, true);
                            } else {
                                outFile.write(data, 0, outCount);
                            }
                            outCount = 0;
                        }
                    }

                }

                // For example, with progressLength 3000 and progressBuffer 200, the first update
                // reports 100*200/3000 = 6.
                if (stat != null && (progress <= 0)) {
                    progressSoFar -= progressBuffer;
                    progressEvent.setText("" + (100 * (progressLength - progressSoFar) / progressLength));
                    stat.statusChanged(progressEvent);
                    progress = progressBuffer;
                }

            }  //end while

            if (stat != null) {
                // 100 is reported even after an abort or an early stop.
                progressEvent.setText("100");
                stat.statusChanged(progressEvent);
            }
        } finally {

            // This runs after exceptions and aborts too, so partly decoded data is still converted
            // and written. Undecoded bytes remain zero.
            j = data.length;
            if ((hdr.bitsPerSample == 4)) {
                if (hdr.photometric == 1 && !isInverted) {
                    //invert black and white
                    for (i = 0; i < j; i++) {
                        data[i] = (byte) (255 - data[i]);
                    }
                }
            } else if ((hdr.bitsPerSample == 8)) {
                // This hands the last partial chunk of the chunked 8 BPP path to writeBlock.
                if (useBlockWrite) {
                    if ((data != null) && outCount >= 0) {
                        image.writeBlock(data, outCount, -1, -1, true);
                        outCount = 0;
                    }
                } else if (hdr.photometric == 1 && !isInverted) {
                    //invert black and white
                    for (i = 0; i < j; i++) {
                        data[i] = (byte) (255 - data[i]);
                    }
                }
            } else if (hdr.bitsPerSample == 24) {
                // Conversion works in blocks of whole rows. A width of 1000 and height of 2000
                // give 409 rows, so 409000 pixels per block.
                int numPixelDataPixels = 100 * 4096; // at most 100 lines of 4096 pixels
                if (numPixelDataPixels > (width * height)) {
                    numPixelDataPixels = width * height;
                }
                int lines = Math.max(numPixelDataPixels / width, 1);
                tileSize2 = lines * width;
                int[] pixelData = new int[tileSize2];  // for a 4k wide image, 409600 pixels resulting
                int ptCnt = 0;
                int unusedCount = tileSize2;
                // Row arguments start at 1 and advance by lines per block.
                tileSize = 1;
                try {
                    for (i = 0; i < j; i += 3) {
                        // Each pixel is packed as opaque ARGB. The & 0xFF stops sign extension of
                        // bytes of 128 or more.
                        pixelData[ptCnt++] = 0xFF000000 | ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
                        if (--unusedCount == 0) { // buffer full, do output:
                            image.writeBlock(pixelData, ptCnt, tileSize, tileSize + lines, true);
                            tileSize += lines;
                            unusedCount = tileSize2;
                            ptCnt = 0;
                        }
                    }
                } catch (Exception ex) {
                    // A conversion failure is logged, and the pixels converted so far are still
                    // written below.
                    jiLogManager.handleException(null, ex);
                }
                if (ptCnt > 0) {
                    // The final partial block is written with height as its end row.
                    image.writeBlock(pixelData, ptCnt, tileSize, height, true);
                }
                pixelData = null;
            }
            else if (hdr.bitsPerSample == 32) {
                int numPixelDataPixels = 100 * 4096; // at most 100 lines of 4096 pixels
                if (numPixelDataPixels > (width * height)) {
                    numPixelDataPixels = width * height;
                }
                int lines = Math.max(numPixelDataPixels / width, 1);
                tileSize2 = lines * width;
                int[] pixelData = new int[tileSize2];  // for a 4k wide image, 409600 pixels resulting
                int ptCnt = 0;
                int unusedCount = tileSize2;
                tileSize = 1;
                try {
                    for (i = 0; i < j; i += 4) {
                        // The fourth byte of each pixel is skipped, and alpha is always set to
                        // 0xFF.
                        pixelData[ptCnt++] = 0xFF000000 | ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
                        if (--unusedCount == 0) { // buffer full, do output:
                            image.writeBlock(pixelData, ptCnt, tileSize, tileSize + lines, true);
                            tileSize += lines;
                            unusedCount = tileSize2;
                            ptCnt = 0;
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(null, ex);
                }
                if (ptCnt > 0) {
                    image.writeBlock(pixelData, ptCnt, tileSize, height, true);
                }
                pixelData = null;
                // The caller's header reads 24 BPP afterwards, matching the converted pixels.
                hdr.bitsPerSample = 24;	//reset back to rgb as bpp
            } else if ((data != null) && outCount >= 0) {
                outFile.write(data, 0, outCount);
            }
            data = null;
        }
        data = null;
        // This returns height regardless of how many bytes were actually decoded.
        return height;
    }
    //---------------------------------------------------------------------------------------------------------------
}
