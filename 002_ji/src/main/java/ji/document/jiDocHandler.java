package ji.document;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.io.jiCacheObjectInterface;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Multi-page document handler
 */
public class jiDocHandler extends jiPanel implements jiStatusListener, jiPageListener, jiDisplayListener,
        jiClipListener, ActionListener, jiDispatchListener, jiNavigationListener {
    /**
     * Scaling type
     */
    public final static int SCALE_FTOH = 0;
    /**
     * Scaling type
     */
    public final static int SCALE_FTOW = 1;
    /**
     * Scaling type
     */
    public final static int SCALE_BEST_FIT = 2;
    /**
     * Zoom
     */
    public final static int SCALE_ZOOM = 3;
    /**
     * Rotation amount
     */
    public final static int ROTATION_0 = 0;
    /**
     * Rotation amount
     */
    public final static int ROTATION_90 = 90;
    /**
     * Rotation amount
     */
    public final static int ROTATION_180 = 180;
    /**
     * Rotation amount
     */
    public final static int ROTATION_270 = 270;
    /**
     * Atomic so it can be tested and set from more than one thread.
     */
    private final AtomicBoolean settingPage = new AtomicBoolean();
    
    public Object currentDoc;
    /**
     * Stream object holding currently open URL or file
     */
    public jiFileRead ras;

    public jiFilter fileFilter;
    /**
     * Used when opening stream
     */
    public jiFilter openingFilter;
    public jiFilter fileFilterThumbs;
    public jiNetCache netCache;
    public jiImageHandler printZone;
    public jiImageHandler separatorZone;
    /**
     * Used in print job
     */
    public boolean printVisibleOnly;
    /**
     * Used in print job
     */
    public boolean abortPrint;
    /**
     * All current pages of this document
     */
    public Object[] currentPages;
    /**
     * This is for separator pages
     */
    public Object[] separatorPages;
    private boolean released;
    
    private boolean abortPage;
    private boolean stop;
    private boolean wasInvisible = true;
    private boolean allowInitThumbs;
    private boolean thumbsInitialised;
    private Rectangle fullPageBounds = new Rectangle(0, 0, 0, 0);
    private int numPages;
    private int page;
    private Set<jiStatusListener> jiStatusListeners;
    private int minimumWidth = 30;
    private int minimumHeight = 30;
    final ji.image.api.jiImageHandler fullPage;
    /**
     * Starts at -1 until initGUI sets view mode 0.
     */
    private int viewMode = -1;
    private Set<jiPageListener> jiPageListeners;
    private Set<jiDisplayListener> jiDisplayListeners;
    private Set<jiClipListener> jiClipListeners;
    private boolean booRefreshMode;
    private boolean docLocked;
    /**
     * Starts at -1 until initGUI reads the full page scale.
     */
    private int lastScale = -1;
    private jiCacheFile fileCache;
    /**
     * Generating thumbs or full page image
     */
    private boolean generating;
    private boolean updateFP;
    /**
     * Closing down last document
     */
    private boolean closing;
    private boolean isApplet;

    private boolean opening;
    /**
     * Atomic because the resize loop reads it from its own thread.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    private boolean thumbsObjVisible = false;
    private boolean fullpageObjVisible;
    private boolean settingMode;
    /** This controls whether the generate option can be activated **/
    private boolean generateEnabled;
    private LocalDocumentSource localFile;
    /**
     * Static, so shared by every handler instance.
     */
    private static jiCacheObjectInterface<String, String> documents;
    private boolean registered;
    private boolean imported;
    private jiThread generateThread;
    private Generator genThread;
    private boolean docIsLocal;

    private boolean appStarted;
    private boolean setFullPage;
    private boolean doSplitBar;
    private boolean doThumbsToolPanel;
    private boolean doSearchToolPanel;
    jiDocument parent;

    jiPrintThreadJava2 printThreadJ2;

    private boolean wasClosed;

    private boolean printEnd;

    private boolean updatingDisplay;

    private Object thumbnails;
    private Object[] thumbnailPages;
    
    private LocalDocumentSource localFileThumbs;
    private Object docThumbnails;

    private String docLocalFileThumbs;

    private Object waitForPrintLock = new Object();
    jiThread printThread;
    boolean autoPrintRes;

    private boolean checkPrintMono;
    private boolean canPrintMono = true;
    private boolean booStates;
    private boolean usingPrintLibrary;

    int monoRed;
    int monoGreen;
    int monoBlue;
    /**
     * Defaults to 255, a fully opaque alpha.
     */
    int monoAlpha = 255;
    private boolean docBusy;
    private boolean printHeaderEnabled = true;
    private String printHeader;
    private String imageTooLargePrintHeader;
    private boolean printOriginalSize;
    private boolean emptyClipOnCloseDoc = true;
    private boolean emptyClipOnCloseDocPreference = true;
    private boolean appletStopped;
    private String annotationLabel;
    private boolean abortingAction;
    private int stopCount;
    public String parentId;
    public String documentParentId;

    /**
     * Static count shared by every handler instance.
     */
    private static int genThreadCount;

    private jiBoundsThread boundsThread;
    boolean showPrintStatus = true;

    private jiFileRead sepRas;
    private LocalDocumentSource localSepFile;
    private jiImageHeader sepHeader;
    private jiFilter sepFilter;
    private String strSepContent;
    private String strSepTimeType;
    private String strSepMimeType;
    private String strSepFullMimeType;
    boolean doneSeparator;
    private boolean thumbsPanelAdded;
    private boolean searchPanelAdded;
    private boolean splitBarAdded;
    private boolean splitBarVis;
    private boolean lastDisplaySelected;
    private boolean resetGenerateFPonUpdate;

    /**
     * Atomic because the resize loop polls it from its own thread while the drag sets it.
     */
    private AtomicBoolean splitResizing = new AtomicBoolean(false);

    /** This is the thread used to resize while mouse dragging **/
    private jiResizeThread resizeThread;
    private int splitWidth = -1;
    private int splitHeight = -1;
    private int MIN_SPLIT_WIDTH = 10;
    private int oldSplitWidth;
    private int oldSplitHeight;
    private jiPageEvent delayedPageEvent;
    private jiPrefs prefs;
    private jiDispatcher eventDispatcher;
    private boolean clipGetFailed;
    private boolean multipleFiles;
    private Dimension thumbSize;
    private String strPrintJobName;
    private jiThread redoThumbsPosThread;
    /**
     * Lock object used for page access.
     */
    final Object pagelock = new Object();
    int customNumPages;
    private boolean customDocumentSearch;
    boolean useCustomThumbs;
    private boolean clearThumbnails = true;
    private jiFilter origFilter;
    private jiFilter origThumbsFilter;
    private jiFilter origSepFilter;
    private jiImageHeader origHeader;
    private jiImageHeader origThumbsHeader;
    private jiImageHeader origSepHeader;
    boolean printingStickyNotesText = true;
    private boolean printingStickyNotes = true;

    private boolean[] loadedAndIsTIFCompatible;
    private String customParameters;
    private String saveError;
    /** The mime type of the document initially loaded****/
    String thumbsInitMimeType;
    Object thumbsDocument;
    Object thumbsThumbnails;
    Object[] thumbspages;
    Object[] ThumbsThumbnailPages;
    String thumbsFullMimeType;
    boolean thumbsLocal;
    /**
     * True if the document is being loaded as a display attachment.
     */
    boolean isDisplayAttachment;

    /**
     * Time of the last page count refresh
     */
    private long lastUpdate;

    public final static String BASE64 = "base64";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public jiDocHandler(boolean isApplet, jiDocument parent, String parentId, String documentParentId) {
	super(parentId);
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH1");
	}
	this.parent = parent;
	this.parentId = parentId;
	this.documentParentId = documentParentId;
	// parent must not be null: its preferences are read before anything else, and thumbnails
	// default to 120 x 120 when no size is stored.
	this.prefs = parent.getPrefs();
	this.thumbSize = prefs.getThumbsSize(new Dimension(120, 120));
	this.setAllowClearInside(false);

	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH2");
	}
	
	this.isApplet = isApplet;
	jbInit(parent);
	// The full page is created after jbInit and before initGUI, which registers this handler as
	// its listener.
	fullPage = new jiImageHandler(parent, this, parentId, false, false, false);
	fullPage.resetPage();
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH3");
	}
    }
    
    /**
     * <b> Summary: </b> Finish initialization that implies dependencies with other application classes
     */
    public void initGUI() {
	fullPage.initGUI();
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH11");
	}

	fullPage.addjiStatusListener(this);
	fullPage.addjiDisplayListener(this);
	fullPage.addjiClipListener(this);
	fullPage.addjiPageListener(this);
	fullPage.addActionListener(this);
	fullPage.setAllowNetAbort(true);
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb4");
	}
	// No layout manager, so child positions and sizes must be set by hand.
	this.setLayout(null);
	
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb41");
	}
	
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb5");
	}
	
	this.add(fullPage.asComponent());
	// The split bar is added and then hidden, so it exists for later view modes without showing
	// now.
	addSplitBar();
	setSplitBarVisible(false);
	addThumbsToolPanel();
	addSearchToolPanel();
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb6");
	}

	setViewMode(0);
	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	
	// Read last so it reflects the scale after view mode 0 has been applied.
	this.lastScale = fullPage.getScale();
    }

    /**
     * <b> Summary: </b> Set thumbnails array; does nothing here
     */
    public void setDocThumbsArray(Object[] thumbs, boolean refresh) {
    }

    public void setThumbsDocN(jiDocN thumbsDoc) {
    }

    /**
     * <b> Summary: </b> get the shutting down status of the document
     * 
     * @return boolean - true if document is shutting down or there is no parent, otherwise false
     */
    public final boolean isShuttingDown() {
	// A handler without a parent is treated as shutting down.
	if (parent != null) {
	    return parent.isShuttingDown();
	} else {
	    return true;
	}
    }
    
    /**
     * <b> Summary: </b> get the array of documents
     * 
     * @return Object[] - returns null in this implementation
     */
    public Object[] getDocArray() {
	return null;
    }

    /**
     * <b> Summary: </b> Sets if the main viewer has been started
     */
    public final void setAppStarted(boolean appStarted) {
	try {
	    this.appStarted = appStarted;
	} catch (Exception e) {
	    jiLogManager.handleException(this.parentId, e);
	}
    }

    /**
     * <b> Summary: </b> Initialize components
     */
    private final void jbInit(Object owner) {
	try {
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
		jiLogManager.logText(parentId, "jiDocH - jb1");
	    }
	    setAcceptFocus(false);
	    
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
		jiLogManager.logText(parentId, "jiDocH - jb3");
	    }
	    
	    try {
		// A cache failure here is only printed; initialisation continues.
		initializeCache(owner);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
		jiLogManager.logText(parentId, "jiDocH - jb7");
	    }
	    
	    // The dispatcher exists only when dispatch handling is enabled, so eventDispatcher may
	    // stay null.
	    if (jiUtil.isDispatchHandlerEnabled(parent)) {
		eventDispatcher = new jiDispatcher("jiDocHandlerEvents", parentId);
		eventDispatcher.addDispatchListener(this);
	    }
	    
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
		jiLogManager.logText(parentId, "jiDocH - jb8");
	    }
	} catch (Exception e) {
	    jiLogManager.handleException(parentId, e);
	}
    }
    
    /**
     * <b> Summary: </b> Shows the full page image once initialization is completed
     */
    public final void completeInitialisation() {
	fullPage.asComponent().setVisible(true);
    }

    /**
     * <b> Summary: </b> Show trial dialog
     * 
     * @exception Exception when dialog has exception
     */
    public final void showTrial() throws Exception {
	fullPage.showTrial();
    }

    /**
     * <b> Summary: </b> Updates the page count
     */
    public final void refreshPageCount(boolean fullRefresh, boolean pagesChanged, boolean keepPosition) {
	fullPage.refreshPageCount(fullRefresh, keepPosition);
	showPageStatus();
	// remember when the page count was last refreshed
	lastUpdate = System.currentTimeMillis();
    }

    /**
     * <b> Summary: </b> Updates a page and its corresponding thumbnail
     */
    public final void updatePage(int pageIndex, int newPage) {
	fullPage.updatePage(pageIndex, newPage);
	// The thumbnail is refreshed after the full page so it shows the updated page.
	updateThumbnail(pageIndex, true);
    }

    /**
     * <b> Summary: </b> Clear files from jiNetCache if
     * jiDocumentConfig.EMPTY_ON_CLOSE set
     */
    public final void clearNetCache() {
	// Files stay in the net cache unless empty-on-close is set.
	if (this.parent.isSet(jiDocumentConfig.EMPTY_ON_CLOSE)) {
	    this.clearNetCacheNow();
	}
    }

    /**
     * <b> Summary: </b> Clear all files from this document in jiNetCache
     */
    final void clearNetCacheNow() {
	try {
	    // The net cache is created on demand and reports status back to this handler.
	    if (this.netCache == null) {
		this.netCache = new jiNetCache(parentId);
		this.netCache.addjiStatusListener(this);
	    }
	    netCache.removeFiles(this.parent.isNewWindow(), this, parentId);
	} catch (Exception e) {
	    jiLogManager.handleException(this.parentId, e);
	}
    }

    /**
     * <b> Summary: </b> Open this document
     * 
     * @param document
     *            jiDocument
     * @exception Exception
     *                when opening threw error
     */
    final void open(Object currentDoc, String docPath, String docType, int page, Object[] currentPages,
            Object thumbnails, Object[] thumbnailPages, jiDocument document, boolean docIsLocal, int scale,
            boolean generate) throws Exception {
	// A busy handler ignores the request silently; nothing is opened and the caller is not told.
	if (this.docBusy) {
	    return;
	}
	this.wasClosed = false;
	// Generation is enabled on both this handler and the full page before the new document opens,
	// so opening can start generating at once.
	setGenerateEnabled(true);
	fullPage.setGenerateEnabled(true);
	// The cache is set up for the target document before its contents are opened.
	this.initializeCache(document);
	this.openNewDocument(currentDoc, docPath, docType, page, currentPages, thumbnails, thumbnailPages, document,
	        docIsLocal, scale, generate);
	document.reEvaluateAdjusters();
	booRefreshMode = true;
	this.showPageStatus();
    }
    
    /**
     * <b> Summary: </b> Request focus for our fullpage
     */
    @Override
    public void requestFocus() {
	try {
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FOCUS)) {
		jiLogManager.logText(parentId, "Fullpage: request focus");
	    }
	    jiUtil2.requestFocus(this.fullPage.asComponent());
	} catch (Exception e) {
	    jiLogManager.handleException(this.parentId, e);
	}
    }

    /**
     * <b> Summary: </b> Return document object
     * 
     * @return currentDoc object
     */
    public final Object getDocument() {
	return currentDoc;
    }

    /**
     * <b> Summary: </b> Determines if Find is supported for the current document
     * 
     * @return boolean isDocumentSearchable
     */
    public final boolean isDocumentSearchable() {
	if (parent.isAllowFind()) {
	    try {
		boolean found = false;
		jiFilter fullPageFileFilter = getFullPageFileFilter();
		if (fullPageFileFilter != null) {
		    found = fullPageFileFilter.supportsFind();
		}
		if (!found) {
		    // The filter's own Find support takes priority; custom pages count only when the
		    // server does the search and local search is not forced.
		    if (isUsingCustomPages()) {
			found = customDocumentSearch && !parent.isSet(jiDocumentConfig.FORCE_LOCAL_SEARCH);
		    }
		}
		return found;
	    } catch (Exception e) {
		jiLogManager.handleException(parentId, e);
		return false;
	    }
	} else {
	    return false;
	}
    }

    /**
     * <b> Summary: </b> Determines if document should be searched on server
     * 
     * @return boolean - true if searched on server
     */
    public final boolean isDocumentSearchableOnServer() {
	// Without a parent the force-local setting cannot be checked, so only the custom page state
	// decides.
	boolean searchable = this.isUsingCustomPages() && customDocumentSearch;
	if (this.parent != null) {
	    searchable = searchable && !parent.isSet(jiDocumentConfig.FORCE_LOCAL_SEARCH);
	}
	return searchable;
    }

    /**
     * <b> Summary: </b> Return the currentPages array
     */
    public final Object[] getPages() {
	return currentPages;
    }

    /**
     * <b> Summary: </b> return custom page status
     * 
     * @return boolean - true if document uses custom pages
     */
    public final boolean isUsingCustomPages() {
	// A custom page count of zero or less means the document uses normal pages.
	return (customNumPages > 0);
    }

    /**
     * <b> Summary: </b> Returns the URL used to search the document on the server
     * 
     * @param criteria
     *            jiSearchingCriteria
     * @return URL
     */
    public final URL getServerSearchURL(jiSearchingCriteria criteria, boolean force) {
	return fullPage.getServerSearchURL(criteria, force);
    }

    /**
     * <b> Summary: </b> Gets a custom page
     * 
     * @param pageNumber
     *            int page number
     * @return Object - the custom page
     */
    public final Object getCustomPage(int pageNumber, boolean force) {
	return fullPage.getCustomPage(pageNumber, force);
    }

    /**
     * <b> Summary: </b> Get the URL of the page
     * 
     * @param pageIndex
     *            int full page index (i.e. 0 for page 1)
     */
    public String getPageURL0Based(int pageIndex) {
	try {
	    if (isUsingCustomPages()) {
		// Custom pages are numbered from 1, so index 0 asks for page 1.
		Object customPage = getCustomPage(pageIndex + 1, false);
		if (customPage == null) {
		    customPage = "Unknown";
		}
		// With no currentDoc the fallbacks below give the text "null" rather than a null
		// reference.
		return "" + customPage;
	    } else if (currentPages != null) {
		// Out-of-range indexes are only logged when exception tracing is on; the lookup below
		// handles them either way.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)
			&& (pageIndex < 0 || pageIndex + 1 > currentPages.length)) {
		    jiLogManager.logText(parentId, "Error: PageURL for Page: " + (pageIndex + 1) + ", max: "
			    + (currentPages.length));
		}
		// pageIndex is 0-based here, so with 3 pages an index of 3 or more falls back to the
		// document itself. A negative index throws, is caught below and gives "Unknown".
		if ((pageIndex) < (currentPages.length)) {
		    return "" + currentPages[pageIndex];
		} else {
		    return "" + currentDoc;
		}
	    } else {
		return "" + currentDoc;
	    }
	} catch (Exception e) {
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)) {
		jiLogManager.logText(parentId, "Exception: PageURL(" + pageIndex + "): " + e.getMessage());
	    }
	    jiLogManager.handleException(parentId, e);
	    return "Unknown";
	}
    }

    public final String getAttachmentId(int pageIndex) {
	String url = getPageURL0Based(pageIndex);
	// Reads the "attach" parameter from the page URL; when the URL cannot be found this is looked
	// up on "Unknown".
	String attachment = jiURLParameterUtil.getParameter(url, "attach");
	return attachment;
    }

    public final Object getThumbnails() {
	return thumbnails;
    }

    public final Object[] getThumbnailPages() {
	return thumbnailPages;
    }

    /**
     * <b> Summary: </b> Import image
     */
    public final void importImage(Image image, Object document) throws Exception {
	this.initializeCache(document);
	// An imported image opens as a single local page starting at page 1, with scale 0 and no
	// generation.
	this.openNewDocument(
	    image,
	    null,
	    null,
	    1,
	    null,
	    null,
	    null,
	    null,
	    true,
	    0,
	    false
	);
	this.booRefreshMode = true;
	// Reapplies the current view mode so the imported image is laid out like the previous
	// document.
	setViewMode(this.viewMode);
	this.showPageStatus();
	this.imported = true;
    }
    
    /**
     * <b> Summary: </b> Starts aborting network cache activity
     */
    public void abortNetCacheStart() {
	try {
	    // Marks the abort as started so abortNetCacheEnd only ends a net cache abort that was
	    // begun.
	    abortingAction = true;
	    // Each step has its own handler so a net cache failure does not stop the full page abort.
	    try {
		if (netCache != null) {
		    netCache.abortStart();
		}
	    } catch (Exception e) {
		jiLogManager.handleException(parentId, e);
	    }
	    try {
		fullPage.abortNetCacheStart();
	    } catch (Exception e) {
		jiLogManager.handleException(parentId, e);
	    }
	} catch (Exception e) {
	    jiLogManager.handleException(parentId, e);
	}
    }

    public void abortNetCacheEnd() {
	try {
	    if (abortingAction && (netCache != null)) {
		netCache.abortEnd();
	    }
	    // Cleared before the full page call so a failure there cannot leave the flag set.
	    abortingAction = false;
	    try {
		fullPage.abortNetCacheEnd();
	    } catch (Exception e) {
		jiLogManager.handleException(parentId, e);
	    }
	} catch (Exception e) {
	    jiLogManager.handleException(parentId, e);
	}
    }

    public final void waitUntilNotBusy() {
	try {
	    fullPage.waitUntilNotBusy();
	} catch (Exception e) {
	    jiLogManager.handleException(parentId, e);
	}
    }

    /**
     * <b> Summary: </b> Wait for rendering to end
     */
    public final void waitForRender() {
	try {
	    fullPage.waitForRenderEnd();
	    // The extra wait for image rendering happens only with the JavaScript test API setting.
	    if (jiConfig.isSet(jiConfig.JAVASCRIPT_TEST_API, parentId)) {
		fullPage.waitForImageRender();
	    }
	} catch (Exception e) {
	    jiLogManager.handleException(parentId, e);
	}
    }

    /**
     * <b>Summary:</b> Close this document
     */
    public final void close(jiDocument document) {
	// Same as close(document, true).
	this.close(document, true);
    }
    
    /**
     * <b> Summary: </b> Always false here
     */
    public final boolean isDisplayDocsInThumbs() {
	return false;
    }

    /**
     * <b> Summary: </b> Closes sticky note dialogs
     */
    public final void closeStickyNoteDialogs() {
	this.fullPage.closeStickyNoteDialogs();
    }

    /**
     * <b> Summary: </b> Cancel dialog box if it exists
     * 
     * @param bOK
     *            boolean
     */
    public final void cancelDialog(boolean bOK) {
	fullPage.cancelDialog(bOK);
    }
    
    class jiResizeThread implements Runnable {
	private AtomicBoolean running = new AtomicBoolean(false);
	@Override
	public void run() {
	    // Only one resize loop runs at a time: a second call while one is active returns at once
	    // without doing anything.
	    if(running.compareAndSet(false, true)) {
		try {
		    try {
			resizeSplitStart();
			// The loop stops as soon as the split drag ends, the document starts closing or is no
			// longer opened; each pass waits briefly before resizing again.
			while (splitResizing.get() && !closing && isOpened()) {
			    jiBaseUtil.sleep(35, 130, parentId); // wait a bit
			    resizeSplitNow();
			}
		    } catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		    } finally {
			// resizeSplitEnd always runs after resizeSplitStart, even when a resize pass throws.
			resizeSplitEnd();
		    }
		} finally {
		    // The running flag is released in an outer finally so that a failure in resizeSplitEnd
		    // still lets the next run start.
		    running.set(false);
		}
	    }
	}
	public boolean isRunning() {
	    return running.get();
	}
    }

    /**
     * A generator can be asked to run again with doRepeat or to stop with finish.
     */
    private static interface Generator extends Runnable {
	void doRepeat();
	void finish();
    }

    class jiBoundsThread implements Runnable {
	boolean repeat = false;

	public void doRepeat() {
	    this.repeat = true;
	}

	@Override
	public void run() {
	    try {
		// repeat is set before the loop so the first pass always runs; a doRepeat call during a
		// pass causes one more pass, and stop ends the loop after the current pass.
		repeat = true;
		while (repeat && !stop) {
		    repeat = false;
		    setPositions();
		    setGenerateEnabled(true);
		    generate();
		}
	    } catch (Exception e) {
		jiLogManager.handleException(parentId, e);
	    } finally {
		// Clears the field when the loop ends, whether normally or through an exception.
		boundsThread = null;
	    }
	}
    }

}
