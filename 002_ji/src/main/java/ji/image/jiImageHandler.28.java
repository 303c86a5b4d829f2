package ji.image;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import ji.annotate.jiAnnotationException;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiChildFilterProvider;
import ji.filter.jiFilter;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterVersion;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.io.jiCacheManagedFilenames;
import ji.io.jiFileFactory;
import ji.io.jiFileFormatException;
import ji.io.jiFileRead;
import ji.io.jiLZWException;
import ji.io.jiModuleException;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Panel that opens a document page through a RAS reader and filter, keeps per-page headers and
 * lays out the display. setPage is where all of this changes from one page to another.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener,
        jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {
    private int scale = 2;
    private static jiCacheManagedFilenames rgbManagedCache;
    private static final Cursor cursorCross = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private final jiFileFactory fileFactory = jiFileFactory.get();
    // the RAS object for the image handler
    private jiFileRead ras;
    // the last page number in the RAS object
    private int initialRasPage = 1;
    // filter object
    private jiFilter fileFilter;
    // last used image header
    private jiImageHeader imageHeader;
    // true until setPage has completed once
    private boolean setPageFirstCall = true;

    private final RenderedChecksum lastRenderedChecksum = new RenderedChecksum();
    // current displayed page
    private int page;
    private boolean forceRenderFileCaching;

    private jiScrollbar nScroll;
    private Dimension thumbSize;
    // clear the image area on next paint event
    private boolean clearImageArea = true;
    // true if the error does not have a file to represent it
    private boolean noErrorFile;

    private String imageStatus;
    private boolean testedAnnotations;
    private boolean setScrollValue = true;
    // enabled the control
    private boolean enabled = true;
    private Rectangle displayArea;
    // flag to use text substitutions in rendering
    private boolean useTextSubstitutions;
    // temporary image wrapper
    private final ImageWrapper tempImage = new ImageWrapper();
    // full filename of the current page source
    private String filename;

    private boolean addScrollAllowed = true;
    // flag for keeping the scroll position between page loads
    private boolean keepScroll;
    private boolean keepScrollPercent;
    private int hScrollPercent = -1;
    private Object globalCurrentPage;
    private int vScrollPercent = -1;
    // read only DIB
    private jiDIBRead readOnlyDIB;
    private boolean skipMouseRelease;
    private boolean drawOK = true;
    /**
     * Starts at 0 by 0, so the first aspect comparison gives NaN.
     */
    private final jiDimension lastPageSize = new jiDimension(0L, 0L);

    // true if the last page change altered the aspect ratio
    private boolean lastPageDiffAspect;
    // local source of the current page
    private LocalDocumentSource localFilename;
    private final jiDocument parent;
    private boolean printing;
    private int lastPage;
    private boolean showStatusEnabled = true;
    private Object[] currentPages;
    private Object[] fullPages;
    private Object fullFilename;
    private jiNetCache netCache;
    private int numPages;
    private boolean thumbnail;
    private jiPageHeader[] pageHeaders;
    /**
     * Headers by page number. Null values are not accepted.
     */
    private final Map<Integer, jiImageHeader> imageHeaders = new ConcurrentHashMap<>();
    private boolean netCacheAborted;
    private boolean printCachedHeaderDone;
    private boolean printGenerated;
    private int printHeaderHeight;
    private int printTrailerHeight;
    private boolean justSavedAnnotation;
    private Throwable getOpenError;
    private jiAnnotations annotations;
    private final ReentrantLock settingPage = new ReentrantLock();
    private boolean renderThumbAsFull;
    private int customPageCount;
    private boolean maintainHighlight;
    private String newTimeType;
    private String newMimeType;
    private String newFullMimeType;
    private Map<String, String> newCustomParameterValues;
    private long startNetTime;
    private long totalNetTime;
    private long newChecksum;
    private long networkByteCount;
    private boolean alreadyOutputLog;
    private boolean forcePageReload;
    private boolean forceThumbReload;
    private String userId;

    private jiRectangle redrawAbortedRect;
    private boolean backoffPage;
    private long sourceLength;
    private String serverVersion;
    private String serverUserVersion;
    private String serverError;

    private boolean pageWasChanged;

    /**
     * Per-page size and pixel depth stored for thumbnails. firstTime is cleared once the page has
     * been loaded, which allows a cached thumbnail header to be reused.
     */
    private class jiPageHeader {
        int width = 0;
        int height = 0;
        int pixelDepth = 0;
        boolean firstTime = true;
    }

    @Override
    public final void setPage(int p, int s, boolean forceReload) throws Exception {
        // Taken before the try so unlock in the last finally runs only after a successful lock.
        // This serializes page changes. The lock is reentrant, so the same thread may call back
        // in.
        settingPage.lock();
        try {
            int oldPage = page;
            if (isUpdatingPageCount()) {

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                    jiLogManager.logText(parentId, "requested set page " + p);

                int count = getNumPages(true, p, true);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                    jiLogManager.logText(parentId, "total page count " + count);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                    jiLogManager.logText(parentId, "page header size=" + pageHeaders.length);

            }

            // -1 drops the checksum of the previous page before loading starts. The write is made
            // under the holder's monitor.
            synchronized (lastRenderedChecksum) {
                lastRenderedChecksum.lastRenderedChecksum = -1;
            }

            // Non-thumbnail pages reset the first-render signal when the document waits for it.
            if (!thumbnail && parent != null && parent.isSet(jiDocumentConfig.WAIT_FOR_SIGNAL_FIRST_RENDER))
                parent.resetRenderSignal();

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                jiLogManager.logText(parentId, ": reset render checksum");

            boolean useSetSallback = false;
            boolean success = false;
            boolean repaintDone = false;
            Object source = null;
            int lastScale = scale;

            try {

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) && page >= 0)
                    jiLogManager.logText(parentId, "------------------IH:a Set page " + page);

                renderThumbAsFull = false;
                forcePageReload = true;
                if (thumbnail)
                    forceThumbReload = true;
                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP1..." + p);

                // Every abort check leaves forcePageReload true so the next call reloads the page.
                // The early return skips the flag resets and the setPageFirstCall update at the
                // end of the method. The finally blocks still clear the parent's setting-page
                // flag, restore scroll positions and release the lock.
                if (netCacheAborted) {
                    forcePageReload = true;
                    return;
                }

                if (netCacheAborted) {
                    forcePageReload = true;
                    return;
                }

                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP2..." + p);

                if (!isThumbnail()) {
                    waitForPage();
                }

                if (netCacheAborted) {
                    forcePageReload = true;
                    return;
                }

                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP3..." + p);

                if (!isThumbnail())
                    parent.setSettingPage(true);
                // reset scroll values if necessary
                if (!keepScrollPercent) {
                    hScrollPercent = -1;
                    vScrollPercent = -1;

                }
                // A handler that has never shown a page always counts as a page change.
                if (this.page <= 0) {
                    int tempOld = 1;
                    pageWasChanged = true;
                }
                // forcePageReload was set to true above and nothing clears it before this point,
                // so this block runs even when p equals the current page.
                if (this.page != p || forcePageReload) {

                    if (!isThumbnail() && !printing)
                        fireJSEvent(new jiJavaScriptEvent(this, 58, p,
                                "start page: page " + p + " of " + getNumPages(), jiUtil.getCurrentKey()));

                    // copy last page
                    lastPage = this.page;

                    alreadyOutputLog = false;
                    pageWasChanged = true;

                    if (printing) {
                        releasePrintingResources(false);

                    }
                    printCachedHeaderDone = false;

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) && this.page >= 0)
                        jiLogManager.logText(parentId, "------------------IH:b Set page " + this.page);
                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting IHP4..." + p);

                    clearCachedPrintedPage();
                    if (netCacheAborted) {
                        forcePageReload = true;
                        return;
                    }
                    if (maintainHighlight) {
                        clearAreaHighlight();
                    }
                    cancelDialog(false);

                    if (netCacheAborted) {
                        forcePageReload = true;
                        return;
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                        jiLogManager.logText(parentId, "IH: set page synchronizing");
                    // Tear-down and loading run under the page lock, in addition to settingPage.
                    synchronized (getPageLock()) {

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                            jiLogManager.logText(parentId, "IH: set page synchronized");

                        if (jiLogManager.monitorWaitLoops)
                            jiLogManager.logText(parentId, thumbnail + ":Waiting IHP5..." + p);

                        if (netCacheAborted) {
                            forcePageReload = true;

                            return;
                        }

                        if (netCacheAborted) {
                            forcePageReload = true;

                            return;
                        }

                        if (jiLogManager.monitorWaitLoops)
                            jiLogManager.logText(parentId, thumbnail + ":Waiting IHP6..." + p);

                        endAnnotation();

                        justSavedAnnotation = false;

                        testedAnnotations = false;
                        printGenerated = false;
                        printHeaderHeight = 0;
                        printTrailerHeight = 0;
                        tempImage.renderStarted = false;

                        if (jiLogManager.monitorWaitLoops)
                            jiLogManager.logText(parentId, thumbnail + ":Waiting IHP7..." + p);

                        if (netCacheAborted) {
                            forcePageReload = true;

                            return;
                        }

                        // Abort, image reset and DIB close apply only when a page was loaded
                        // before.
                        if (this.page > 0) {
                            abort();
                            resetImage();

                            closeDIB();
                        }

                        if (jiLogManager.monitorWaitLoops)
                            jiLogManager.logText(parentId, thumbnail + ":Waiting IHP8..." + p);

                        if (oldPage > 0) {
                            clearStates();
                        }

                        if (netCacheAborted) {
                            forcePageReload = true;

                            return;
                        }

                        // Per-page buffers and custom parameter values are released before page
                        // changes.
                        closeBytesAndInts();
                        releaseCustomParameterValues();
                        // page moves to p before the new source is opened. Any exception caught
                        // below restores it from lastPage, which is saved before this point.
                        page = p;
                        success = true;

                        // get transformation matrices for the page
                        getPageTransformations();

                        showPageStatus(parent.getPageProposedOrViewing());

                        if (netCacheAborted) {
                            forcePageReload = true;

                            return;
                        }

                        if (netCacheAborted) {
                            forcePageReload = true;
                            return;
                        }

                        closeDIB();
                        readOnlyDIB = null;

                        jiImageHeader tempHeader = null;
                        Object streamingError = null;
                        Object pageSourceCopy = null;
                        redrawAbortedRect = null;

                        if (jiLogManager.monitorWaitLoops)
                            jiLogManager.logText(parentId, thumbnail + ":Waiting IHP9..." + p);

                        if (netCacheAborted) {
                            forcePageReload = true;
                            return;
                        }

                        // Values carried over from the previous header. They are written into the
                        // new header after detection.
                        if (imageHeader != null) {

                            newTimeType = imageHeader.timeType;
                            newMimeType = imageHeader.mimeType;
                            newFullMimeType = imageHeader.fullMimeType;
                            newChecksum = imageHeader.crc32checksumFile;
                        }

                        loadAnnotationsForThisPage(p, getAnnotations(), true, false);

                        if (backoffPage) {
                            p = this.page;
                        }
                        try {
                            boolean usePageSource = false;

                            if (currentPages != null && currentPages[getPage0base(p)] != null)
                                usePageSource = true;
                            else
                                usePageSource = false;

                            if (jiLogManager.monitorWaitLoops)
                                jiLogManager.logText(parentId, thumbnail + ":Waiting IHP10..." + p);

                            // =========================================================
                            // this option for stream paging or single URL access
                            // =========================================================
                            getOpenError = null;

                            if (usePageSource) {
                                if (jiLogManager.monitorWaitLoops)
                                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP10a..." + p);

                                setPageError(false);
                                // Closes the previous RAS and filter, except on the very first
                                // call or when the old page is initialRasPage. A RAS used by a
                                // jiChildFilterProvider is not closed here. Its reference is still
                                // dropped two lines below.
                                if (!setPageFirstCall && oldPage != initialRasPage) {
                                    if (!(fileFilter instanceof jiChildFilterProvider) && ras != null) {
                                        ras.close();
                                        ras.releaseResources();
                                        ras = null;
                                    }

                                    if (fileFilter != null)
                                        fileFilter.close(imageHeader, parent);

                                    ras = null;
                                    setFilter(null);
                                }

                                if (netCacheAborted) {
                                    forcePageReload = true;
                                    return;
                                }

                                if (jiLogManager.monitorWaitLoops)
                                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP11..." + p);

                                // see if this is a new page in the same RAS file.
                                boolean newPageInRas = !(oldPage == initialRasPage);

                                // make sure we have enough headers to reference
                                // the page.
                                int idx = getPage0base(p);
                                // Grows pageHeaders so the index for p is valid and keeps the
                                // existing entries. Example: length 3 and index 5 give a new array
                                // of length 6, with entries 3 to 5 null.
                                if (idx >= pageHeaders.length) {
                                    jiPageHeader[] tempPageHeaders = new jiPageHeader[idx + 1];
                                    for (int loop = 0; loop < pageHeaders.length; loop++) {
                                        tempPageHeaders[loop] = pageHeaders[loop];
                                    }
                                    pageHeaders = tempPageHeaders;
                                }

                                if (pageHeaders[getPage0base(p)] == null) {
                                    pageHeaders[getPage0base(p)] = new jiPageHeader();
                                }
                                // if new page, copy the stored page attributes
                                // into the image header
                                else if (newPageInRas) {
                                    // this.page already equals p here, so these are the stored
                                    // attributes of the requested page.
                                    jiPageHeader h = pageHeaders[getPage0base(this.page)];
                                    imageHeader.setWidth(h.width);
                                    imageHeader.setHeight(h.height);
                                    imageHeader.renderWidth = 0;
                                    imageHeader.renderHeight = 0;
                                    imageHeader.pixelDepth = h.pixelDepth;

                                    // A thumbnail that has been loaded before, whose RGB file is
                                    // still in the managed cache, keeps its stored size and depth.
                                    // useSetSallback makes the block further down restore them
                                    // instead of recording new ones.
                                    if (thumbnail && !h.firstTime) {
                                        // check if the thumbnail is in managed
                                        // cache... if so, continue to avoid
                                        // loading the header
                                        String thumbFilename = null;
                                        thumbFilename = rgbManagedCache.getFilename(getRGBKey(displayArea.width, displayArea.height),
                                                parentId);

                                        if (thumbFilename != null) {
                                            // use the old header, it has been
                                            // used before
                                            // restore the old width and height in
                                            // the header
                                            if (h.width > 0)
                                                useSetSallback = true;
                                        }

                                    }
                                }

                                if (netCacheAborted) {
                                    forcePageReload = true;
                                    return;
                                }

                                if (jiLogManager.monitorWaitLoops)
                                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP12..." + p);
                                // =============================================
                                // use file streamer
                                // =============================================
                                // determine the filename to use
                                Object tempObject = currentPages[getPage0base(p)];

                                // View mode 6 takes the source from fullPages when that is set,
                                // and renders a thumbnail as a full page.
                                if (getViewMode() == 6 && fullPages != null) {
                                    tempObject = fullPages[getPage0base(p)];
                                }

                                // render the thumbnail as the full page
                                if (getViewMode() == 6 && thumbnail) {
                                    renderThumbAsFull = true;
                                }

                                globalCurrentPage = tempObject;

                                if (jiLogManager.monitorWaitLoops)
                                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP13..." + p);

                                // A URL string is turned into a URL so that it goes through the
                                // streamer branch. A string that is not a URL is treated as a
                                // local file name.
                                if (tempObject instanceof String && jiUtil.isURL((String) tempObject)) {
                                    tempObject = new URL((String) tempObject);
                                }

                                if (tempObject instanceof String || tempObject instanceof jiDocument.PageLocator
                                        || tempObject instanceof LocalDocumentSource) {
                                    if (!isPrinting())
                                        showStatusEnabled = true;

                                    pageSourceCopy = tempObject;

                                    String localMimetype = null;
                                    // mime type is provided externally
                                    if (tempObject instanceof jiDocument.PageLocator) {
                                        localMimetype = ((jiDocument.PageLocator) tempObject).localMimetype;

                                        localFilename = ((jiDocument.PageLocator) tempObject).getDocumentSource();
                                        filename = ((jiDocument.PageLocator) tempObject).getDocumentSource().getOriginalSource();
                                    }

                                    else if (tempObject instanceof LocalDocumentSource) {
                                        localMimetype = ((LocalDocumentSource) tempObject).getMimeType();

                                        localFilename = (LocalDocumentSource) tempObject;
                                        filename = ((LocalDocumentSource) tempObject).getOriginalSource();
                                    }

                                    else {
                                        localFilename = getImageFile(tempObject.toString(), localMimetype, true);
                                        filename = (String) tempObject;
                                    }

                                    // get the content information, if any
                                    if (!isThumbnail())
                                        imageHeader.strContent = netCache.getContent();

                                } else {
                                    // Any source that is not a String, PageLocator or
                                    // LocalDocumentSource is cast to URL here. A different type
                                    // throws ClassCastException, which the rollback catch handles.
                                    tempObject = parent.getDocHandler().processStreamerURL((URL) tempObject, p,
                                            isMultipleFiles(), parentId, false);
                                    if (!isPrinting())
                                        showStatusEnabled = true;
                                    pageSourceCopy = tempObject;

                                    localFilename = getImageFile((URL) tempObject, true);
                                    filename = tempObject.toString();

                                    // get the content information, if any
                                    if (!isThumbnail())
                                        imageHeader.strContent = netCache.getContent();

                                }

                                if (netCacheAborted) {
                                    forcePageReload = true;
                                    return;
                                }

                                if (localFilename != null) {

                                    boolean performDetection = true;
                                    if (parent != null && (parent.isShuttingDown() || parent.isClosing())) {
                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                                            jiLogManager.logText(parentId, "IH: shutting down, no further detection being performed");
                                        performDetection = false;
                                    }

                                    ras = fileFactory.createInstance(localFilename, false, false, 0, parentId);

                                    // keep the content string if available
                                    String contentStr = null;
                                    // Saved before detectHeader replaces imageHeader, and put back
                                    // into the new header after detection.
                                    if (imageHeader != null)
                                        contentStr = imageHeader.strContent;

                                    // detect the filter and load the header
                                    try {

                                        imageHeader = detectHeader(tempObject, p);

                                        if (imageHeader != null) {
                                            jiFilter tempFilter = imageHeader.fileFilter;
                                            fileFilter = tempFilter;

                                            // Filters that report a version get an annotation
                                            // version check, which may replace the header, unless
                                            // DISABLE_ANNOT_INFO is set.
                                            if (tempFilter instanceof jiFilterVersion
                                                    && !jiDocumentConfig.isSet(parentId, jiDocumentConfig.DISABLE_ANNOT_INFO))
                                                imageHeader = checkAnnotationsVersion(tempFilter, imageHeader, tempObject, ras,
                                                        filename, localFilename, this, useSetSallback, parent, newMimeType,
                                                        newFullMimeType, parentId, thumbnail, thumbSize.width, thumbSize.height, p,
                                                        true, getViewMode(), getSize(), printing, true, forceRenderFileCaching,
                                                        newCustomParameterValues, false, false, isPageError());

                                        }

                                        if (imageHeader != null) {
                                            fileFilter = imageHeader.fileFilter;

                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                jiLogManager.logText(parentId, "Loaded filter: " + fileFilter.getFilterName());

                                        }
                                    }

                                    // if the filter errored out...
                                    catch (Exception e) {

                                        jiLogManager.handleException(parentId, e);

                                        // Only these four exception types get an error page. Any
                                        // other exception from detection is logged and loading
                                        // goes on. In that case imageHeader keeps the value it had
                                        // before detectHeader was called.
                                        if (e instanceof jiFileFormatException || e instanceof jiLZWException
                                                || e instanceof jiModuleException || e instanceof jiAnnotationException) {

                                            jiUtil2.setImageOK(false);
                                            jiUtil2.setImageError(e.toString());

                                            int errCode = 62;

                                            if (isThumbnail())
                                                errCode = 63;

                                            // Event code 62 is used for full pages and 63 for
                                            // thumbnails.
                                            parent.fireJSEvent(new jiJavaScriptEvent(this, errCode, page, e.toString(),
                                                    jiUtil.getCurrentKey()));

                                            // When documents are routed, the format error goes up
                                            // to the rollback catch instead of being replaced by
                                            // an error page.
                                            if (parent.isRouteDocuments()) {
                                                throw e;

                                            }

                                            try {
                                                if (ras != null) {
                                                    ras.close();
                                                    ras = null;
                                                }
                                                Exception limitFileWriteError = null;

                                                if (e instanceof jiLZWException)
                                                    getOpenError = new jiLZWException(e.getMessage()
                                                            + (limitFileWriteError == null ? "" : " (" + limitFileWriteError + ")"));

                                                else if (e instanceof jiModuleException)
                                                    getOpenError = new jiModuleException(e.getMessage()
                                                            + (limitFileWriteError == null ? "" : " (" + limitFileWriteError + ")"));

                                                else if (e instanceof jiAnnotationException)
                                                    getOpenError = new jiAnnotationException(parentId, e, "");

                                                else
                                                    getOpenError = new jiFileFormatException(321, null,
                                                            strRes(321)
                                                                    + (limitFileWriteError == null ? ""
                                                                            : " (" + limitFileWriteError + ")"),
                                                            null, true);

                                                // Builds a file that stands for the error and
                                                // detects a filter for it, so that the error is
                                                // displayed as a page. scale goes back to 2, the
                                                // value the field starts with.
                                                localFilename = jiUtil2.getOpenErrorFile(getOpenError, limitFileWriteError, parent,
                                                        parentId);

                                                setPageError(true);
                                                if (localFilename != null) {
                                                    newMimeType = localFilename.getExtension();

                                                    scale = 2;

                                                    ras = fileFactory.createInstance(localFilename, false, false, 0, parentId);

                                                    imageHeader = jiFilterFactory.detectFilter(localFilename, ras, filename,
                                                            localFilename, this, parent, newMimeType, newFullMimeType, parentId,
                                                            thumbnail, thumbSize.width, thumbSize.height, p, true, getViewMode(),
                                                            getSize(), printing, true, forceRenderFileCaching,
                                                            newCustomParameterValues, false, false, true, null, null, null, null,
                                                            null);

                                                }
                                                // Cleared once the error page is set up, so the
                                                // fallback to fullFilename below does not run. If
                                                // anything above throws first, getOpenError stays
                                                // set and that fallback is tried.
                                                getOpenError = null;
                                            } catch (Exception innerExc) {
                                                innerExc.printStackTrace();
                                            }

                                        }
                                    }
                                    if (imageHeader != null) {
                                        setFilter(imageHeader.fileFilter);
                                        // A filter that cannot save annotations is treated as an
                                        // open error when the annotation reading or writing mode
                                        // is 1. This sends loading through the fullFilename
                                        // fallback below.
                                        if (!fileFilter.canSaveAnnotations()
                                                && (jiUtil.getAnnotationWritingMode(parent.isDocLocal(),
                                                        parentId) == 1
                                                        || jiUtil.getAnnotationReadingMode(parent.isDocLocal(),
                                                                parentId) == 1))
                                            getOpenError = new Exception(
                                                    "can't save WANG annotations with a non-tiff compliant image");
                                        imageHeader.localFilename = localFilename;
                                        // The filter is now held in fileFilter through setFilter,
                                        // and the header's own reference is dropped.
                                        imageHeader.fileFilter = null;

                                        imageHeader.thumbnail = thumbnail;

                                        // set the content string in the image header
                                        // in case there is error info
                                        imageHeader.strContent = contentStr;
                                        // restore the flag to use image substitution
                                        imageHeader.useTextSubstitutions = useTextSubstitutions;
                                        imageHeader.userId = userId;
                                        imageHeader.timeType = netCache.getExtendedDataString("" + tempObject, parent, parentId);
                                        imageHeader.mimeType = newMimeType;
                                        imageHeader.fullMimeType = newFullMimeType;
                                        imageHeader.crc32checksumFile = newChecksum;
                                        imageHeader.customPixelDepth = jiNetCache.getCustomPixelDepth(parentId,
                                                newCustomParameterValues);

                                        if (!alreadyOutputLog) {
                                            imageHeader.startNetTime = startNetTime;
                                            imageHeader.totalNetTime = totalNetTime;
                                        }

                                        imageHeader.networkLength = networkByteCount;

                                        // Marks the page as loaded once, so a later visit to this
                                        // thumbnail can use the cached header shortcut above.
                                        if (pageHeaders[getPage0base(this.page)] == null) {
                                            pageHeaders[getPage0base(this.page)] = new jiPageHeader();
                                        }
                                        pageHeaders[getPage0base(this.page)].firstTime = false;
                                    }

                                }

                                if (netCacheAborted) {
                                    forcePageReload = true;
                                    return;
                                }

                                if (getOpenError != null) {

                                    String pageProp = null;

                                    Object tmpFullFilename = fullFilename;

                                    LocalDocumentSource tempLocalFilename;

                                    if (fullFilename instanceof String) {
                                        if (jiUtil.isURL((String) fullFilename))
                                            tempLocalFilename = getImageFile(new URL((String) fullFilename), false);

                                        else
                                            tempLocalFilename = getImageFile((String) fullFilename, null, false);
                                    } else
                                        tempLocalFilename = getImageFile(new URL((String) fullFilename), false);

                                    // Skips the fallback when it would reopen the same source that
                                    // just failed. noErrorFile then records that no file
                                    // represents the error.
                                    if (tempLocalFilename != null && fullFilename != null
                                            && tempLocalFilename.isSameSource((String) fullFilename)) {

                                        tempLocalFilename = null;
                                    }
                                    if (tempLocalFilename != null) {

                                        if (ras != null)
                                            ras.close();

                                        ras = null;
                                        localFilename = tempLocalFilename;

                                        ras = fileFactory.createInstance(localFilename, false, false, 0, parentId);

                                        // call detect for this image...
                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                                            jiLogManager.logText(parentId, "IH: detect #2 " + tempLocalFilename);

                                        imageHeader = jiFilterFactory.detectFilter(tempObject, ras, filename, localFilename,
                                                this, parent, newMimeType, newFullMimeType, parentId, thumbnail, thumbSize.width,
                                                thumbSize.height, p, true, getViewMode(), getSize(), printing, true,
                                                forceRenderFileCaching, newCustomParameterValues, false, false, false, null, null,
                                                null, null, null);
                                        if (imageHeader != null) {
                                            setFilter(imageHeader.fileFilter);
                                        }
                                    } else
                                        noErrorFile = true;
                                }

                            } else {

                                // =============================================
                                // using concatenated pages
                                // =============================================
                                if (customPageCount > 0) {
                                    setPageError(false);

                                    // see if this is a new page in the same RAS file.
                                    boolean newPageInRas = !(oldPage == initialRasPage);

                                    if (!setPageFirstCall && newPageInRas) {
                                        if (fileFilter != null)
                                            fileFilter.close(imageHeader, parent);

                                        setFilter(null);
                                    }

                                }

                                if (jiLogManager.monitorWaitLoops)
                                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP10b..." + p);
                                LocalDocumentSource tempLocalFilename = localFilename;
                                Object tmpFullFilename = fullFilename;

                                boolean cacheFullPages = false;
                                // Concatenated pages read from fullFilename in view mode 6, or
                                // when a custom page count gives one generated path per page.
                                if ((getViewMode() == 6 && fullFilename != null) || customPageCount > 0)
                                    cacheFullPages = true;

                                if (cacheFullPages) {

                                    if (fullFilename instanceof String) {

                                        if (customPageCount > 0) {
                                            boolean _thumbnail = false;
                                            if (thumbnail)
                                                _thumbnail = true;

                                            // In view mode 6 the last argument is false, so a
                                            // thumbnail still asks for the full page path.
                                            if (getViewMode() == 6) {
                                                renderThumbAsFull = true;
                                                fullFilename = generateCustomPagePath(fullFilename.toString(), page, _thumbnail,
                                                        false);

                                            } else
                                                fullFilename = generateCustomPagePath(fullFilename.toString(), page, _thumbnail,
                                                        thumbnail);

                                            tmpFullFilename = fullFilename;

                                        }

                                        if (jiUtil.isURL((String) fullFilename)) {
                                            if (!isPrinting()) {
                                                showStatusEnabled = true;

                                            }
                                            tempLocalFilename = getImageFile(parent.getDocHandler().getFirstPageURL(
                                                    new URL((String) fullFilename),
                                                    parent.getInt(jiDocumentConfig.RETRIEVAL_MODE)), true);
                                        }

                                        else
                                            tempLocalFilename = getImageFile((String) fullFilename, null, true);
                                    }

                                    // still have the option to set the fullFilename
                                    // as a URL object
                                    else {
                                        if (!isPrinting())
                                            showStatusEnabled = true;

                                        // customer page count
                                        if (customPageCount > 0) {
                                            fullFilename = new URL(generateCustomPagePath("" + fullFilename, page, false, thumbnail));
                                            tmpFullFilename = fullFilename;
                                        }

                                        tempLocalFilename = getImageFile(new URL(fullFilename.toString()), true);
                                    }

                                    // get the content info
                                    if (!isThumbnail())
                                        imageHeader.strContent = netCache.getContent();
                                }

                                // ===================================================
                                // customer page count expected new RAS...
                                // ===================================================
                                if (customPageCount > 0) {

                                    // With a custom page count each page has its own file, so the
                                    // RAS is always reopened from the path resolved above.
                                    if (ras != null)
                                        ras.close();

                                    ras = null;
                                    localFilename = tempLocalFilename;

                                    if (localFilename != null) {

                                        ras = fileFactory.createInstance(localFilename, false, false, 0, parentId);
                                    }

                                    // set the full filename
                                    if (fullFilename instanceof String) {
                                        if (!jiUtil.isEmpty((String) fullFilename)) {
                                            filename = (String) fullFilename;
                                        }
                                    } else if (fullFilename instanceof URL) {
                                        String tmpStr = ((URL) fullFilename).toString();

                                        if (!jiUtil.isEmpty(tmpStr)) {
                                            filename = tmpStr;
                                        }
                                    }
                                }

                                // ===================================================
                                // continue here
                                // ===================================================
                                if (netCacheAborted || ras == null) {
                                    forcePageReload = true;
                                    return;
                                }

                                if (ras != null || getOpenError != null) {

                                    if (getOpenError != null) {
                                        String limitFileWriteError = null;

                                        LocalDocumentSource tempLocalFilename1;

                                        if (fullFilename instanceof String) {
                                            if (jiUtil.isURL((String) fullFilename))
                                                tempLocalFilename1 = getImageFile(new URL((String) fullFilename), false);

                                            else
                                                tempLocalFilename1 = getImageFile((String) fullFilename, null, false);
                                        } else
                                            tempLocalFilename1 = getImageFile(new URL((String) fullFilename), false);

                                        if (tempLocalFilename1 != null && fullFilename != null
                                                && tempLocalFilename1.isSameSource((String) fullFilename)) {

                                            tempLocalFilename1 = null;
                                        }
                                        if (tempLocalFilename1 != null) {

                                            ras.close();
                                            ras = null;
                                            tempLocalFilename = tempLocalFilename1;
                                            localFilename = tempLocalFilename;

                                            ras = fileFactory.createInstance(localFilename, false, false, 0, parentId);

                                            // call detect for this image...
                                            imageHeader = detectHeader(fullFilename, p);
                                            if (imageHeader != null)
                                                setFilter(imageHeader.fileFilter);
                                        } else {
                                            noErrorFile = true;
                                        }
                                    }

                                    // detect when the local master filename is
                                    // different from the one currently in the
                                    // image header
                                    boolean detectNewFilter = false;

                                    // When the master file differs from the one in the current
                                    // header, a cached header cannot be reused and a fresh
                                    // detection is needed.
                                    if (customPageCount > 0 && tempLocalFilename != null
                                            && imageHeader.localFilename != null && !tempLocalFilename
                                                    .isSameSource(imageHeader.localFilename.getUniqueIdentifier())) {
                                        detectNewFilter = true;
                                    }

                                    // only create the image header if the file has
                                    // changed or it is the first time access
                                    if (imageHeader != null && getOpenError == null && !forceThumbReload && drawOK) {

                                        String strContent = imageHeader.strContent;
                                        int errCode = 0;

                                        jiImageHeader tempImageHeader = getImageHeader(p);

                                        // check if the thumbnail requires a reload
                                        boolean reloadHeader = false;

                                        if (printing || tempImageHeader == null)
                                            reloadHeader = true;

                                        else {

                                            // thumbnails of custom pages always reload,
                                            // otherwise reload when the page numbers differ
                                            if (isThumbnail() && customPageCount > 0)
                                                reloadHeader = true;
                                            else
                                                reloadHeader = tempImageHeader.pageNumber != p;
                                        }
                                        if (!reloadHeader && !detectNewFilter) {
                                            imageHeader = tempImageHeader;

                                        }
                                        // recreate the header
                                        else {

                                            // initially set the image header,
                                            // and we will null the filter
                                            // if need be...
                                            jiImageHeader oldHeader = imageHeader;
                                            imageHeader = loadImageHeaderForPage(p, forceReload, tempLocalFilename);
                                            // The old header's resources are released only after
                                            // its replacement has been loaded.
                                            if (oldHeader != null)
                                                oldHeader.releaseResources(parent, parentId);
                                            if (imageHeader == null && detectNewFilter) {
                                                imageHeader = detectHeader(fullFilename, p);
                                                if (imageHeader != null) {
                                                    setFilter(imageHeader.fileFilter);
                                                    imageHeader.fileFilter = null;
                                                }
                                            }

                                            if (imageHeader != null) {
                                                imageHeader.localFilename = tempLocalFilename;
                                                imageHeader.useTextSubstitutions = useTextSubstitutions;
                                                imageHeader.userId = userId;
                                                imageHeader.thumbnail = thumbnail;

                                                if (customPageCount > 0) {
                                                    imageHeader.customNumPages = customPageCount;
                                                }

                                            }
                                            // error returned, clear the header
                                            else {
                                                // tempHeader is null here, so a failed load leaves
                                                // no header.
                                                imageHeader = tempHeader;
                                            }
                                        }

                                        // restore string content even if there was
                                        // an error
                                        imageHeader.strContent = strContent;

                                        // set the extended data string even if there
                                        // was an error
                                        imageHeader.timeType = netCache.getExtendedDataString("" + fullFilename, parent, parentId);
                                        imageHeader.mimeType = newMimeType;
                                        imageHeader.fullMimeType = newFullMimeType;

                                        if (!alreadyOutputLog) {
                                            imageHeader.startNetTime = startNetTime;
                                            imageHeader.totalNetTime = totalNetTime;
                                        }
                                        imageHeader.networkLength = networkByteCount;
                                        imageHeader.crc32checksumFile = newChecksum;
                                    }

                                    else {
                                        jiImageHeader oldHeader = imageHeader;
                                        imageHeader = loadImageHeaderForPage(p, forceReload, tempLocalFilename);
                                        if (imageHeader == null && (jiLogManager.hasAnyTraceParametersSet()
                                                || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)))
                                            jiLogManager.handleException(parentId,
                                                    new Exception("ImageHeader is null in jiImageHandler.setPage"));

                                        // This path releases the old header only when it belongs
                                        // to the same page number.
                                        if (oldHeader != null && oldHeader.pageNumber == p)
                                            oldHeader.releaseResources(parent, parentId);
                                        if (imageHeader == null && detectNewFilter) {
                                            imageHeader = detectHeader(fullFilename, p);
                                            if (imageHeader != null) {
                                                setFilter(imageHeader.fileFilter);
                                                imageHeader.fileFilter = null;
                                            }
                                        }

                                        if (imageHeader != null) {
                                            if (imageHeader.filename == null && filename != null)
                                                imageHeader.filename = filename;
                                            imageHeader.localFilename = tempLocalFilename;
                                            imageHeader.useTextSubstitutions = useTextSubstitutions;
                                            imageHeader.thumbnail = thumbnail;
                                            imageHeader.userId = userId;

                                            if (customPageCount > 0) {
                                                imageHeader.customNumPages = customPageCount;
                                            }

                                            imageHeader.timeType = netCache.getExtendedDataString("" + fullFilename, parent,
                                                    parentId);
                                            imageHeader.mimeType = newMimeType;
                                            imageHeader.fullMimeType = newFullMimeType;
                                            imageHeader.crc32checksumFile = newChecksum;
                                            if (!alreadyOutputLog) {
                                                imageHeader.startNetTime = startNetTime;
                                                imageHeader.totalNetTime = totalNetTime;
                                            }

                                            imageHeader.networkLength = networkByteCount;
                                        }
                                    }
                                }
                            }

                            // check abort flag here....
                            if (netCacheAborted) {
                                forcePageReload = true;
                                return;
                            }

                            useHeaderTags(false);

                            if (imageHeader != null) {
                                imageHeader.customPixelDepth = jiNetCache.getCustomPixelDepth(parentId, newCustomParameterValues);
                                String tmpStrSourceLength = jiNetCache.getCustomString(parentId, newCustomParameterValues,
                                        "sourcelength");
                                if (!jiUtil.isEmpty(tmpStrSourceLength)) {
                                    // A value that cannot be parsed becomes 0.
                                    sourceLength = jiUtil.parseLong(tmpStrSourceLength, 0L);
                                    imageHeader.sourceLength = sourceLength;
                                }

                                imageHeader.serverVersion = netCache.getServerVersion();
                                imageHeader.serverUserVersion = netCache.getServerUserVersion();
                                imageHeader.serverError = netCache.getServerError();

                                serverVersion = imageHeader.serverVersion;
                                serverUserVersion = imageHeader.serverUserVersion;
                                serverError = imageHeader.serverError;
                            }
                            // Hints are set on both sides of getSizes.
                            setIPHints();
                            // get width height etc.
                            getSizes();
                            setIPHints();

                            // set the current object of the header
                            try {
                                if (imageHeader != null && currentPages != null) {
                                    Object tempObject = currentPages[getPage0base(p)];

                                    if (tempObject instanceof String)
                                        imageHeader.currentObject = (String) tempObject;

                                    else if (tempObject instanceof jiDocument.PageLocator)
                                        imageHeader.currentObject = ((jiDocument.PageLocator) tempObject).getDocumentSource()
                                                .getOriginalSource();

                                    else if (tempObject instanceof LocalDocumentSource)
                                        imageHeader.currentObject = ((LocalDocumentSource) tempObject).getOriginalSource();

                                    else
                                        imageHeader.currentObject = ((URL) currentPages[getPage0base(p)]).toString();
                                }
                            } catch (Exception exc) {
                                jiLogManager.handleException(parentId, exc);
                            }

                            // store or restore the thumbnail page dimension
                            // and pixel depth
                            if (localFilename != null) {
                                // Only thumbnails after page 1 store or restore size and depth
                                // here. With useSetSallback set, the stored values win over the
                                // values just loaded. Otherwise the loaded values are recorded for
                                // the next visit.
                                if (pageHeaders != null && page > 1 && thumbnail) {
                                    // resize the header...
                                    if (pageHeaders.length < page)
                                        setupPages(true);
                                    if (pageHeaders[getPage0base(page)] != null) {
                                        if (useSetSallback) {
                                            if (pageHeaders[getPage0base(page)].width > 0) {
                                                imageHeader.setWidth(pageHeaders[getPage0base(page)].width);
                                                imageHeader.setHeight(pageHeaders[getPage0base(page)].height);
                                                imageHeader.renderWidth = 0;
                                                imageHeader.renderHeight = 0;
                                                imageHeader.pixelDepth = pageHeaders[getPage0base(page)].pixelDepth;
                                            }
                                        }
                                        // store the dimension
                                        else {
                                            pageHeaders[getPage0base(page)].width = (int) getImageWidth();
                                            pageHeaders[getPage0base(page)].height = (int) getImageHeight();

                                            pageHeaders[getPage0base(page)].pixelDepth = imageHeader.pixelDepth;

                                        }

                                    }
                                }
                            }
                            // ConcurrentHashMap rejects null values, so a null imageHeader throws
                            // here. The catch below then handles it as a failed load and rolls
                            // page back to lastPage.
                            imageHeaders.put(page, imageHeader);

                            // set the annotations for the page
                            if (p != -1) {
                                boolean tempStatus = false;

                                boolean restoreLoad = false;
                                jiAnnotations tempAnnote = getAnnotations();
                                try {
                                    if (tempAnnote != null) {
                                        // The loading flag is held while annotations are attached
                                        // and its previous value is restored in the finally, even
                                        // if attaching throws.
                                        tempStatus = tempAnnote.setLoadingAnnotations(true);
                                        restoreLoad = true;
                                    }

                                    setAnnotationsInternal(p, tempAnnote);

                                } finally {
                                    if (restoreLoad && tempAnnote != null)
                                        tempAnnote.setLoadingAnnotations(tempStatus);
                                }
                            }

                        } // got an error
                        catch (Exception exc) {

                            if (!(exc instanceof jiFileFormatException)) {
                                jiLogManager.handleException(parentId, exc);
                            }
                            imageStatus = exc.toString();
                            // Restores the page that was shown before the failed call.
                            page = lastPage;
                            success = false;

                            // reset the original page in the
                            // scrollbar for this encounter
                            if (nScroll != null)
                                nScroll.updateValue(page);

                            closeDIB();
                            clearAll(getDrawZoneGraphics());
                            clearImageArea = true;
                            jiLogManager.handleException(parentId, exc);

                            if (!repaintDone) {
                                repaint();
                                enableTools(enabled);

                                throw exc;
                            }
                            imageStatus = null;
                            close();

                        }

                        if (netCacheAborted) {
                            forcePageReload = true;
                            return;
                        }

                        // no local file: clear the error status
                        if (localFilename == null) {

                            imageStatus = null;
                        }

                        // The view is laid out only when the load left no status error and a
                        // filter, RAS and local file are all present.
                        if (!repaintDone && imageStatus == null && fileFilter != null && ras != null && localFilename != null) {

                            try {
                                getCenterPoint();
                                imageHeader.pageNumber = p;

                                // if the image page changes aspect, we need
                                // to reset the whole view...
                                // if the image page aspect does not change,
                                // we keep the view.

                                if (keepScroll) {
                                    // lastPageSize starts at 0 by 0, so on the first page this is
                                    // 0.0/0, which is NaN. Every comparison with NaN is false, so
                                    // the first page counts as having the same aspect.
                                    double lastPageHeightWidthRatio = (double) lastPageSize.height / lastPageSize.width;
                                    double thisPageHeightWidthRatio = (double) getRenderHeight() / getRenderWidth();

                                    // schedule an adjustment if the last page and
                                    // the
                                    // new page's aspect ratios differ by more than
                                    // +- 10%
                                    if (thisPageHeightWidthRatio > 1.1 * lastPageHeightWidthRatio
                                            || thisPageHeightWidthRatio < 0.9 * lastPageHeightWidthRatio)
                                        lastPageDiffAspect = true;
                                    else
                                        lastPageDiffAspect = false;
                                } else
                                    lastPageDiffAspect = true;
                                lastPageSize.width = getImageWidth();
                                lastPageSize.height = getImageHeight();
                                page = p;
                                success = true;
                                setTextMode();

                                if (keepScrollPercent) {
                                    // update the actual rectangle...

                                    setDisplayBounds(false);
                                    setScrollPercents();
                                } else {
                                    // change the scale if the display aspect changes
                                    // if there was a previous page drawn (i.e. not
                                    // the initial paint)
                                    boolean aspectChanged = (lastPageDiffAspect && oldPage != 0);

                                    if (aspectChanged)
                                        scale = s;

                                    // s of -1 skips the display bounds step. The config flag
                                    // forces the bounds to be recalculated even when the page
                                    // number did not change.
                                    if ((!isText() || isThumbnail()) && s != -1) {

                                        boolean dispBounds = jiConfig
                                                .isSet(jiConfig.RECALCULATE_DISPLAYBOUNDS_ON_SETPAGE_SAMEPAGE, parentId);

                                        if (dispBounds == false)
                                            dispBounds = (oldPage != p);

                                        if (dispBounds == true)
                                            setDisplayBounds(lastPageDiffAspect);

                                    }
                                }

                                showPageStatus(parent.getPageProposedOrViewing());
                                setScrollValue = true;

                                setScrollVisibility();

                                if (addScrollAllowed) {
                                    addScrollBars();
                                }
                                resetImage();

                                if (jiConfig.isSet(jiConfig.CLEAR_ON_PAGECHANGE, parentId))
                                    clearAll(getDrawZoneGraphics());
                                clearImageArea = true;
                            } catch (Exception exc) {
                                jiLogManager.handleException(parentId, exc);
                            }
                            skipMouseRelease = false;
                        }

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                            jiLogManager.logText(parentId, "IH: set page end synchronized");
                    }
                }
            } catch (Exception exc) {
                jiLogManager.handleException(parentId, exc);
            } finally {
                // Clears the parent's setting-page flag on every exit, including early returns
                // that happen before the flag was set to true.
                if (!isThumbnail())
                    parent.setSettingPage(false);
                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waiting IHP10c..." + p);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) && this.page >= 0)
                    jiLogManager.logText(parentId, "------------------IH: Set page " + this.page + " done");

            }
            if (netCacheAborted) {
                forcePageReload = true;
                return;
            }

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) && this.page >= 0)
                jiLogManager.logText(parentId, "------------------IH: Set page " + this.page + " tidy1..");

            if (success && !isThumbnail() && !repaintDone && localFilename != null && !printing)
                fireJSEvent(new jiJavaScriptEvent(this, 9, p,
                        "page: page " + p + " of " + getNumPages(), jiUtil.getCurrentKey()));

            if (!thumbnail)
                fireJSEvent(new jiJavaScriptEvent(this, 53, p,
                        "prerender: page " + p + " of " + getNumPages(), jiUtil.getCurrentKey()));

            if (isSelect())
                setCursor(cursorCross);

            // A display event is sent when the scale changed and a file was loaded.
            if (lastScale != scale && localFilename != null)
                fireDisplayUpdate(new jiDisplayEvent(this, 39, p));

            // Reached only on a complete pass. Every abort return leaves these flags set.
            forcePageReload = false;
            forceThumbReload = false;

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) && this.page >= 0)
                jiLogManager.logText(parentId, "------------------IH: Set page " + this.page + " tidy done.");

            // Stays true after an aborted call, so the next call again skips closing the old RAS
            // and filter.
            setPageFirstCall = false;
        } catch (Throwable exc) {
            jiLogManager.handleException(parentId, exc);
        } finally {
            // Runs on every exit path, before the lock is released.
            setScrollPositions();
            settingPage.unlock();
        }
    }
}
