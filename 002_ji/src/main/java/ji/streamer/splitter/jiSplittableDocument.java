package ji.streamer.splitter;

import java.io.OutputStream;
import java.util.Properties;

import ji.image.jiImageHeaderInterfaceExt;
import ji.streamer.cache.ResourceHandler;

/**
 * Allows a number of different file format toolkits to be used
 * with no knowledge of the underlying class.
 */
public interface jiSplittableDocument extends DocumentInterface {
	/**
	 * Set jiXToolkit options for this file to be splittable with, or leave default
	 */
	public void setOptions(Properties options);
	
	/**
	 * Writes one page to the stream and reports success as a boolean instead of throwing.
	 */
	public boolean savePage(int pageNum, OutputStream outStream, ResourceHandler resourceHandler);
	
	/**
	 * Like savePage but for a thumbnail, with its size in pixels.
	 */
	public boolean saveThumbnail(int pageNum, OutputStream outStream, ResourceHandler resourceHandler, int thumbSize);
	
	public boolean isRenderable();


	public jiImageHeaderInterfaceExt getImageHeader(int currentPage);

}
