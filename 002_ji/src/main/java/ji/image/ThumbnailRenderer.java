/*
 * Declares what a thumbnail renderer offers: sizing, page and view-mode selection, image
 * rendering, cache and resource release, annotation and find-selection handling, and abort control
 * around network cache loading. ThumbsImageHandler is the implementation shown here, and it
 * forwards most transformation queries to a main-view handler.
 */
package ji.image;

import java.awt.Image;
import java.util.List;

import ji.annotate.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.io.jiFileRead;
import ji.net.jiNetCache;

public interface ThumbnailRenderer {

    public void setBounds(int x, int y, int width, int height);

    /**
     * In ThumbsImageHandler the mode stored here decides whether setPage and getRenderedImage work
     * on the thumbnail itself or borrow the main view to render a page in two-page mode.
     */
    public void setViewMode(int mode);

    public void close();

    /**
     * Throws when the requested page cannot be selected; ThumbsImageHandler checks the page that
     * ends up selected and raises an Exception on mismatch.
     */
    public void setPage(int page, int set) throws Exception;

    public Image getRenderedImage(boolean allowProgessive, boolean allowShowAnnoations) throws Exception;

    public boolean isImageWasCached();

    public boolean isTransparent();

    public int getNumPages();

    public void setRenderText(boolean renderText);

    public jiTransformation getPageTransformation(int page);

    public void setUserId(String userId);

    public void setUserAdmin(boolean userAdmin);

    public boolean isThumbnailImageFileInCache(int page);

    public void setUseCustomPageCount(int count, boolean use);

    public void setUseCustomThumbs(boolean use);

    public void setDocument(jiFileRead doc, String fileName, Object parent, LocalDocumentSource source,
            Object[] thumbs, Object[] pages, boolean renderOnload, jiFilter filter, jiImageHeader header,
            jiNetCache cache, String userId, Object parentFrame, boolean useJITS, boolean enableIncrementalLoading)
            throws Exception;

    public void setPageArray(Object[] thumbObject);

    public int getCustomPageCount();

    public void flushTempImage();

    public void flushDIBs();

    public void clearRenderedCache();

    public void releaseResources();

    public void refreshPageCount(boolean immediate, boolean stickyPageCount);

    public boolean setAnnotations(jiAnnotations annots, Object parentFrame, boolean mainViewIsForThisAnnot);

    public void clearAnnotations();

    public void reloadAnnotationsForFindResults(int page);

    public boolean abortForReal(boolean abort);

    public void abortNetCacheStart();

    public void abortNetCacheEnd();

    public boolean isUpdatingPageCount();

    public List<Integer> removeFindSelections(String clickedSelect);

}
