/*
 * Extends the read contract with the write side of a bitmap: palette, photometric and size setup,
 * compression changes, line and block writes from int, short or byte sources, merge padding, mono
 * conversion and fill-progress callbacks. Because it is a jiDIBRead, a writer can be passed to any
 * code that takes a reader, such as ThumbsImageHandler.renderImageNow.
 */
package ji.image;

import java.awt.Color;

public interface jiDIBWrite extends jiDIBRead {

    public void setPalette(int[] colorTable, jiImageHeader inh);

    public void setPhotometric(final int Photometric);

    public void setGenerated(boolean generated) throws Exception;


    public Color getMonoColor();


    public boolean isConvertedToMono();



    public boolean isConvertedPixelDepth();


    public int getConvertedPixelDepth();

    
    public void setAllowColorToMonoConversion(boolean allow);

    @Override
    public byte[] getByteImageData();


  

    public void closeBlockFile();

    public void writeByteStreamLine(int[] src, int row, int dstHeight, boolean highMemoryReq, boolean noSleepRequired) throws Exception;

    public void setCompression(Compression comp, boolean reverseCompression) throws Exception;


    public void setSize(int width, int height);

    public short[] mergeShortByteStream(short[] stream, int y, int height) throws Exception;

    public void fillDibStart();

    public void fillDibFailed(jiImageHeader inh, boolean highMemoryReq);

    public void fillDibCompleted(jiImageHeader inh, boolean highMemoryReq);

    public void writeLine(int row, short[] inputcolors, int noOfColors) throws Exception;

    public void prepareRewrite(int chunkWidth, int rowPos) throws Exception;

    public void setMergePadding(int diff);

    /**
     * Unlike the writeLine above, this overload puts the record before the row index, so argument
     * order depends on which overload is called.
     */
    public void writeLine(short[] record, int row) throws Exception;

    /**
     * writeBlock is overloaded on the source array type, int[] or byte[], with otherwise identical
     * parameters.
     */
    public void writeBlock(int[] input, int top, int ssadj, int chunkHeight, boolean slowNetwork) throws Exception;

    public void writeBlock(byte[] input, int top, int ssadj, int chunkHeight, boolean slowNetwork) throws Exception;
    
    public void setMergePaddingInternal(final int internalMergePadding);

    /**
     * The setCompression overloads differ in arity: this one takes separate flags for
     * pixel-grabber input and mono conversion, while the earlier one takes a single reverse flag.
     */
    public void setCompression(Compression newComp, boolean fromPixelGrabber, boolean toMono) throws Exception;

    public int getImageIntWidth();

    public void resetCompression(int startY) throws Exception;

    public int getMergePadding();

    public boolean isMerge();

    /** True when the bitmap holds 24 bit colour. */
    public boolean is24Bit();


    public void setCompressionFromPixelGrabber(Compression test, boolean b) throws Exception;

    public void writeIntBlock(byte[] outArray, int startX, int startY, int width, int height, boolean footers, int restartY) throws Exception;

    public void writeIntBlock(byte[] outArray, int startX, int startY, int DIBWidth, boolean footers) throws Exception;

    public void restartLineFill();
    
    public void setMonoColor(Color mono);
    
    public void setEnableColorCompression(boolean enable);    

    /**
     * These redeclare jiDIBRead methods with identical signatures, so an implementation supplies
     * one method that serves both interfaces.
     */
    @Override
    public boolean isFillNeeded();

    @Override
    public boolean isBlockWrite();

    @Override
    public int getHeight();

    @Override
    public int[] getPalette();

    @Override
    public boolean isHighMem();

    @Override
    public void close();

    @Override
    public boolean isFailed();

    @Override
    public int getPixelDepth();

    @Override
    public String getKey();

    @Override
    public int getWidth();

    @Override
    public Compression getCompression();
}
