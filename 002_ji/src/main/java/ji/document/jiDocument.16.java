package ji.document;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import ji.annotate.jiAnnotationException;
import ji.annotate.jiAnnotations;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiViewState;
import ji.io.Entitlement;
import ji.io.jiFileFormatException;
import ji.io.jiFilterCancelled;
import ji.io.jiLZWException;
import ji.io.jiModuleException;
import ji.logging.jiLogger;
import ji.res.jiVersionText;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiURLFragmentUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Document interface.
 * @serial exclude
 */
public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener,
    jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener,
    jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext,
    jiLogger
{
    /**
     * Identifies the document bean.
     */
    protected final jiDocHandler document;
    private String strLastDoc;
    private boolean shutdownBurnQueried, annotationPromptDone, openingDoc, enhanceSet;
    boolean docIsNewWindow;
    private Object originalDoc;
    private boolean showPrintStatus          = true;
    private boolean searchOptionsCaseSensitivity, searchOptionsWholeWord, searchOptionsMultiple;
    private boolean handlingTextErrors, handlingAnnotationErrors;
    private int numSelected;
    private boolean documentOpen, docLoaded;
    private String strOpenError;
    private AtomicInteger newPage = new AtomicInteger();
    private boolean closed = true;
    private boolean[] selectedPages;
    private boolean checkLocalAnnotations = true;
    private boolean openingDocAction;
    private Object currentlyOpeningDoc;
    private jiViewState states;
    private boolean firstPaint = true;
    private boolean[] renderedPages;
    private boolean maintaintRestore = true;
    protected jiAnnotations annotationCopy;
    private Object annotationsSource;
    private boolean clearThumbnails = true;
    private boolean emptyClipboardOnClose = true;
    private boolean emptyClipboardOnClosePreference = true;
    private boolean allowShowOpenError = true;
    private Object backgroundImage;
    private int backPage = 1;
    private Object[] backgroundImages;
    String parentId;
    private String attachmentId;
    private boolean allowFireOpen;
    private boolean resetFocusOnOopen;
    private boolean docIsLocal;
    private List<Integer> annotatePagesUpdated;
    Color overrideImageForeColor, overrideImageForeColors[];
    private boolean abortDocumentLoad;
    private boolean abortAnnotLoad;
    private boolean testOpen;
    final Object DOCLOCK = new Object();
    private int[] defaultPageRotations;
    private int docResources, docResourcesRetrieved;
    private annotationLoadThread annLoadThreadObject = null;
    private jiThread annLoadThread = null;

    private boolean openDocumentAction (  final Object source,
                                          final String destinationPath,
                                          final String sourceOptions,
                                          final int nPgNr,
                                          final Object[] documentPages,
                                          final Object documentThumbs,
                                          final Object[] pageThumbs,
                                          final jiDocumentListener dListener
                                       ) throws Exception
    {
        boolean result;

        try {
            String strSource = (source instanceof LocalDocumentSource) ?
                               ((LocalDocumentSource)source).getOriginalSource () :
                               (source != null ? source.toString () : null);
            // The attachment id comes from the fragment of destinationPath when one is given,
            // otherwise from the source string. A LocalDocumentSource contributes its original
            // source, not its toString ().
            attachmentId = jiURLFragmentUtil.getFragment (destinationPath == null ? strSource : destinationPath,
                                                          getStr (jiDocumentConfig.ATTACHMENT_PARAMETER_NAME));
            // Prefetching for the previous document is stopped, and the network byte count
            // restarts, before anything of the new document is read.
            abortAllPrefetching ();
            currentlyOpeningDoc = source;
            jiUtil.resetTotalNetworkBytes ();

            document.setClearThumbnailsOnNextOpen (clearThumbnails);

            annotationPromptDone = false;
            shutdownBurnQueried = false;
            docResources = 0;
            docResourcesRetrieved = 0;

            openingDocAction = true;
            abortDocumentLoad = false;
            abortAnnotLoad = false;
            annotatePagesUpdated = null;

            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME) || jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText (parentId, docIsNewWindow + ": ------------------Opening document using " + jiVersionText.getAppTitle (parentId) +
                                      " Version " + jiVersionUtils.getFullUserDisplayVersion (parentId, CommonUtil.isServer ()) + "...");

            firstPaint = true;
            allowShowOpenError = true;
            renderedPages = null;
            jiUtil2.setRetrievalText (false, null);
            jiUtil2.setRetrievalText (null);

            document.setEmptyClipboardOnClose (emptyClipboardOnClose);
            document.setEmptyClipboardOnClosePreference (emptyClipboardOnClosePreference);

            if (states != null)
            {
                // Before the lock, 0 and -1 both count as "no rotation/flip". After the open only
                // -1 is skipped, so a stored 0 is still applied to the bean.
                if (states.rotation != 0 && states.rotation != -1)
                    setRotation (states.rotation);
                if (states.flip != 0 && states.flip != -1)
                    setFlip (states.flip);
            }

            searchOptionsCaseSensitivity = getPrefs ().getSearchOptionCaseSensitive (false);
            searchOptionsWholeWord = getPrefs ().getSearchOptionWholeWord (false);
            searchOptionsMultiple = getPrefs ().getSearchOptionMultiple (false);

            wakeUpAction ();

            // The enhance preference is applied only when no enhance state was set explicitly, so
            // an explicit setting survives the open.
            if (!enhanceSet)
            {
                boolean preferenceEnhance = getPrefs ().getEnhance (true);
                int nPreferenceEnhanceState = getPrefs ().getEnhanceState (0);

                document.setEnhanceStateAndMode (preferenceEnhance, nPreferenceEnhanceState, false);
            }

            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                jiLogManager.logText (parentId, docIsNewWindow + ": Document: open doc synchronizing");
            // DOCLOCK serialises opens. Everything from here to the inner finally runs for one
            // open at a time.
            synchronized (DOCLOCK)
            {
                if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                    jiLogManager.logText (parentId, docIsNewWindow + ": Document: open doc synchronized");
                try {
                    if (!testOpen)
                        allowFireOpen = true;

                    if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText (parentId, "Opening document (0)...");

                    openingDoc = true;

                    setDrawEnabled (true);

                    document.setShowPrintStatus (showPrintStatus);

                    if (source != null && document != null)
                    {
                        if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                            jiLogManager.logText (parentId, "Opening document (1)...");

                        try {
                            boolean local = true;

                            // check if we can allow xml annotations or not
                            if (source instanceof URL)
                            {
                                URL url = (URL)source;
                                local = jiUtil.isLocalURL (url);
                            }

                            // Only URL sources are tested for locality, so any other source counts
                            // as local. Local sources get XML annotations only when local
                            // annotations are allowed.
                            document.setAllowXML (!local || isAllowLocalAnnots ());

                            closeAction ();

                            // Set again after closeAction (), so a non-test open still fires its
                            // open event whatever the close left in allowFireOpen.
                            if (!testOpen)
                                allowFireOpen = true;

                            docIsLocal = local;

                            document.setAnnotationEncoding (getAnnotationEncoding ());

                            if (isSet (jiDocumentConfig.ANNOTATIONS_SET_SEMITRANSPARENT_ON_OPENDOC))
                                setRedactionsToSemiTransparent (true);

                            // Kept so that annotationsSource can be restored further down if the
                            // annotation load leaves it null.
                            Object annotationSharedSource = annotationsSource;
                            boolean reloadAnnotations = true;

                            if (reloadAnnotations)
                            {
                                clearAnnotations ();

                                if (jiDocumentConfig.isSet (parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 1) &&
                                    (isAttachmentsAvailable () || attachmentId != null ||
                                    (attachmentId != null && annotationSharedSource instanceof URL &&
                                    jiURLParameterUtil.isPresent ((URL)annotationSharedSource, getStr (jiDocumentConfig.ATTACHMENT_PARAMETER_NAME)))))
                                {
                                    updateAnnotationHandlingForAttachment (source, annotationSharedSource);
                                    loadAnnotationsForDocumentAction (null, false, 1, true);
                                }
                            }

                            if (attachmentId != null && isSet (jiDocumentConfig.ANNOTATE_EDIT))
                                setAnnotateEditAllowed (isAttachmentAnnots (local), false);

                            boolean checkAnnotations = reloadAnnotations;
                            // A retry after a jiAnnotationException opens the document without
                            // reloading annotations, so the annotation error does not block the
                            // document itself.
                            if (checkAnnotations && handlingAnnotationErrors)
                                checkAnnotations = false;

                            if (checkAnnotations && (getAnnotations () == null || annotationsSource != null || attachmentId == null))
                            {
                                if (isNewWindow ())
                                {
                                    // In a new window with annotation streaming enabled,
                                    // annotations are not loaded here.
                                    if (!jiUtil2.isAnnotationStreamEnabled (parentId))
                                        loadAnnotationsForDocument (source, local, nPgNr, attachmentId != null);
                                }
                                else
                                    loadAnnotationsForDocument (source, local, nPgNr, attachmentId != null);
                            }

                            if (annotationsSource == null)
                                annotationsSource = annotationSharedSource;

                            // The first abort check comes after closeAction () and the annotation
                            // load, before any document data is fetched. The second, after
                            // document.open, covers an abort raised during the open.
                            if (abortDocumentLoad)
                            {
                                hideRetrievalText (true);
                                return false;
                            }

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (2)...");

                            // Local annotation checking is on only for documents that are not
                            // attachments.
                            checkLocalAnnotations = attachmentId == null ? true : false;
                            setDefaultValues ();
                            // Cleared before document.open so that a close during the open can set
                            // it back. Every later step checks !closed to tell a finished open
                            // from one closed midway.
                            closed = false;
                            if (states != null)
                            {
                                try {
                                    if (!docIsNewWindow)
                                        setViewMode (states.view);
                                    document.setInvert (states.invert);
                                    if (states.rotation != -1)
                                        document.setRotation (states.rotation);
                                    if (states.flip != -1)
                                        document.setFlip (states.flip);
                                    // Scale mode 3 is skipped and -1 means "keep" for rotation and
                                    // flip. A failure here is printed and the open continues.
                                    if (states.scale != 3)
                                        setScaleMode (states.scale);
                                } catch (Exception e) {
                                    e.printStackTrace ();
                                }
                            }

                            // Separate thumbnails are used when either thumbnail argument is
                            // given.
                            if (documentThumbs == null && pageThumbs == null)
                                setSeparateThumbnails (false);
                            else
                                setSeparateThumbnails (true);

                            // test for override image foreground colour
                            if (overrideImageForeColor != null)
                                document.setOverrideImageForeColor (overrideImageForeColor);
                            else if (overrideImageForeColors != null)
                                document.setOverrideImageForeColors (overrideImageForeColors);
                            else
                                document.setOverrideImageForeColor (null);

                            // test for background image
                            if (backgroundImage != null)
                                document.setBackgroundImage (backgroundImage, backPage);
                            else if (backgroundImages != null)
                                document.setBackgroundImages (backgroundImages, backPage);
                            else
                                document.setBackgroundImage (null, backPage);

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (3)...");

                            // While retrying after text errors, strLastDoc keeps its previous
                            // value. Otherwise it is the source string with destinationPath
                            // appended.
                            if (!handlingTextErrors)
                            {
                                if (source != null)
                                {
                                    if (source instanceof LocalDocumentSource)
                                        strLastDoc = ((LocalDocumentSource)source).getOriginalSource ();
                                    else
                                        strLastDoc = source.toString ();
                                    if (destinationPath != null)
                                        strLastDoc += destinationPath;
                                }
                            }

                            if (dListener != null)
                                addDocumentListener (dListener);

                            // Stored before document.open so the requested page is already known
                            // while the open is in progress.
                            newPage.set (nPgNr);

                            document.open (source, destinationPath, sourceOptions, nPgNr, documentPages, documentThumbs, pageThumbs, this, docIsLocal,
                                           getInt (jiDocumentConfig.RETRIEVAL_MODE), handlingTextErrors);

                            if (!closed && defaultPageRotations != null)
                                setDocRotationForPage (defaultPageRotations);
                            // Page rotations apply to one open only. They are dropped even when
                            // the document closed during the open and they were not applied.
                            defaultPageRotations = null;

                            if (abortDocumentLoad)
                            {
                                hideRetrievalText (true);
                                return false;
                            }

                            if (!closed)
                            {
                                try {
                                    if (isAnnotationEditor ())
                                    {
                                        if (maintaintRestore && annotationCopy == null)
                                            initAnnotCopy ();
                                    }
                                    else
                                        clearAnnotationRestore ();
                                } catch (Exception e) {
                                    jiLogManager.handleException (parentId, e);
                                }
                            }

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (3a)...");

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (4)...");

                            resetOpenRequestSource ();

                            if (!closed && !testOpen)
                            {
                                if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                    jiLogManager.logText (parentId, "Opening document (5)...");

                                documentOpen = true;
                                docLoaded = true;

                                // Selection starts empty, sized to the page count of the newly
                                // opened document.
                                selectedPages = new boolean[getNumPages ()];
                                numSelected = 0;

                                setSaveOptions ();
                                showControlValues ();
                                evaluateVisibleAdjusters ();

                                if (docOpenInNewWindow ())
                                    setSelectEnabled (false);
                                else
                                    setSelectEnabled (true);

                                setPrintButtonHelp ();

                                if (isSet (jiDocumentConfig.MAGNIFIER_PERSISTENT) && getPrefs () != null &&
                                    getPrefs ().getMagnifier (false))
                                    setMagnifier (true, getPrefs ().getMagnifierExternal (false));

                                if (resetFocusOnOopen)
                                {
                                    jiUtil2.restoreFocus ();
                                    resetFocusOnOopen = false;
                                }

                                performPrefetch (getPage (), false);

                                if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                    jiLogManager.logText (parentId, "------------------Opening document succeeded.");

                                // A page error still leaves the document open and loaded. Only the
                                // return value reports it.
                                if (document.isPageError ())
                                {
                                    // docLoaded stays true on a page error, so later code treats
                                    // the document as open even though false is returned.
                                    docLoaded = true;
                                    return false;
                                }
                                return true;
                            }

                            // closed during open, or only a test open
                            hideRetrievalText (true);

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (7)...");

                            // A test open only checks that the document can be opened: its state
                            // is cleared and the document is closed again at once.
                            if (testOpen)
                            {
                                clearStates ();
                                openingDoc = false;
                                testOpen = false;
                                closeDocument (false);
                                setDocumentClosed ();
                            }

                            if (resetFocusOnOopen)
                            {
                                jiUtil2.restoreFocus ();
                                resetFocusOnOopen = false;
                            }

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (8)...");

                            validateComponents ();

                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "------------------Opening document failed (3).");

                            return false;
                        } catch (Exception e) {
                            if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                                jiLogManager.logText (parentId, "Opening document (9)...");

                            strOpenError = e.toString ();

                            fireJSEvent (new jiJavaScriptEvent (this, 61, nPgNr, strOpenError, jiUtil.getCurrentKey ()));

                            // Recorded for the next open: when this open failed on annotations,
                            // the following attempt skips the annotation load (see the check
                            // before loadAnnotationsForDocument) instead of failing the same way
                            // again.
                            handlingAnnotationErrors = (e instanceof jiAnnotationException);

                            // Format, LZW and cancel errors are expected outcomes and are logged
                            // only when tracing is on. Any other exception goes to the general
                            // handler.
                            if (e instanceof jiLZWException || e instanceof jiFilterCancelled || e instanceof jiFileFormatException)
                            {
                                if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE) || jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_FILTER))
                                    jiLogManager.logText (parentId, e.getMessage ());
                            }
                            else
                                jiLogManager.handleException (parentId, e);

                            hideRetrievalText (true);

                            // When documents are routed, a format or module failure marks the
                            // image as not OK. Other exceptions leave that flag unchanged.
                            if (isRouteDocuments ())
                            {
                                if (e instanceof jiFileFormatException)
                                    jiUtil2.setImageOK (false);
                                else if (e instanceof jiModuleException)
                                    jiUtil2.setImageOK (false);
                            }

                            // Rethrown after the event and logging, so the caller sees the
                            // failure. Both finally blocks still reset the opening flags.
                            throw (e);
                        }
                    }

                    if (resetFocusOnOopen)
                    {
                        jiUtil2.restoreFocus ();
                        resetFocusOnOopen = false;
                    }

                    validateComponents ();

                    if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText (parentId, "------------------Opening document failed (6).");

                    originalDoc = null;
                    // Only this path assigns result: either the source or the document bean is
                    // null. Every other path returns or throws from inside the try.
                    result = false;
                }
                finally
                {
                    // Test-open state and stored view states are reset whether the open succeeded,
                    // failed or threw.
                    clearStates ();

                    setCanReleasePageTransformations (true);

                    openingDoc = false;
                    testOpen = false;

                    if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText (parentId, "Opened document.");

                    if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                        jiLogManager.logText (parentId, docIsNewWindow + ": Document: open doc end synchronized");
                }
            }
        }
        finally {
            // Runs on every exit, including the early returns and a rethrown exception, so a
            // failed or aborted open never leaves the open-in-progress state or toolbar painting
            // suppressed.
            openingDocAction = false;
            currentlyOpeningDoc = null;
            permitToolbarPaints ();
        }
        return result;
    }

    /**
     * Returns false when the annotation writing mode is 1 or annotation streaming is set. For
     * local documents the licence check applies only when index 2 of ATTACHMENT_ANNOTATIONS is a
     * closed-list index. For other documents it applies only when index 0 is not.
     */
    private boolean isAttachmentAnnots (final boolean local) {
        if (jiUtil.getAnnotationWritingMode (docIsLocal, parentId) == 1 || jiDocumentConfig.isSet (parentId, jiDocumentConfig.ANNOTATION_STREAM))
            return false;
        else
        {
            if (local)
            {
                return !isClosedListIndex (jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 2) ? false : isOfficeModuleLicenseAvailable (getLicense ()) || getLicense ().isModuleLicenseAvailable (Entitlement.Module.EMAIL);
            }
            return isClosedListIndex (jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 0) ? false : isOfficeModuleLicenseAvailable (getLicense ()) || getLicense ().isModuleLicenseAvailable (Entitlement.Module.EMAIL);
        }
    }

    /**
     * True only if all four modules are licensed. One missing module makes the result false.
     */
    private boolean isOfficeModuleLicenseAvailable (final Entitlement entitle)
    {
        return entitle.isModuleLicenseAvailable (Entitlement.Module.XSLX) && entitle.isModuleLicenseAvailable (Entitlement.Module.DOCX) &&
               entitle.isModuleLicenseAvailable (Entitlement.Module.PPTX) && entitle.isModuleLicenseAvailable (Entitlement.Module.EMAIL);
    }

    /**
     * Indicates if toolbars can be displayed for an annotation/redaction edit
     * session.
     * @return  <code>true</code>
     */
    public boolean isAllowDrawToolbars ()
    {
        return true;
    }

    /**
     * Default display mode for thumbnails.
     * @return image or text mode
     */
    public final int getDefaultThumbsDisplayMode () {
        boolean textAllowed = isSet (jiDocumentConfig.THUMBS_TEXTMODE_ALLOWED);
        if (textAllowed)
        {
            String mode = getStr (jiDocumentConfig.DEFAULT_THUMBS_DISPLAYMODE).toLowerCase ();
            if (mode.equals ("image".toLowerCase ()))
                return 0;
            else if (mode.equals ("text".toLowerCase ()))
                return 1;
            else if (mode.equals ("docimage".toLowerCase ()))
                return 2;
            else if (mode.equals ("doctext".toLowerCase ()))
                return 3;
        }

        return 0;
    }

    /**
     * Waits for annotations to load.
     */
    public final void waitForAnnotationsToLoad ()
    {
        try {
            if (annLoadThread != null)
            {
                // The loader thread must not join itself, because that would block forever. Only
                // other threads wait.
                if (! Thread.currentThread ().equals (annLoadThread))
                {
                    if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_DECOMP))
                        jiLogManager.logText (parentId, docIsNewWindow + ": Waiting for annotations to load...");
                    annLoadThread.join ();
                    if (jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace (jiLogManager.TraceParameter.TRACE_DECOMP))
                        jiLogManager.logText (parentId, docIsNewWindow + ": Waited for annotations to load.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The references are cleared even if abort () throws. The thread is not joined, so a later
     * waitForAnnotationsToLoad returns without waiting.
     */
    private final void abortAnnotationLoadThread ()
    {
        try {
            if (annLoadThreadObject != null)
                annLoadThreadObject.abort ();
        } catch (Exception e) {
            e.printStackTrace ();
        }
        annLoadThreadObject = null;
        annLoadThread = null;
    }
}
