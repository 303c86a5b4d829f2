package ji.decode;

import java.util.concurrent.atomic.AtomicBoolean;

import ji.filter.jiFilterContext;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiTile;
import ji.io.jiFileRead;
import ji.io.jiFileSwap;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * decoder for raw (non-compressed) image sample data.
 */
public class jiDecodeRaw 
{

    private static final int intMaxShortValue = 0xFFFF;
    private static final short shortMaxShortValue = (short) 0xFFFF;
    /**
     * Set when the decoding is aborted
     */
    private AtomicBoolean aborted = new AtomicBoolean();
    /**
     * This is the write position in the DIB array for 4 BPP data. Successive calls append, and
     * open resets it.
     */
    private int byteOffset;
    /**
     * This is the index of the tile decoded next. It advances only at the end of the 1 BPP tiled
     * path.
     */
    private int tileCount;
    private final jiTile tile = new jiTile();
    private String parentId;
    private jiImageHeader imageHeader;
    private jiDIBWrite dib;
    private jiStatusListener statusListener;
    /**
     * This is the capacity of decompLine, which is allocated once on first high-memory use.
     */
    private int maxDecompWidth;
    private int[] decompLine;

    /**
     * Method that aborts the decoding of the image
     */
    public final void abort() {
        aborted.set(true);
    }
    //---------------------------------------------------------------------------------------------------------------
    /**
     *
     * Open Method for the decoding: sets up tile access.
     *
     * @param sta
     * @param hdr
     * @param image
     * @param fileRead
     * @param jiFile
     * @param ID
     * @exception Exception
     */
    public final void open(jiStatusListener sta, jiImageHeader hdr, jiDIBWrite image, jiCacheFile fileRead, Object jiFile, String ID) throws Exception {
        // Call open before decompress, since it resets the offsets and sets up tiles.
        byteOffset = 0;
        //set up tile access
        tile.initTiles(hdr, fileRead, ID);
        tileCount = 0;

        parentId = ID;
        imageHeader = hdr;
        statusListener = sta;
        dib = image;
        maxDecompWidth = hdr.getWidth() * 10;
    }

    //---------------------------------------------------------------------------------------------------------------
    /**
     * finishes tiled processing and releases references.
     */
    public final void close() {
        // This clears the references, so decompress needs a new open after close.
        tile.finishTiledProcessing(imageHeader, statusListener, dib, false, parentId);
        imageHeader = null;
        statusListener = null;
        dib = null;
        decompLine = null;
    }

    //---------------------------------------------------------------------------------------------------------------
    /**
     * method for decompressing raw (non-compressed) image data to a jiDIBWrite interface.
     * @param inFile
     * @param stat
     * @param count
     * @param width
     * @param height
     * @param hdr
     * @param startPos
     * @param y
     * @param image
     * @param filterContext
     * @param buffSize
     * @param photometric
     * @return the number of lines written, or 0 after a tile was decoded
     * @exception Exception
     */
    public final int decompress(jiFileRead inFile, jiStatusListener stat, int count, int width, int height,
            jiImageHeader hdr, int startPos, int y, jiDIBWrite image, jiFilterContext filterContext, int buffSize, int photometric) throws Exception {
        byte[] data;
        int readSoFar = 0;
        int rowStart = 0;
        int i, j, k;
        int scanlineSize;
        short[] runLengths;
        // The wrapper reads inFile through a buffer of buffSize. It is closed in finally on every
        // return path.
        jiFileSwap swapFile = new jiFileSwap(inFile, buffSize);
        try {
            jiStatusEvent progressEvent;
            if (stat != null) {
                progressEvent = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "");
            } else {
                progressEvent = null;
            }

            int tiledRowCount;

            int tileLine = 0;
            int currentTileHeight = 0;
            int bitsPerSample = hdr.bitsPerSample;
            int samplesPerPixel = hdr.samplesPerPixel;
            // For tiled images, width and height are replaced by the size of one tile.
            if (hdr.tileHeight > 0) {
                // tiled image: decode the size of one tile
                height = hdr.tileHeight;
                width = hdr.tileWidth;
            }

            tile.initTileDecomp(hdr, tileCount);

            swapFile.seek(startPos);

            if (bitsPerSample == 4) {
                //color index binary, 4 BPP
                data = image.getByteImageData();			//get reference to target DIB data
                byte[] buffer = new byte[count];
                // For example, two 500-byte strips land at offsets 0 and 500 of the DIB array.
                int readCount = swapFile.read(data, byteOffset, count);
                int dataPtr = byteOffset;
                int dataLen = dataPtr + readCount;

                // Only the bytes just read are inverted.
                if (photometric == 1 && (image == null || image.getPalette() == null)) {
                    for (i = dataPtr; i < dataLen; i++) {
                        data[i] = (byte) (255 - data[i]);            // photometric 1: invert colors if no palette available
                    }
                }

                byteOffset += readCount;  //memory offset.
                return height;
            } else if (bitsPerSample == 8) {
                //color index binary, 8 BPP
                if (image.isBlockWrite()) {
                    data = image.getByteImageData();			//get reference to target DIB data
                    // This places the strip at row y, with one byte per pixel and rows of exactly
                    // width bytes.
                    int readCount = swapFile.read(data, y * width, count);

                    int dataPtr = y * width;
                    int dataLen = dataPtr + readCount;
                    if (photometric == 1 && (image == null || image.getPalette() == null)) {
                        for (i = dataPtr; i < dataLen; i++) {
                            data[i] = (byte) (255 - data[i]);            // photometric 1: invert colors if no palette available
                        }
                    }

                    return height;
                } else {

                    // A width of 1000 gives 102 rows per chunk, so chunks are 102000 bytes.
                    int tileSize2 = 100 * 1024;    //limit output buffer to max 100k
                    if (tileSize2 > (width * height)) {
                        tileSize2 = (width * height);
                    }
                    int numPixelDataLines = Math.max(tileSize2 / width, 1);
                    tileSize2 = numPixelDataLines * width;

                    currentTileHeight = 0;

                    try {
                        j = count;
                        data = new byte[tileSize2];
                        while (readSoFar < j) {  //loop to chunk down the decomp in blocks
                            readSoFar += swapFile.read(data, 0, tileSize2);
                            k = j / 20;
                            int level = 100 * y / image.getHeight();

                            // Every pass hands a full chunk to writeBlock. Row arguments here are
                            // y plus the rows done, plus 1.
                            image.writeBlock(data, tileSize2, y + currentTileHeight + 1, y + currentTileHeight + numPixelDataLines + 1, true);
                            currentTileHeight += numPixelDataLines;

                            if (stat != null) {
                                progressEvent.setText("" + (level + (100 * (height - currentTileHeight) / image.getHeight())));
                                stat.statusChanged(progressEvent);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure is logged, and height is still returned.
                        jiLogManager.handleException(parentId, ex);
                    }
                    return height;
                }

            } else if (bitsPerSample == 16 && samplesPerPixel == 1) {
                //monochrome binary, 16 BPP (WORD)
                data = new byte[count];
                int readCount = swapFile.read(data, 0, count);

                int numPixelDataPixels = 100 * 4096; // at most 100 lines of 4096 pixels
                if (numPixelDataPixels > (width * height)) {
                    numPixelDataPixels = width * height;
                }
                int lines = Math.max(numPixelDataPixels / width, 1);
                int tileSize2 = lines * width;
                int[] pixelData = new int[tileSize2];  // for a 4k wide image, 409600 pixels resulting

                int ptCnt = 0;
                int unusedCount = tileSize2;
                try {
                    int pxl;

                    for (i = 0; i < readCount; i += 2) {
                        // use the high byte of each sample as gray value
                        pxl = data[i + 1] & 0xFF;
                        pixelData[ptCnt++] = 0xFF000000 | ((pxl & 0xFF) << 16) | ((pxl & 0xFF) << 8) | (pxl & 0xFF);
                        if (--unusedCount == 0) { // buffer full, do output:
                            // In this path row arguments begin at y + rowStart and end at that
                            // plus lines - 1.
                            image.writeBlock(pixelData, ptCnt, y + rowStart, y + rowStart + lines - 1, true);
                            rowStart += lines;
                            unusedCount = tileSize2;
                            ptCnt = 0;
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                if (ptCnt > 0) {
                    image.writeBlock(pixelData, ptCnt, y + rowStart, y + height - 1, true);
                }
                pixelData = null;
                return height;  //raw, just return 'height' as written lines.
            } else if (bitsPerSample == 24) {
                //true color, 24 BPP (RRGGBB)
                int numPixelDataPixels = 100 * 4096; // at most 100 lines of 4096 pixels
                if (numPixelDataPixels > (width * height)) {
                    numPixelDataPixels = width * height;
                }
                int lines = Math.max(numPixelDataPixels / width, 1);
                int tileSize2 = lines * width;
                int[] pixelData = new int[tileSize2];  // for a 4k wide image, 409600 pixels resulting

                int ptCnt = 0;
                int unusedCount = tileSize2;

                try {
                    j = count;
                    // This reads one block of pixels at a time rather than the whole strip. k
                    // indexes the chunk, while i counts toward count. Abort is checked per pixel.
                    data = new byte[tileSize2 * 3];
                    swapFile.read(data, 0, tileSize2 * 3);
                    k = 0;
                    int level = 100 * y / image.getHeight();
                    for (i = 0; (i < j) && !aborted.get(); i += 3) {
                        pixelData[ptCnt++] = 0xFF000000 | ((data[k] & 0xFF) << 16) | ((data[k + 1] & 0xFF) << 8) | (data[k + 2] & 0xFF);
                        k += 3;
                        if (--unusedCount == 0) { // buffer full, do output:
                            // In this path row arguments run from y + rowStart + 1 to y + rowStart
                            // + lines + 1.
                            image.writeBlock(pixelData, ptCnt, y + rowStart + 1, y + rowStart + lines + 1, true);
                            rowStart += lines;
                            unusedCount = tileSize2;
                            ptCnt = 0;
                            k = 0;
                            swapFile.read(data, 0, tileSize2 * 3);
                            if (stat != null) {
                                progressEvent.setText("" + (level + (100 * rowStart / height)));
                                stat.statusChanged(progressEvent);
                            }

                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                if (ptCnt > 0) {
                    image.writeBlock(pixelData, ptCnt, y + rowStart + 1, y + height, true);
                }
                pixelData = null;
                return height;  //raw, just return 'height' as written lines
            } else if (bitsPerSample == 32) {
                //true color, 32 BPP: RGBA (rgb + transparency)
                data = new byte[count];
                int readCount = swapFile.read(data, 0, count);

                int numPixelDataPixels = 100 * 4096; // at most 100 lines of 4096 pixels
                if (numPixelDataPixels > (width * height)) {
                    numPixelDataPixels = width * height;
                }
                int lines = Math.max(numPixelDataPixels / width, 1);
                int tileSize2 = lines * width;
                int[] pixelData = new int[tileSize2];  // for a 4k wide image, 409600 pixels resulting

                int ptCnt = 0;
                int unusedCount = tileSize2;
                try {
                    if (photometric > 4) {
                        //photometric>4: color values are stored inverted, so invert again.
                        for (i = 0; i < readCount; i += 4) {
                            // Shift binds looser than minus, so each channel becomes 255 - value
                            // before shifting.
                            pixelData[ptCnt++] = 0xFF000000 | (255 - ((int) data[i + 0] & 0xFF) << 16) | (255 - ((int) data[i + 1] & 0xFF) << 8) | (255 - ((int) data[i + 2] & 0xFF));
                            if (--unusedCount == 0) { // buffer full, do output:
                                image.writeBlock(pixelData, ptCnt, y + rowStart, y + rowStart + lines - 1, true);
                                rowStart += lines;
                                unusedCount = tileSize2;
                                ptCnt = 0;
                            }
                        }
                    } else {  //standard image
                        for (i = 0; i < readCount; i += 4) {
                            pixelData[ptCnt++] = 0xFF000000 | ((int) data[i + 0] & 0xFF) << 16 | ((int) data[i + 1] & 0xFF) << 8 | ((int) data[i + 2] & 0xFF);
                            if (--unusedCount == 0) { // buffer full, do output:
                                image.writeBlock(pixelData, ptCnt, y + rowStart, y + rowStart + lines - 1, true);
                                rowStart += lines;
                                unusedCount = tileSize2;
                                ptCnt = 0;
                            }
                        }
                    }

                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                if (ptCnt > 0) {
                    image.writeBlock(pixelData, ptCnt, y + rowStart, y + height - 1, true);
                }
                pixelData = null;
                return height;  //raw, just return 'height' as written lines.
            } else {
                // bitsPerSample of 1 (or others)
                int size = (width + 7) & 0xFFFFFFF8;
                // This rounds width up to whole bytes in bits. j is the number of rows counted per
                // refill; a width of 1728 gives j = 512000/1728 = 296.
                j = Math.min(512 * 1000 / size, height);
                int bufferSize = j * size;
                data = new byte[bufferSize];

                // A line of width bits yields at most width runs plus one leading zero-length run.
                runLengths = new short[width + 1]; 	//store for up-to 1 extra run for EOL.
                int bufLen = 0;
                scanlineSize = (width + 7) & 0xFFFFFFF8;	//pad scanline to a BYTE boundary.
                for (tiledRowCount = 0; tiledRowCount < height && !aborted.get(); tiledRowCount++) {
                    //refill the buffer when all its lines were used:
                    if (tiledRowCount >= bufLen) {
                        // This is the file offset of the row. With width 13 (2 bytes per row), row
                        // 5 starts at startPos + 10. The code seeks only when the pointer differs.
                        int readingPoint = startPos + tiledRowCount * scanlineSize / 8;

                        if (swapFile.getFilePointer() != readingPoint) {
                            swapFile.seek(readingPoint);
                        }

                        int readCount = swapFile.read(data, 0, bufferSize);
                        bufLen += j;

                        // invert photometric if no palette is available:
                        if (photometric == 1 && (image == null || image.getPalette() == null)) {
                            for (i = 0; i < readCount; i++) {
                                data[i] = (byte) (255 - data[i]);
                            }
                        }
                    }

                    // convert the bit line into run lengths of alternating bit values:
                    int byteCount = 0;
                    short dataCount = 0;
                    int runCount = 0;
                    int dividior = 7;
                    // This is the byte offset of the row inside the buffer, counted from the first
                    // row of the current refill.
                    int dataPtr = (tiledRowCount - (bufLen - j)) * scanlineSize / 8;
                    int dataVal = data[dataPtr++] & 0xFF;
                    for (i = 0; i < runLengths.length; i++)
                    {
                        runLengths[i] = 0;	//make all zero
                    }

                    // Bits are read most significant first. Runs alternate starting with 0-bits,
                    // so bits 1,1,0 give runs 0, 2, 1.
                    for (i = 0; i < width; i++) {
                        int byteVal = 1 & (dataVal >>> dividior--);

                        if (dividior < 0) {
                            dividior = 7;
                            dataVal = data[dataPtr++];
                        }

                        if (byteVal != byteCount) {
                            runLengths[runCount++] = dataCount;
                            byteCount = byteVal;
                            dataCount = 0;
                        }
                        dataCount++;
                    }

                    // The final run is only closed here, after the last bit.
                    if (dataCount > 0 && runCount < runLengths.length) {
                        runLengths[runCount++] = dataCount;
                    }

                    if (image.isHighMem()) {

                        if (decompLine == null) {
                            decompLine = new int[maxDecompWidth];
                        }

                        // The run lengths are widened into the reused int line for the high-memory
                        // writer, together with the absolute row y + tiledRowCount.
                        for (k = 0; k < runCount; k++) {
                            decompLine[k] = runLengths[k];
                        }
                        tile.writeDIBByteStreamLine(decompLine, runCount, y + tiledRowCount, tileLine, tileCount, hdr, image, true);
                    } else {
                        tile.writeDIBline(runLengths, runCount, tileLine, tileCount, image, hdr);
                    }
                    tileLine++;
                } //end for tileRowCount
                if (!hdr.tiled) {
                    // This is fewer than height if decoding was aborted.
                    return tiledRowCount;
                }
                tileCount++;	//and start again...
                if (stat != null) {
                    // This shows completed tiles as a percentage; 3 of 12 tiles shows 25.
                    progressEvent.setText("" + (100 * tileCount / hdr.numTilesPerImage));
                    stat.statusChanged(progressEvent);
                }

                // For tiled images 0 is returned; the next call decodes tile tileCount.
                return 0;
            }
        } finally {
            swapFile.close();
        }
    }
    //---------------------------------------------------------------------------------------------------------------
}
