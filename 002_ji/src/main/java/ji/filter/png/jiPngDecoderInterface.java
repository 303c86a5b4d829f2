/*
 * Declares what a PNG decoder provides: building an image header from file input, reading a
 * palette as an int array, filling a DIB from a filtered input stream, and cleanup and abort
 * control; every method may throw Exception.
 */
package ji.filter.png;

import ji.filter.jiFilterHeader;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.io.jiInputStreamWrapper;
import ji.v1event.jiStatusListener;

public interface jiPngDecoderInterface {

	public jiImageHeader processHeader(Object imageIO, jiStatusListener statusListener, jiFileRead fileIn, long lFileLen, String processID)
		throws Exception;

	public int[] getPalette(jiFileRead fileIn, jiImageHeader imageHeader, String processID)
		throws Exception;

	public jiDIBWrite fillDib(jiDIBWrite dibIn, jiFilterHeader filterHeader, jiInputStreamWrapper vFilter)
		throws Exception;

	public void cleanUp()
		throws Exception;

	public void abort()
		throws Exception;

	public void clearAbort()
		throws Exception;


}  // jiPngDecoderInterface
