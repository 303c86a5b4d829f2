package ji.document;
import com.ibm.dv.render.EmbeddedImageDecoderImpl;
import com.ibm.dv.render.SimpleFilterContext;

import lorvarix.filter.email.jiFilterEmail;
import java.awt.Color;
import java.io.OutputStream;
import java.util.Set;

import ji.annotate.api.jiAnnotationFactory;
import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.filter.jiEditableSemiTransparentFilter;
import ji.annotate.jiAnnotationFactoryJava;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiBurnTranslator;
import ji.annotate.jiSimpleXMLAnnotationEncoder;
import ji.annotate.jiSubstitution;
import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.editmode.EditModes;
import ji.filter.RenderControl;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.font.api.jiFontFactory;
import ji.font.jiFontFactoryJava;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.info.AboutViewone;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.net.multipart.jiMimeTypes;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiBase64;
import ji.util.jiParameterMap;
import ji.util.jiSuspendableFilterOutputStream;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.util.jiViewerEnvironment;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiDocument extends jiPanel implements java.awt.event.ActionListener,
        jiPageListener,
        jiStatusListener,
        jiDisplayListener,
        jiClipListener,
        jiJavaScriptListener,
        jiCleanUp,
        java.awt.event.ItemListener,
        jiDispatchListener,
        jiDocumentListener,
        jiUpdatePanel,
        jiJavaScriptFirer,
        jiSearchCallback,
        jiSearchListener,
        jiDocumentDS,
        jiFilterContext,
        jiLogger {
    private static final java.nio.charset.Charset UTF8;

    private jiDocumentConfig config;

    private boolean encryptedParams;

    /**
     * Holds the input parameters for the viewer.
     */
    private java.util.HashMap<Object, jiParameterMap> inputParameters;

    /**
     * Handler of the loaded document.
     */
    protected final jiDocHandler document;

    // The last displayed document; on the client it keys the input parameters.
    private Object originalDoc;

    // Whether or not there can be multiple search criteria
    private boolean searchOptionsMultiple;

    private java.net.URL serverAnnotationHandler;

    private java.util.Map<String, jiSubstitution> templateSubstitutions;

    private boolean alwaysUseServer;

    /**
     * The id of the parent window of this document.
     */
    String parentId;

    /**
     * holds callback to set viewer rotation and rendering preferences
     */
    private RenderControl adjuster;
    private jiServerEnvironment serverEnvironment;
    private jiEditableSemiTransparentFilter semiTransparentFilter;

    private jiMimeTypes mimeTypes;
    private Set<Integer> jsEventList;

    public final boolean getEditToggleEnabled() {
        EditModes modes = new EditModes(getStrArray(jiDocumentConfig.EDIT_MODE_TOGGLE));
        // All four must hold: pro, REDACT among the toggle modes, annotation allowed, and, for
        // attachments, ENABLE_ATTACHMENT_REDACTION.
        boolean result = jiUtil2.isPro(parentId) && modes.isSet(EditMode.REDACT) && jiUtil2.isAnnotateAllowed(parentId)
                && (!isAttachmentDocument() || isSet(jiDocumentConfig.ENABLE_ATTACHMENT_REDACTION));
        if (!result)
            return false;
        // An invalid server version does not block redaction; it falls back to the client mime
        // check. Only a valid server that reports redaction unavailable turns the toggle off.
        if (serverEnvironment.isServerVersionValid() == false)
            return clientRedactable(true);
        if (serverEnvironment.isRedactionAvailable() == false)
            return false;
        return clientRedactable(true);
    }

    // Checks the image's mime type against the configured redaction allow and deny lists
    private synchronized boolean clientRedactable(boolean result) {
        if (document.getImageHeader() != null) {
            if (mimeTypes == null) {
                mimeTypes = new jiMimeTypes();
                mimeTypes.setRedactableMimeType(
                        config.getStrArray(jiDocumentConfig.REDACT_ALLOW_MIME_TYPE), true);
                mimeTypes.setRedactableMimeType(config.getStrArray(jiDocumentConfig.REDACT_DENY_MIME_TYPE),
                        false);
            }
            String imageMime = document.getImageHeader().filterFullMimeType;
            result = mimeTypes.isRedactableMimeType(imageMime);
        }
        return result;
    }

    /**
     * The Document Builder editing mode toggle is never enabled.
     */
    public boolean getDocBuilderToggleEnabled() {
        return false;
    }

    /**
     * Holds current edit mode for the document.
     */
    private EditMode burnMode;

    /**
     * public getter for {@link #burnMode}
     * 
     * @return burnMode
     */
    @Override
    public final EditMode getEditMode() {
        return burnMode;
    }

    /**
     * retrieves whether the document should start in burn mode
     * 
     * @return true if the initial view is the burn mode
     */
    private boolean isBurnModeAtStartup() {
        // The constant's equals is used, so a missing EDITMODE_INITIALVIEW gives false; attachment
        // documents never start in burn mode.
        return isServerBurn() && jiUtil2.isAnnotateAllowed(parentId)
                && jiDocumentConfig.EDITMODE_INITIALVIEW_BURNMODE.equals(
                        getStr(jiDocumentConfig.EDITMODE_INITIALVIEW)) && !isAttachmentDocument();
    }

    /**
     * Returns the configured initial edit mode when server burning is allowed, with ANNOTATE
     * turned into MIXED; otherwise ANNOTATE.
     */
    private EditMode getBurnModeAtStartup() {
        if (isServerBurn() && jiUtil2.isAnnotateAllowed(parentId)) {
            EditMode editMode =
                    jiDocumentConfig.EditModeArrayConfig.getInitialMode(config);
            // When server burning is allowed the startup mode is never ANNOTATE.
            if (editMode == EditMode.ANNOTATE)
                editMode = EditMode.MIXED;
            return editMode;
        } else {
            return EditMode.ANNOTATE;
        }
    }

    /**
     * Adds an input parameter to the viewer.
     * 
     * @param key the name of the parameter to be added/replaced
     * @param val the new value of the parameter
     */
    public void addInputParameter(String key, String val) {
        addInputParameter(key, val, false);
    }

    /**
     * Adds an input parameter to the viewer.
     * 
     * @param key the name of the parameter to be added/replaced
     * @param val the new value of the parameter
     */
    public void addInputParameter(String key, String val, boolean base64) {
        getInputParameters(true).addParameter(key, val, base64);
    }

    public void setInputParameters(jiParameterMap params) {
        // Double-checked creation of the table; the second test inside the lock stops two threads
        // from each creating one and losing parameters stored in the first.
        if(inputParameters==null) {
            synchronized(this) {
                if(inputParameters==null) {
                    inputParameters = new java.util.HashMap<Object, jiParameterMap>();
                }
            }

        }
        // The map is stored under the same key getInputParameters reads: null on the server,
        // originalDoc on the client, so on the client it is found only while originalDoc is
        // unchanged.
        if(CommonUtil.isServer())
            inputParameters.put(null, params);
        else
            inputParameters.put(originalDoc, params);

    }

    /**
     * Checks to see if a value for parameter is present in the input parameters.
     * @param key the key to check
     * @return true if the parameter is present
     */
    public boolean isInputParameterPresent(String key) {
        jiParameterMap map = getInputParameters(false);
        if(map==null)
            return false;
        return map.containsKey(key);
    }

    /**
     * Retrieves a reference to the Parameters HashMap. If false, then the hashmap may return a null
     * value.
     * 
     * @param makeIfNull if true, then just create a new HashMap.
     * @return the Parameters hashmap or a null value.
     */
    public jiParameterMap getInputParameters(boolean makeIfNull) {
        jiParameterMap map=null;
        // Once the table exists, this always returns a map for the current key and creates an
        // empty one if needed, even when makeIfNull is false; null comes back only while the table
        // itself has never been created.
        if(makeIfNull && inputParameters==null) {
            synchronized(this) {
                if(inputParameters==null) {
                    inputParameters = new java.util.HashMap<Object, jiParameterMap>();
                }
            }
        }
        if(inputParameters!=null) {
            // on the server all parameters share the null key
            Object key = CommonUtil.isServer() ? null : originalDoc;
            map = inputParameters.get(key);

            if(map==null) {
                // The second lookup inside the lock keeps two threads from each putting a fresh
                // map for the same key, which would lose parameters added to the map that got
                // replaced.
                synchronized(inputParameters) {
                    map = inputParameters.get(key);
                    if(map==null) {
                        map = new jiParameterMap();
                        inputParameters.put(key, map);
                    }
                }
            }

        }
        return map;
    }


    /**
     * removes all parameters from the input parameters table.
     */
    public void clearInputParameters() {
        // This drops the parameters for every key, not just the current document's.
        if(inputParameters!=null)
            inputParameters.clear();
    }

    /**
     * Returns the value of the first of the specified parameters that is found. Returns null if
     * none was found.
     * 
     * @param key the keys of the parameters to lookup
     * @return the value of the parameter or null if non-existant
     */
    public String getInputParameter(String[] key) {
        // The first key with a non-null value wins in array order; a null or empty array, or no
        // match, gives null.
        String result = null;
        if (key != null) {
            for (int i = 0; i < key.length; i++) {
                result = getInputParameter(key[i]);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public String getInputParameter(String key) {
        String result = null;
        jiParameterMap inputParameters = getInputParameters(false);
        if (inputParameters != null) {
            result = inputParameters.getParameter(key);
        }
        return result;
    }

    /**
     * Increments the value of an input parameter.
     */
    public void incrementInputParameter(String key) {
        jiParameterMap params = getInputParameters(true);
        int num = params.get_int(key);
        // The new value is stored as a decimal string, so a value of 4 becomes "5".
        params.addParameter(key, Integer.toString(num + 1));

    }

    /**
     * Returns true if the annotation is accepted by the semi transparent filter. When printing,
     * this also requires ANNOTATIONS_PRINT_SEMITRANSPARENT to be set.
     * 
     * @param printing true if the annotation is being printed
     * @return true if the annotation is to be drawn semi transparent
     */
    @Override
    public final boolean isAnnotationSemiTransparent(ji.annotate.api.jiAnnotationItem item, boolean printing) {
        // When printing without ANNOTATIONS_PRINT_SEMITRANSPARENT, the filter is not consulted;
        // with no filter, nothing is drawn semi transparent.
        if (printing) {
            if (!isSet(jiDocumentConfig.ANNOTATIONS_PRINT_SEMITRANSPARENT))
                return false;
        }
        if (semiTransparentFilter == null)
            return false;
        return semiTransparentFilter.accept(item);
    }

    /**
     * document listener support
     */
    protected javax.swing.event.EventListenerList eventListenerList = new javax.swing.event.EventListenerList();

    public void addDocumentListener(jiDocumentListener listener) {
        eventListenerList.add(jiDocumentListener.class, listener);
    }

    public void removeDocumentListener(jiDocumentListener listener) {
        eventListenerList.remove(jiDocumentListener.class, listener);
    }

    /**
     * Fire an update event to all listeners
     */
    protected void fireDocumentChangeEvent(jiDocumentEvent evt) {
        // getListeners returns an array snapshot, so listeners added or removed during dispatch do
        // not change this round.
        jiDocumentListener[] list = eventListenerList.getListeners(jiDocumentListener.class);
        for (jiDocumentListener l : list) {
            l.documentChanged(evt);
        }
    }

    public boolean hasListeners() {
        return eventListenerList.getListenerCount() > 0;
    }

    /** time of the last page count update */
    private long lastPageCountUpdate;
    /** true while a page count update is running */
    private boolean updatingPageCount = false;

    public long getLastPageCountUpdateTime() {
        return lastPageCountUpdate;
    }

    /**
     * Return true if we are currently updating page count, and the document (or load) is still open.
     */
    public boolean isUpdatingPageCount() {
        // The flag alone is not trusted; once the document is closed and no open is in progress
        // this reports false even if the flag was left set.
        return updatingPageCount && (isDocumentOpen() || openingDoc);
    }

    @Override
    public java.util.Map<String, jiSubstitution> getAnnotationSubsitutions() {
        // Callers get a read-only view that still reflects later changes to the underlying map;
        // null when no substitutions were set.
        return templateSubstitutions == null ? null : java.util.Collections
                        .unmodifiableMap(templateSubstitutions);
    }

    /**
     * Retrieve the jiServerEnvironment for this viewone instance.
     */
    public jiServerEnvironment getServerEnvironment() {
        return serverEnvironment;
    }

    @Override
    public jiFontFactory getFontFactory() {
        return jiFontFactoryJava.getInstance();
    }

    @Override
    public jiAnnotationFactory getAnnotationFactory() {
        return jiAnnotationFactoryJava.getInstance();
    }

    /**
     * Always answers no.
     * 
     * @see jiAnnotationParseHelper
     */
    @Override
    public void showYesNo(String title, String message,
            ji.v1event.jiStatusListener statusListener, jiAnnotationParseHelper.YesNoDialogCallback callback) {
        // The callback is answered with no at once, on the calling thread.
        callback.onNo();
    }

    /**
     * Messages are not shown.
     * 
     * @see jiAnnotationParseHelper
     */
    @Override
    public void showMessage(String title, String message, int type, String details,
            ji.v1event.jiStatusListener statusListener) {}

    @Override
    public void showException(Exception ex, String title, int type,
            ji.v1event.jiStatusListener statusListener) {
        jiLogManager.handleException(parentId, ex);
    }

    @Override
    public java.net.URL resolveImageStampURL(String imageStampKey, Color defaultColor) {
        // Image stamp keys never resolve to a URL here, whatever the default color.
        return null;
    }

    /**
     * filenet specific. True if the document is a FileNET document and FILENET_Z_ORDER is set.
     */
    public final boolean isFileNETZOrderEnabled() {
        if (isFileNET()) {
            return isSet(jiDocumentConfig.FILENET_Z_ORDER);
        }
        return false;
    }

    /**
     * filenet specific. Only true if {@link #isFileNETZOrderEnabled()} and the filenet config parameter FILENET_Z_ORDER_CHANGE is not set
     */
    public final boolean isFileNETZOrderEnabledFixed() {
        if (isFileNETZOrderEnabled()) {
            return !isSet(jiDocumentConfig.FILENET_Z_ORDER_CHANGE);
        }
        return false;
    }


    public jiDocN getDocN() {
        return null;
    }

    public boolean isSearchOptionsMultiple() {
        return searchOptionsMultiple;
    }

    @Override
    public jiDocumentModel getModel() {
        return null;
    }

    @Override
    public void setModel(jiDocumentModel model) {}


    public boolean isAjax;
    @Override
    public boolean isAjax() {
        return isAjax;
    }

    public String getPageEntity(int page, ji.document.observer.jiDocumentObserver observer) {
        int pageEntityType = getPageEntityType(page, observer);
        return getPageEntityStringFromType(pageEntityType);
    }


    public String getPageEntityStringFromType(int pageEntityType) {
        // Only types 2 and 3 have their own text; 1 and every other value use the default.
        switch (pageEntityType) {
        case 2:
            return strRes(1724);
        case 3:
            return strRes(1725);
        default:
            return strRes(302);
        }
    }

    protected int getPageEntityType(int page, ji.document.observer.jiDocumentObserver observer) {
        // In multiple files mode, or when the page has no header, the entity type is 1.
        if (!isMultipleFilesMode()) {
            jiImageHeaderInterface header = getImageHeader(page, false);
            if (header != null) {
                return header.getPageEntity();
            }
        }
        return 1;
    }

    @Override
    public boolean isAllowPageCountInSeparateThread() {
        // Page counting may run on its own thread unless a burn is in progress; in Ajax mode it
        // always may.
        return !isBurning() || isAjax();
    }

    @Override
    public java.net.URL getImageStampAnnotationBaseUrl() {
        // Lookup order is the config codebase, then the config's parent id, then this document's
        // parentId; the result can still be null.
        java.net.URL codebase = getDocumentConfig().getCodebase();
        if (codebase == null) {
            codebase = jiUtil2.getCodeBase(getDocumentConfig().getParentId());
            if (codebase == null) {
                codebase = jiUtil2.getCodeBase(parentId);
            }
        }
        return codebase;
    }

    private boolean base64Supported = true;

    public void setBase64Supported(boolean supported) {
        this.base64Supported = supported;
    }

    @Override
    public boolean isEncryptedParameters() {
        return encryptedParams;
    }

    public final boolean isClipLibraryAvailable() {
        return true;
    }

    public boolean isEmbeddedImageDocument() {
        return false;
    }

    /**
     * @return always false; the text scale is not recalculated
     */
    @Override
    public boolean recalculateTextScale() {
        return false;
    }

    public String grabImage(String bookmark, String regionVal, double zoomFactor,
            java.awt.Rectangle rect, int page) {
        return grabImageAction(bookmark, regionVal, zoomFactor, rect, page);
    }

    /**
     * Flow: write the grabbed image to a base64 stream, close it, convert the bytes to a utf8
     * string, fire the grab image JS event with that string and return it.
     * 
     * @param rect - rectangle if drawing the image region (otherwise null)
     * @param page - page number
     * @return the base64 string, or null if the image could not be grabbed
     */
    String grabImageAction(String bookmark, String regionVal, double zoomFactor,
            java.awt.Rectangle rect, int page) {
        String utfstr;
        boolean success = false;
        // The base64 stream must be closed before out is read so its final bytes are written; the
        // finally block closes both even when grabImage fails or throws.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        jiSuspendableFilterOutputStream base64 = jiBase64.getFilterOutputStream(out,
                9);
        try {
            success = document.grabImage(base64, bookmark, regionVal, zoomFactor, rect, page);
            if (!success)
                return null;
        } finally {
            jiIOUtil.closeQuietly(base64);
            jiIOUtil.closeQuietly(out);
        }
        // Base64 output is ASCII only, so decoding it as UTF-8 gives the same characters.
        utfstr = new String(out.toByteArray(), UTF8);
        // The event fires only after a successful grab; a failure returns null with no event.
        document.fireJSEvent(72, utfstr, false);
        return utfstr;
    }

    public boolean grabImage(OutputStream out, String bookmark, String regionVal, double zoomFactor,
            java.awt.Rectangle rect, int page) {
        return document.grabImage(out, bookmark, regionVal, zoomFactor, rect, page);
    }

    public String getAboutText() {
        // Builds the text with the version and license info
        String version = jiVersionUtils.getFullUserDisplayVersion(parentId, CommonUtil.isServer());
        java.net.URL moreInfoLink = null;
        String propertyString = "";
        boolean summary = getLicense().isPro();
        String componentInfo =
                jiVersionUtils
                        .getInstalledVersionInfo(this, parentId, moreInfoLink, summary, false);
        AboutViewone panel =
                new AboutViewone(parentId, "\n", "", "", "\n \n",
                        "\n");
        return panel.getLicenseText(version, componentInfo, propertyString, getLicense());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * Adds a page to the current document.
     * 
     * @param fileName the file or URL of the page to add
     */
    public void addPageToArray(Object fileName) {
        // Failures are logged, not rethrown, so the caller cannot tell whether the page was added.
        try {
            document.addPageToArray(fileName);
        } catch (Exception e) {
            jiLogManager.logText(parentId,
                    "Failed adding a new page to the document: " + e.getMessage());
            jiLogManager.handleException(parentId, e);
        }
    }

    private boolean appletStoppedFinally;
    private String strLastDoc;
    private String strOpenError;
    private boolean openingDoc;

    /**
     * Returns true if there are annotations that need saving.
     */
    public boolean annotationsNeedsSaving() {
        boolean result = false;
        boolean isPageRotationSave = false;
        boolean isImgLoaded = isImageLoaded();
        boolean isAnnoAllowed = isAnnotateAllowed();
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "Determine is there are any annotations that needs saving.");
        }
        // Unless annotation is allowed, a document is open and its image is loaded, the answer is
        // false without checking for changes.
        if (isAnnoAllowed && isDocumentOpen() && isImgLoaded) {

            // For FileNET with FILENET_SAVE_IMAGEROTATION set, page rotation changes also count
            if (isFileNET() && isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION)) {
                isPageRotationSave = document.isFilenetPageRotationAnnotationsUpdated();
            } else {
                // normal processing
                isPageRotationSave = isAnnotationsChanged();
            }

            if (isPageRotationSave) {
                result = true;

                /*
                 * Check the source of the current document. A document that is neither a String nor
                 * a "file:" URL can only be saved if a save handler or save URL is available.
                 */
                Object src = document.getCurrentDoc();
                // If src is null or neither a String nor a URL, the cast or call below throws and
                // is caught, srcString stays "", and such a source is treated as needing a save
                // target.
                String srcString = "";

                try {
                    if (src instanceof String)
                        srcString = ((String) src).toLowerCase();
                    else
                        srcString = ((java.net.URL) src).toString().toLowerCase();
                } catch (Exception excp) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.handleException(parentId, excp);
                }

                // A String source never needs a save target here; any other source does unless its
                // text starts with "file:".
                boolean showSaveDialog =
                        !(src instanceof String) && !srcString.startsWith("file:") ? true : false;

                // When display errors are ignored and the last open failed, the decision is made
                // from strLastDoc instead of the current source; isURL is checked first, so
                // startsWith is reached only for URL-like text.
                if (isSet(jiDocumentConfig.SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS)
                        && strOpenError != null) {
                    showSaveDialog =
                            jiUtil.isURL(strLastDoc) && !strLastDoc.startsWith("file:") ? true
                                    : false;
                }

                // This overrides both checks above.
                if (alwaysUseServer && serverAnnotationHandler != null) {
                    showSaveDialog = true;
                }

                // Once the applet has stopped finally, the handler and save URL check is skipped,
                // so result stays true even with no save target.
                if (!appletStoppedFinally) {
                    boolean enabled = false;
                    if (getServerAnnotationHandler() != null) {
                        enabled = true;
                    } else {
                        if (getSaveURL() != null) {
                            enabled = true;
                        }
                    }
                    if (showSaveDialog && !enabled)
                        result = false;
                }

                // With a burn handler, saving is needed only if the encoder reports excluded
                // annotations; if building the encoder throws, result stays true.
                if (result == true) {
                    // With a burn handler, saving is only needed if the encoder reports
                    // excluded annotations.
                    jiAnnotationFilter burnFilter = null;
                    if (getServerAnnotationBurnHandler() != null)
                        burnFilter = getBurnAnnotationFilter();

                    if (getServerAnnotationBurnHandler() != null) {
                        try {
                            jiSimpleXMLAnnotationEncoder encoder =
                                     new jiSimpleXMLAnnotationEncoder(this, getAnnotations(), burnFilter);

                            if (!encoder.hasExcludeAnnotations())
                                result = false;
                        } catch (Exception exp) {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId,
                                        "annotationsNeedsSaving: Exception while determining hasExcludeAnnotations: "
                                                + exp.getMessage());
                        }
                    }

                }
            }
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "Annotations needs saving:  "
                    + result);
        return result;
    }
    @Override
    public jiLogger getLogger() {
        return this;
    }

    @Override
    public void log(String text) {
        jiLogManager.logText(parentId, text);
    }

    @Override
    public void log(String text, Throwable exception) {
        jiLogManager.handleException(parentId, exception);
    }
    public boolean isEventInterest(int code) {
        // With no event list set, no event is of interest.
        return jsEventList != null && jsEventList.contains(code);
    }

    public void setJsEventList(Set<Integer> events) {
        jsEventList = events;
    }

    @Override
    public jiEmbeddedImageDecoder getEmbeddedImageDecoder(boolean forToXml,
            String savePath) {
        SimpleFilterContext context = new SimpleFilterContext(this);
        return new EmbeddedImageDecoderImpl(savePath, getLogger(), parentId, context);
    }

    /**
     * set viewer rendering callback
     */
    public void setRenderControl(RenderControl callback) {
        this.adjuster = callback;
    }

    @Override
    public RenderControl getRenderControl() {
        return this.adjuster;
    }

    /**
     * Abort document loading
     */
    public void abort() {
        document.abort();
    }

    public String setCustomAppParameter(String name, String value, String parentId) {
        return setCustomAppParameterAction(name, value, parentId);
    }

    public String setCustomAppParameterAction(String name, String value, String parentId) {
        return jiViewerEnvironment.getEnvironment(parentId).setCustomAppParameter(name, value);
    }

    public String getCustomAppParameter(String name, String parentId) {
        return getCustomAppParameterAction(name, parentId);
    }

    public String getCustomAppParameterAction(String name, String parentId) {
        return jiViewerEnvironment.getEnvironment(parentId).getCustomAppParameter(name);
    }

    public String removeCustomAppParameter(String name, String parentId) {
        return removeCustomAppParameterAction(name, parentId);
    }

    public String removeCustomAppParameterAction(String name, String parentId) {
        return jiViewerEnvironment.getEnvironment(parentId).removeCustomAppParameter(name);
    }

    @Override
    public void paginationChanged(ji.filter.pagination.PaginationModelEvent e) {
        // event type 10 while the page count is still adjusting, 11 once it is final
        documentChanged(new jiDocumentEvent(this,
                e.isAdjusting() ? 10 : 11,
                e.getPageCount(), -1));
    }

    public LocalDocumentSource getAttachmentFile(String fileNameToDownload, LocalDocumentSource src)
            throws Exception {
        // A null handler gives null instead of an exception.
        return document != null ? document.getAttachmentFile(fileNameToDownload, src) : null;
    }


    /**
     * If the page was converted and the translator is a wrapped XML annotation encoder, returns
     * the encoder updated with the converted mime type of the page.
     * 
     * @param translator - source encoder
     * @param page - page number
     * @return the updated encoder, or null if no update applies
     * @throws UnsupportedOperationException if redaction requires streaming and the document was
     *         not streamed
     */
    public jiBurnTranslator updateAnnotEncoderIfShouldConvert(jiBurnTranslator translator, int page) {
        jiImageHeader imageHeader = document.getImageHeader(page, false);
        if (imageHeader == null)
            return null;
        // A non-null original mime type marks a converted page; only a wrapped XML encoder can
        // take the converted type, and any other translator gets null.
        String localFileSource = imageHeader.getOriginalMimeType();
        String convertedMimeType = imageHeader.getFullMimeType();
        if (localFileSource != null) {
            if (translator instanceof jiWrappedXMLAnnotationEncoder) {
                return ((jiWrappedXMLAnnotationEncoder) translator).withConversionMimeType(convertedMimeType);
            }
            return null;
        } else if (isSet(jiDocumentConfig.FORCE_STREAMING_FOR_EMAIL_REDACTION)
                || isSet(jiDocumentConfig.FORCE_STREAMING_FOR_REDACTION)) {
            jiFilter filter = getDocHandler().getFullPageFileFilter();
            // && binds tighter than ||, so FORCE_STREAMING_FOR_REDACTION alone is enough; with
            // only the email flag, the filter must be a jiFilterEmail that supports direct render.
            boolean canTransform = isSet(jiDocumentConfig.FORCE_STREAMING_FOR_REDACTION) || filter instanceof jiFilterEmail
                    && ((jiFilterEmail) filter).isDirectRenderSupported();

            if (!canTransform)
                return null;
            // A transformable filter at this point means the page has no original mime type yet
            // still needs conversion, so redaction is refused with an exception instead of
            // returning null.
            if (ji.util.jiMimeTypes.isTransformable(filter)) {
                throw new UnsupportedOperationException("Document not streamed before being redacted.");
            }
        }
        return null;
    }

    public void waitTillServerEnvLoaded() {
        // Default implementation returns immediately.
    }
}
