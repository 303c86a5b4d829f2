package ji.filter.office;

import com.renririx.io.api.StreamDetector;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.DelayedPageCountProvider;
import ji.filter.PageState;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiChildFilter;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterAnnotationCoordinateAdjuster;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterDefaultDelayedPagecountProvider;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterVersion;
import ji.filter.jiFontUsageRecorder;
import ji.filter.output.DirectRenderFilter;
import ji.filter.pagination.PaginationModel;
import ji.filter.pagination.PaginationModelListener;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.io.jiBufferedInputStreamWrapper;
import ji.io.jiFileRead;
import ji.io.jiModuleException;
import ji.io.jiPrefs;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiInstallation;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Office document filter that detects the file type, keeps one decoder per open document and
 * forwards paging, font and error-page calls to it. Many forwarding methods assume decoder is
 * non-null.
 */
public abstract class jiFilterOffice extends jiFilterDefaultDelayedPagecountProvider
        implements jiFilterVersion, jiFilterAnnotationsMigrateable, jiFontUsageRecorder, DirectRenderFilter {


    private static final String filterName = "Office Filter";
    public static final String downloadableModuleName = "Office";
    public static final String defaultAnnotationFilterVersion = "v1";
    private static final int defaultResolution = 200;

    /**
     * Static, so one aborted module download stops retries for every instance in this JVM.
     */
    protected static boolean abortedDownload = false;
    /**
     * Static; once a version check fails, later checks are told not to report it again.
     */
    protected static boolean alreadyFailedVersionCheck = false;

    protected jiOfficeDecoder decoder = null;
    private StreamDetector streamDetector = null;
    private int fileType = -1;
    protected jiPrefs prefs = null;
    protected String unsupportedPlatformError;

    public static final int OFFICE_FILTER_DEFAULT_AUTOMEMORYLIMITVALUE = jiUtil.defaultAutoLimitPDFMemoryValue;

    protected jiFilterContext parent;
    /**
     * Copy-on-write so listeners can be added through the pagination model while
     * getOrCreateDecoder iterates them.
     */
    protected Set<PaginationModelListener> listeners = new CopyOnWriteArraySet<PaginationModelListener>();

    public jiFilterOffice(jiFilterContext parent) {
        this.parent = parent;
        prefs = parent.getPrefs();
    }


    @Override
    public String getFilterName() {
        return filterName + " " + getUserVisibleVersion();
    }


    @Override
    public DelayedPageCountProvider getDelayedPageCountProvider() {
        return this;
    }

    @Override
    public String getUserVisibleVersion() {
        return jiFilterOfficeVersion.userVisibleVersion;
    }

    @Override
    public int getMajorVersion() {
        return jiFilterOfficeVersion.majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return jiFilterOfficeVersion.minorVersion;
    }

    abstract public String getLogPrefix();


    @Override
    public jiImageHeader loadImageHeaderInternal(jiFilterHeader filterHeader) throws Exception {
        // If downloadable module has been aborted, don't bother retrying download
        if (abortedDownload) {
            return null;
        }
        jiImageHeader header = null;
        jiUtil.setUserAbortedDownload(false);
        // Two attempts: a failed install check or a NoClassDefFoundError uses one up and loops
        // again.
        int tries = 2;

        boolean downloaded = false;
        boolean installed = false;
        log("PRO: Office Filter v" + getMinorVersion() + "...");

        // If its already error state we just want to return the same error page
        // The StreamDetector can be quite slow and expensive which is why we do this
        if( isLastPageError() && filterHeader.pageNumber == getErrorPage() ) {
            return getErrorHeader(filterHeader);
        }
        int fileType = getFileType(filterHeader.ras);
        // Detector type 1 means not an Office document; nothing is decoded.
        if (fileType == 1) {
            // Not an office file
            log("PRO: Not a valid Office file.");
            return null;
        }

        // The loop ends when tries reach zero or the user aborts the download.
        while (tries > 0 && !jiUtil.isUserAbortedDownload()) {
            try {
                tries--;
                try {
                    // Check the Office module is installed and compatible
                    String installError = isInstalled(filterHeader.parent, filterHeader.statusListener,
                            filterHeader.parentId);
                    if (!jiUtil.isEmpty(installError)) {
                        if (abortedDownload) {
                            return null;
                        }
                        // Error already logged, so just try again
                        continue;
                    }
                } finally {
                    // Clears the status display after every install check, success or failure.
                    if( filterHeader.statusListener != null ) {
                        filterHeader.statusListener.statusChanged(new jiStatusEvent( filterHeader.statusListener, jiStatusEvent.STATUS_TEXT, "" ));
                    }
                }

                // Reuses the decoder already held, so later pages do not reparse the document.
                decoder = getOrCreateDecoder(filterHeader.filename, filterHeader.localFilename,
                                             filterHeader.statusListener, filterHeader.parentId,
                                             filterHeader.parent);
                int resolution = getResolution();
                header = decoder.processHeader(filterHeader, fileType, resolution);

                // Types 2 to 7 map to Word, PowerPoint and Excel in pairs, modern then legacy; any
                // other value gets a generic format string.
                if (header != null) {
                    if( fileType == 3 ) {
                        // old word document
                        header.format = "Microsoft Word 1997-2003";
                        header.mimeType    = "doc";
                        header.fullMimeType = "application/msword";
                    }
                    else if( fileType == 2 ) {
                        // new word document
                        header.format = "Microsoft Word 2007";
                        header.mimeType    = "docx";
                        header.fullMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    }
                    else if (fileType == 5) {
                        // old Powerpoint document
                        header.format = "Microsoft PowerPoint 1997-2003";
                        header.mimeType = "ppt";
                        header.fullMimeType = "application/vnd.ms-powerpoint";
                    } else if (fileType == 4) {
                        // new Powerpoint document
                        header.format = "Microsoft PowerPoint 2007";
                        header.mimeType = "pptx";
                        header.fullMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                    } else if (fileType == 7) {
                        // old Excel document
                        header.format = "Microsoft Excel 1997-2003";
                        header.mimeType = "xls";
                        header.fullMimeType = "application/vnd.ms-excel";
                    } else if (fileType == 6) {
                        // new Excel document
                        header.format = "Microsoft Excel 2007";
                        header.mimeType = "xlsx";
                        header.fullMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    }

                    else {
                        header.format = jiMsg.strRes(jiMsgConstants.undefined, parentId);
                        log("Invalid file type for Office Filter");
                    }
                    // A header was produced, so stop retrying.
                    tries = 0;
                    log("Detected format: " + header.format);
                } else {
                    log("******** No image header returned");
                    tries = 0;
                    return null;
                }

            } catch (NoClassDefFoundError ncdfe) {
                // A missing class counts as an attempt, so the second try runs.
                downloaded = true;
                installed = true;
                ncdfe.printStackTrace();
                log("******** No Office class!...");
            } catch (jiModuleException mee) {
                // If can't download then can't convert file
                throw mee;
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
                // Any other failure ends retrying and the method returns whatever header is held,
                // possibly null.
                tries = 0;
            } finally {
                //If there's a problem reading the image header, we can't check
                // anything about the image.  Just continue.
                if (header != null && header.getWidth() == 0 && header.getHeight() == 0) {
                    log("*** Header height and width are zero");
                }
                log("PRO: Office loaded temp version header.");
            }
        }
        // Even if the above returned aborted status here check to see if we have an error page. We don't want
        // to abort from the error page.
        if( isLastPageError() && filterHeader.pageNumber == getErrorPage() ) {
            header = getErrorHeader(filterHeader);
        }
        return header;
    }

    /**
     * Writes only when filter or PRO tracing is on.
     */
    protected void log(String msg) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)
                || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRO)) {
            jiLogManager.logText(parentId, getLogPrefix() + msg);
        }
    }


    /**
     * Return an int array of tpColor values for the page, or null if
     * it uses a full colour format.
     */
    @Override
    public int[] getPalette(jiFileRead buffer, jiImageHeader header,
                            String format) throws Exception {
        return null;

    }

    @Override
    public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader filterHeader)
            throws Exception {
        // If its already error state we just want to return the error page
        if( isLastPageError() && filterHeader.pageNumber == getErrorPage() ) {
            return fillDibErrorPage(dib, filterHeader);
        }
        if (decoder != null) {
            return decoder.fillDibInternal(dib, filterHeader, this);
        }
        // With no decoder the bitmap is returned unfilled.
        return dib;
    }


    /**
     * Decoding runs single-threaded through the shared decoder.
     */
    @Override protected boolean isAllowMultithreading() {
        return false;
    }


    public abstract boolean isLicensed(String targetFormat);

    public abstract boolean isEnabled(String targetFormat);


    @Override
    public boolean isAbortedInternal(jiImageHeader pageHeader, String targetFormat) {
        if (decoder != null) {
            return decoder.isAborted();
        }
        return false;
    }


    /**
     * Returns the user-visible filter name.
     */
    abstract public String getUserVisibleFilterName(String targetFormat);


    /**
     * Returns the name of the downloadable module.
     */
    @Override
    public String getDownloadableModuleName() {
        return downloadableModuleName;
    }


    @Override
    public void close(jiImageHeader header, jiFilterContext parent) {
        Object o = null;
        if( header != null ) o = header.filename;
        else o = parent.getCurrentDoc();
        // Releases only when a document name is known: the header's filename, else the context's
        // current document.
        if (o != null && !jiUtil.isEmpty(((o instanceof LocalDocumentSource) ? ((LocalDocumentSource)o).getOriginalSource() : o.toString() ))) {

            // If this is a child filter we don't want to release any resources, the parent still needs
            // the decoder
            if (decoder != null && !(this instanceof jiChildFilter)) {
                // Inform the decoder to release any resources.
                this.decoder.close(header);
                decoder.releaseResources();
                decoder = null;
            }
        }
    }


    /**
     * See if the filter supports the file type we are handling.
     */
    @Override
    public abstract int isFileType(jiFileRead buffer, String fileName, String targetFormat,
                                   jiFilterContext parent, boolean localFile,
                                   String mimeType, LocalDocumentSource ref,
                                   jiStatusListener statusListener,
                                   boolean isUrl);

    /**
     * Office filters run on all platforms.
     */
    protected boolean isUnsupportedPlatform(jiDocument filterHeader) {
        return false;
    }


    @Override
    public String getUnsupportedPlatformError() {
        return unsupportedPlatformError;
    }


    /**
     * Office filter needs to check the installed module version before we continue.
     * This returns an error string but no exception.
     */
    protected String isInstalled(jiFilterContext parent, jiStatusListener statusListener, String statusParentId)
            throws Exception {
        // Returns the version error text or null; no exception is raised for a mismatch.
        String versionError = jiVersionUtils.isModuleClassVersionError("jalnelin.office.jiv2",
                jiInstallation.getOfficeSanJarFilename(), CommonUtil.isServer(), !alreadyFailedVersionCheck,
                statusParentId);
        if (versionError != null) {
            jiLogManager.logText(statusParentId, versionError);
            alreadyFailedVersionCheck = true;
            return versionError;
        }
        return null;
    }

    /**
     * Works out the file type of the stream; the result is cached.
     * We can's assume that this is identical to the target format.
     * @param in
     * @return the detected file type.
     * @throws Exception
     */
    protected final int getFileType(final jiFileRead in) throws Exception {
        // Detection runs once per instance; releaseResources resets fileType to -1 so the next
        // document is detected again.
        if (streamDetector == null) {
            streamDetector = new StreamDetector();
        }
        if (fileType == -1) {
            // Logger that forwards stream detection messages to the log manager
            jiLogger logger = new jiLogger() {
                @Override
                public void log( String message ) {
                    jiLogManager.logText( in.getParentId(), message);
                }
                @Override
                public void log( String message, Throwable t ) {
                    if( message != null && message.length() > 0 ) {
                        log( message );
                    }
                    jiLogManager.handleException( in.getParentId(), t);
                }
            };
            // Reads the stream through a 1024-byte buffer that logs under the stream's parent id.
            jiBufferedInputStreamWrapper bi = new jiBufferedInputStreamWrapper(in, 1024, logger );
            fileType = streamDetector.getStreamType(bi);
            // Detector type 12 is treated the same as type 6.
            if (fileType == 12) {
                fileType = 6;
            }
        }
        return fileType;
    }


    /**
     * Cleanup code. We must release all resources. Memory and file handles in particular.
     */
    public final void releaseResources() {
        log("Office filter releasing resources");
        decoder = null;
        fileType = -1;
        prefs = null;
        streamDetector = null;
    }


    protected jiOfficeDecoder getOrCreateDecoder(String file, final LocalDocumentSource localFile,
                                                 jiStatusListener statusListener, String parentId,
                                                 jiFilterContext parent) throws Exception {
        // toSync and the local decoder shadow nothing that is synchronised; this.decoder is not
        // assigned here, the caller stores the result.
        final Object toSync = null;
        jiOfficeDecoder decoder = null;
        if (this.decoder == null) {
            log("Creating new decoder for " + file);
            decoder = createDecoderInternal(getEmbeddedImageDecoder(parent), parent);
            // Listeners registered before a decoder existed are moved onto the new decoder and the
            // pending list emptied.
            for (PaginationModelListener listener : listeners) {
                decoder.addPageModelListener(listener);
            }
            listeners.clear();
        } else {
            log("Using existing decoder for " + file);
            decoder = this.decoder;
        }
        return decoder;
    }

    abstract protected jiOfficeDecoder createDecoderInternal(jiEmbeddedImageDecoder embeddedImageDecoder,
                                                             jiFilterContext context) throws Exception;


    protected jiEmbeddedImageDecoder getEmbeddedImageDecoder(jiFilterContext parent) {
        return parent.getEmbeddedImageDecoder(false, getLogPrefix());
    }


    /**
     * Gets auto-limiting of images preference.
     */
    @Override
    public boolean getAutoLimitResolution() {
        // See if user is allowed to change this pref and it's actually configured
        // If not, return the default.
        if( jiConfig.isSet(jiConfig.OFFICE_FILTER_ALLOWRESOLUTIONCHANGE, parentId) && (prefs != null)) {
            return prefs.getAutoLimitOfficeMemory(jiUtil.defaultAutoLimitPDFMemory );
        }
        else {
            return jiUtil.defaultAutoLimitPDFMemory;
        }
    }


    /**
     * Gets the resolution preference.
     * @see Use getAutoLimitResolution for automatic resolution limiting
     */
    @Override
    public int getResolution() {
        // See if user is allowed to change this pref and it's actually configured
        // If not, return the default.
        if( jiConfig.isSet(jiConfig.OFFICE_FILTER_ALLOWRESOLUTIONCHANGE, parentId) && (prefs != null)) {
            return prefs.getOfficeResolution(defaultResolution );
        }
        else {
            return defaultResolution;
        }
    }


    /**
     * Saves auto-limiting of images preference (if alowed by config)
     */
    public void saveAutoLimitResolutionPreference(boolean autoLimit) {
        // See if user is allowed to change this pref and it's actually configured
        // It not, just do nothing.
        if( jiConfig.isSet(jiConfig.OFFICE_FILTER_ALLOWRESOLUTIONCHANGE, parentId) && (prefs != null)) {
            prefs.setAutoLimitOfficeMemory(autoLimit);
        }
    }


    /**
     * Sets auto-limiting of images preference (if alowed by config)
     */
    @Override
    public void setAutoLimitResolution(boolean autoLimit) {
        // See if user is allowed to change this pref and it's actually configured
        // If not, do nothing
        if( jiConfig.isSet(jiConfig.OFFICE_FILTER_ALLOWRESOLUTIONCHANGE, parentId) && (prefs != null)) {
            prefs.setAutoLimitOfficeMemory(autoLimit);
        }
    }


    /**
     * Sets the resolution preference.
     * @see Use setAutoLimitResolution for automatic resolution limiting
     */
    @Override
    public void setResolution(int resolution) {
        // See if user is allowed to change this pref and it's actually configured
        // If not, do nothing.
        if( jiConfig.isSet(jiConfig.OFFICE_FILTER_ALLOWRESOLUTIONCHANGE, parentId) && (prefs != null)) {
            prefs.setOfficeResolution(resolution);
        }
    }


    /**
     * Returns whether the user is allowed to change the resolution.
     */
    @Override
    public boolean supportsResolutionChange() {
        // See if user is allowed to change this pref and it's actually configured
        return (jiConfig.isSet(jiConfig.OFFICE_FILTER_ALLOWRESOLUTIONCHANGE, parentId));
    }


    /**
     * Returns the preferences being used in the filter
     */
    public jiPrefs getPrefs() {
        return prefs;
    }

    @Override
    public int getPageCount() {
        // Zero pages and lastPageFound true while no decoder exists.
        if (decoder != null) {
            return decoder.getPageCount();
        }
        return 0;
    }

    @Override
    public boolean lastPageFound() {
        if (decoder != null) {
            return decoder.lastPageFound();
        }
        return true;
    }

    @Override
    public boolean isFixedZoomFormat() {
        return true;
    }


    /**
     * Get the version of the filter expected for annotations returned
     * from this filter.
     */
    @Override
    public String getAnnotationsFilterVersion() {
        // With majorVersion 1 this yields "v1".
        return "v" + getMajorVersion();
    }


    /**
     * Get the ID of the filter expected for annotations returned
     * from this filter.
     */
    @Override
    public String getDefaultAnnotationsFilterId() {
        return jiFilterFactory.getFilterId(23, parentId);
    }


    /**
     * Get the version of the filter expected for annotations returned
     * from this filter.
     */
    @Override
    public String getDefaultAnnotationsFilterVersion() {
        return defaultAnnotationFilterVersion;
    }


    @Override
    public boolean annotationsOutOfBounds(jiAnnotations annot, jiImageHeader[] headers, boolean pageOnly,
                                          int pageNr) {
        boolean bOutOfBounds = false;
        // Stops at the first annotation found out of bounds.
        for (jiKeyEnumeration keys = annot.getKeys(); keys.hasMoreElements(); ) {
            jiAnnotationItem annotationitem = (jiAnnotationItem) annot.getAnnotation(keys.nextElement());
            if (annotationitem.isDrawableType()) {
                int pg = annotationitem.getPageNumber(-1);
                if (!pageOnly || pg == pageNr) {
                    int headerNumber = 0;
                    jiImageHeader ih = null;
                    int annotPageNumber = annotationitem.getPageNumber(-1);
                    // Annotation pages are one-based: page 3 reads headers[2]. A page beyond the
                    // header array is out of bounds outright.
                    if (annotPageNumber <= headers.length) {
                        headerNumber = annotPageNumber - 1;
                        ih = headers[headerNumber];
                    } else {
                        headerNumber = headers.length - 1;
                        ih = headers[headerNumber];
                        headerNumber = ih.pageNumber;
                        pg = headerNumber;
                        bOutOfBounds = true;
                    }
                    if (!bOutOfBounds) {
                        bOutOfBounds =
                        jiFilterAnnotationCoordinateAdjuster.hasOutOfBoundsAnnotations(annotationitem, ih,
                                                                                       annotationitem.getPageSize(),
                                                                                       0);
                    }
                    if (bOutOfBounds) {
                        break;
                    }
                }
            }
        }

        return bOutOfBounds;
    }

    @Override
    public boolean addFontSubstitute(String originalFontName, String substitute, String substituteLabel,
                                     int numBadPaths) {
        boolean added = false;
        if (decoder != null) {
            added =
            decoder.addFontSubstitute(originalFontName, substitute, substituteLabel, numBadPaths);
        }
        return added;
    }

    /**
     * These forwarders throw NullPointerException when called before a decoder exists.
     */
    @Override
    public void addFontUsed(String fontUsed, String pageFormat) {
        decoder.addFontUsed(fontUsed, pageFormat);
    }

    @Override
    public Map<String, String> getFontSubstitutes() {
        return decoder.getFontSubstitutes();
    }


    @Override
    public Map<String, String> getFontsUsed() {
        return decoder.getFontsUsed();
    }


    public Map<String, String> getUnsupportedFonts() {
        return decoder.getUnsupportedFonts();
    }

    public String getUnsupportedFontsList() {
        return decoder.getUnsupportedFontsList();
    }


    @Override
    public PageState blockForPage(int page) {
        return decoder.blockForPage(page);
    }

    @Override
    public int getLastPageErrorMsg() {
        return decoder.getLastPageErrorMsg();
    }

    @Override
    public void setLastPageErrorMsg(int errorMsg) {
        decoder.setLastPageErrorMsg(errorMsg);
    }

    @Override
    public boolean isLastPageError() {
        // Safe before decoding starts, unlike the error-page getters and setters below.
        if( decoder == null ){
            return false;
        }
        return decoder.isLastPageError();
    }

    @Override
    public void setLastPageError(boolean error) {
        decoder.setLastPageError(error);
    }

    @Override
    public int getErrorPage() {
        return decoder.getErrorPage();
    }

    @Override
    public void setErrorPage(int pageNr) {
        decoder.setErrorPage(pageNr);
    }

    abstract protected jiImageHeaderInterface.ImageType getImageType();


    @Override
    public void abortInternal(jiImageHeader imageHeader) {
        super.abortInternal(imageHeader);
        if (decoder != null) {
            decoder.abort();
        }

    }

    @Override
    public void clearAbortInternal(jiImageHeader imageHeader, String targetFormat) {
        super.clearAbortInternal(imageHeader, targetFormat);
        if (decoder != null) {
            decoder.clearAbort();
        }
    }

    @Override
    public PaginationModel getPaginationModel() {
        // Without a decoder a proxy is returned. It reads the decoder field on each call, so it
        // works both before and after the decoder is created; listeners are queued until then.
        if (decoder == null) {
            return
                    new PaginationModel() {

                        @Override
                        public int getPageCount() {
                            if( decoder == null ){ return 0; }
                            return decoder.getPageCount();
                        }

                        @Override
                        public State getState() {
                            // Reports RUNNING until a decoder exists, since page count is not yet
                            // known.
                            if( decoder == null ){ return State.RUNNING; }
                            return decoder.getState();
                        }

                        @Override
                        public void addPageModelListener(PaginationModelListener listener) {
                            //We hold on to the listeners and add then when the decoder is created
                            if (decoder != null) {
                                decoder.addPageModelListener(listener);
                            } else {
                                listeners.add(listener);
                            }
                        }

                        @Override
                        public void removePageModelListener(PaginationModelListener listener) {
                            // We hold on to the listeners and add then when the decoder is created
                            // so we need to remove from there.
                            if (decoder != null) {
                                decoder.removePageModelListener(listener);
                            } else {
                                listeners.remove(listener);
                            }

                        }
                    };
        }
        return decoder;
    }

    @Override
    public int render(Graphics2D g2d, int pageNr, float zoomFactor, Rectangle pageSize) {
        // -1 means no decoder or a rendering failure; any Throwable is turned into that code.
        int error = -1;
        if (decoder != null) {
            try {
                error = decoder.getRenderer().render(g2d, pageNr, zoomFactor, pageSize);
            } catch (Throwable t) {
                error = -1;
            }
        }
        return error;
    }

    @Override
    public ViewoneFontFinder getFontFinder() {
        ViewoneFontFinder finder = null;
        if( decoder != null ) {
            finder = decoder.getFontFinder();
        }
        return finder;
    }

    @Override
    public boolean isDirectRenderSupported() {
        return true;
    }

    @Override
    public float getPageWidth(int pageNr) {
        // -1 means width unknown: no decoder, or the renderer threw.
        float pageWidth = -1;
        if( decoder != null ){
            try {
                pageWidth = decoder.getRenderer().getPageWidth(pageNr);
            }catch (Throwable t){ }
        }
        return pageWidth;
    }

    @Override
    public float getPageHeight(int pageNr) {
        float pageHeight = -1;
        if( decoder != null ){
            try {
                pageHeight = decoder.getRenderer().getPageHeight(pageNr);
            }catch (Throwable t){ }
        }
        return pageHeight;
    }
}
