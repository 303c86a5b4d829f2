package ji.filter;

import java.util.Enumeration;
import java.util.Hashtable;

import ji.filter.tiff.jiTIFFDir;
import ji.filter.tiff.jiTIFFStrip;

import valritor.logging.jiLogManager;

/**
 * Class to hold details of the image and temporary files and manage removal of the said temporary files
 */
public class jiTIFFWriterImageData {
	
	/**
	 * number of output strips for encoding
	 */
	public int numStrips=1;
	
	/**
	 * image height for strip processing
	 */
	public int height=0;
	
	/**
	 * the size of the image
	 */
	public int size;
	
	/**
	 * is the image color?
	 */
	public boolean isColor=false;
	
	/**
	 * is image color corrected for 7+ ?
	 */
	public boolean isColor7=false;
	
	/**
	 * is the image JPEG?
	 */
	public boolean isJPEG=false;
	
	/**
	 * is TIFF 6?
	 */
	public boolean isTIFF6=false;
	
	/**
	 * The details of the images that this object manages
	 */
	public jiTIFFStrip[] strips=null;
	
	/**
	 * Directories and values set on reading.
	 */
	private Hashtable dirs = null;

	/**
	 * Add a TIFF directory, replacing any with the same tag
	 * @param dir the directory to add
	 */
	public final void addDir(final jiTIFFDir dir) {

		// The map is created lazily, so a first add needs no removal check.
		if (dirs == null) {
			dirs = new Hashtable();
		}else{
			// Keys are the tag as a string, so each tag holds at most one directory and a later
			// add replaces the earlier one.
			if (dirs.get("" + dir.tag) != null) {
				dirs.remove("" + dir.tag);
			}
		}

		dirs.put("" + dir.tag, dir);
	}
	
	/**
	 * Get enumeration of set of directories and values set on reading.
	 * @return the stored directories
	 */
	public final Enumeration getDirEnumeration() {
		// Never returns null; with no directories an empty enumeration is given.
		if (dirs == null)
			dirs = new Hashtable();

		return dirs.elements();
	}
	
	/**
	 * Clear the stored directories
	 */
	public final void clearDirs() {
		try {
			if (dirs != null) {
				dirs.clear();
				// Nulling after clear lets the next addDir or getDirEnumeration start a fresh map.
				dirs = null;
			}
		} catch (final Exception e) {
			jiLogManager.handleException(null, e);
		}
	}
	
	/**
	 * release any resources held by strips in the image
	 */
	public void releaseResources() {
		try {
			//drop the strip references
			if (strips != null) {
				for (int i = 0; i < strips.length; i++) {
					// Assumes every slot holds a strip; a null entry throws, is logged, and leaves
					// the remaining strips and the array in place.
					strips[i].tempFilename=null;
					strips[i] = null;
				}
				strips = null;
			}
		} catch (final Exception e) {
			jiLogManager.handleException(null, e);
		}
		
		//release any TIFF tags held
		this.clearDirs();
	}
}
