package ji.image;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.List;

import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.util.jiCommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;

import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiRamLineBytes implements RamLineBytesInterface {
    private byte[] bytes;
    private final int numLines;
    /**
     * Current line width (1 byte per pixel)
     */
    private final int lineWidth;
    /**
     * Current rotation
     */
    private int rotation;
    /**
     * Current flip
     */
    private int flip;
    private double scale = 1.0;
    private java.awt.image.ColorModel model;
    private final String filename;
    private jiCacheFile fileCache;
    private jiFile dataFile;
    private boolean border = true;
    private boolean isOpenForWrite;
    private byte[] lBytes;
    private byte[] lBytes2;
    private byte[] lBytesScaled;
    private int[] lineIntsScaled;
    private final int pixelDepth;
    private boolean memOk;
    private final long triggerMaxMemory;
    private final long bufferSize;
    private long triggerToFile;
    private long currentFilePointer;
    private long actualTrigger;
    private final int[] colors;
    private boolean runFromFile;
    private int intBorderColor;
    private int intBorderWidth;
    private int scaledLineWidth;
    private int scaledNumLines;
    private int[] unscaledX;
    private int[] unscaledY;
    private byte[] sourceLine;
    private int oldY;
    private final List<String> tempFiles;
    private final String parentId;
    private boolean byteDataMono;

    /**
     * If all the data is in the byte[] is all the data grey (or black and
     * white)?
     *
     * @param byteDataMono
     */
    public void setByteDataMono(final boolean byteDataMono) {
        this.byteDataMono = byteDataMono;
    }

    /**
     * If all the data is in the byte[] is all the data grey (or black and
     * white)?
     *
     * @return Is mono?
     */
    public boolean isByteDataMono() {
        return byteDataMono;
    }

    /**
     * Set border color (null for default border color)
     *
     * @param color Color
     */
    public void setBorderColor(final Color color) {
        if (color != null) {
            intBorderColor = color.getRGB();
        } else {
            intBorderColor = 0;
        }
    }

    /**
     * Get border color.
     *
     * @return Color
     */
    public Color getBorderColor() {
        int intBorderColor = this.intBorderColor;

        // With no explicit border color, palette entry 255 is used. Black is returned when that
        // entry is also 0.
        if (intBorderColor == 0 && colors != null && colors.length > 254) {
            intBorderColor = colors[255];
        }

        if (intBorderColor != 0) {
            return new Color(intBorderColor);
        }
        return Color.black;
    }

    /**
     * Set border width in number of pixels
     *
     * @param width Width
     */
    public void setBorderWidth(final int width) {
        // Width is at least 1 pixel, so 0 or negative values become 1.
        intBorderWidth = Math.max(1, width);
    }

    public int getBorderWidth() {
        return intBorderWidth;
    }

    public int getPixelDepth() {
        return pixelDepth;
    }

    public long getActualTrigger() {
        return actualTrigger;
    }

    /**
     * Data goes to a file when the byte count exceeds the memory trigger, unless RAM rendering is
     * chosen for this parent.
     */
    public static boolean isUseFile(final long triggerMaxMemory, final int numLines, final int lineWidth, final boolean ramRendering, final String parentId) {
        boolean isFile;
        
        isFile = numLines * lineWidth > triggerMaxMemory && !jiUtil.getRamRendering(ramRendering, parentId);

        return isFile;
    }
    
    /**
     * Create
     *
     * @param numLines Number of lines
     * @param lineWidth Width of each line
     * @param triggerMaxMemory Always store data to file if it takes more than
     * this amount of memory
     * @param parentId Parent id
     * @param ramRendering Store data to RAM where possible
     * @param pixelDepth Pixel depth
     * @param forceFileCache Force use of a file cache
     */
    public jiRamLineBytes(final int numLines, final int lineWidth, final long triggerMaxMemory, final String parentId, final boolean ramRendering,
            final int pixelDepth, final boolean forceFileCache) {
        String tempFilename;
        
        memOk = true;
        intBorderWidth = 1;
        colors = new int[256];
        oldY = -1;
        tempFilename = null;
        
        tempFiles = new ArrayList<>();
        this.parentId = parentId;
        this.numLines = numLines;
        this.lineWidth = lineWidth;
        this.actualTrigger = triggerMaxMemory;
        this.pixelDepth = pixelDepth;
        this.triggerMaxMemory = triggerMaxMemory;

        this.triggerToFile = this.triggerMaxMemory;
        // Read buffer size for file mode is half the memory trigger. See openForRead.
        bufferSize = triggerMaxMemory / 2;

        try {
            // Images of fewer than 2 bytes are flagged as not memory-OK. They still take the RAM
            // path below, since runFromFile stays false.
            if (numLines * lineWidth < 2) {
                memOk = false;
            } else if ((jiConfig.isSet(jiConfig.ALLOW_FORCE_BYTE_FILE_CACHE, parentId) && forceFileCache) || isUseFile(triggerToFile, numLines, lineWidth, ramRendering, parentId)) {
                runFromFile = true;
            }

            if (!runFromFile) {
                try {
                    // Heap dumps are turned off around the large allocation so that an expected
                    // OutOfMemoryError can fall back to a file. The finally block always restores
                    // the dump options.
                    jiCommonUtil.disableHeapDumps();

                    final int size = numLines * lineWidth;

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                        jiLogManager.logText(parentId, "Creating byte array size=" + size + " (" + size + " bytes)");
                    }

                    bytes = new byte[size];
                } catch (OutOfMemoryError ex) {
                    // Running out of heap is not an error here. The data is kept in a temporary
                    // file instead.
                    runFromFile = true;
                } finally {
                    jiCommonUtil.resetDumpOptions();
                }
            }

            if (runFromFile) {
                // Every temporary file is registered in tempFiles and its usage count is
                // increased. releaseResources later decreases the count and deletes files that are
                // no longer used.
                fileCache = jiCacheFile.getCacheFile(parentId);
                tempFilename = fileCache.getTempFilenameUncrypted("rlb1");
                tempFiles.add(tempFilename);
                openForWrite(tempFilename);
                jiUtil2.increaseFileUsage(tempFilename, parentId);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        // filename stays null in RAM mode. It is only set when a file backs the data.
        filename = tempFilename;
    }

    /**
     * Load bytes that have been saved to a file before into RAM (or keep using
     * a file copy when the data is too large for RAM).
     *
     * @param sourcePath Source file name
     * @param numLines Number of lines
     * @param lineWidth Width of each line
     * @param triggerMaxMemory Always store data to file if it takes more than
     * this amount of memory
     * @param parentId Parent id
     * @param ramRendering Store data to RAM where possible
     * @param pixelDepth Pixel depth
     */
    public jiRamLineBytes(final String sourcePath, final int numLines, final int lineWidth, final long triggerMaxMemory, final String parentId, final boolean ramRendering,
            final int pixelDepth) {
        jiFile inDataFile;
        String tempFilename;
        
        memOk = true;
        intBorderWidth = 1;
        colors = new int[256];
        oldY = -1;
        tempFilename = null;
        
        tempFiles = new ArrayList<>();
        this.parentId = parentId;
        this.numLines = numLines;
        this.lineWidth = lineWidth;
        this.pixelDepth = pixelDepth;
        this.triggerMaxMemory = triggerMaxMemory;

        this.triggerToFile = this.triggerMaxMemory;
        bufferSize = triggerMaxMemory / 2;

        try {
            final int size;
            runFromFile = false;
            // In RAM mode the array size comes from the source file length, not from numLines *
            // lineWidth.
            size = (int) jiBaseIOUtil.fileLength(sourcePath);
            inDataFile = jiFileFactory.get().createInstance(sourcePath, false, false, 0, false, parentId);

            if (isUseFile(triggerToFile, numLines, lineWidth, ramRendering, parentId)) {
                runFromFile = true;
            }

            // Read data
            if (!runFromFile) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                    jiLogManager.logText(parentId, "Creating byte array size=" + size + " (" + size + " bytes)");
                }

                try {
                    jiCommonUtil.disableHeapDumps();
                    bytes = new byte[size];
                    inDataFile.read(bytes);
                } catch (OutOfMemoryError ex) {
                    runFromFile = true;
                } finally {
                    jiCommonUtil.resetDumpOptions();
                }
            }

            if (runFromFile) {
                fileCache = jiCacheFile.getCacheFile(parentId);
                tempFilename = fileCache.getTempFilenameUncrypted("rlb3");
                tempFiles.add(tempFilename);
                openForWrite(tempFilename);
                jiUtil2.increaseFileUsage(tempFilename, parentId);

                int index;
                int chunkSize;
                //
                // Write data to file
                //

                // Work out the buffer chunk size
                chunkSize = Math.min(100 * 1024, size);

                // Write out each buffer
                final byte[] buffer = new byte[chunkSize];
                index = 0;

                while (index < size) {
                    index += inDataFile.read(buffer, 0, chunkSize);
                    dataFile.write(buffer, 0, chunkSize);

                    // Calculate next buffer chunk size
                    if (size - index < chunkSize) {
                        chunkSize = size - index;
                    }
                }
            }

            // The source file is closed on both paths. Only the copy in tempFilename is kept open.
            inDataFile.close();
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        filename = tempFilename;
    }

    /**
     * Is a file in use
     *
     * @return Is a file in use
     */
    public final boolean isUsingFile() {
        return runFromFile;
    }

    public final boolean isMemoryOK() {
        return memOk;
    }

    public final boolean isBorder() {
        return border;
    }

    @Override
    public final void setBorder(final boolean border) {
        this.border = border;
    }

    /**
     * Open for writing
     *
     * @throws Exception
     */
    private void openForWrite(final String filename) throws Exception {
        // The file is only reopened when the mode actually changes. Any existing handle is closed
        // first, and the position is reset to 0 to match the freshly opened file.
        if (!isOpenForWrite) {
            if (dataFile != null) {
                dataFile.close();
            }
            dataFile = jiFileFactory.get().createInstance(filename, true, false, 0, false, parentId);
            isOpenForWrite = true;
            currentFilePointer = 0;
        }
    }

    /**
     * Open for reading
     *
     * @throws Exception
     */
    private void openForRead() throws Exception {
        if (isOpenForWrite) {
            if (dataFile != null) {
                dataFile.close();
            }
            // Reading is buffered with bufferSize, which is half of triggerMaxMemory.
            dataFile = jiFileFactory.get().createInstance(filename, false, true, (int) bufferSize, false, parentId);
            isOpenForWrite = false;
            currentFilePointer = 0;
        }
    }

    /**
     * Does it contain data (either from RAM or still in file)?
     *
     * @return Does it contain data
     */
    public final boolean hasData() {
        if (runFromFile) {
            return jiFileUtils.exists(filename);
        } else {
            // In RAM mode this depends only on the dimensions, not on whether any line has been
            // written.
            return numLines * lineWidth > 0;
        }
    }

    /**
     * Get color
     *
     * @param i Index
     * @return Color
     */
    public final Color getColor(final int i) {
        if (colors != null) {
            // Indexes beyond the 256-entry palette give black. A negative index is not caught
            // here.
            if (colors.length > i) {
                return new Color(colors[i]);
            } else {
                return Color.black;
            }
        } else {
            return Color.black;
        }
    }

    /**
     * Set color model
     *
     * @param colorModel Color model
     */
    @Override
    public final void setColorModel(final ColorModel colorModel) {
        model = colorModel;
        if (colorModel != null) {
            // All 256 palette entries are read from the model, so it must answer for indices
            // 0..255. A null model keeps the previous palette.
            for (int i = 0; i < 256; i++) {
                colors[i] = colorModel.getRGB(i);
            }
        }
    }

    /**
     * Get colour model
     *
     * @return Color model
     */
    public final ColorModel getColorModel() {
        return model;
    }

    /**
     * Get line width
     *
     * @return Line width
     */
    public final int getLineWidth() {
        return lineWidth;
    }

    /**
     * Get scaled line width
     *
     * @return Line width
     */
    public final int getScaledLineWidth() {
        // scale only ever holds 1.0 or a positive value from setParameters, so this returns
        // scaledLineWidth. That value is 0 until setParameters has been called with a positive
        // scale.
        if (scale > 0) {
            return scaledLineWidth;
        } else {
            return lineWidth;
        }
    }

    public final int getNumLines() {
        return numLines;
    }

    public final int getScaledNumLines() {
        if (scale > 0) {
            return scaledNumLines;
        } else {
            return numLines;
        }
    }

    @Override
    public final byte[] getEmptyLine() {
        return new byte[lineWidth];
    }

    /**
     * Set line bytes from offset in line
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param bytes Data
     * @param offset Line offset
     * @param length Length to process
     * @throws Exception
     * @see jiRamLineBytes#setLineBytes(int, byte[])
     */
    public final void setLineBytes(final int lineNumWithoutFlip, final byte[] bytes, final int offset, final int length) throws Exception {
        try {
            final int st = lineNumWithoutFlip * lineWidth;

            if (runFromFile) {
                if (!isOpenForWrite) {
                    openForWrite(filename);
                }

                // The offset is applied to the destination only. Source bytes are always taken
                // from index 0.
                final long pos = st + offset;

                // A seek is skipped when the previous write ended exactly here, so filling lines
                // in order never seeks. currentFilePointer must match the real file position for
                // this to hold.
                if (currentFilePointer != pos) {
                    dataFile.seek(pos);
                    currentFilePointer = pos;
                }

                dataFile.write(bytes, 0, length);
                currentFilePointer += length;
            } else {
                System.arraycopy(bytes, 0, this.bytes, st + offset, length);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * Set line bytes
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param bytes Data
     * @throws Exception
     */
    public final void setLineBytes(final int lineNumWithoutFlip, final byte[] bytes) throws Exception {
        try {
            final int st = lineNumWithoutFlip * lineWidth;

            if (runFromFile) {
                if (!isOpenForWrite) {
                    openForWrite(filename);
                }

                if (currentFilePointer != st) {
                    dataFile.seek(st);
                    currentFilePointer = st;
                }

                dataFile.write(bytes);
                currentFilePointer += bytes.length;
            } else {
                // In RAM mode exactly lineWidth bytes are copied, however long the input is. In
                // file mode the whole input array is written.
                System.arraycopy(bytes, 0, this.bytes, st, lineWidth);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * Set lines bytes, may have been stored with a larger than necessary stride
     * e.g. 4 byte aligned rows
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param bytesIn Data
     * @param stride Number of bytes in one line of the source data
     * @param numLines Number of lines to copy
     * @throws Exception
     */
    @Override
    public final void setLinesBytes(final int lineNumWithoutFlip, final byte[] bytesIn, final int stride, final int numLines) throws Exception {
        byte[] bytes;
        byte[] buffer;
        int length;
        int offset;
        int index;

        if (numLines > 0) {
            // Wider source rows, such as 4-byte aligned rows, are first packed down to lineWidth.
            // For example, with stride 8 and lineWidth 6, row 2 is read from offset 16 and written
            // to offset 12.
            if (stride > lineWidth) {
                buffer = new byte[lineWidth * numLines];
                length = bytesIn.length;

                for (int i = 0; i < numLines; i++) {
                    offset = i * stride;
                    index = i * lineWidth;

                    // A row is copied only when the byte after it still lies inside the input.
                    // Rows that fail this test stay zero in the packed buffer.
                    if (offset + lineWidth < length) {
                        System.arraycopy(bytesIn, offset, buffer, index, lineWidth);
                    }
                }

                bytes = buffer;
                setLinesBytesAction(lineNumWithoutFlip, bytes, lineWidth, numLines);
            } else {
                bytes = bytesIn;
                setLinesBytesAction(lineNumWithoutFlip, bytes, stride, numLines);
            }
        }
    }

    /**
     * Set lines bytes, lines shorter than the line width are padded out
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param bytes Data
     * @param stride Number of bytes in one line (will be the same or shorter
     * than the line width)
     * @param numLines Number of lines to copy
     * @throws Exception
     */
    public final void setLinesBytesAction(final int lineNumWithoutFlip, final byte[] bytes, int stride, int numLines) throws Exception {
        try {
            // Start rows past the end are ignored without error. A block that starts inside but
            // runs past the end is not trimmed here.
            if (lineNumWithoutFlip >= this.numLines) {
                return;
            }

            //
            // Set number of lines to copy
            //
            if (stride != 0) {
                // Never copy more rows than the input holds. For example, 50 bytes at stride 10
                // allows at most 5 rows.
                numLines = Math.min(numLines, bytes.length / stride);
            }

            //
            // Data placement
            //
            final int st = lineNumWithoutFlip * lineWidth;
            final byte[] buffer;

            // Rows shorter than a line are padded with zeros to lineWidth. For example, with
            // stride 4 and lineWidth 6, source bytes 0..3 go to 0..3 and 4..7 go to 6..9, with
            // zeros at 4, 5, 10 and 11.
            if (stride < lineWidth) {
                buffer = new byte[lineWidth * numLines];

                for (int i = 0; i < numLines; i++) {
                    final int pre = i * lineWidth;
                    System.arraycopy(bytes, i * stride, buffer, pre, stride);
                }
            } else {
                buffer = bytes;
            }

            if (runFromFile) {
                if (!isOpenForWrite) {
                    openForWrite(filename);
                }

                if (currentFilePointer != st) {
                    dataFile.seek(st);
                    currentFilePointer = st;
                }

                dataFile.write(buffer, 0, lineWidth * numLines);
                currentFilePointer += lineWidth * numLines;
            } else {
                System.arraycopy(buffer, 0, this.bytes, st, lineWidth * numLines);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * Set lines bytes
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param bytes Data
     * @param numBytes Number of bytes to copy
     * @throws Exception
     */
    public final void setLinesBytes(final int lineNumWithoutFlip, final byte[] bytes, final int numBytes) throws Exception {
        try {
            final int st = lineNumWithoutFlip * lineWidth;

            if (runFromFile) {
                if (!isOpenForWrite) {
                    openForWrite(filename);
                }

                // A seek is skipped when the previous write ended exactly at the line's offset. In
                // RAM mode it copies to the line's offset.
                if (currentFilePointer != st) {
                    dataFile.seek(st);
                    currentFilePointer = st;
                }

                dataFile.write(bytes, 0, numBytes);
                currentFilePointer += numBytes;
            } else {
                System.arraycopy(bytes, 0, this.bytes, st, numBytes);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * Get line bytes
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @return Bytes
     */
    @Override
    public final byte[] getLineBytes(final int lineNumWithoutFlip) {
        return getLineBytes(lineNumWithoutFlip, 0, lineWidth);
    }

    /**
     * Get line bytes
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param x1 Start x co-ords
     * @param x2 End x co-ords
     * @return Bytes
     */
    public final byte[] getLineBytes(final int lineNumWithoutFlip, final int x1, final int x2) {
        final byte[] bytes;
        // At most one full line is returned. x2 is exclusive, so for example x1 = 10 and x2 = 20
        // gives 10 bytes starting at column 10.
        final int length = Math.min(x2 - x1, lineWidth);

        // The result array is shared between calls. It is resized when the length changes,
        // otherwise zeroed, so a line past numLines comes back as all zeros. Callers must copy the
        // result if they need it to survive another read.
        if (lBytes == null) {
            lBytes = new byte[length];
        } else if (lBytes.length != length) {
            lBytes = new byte[length];
        } else {
            for (int i = 0, leng = lBytes.length; i < leng; i++) {
                lBytes[i] = 0;
            }
        }

        bytes = lBytes;

        try {
            if (lineNumWithoutFlip < numLines) {
                // In file mode every read first switches the file from writing to reading. That
                // reopen resets the tracked position to 0, so a later write reopens the file for
                // writing.
                if (isOpenForWrite) {
                    openForRead();
                }

                final int st = x1 + (lineNumWithoutFlip * lineWidth);

                if (runFromFile) {
                    if (currentFilePointer != st) {
                        dataFile.seek(st);
                        currentFilePointer = st;
                    }

                    // The tracked position advances by the count actually read, so the next
                    // sequential read needs no seek.
                    currentFilePointer += dataFile.read(bytes);
                } else {
                    try {
                        System.arraycopy(this.bytes, st, bytes, 0, length);
                    } catch (NullPointerException ex) {
                        System.out.println("Caught");
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        return bytes;
    }

    /**
     * Get scaled line bytes, outputting in bytes
     *
     * @param y Y location
     * @param x Start x co-ords
     * @param length Length
     * @param checkBorder Check for border
     * @return Bytes
     */
    public final byte[] getScaledLineBytes(final int y, final int x, final int length, final boolean checkBorder) throws Exception {
        try {
            // lBytes2 only ever grows, so it can be longer than length, and the caller must use
            // only the first length entries. A new allocation also clears the oldY line cache,
            // because the cached sourceLine is tied to the previous buffer state.
            try {
                int xs;
                int ys;
                int group;
                int xgroupUnscaledStart;

                //
                // Create byte array
                //
                if (lBytes2 == null) {
                    lBytes2 = new byte[length];
                    oldY = -1;
                } else if (lBytes2.length < length) {
                    lBytes2 = new byte[length];
                    oldY = -1;
                }

                // Enlarging picks the nearest source pixel, with no averaging. Each output column
                // maps back to a source column by dividing by scale.
                if (scale > 1) {
                    // Scaling up
                    try {
                        ys = (int) (y / scale);
                        xs = (int) (x / scale);

                        if (oldY != ys) {
                            sourceLine = getLineBytes(ys, xs, lineWidth + 1);
                            oldY = ys;
                        }

                        for (int j = 0; j < length; j++) {
                            xgroupUnscaledStart = (int) ((j + x) / scale);
                            group = sourceLine[xgroupUnscaledStart - xs];
                            // The source is expected to hold 0 or 1 per pixel. Multiplying by 255
                            // stores 0 or 255 (-1 as a byte).
                            lBytes2[j] = (byte) (((255) * (group)));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (scale == 1d) {
                    byte[] lineBytes;
                    lineBytes = getLineBytes((int) (y / scale), x, lineWidth + 1);
                    xgroupUnscaledStart = (int) (x / scale);

                    for (int j = 0; j < length; j++) {
                        // When scale is 1, unscaledX[j + x] is just j + x, so this copies the
                        // line, spreading 0/1 values to 0/255.
                        lBytes2[j] = (byte) (((255) * (lineBytes[unscaledX[j + x] - xgroupUnscaledStart])));
                    }
                } else {
                    // Shrinking reads several source lines per call, so the single-line cache is
                    // cleared first.
                    oldY = -1;
                    // Scaling down
                    int xa;
                    int ya;
                    int xz;
                    int yz;
                    int maxX;

                    int group1;
                    int c;
                    int sy;
                    int sx;
                    int sc;
                    int x1;
                    int x2;
                    int y1;
                    int y2;
                    int step;

                    byte[][] yLineBytes;

                    ys = (int) (y / scale);
                    xs = (int) (x / scale);
                    //
                    // Get scaled area (as an unscaled area)
                    //
                    maxX = lineWidth - 1;
                    group1 = numLines - 1;

                    // Averaging radius in source pixels. For example, at scale 0.25 the step is
                    // round(1/0.5) = 2, giving a window of about 4 by 4.
                    step = (int) Math.round(1 / (2 * scale));
                    sy = Math.max(ys - step, 0);
                    sx = Math.min(ys + step, group1);
                    sc = 0;
                    yLineBytes = new byte[sx - sy][0];

                    for (int i = sy; i < sx; i++) {
                        yLineBytes[i - sy] = getLineBytes(i, xs, lineWidth + 1).clone();
                    }

                    for (int j = 0; j < length; j++) {
                        xgroupUnscaledStart = unscaledX[j + x] - xs;

                        //
                        // Get averages
                        //
                        try {
                            c = 0;
                            sc = 0;
                            // +/- this gets points around the point to average
                            xa = xgroupUnscaledStart - step;
                            xz = xgroupUnscaledStart + step;
                            ya = sy - step;
                            yz = sy + step;

                            x1 = xa >= 0 ? xa : 0;
                            x2 = xz <= maxX ? xz : maxX;
                            y1 = ya >= 0 ? ya : 0;
                            y2 = yz <= group1 ? yz : group1;

                            for (int n = x1; n < x2; n++) {
                                for (int n2 = y1; n2 < y2; n2++) {
                                    sc += (yLineBytes[n2 - y1][n]) & 0xFF;
                                    c++;
                                }
                            }

                            if (c > 1) {
                                // This averages the 0..255 sample sum. It matches the averaging in
                                // getScaledLineInts.
                                lBytes2[j] = (byte) (255 * sc / c);
                            } else if (c > 0) {
                                lBytes2[j] = (byte) (((255) * (sc)));
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // Border pixels are marked with the byte value 254, not with a color. Top and bottom
            // rows are filled completely, and the first and last intBorderWidth bytes of every row
            // are also set.
            try {
                //
                // Add border annotations
                //
                if (checkBorder && y >= 0) {
                    final int border = 254;

                    if (intBorderWidth >= 1) {
                        if (y < intBorderWidth) {
                            for (int j = 0; j < length; j++) {
                                lBytes2[j] = (byte) border;
                            }
                        }

                        // scaledNumLines is 0 until setParameters has been given a positive scale.
                        if (y >= scaledNumLines - intBorderWidth) {
                            for (int j = 0; j < length; j++) {
                                lBytes2[j] = (byte) border;
                            }
                        }

                        for (int i = 0; i < intBorderWidth; i++) {
                            lBytes2[i] = (byte) border;
                        }

                        for (int i = length - 1; i > length - 1 - intBorderWidth; i--) {
                            lBytes2[i] = (byte) border;
                        }
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
            }
        } catch (Exception ex) {
        }

        return lBytes2;
    }

    /**
     * Get line integers
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @return Integers
     * @throws Exception
     */
    public final int[] getLineInts(final int lineNumWithoutFlip) throws Exception {
        return getLineInts(lineNumWithoutFlip, 0, lineWidth, false);
    }

    /**
     * Get line integer representations
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param x1 Horizontal starting position
     * @param x2 Horizontal end positon
     * @param checkBorder Check for border
     * @return Integers
     * @throws Exception
     */
    public final int[] getLineInts(final int lineNumWithoutFlip, final int x1, final int x2, final boolean checkBorder) throws Exception {
        // scale is always positive, so the scaled path is taken.
        if (scale > 0) {
            return getScaledLineInts(lineNumWithoutFlip, x1, x2, checkBorder);
        } else {
            return getUnscaledLineInts(lineNumWithoutFlip, x1, x2);
        }
    }

    /**
     * Get unscaled line integer representations
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param x1 Horizontal starting position
     * @param x2 Horizontal end positon
     * @return Integers
     * @throws Exception
     */
    public final int[] getUnscaledLineInts(final int lineNumWithoutFlip, final int x1, final int x2) throws Exception {
        final byte[] lineBytes = getLineBytes(lineNumWithoutFlip, x1, x2);
        final int[] ints = new int[lineBytes.length];

        for (int i = 0, leng = ints.length; i < leng; i++) {
            // Precedence makes this (0xFF * b) & 0xFF. A 0/1 source byte therefore picks palette
            // entry 0 or 255.
            ints[i] = colors[0xFF * ((int) lineBytes[i]) & 0xFF];
        }

        return ints;
    }

    /**
     * Get scaled line integer representations
     *
     * @param lineNumWithoutFlip Line number (without any flip taken into
     * account)
     * @param x1 Horizontal starting position
     * @param x2 Horizontal end positon
     * @param checkBorder Check for border
     * @return Integers
     * @throws Exception
     */
    public final int[] getScaledLineInts(final int lineNumWithoutFlip, final int x1, final int x2, final boolean checkBorder) throws Exception {
        int xa;
        int xz;
        int ya;
        int yz;
        int c;
        int sy;
        int sx;
        int sc;
        int x1s;
        int x2s;
        int y1s;
        int y2s;
        int group1;
        int numLinesWithoutBorder;
        int yScaled;
        int yUnscaled;
        int xStart;
        int xWidth;
        int xgroupUnscaledStart;
        int xgroupUnscaledEnd;
        int borderColor;
        int lineWidthMinusBorder;
        int numLinesMinusBorderAndYUnscaled;
        int xcol;
        int xcol2;
        int i;
        int size;
        int step;

        int i1;
        byte[][] yLineBytes;
        byte[] bytes;

        // Requested coordinates are clamped into the scaled image. These lookups need unscaledX
        // and unscaledY, which only exist after setParameters has been given a positive scale.
        xStart = Math.max(Math.min(x1, scaledLineWidth - 1), 0);
        xWidth = Math.max(Math.min(x2, scaledLineWidth - 1), 0);
        yScaled = Math.max(Math.min(lineNumWithoutFlip, scaledNumLines - 1), 0);
        //
        // Getting scaled line integers
        //
        // Source unscaled Y
        //
        yUnscaled = unscaledY.length > yScaled ? unscaledY[yScaled] : 0;

        //
        // Get unscaled X range
        //
        xgroupUnscaledStart = Math.min(unscaledX[xStart], unscaledX[xWidth]);
        xgroupUnscaledEnd = Math.max(unscaledX[xStart], unscaledX[xWidth]);

        // The output length is xWidth - xStart, so x2 is exclusive. The buffers are reused and
        // reallocated only when that length changes. The returned array is overwritten by the next
        // call.
        lineWidthMinusBorder = Math.max(xWidth - xStart, 0);
        //
        // Create byte array
        //
        if (lBytesScaled == null) {
            lBytesScaled = new byte[lineWidthMinusBorder];
        } else if (lBytesScaled.length != lineWidthMinusBorder) {
            lBytesScaled = new byte[lineWidthMinusBorder];
        }
        if (lineIntsScaled == null) {
            lineIntsScaled = new int[lineWidthMinusBorder];
        } else if (lineIntsScaled.length != lineWidthMinusBorder) {
            lineIntsScaled = new int[lineWidthMinusBorder];
        }

        bytes = lBytesScaled;

        try {
            if (scale != 0) {
                if (scale <= 1) {
                    oldY = -1;

                    //
                    // Scale scale (as an unscaled scale)
                    //
                    group1 = numLines - 1;

                    // The averaging radius in source pixels is about half the shrink factor. With
                    // anti-aliasing on, the window is 1.5 times wider. For example, at scale 0.5
                    // the step is round(1/1) = 1 without anti-aliasing and round(1.5) = 2 with it.
                    step = (int) Math.round(jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.NEW_ANNOT_ANTI_ALIAS) ? 1.5 / (2 * scale) : 1
                            / (2 * scale));

                    // Source rows from sy up to, but not including, sx are loaded once per call.
                    // sx is capped at numLines - 1, so the last source line never falls inside
                    // this window.
                    sy = Math.max(yUnscaled - step, 0);
                    sx = Math.min(yUnscaled + step, group1);
                    yLineBytes = new byte[sx - sy][0];

                    for (int j = sy; j < sx; j++) {
                        yLineBytes[j - sy] = getLineBytes(j, xgroupUnscaledStart, xgroupUnscaledEnd + 1).clone();
                    }

                    // Each output pixel averages the 0/1 source pixels around its mapped source
                    // column. The average is then spread to 0..255. For example, 3 set pixels out
                    // of 4 give 255*3/4 = 191.
                    for (int i2 = 0; i2 < lineWidthMinusBorder; i2++) {
                        xcol = i2 + xStart;
                        xcol2 = (unscaledX[xcol] - xgroupUnscaledStart);

                        //
                        // Get averages
                        //
                        try {
                            c = 0;
                            sc = 0;
                            i1 = xcol2;

                            // +/- this gets points around the point to average
                            xa = i1 - step;
                            xz = i1 + step;
                            ya = yUnscaled - step;
                            yz = yUnscaled + step;

                            x1s = xa >= 0 ? xa : 0;
                            x2s = xz < xgroupUnscaledEnd - xgroupUnscaledStart ? xz : xgroupUnscaledEnd - xgroupUnscaledStart;
                            y1s = ya >= 0 ? ya : 0;
                            y2s = yz <= group1 ? yz : group1;

                            for (int n = x1s; n < x2s; n++) {
                                for (int n2 = y1s; n2 < y2s; n2++) {
                                    sc += (yLineBytes[n2 - y1s][n]) & 0xFF;
                                    c ++;
                                }
                            }

                            if (c > 1) {
                                bytes[i2] = (byte) (0xFF * sc / c);
                            } else if (c > 0) {
                                // With exactly one sample the value is 0 or 1 times 255, so the
                                // result is either 0 or 255.
                                bytes[i2] = (byte) ((0xFF) * (sc));
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(parentId, ex);
                        }
                    }
                } else {
                    try {
                        // oldY caches the last source line read while enlarging. Consecutive
                        // output rows that map to the same source row reuse sourceLine without
                        // reading again. resetCache and setParameters clear the cache.
                        if (oldY != yUnscaled) {
                            sourceLine = getLineBytes(yUnscaled, xgroupUnscaledStart, xgroupUnscaledEnd + 1);
                            oldY = yUnscaled;
                        }

                        for (int i2 = 0; i2 < lineWidthMinusBorder; i2++) {
                            xcol = i2 + xStart;
                            // Source bytes are expected to be 0 or 1. Multiplying by 0xFF turns 1
                            // into 255, which is -1 as a byte, so the palette lookup below reads
                            // entry 255 for set pixels and entry 0 for clear ones.
                            bytes[i2] = (byte) ((0xFF) * (sourceLine[unscaledX[xcol] - xgroupUnscaledStart]));
                        }
                    } catch (Exception ex) {
                        jiLogManager.handleException(parentId, ex);
                    }
                }
            }

            size = bytes.length;

            if (size > 0) {
                for (i = 0; i < size; i++) {
                    // Each byte is mapped through the 256-entry palette filled by setColorModel.
                    // Until a model is set, every entry is 0.
                    lineIntsScaled[i] = colors[(bytes[i]) & 0xFF];
                }
            }

            if (checkBorder && scaledLineWidth > 0) {
                //
                // Add border annotations
                //
                borderColor = intBorderColor;

                // A border color of 0 means none was set, so palette entry 255 is used instead.
                // getBorderColor applies the same rule.
                if (borderColor == 0) {
                    borderColor = colors[255];
                }

                // The whole span becomes border when the scaled row falls inside the top or bottom
                // border band. Spans of a single pixel are left alone here.
                if ((yScaled < intBorderWidth) || (yScaled >= scaledNumLines - intBorderWidth)) {
                    if (size > 1) {
                        for (int j = 0; j < size; j++) {
                            lineIntsScaled[j] = borderColor;
                        }
                    }
                }
                if ((xStart < intBorderWidth && intBorderWidth > 0) && size > 0) {
                    // Paints the left border columns still inside the requested span. For example,
                    // with a border width of 3 and xStart 1, entries 0 and 1 get the border color.
                    // Nothing is painted once xStart reaches the border width.
                    for (int j = 0; j < intBorderWidth - xStart; j++) {
                        lineIntsScaled[j] = borderColor;
                    }
                }
                // The right border starts at scaledLineWidth - intBorderWidth. This paints from
                // the end of the span back to that column, plus one more. For example, with a
                // width of 100, a border of 2, xStart 90 and size 9, the count is 90+9-98+1 = 2,
                // so entries 7 and 8 are painted.
                if (xStart + size >= scaledLineWidth - intBorderWidth) {
                    numLinesWithoutBorder = (scaledLineWidth - intBorderWidth);
                    numLinesMinusBorderAndYUnscaled = (xStart + size - numLinesWithoutBorder + 1);

                    if (size > 1) {
                        for (int i2 = size - 1; i2 >= size - numLinesMinusBorderAndYUnscaled; i2--) {
                            lineIntsScaled[i2] = borderColor;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        return lineIntsScaled;
    }

    /**
     * Get file name. If data has not been saved to a file then create a new
     * file to temporarily hold the data and return this file's name. These
     * temporary files are deleted in releaseResources().
     *
     * @return File name
     */
    public final String getFilename() {
        return getFilename(true);
    }

    /**
     * Get file name
     *
     * @param createTemp If data has not been saved to a file then create a new
     * file to temporarily hold the data and return this file's name. These
     * temporary files are deleted in releaseResources().
     * @return File name
     */
    public final String getFilename(final boolean createTemp) {
        String res;

        res = null;

        try {
            if (runFromFile) {
                res = filename;
            } else {
                // In RAM mode each call writes a fresh snapshot to a new temporary file. That file
                // is tracked for deletion in releaseResources.
                if (createTemp) {
                    if (fileCache == null) {
                        fileCache = jiCacheFile.getCacheFile(parentId);
                    }

                    res = fileCache.getTempFilenameUncrypted("rlb2");
                    tempFiles.add(res);

                    final jiFile outFile = jiFileFactory.get().createInstance(res, true, false, 0, false, parentId);

                    outFile.write(bytes);
                    outFile.close();
                } else {
                    // "none" tells the caller there is no backing file and none was created.
                    res = "none";
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        return res;
    }

    /**
     * Unsafe direct use of the in-memory byte data (null when the data is held
     * in a file)
     *
     * @return Byte data
     */
    public final byte[] getByteData() {
        return bytes;
    }

    /**
     * Get bytes (may be read from a cached file or may be empty)
     *
     * @return Byte data
     */
    @Override
    public final byte[] getBytes() {
        if (runFromFile) {
            try {
                // In file mode a new full-size array is read on each call, and the file is left at
                // position 0 afterwards. In RAM mode the internal array itself is returned.
                if (isOpenForWrite) {
                    openForRead();
                } else {
                    currentFilePointer = 0;
                    dataFile.seek(0);
                }

                final int size = numLines * lineWidth;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                    jiLogManager.logText(parentId, "Creating byte array from file, size=" + size + " (" + size + " bytes)");
                }

                final byte[] data = new byte[size];

                currentFilePointer = dataFile.read(data);
                dataFile.seek(0);
                currentFilePointer = 0;

                return data;
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
                return null;
            }
        } else {
            return bytes;
        }
    }

    /**
     * Get rotation
     *
     * @return Rotation
     */
    public final int getRotation() {
        return rotation;
    }

    /**
     * Get current flip
     *
     * @return Flip
     */
    public final int getFlip() {
        return flip;
    }

    /**
     * Get scale
     *
     * @return Scale
     */
    public final double getScale() {
        return scale;
    }

    public final void resetCache() {
        oldY = -1;
    }

    /**
     * Set rotation, flip and scale parameters
     *
     * @param rotation Rotation
     * @param flip Flip
     * @param scale Scale (pass in 0 or a negative number to not update)
     */
    @Override
    public final void setParameters(final int rotation, final int flip, final double scale) {
        oldY = -1;
        this.rotation = rotation;
        this.flip = flip;

        // A scale of 0 or below keeps the current scale and tables, but rotation and flip are
        // still updated and the line cache is cleared.
        if (scale > 0) {
            this.scale = scale;

            if (lineWidth > 0 && numLines > 0) {
                try {
                    // These tables map each scaled coordinate back to its source coordinate. For
                    // example, at scale 2, unscaledX[5] = floor(2.5) = 2. At scale 0.5,
                    // unscaledX[3] = 6. At scale 0.5 a 101-pixel line gives round(50.5) = 51
                    // columns.
                    scaledLineWidth = Math.max((int) Math.round(lineWidth * scale), 0);
                    scaledNumLines = Math.max((int) Math.round(numLines * scale), 0);

                    unscaledX = new int[scaledLineWidth];
                    unscaledY = new int[scaledNumLines];

                    for (int i = 0; i < scaledLineWidth; i++) {
                        unscaledX[i] = Math.max((int) Math.floor(i / scale), 0);
                    }
                    for (int i = 0; i < scaledNumLines; i++) {
                        unscaledY[i] = Math.max((int) Math.floor(i / scale), 0);
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
            }
        }
    }

    @Override
    public final String toString() {
        String mode;

        mode = "RAM";

        if (runFromFile) {
            mode = "FILE";
        }

        return "jiRamLineBytes [" + lineWidth + " * " + numLines + ", rotation=" + rotation + ", flip=" + flip + ", scale=" + scale + ", mode=" + mode + "]";
    }

    /**
     * Clean up
     */
    @Override
    public final void releaseResources(final int releaseCode) {
        // Release data resources - data file
        try {
            if (dataFile != null) {
                dataFile.close();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        dataFile = null;

        // Release data resources - cache file
        try {
            // This decreases the usage count of the backing file and deletes it once no one uses
            // it. It is a no-op concern in RAM mode, where filename is null.
            jiUtil2.decreaseFileUsageAndDeleteIfUnused(filename, parentId);
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        // Release data resources - temp files
        try {
            if (fileCache != null) {
                final List<String> tempFiles;
                boolean deleted;
                int i;

                tempFiles = this.tempFiles;
                deleted = true;

                // The scan restarts after every removal because remove(i) shifts the later
                // entries. It stops after a pass that deletes nothing, and files still in use stay
                // in the list.
                while (deleted) {
                    deleted = false;

                    for (i = 0; i < tempFiles.size(); i++) {
                        if (jiUtil2.deleteFileIfUnused(tempFiles.get(i), parentId)) {
                            tempFiles.remove(i);
                            deleted = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }

        // Release object resources
        lineIntsScaled = null;
        lBytesScaled = null;
        lBytes = null;
        lBytes2 = null;
        bytes = null;
        fileCache = null;
        sourceLine = null;
        // After release the object reports RAM mode, with no data array.
        runFromFile = false;
    }
}
