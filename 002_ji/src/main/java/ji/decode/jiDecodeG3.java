package ji.decode;

import java.util.concurrent.atomic.AtomicBoolean;

import ji.document.jiDocumentConfig;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiTile;
import ji.io.SwapFileReadInterface;
import ji.util.jiConfig;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * Decodes CCITT Group 3 (T.4) compressed TIFF strips or tiles into run-length lines, retrying with
 * other fill-bit, EOL and 1D/2D settings when a strip does not decode into enough lines.
 */
public class jiDecodeG3
{
    // logging information
    private static final String logPrefix = "TIFF G3 Decode: ";
    private boolean doDebug = false;
    private boolean doScanBlanks = false;
    private boolean doScanBlanksExtraEOLChecks = false;

    // 2D mode codes indexed by code length and code value
    private static final int[][] modes;

    /**
     * Every slot defaults to 7 (read another bit), so only the listed length/value pairs end a 2D
     * mode code; all 8-bit codes read as end of facsimile block.
     */
    static
    {
        // The first index is the number of bits read (up to 10) and the second the value of those
        // bits, so a code of length n and value v lives at modes[n][v].
        modes = new int[11][255];
        for (int i = 0; i < 11; ++i)
            for (int i1 = 0; i1 < 255; ++i1)
                modes[i][i1] = 7; // need more bits
        // Set before the specific entries so none of the 8-bit patterns here is overwritten; no
        // mode code below uses length 8.
        for (int i = 0; i < 255; ++i)
            modes[8][i] = 6; // end of facsimile block
        modes[1][1] = 0;   // vertical 0
        modes[3][3] = 1;   // vertical right 1
        modes[6][3] = 2;   // vertical right 2
        modes[7][3] = 3;   // vertical right 3
        modes[3][2] = -1;  // vertical left 1
        modes[6][2] = -2;  // vertical left 2
        modes[7][2] = -3;  // vertical left 3
        modes[4][1] = 4;   // pass mode
        modes[3][1] = 5;   // horizontal mode
        // Uncompressed mode has its own marker value so decode2DLine can report it as unsupported
        // instead of treating it as a vertical offset.
        modes[10][15] = 19639; // uncompressed mode
    }

    /**
     * Matches the mode value 6 set for end of facsimile block in the table above.
     */
    private static final int EOFB = 6;
    /**
     * Lookups are indexed [code bits][code length]; a result of -9 means more bits are needed, 64
     * or more is a makeup code to add to, below 64 ends a run, and 32000 marks an EOL.
     */
    private static final short [][] whiteTableLookup = jiDecodeGCodes.whiteCodes.tableLookup;
    private static final short [][] blackTableLookup = jiDecodeGCodes.blackCodes.tableLookup;
    private short [][] tableLookup = null;

    private ji.v1event.jiStatusListener statusListener = null;
    private ji.v1event.jiStatusEvent progressEvent = null;

    private jiImageHeader imageHeader = null;
    private SwapFileReadInterface swapStream = null;
    private short [] decompLine = null;
    private int [] decompLineInts = null;
    private byte [] stripData = null; // all the compressed data read for a strip

    /**
     * Atomic so abort() may be called from another thread while a strip is decoding; the decode
     * loop checks it once per finished line.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    /**
     * Shortest white and black codeword lengths; the readers load one bit less than this before
     * the first lookup.
     */
    private int minWhiteLength = 0;
    private int minBlackLength = 0;
    private int progressBuffer = 0;
    private int stripWidth = 0;
    private int progress = 0;

    private jiDIBWrite dib = null;

    // boolean settings
    private boolean fillBits         = false; // used for T.4 compression fill bits before EOLs
    private boolean noEOLs           = false; // used for T.4 compression no EOLs
    /**
     * When set, one bit after each EOL is read as a tag: zero means the next line is 2D coded
     * against the reference line.
     */
    private boolean skipAfterEOL     = false; // used for T.4 1D to 2D change codewords are after EOLs

    private int tileCount = 0;
    private jiTile tile = new jiTile();

    // these buffers store the current line and the previous (reference) line used for 2D decoding
    // both are created with twice the width of the image + 25
    // and since we switch between them we want to initialize the reference array
    private short [][] codingLines = null;
    /**
     * Both coding lines hold changing-element positions; index 0 holds -1 and unused slots hold
     * the line width, so reference scans stop at the right edge.
     */
    private int codingLength = 0;
    private int referenceLength = 0;
    private short [] blankLine = null;
    private int refLineIndex = 0;
    /**
     * The two indices always name different rows of codingLines and are swapped after each line so
     * the line just decoded becomes the reference.
     */
    private int codingLineIndex = 1;

    // other G3 variables
    private boolean highMem = false;
    private int byteNum = 0;
    private int bitLength = 0;
    private int minSize;
    private int imageHeight;
    private int maxLine;
    private boolean bTestingWhite = true;
    private int line; // current line
    private int totalLength = 0; // amount of decompressed data for a given line
    private short runLength = 0; // length of the current run
    /**
     * Counts down from 7 because bits are taken most significant first; when it drops below 0 the
     * next source byte is loaded.
     */
    private int bitCount = 7; // bit index in the current source byte, counting down from 7
    private int dibLinelength = 0; //the current index value in the array decompLine
    private short nVal = 0;
    private int bits = 0;

    private short totalRunLength = 0;
    private int refChangeIndex  =  0;
    private int codeIndex  =  0;

    private int a0Color     = 0;
    private short a0Pixel      = 0;
    private short a1Pixel      = 0;

    private short [] codes;
    private short [] refs;

    private int topLine = 0;
    private int stripHeight = 0;
    private int stripSize = 0;
    private int sourceByte = 0;

    private int linesAdded = 0;
    private int copyIndex = 0;
    /**
     * Once set it stays set for this instance, so later strips stop retrying after an exception as
     * soon as the first attempt fails.
     */
    private boolean formatEstablished = false;
    private String parentId = null;

    private int tileLine = 0;

    private boolean doTracing = false;

    /**
     * The trace flag and the shortest codeword lengths are read once here and used for every strip
     * this instance decodes.
     */
    public jiDecodeG3(String parentId) throws Exception
    {
        this.parentId = parentId;

        // get trace boolean
        doTracing = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER);

        // get codeword counters
        minWhiteLength = jiDecodeGCodes.nWhiteMinSizeCodeWord;
        minBlackLength = jiDecodeGCodes.nBlackMinSizeCodeWord;

    } // end of the jiDecodeG3 constructor

    /**
     * Only sets a flag; decoding stops at the next end of line, and open() clears the flag again.
     */
    public final void abort()
    {
        aborted.set(true);
    }

    /**
     * Must be called before decompress; it sizes the line buffers from the tile width when the
     * image is tiled, otherwise from the image width.
     */
    public final void open(jiStatusListener statusListener,
                           jiImageHeader imageHeader,
                           jiDIBWrite dib,
                           SwapFileReadInterface swapStream,
                           jiCacheFile compressedImageTempFile) throws Exception
    {
        this.stripWidth     = imageHeader.getWidth(); // get width
        tile.initTiles(imageHeader, compressedImageTempFile, parentId); // initialize tiles
        // Tile numbering restarts for each image, and decompress advances it once per call on
        // tiled images.
        tileCount = 0;
        if (imageHeader.tileWidth > 0)
            this.stripWidth = imageHeader.tileWidth; // if width is different we need to over ride

        this.imageHeader = imageHeader; // assign image header internally
        this.statusListener = statusListener; // and status listener
        this.dib = dib; // and dib write object reference
        this.swapStream = swapStream; // and swap stream for read access
        this.highMem = dib.isHighMem(); // determine if we are outputting high bit depth
        // Picks the starting fill-bit, EOL and 2D settings from the compression type; any other
        // value keeps whatever the earlier settings were.
        switch (imageHeader.compression) // depending on compression sub-format
        {
            case 0: // just set settings
                this.fillBits         = false;
                this.skipAfterEOL     = false;
                this.noEOLs           = false;
                break;
            case 2: // no EOLs, byte aligned lines
                this.noEOLs           = true;
                this.fillBits         = true;
                this.skipAfterEOL     = false;
                break;
            case 3: // CCITT T.4 compression (bits are set below)
                this.noEOLs = false; // but EOLs are there
                this.fillBits = false; // no fill bits
                // Bit 0 of compressionFlags marks 2D coding, so 1D/2D tag bits follow each EOL.
                if ((imageHeader.compressionFlags & 1) == 0) // first bit off
                    this.skipAfterEOL = false; // we are not changing part bits
                else // we are changing part codewords
                {
                    this.skipAfterEOL = true; // so skip after EOL's
                }
                break;
            default:
                break;
        }
        int height = imageHeader.getHeight(); // get the height
        int width = imageHeader.getWidth(); // and the width
        if (imageHeader.tileWidth > 0)// if tiled override the width
            width = imageHeader.tileWidth;
        if (imageHeader.tileHeight > 0) // and height
            height = imageHeader.tileHeight; // if tiled
        // Progress is reported about every fifteenth of the height, but no more often than every
        // 16 lines; for example, 3000 lines gives 200 and 100 lines gives 16.
        this.progressBuffer = Math.max(height / 15, 16); // ensure buffer size is at least 16 lines
        // Limited to the full image height so a short image still gets at least one update.
        this.progressBuffer = Math.min(this.progressBuffer, imageHeader.getHeight()); // but not more than height
        this.progress = this.progressBuffer; // set the progress count
        // we can also create decompression line buffer here
        this.decompLine = new short[width * 2]; // buffer is twice image width
        if (this.highMem) // and an int decompression line buffer
            this.decompLineInts = new int[width]; // to output high bit depth data

        // these buffers store the previous line, which is used for 2D decoding
        // one for current and one for last previous
        this.codingLength = width * 2 + 25; // buffer is twice image width + 25
        this.blankLine = new short[this.codingLength]; // create a blank line buffer
        // Slot 0 is left at 0 here; the decoders set it to -1 before use.
        for (int i = 1; i < this.blankLine.length; ++i)
            this.blankLine[i] = (short)width; // initialize with line length as default
        this.codingLines = new short[2][this.codingLength]; // create two buffers
        for (int i = 0; i < 2; ++i)
            System.arraycopy(this.blankLine, 0, this.codingLines[i], 0, this.codingLength);
        this.codingLineIndex = 1; // initialize current line index
        this.refLineIndex   = 0;  // reference line index (0=first line refernce blank line)

        // do we have a status listener
        if ((statusListener != null) && (this.progressEvent == null))
        {
            // if so create event object
            this.progressEvent = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "");
        }
        this.aborted.set(false);

    } // end of open method

    /**
     * Finishes tiled output before the references are dropped; after this, open must be called
     * again before any more decoding.
     */
    public final void close()
    {
        tile.finishTiledProcessing(imageHeader, statusListener, dib, highMem, parentId);

        // release classwide pointers to allow garbage collection
        this.imageHeader = null;
        this.statusListener = null;
        this.dib = null;
        this.swapStream = null;
        this.stripData = null;
        this.decompLine = null;
        this.progressEvent = null;

    } // end of close method

    /**
     * Decodes one strip, trying up to 10 settings combinations until at least half the strip
     * height has been written; returns the line count from the last attempt, or 0 for tiled
     * images.
     */
    public final int decompress(int stripHeight, int offset, int size, int line) throws Exception
    {
        // define all local variables
        int result = 0;
        int maxRetries = 10;
        boolean done = false;
        boolean retry = false;
        int retryCount = 0;

        // For tiled images the tile height always replaces the strip height passed in.
        if (imageHeader.tileHeight > 0)
            stripHeight = imageHeader.tileHeight;

        // cache original settings
        boolean keepFillBits = this.fillBits;
        boolean keepNoEOLs = this.noEOLs;
        boolean keepSkipAfterEOL = this.skipAfterEOL;

        int numEmptyRetries = 0;
        // With exact byte counts the final line may end without a trailing EOL, so one line short
        // of the strip height still counts as complete.
        int numExpectedLinesAdded = stripHeight - 1;
        // Half the strip height is the smallest result counted as success; for example, a 64-line
        // strip needs 32 lines.
        int minLinesForFormat = stripHeight / 2;

        // retry message for T4 options only
        String retryMessage = null;

        // keep looping
        while (!done && (retryCount < maxRetries)) // until done
        {
            retry = false;
            try // catch any exception in the decompression
            {
                this.linesAdded = 0; // reset number of lines added
                this.tileLine = 0;
                // reset memory, tileCount coincides with checkTile
                tile.initTileDecomp(imageHeader, tileCount);

                // call action routine to decompress the line
                result = this.decompressAction(stripHeight, offset, size, line);
                // Getting past half the strip confirms the present settings, which are kept for
                // later strips.
                if (this.linesAdded >= minLinesForFormat)
                {
                    // this is value for the given image so set it
                    this.formatEstablished = true;
                    done = true; // we also are done
                    break;
                }
                // we need to reset things
                retry = true; // need to retry
                if (doTracing)
                {
                    retryMessage = "Error - NumLinesAdded =  " + this.linesAdded + " - should have added: " + minLinesForFormat;
                    jiLogManager.logText(parentId, logPrefix  + retryMessage);
                }
            }
            catch (Exception ex)
            {
                // when using exact byte counts we can add one less than strip height
                if (this.linesAdded >= numExpectedLinesAdded)
                {
                    // this is value for the given image so set it
                    this.formatEstablished = true;
                }
                // Once the format is established, an exception ends the strip with what was
                // decoded instead of retrying.
                if (formatEstablished)
                    break;
                retry = true; // need to retry
            }
            // decide if we want to revise our decompression method
            if (retry)
            {
                // For 2D data without reduced error checking, the no-EOL attempts 5 to 8 are
                // skipped and the loop goes straight to the blank-scanning attempt.
                if (!jiConfig.isSet(jiConfig.TIFF_G32D_REDUCED_ERRORCHECKING, parentId))
                    if ((imageHeader.compressionFlags & 1) != 0)
                        if ((retryCount >= 5) && (retryCount <= 8))
                            retryCount = 9;
                // check if trace is on
                if (doTracing)
                {
                    // modify the message for the trace
                    retryMessage = "Retry - " + retryCount;
                    jiLogManager.logText(parentId, logPrefix + retryMessage);
                }
                // and try again
                switch (retryCount)
                {
                    case 0: // revert to original
                        this.fillBits         = false;
                        this.skipAfterEOL     = false;
                        this.noEOLs           = false;
                        break;
                    case 1: // now try with fill bits
                        this.fillBits         = true;
                        this.skipAfterEOL     = false;
                        this.noEOLs           = false;
                        break;
                    case 2: // now try 2D with EOLs
                        this.fillBits         = false;
                        this.skipAfterEOL     = true;
                        this.noEOLs           = false;
                        break;
                    case 3: // now try 2D with EOLs
                        this.fillBits         = false;
                        this.skipAfterEOL     = true;
                        this.noEOLs           = false;
                        break;
                    case 4: // now try 2D with EOLs and fill
                        this.fillBits         = true;
                        this.skipAfterEOL     = true;
                        this.noEOLs           = false;
                        break;
                    case 5: // now try with fill bits and no EOLs
                        this.fillBits         = true;
                        this.skipAfterEOL     = true;
                        this.noEOLs           = true;
                        break;
                    case 6: // now try no fill bits and no EOLs 2D
                        this.fillBits         = false;
                        this.skipAfterEOL     = true;
                        this.noEOLs           = true;
                        break;
                    case 7: // now try with fill bits and no EOLs
                        this.fillBits         = true;
                        this.skipAfterEOL     = false;
                        this.noEOLs           = true;
                        break;
                    case 8: // now try no fill bits and no EOLs 1D
                        this.fillBits         = false;
                        this.skipAfterEOL     = false;
                        this.noEOLs           = true;
                        break;
                    // Runs once: turns on blank scanning, restarts the counter, and goes through
                    // all the combinations again in that mode; a second arrival here does nothing,
                    // so the loop ends at maxRetries.
                    case 9:
                        // do not want to loop here
                        if (!doScanBlanks)
                        {
                            this.doScanBlanks = true;
                            this.doScanBlanksExtraEOLChecks = true;
                            // for 2D use the second flag bit, else the first
                            if ((imageHeader.compressionFlags & 1) != 0)
                                this.doScanBlanksExtraEOLChecks = (jiConfig.getInt(jiConfig.TIFF_G3_EXTRA_EOLCHECKING, parentId) & 2) != 0;
                            else
                                this.doScanBlanksExtraEOLChecks = (jiConfig.getInt(jiConfig.TIFF_G3_EXTRA_EOLCHECKING, parentId) & 1) != 0;

                            // and set retry count to zero
                            retryCount = 0;

                            // if reduced error checking for 2D
                            if (jiConfig.isSet(jiConfig.TIFF_G32D_REDUCED_ERRORCHECKING, parentId))
                            {
                                // try alternate methods
                                this.fillBits         = false;
                                this.skipAfterEOL     = false;
                                this.noEOLs           = false;
                            }
                            else
                            {
                                // want to keep the settings
                                this.fillBits         = keepFillBits;
                                this.skipAfterEOL     = keepSkipAfterEOL;
                                this.noEOLs           = keepNoEOLs;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // increment retry count
                retryCount++;
                // reset the output for the strip being retried
                dib.resetCompression(this.linesAdded);
            }
        }

        // this may be the last progress update for tile compression
        if (imageHeader.tiled)
        {
            result = 0;
            tileCount++;
            if (statusListener != null)
            {
                progressEvent.setText("" + (100 * tileCount) / imageHeader.numTilesPerImage);
                statusListener.statusChanged(progressEvent);
            }
        }

        // return result
        return result;
    }

    /**
     * Adds a zero-length first run for black-on-white images when dib has no palette, because writers
     * expect runs to start with white.
     */
    private final void processPhotometric()
    {

        // are we black on white and byte, if so prepend a black pixel (zero)
        if ((imageHeader.photometric == 1) && (dib != null) && (dib.getPalette() == null))
            this.decompLine[this.dibLinelength++] = 0;

    } // end of processPhotometric method

    /**
     * Decodes the 1D runs of one strip starting at the given line, branching to decode2DLine for
     * lines tagged as 2D; returns the number of lines the line counter moved.
     */
    private final int decompressAction(int stripHeight, int offset, int stripSize, int line) throws Exception
    {

        byteNum = 0;
        bitLength = 0;
        minSize = minWhiteLength - 1;
        imageHeight = imageHeader.getHeight();
        tableLookup = whiteTableLookup;
        // Decoding stops past this line even if compressed data is left.
        maxLine = stripHeight + line;
        bTestingWhite = true;
        this.line = line;
        totalLength = 0;
        runLength = 0;
        bitCount = 7;
        dibLinelength = 0;
        nVal = 0;
        bits = 0;
        totalRunLength = 0;
        refChangeIndex  =  0;
        codeIndex  =  0;
        a0Color     = 0;
        a0Pixel      = 0;
        a1Pixel      = 0;
        codes = codingLines[codingLineIndex];
        refs = codingLines[refLineIndex];
        topLine = line;
        this.stripHeight = stripHeight;
        this.stripSize = stripSize;

        int lineLength = 0;

        // clear reference data
        System.arraycopy(blankLine, 0, refs, 0, codeIndex);
        // Clears only the part of the coding line that the last line filled, as referenceLength
        // records.
        System.arraycopy(blankLine, 0, codes, 0, referenceLength);
        refs[0] = -1;
        codes[0] = -1;

        // For 2D data a zero-length line is still a real line, because the 2D decoder may have
        // written the row.
        boolean emptyLineFlag    = (imageHeader.compressionFlags & 1) > 0;
        // Starts true for 2D data so the very first line is not written by the 1D path.
        boolean eolRetry         = (imageHeader.compressionFlags & 1) > 0;

        boolean stopAfterStrip   = false;
        int lastByteNum          = 0;
        int extraEOLValue        = 0;

        try
        {
            // are we using exact byte counts
            if (this.imageHeader.compression == 3)
                if ((this.imageHeader.compressionFlags & 1) > 0)
                    stopAfterStrip = true;

            // reset all data
            a0Pixel = 0;
            totalRunLength  =  0;
            refChangeIndex  =  1;
            a0Pixel      =  0;
            a0Color     =  0;
            tableLookup = whiteTableLookup;
            codeIndex  =  0;

            // read data from swapstream itself
            if (stripData == null)
                stripData = new byte[stripSize];
            else if (stripData.length < stripSize)
            {
                stripData = null;
                stripData = new byte [stripSize];
            }
            // set position in compressed data
            swapStream.seek(offset);
            swapStream.read(stripData, 0, stripSize);

            // Loads the first byte before the loop; byteNum always points one past the byte in
            // sourceByte.
            sourceByte = stripData[byteNum++]; // get byte

            processPhotometric();

            int lastByteIndex = stripSize - 1;
            int savedByteNum = 0;

            // The outer loop decodes one run per pass and finishes a line when an EOL is found or
            // faked.
            while ((this.line <= maxLine) && (byteNum <= lastByteIndex)) // while we have data to process
            {
                // Loads enough bits for the shortest codeword of the current colour before the
                // first table lookup.
                while ((bitLength < minSize) && (byteNum < stripSize))
                {
                    bits = (bits << 1) | (1 & (sourceByte >>> (bitCount--)));
                    if (bitCount < 0)
                    {
                        bitCount = 7;
                        sourceByte = stripData[byteNum++];
                    }
                    bitLength++;
                }
                // While blank scanning, bad data may give bit values past the table, so the lookup
                // is skipped and the previous nVal stays.
                if (doScanBlanks) // need to make sure we don't index out of table
                {
                    if (bits < tableLookup.length)
                        nVal = tableLookup[bits][bitLength];
                }
                else
                    nVal = tableLookup[bits][bitLength];
                // Reads more bits until a terminating code is found, adding any makeup codes on
                // the way.
                if ((nVal == jiCCITTNode._NoCodeValue) || (nVal >= jiCCITTNode._MinMakeupCodeValue))
                {
                    if (nVal != jiCCITTNode._NoCodeValue)
                        runLength += nVal;
                    do
                    {
                        nVal = jiCCITTNode._NoCodeValue;
                        while ((nVal == jiCCITTNode._NoCodeValue) && (byteNum < stripSize))
                        {
                            bits = (bits << 1) | (1 & (sourceByte >>> (bitCount--)));
                            if (bitCount < 0)
                            {
                                if (byteNum > lastByteIndex)
                                    break;

                                bitCount = 7;
                                sourceByte = stripData[byteNum++];
                            }
                            bitLength++;
                            if (doScanBlanks) // need to make sure we don't index out of table
                            {
                                // More than 12 bits ending in a single 1 is an EOL pattern, so the
                                // code reading starts over after it.
                                if ((bitLength > 12) && (bits == 1))
                                {
                                    bitLength = 0;
                                    bits = 0;
                                    continue;
                                }
                                else if ((bits >= 0) && (bits < tableLookup.length) && (bitLength >= 0))
                                {
                                    if (bitLength < tableLookup[bits].length)
                                        nVal = tableLookup[bits][bitLength];
                                    else
                                        nVal = jiCCITTNode._EOLValue;
                                }
                            }
                            else
                                nVal = tableLookup[bits][bitLength];
                        }
                        if (nVal == jiCCITTNode._NoCodeValue)
                        {
                            // end of data
                            break;
                        }
                        else if (nVal < jiCCITTNode._MinMakeupCodeValue)
                        {
                            runLength += nVal;
                            break;
                        }
                        else
                        {
                            // An EOL reached in the middle of code reading ends the current run.
                            if (nVal == jiCCITTNode._EOLValue)
                            {
                                if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.TIFF_G3_MULTIPLE_EOL_CHECKS))
                                {
                                    // skip repeated EOL codes at the start of a line
                                    if ((runLength == 0) && (lineLength == 0) && (this.line > topLine) && (!skipAfterEOL))
                                    {
                                        // keep reading for the next code
                                        bits = 0;
                                        bitLength = 0;
                                        continue;
                                    }
                                }
                                break;
                            }
                            else
                            {
                                runLength += nVal;
                                bits = 0;
                                bitLength = 0;
                            }
                        }
                    }
                    while (true);
                }
                else
                {
                    // accumulate length
                    runLength += nVal;
                }

                // When the data runs out (or only the last bit of the last byte is left), an EOL
                // is forced so the last line is still written.
                if ((byteNum > lastByteIndex)
                        || ((byteNum == lastByteIndex) && (bitCount == 0)))
                    nVal = jiCCITTNode._EOLValue;

                // When blank scanning with extra EOL checks, a run that fills the whole width ends
                // the line even without an EOL.
                if ((this.doScanBlanksExtraEOLChecks) && (this.runLength >= this.stripWidth))
                {
                    this.decompLine[this.dibLinelength++] = runLength; // just add width of line
                    nVal = jiCCITTNode._EOLValue; // add EOL to the line
                    extraEOLValue++;
                }

                bits = 0;
                bitLength = 0;

                // A real run: it is stored, its end is saved as a changing element for later 2D
                // lines, and the colour switches.
                if (nVal != jiCCITTNode._EOLValue)
                {
                    // figure out where the current position of this run is
                    a0Pixel     += runLength;
                    // add the run to the line data
                    this.decompLine[this.dibLinelength++] = runLength;
                    lineLength += runLength;
                    codes[++codeIndex] = a0Pixel;
                    bTestingWhite = !bTestingWhite;
                    if (bTestingWhite)
                    {
                        tableLookup = whiteTableLookup;
                        minSize = minWhiteLength - 1;
                    }
                    else
                    {
                        tableLookup = blackTableLookup;
                        minSize = minBlackLength - 1;
                    }

                    // are we reading without EOL markers?
                    if (this.noEOLs)
                    {
                        // keep track of total size for the line
                        this.totalLength += runLength;
                        // see if we made up the total width
                        if (this.totalLength == this.stripWidth)
                            nVal = jiCCITTNode._EOLValue; // we can fake the EOL marker
                    }
                    runLength = 0;
                }

                if (nVal == jiCCITTNode._EOLValue)
                {
                    lineLength += runLength;
                    // An EOL before any run is skipped for 1D data, except when extra EOL checks
                    // write it out as a full white line.
                    if ((lineLength == 0) && (!emptyLineFlag))
                    {
                        if (this.doScanBlanksExtraEOLChecks)
                        {
                            lineLength = this.stripWidth;
                            this.decompLine[this.dibLinelength++] = (short)this.stripWidth; // just add width of line
                        }
                        else
                            continue; // keep looking for an EOL or a terminator
                    }

                    if (aborted.get())
                        break;

                    // reset the position in the line
                    a0Pixel = 0;

                    // Tiled images report progress per tile in decompress instead.
                    if ((this.statusListener != null) && (!this.imageHeader.tiled))
                    {
                        --progress;
                        if (progress == 0)
                        {
                            this.progressEvent.setText("" + (100 * this.line) / this.imageHeight);
                            statusListener.statusChanged(progressEvent);
                            progress = progressBuffer;
                        }
                    }

                    // write the line unless the 2D decoder already wrote it or it is blank while scanning blanks
                    if ((!eolRetry) && ((!doScanBlanks) || (lineLength > 0)))
                    {
                        if (this.highMem)
                        {
                            // if data are interleaved
                            if (this.dib.isMerge())
                            {
                                // do the merge for the data
                                short [] merge = this.dib.mergeShortByteStream(this.decompLine, this.dibLinelength, this.line);
                                int count = merge.length; // get merge length
                                for (copyIndex = 0; copyIndex < count; ++copyIndex) // copy data
                                    this.decompLineInts[copyIndex] = merge[copyIndex];
                                tile.writeDIBByteStreamLine(this.decompLineInts, count, this.line, tileLine, tileCount, imageHeader, dib, true);
                            }
                            else
                            {
                                for (copyIndex = 0; copyIndex < this.dibLinelength; ++copyIndex)
                                    this.decompLineInts[copyIndex] = this.decompLine[copyIndex];
                                tile.writeDIBByteStreamLine(decompLineInts, dibLinelength, this.line, tileLine, tileCount, imageHeader, dib, true);
                            }
                        }
                        else
                            tile.writeDIBline(this.decompLine, this.dibLinelength, tileLine, tileCount, dib, imageHeader);
                        ++linesAdded; // add to lines added
                        ++tileLine; // and local line

                    }
                    eolRetry = false;
                    // The coding lines are swapped only after a line that had output, so the line
                    // just decoded becomes the reference for the next 2D line.
                    if (this.dibLinelength > 0)
                    {
                        refLineIndex    = codingLineIndex;
                        codingLineIndex = 1 - codingLineIndex;
                        codes           = codingLines[codingLineIndex];
                        refs            = codingLines[refLineIndex];
                        if (this.line < this.maxLine)
                        {
                            System.arraycopy(blankLine, 0, codes, 0, referenceLength);
                            codes[0]        = -1;
                            // Records how many slots this line filled so the next clear only
                            // resets those.
                            referenceLength = codeIndex;
                        }
                    }
                    dibLinelength = 0;
                    ++this.line;
                    lastByteNum = byteNum;
                    lineLength = 0;
                    runLength = 0;

                    totalLength = 0;

                    a0Pixel = 0;

                    totalRunLength = 0;
                    refChangeIndex  = 1;

                    a0Pixel = 0;
                    a0Color = 0;
                    tableLookup = whiteTableLookup;
                    codeIndex = 0;

                    // With fill bits each line starts on a byte boundary, so the rest of the
                    // current byte is dropped.
                    if (fillBits)
                    {
                        if ((bitCount != 7) && (this.line < this.maxLine))
                        {
                            sourceByte = stripData[byteNum++];
                            bitCount = 7;
                        }
                    }
                    else if (skipAfterEOL)
                    {
                        int testBit = 1 & (sourceByte >>> (bitCount--));
                        if (bitCount < 0)
                        {
                            bitCount = 7;
                            sourceByte = stripData[byteNum++];
                        }

                        // a zero bit after the EOL marks a 2D coded line
                        if (testBit == 0)
                        {
                            int savedLine = line;
                            // No more 2D lines are decoded once the strip height is reached.
                            if (linesAdded < stripHeight)
                                decode2DLine();

                            // Marks that the line was written, so the next EOL does not write an
                            // empty 1D line again.
                            eolRetry = true;
                            dibLinelength = 0;
                            runLength = 0;
                            totalLength = 0;
                            refChangeIndex  = 1;
                            a0Pixel = 0;
                            a0Color = 0;
                            tableLookup = whiteTableLookup;
                            codeIndex = 0;
                        }
                    }

                    minSize = minWhiteLength - 1;
                    bTestingWhite = true;
                    tableLookup = whiteTableLookup;
                    processPhotometric();

                    // With exact byte counts, decoding stops after a full strip of lines (at least
                    // two) even if bytes remain.
                    if ((stopAfterStrip) && ((this.line - topLine) >= stripHeight) && ((this.line - topLine) > 1))
                    {
                        this.linesAdded = this.line - topLine;
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            if (doTracing)
            {
                // derive log message
                String logMessage = ex.getMessage();
                // check for an array index error
                if (ex instanceof ArrayIndexOutOfBoundsException)
                    // create more detailed log message
                    logMessage = "Error - line " + this.line +
                                 " - code: " + bits +
                                 ", codeLength: " + bitLength +
                                 ", stripByteNum: " + byteNum +
                                 ", lineByteNum: " + (byteNum - lastByteNum);
                // and trace the message
                jiLogManager.logText(parentId, logPrefix + logMessage);
            }
            // Rethrown so decompress can decide whether to retry with other settings.
            throw ex;
        }
        finally
        {
            // do we have extra EOL checking, if so log the count
            if (this.doTracing && (this.doScanBlanksExtraEOLChecks))
                jiLogManager.logText(this.parentId, logPrefix + "Num Extra EOLValue: " + extraEOLValue);
        }
        return this.line - topLine;
    }

    /**
     * Decodes one 2D line against refs, writes it, and swaps the coding lines; read errors are
     * logged and left unthrown, and only an uncompressed-mode code makes this throw.
     */
    private final void decode2DLine() throws Exception
    {
        String errorMessage = null;
        try
        {
            int row = 0;
            this.totalRunLength = 0;
            this.refChangeIndex = 1;
            this.a0Pixel      = 0;
            this.a0Color      = 0;
            this.bitLength       = 0;
            this.bits        = 0;
            this.minSize        = this.minWhiteLength;
            this.tableLookup     = whiteTableLookup;
            this.codeIndex       = 0;
            this.dibLinelength   = 0;
            this.processPhotometric();
            // The line ends when a0 reaches the width; no EOL is read here.
            while (this.a0Pixel < this.stripWidth)
            {
                this.bits = (this.bits << 1) | (1 & (this.sourceByte >>> (this.bitCount--)));
                if (this.bitCount < 0)
                {
                    this.bitCount  = 7;
                    this.sourceByte = this.stripData[this.byteNum++];
                }
                this.bitLength++;
                // The bit length must stay at 10 or below and the bits within the table width;
                // both hold for the codes listed in modes.
                int mode = modes[this.bitLength][this.bits];
                if (mode == 7) // need more bits
                    continue;
                this.bitLength  = 0;
                this.bits    = 0;
                // Horizontal mode: two 1D runs follow, first in the a0 colour and then in the
                // other.
                if (mode == 5) // horizontal mode
                {
                    if (this.a0Color == 0)
                    {
                        this.minSize  = this.minWhiteLength;
                        this.tableLookup = whiteTableLookup;
                    }
                    else
                    {
                        this.minSize  = this.minBlackLength;
                        this.tableLookup = blackTableLookup;
                    }
                    this.runLength = 0;
                    while (this.bitLength < this.minSize)
                    {
                        this.bits = (this.bits << 1) | (1 & (this.sourceByte >>> (this.bitCount--)));
                        if (this.bitCount < 0)
                        {
                            this.bitCount  = 7;
                            this.sourceByte = this.stripData[this.byteNum++];
                        }
                        this.bitLength++;
                    }
                    this.nVal = this.tableLookup[this.bits][this.bitLength];
                    if ((this.nVal == jiCCITTNode._NoCodeValue) || (this.nVal >= jiCCITTNode._MinMakeupCodeValue))
                    {
                        if (this.nVal != jiCCITTNode._NoCodeValue)
                            this.runLength += this.nVal;
                        do
                        {
                            this.nVal = jiCCITTNode._NoCodeValue;
                            while (this.nVal == jiCCITTNode._NoCodeValue)
                            {
                                this.bits = (this.bits << 1) | (1 & (this.sourceByte >>> (this.bitCount--)));
                                if (this.bitCount < 0)
                                {
                                    this.bitCount  = 7;
                                    this.sourceByte = this.stripData[this.byteNum++];
                                }
                                this.bitLength++;
                                if (this.doScanBlanks) // need to make sure we don't index out of table
                                {
                                    if (this.bits < this.tableLookup.length)
                                        this.nVal = this.tableLookup[this.bits][this.bitLength];
                                }
                                else
                                    this.nVal = this.tableLookup[this.bits][this.bitLength];
                            }
                            this.runLength += this.nVal;
                            if (this.nVal < jiCCITTNode._MinMakeupCodeValue)
                                break;
                            this.bits = 0;
                            this.bitLength = 0;
                        }
                        while (true);
                    }
                    else
                    {
                        runLength += this.nVal;
                    }
                    this.bits = 0;
                    this.bitLength = 0;
                    this.totalRunLength += this.runLength;
                    // totalRunLength holds any pass-mode distance before this run, which is added
                    // to the first run.
                    this.decompLine[this.dibLinelength++] = this.totalRunLength;
                    this.totalRunLength = 0;
                    this.a0Pixel += this.runLength;
                    this.codes[++this.codeIndex] = this.a0Pixel;
                    this.a0Color = 1 - this.a0Color;
                    this.runLength = 0;
                    if (this.a0Color == 0)
                    {
                        this.minSize  = this.minWhiteLength;
                        this.tableLookup = whiteTableLookup;
                    }
                    else
                    {
                        this.minSize  = this.minBlackLength;
                        this.tableLookup = blackTableLookup;
                    }
                    while (this.bitLength < this.minSize)
                    {
                        this.bits = (this.bits << 1) | (1 & (this.sourceByte >>> (this.bitCount--)));
                        if (this.bitCount < 0)
                        {
                            this.bitCount  = 7;
                            this.sourceByte = this.stripData[this.byteNum++];
                        }
                        this.bitLength++;
                    }
                    if (this.doScanBlanks) // need to make sure we don't index out of table
                    {
                        if (this.bits < this.tableLookup.length)
                            this.nVal = this.tableLookup[this.bits][this.bitLength];
                    }
                    else
                        this.nVal = this.tableLookup[this.bits][this.bitLength];
                    if ((this.nVal == jiCCITTNode._NoCodeValue) || (this.nVal >= jiCCITTNode._MinMakeupCodeValue))
                    {
                        if (this.nVal != jiCCITTNode._NoCodeValue)
                            this.runLength += this.nVal;
                        do
                        {
                            this.nVal = jiCCITTNode._NoCodeValue;
                            while (this.nVal == jiCCITTNode._NoCodeValue)
                            {
                                this.bits = (this.bits << 1) | (1 & (this.sourceByte >>> (this.bitCount--)));
                                if (this.bitCount < 0)
                                {
                                    this.bitCount  = 7;
                                    this.sourceByte = this.stripData[this.byteNum++];
                                }
                                this.bitLength++;

                                if (this.doScanBlanks) // need to make sure we don't index out of table
                                {
                                    if (this.bits < this.tableLookup.length)
                                        this.nVal = this.tableLookup[this.bits][this.bitLength];
                                }
                                else
                                    this.nVal = this.tableLookup[this.bits][this.bitLength];
                            }
                            this.runLength += this.nVal;
                            if (this.nVal < jiCCITTNode._MinMakeupCodeValue)
                                break;
                            this.bits = 0;
                            this.bitLength = 0;
                        }
                        while (true);
                    }
                    else
                    {
                        runLength += this.nVal;
                    }
                    this.bits = 0;
                    this.bitLength = 0;
                    this.decompLine[this.dibLinelength++] = this.runLength;
                    if (this.a0Pixel < this.stripWidth)
                    {
                        this.bits = 0;
                        this.bitLength = 0;
                        this.a0Pixel += this.runLength;
                        this.a0Color = 1 - this.a0Color;
                        this.codes[++this.codeIndex] = this.a0Pixel;
                        if (this.a0Pixel < this.stripWidth)
                            while ((this.refs[this.refChangeIndex] <= this.a0Pixel) && (this.refChangeIndex < this.codingLength))
                                refChangeIndex += 2;
                    }
                    continue;
                }
                // Pass mode: a0 moves to b2 with no colour change, and the distance is kept in
                // totalRunLength for the next run written.
                if (mode == 4) // pass mode
                {
                    if (this.codeIndex > 0)
                        while ((this.refs[this.refChangeIndex] <= this.a0Pixel) && (this.refChangeIndex < this.codingLength))
                            refChangeIndex += 2;
                    this.refChangeIndex++;
                    // For example, with a0 at 10 and b2 at 25, 15 pixels are passed and added to
                    // the next written run.
                    this.runLength = (short)(this.refs[this.refChangeIndex] - this.a0Pixel);
                    this.totalRunLength += this.runLength;
                    this.a0Pixel += this.runLength;
                    this.refChangeIndex++;
                    continue;
                }
                if (mode < 0) // vertical left
                {
                    if (this.codeIndex > 0)
                        while ((this.refs[this.refChangeIndex] <= this.a0Pixel) && (this.refChangeIndex < this.codingLength))
                            refChangeIndex += 2;
                    // a1 sits mode pixels before b1; for example, b1 at 40 with vertical left 2
                    // gives a1 at 38.
                    this.a1Pixel = (short)(this.refs[this.refChangeIndex] + mode);
                    this.decompLine[this.dibLinelength++] = (short)(this.totalRunLength + (this.a1Pixel - this.a0Pixel));
                    this.totalRunLength = 0;
                    this.codes[++this.codeIndex] = a1Pixel;
                    this.a0Pixel = this.a1Pixel;
                    if (this.a0Pixel < this.stripWidth)
                    {
                        this.a0Color = 1 - this.a0Color;
                        // Moves back one step when b1 is still past the new a0, otherwise forward,
                        // so the next search starts at the changes of the right colour.
                        if (this.refs[this.refChangeIndex] > this.a0Pixel)
                            this.refChangeIndex--;
                        else
                            this.refChangeIndex++;
                    }
                    continue;
                }
                if (mode == 19639) // handle Uncompressed Data G4
                {
                    errorMessage = "Uncompressed G4 extensions are not yet supported";
                    // Sets the line near the end so the caller stops decoding this strip.
                    this.line = (this.maxLine - 1);
                    break;
                }
                if (mode == EOFB) // end of facsimile block
                {
                    this.line = (this.maxLine - 1);
                    break;
                }
                // vertical 0 and vertical right
                if (this.codeIndex > 0)
                    while ((this.refs[this.refChangeIndex] <= this.a0Pixel) && (this.refChangeIndex < this.codingLength))
                        refChangeIndex += 2;
                // a1 is b1 plus 0 to 3 pixels; any pass-mode distance is added to this run.
                this.a1Pixel = (short)(this.refs[this.refChangeIndex] + mode);
                this.decompLine[this.dibLinelength++] = (short)(this.totalRunLength + (this.a1Pixel - this.a0Pixel));
                this.codes[++this.codeIndex] = this.a1Pixel;
                this.a0Pixel = this.a1Pixel;
                // The colour does not switch and totalRunLength is kept if the code reaches the
                // right edge.
                if (this.a1Pixel < this.stripWidth)
                {
                    this.totalRunLength = 0;
                    this.a0Color = 1 - this.a0Color;
                    if (this.refs[this.refChangeIndex] > this.a0Pixel)
                        this.refChangeIndex--;
                    else
                        this.refChangeIndex++;
                }
            }
            if (this.highMem)
            {
                // if data are interleaved
                if (this.dib.isMerge())
                {
                    short [] merge = this.dib.mergeShortByteStream(this.decompLine, this.dibLinelength, this.line);
                    int count = merge.length; // get merge length
                    for (copyIndex = 0; copyIndex < count; ++copyIndex) // copy data
                        this.decompLineInts[copyIndex] = merge[copyIndex];
                    tile.writeDIBByteStreamLine(this.decompLineInts, count, this.line, tileLine, tileCount, imageHeader, dib, true);
                }
                else
                {
                    for (copyIndex = 0; copyIndex < this.dibLinelength; ++copyIndex)
                        this.decompLineInts[copyIndex] = this.decompLine[copyIndex];
                    tile.writeDIBByteStreamLine(decompLineInts, dibLinelength, this.line, tileLine, tileCount, imageHeader, dib, true);
                }
            }
            else
                tile.writeDIBline(this.decompLine, this.dibLinelength, tileLine, tileCount, dib, imageHeader);

            ++this.tileLine; // increment local line
            ++this.linesAdded; // increment lines added
            this.dibLinelength = 0;
            if ((this.statusListener != null) && (!this.imageHeader.tiled))
            {
                --this.progress;
                if (this.progress <= 0)
                {
                    this.progressEvent.setText("" + (100 * (this.line)) / this.imageHeader.getHeight());
                    this.statusListener.statusChanged(this.progressEvent);
                    this.progress = this.progressBuffer;
                }
            }
            this.refLineIndex    = this.codingLineIndex;
            this.codingLineIndex = 1 - this.codingLineIndex;
            this.codes           = this.codingLines[this.codingLineIndex];
            this.refs            = this.codingLines[this.refLineIndex];
            // Compares with line + 1 because the caller moves the line on only after this returns.
            if (this.line + 1 < this.maxLine)
            {
                System.arraycopy(this.blankLine, 0, this.codes, 0, this.referenceLength);
                this.codes[0]        = -1;
                this.referenceLength = this.codeIndex;
            }
        }
        catch (Exception rte)
        {
            jiLogManager.handleException(parentId, rte);
        }

        if (errorMessage != null)
            throw new Exception(errorMessage);

    } // end of the decode2DLine method

}
