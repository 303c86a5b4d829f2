/*
 * Declares what an office decoder offers: building an image header for a detected file type at a
 * resolution, filling page pixels with abort support, reporting page counts, and closing and
 * releasing resources.
 */
package ji.filter.office;

import ji.filter.jiAbort;
import ji.filter.jiFilterHeader;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;

public interface jiOfficeDecoderInterface
{
	abstract public jiImageHeader processHeader	( jiFilterHeader filterHeader, int fileType, int resolution ) throws Exception;
	abstract public void releaseResources();
	abstract public void close(jiImageHeader header);
	abstract public int getPageCount();
	abstract public boolean lastPageFound();
	abstract public boolean isAborted();
	abstract public jiDIBWrite fillDibInternal(jiDIBWrite dibWrite, jiFilterHeader filterHeader, jiAbort abort) throws Exception;
	
}
