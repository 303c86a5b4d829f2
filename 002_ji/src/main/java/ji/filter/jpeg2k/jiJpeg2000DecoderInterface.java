/*
 * Declares what a JPEG 2000 decoder must offer: reading the header at a requested resolution,
 * decoding the codestream, aborting, and releasing resources.
 */
package ji.filter.jpeg2k;

import ji.filter.jiFilterHeader;
import ji.filter.jpeg2k.tile.jiTileReader;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;

/**
 * Specifies the interface for JPEG 2000 decoders.
 *
 */
public interface jiJpeg2000DecoderInterface {

    public jiImageHeader processHeader(jiFileRead infile, jiFilterHeader header,
            int resolution, Object jdwFilterThread) throws Exception;
    
    /**
     * Returns nothing, so decoded output can only reach callers through the supplied tile reader.
     */
    public void decodeCodestream(jiTileReader tileReader, jiFilterHeader header) throws Exception;

    public void abort() throws Exception;

    public void releaseResources();

}
