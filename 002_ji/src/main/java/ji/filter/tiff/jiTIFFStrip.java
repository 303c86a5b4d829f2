package ji.filter.tiff;

import ji.io.jiFileRead;

/**
 * Provides a class to hold information about a TIFF strip that is being read or
 * written.
 */
public class jiTIFFStrip {

    /**
     * Only offset, size and height are carried over by jiTIFF.getCopy.
     */
    public int offset;

    public int size;

    /**
     * height of the strip being read/written
     */
    public int height;

    public jiFileRead tempFilename;

    public int newOffset;
}
