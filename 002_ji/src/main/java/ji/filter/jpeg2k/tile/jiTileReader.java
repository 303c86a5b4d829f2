package ji.filter.jpeg2k.tile;

import ji.image.jiDIBWrite;

/**
 * Tile reader interface.
 *
 */
public interface jiTileReader {
    
    /**
     * Fills the DIB represented by <code>jiDIBWrite</code> with the data associated
     * with the indicated band.
     * @param b jiDIBWrite object in which to store decoded data.
     * @param bandIndex index of band in which to put data.
     * @return  <CODE>true</CODE> if successful.
     * @throws java.lang.Exception general exception.  May indicate decompression error.
     */
    public boolean fillDib(jiDIBWrite b, int bandIndex) throws Exception;
    
    
    /**
     * Gets the storage object.
     * @return storage object.
     */
    public Object getStorage();
    
    
    /**
     * Sets the storage object.
     * @param obj storage object.
     */
    public void setStorage(Object obj);



    /**
     * This method aborts the decoding process
     *
     */
    public void abort();


    /**
     * This method cleans up some internal structures from jpeg2000 decoding
     * process
     */
    public void releaseResources();

}
