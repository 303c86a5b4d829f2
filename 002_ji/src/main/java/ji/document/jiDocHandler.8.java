package ji.document;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.annotate.jiAnnotations;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.filter.jiFilterTransformedFile;
import ji.font.jiFontListItem;
import ji.image.jiImageHeader;
import ji.io.jiCacheObjectInterface;
import ji.util.CommonUtil;
import ji.util.jiURLFragmentUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiDocHandler extends jiPanel implements
        jiStatusListener,
        jiPageListener,
        jiDisplayListener,
        jiClipListener,
        ActionListener,
        jiDispatchListener,
        jiNavigationListener {
    public Object currentDoc;
    public jiFilter fileFilter;
    public jiFilter openingFilter;
    private boolean generating;
    /**
     * Atomic, so a value set on one thread is seen by the generator thread.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    private boolean generateEnabled;
    private static jiCacheObjectInterface<String, String> documents;
    private boolean registered;
    private jiThread generateThread;
    private Generator genThread;
    private boolean docBusy;
    public String parentId;
    /**
     * Holds -1 when the custom page count is not kept for the current filter.
     */
    int customNumPages;
    final ji.image.api.jiImageHandler fullPage;
    private jiImageHeader origHeader;
    String thumbsFullMimeType;

    private void setOpened(boolean op) {
        opened.set(op);
    }

    boolean isOpened() {
        return opened.get();
    }

    /**
     * Process a URL for streaming at the whole document level
     * @param toLoad         - the opening URL for the document
     * @param docIdentifier  - the document identifier
     * @param guiInitiated   - true if initiated from GUI
     * @return       - the original URL if no streamerURL set, otherwise a transformed URL
     */
    public URL processStreamerURLWholeDoc(URL toLoad, String docIdentifier, boolean guiInitiated) {
        // Waits for the server environment first, because the streamer URL is macro-substituted
        // from it. A page of -1 with doWholeDoc set means no page parameter is added.
        parent.waitTillServerEnvLoaded();
        return processStreamerURL(toLoad, -1, false, true, docIdentifier, guiInitiated);
    }

    /**
     * Process a URL for streaming at a page level
     * @param toLoad         - the opening URL for the page
     * @param page           - the page being opened
     * @param defaultToFirst - true to default the page to 1
     * @param docIdentifier  - the document identifier
     * @param guiInitiated   - true if initiated from GUI
     * @return       - the original URL if no streamerURL set, otherwise a transformed URL
     */
    public URL processStreamerURL(URL toLoad, int page, boolean defaultToFirst, String docIdentifier, boolean guiInitiated) {
        parent.waitTillServerEnvLoaded();
        return processStreamerURL(toLoad, page, defaultToFirst, false, docIdentifier, guiInitiated);
    }

    /**
     * Process a URL for streaming
     * @param toLoad         - the opening URL for the document and/or page
     * @param page           - the page being opened
     * @param defaultToFirst - true to default the page to 1
     * @param doWholeDoc     - true if doing whole document only
     * @param docIdentifier  - the document identifier
     * @param guiInitiated   - true if initiated from GUI
     * @return       - the original URL if no streamerURL set, otherwise a transformed URL
     */
    private URL processStreamerURL(URL toLoad, int page, boolean defaultToFirst, boolean doWholeDoc, String docIdentifier, boolean guiInitiated) {
        String streamURL = jiDocumentConfig.getStr(docIdentifier, jiDocumentConfig.STREAMER_URL);
        if (!jiUtil.isEmpty(streamURL)) {
            if (jiUtil2.isStreamedDocumentsLicAvailable(docIdentifier)) {
                if (jiDocumentConfig.getDocumentConfig(docIdentifier).isSet(jiDocumentConfig.DOCUMENT_STREAM)) {
                    URL tempURL = constructStreamerURL(parent.getServerEnvironment().performMacroSubstitution(streamURL), toLoad, page, defaultToFirst, doWholeDoc, docIdentifier, guiInitiated);
                    if (tempURL != null) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                            jiLogManager.logText(docIdentifier, "streamerURL result: " + tempURL);
                        toLoad = tempURL;
                    }
                }
                else {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                        jiLogManager.logText(docIdentifier, "Not processing streamerURL, disabled by documentStream switch");
                }
            }
            else {
                jiLogManager.logText(docIdentifier, "Streaming is only available with a valid client side license");
            }
        }
        return toLoad;
    }

    /**
     * This is a plain substring test on the whole URL. It needs "page=" and rejects any URL that
     * contains a resource parameter.
     */
    public static boolean isStreamerPageURL(URL url, String docId) {
        return (isStreamerURL(url, docId) && url.toString().indexOf("page=") != -1 && url.toString().indexOf("resource=") == -1 && url.toString().indexOf("sresource=") == -1);
    }

    public static boolean isStreamerURL(URL url, String documentIdentifier) {
        try {
            String streamURL = jiDocumentConfig.getDocumentConfig(documentIdentifier).getStr(jiDocumentConfig.STREAMER_URL);
            if (jiUtil.isEmpty(streamURL))
                return false;
            URL thisURL = url;
            URL streamerURL = new URL(streamURL);
            if (thisURL.getProtocol().equals(streamerURL.getProtocol()) &&
                    thisURL.getHost().equals(streamerURL.getHost()) &&
                    thisURL.getPort() == streamerURL.getPort() &&
                    thisURL.getPath().equals(streamerURL.getPath()))
                return true;
        }
        catch (Exception ex) {
            jiLogManager.handleException(documentIdentifier, ex);
        }
        return false;
    }

    /**
     * Returns the configured streamer URL without its query string,
     * or an empty string if no streamer URL is set.
     */
    public static String getStreamerTestURL(String documentIdentifier) {
        try {
            String streamURL = jiDocumentConfig.getDocumentConfig(documentIdentifier).getStr(jiDocumentConfig.STREAMER_URL);
            if (jiUtil.isEmpty(streamURL))
                return "";
            int index = streamURL.lastIndexOf('?');
            if (index > -1) {
                return streamURL.substring(0, index);
            }
            else {
                return streamURL;
            }
        }
        catch (Exception ex) {
            jiLogManager.handleException(documentIdentifier, ex);
        }
        return "";
    }

    /**
     * Streamer URLs are unwrapped to the document they carry; if unwrapping fails, the result is
     * null. Returns null for a null address.
     */
    public static String getDocAddressAsString(final Object docAddress, String documentIdentifier) {
        String sRet = null;

        if (docAddress != null) {
            if (docAddress instanceof URL) {
                if (isStreamerURL((URL)docAddress, documentIdentifier)) {
                    URL url = extractOriginalDocURL((URL)docAddress, documentIdentifier);
                    if (url != null)
                        sRet = url.toExternalForm();
                }
                else {
                    sRet = ((URL)docAddress).toExternalForm();
                }
            }
            else {
                sRet = docAddress.toString();
            }

            if (sRet != null && sRet.indexOf("#") > 0)
                sRet = sRet.substring(0,sRet.indexOf("#"));
        }

        return sRet;
    }

    public static URL extractOriginalDocURL(URL url, String documentIdentifier) {
        return extractOriginalDocURL(url, documentIdentifier, false);
    }

    /**
     * The parameter that holds the wrapped original URL is named by the STREAMER_ORIGINAL_DOC_URL
     * setting. Returns null if url is not a streamer URL, if that name or value is missing, or if
     * the decoded value is not a valid URL.
     */
    public static URL extractOriginalDocURL(URL url, String documentIdentifier, boolean isPageStream) {
        if (isStreamerURL(url, documentIdentifier)) {
            String streamURL  = jiDocumentConfig.getDocumentConfig(documentIdentifier).getStr(jiDocumentConfig.STREAMER_ORIGINAL_DOC_URL);
            if (!jiUtil.isEmpty(streamURL)) {
                String origURLString = jiUtil.decodeURLEscape(jiURLParameterUtil.getParameterValue(url.toExternalForm(), streamURL));
                int pageNumber = 0;
                if (isPageStream) {
                    // get the page number from the streamer URL
                    pageNumber = jiUtil.parseInt(jiURLParameterUtil.getParameterValue(url.toExternalForm(), "page"), 0);
                }
                jiURLParameterUtil.removeParameter(jiURLParameterUtil.removeParameter(url.toExternalForm(), streamURL), "page");
                if (!jiUtil.isEmpty(origURLString)) {
                    try {
                        if (pageNumber > 0)
                            origURLString = origURLString + "#" + pageNumber;
                        return new URL(origURLString);
                    }
                    catch (MalformedURLException mex) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                            jiLogManager.logText(documentIdentifier, "Unable to construct original doc URL");
                    }
                }
                else {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(documentIdentifier, "No original doc URL found");
                    }
                }
            }
            else {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(documentIdentifier, "Invalid " + jiDocumentConfig.STREAMER_ORIGINAL_DOC_URL.getName() + " set");
                }
            }
        }
        return null;
    }

    /**
     * Returns null when streamURL is not a URL, when originalURL is already a streamer URL, when
     * no original-document parameter name is set, or when the result is malformed. The caller then
     * keeps its own URL.
     */
    public static URL constructStreamerURL(String streamURL, URL originalURL, int pageNumber, boolean fromViewingList, boolean doWholeDoc, String documentIdentifier, boolean guiInitiated) {
        if (jiUtil.isURL(streamURL)) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(documentIdentifier, "streamerURL set: " + streamURL);
            String newURL = streamURL;
            String origURL;
            if (!isStreamerURL(originalURL, documentIdentifier)) {
                origURL = originalURL.toExternalForm();
                if (doWholeDoc) {
                    // if we are doing whole document, remove page reference
                    newURL = jiURLParameterUtil.removeParameter(newURL, "page");
                }
                else {
                    // otherwise add page parameter
                    if (fromViewingList)
                        pageNumber = 1;
                    int ojPage = jiUtil.extractPageFromURLWithDefault(origURL, -1, documentIdentifier);
                    if (ojPage != -1) {
                        pageNumber = ojPage;
                        origURL = jiURLFragmentUtil.removeFragment(origURL);
                    }
                    // A page number of -1 leaves the streamer's own page parameter as it is. Any
                    // other value replaces the existing page parameter, so only one page parameter
                    // remains.
                    if (pageNumber > -1) {
                        if (jiURLParameterUtil.getParameter(newURL, "page") != null)
                            newURL = jiURLParameterUtil.removeParameter(newURL, "page");
                        newURL = jiURLParameterUtil.addParameter(newURL, "page", Integer.toString(pageNumber));
                    }
                }
                String pname  = jiDocumentConfig.getDocumentConfig(documentIdentifier).getStr(jiDocumentConfig.STREAMER_ORIGINAL_DOC_URL);
                if (!jiUtil.isEmpty(pname)) {
                    // The original URL is escaped before it is added, so its own '?' and '&' stay
                    // inside this one parameter. extractOriginalDocURL decodes it again.
                    String pageURL = jiURLParameterUtil.addParameter(newURL, pname, jiUtil.encodeURLEscape(origURL));
                    try {
                        return new URL(pageURL);
                    }
                    catch (MalformedURLException mex) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                            jiLogManager.logText(documentIdentifier, "Unable to construct streamer URL");
                    }
                }
                else {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(documentIdentifier, "Invalid " + jiDocumentConfig.STREAMER_ORIGINAL_DOC_URL.getName() + " set");
                    }
                }
            }
            else {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    jiLogManager.logText(documentIdentifier, "The URL " + originalURL.toExternalForm() + " already appears to have the streamerURL prefixed - not processing URL");
            }
        }
        else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(documentIdentifier, "Invalid streamerURL set");
        }

        return null;
    }

    jiDocument parent;

    private Object[] thumbnailPages;
    private boolean updateFP;
    private boolean resetGenerateFPonUpdate;

    private jiImageHeader origThumbsHeader;
    String thumbsInitMimeType;
    Object thumbsDocument;
    Object thumbsThumbnails;
    Object[] thumbspages;
    boolean thumbsLocal;

    /**
     * Runs the thumbnail setup only if it has not yet run and is allowed. It uses the current
     * page, the full-page header and the error-page state of the local file.
     */
    private final void initThumbsNow(int thumbPage) {
        if (!thumbsInitialised && allowInitThumbs) {
            initThumbs(thumbPage, thumbsInitMimeType, getPage(), thumbsDocument, thumbspages, thumbsThumbnails, thumbnailPages, parent, thumbsLocal, thumbsFullMimeType, getImageHeader(), localFile.isErrorPage());
        }
    }

    private boolean thumbsInitialised;
    private boolean allowInitThumbs;
    private int numPages;


    private final void initThumbs(int thumbPage, String thisMimeType, int currentPage, Object doc, Object[] pages, Object thu, Object[] thumbPages, jiDocument parent, boolean local, String fullImageMimeType, jiImageHeader fullImageHeader, boolean isErr) {
    }

    /**
     * A count of zero or less is ignored. customNumPages keeps the count only for transformed-file
     * filters; otherwise it is -1, while numPages and the full page still take the new count.
     */
    public final void setUseCustomPageCount(int customCount, boolean force) {
        try {
            if (customCount > 0) {
                numPages = customCount;
                if (fileFilter != null && fileFilter instanceof jiFilterTransformedFile) {
                    customNumPages = customCount;
                }
                else {
                    customNumPages = -1;
                }
                fullPage.setUseCustomPageCount(customCount, force);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void deleteAnnotation(jiAnnotationItem itemToDelete) {
        try {
            fullPage.deleteAnnotation(itemToDelete);
        }
        catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final int getDrawingAnnotationType() {
        return fullPage.getDrawingAnnotationType();
    }

    public final boolean hasBackgroundImage() {
        return fullPage.hasBackgroundImage();
    }

    public final void setItemDefaults(jiAnnotationItemDefaults defaults) {
        fullPage.setItemDefaults(defaults);
    }

    public final jiAnnotationItemDefaults getItemDefaults() {
        return fullPage.getItemDefaults();
    }

    public final void setHighlightType(int type) {
        fullPage.setHighlightType(type);
    }

    public final int getHighlightType() {
        return fullPage.getHighlightType();
    }

    public final void clearAnnotationHistories() {
        fullPage.clearAnnotationHistories();
    }

    public final boolean addAnnotation(String page, String annotationStream) {
        return fullPage.addAnnotation(page, annotationStream);
    }

    public final boolean modifyAnnotation(String pageID, String annotID, String attribute, boolean updateHistory) {
        return fullPage.modifyAnnotation(pageID, annotID, attribute, updateHistory);
    }

    public final void redrawPage(boolean generate) {
        fullPage.redrawPage(generate);
    }

    public final boolean deleteAnnotation(String annotationID) {
        return fullPage.deleteAnnotation(annotationID);
    }

    public final boolean deleteAllAnnotations(int pages, int fp) {
        return fullPage.deleteAllAnnotations(pages, fp);
    }

    public final boolean startAnnotation(int shapeType, Color borderColour, Color fillColour, String label, jiFontListItem font, int thickness, int lineStyle, String page, String uID, String xmlAnnotDate, jiAnnotationItemDefaults itemDefaults) {
        return fullPage.startAnnotation(shapeType, borderColour, fillColour, label, font, thickness, lineStyle, page, uID, xmlAnnotDate, itemDefaults);
    }

    public final void setBurnListener(jiClientBurnerListener l, String docName, int startPage, int endPage) {
        fullPage.setBurnListener(l, docName, startPage, endPage);
    }

    public final void saveAnnotation() {
        fullPage.saveAnnotation(false);
    }

    public final void endAnnotation() {
        fullPage.endAnnotation();
    }

    public final void clearRenderedCache() {

    }


    public final void clearThumbs() {
    }

    public final void setThumbsAnnotationsOnly(jiAnnotations annotations, Object source, boolean forum) {

    }

    /**
     * Setting annotations re-renders at once through generateNow, not through the generator
     * thread.
     */
    public final void setAnnotations(jiAnnotations annotations, Object source, boolean fitToView) {
        fullPage.setAnnotations(annotations, source, fitToView);
        generateNow();
    }

    /**
     * Skipped while the full page is already generating. Otherwise the current page is reset, so
     * generate() renders it again.
     */
    public final void regenerateImage() {
        if (!fullPage.isGenerateBusy()) {
            fullPage.resetCurrentPage();
            generate();
        }
    }

    public final void flushRenderedImage() {
        try {
            fullPage.flushRenderedImage();
        }
        catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final void flushFullpageDIBs() {
        try {
            fullPage.flushDIBs();
        }
        catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final void flushThumbsDIBs() {

    }

    /**
     * The annotation getters return null instead of passing on an exception from the full page.
     */
    public final jiAnnotations getAnnotations() {
        try {
            return fullPage.getAnnotations();
        }catch (Exception ex) {
            return null;
        }
    }

    public final void fireAnnotationUpdated(jiAnnotationItem item) {
        try {
            fullPage.fireAnnotationUpdated(item);
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final jiAnnotations getAnnotations(int page) {
        try {
            return fullPage.getAnnotations(page);
        }catch (Exception ex) {
            return null;
        }
    }

    public final Object getAnnotationsSource() {
        try {
            return fullPage.getAnnotationsSource();
        }catch (Exception ex) {
            return null;
        }
    }

    public final jiAnnotations getAnnotationsCopy() {
        try {
            return fullPage.getAnnotationsCopy();
        }catch (Exception ex) {
            return null;
        }
    }

    public final void clearAnnotations() {
        try {
            fullPage.clearAnnotations();
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * documents is static, so the usage count for an id is shared by every handler. The registered
     * flag stops this handler from adding more than one use, and docBusy skips registering
     * entirely.
     */
    private final void registerDocument(String id) {
        if (docBusy) return;
        try {
            if (id != null && !registered) {
                documents.increaseObjectUsageAddingIfNeeded(id, id);
                registered = true;
            }
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final boolean isDocumentRegistered(String id) {
        boolean is = false;
        try {
            if (documents.getObjectUsage(id) > 0) {
                is = true;
            }
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        return is;
    }

    public final int getDocumentRegisteredUsage(String id) {
        try {
            return documents.getObjectUsage(id);
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        return 0;
    }

    /**
     * Decreases the count only if this handler registered the id. Cached annotations for the id,
     * and for any separator annotations source, are cleared even when it was not registered, but
     * nothing at all happens while docBusy is set.
     */
    private final void unregisterDocument(String id) {
        if (docBusy) return;
        try {
            if (id != null && registered) {
                documents.decreaseObjectUsage(id, true);
                registered = false;
            }
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        clearCacheAnnotations(id);
        if (parent.getSeparatorAnnotationsSource() != null) {
            clearCacheAnnotations("" + parent.getSeparatorAnnotationsSource());
        }
    }



    /**
     * Set the display bounds of the full page
     * @param width
     * @param height
     * @return always true
     */
    public boolean setDisplayBounds(int width, int height) {
        fullPage.setDisplayBounds(new Rectangle(width, height));
        return true;
    }

    private final void clearCacheAnnotations(String id) {
        try {
            // Cache clearing happens only for a non-empty id and only when annotation streaming is
            // enabled for parentId.
            if (!jiUtil.isEmpty(id) && jiUtil2.isAnnotationStreamEnabled(parentId)) {
                jiAnnotateUtils.clearCacheAnnotations(parentId, parent, id);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignored while docBusy is set, as are setGenerateEnabled and document registration.
     */
    public final void setDrawEnabled(boolean drawEnabled) {
        if (docBusy) return;
        try {
            fullPage.setDrawEnabled(drawEnabled);
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final boolean isDrawEnabled() {
        return fullPage.isDrawEnabled();
    }

    public final void setDrawActualImage(boolean drawActualImage) {
        try {
            fullPage.setDrawActualImage(drawActualImage);
        }catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * The flag is kept here as well as on the full page, because generate and generateNow read
     * this copy.
     */
    public void setGenerateEnabled(boolean generateEnabled) {
        if (docBusy) return;
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
            jiLogManager.logText(parentId, "setting generate enabled: " + generateEnabled);
        this.generateEnabled = generateEnabled;
        fullPage.setGenerateEnabled(generateEnabled);

    }

    /**
     * Does nothing unless generation is enabled and the document is opened. On a server the work
     * runs at once on this thread. Otherwise one Generator is created and kept: later calls ask it
     * to repeat, and start a new thread only if the last one has ended.
     */
    public final void generate() {
        boolean genEnabled = generateEnabled;
        boolean isOpen = isOpened();
        if (genEnabled && isOpen) {
            if (CommonUtil.isServer()){
                generateNow();
            } else if (genThread == null){
                genThread = new jiGeneratorThread();
                generateThread = jiThreadFactory.createAndStart(parentId, genThread);
            } else {
                genThread.doRepeat();
                if (generateThread == null || !generateThread.isAlive()) {
                    generateThread = jiThreadFactory.createAndStart(parentId, genThread);
                }
            }
         }
        else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                jiLogManager.logText(parentId, "generate not occuring opened: " + isOpen + " enabled: " + genEnabled);
        }
    }

    /**
     * Returns the object for the current page
     * @return Object - the image
     */
    public Object getCurrentPageObject() {
        return fullPage.getCurrentPageObject();
    }

        /**
     * Returns the page objects of the full page
     * @return array of image for the pages
     */
    public String[] getPageObjects() {
        return fullPage.getPageObjects();
    }

    /**
     *
     * @return String the mime type for the underlying image
     */
    public String getMimeType() {
        return fullPage.getMimeType();
    }

    /**
     * Runs on the calling thread and does not check isOpened, only that a document is set and
     * generation is enabled. The generating flag makes nested calls return at once, and it is
     * cleared in finally so that an exception does not block later generation.
     */
    public final void generateNow() {
        if (currentDoc == null)  return;
        if (!generateEnabled) return;
        if (generating) return;
        try {
            generating = true;

            updateFP = false;

            // viewMode starts at -1, so until a mode is set this branch is taken and thumbnails
            // are generated after the full page. Only mode 0 generates the full page alone.
            if (viewMode != 0) {
                // view modes 5 and 6 mark the full page for update instead of generating it now
                if (viewMode != 5 && viewMode != 6) {
                    generateFullPage();
                }
                else {
                    // Modes 5 and 6 do not render the full page here. They set updateFP and
                    // resetGenerateFPonUpdate so the update happens later, and mode 5 also flushes
                    // the temporary image first.
                    resetGenerateFPonUpdate = true;

                    if (viewMode == 5) {
                        fullPage.flushTempImage();
                    }

                    updateFP = true;
                }
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) jiLogManager.logText(parentId, "Gen thumbs (0)...");
                generateThumbs();
            }
            else {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) jiLogManager.logText(parentId, "Gen fp (0)...");
                generateFullPage();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        } finally {
            generating = false;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) jiLogManager.logText(parentId, "Gen thumbs/fp done.");
        }
    }

    private final void showPageStatus() {
        try{
            fullPage.showPageStatusAction(parent.getPageProposedOrViewing());
        }catch(Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * Set the filter to be used when opening the image
     * @param docFilter
     */
    public void setOpeningFileFilter(jiFilter docFilter) {
        this.openingFilter = docFilter;

    }

    /**
     * This is an identity comparison with the two headers kept from the original image. An equal
     * but distinct header object returns false.
     */
    public final boolean isOriginalHeader(jiImageHeader header) {
        if (header != null) {
            if (header == origHeader || header == origThumbsHeader) {
                return true;
            }

        }
        return false;
    }

    private LocalDocumentSource localFile;

    private int viewMode = -1;
}
