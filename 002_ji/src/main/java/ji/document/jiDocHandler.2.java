package ji.document;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.res.jiMsg;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * A document panel that forwards most page, display and selection work to fullPage. It also tracks
 * the open/close state, the cache file and the page number of the current document.
 */
public class jiDocHandler extends jiPanel implements jiStatusListener, jiPageListener, jiDisplayListener, jiClipListener, ActionListener, jiDispatchListener, jiNavigationListener {
    private final AtomicBoolean settingPage = new AtomicBoolean();
    public Object currentDoc;
    public jiFileRead ras;
    public jiNetCache netCache;
    public Object[] currentPages; // pages for current supported file
    public Object[] separatorPages; // pages for separator supported file
    private boolean abortPage;
    private boolean stop;
    private boolean allowInitThumbs;
    private boolean thumbsInitialised;
    int customNumPages;
    private int numPages;
    private int page;
    final ji.image.api.jiImageHandler fullPage;
    private int viewMode = -1;
    private int lastScale = -1;
    private boolean closing;
    private boolean opening;
    private LocalDocumentSource localFile;
    private Generator genThread;
    jiDocument parent;
    private boolean wasClosed;
    Object thumbspages[];
    Object thumbsDocument;
    String thumbsInitMimeType;
    Object thumbsThumbnails;
    final Object pagelock = new Object();
    private Object thumbnails;
    private Object[] thumbnailPages;
    private LocalDocumentSource localFileThumbs;
    String thumbsFullMimeType;
    private boolean docBusy;
    private boolean appletStopped;
    private boolean abortingAction;
    public String parentId;
    private boolean resetGenerateFPonUpdate;
    private AtomicBoolean splitResizing = new AtomicBoolean(false);
    private jiPageEvent delayedPageEvent;
    private boolean multipleFiles;
    private jiImageHeader origHeader;
    private jiImageHeader origThumbsHeader;
    private boolean[] loadedAndIsTIFCompatible;
    private String customParameters;

    public final void close(jiDocument document, boolean waitOpening) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 1a..." );
        // With accurate page count support, a busy document is first asked to abort and then
        // checked again. Without it, close does nothing while the document is busy.
        if (jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, parentId)) {
            if (docBusy) {
                fullPage.abort();
                if (docBusy) return;
            }
        } else { if (docBusy) return; }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 1b..." );
        // If closed already, ignore.
        if (!isOpened() && !opening) return;
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 1..." );
        try {
            splitResizing.set(false);
            // If opening or opened, we were closed - even if we do not close gracefully.
            if (opening || isOpened()) {
                wasClosed = true;
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 2..." );
            // Wait until opening of the document completes.
            if (waitOpening && opening) {
                // Polls every 100 ms with no timeout, so close blocks for as long as opening stays
                // set.
                while (opening) {
                    jiBaseUtil.sleep(100, 133, parentId);
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 3..." );
            // Wait if another thread is already closing.
            // This loop protects against multiple threads trying to close at the same time.
            while (closing) {
                jiBaseUtil.sleep(100, 134, parentId);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 4..." );
            // The flag is cleared in the finally below, which releases any other thread polling in
            // the loop above.
            closing = true;

            // If the applet was stopped and cancelling printing on closing the browser is configured,
            // we just cancel printing.
            // Otherwise we wait for printing to finish cleanly.
            if (appletStopped) {
                if (jiConfig.isSet(jiConfig.PRINTING_CANCEL_ON_CLOSE_BROWSER, parentId)) {
                    abortPrinting();
                } else {
                    waitForPrint();
                }
            } else {
                if (document.isClosing()) {
                    abortPrinting();
                } else {
                    waitForPrint();
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 4a.." );
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 5..." );
            try {
                abortNetCacheStart();
                emptyClipboard();
                multipleFiles = false;
                try {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 6..." );
                    fullPage.abort();
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            } finally {
                // Kept in finally so abortNetCacheEnd always pairs with abortNetCacheStart, even
                // if clearing the clipboard or aborting the page fails.
                abortNetCacheEnd();
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 7..." );
            fullPage.printEnd();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 9..." );
            // The scale is kept across close so the next setPage can restore it through
            // fullPage.setPage(page, lastScale).
            lastScale = getScale();
            closeFilter();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 10..." );
            fullPage.setDocumentVisible(false);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 11..." );
            fullPage.close();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 12..." );
            if (genThread != null) genThread.finish();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 13..." );
            resetGenerateFPonUpdate = false;
            // Close the cache file.
            try {
                if (ras != null) {
                    // Once ras is null, setPage stops synchronizing on pagelock. Errors while
                    // closing the cache file are ignored.
                    ras.close();
                    ras = null;
                }
            } catch (Exception e) {}
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 14..." );
            try {
                if (currentDoc != null) {
                    String originalSource;

                    // The registration key is the original source for local files and toString()
                    // for anything else. It must match the key used when the document was
                    // registered.
                    if (currentDoc instanceof LocalDocumentSource) {
                        originalSource = ((LocalDocumentSource) currentDoc).getOriginalSource();
                    } else {
                        originalSource = currentDoc.toString();
                    }

                    unregisterDocument(originalSource);

                    // Separator pages may be shared with other handlers of the same source, so
                    // their cached files are removed only when the last registration goes.
                    if (!isDocumentRegistered(originalSource)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 17..." );
                        clearSeparatorPages();
                    }
                }

            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 18..." );
            clearNetCache();
            customParameters = null;
            releaseInitThumbsObjects();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 20..." );
            showPercent(0);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } finally {
            // These resets run even if an earlier step threw, so the handler always ends up
            // closed, at page 0 and with generation re-enabled.
            origHeader = null;
            origThumbsHeader = null;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 21..." );
            setGenerateEnabled(true);
            try {
                fullPage.setGenerateEnabled(true);
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
            currentDoc = null;
            currentPages = null;
            thumbnails = null;
            thumbnailPages = null;
            localFileThumbs = null;
            localFile = null;
            page = 0;
            resetNumPages();
            setOpened(false);
            closing = false;
            delayedPageEvent = null;
            loadedAndIsTIFCompatible = null;
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 22..." );
        setVisibleZones();
        setVisibleZones();
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 23..." );
        repaint();
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 24..." );
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Rectangle getImageDisplayArea() {
        return fullPage.getImageDisplayArea();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Rectangle getDisplayBounds() {
        return fullPage.getDisplayBounds();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Rectangle getImageVisibleArea() {
        return fullPage.getImageVisibleArea();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    private final void releaseInitThumbsObjects() {
        // Free initial thumbnail memory.
        thumbsInitMimeType = null;
        thumbsDocument = null;
        thumbspages = null;
        thumbsThumbnails = null;
        thumbnailPages = null;
        thumbsFullMimeType = null;
        thumbsInitialised = false;
        // Thumbnail initialisation must be allowed again before it can run for the next document.
        allowInitThumbs = false;
    }

    private void resetNumPages() {
        numPages = 0;
    }

    public final void setSeparatorPages(Object[] pages) {
        // A null argument is not simply stored. It also removes the previous separator files from
        // the net cache.
        if (pages != null) {
            separatorPages = pages;
        } else {
            clearSeparatorPages();
        }
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Object[] getSeparatorPages() {
        return separatorPages;
    }
//--------------------------------------------------------------------------------------------------------------------------------

    private final void clearSeparatorPages()
    {
        try {
            if (separatorPages != null) {
                // Entries may be URL strings, local path strings or URL objects. Any other type
                // throws, and the error is caught and logged below.
                for (int i = 0; i < separatorPages.length; i++) {
                    if (separatorPages[i] instanceof String) {
                        if (jiUtil.isURL((String) separatorPages[i])) {
                            netCache.removeFile(new java.net.URL((String) separatorPages[i]), parentId);
                        } else {
                            netCache.removeFile((String) separatorPages[i]);
                        }
                    } else {
                        netCache.removeFile((java.net.URL) separatorPages[i], parentId);
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        finally {
            // The array is dropped even if a removal failed midway, so files after the failing
            // entry stay in the net cache.
            separatorPages = null;
        }
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final void setJSEnabled(boolean enabled) {
        fullPage.setJSEnabled(enabled);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Image getRenderedImage() throws Exception {
        raiseNotOpen();
        // View modes 5 and 6 cannot produce a rendered image and report message 310 instead.
        if (viewMode == 5 || viewMode == 6) {
            throw new Exception(strRes(310));
        }
        else { return fullPage.getRenderedImage(false, true, null, false, null); }
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Image getRenderedImage(boolean printing) throws Exception {
        // The printing flag is set only for the duration of this one render.
        if (printing) fullPage.setPrinting(true);
        Image image = getRenderedImage();
        if (printing) fullPage.setPrinting(false);
        return image;
    }

    String strRes(final int msg) {return jiMsg.strRes(msg, parentId); }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Point getImagePoint(int sx, int sy) {
        try {
            return fullPage.getUnrotatedImagePoint(sx, sy);
        } catch (Exception e) {
            // Any failure maps to the origin instead of throwing, so callers cannot tell a real
            // (0,0) from an error.
            return new Point(0, 0);
        }
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public void setDescription(String description) {
        fullPage.setDescription(description);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final String getDescription() {
        return fullPage.getDescription();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final String getPageDescription() {
        return fullPage.getPageDescription();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final jiImageHeader getImageHeader() {
        return fullPage.getImageHeader();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public jiImageHeader getImageHeader(final int page, final boolean zoomDependant) {
        return fullPage.getImageHeader(page);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final boolean isText() {
        return fullPage.isText();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final boolean isTextLimited() {
        return fullPage.isTextLimited();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final double getImageXResolution() {
        return fullPage.getImageXResolution();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final double getImageYResolution() {
        return fullPage.getImageYResolution();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final int getImageWidth() {
        int width = 0; // default width for current image
        try {
            jiImageHeader ih = getImageHeader();
            if ( ih != null ) width = ih.getWidth();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        // Sizes are floored at 10, so a missing header or a zero width yields 10 and never 0 or
        // less.
        return Math.max(width, 10);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final int getImageHeight() {
        int height = 0; // default height for current image
        // Unlike getImageWidth, exceptions from reading the header propagate to the caller here.
        jiImageHeader ih = getImageHeader();
        if (ih != null) { height = ih.getHeight(); }
        return Math.max(height, 10);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final int getImageRenderHeight() {
        int height = 0; // default height for current image
        jiImageHeader ih = getImageHeader();
        if (ih != null) {
            height = ih.renderHeight;
        }
        return Math.max(height, 10);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final int getImageRenderWidth() {
        int width = 0; // default width for current image
        jiImageHeader ih = getImageHeader();
        if (ih != null) width = ih.renderWidth;
        return Math.max(width, 10);
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final String getFormat() {
        // Returns null when there is no image header.
        String format = null; // default format for current image
        jiImageHeader ih = getImageHeader();
        if ( ih != null) format = ih.format;
        return format;
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final LocalDocumentSource getCacheFile() {
        return fullPage.getCacheFile();
    }
//--------------------------------------------------------------------------------------------------------------------------------

    public final Object getCurrentDoc() {
        return currentDoc;
    }
//------------------------------------------------------------------------------------

    public final int getNumPages() {
        return getNumPages(false);
    }
//------------------------------------------------------------------------------------

    public final int getNumPages(final boolean min) {
        return getNumPages(min, 0);
    }
//------------------------------------------------------------------------------------

    public final int getNumPages(final boolean min, final int timeout) {
        // With custom pages, the count comes from customNumPages and min and timeout are ignored.
        if (!isUsingCustomPages()) {
            return fullPage.getNumPages(min, timeout, true);
        } else {
            return customNumPages;
        }
    }
//---------------------------------------------------------------------------------

    public final int getPage() {
        try {
            return fullPage.getPage();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
            // If fullPage fails, the last page recorded by setPageAction is returned.
            return page;
        }

    }
//---------------------------------------------------------------------------------

    public final void selectPageFocus(final int p) {
        // Selection changes are ignored while the document is busy.
        if (docBusy) {
            return;
        }
        fullPage.selectPageFocus(p);
    }
//---------------------------------------------------------------------------------

    public final int getSelectPageFocus() {
        return fullPage.getSelectPageFocus();
    }
//---------------------------------------------------------------------------------

    public final void selectPage(final int p, final boolean b) {
        if (docBusy) {
            return;
        }
        fullPage.selectPage(p, b);
    }
//---------------------------------------------------------------------------------

    public final void selectPages(final boolean[] pages) {
        if (docBusy) {
            return;
        }
        fullPage.selectPages(pages);
    }
//---------------------------------------------------------------------------------

    public final void clearSelection() {
        if (docBusy) {
            return;
        }
        fullPage.clearSelection();
    }
//---------------------------------------------------------------------------------

    public final void setAllowXML(boolean allowXML) {
        fullPage.setAllowXML(allowXML);
    }
//------------------------------------------------------------------------------------

    public final boolean isAllowXML() {
        return fullPage.isAllowXML();
    }
//---------------------------------------------------------------------------------

    /**
     * Sets the page; when there is a cache file the call is synchronized
     * on the page lock so concurrent calls are delayed.
     *
     * @param p
     * @exception Exception
     */
    public final void setPage(final int p) throws Exception {
        if (ras != null) { // Only delay if there is a cache file.
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED) ) {jiLogManager.logText(parentId, "doc: page-run synchronizing" );}
            synchronized (pagelock) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED) ) {jiLogManager.logText(parentId, "doc: page-run synchronized" );}
                setPageAction(p);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED) ) {jiLogManager.logText(parentId, "doc: page-run end synchronized" );}
            }
        } else {
            setPageAction(p);
        }
    }
//setPage

    /**
     * Do not call this function directly, Use setPage instead.
     */
    private final void setPageAction(final int p) throws Exception {
        try {
            // The flag is raised under its own monitor so waitForSettingPage sees it, and the
            // outer finally always clears it and wakes waiters, even when this method throws.
            synchronized (settingPage) { settingPage.set(true); }
            abortPage = false;

            int pg = 0;
            try {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "Setting page (0)..." );
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageA: " + p);
                selectPageFocus(p);
                int oldPage = page;

                // Page 0 means close the document rather than show a page.
                if (p == 0) {
                    close(parent);
                } else {
                    raiseNotOpen();
                    int oldp = p;
                    // page briefly holds the raw request while oldp is clamped to
                    // 1..getNumPages(). For example, p=12 with 10 pages gives oldp=10 and p=-3
                    // gives oldp=1. With 0 pages, any positive p clamps to 0.
                    page = p;

                    if (oldp > getNumPages()) {
                        oldp = getNumPages();
                    } else if (oldp < 1) {
                        oldp = 1;
                    }

                    jiImageHeader imageHeader = null;
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageE: " + p);

                    // The page is reloaded only when clamping changed the request, when fullPage
                    // shows a different page, or always in view modes 5 and 6.
                    if (!abortPage && !abortingAction && (page != oldp || oldp != fullPage.getPage() || getViewMode() == 5 || getViewMode() == 6)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageG: " + p);

                        // From here on, page holds the clamped value, which is also the one passed
                        // to fullPage.
                        page = oldp;

                        boolean imageLosable = true;
                        if (imageLosable) { fullPage.resetImage();}
                        // lastScale starts at -1. It is raised to 0 so fullPage.setPage never
                        // receives a negative scale.
                        if (lastScale < 0) lastScale = 0;

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageJ1: " + p);
                        if(!abortPage && !abortingAction){
                            fullPage.setPage(page, lastScale);
                            //save loadedAndIsTIFCompatible
                            if (loadedAndIsTIFCompatible != null) {
                                jiFilter filter = fullPage.getFilter();
                                // Pages are 1-based, so page N is stored at index N-1. The entry
                                // records whether the current filter can save annotations.
                                if (filter != null) loadedAndIsTIFCompatible[page - 1] = filter.canSaveAnnotations();
                            }

                        }
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageK: " + p);
                    }

                    // This runs even after an abort, so adjusters are re-evaluated for every
                    // non-zero request.
                    parent.reEvaluateAdjusters();
                    if (!abortPage && !abortingAction) {
                        repaint();
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageL: " + p);
                    }

                    if (!abortPage && !abortingAction) {
                        boolean generate = true;
                        // No page is generated while the document waits for its first-render
                        // signal, or on the server. A type-3 display event is still fired below so
                        // listeners learn of the page.
                        if (parent != null && parent.isSet(jiDocumentConfig.WAIT_FOR_SIGNAL_FIRST_RENDER) && parent.isWaitingForRenderSignal()) {
                            generate = false;
                        }

                        // No page generation when running on the server.
                        if(CommonUtil.isServer()) {
                            generate = false;
                        }

                        if (generate) {
                            if (viewMode == 5 || viewMode == 6) {
                                fireDisplayUpdate(new jiDisplayEvent(this, 3, getPage()));
                                fireDisplayUpdate(new jiDisplayEvent(this, 50, getPage()));
                            } else {
                                generateFullPage(page);
                            }
                        } else {
                            fireDisplayUpdate(new jiDisplayEvent(this, 3, getPage()));
                        }
                    }

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageO: " + p);
                }// end else
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
                // The exception is logged and rethrown, so callers of setPage still see the
                // failure.
                throw e;
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageP: " + p);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageQ: " + p);
        } finally {
            synchronized (settingPage) {
                settingPage.set(false);
                settingPage.notifyAll();
            }
        }
    }
//---------------------------------------------------------------------------------


    /**
     * Wait for the pages to be fully set.
     */
    public final void waitForSettingPage() {
        synchronized (settingPage) {
            // Waits in 100 ms slices until the flag clears. An interrupt is printed and does not
            // end the wait.
            while (settingPage.get()) {
                try {
                    settingPage.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------

    public final void resetScale() {
        // Scale 3 counts as zoomed. Leaving it restores the scale in effect before, or 0 if none
        // was recorded.
        if (getScale() == 3) {
            if (lastScale < 0) lastScale = 0;
            setScale(lastScale);
        }
    }
//------------------------------------------------------------------------------------

    public final boolean isZoomed() {
        if (getScale() == 3) {
            return true;
        } else {
            return false;
        }
    }
//------------------------------------------------------------------------------------

    public final void setStopping(boolean stop) {
        // The local flag is set first, so it changes even if fullPage.setStopping fails.
        this.stop = stop;
        try {
            fullPage.setStopping(stop);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }
//------------------------------------------------------------------------------------

}
