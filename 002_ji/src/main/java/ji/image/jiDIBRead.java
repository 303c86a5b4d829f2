/*
 * Read-side contract for a bitmap held line by line. It covers dimensions, pixel depth, palette,
 * compression, line and block reads, decompression into caller-supplied arrays, and cache
 * bookkeeping such as key, cached flag and last access time.
 */
package ji.image;

import java.awt.Color;
import java.util.List;

public interface jiDIBRead {

    public int[] getPalette();

    public byte[] getMonoLineAsBitPackedStream(final int height, final boolean bitreverse);

    public Color getSingleColor();

    public boolean blockReadLine(int[] src, int row, int rowSequence, int srcStart) throws Exception;

    public boolean blockReadLine(int[] src, int row) throws Exception;
        
    /**
     * ThumbsImageHandler takes a copy from here before each render and closes it afterwards, so a
     * copy belongs to its caller, who must close it.
     */
    public jiDIBRead readOnlyCopy() throws Exception;

    public byte[] getByteImageData();

    public void blockSeekIntLine(int row) throws Exception;
    
    public int getMaxWidthBytes();
    
    public Compression getCompression();

    public int getWidth();

    public int getHeight();

    public boolean isFailed();
 
    public void readblockLine(int row, byte[] byteLines, int dibHeight) throws Exception;

    public boolean isGenerated();

    public boolean isBlockWrite();
  
    public long getImageMemory();
   
    public int getPixelDepth();
    
    public void setCached(boolean cached);
    

    public boolean decompressLine(jiDIBRead alphaDibRead, int start, int startY, int[][] dest, int lineOffset, int toRender, int top, int maxY);

    public void decompressToBytes(jiDIBRead alphaDibRead, int start, int startY, byte[] dest, int lineOffset, int toRender, int top, int maxY);
    
    public String getKey();

    public boolean isCached();

    public boolean isFillNeeded();

    public boolean isHighMem();

    public long getTimeLastAccessed();

    public List<short[]> getImageLists();


    public void readbyteLine(int row, byte[] dest) throws Exception;
    
    public void readbyteLine(int row, byte[] dest, int ostart, int istart, int len) throws Exception;         
    
    /**
     * Called on each read-only copy in ThumbsImageHandler's finally blocks, including when
     * rendering fails.
     */
    public void close();
}
