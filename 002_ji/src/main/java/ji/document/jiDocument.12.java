package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.VectorImpl;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiThread;
import ji.awt.jiVector;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiUpdatePanel;
import ji.image.jiTransformation;
import ji.logging.jiLogger;
import ji.net.jiPrefetch;
import ji.util.jiConfig;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.util.jiUtilSimple;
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
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiParameterProvider;

public class jiDocument extends jiPanel implements
ActionListener,
jiPageListener,
jiStatusListener,
jiDisplayListener,
jiClipListener,
jiJavaScriptListener,
jiCleanUp,
ItemListener,
jiDispatchListener,
jiDocumentListener,
jiUpdatePanel,
jiJavaScriptFirer,
jiSearchCallback,
jiSearchListener,
jiDocumentDS,
jiFilterContext,
jiLogger {

    /**
	 * Config Items
	 */
    private jiDocumentConfig config;


    /** The document */
    protected final jiDocHandler document;

    /** True if we have prompted to save annotations at least once, and false otherwise. */
    private boolean annotationPromptDone;

    /** True if we are opening a doc */
    private boolean openingDoc;

    /** True if the doc is displayed in a new window */
    boolean docIsNewWindow;

    /** The original document */
    private Object originalDoc;

    /** Prefetch process associated with this document */
    private jiPrefetch prefetchProcess;

    /** True if the document is stopping */
    private boolean stopping;

    /** Number of selected pages */
    private int numSelected;

    /** True if a document is currently open */
    private boolean documentOpen;

    /** True if the document is loaded */
    private boolean docLoaded;

    /** True if we did not encounter an error while loading the document */
    private boolean docLoadingOK;

    /** True if we have rendered the thumbnails */
    private boolean thumbRendered;

    /** True if the current page is rendered */
    private boolean pageRendered;

    /** True if the page has just been drawn */
    private boolean pageNowDrawn;

    /** True if the current page is loaded */
    private boolean pageLoaded;


    /**
     * The requested page number, held in an atomic integer so that it can be read without synchronizing.
     */
    private AtomicInteger newPage = new AtomicInteger();

    /** True if we are currently closing */
    private boolean closing;

    /** True if the document is closed */
    private boolean closed = true;

    /** Previous page focused */
    private int previousFocusPage;

    /** True if document display has already been stopped */
    private boolean stopped;

    /** True if we are currently saving annotations */
    private boolean savingAnnotations;

    /** True if the document already has an associated list of URLs */
    private boolean isURLList;

    /** Array of status describing selection of pages */
    private boolean[] selectedPages;

    /** True if annotations currently being saved */
    private boolean savingAnnots;

    /** URL of the document list, cleared on close unless isURLList is set */
    private URL urlList;

    /** True if currently opening a document */
    private boolean openingDocAction;

    /** True if we want to keep adjustments from previous document */
    private boolean keepDocumentAdjustments = true;

    private boolean[] renderedPages;

    /** True if we want to maintain the restore state */
    private boolean maintaintRestore = true;

    private URL serverAnnotationHandler;

    private String serverAnnotationHandlerParams;

    private Object annotationsSource;

    private Object annotationsTemplate;

    private Object templateValuesFile;

    private boolean clearThumbnails = true;

    private boolean appletStopping;

    private String postPrefix;

    private boolean allowShowOpenError = true;

    jiDocAnnotation docAnnot;

    private Object backgroundImage;

    private int backPage = 1;

    private Object backgroundImages[];

    String parentId;

    /** Stores the server environment */
    private jiServerEnvironment serverEnvironment;

    private boolean allowFireOpen;

    private boolean appletStopped;

    private List<Integer> annotatePagesUpdated;

    private int finalBrightness = -1;
    private int finalContrast = -1;
    private int finalLuminance = -1;

    private int firstThumbDisplayed;

    private int lastThumbDisplayed;

    jiAdjustTool adjustTool;

    private jiThread burningThread;

    private jiStatusEvent retrievalTextEvent;

    private boolean xyStates;

    private boolean annotationFileSetFromJavascript;

    private boolean closingAction;

    private Object indexFile;

    private jiAnnotations annotations;

    /** Used for blocking the page count update in prefetch while the document is updating */
    private long lastPageCountUpdate;
    private boolean updatingPageCount = false;

    /**
     * Lists the annotations that cannot be saved, one per line, for a prompt. An annotation is
     * listed if its type is not a valid Wang type or if the filter cannot save annotations on its
     * page. When pagesChosen is given, only annotations on chosen pages are listed.
     */
    private String getUnsupportedWangAnnotationsString(jiAnnotations annots, boolean pagesChosen[]) {
        StringBuffer buf = new StringBuffer();

        try {
            jiKeyEnumeration keys = annots.getKeys();
            String key;
            jiAnnotationItem annot;
            jiVector annotsAsVector = new VectorImpl();

            // key the annotations by page number so that they are listed in page order
            for (int i = 0; i < annots.getCount(); i++) {
                // Both loops run annots.getCount() times and assume the key enumeration gives
                // exactly that many keys.
                key = (String) keys.nextElement();
                annot = (jiAnnotationItem) annots.getAnnotation(key);
                // The original key is kept after the page number so that entries on the same page
                // still get distinct keys.
                annotsAsVector.put(annot.getPageNumber(-1) + key, annot);
            }
            keys = annotsAsVector.keys();

            for (int i = 0; i < annots.getCount(); i++) {
                key = (String) keys.nextElement();
                annot = (jiAnnotationItem) annotsAsVector.get(key);
                // canSaveAnnotationsInFilter takes a zero-based page index, while getPageNumber
                // gives the one-based page number, hence the -1.
                if (!jiAnnotationParser.isValidWangAnnotationType(annot.getType()) || !document.canSaveAnnotationsInFilter(annot.getPageNumber(-1) - 1, isMultipleFiles())) {
                    boolean use = false;
                    // A null pagesChosen means every page counts as chosen.
                    if (pagesChosen != null) {
                        for (int j = 0; j < pagesChosen.length; ++j) {
                            // pagesChosen is indexed from zero, so entry j stands for page j + 1.
                            // For example, pagesChosen[2] selects annotations on page 3.
                            if (pagesChosen[j] && ((j + 1) == annot.getPageNumber(j))) {
                                use = true;
                            }
                        }
                    } else {
                        use = true;
                    }

                    if (use) {
                        buf.append(strRes(302));
                        buf.append(" ");
                        buf.append(annot.getPageNumber(0));
                        buf.append(": ");
                        buf.append(annot.getLabel());
                        buf.append(":<");
                        buf.append(annot.strTypeName(annot.getType(),
                                false));
                        buf.append(">");
                        buf.append("\n");
                    }
                }
            }
        } catch (Exception e) {
            // On any failure, the error is logged and the lines built so far are returned, which
            // may be an empty string.
            jiLogManager.handleException(parentId, e);
        }

        return buf.toString();
    }

    private void previousPage() {
        // The page turn is stamped as a fresh mouse down and up for the performance log.
        jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
        jiUtil.perfLog.timeSincelastMouseDownTime = 0L;
        jiUtil.perfLog.lastMouseUpTime = System.currentTimeMillis();
        jiUtil.perfLog.timeSincelastMouseUpTime = 0L;
        try {
            // Steps from the requested page rather than the displayed one, so repeated clicks keep
            // moving even before the page is drawn.
            int page = newPage.get();

            //if they are NOT on the first page
			if (page > 1) {
                setPageInThread(page - 1, "previousPage");
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    private void nextPage() {
        try {
            int page = newPage.get();

            //if they are NOT on the last page
			if (page > 0 && page < document.getNumPages()) {
                setPageInThread(page + 1, "nextPage");
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Any failure while asking the handler is treated as false.
     */
    public final boolean isDisplayDocsInThumbs() {
        try {
            if (document == null) return false;
            return document.isDisplayDocsInThumbs();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes the document for sure.
     */
    public void closeAlways() {
        close(true, true, false);
    }

    /**
     * Closes the document for sure, as on shutdown.
     */
    public final void closeAlwaysNoQueue() {
        closeShutdown();
    }

    /**
     * Closes the document for shutdown.
     */
    public final void closeShutdown() {
        close(true, true, true);
    }

    /**
     * Closes any open document.
     */
    public final void closeIfOpen() {
        close(true, false, false);
    }

    /**
     * Sets just the flags.
     */
    public final void setDocumentClosed() {
        documentOpen = false;
        docLoaded = false;
    }

    /**
     * Returns true if a document is open.
     *
     * @return a <code>boolean</code> value
     */
    @Override
    public final boolean isDocumentOpen() {
        return documentOpen;
    }

    /**
	 * Closes the document if it is open.
	 *
	 * @param clear This is true if we should clear all variables.
	 */
    private final void close(boolean q, boolean clear, boolean shutdown) {
        boolean doit = true;

        // defer the close while a document that is not yet open is still loading
		if (stopped || !isDocumentOpen() && isDocumentLoading())
            doit = false;

        // This flag is cleared whenever a document is open, even when the close itself is
        // deferred.
        if (isDocumentOpen()) annotationFileSetFromJavascript = false;

        if (doit) {
			// Loading is aborted before the document is torn down.
			abort();
            closeDocument(clear);
        }
    }

    /**
     * -1 marks each final adjustment as unset. The adjust buttons are re-enabled only while
     * neither the document nor the applet is stopping.
     */
    private final void clearFinalAdjustments() {
		try {
            finalBrightness = -1;
            finalContrast = -1;
            finalLuminance = -1;

            if (adjustTool != null && !stopping && !appletStopped && !adjustTool.isButtonsEnabled())
                adjustTool.setButtonsEnabled(true);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void setAppletStopping(boolean st) {
        appletStopping = st;
    }

    /**
	 * Closes the document.
	 *
	 * @param forcedClear passed on to closeAction when no document is open.
	 */
    final void closeDocument(boolean forcedClear) {
		// Lifts the page count block so that prefetching for the next document can update the page
		// count.
		lastPageCountUpdate = 0;
        updatingPageCount = false;

        // Both waits come before prefetching is aborted, so an in-progress save or burn finishes
        // against live data. Each wait polls every 100 ms with no time limit.
        waitForAnnotationSave();
        waitForAnnotationBurn();
        abortAllPrefetching();

        // When the display is stopped or nothing is open, closeAction is still called with
        // forcedClear, which passes its guard when forcedClear is true.
        if (!stopped && isDocumentOpen()) {
            try {
                // abort any annotation load thread
				abortAnnotationLoadThread();
				allowFireOpen = false;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 1...");

                // The prefetch record is cleared before its resources are released.
                if (prefetchProcess != null)
                    prefetchProcess.clearPrefetchRecord();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 2...");

                // release our image and annotation data
				if (prefetchProcess != null)
                    prefetchProcess.releaseResources();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 3...");

                previousFocusPage = 0;

                endControls();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 4...");

                // clear the brightness, contrast and luminance parameters
				clearFinalAdjustments();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 5...");

				xyStates = false;

                indexFile = null;
                firstThumbDisplayed = 0;
                lastThumbDisplayed = 0;

                // isURLList keeps the URL list across documents.
                if (!isURLList) {
					// the URL list does not stay between documents
					this.urlList = null;
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 6...");

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 9...");

                closeAction();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 10...");

            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        } else {
            try {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 11...");

                closeAction(forcedClear);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeDocument 12...");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
            jiLogManager.logText(parentId, "closeDocument 13...");

        // always turn off this flag when returning to the idle state
        jiUtil2.setRetrievalText(false, null);
        jiUtil2.setRetrievalText(null);

        // clear out the rendered pages of the closed document
		renderedPages = null;
    }

    /**
     * Closes the document (if one is open).
     */
    public void closeAction() {
        closeAction(false);
    }

    /**
     * maintainRestore implemented to prevent reloading restore to initial state during a page request
     *
     * @param maintaintRestore
     */
    protected final void setMaintainRestore(boolean maintaintRestore) {
        this.maintaintRestore = maintaintRestore;
    }

    /**
     * @return maintainRestore
     */
    protected final boolean isMaintainRestore() {
        return maintaintRestore;
    }

    /**
     * Starts saving the annotations.
     */
    private final void saveAnnotationsAction(Object source, boolean imageOnly,
                                             boolean reSave) {
        // Only one save runs at a time, and only when annotating is allowed.
        if (isAnnotateAllowed() == true && !savingAnnots) {
            waitForAnnotationSave();

            jiSaveAnnotations sa = new jiSaveAnnotations(source, this,
                    this,
                    serverAnnotationHandler,
                    serverAnnotationHandlerParams,
                    postPrefix,
                    imageOnly,
                    !annotationPromptDone,
                    reSave);
            annotationPromptDone = true;
            // waitForAnnotationSave polls this flag until it is cleared.
            savingAnnotations = true;
            sa.doSend();
        }
    }

    /**
     * Waits for annotations to be saved
     */
    public final void waitForAnnotationSave() {
        try {
            // This returns only once savingAnnotations is false. A failure while sleeping is
            // logged and ends the wait early.
            while (savingAnnotations) {
                jiBaseUtil.sleep(100, 11, parentId);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Waits for annotations to be burned into document
     */
    public final void waitForAnnotationBurn() {
        try {
            // Waits until burningThread is set to null.
            while (burningThread != null) {
                jiBaseUtil.sleep(100, 11, parentId);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    private boolean isImageLoaded() {
        boolean loaded = true;

        // A page error still counts as loaded when annotations are configured to be displayed on
        // error. With no document, this is always true.
        if (document != null)
            loaded = !document.isPageError() || jiConfig.isSet(jiConfig.DISPLAY_ANNOTATIONS_WHEN_ERROR, parentId);
        return loaded;
    }

    public String getServerAnnotationBurnHandler() {
        String handler = getStr(jiDocumentConfig.REDACTION_URL_INTERNAL);

        // An empty setting gives null, and otherwise server macros are substituted.
        if (jiUtil.isEmpty(handler))
            handler = null;
        else
            handler = serverEnvironment.performMacroSubstitution(handler);

        return handler;
    }

    /**
	 * Gets the server's annotation burn handler. Put together the burn URL.
	 */
    private URL getServerAnnotationBurnHandlerURL() {
        String url;

        url = getStr(jiDocumentConfig.REDACTION_URL_INTERNAL);
        if (jiUtil.isEmpty(url) == false) {
            url = serverEnvironment.performMacroSubstitution(url);

            // On this server type, any existing op parameter is replaced by
            // op=standalone_redaction.
            if (serverEnvironment.isViewOnePlatformServer()) {
                url = jiURLParameterUtil.addParameter(jiURLParameterUtil.removeParameter(url, "op"), "op", "standalone_redaction");
            } else {
                /* also add op=redact when NOT using the redact dialog */
                if (getEditToggleEnabled()
                        && isSet(jiDocumentConfig.NO_REDACT_DIALOG) == false) {
                    // op=redact is added only when editing is toggled on and the redact dialog is
                    // turned off.
                    url = jiURLParameterUtil.addParameter(url, "op", "redact");
                }
            }

            URL value = null;
            try {
                value = new URL(url);
            } catch (MalformedURLException e) {
                // A malformed URL gives null. It is logged only when network tracing is on.
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    jiLogManager.logText(parentId, "Unable to retrieve annotation burn handler, invalid URL: " + url);
                value = null;
            }

            return value;
        }

        return null;
    }

    /**
     * Closes the document and resets the document state.
     */
    private void closeAction(boolean reset) {
        // Closes the document and resets its state. With reset true, the guard below is skipped
        // and input parameters are cleared as well.
        try {
            jiUtilSimple.resetNoteCounter(parentId);

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                jiLogManager.logText(parentId, "closeAction 1...");

            // Thumbnails are cleared even when the guard below skips the close.
            clearThumbnails = true; // always clear

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                jiLogManager.logText(parentId, "closeAction 4...");

            // only let one close thread through
			if (reset ||
                    (!closing && !closingAction) &&
                            (isDocumentOpen() || openingDoc)) {
                // Set first, so a second caller that arrives during the close fails the guard.
                closing = true;

                // a document shown in a new window keeps its note counter
				if (!docIsNewWindow) jiUtil.resetNoteCounter(parentId);

				// Open errors stay allowed only while an open action is in progress.
				if (!openingDocAction)
                    allowShowOpenError = false;

                stopAutoPaging();

                closingAction = true;

                // turn off this flag
				allowFireOpen = false;

                // Captured before setDocumentClosed below clears the open flag, so the burner
                // settings are reset only when a document was open on entry.
                boolean openDoc = isDocumentOpen();

				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 6...");

                clearAnnotationRestore();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 7...");

                if (isDocumentOpen()) {
                    removeFindResults(true, parentId);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 8...");

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 9...");

                    // While a new document is opening, its original source is kept.
                    if (!openingDoc)
                        originalDoc = null;

                    if (document != null) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                            jiLogManager.logText(parentId, "closeAction 10...");

                        // turn off JavaScript while executing close
						document.setGenerateEnabled(false);
                        document.setJSEnabled(false);
                        jiUtil2.setJSEnabled(false);
                    }

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 11...");

                    // Rotation, invert and flip are always reset for the next document.
                    // Brightness, contrast and luminance are reset only when
                    // keepDocumentAdjustments is false.
                    setDocRotation(0);

                    setDocInvert(false);

                    setDocFlip(0);

                    jiTransformation trans = getDefaultTransformation();

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 12..." + trans.brightness + ", " + trans.contrast + ", " + trans.luminance);

                    // reset adjustments for the next document unless they are to be kept
					if (!keepDocumentAdjustments)
                        setImageParameters(trans.brightness, trans.contrast, trans.luminance);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 13...");

                }

                // While opening, the annotation sources, templates and background images belong to
                // the incoming document, so they are kept.
                if (!openingDoc) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 15...");

                    annotationsSource = null;
                    annotationsTemplate = null;

                    backgroundImage = null;
                    this.backgroundImages = null;
                    this.backPage = 1;
                    templateValuesFile = null;
                    releaseSeparatorAnnotations();
                    releaseTemplateAnnotations();
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 16...");

                // These load flags stay untouched while a new document is opening.
                if (!openingDoc) {
                    docLoaded = false;
                    pageLoaded = false;
                    thumbRendered = false;
                    pageRendered = false;
                    pageNowDrawn = false;
                    docLoadingOK = false;
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 17...");

                jiUtil2.setImageOK(true);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 18...");

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 19...");

                // closed is set before the document flags are cleared, and both stay set until the
                // next open.
                closed = true;

				setDocumentClosed();

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 20...");

                selectedPages = null;
                numSelected = 0; // no pages

				if (document != null) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 21...");

					// This undoes setGenerateEnabled(false) above before the handler is closed.
					document.setGenerateEnabled(true);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 22...");

                    // if an annotation restore is in progress, exit it before removing annotations
					if (docAnnot != null) docAnnot.endAnnotation();

                    // don't remove the document annotations if the document goes to a new window
					if (!docIsNewWindow) {
                        try {
                            jiAnnotations annots = (jiAnnotations) getAnnotations();

                            if (annots != null) {
								// Annotations are removed and released before document.close, so
								// they are gone before the handler closes.
								annots.removeAll(true);
								annots.releaseResources();
                            }

                            clearAnnotations();

							releaseAnnotationProcessor();
                        } catch (Exception e) {
                            jiLogManager.handleException(parentId, e);
                        }

                        if (annotations != null) {
                            annotations.removeAll();
							annotations.releaseResources();
                            annotations = null;

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Document annotations removed in close.");
                        }
                    }

					// This runs even for a document moved to a new window. Only its annotations
					// are kept.
					document.close(this, false);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, "closeAction 23...");

                    // allow JavaScript to begin execution again
					document.setJSEnabled(true);
                    jiUtil2.setJSEnabled(true);
                }

				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                    jiLogManager.logText(parentId, "closeAction 26...");

                // clear the burner settings on close
                if (openDoc) {
                    setSaveOptions();
                    // The burner URL is reset and then parsed again with no parameter provider.
                    // The burner document id is only reset.
                    jiDocumentConfig.BURNER_URL.reset(null, config);
                    jiDocumentConfig.BURNER_URL.parse((jiParameterProvider) null, config);
                    jiDocumentConfig.BURNER_DOCID.reset(null, config);
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    jiLogManager.logText(parentId, "closeAction 28...");

                // clear the status text
				showStatus("");
            }

            // remove all the saved variables from last document
			if (reset) {
                // Variables from the previous document are cleared only on a reset close.
                clearInputParameters();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } finally {
            // The steps below run on every call, even when the guard skipped the close.
            annotatePagesUpdated = null;

            if (retrievalTextEvent != null) retrievalTextEvent = null;

            // A document change event is fired on every call, including when nothing was closed.
            fireDocumentChangeEvent(new jiDocumentEvent(this, 99, -1, -1));

            closingAction = false;

			hideRetrievalText(false);

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                jiLogManager.logText(parentId, "closeAction 31...");

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                jiLogManager.logText(parentId, "closeAction 32...");
            // Cleared last, so the guard keeps other close calls out until cleanup ends.
            closing = false;
        }
    }

    public boolean isClosingAction() {
        return closingAction;
    }
}
