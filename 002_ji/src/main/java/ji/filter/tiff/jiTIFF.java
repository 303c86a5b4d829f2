package ji.filter.tiff;

/**
 * The structure that holds various information about the tiff being read/written.
 */
public class jiTIFF {

    /**
     * magic number defining file as TIFF file
     */
    public int tiff_magic;
    /**
     * tiff version
     */
    public int tiff_version;
    /**
     * offset to first IFD
     */
    public int IFD;
    /**
     * shows if pixel data are swapped on read based on endian of system
     */
    public int swapFlagsBase = 0;
    /**
     * shows if pixel data are swapped on read based on endian of system
     * and endian of data (as specified in TIFF file magic number)
     */
    public int swapFlags = 0;
    /**
     * length of the file
     */
    public long fileLength = 0;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public short[] colorMap = null;
    /**
     * indicates if the tiff7 tag was found and subsequently read
     */
    public boolean tiff7 = false;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int compression = 1;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int compressionFlags = 0;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public boolean useFlags = false;
    /**
     * pixel data as specified by standard TIFF tag for t6 encoding
     */
    public int compressionFlagsT6 = -1;
    /**
     * pixel data as specified by standard TIFF tag for t6 encoding
     */
    public boolean useFlagsT6 = false;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int fillOrder = 0;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int photometric = 0;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int inkset = 0;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int extraSamples = 0;
    /**
     * pixel data as specified by standard TIFF tag
     */
    public int predictor = 1;
    /**
     * data as specified by standard TIFF tag
     */
    public int planarConfiguration = 1;
    /**
     * width of image
     */
    public int width = 0;
    /**
     * height of image
     */
    public int height = 0;
    /**
     * width of image from standard TIFF tag
     */
    public int sourceWidth = 0;
    /**
     * height of image from standard TIFF tag
     */
    public int sourceHeight = 0;
    /**
     * BitsPerSample as specified by standard TIFF tag
     */
    public int bitsPerSample = 1;
    /**
     * BitsPerSample array as specified by standard TIFF tag
     */
    public int[] bitsPerSampleArr = null;
    /**
     * samplesPerPixel as specified by standard TIFF tag
     */
    public int samplesPerPixel = 1;
    /**
     * number of pages
     */
    public int numPages = 0;
    /**
     * start offset of jpeg header
     */
    public int jpegHeader = 0;
    /**
     * length of jpeg header
     */
    public int jpegHeaderLength = 0;
    /**
     * offset to list of jpeg quantization table offsets (JPEGQTables)
     */
    public int jpegQTables = 0;
    /**
     * offset to list of jpeg DC table offsets (JPEGDCTables)
     */
    public int jpegDCTables = 0;
    /**
     * offset to list of jpeg AC table offsets (JPEGACTables)
     */
    public int jpegACTables = 0;
    /**
     * width of TIFF tiles
     */
    public int tileWidth = 0;
    /**
     * height of TIFF tiles
     */
    public int tileHeight = 0;
    /**
     * byte array of jpeg tables
     */
    public byte[] jpegTables = null;
    /**
     * strips as specified by standard TIFF tag
     */
    public jiTIFFStrip[] strips = null;
    /**
     * rowsPerStrip as specified by standard TIFF tag
     */
    public int rowsPerStrip = 0;
    /**
     * array of page IFDs
     */
    public jiTIFFIFD[] IFDs = null;
    /**
     * Annotations value from Wang TIFF tag (non-standard)
     */
    public int[] annotations = null;
    /**
     * Name of a temporary file. getCopy passes the same name to the copy, so both objects refer to
     * one file.
     */
    public String wangAnnotationsTempFile = null;

    /**
     * constructs a jiTIFF
     */
    public jiTIFF() {
        // A new jiTIFF always has one empty strip, so strips is never null and getCopy can read
        // strips.length.
        strips = new jiTIFFStrip[1];
        strips[0] = new jiTIFFStrip();
    }

    /**
     * Deep-copies strips, colorMap, bitsPerSampleArr and annotations. The IFDs array, jpegTables
     * and the temp file name are shared with the original, so changes made through them affect
     * both objects.
     */
    public jiTIFF getCopy() {
        jiTIFF tiff = new jiTIFF();
        tiff.tiff_magic = this.tiff_magic;
        tiff.tiff_version = this.tiff_version;
        tiff.IFD = this.IFD;
        tiff.swapFlagsBase = this.swapFlagsBase;
        tiff.swapFlags = this.swapFlags;
        tiff.fileLength = this.fileLength;
        tiff.compression = this.compression;
        tiff.fillOrder = this.fillOrder;
        tiff.photometric = this.photometric;
        tiff.extraSamples = this.extraSamples;
        tiff.predictor = this.predictor;
        tiff.planarConfiguration = this.planarConfiguration;
        tiff.compressionFlags = this.compressionFlags;
        tiff.useFlags = this.useFlags;
        tiff.compressionFlagsT6 = this.compressionFlagsT6;
        tiff.useFlagsT6 = this.useFlagsT6;
        tiff.width = this.width;
        tiff.height = this.height;
        tiff.sourceWidth = this.sourceWidth;
        tiff.sourceHeight = this.sourceHeight;
        tiff.bitsPerSample = this.bitsPerSample;
        tiff.samplesPerPixel = this.samplesPerPixel;
        tiff.numPages = this.numPages;
        tiff.rowsPerStrip = this.rowsPerStrip;
        tiff.jpegHeader = this.jpegHeader;
        tiff.jpegHeaderLength = this.jpegHeaderLength;
        tiff.jpegQTables = this.jpegQTables;
        tiff.jpegDCTables = this.jpegDCTables;
        tiff.jpegACTables = this.jpegACTables;
        tiff.tileWidth = tileWidth;
        tiff.tileHeight = tileHeight;
        tiff.wangAnnotationsTempFile = this.wangAnnotationsTempFile;
        // Only offset, size and height are copied for each strip. tempFilename and newOffset keep
        // their defaults in the copy.
        tiff.strips = new jiTIFFStrip[strips.length];
        for (int i = 0; i < strips.length; i++) {
            tiff.strips[i] = new jiTIFFStrip();
            tiff.strips[i].offset = strips[i].offset;
            tiff.strips[i].size = strips[i].size;
            tiff.strips[i].height = strips[i].height;
        }

        // This shares the same array and the same IFD objects, not copies of them.
        if (this.IFDs != null) {
            tiff.IFDs = IFDs;
        }
        if (colorMap != null) {
            tiff.colorMap = new short[this.colorMap.length];
            for (int i = 0; i < this.colorMap.length; i++) {
                tiff.colorMap[i] = this.colorMap[i];
            }
        }
        if (this.bitsPerSampleArr != null) {
            tiff.bitsPerSampleArr = new int[this.bitsPerSampleArr.length];
            for (int i = 0; i < bitsPerSampleArr.length; i++) {
                tiff.bitsPerSampleArr[i] = bitsPerSampleArr[i];
            }
        }
        if (this.annotations != null) {
            tiff.annotations = new int[this.annotations.length];
            for (int i = 0; i < annotations.length; i++) {
                tiff.annotations[i] = annotations[i];
            }
        }
        tiff.tiff7 = this.tiff7;
        // Shared reference, not a copy of the bytes.
        tiff.jpegTables = this.jpegTables;
        return tiff;

    }

}
