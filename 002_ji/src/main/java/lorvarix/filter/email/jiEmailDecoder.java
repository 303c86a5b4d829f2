/*
 * Declares what an email decoder offers its caller: setup from an image header with a requested
 * width, height and colour depth; loading content and parsing it into a Swing Document; per-page
 * width, height and page count; rendering a page into a DIB; abort control; a scale factor; access
 * to a delayed page-count provider and a font finder; and version and name reporting.
 */
package lorvarix.filter.email;

import javax.swing.text.Document;

import ji.filter.DelayedPageCountProvider;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiFilterContext;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.v1event.jiStatusListener;

public interface jiEmailDecoder {

    void initialise(jiImageHeader iImageHeader, int reqWidth, int reqHeight,
                    int colourDepth) throws Exception;

    void abort();

    void clearAbort();

    boolean isAborted();

    Document parseContent() throws Exception;

    void setContent(jiImageHeader iImageHeader, jiStatusListener statusLis)
    throws Exception;

    int getWidth(int pageIndex);

    int getHeight(int pageIndex);

    int getPageCount();

    void close(jiImageHeader iImageHeader);

    jiDIBWrite fillDibInternal(String logId,
                               jiDIBWrite dib,
                               jiImageHeader iImageHeader,
                               jiStatusListener statusLis,
                               jiFilterContext filterContext) throws Exception;
    void setScaleFactor(double scaleFactor);

    DelayedPageCountProvider getDelayedPageCountProvider();

    ViewoneFontFinder getFontFinder();

    int getMajorVersion();

    int getMinorVersion();

    String getName();

}
