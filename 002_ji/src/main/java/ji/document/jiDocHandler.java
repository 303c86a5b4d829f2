/*
 * Wraps one full-page image handler (fullPage) in a panel and manages the life of a single
 * document shown in it: open, page navigation, close, save and print. The open path fetches the
 * source into a local file through the net cache, detects a filter and header, and hands both to
 * fullPage. Most view, annotation and transform calls simply delegate to fullPage, while this
 * class adds the busy, opening, opened and closing checks and schedules redraws on a background
 * generator thread. Events from fullPage come in through the listener interfaces and go out to
 * this handler's own listeners, either directly or through an optional jiDispatcher queue. Call
 * order matters: construct, then initGUI, then open or importImage; close clears the per-document
 * state and releaseResources detaches everything. A static usage count of open sources is shared
 * by every handler, so separator files are only cleared when no handler still holds the same
 * source.
 */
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
import java.awt.Point;
import ji.res.jiMsg;
import ji.util.CommonUtil;
import ji.v1event.jiDisplayEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.image.MergeScale;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.util.jiUtilSimple;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import ji.image.ImageOutputStreamGetter;
import ji.v1event.jiJavaScriptFirer;
import java.io.IOException;
import java.util.EventObject;
import java.util.HashSet;
import ji.conversation.control.jiInputRequiredException;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.net.jiServerException;
import ji.util.jiMimeTypes;
import ji.util.jiResourceLocationUtils;
import ji.util.jiServerConnection;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiStatusEvent;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiExtensionUtil;
import java.net.MalformedURLException;
import ji.awt.jiThreadFactory;
import java.io.FileNotFoundException;
import ji.document.datasource.ImageLocalDocumentSource;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterImport;
import ji.filter.jiWorksheetFilter;
import ji.io.jiCacheObject;
import ji.io.jiFileFormatException;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItemDefaults;
import ji.filter.jiFilterTransformedFile;
import ji.font.jiFontListItem;
import ji.util.jiURLFragmentUtil;
import ji.v1event.jiClientBurnerListener;
import java.util.Collections;
import ji.annotate.jiAnnotationParser;
import ji.awt.jiKeyEnumeration;
import ji.v1event.jiClipEvent;
import ji.v1event.jiDispatchEvent;
import ji.clip.jiJ2Clipboard;
import ji.image.jiPrintThread12;
import ji.res.jiVersionText;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import ji.io.jiIOUtil;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiNavigationEvent;
import valritor.res.jiMsgConstants;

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
     * Raised for the whole of setPageAction and used as the monitor that waitForSettingPage waits
     * on; the finally block in setPageAction lowers it and calls notifyAll to wake waiters.
     */
    private final AtomicBoolean settingPage = new AtomicBoolean();
    
    /**
     * Source the open document came from: a URL, a String, a LocalDocumentSource or an Image. Null
     * means no document is open, which raiseNotOpen turns into an exception and generateNow treats
     * as nothing to do.
     */
    public Object currentDoc;
    /**
     * Stream object holding currently open URL or file
     */
    public jiFileRead ras;

    /**
     * Filter found for the open document in openNewDocument. closeFilter aborts and closes it, and
     * saveTifAnnotations and canSaveAnnotationsInFilter read it.
     */
    public jiFilter fileFilter;
    /**
     * Used when opening stream
     */
    public jiFilter openingFilter;
    public jiFilter fileFilterThumbs;
    /**
     * Created lazily by initNetCache, clearNetCacheNow or getNetCache, with this handler
     * registered as its status listener. Document, attachment and separator files are all fetched
     * through it.
     */
    public jiNetCache netCache;
    /**
     * Handler that carries out the current print: fullPage itself when only the visible area is
     * printed, otherwise a hidden handler built in printAction. printEnded sets it back to null.
     */
    public jiImageHandler printZone;
    /**
     * Hidden handler for separator pages. printAction creates it only when separatorPages is set,
     * and closeSeparatorZone tears it down.
     */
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
    /**
     * Guards releaseResources so that the listener and handler teardown runs only once.
     */
    private boolean released;
    
    /**
     * Cleared at the start of each setPageAction and tested before each costly step there.
     */
    private boolean abortPage;
    /**
     * Set through setStopping; jiBoundsThread stops looping when it is true.
     */
    private boolean stop;
    private boolean wasInvisible = true;
    /**
     * Set once openNewDocument has stored the thumbnail inputs in the thumbs* fields. While
     * thumbsInitialised is still false, setViewMode then calls initThumbsNow for any mode other
     * than full page.
     */
    private boolean allowInitThumbs;
    private boolean thumbsInitialised;
    private Rectangle fullPageBounds = new Rectangle(0, 0, 0, 0);
    /**
     * Page count recorded at open time. getNumPages does not read it; it asks fullPage or returns
     * customNumPages.
     */
    private int numPages;
    /**
     * One-based current page as last set by this class. getPage returns it only when
     * fullPage.getPage throws.
     */
    private int page;
    private Set<jiStatusListener> jiStatusListeners;
    private int minimumWidth = 30;
    private int minimumHeight = 30;
    /**
     * The single image handler that loads, renders and transforms pages. The constructor creates
     * it, and initGUI adds it as a child component and registers this handler as its listener.
     */
    final ji.image.api.jiImageHandler fullPage;
    /**
     * One of the jiDocument view-mode constants. It is -1 until initGUI sets FULLPAGE, so the
     * first setViewMode call always runs its full body.
     */
    private int viewMode = -1;
    private Set<jiPageListener> jiPageListeners;
    private Set<jiDisplayListener> jiDisplayListeners;
    private Set<jiClipListener> jiClipListeners;
    /**
     * Makes the next setViewMode run even when the mode has not changed. open and importImage set
     * it, and setViewMode clears it only after the switch succeeds.
     */
    private boolean booRefreshMode;
    private boolean docLocked;
    /**
     * Last fit scale (SCALE_FTOH, SCALE_FTOW or SCALE_BEST_FIT) used when a page is loaded. The
     * value -1 means none is remembered: setPageAction and resetScale treat it as 0, and zoom100
     * sets it back to -1.
     */
    private int lastScale = -1;
    /**
     * Temporary-file cache, fetched on first use by initializeCache. saveDocument takes its temp
     * file names from it.
     */
    private jiCacheFile fileCache;
    /**
     * Generating thumbs or full page image
     */
    private boolean generating;
    /**
     * Marks the full page as stale while it is not shown. generateNow sets it in the
     * thumbnail-only and two-page modes, and the display events clear it.
     */
    private boolean updateFP;
    /**
     * Closing down last document
     */
    private boolean closing;
    private boolean isApplet;

    /**
     * True while openNewDocument runs. close waits on it when asked to, and a second open spins
     * until it drops.
     */
    private boolean opening;
    /**
     * Whether a document is fully open. It becomes true near the end of openNewDocument and false
     * in the finally of close. It is atomic so the resize and generator threads see updates.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    private boolean thumbsObjVisible = false;
    private boolean fullpageObjVisible;
    private boolean settingMode;
    /** This controls whether the generate option can be activated **/
    private boolean generateEnabled = false;
    /**
     * Local copy of the open document's bytes, as returned by the net cache or by the open-error
     * fallback. ras reads from it.
     */
    private LocalDocumentSource localFile;
    /**
     * One cache shared by all handlers, keyed by the original source string. It counts how many
     * handlers currently have that source registered.
     */
    private static jiCacheObjectInterface<String, String> documents;
    /**
     * Whether this handler holds one usage count in documents, so that register and unregister
     * each change the count at most once per open.
     */
    private boolean registered;
    /**
     * Set by importImage. saveDocument returns null straight away while it is set.
     */
    private boolean imported;
    /**
     * Thread currently running genThread. generate starts a new thread only when this one is
     * missing or has ended.
     */
    private jiThread generateThread;
    /**
     * Created once by the first generate call and then reused. close calls finish on it, and a
     * later doRepeat revives it.
     */
    private Generator genThread;
    private boolean docIsLocal;

    /**
     * Until setAppStarted(true) is called, generateFullPage and generateAfterTransform do nothing.
     */
    private boolean appStarted;
    /**
     * Set when fullPage still has to be moved to page. generateFullPageAction acts on it and
     * clears it.
     */
    private boolean setFullPage = false;
    private boolean doSplitBar;
    private boolean doThumbsToolPanel;
    private boolean doSearchToolPanel;
    /**
     * Owning document. releaseResources clears it, after which any method that dereferences parent
     * cannot be used.
     */
    jiDocument parent;

    jiPrintThreadJava2 printThreadJ2;

    /**
     * Set when close runs on a document that is open or opening. openNewDocument resets it at the
     * start and checks it after the fetch, so a close that happens in between stops the open.
     */
    private boolean wasClosed;

    private boolean printEnd;

    private boolean updatingDisplay;

    private Object thumbnails;
    private Object[] thumbnailPages;
    
    private LocalDocumentSource localFileThumbs;
    private Object docThumbnails;

    private String docLocalFileThumbs;

    /**
     * Private monitor for waitForPrint. abortPrinting does not take it, so it can run while
     * another thread waits.
     */
    private Object waitForPrintLock = new Object();
    /**
     * Thread running the last asynchronous print job; isPrinting and waitForPrint poll it.
     */
    jiThread printThread;
    /**
     * Set true by checkPrintLibrary and passed on to the separator zone.
     */
    boolean autoPrintRes;

    private boolean checkPrintMono;
    private boolean canPrintMono = true;
    private boolean booStates;
    private boolean usingPrintLibrary;

    int monoRed;
    int monoGreen;
    int monoBlue;
    int monoAlpha = 255;
    /**
     * True while printAction runs. Most entry points that change state return early while it is
     * set, and the print callers clear it in their finally blocks.
     */
    private boolean docBusy;
    private boolean printHeaderEnabled = true;
    private String printHeader;
    private String imageTooLargePrintHeader;
    private boolean printOriginalSize;
    /**
     * The clipboard is emptied on close only when both this flag and emptyClipOnCloseDocPreference
     * are true.
     */
    private boolean emptyClipOnCloseDoc = true;
    private boolean emptyClipOnCloseDocPreference = true;
    /**
     * Once set, full-page generation, status relay and thumbnail rework return at once. close then
     * also chooses between cancelling and waiting for a print according to
     * PRINTING_CANCEL_ON_CLOSE_BROWSER.
     */
    private boolean appletStopped;
    /**
     * Annotation label passed to fullPage.setDocument on the next open, where it also picks the
     * start page. clearAnnotationLabel drops it.
     */
    private String annotationLabel;
    /**
     * True between abortNetCacheStart and abortNetCacheEnd. setPageAction and displayUpdate skip
     * their work while it is set.
     */
    private boolean abortingAction;
    private int stopCount;
    public String parentId;
    public String documentParentId;

    private static int genThreadCount;

    /**
     * The running jiBoundsThread, or null. The thread sets it back to null when its loop ends, so
     * startBoundsThread then creates a new one.
     */
    private jiBoundsThread boundsThread;
    boolean showPrintStatus = true;

    /**
     * The separator fields that follow describe the first separator page and are filled by
     * initialiseSeparatorZone.
     */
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
     * True while a split resize is in progress. Display event id 43 sets it, id 44 clears it, and
     * jiResizeThread loops while it holds.
     */
    private AtomicBoolean splitResizing = new AtomicBoolean(false);

    /** This is the thread used to resize while mouse dragging **/
    private jiResizeThread resizeThread = null;
    private int splitWidth = -1;
    private int splitHeight = -1;
    /**
     * Default for both dimensions in getDefaultSplitWidths when no preference is stored.
     */
    private int MIN_SPLIT_WIDTH = 10;
    private int oldSplitWidth;
    private int oldSplitHeight;
    /**
     * Page event with id 7 that is held back. The next display event 8 or view-mode change applies
     * it, and close and every fired page change clear it.
     */
    private jiPageEvent delayedPageEvent;
    /**
     * Preferences taken from the parent. They supply the thumbnail size and the split widths, and
     * releaseResources releases them.
     */
    private jiPrefs prefs;
    /**
     * Created only when the dispatch handler is enabled for the parent. Events queued here come
     * back through dispatchEvent.
     */
    private jiDispatcher eventDispatcher;
    private boolean clipGetFailed;
    private boolean multipleFiles;
    /**
     * Thumbnail size from the preferences, 120x120 by default. It is passed to filter detection.
     */
    private Dimension thumbSize;
    private String strPrintJobName;
    private jiThread redoThumbsPosThread;
    /**
     * Makes setPage calls run one at a time while a cache file (ras) is open.
     */
    final Object pagelock = new Object();
    /**
     * Page count sent by the server in the pagecount custom parameter. A value above zero means
     * custom pages are in use; setUseCustomPageCount may store -1, which counts as not in use.
     */
    int customNumPages;
    /**
     * Taken from the server's searchable custom parameter. It counts only together with custom
     * pages.
     */
    private boolean customDocumentSearch;
    boolean useCustomThumbs;
    private boolean clearThumbnails = true;
    /**
     * The filters and headers created at open time for the document, its thumbnails and its
     * separator. They are kept so freeOrigFilters can close them and isOriginalHeader can
     * recognise them.
     */
    private jiFilter origFilter;
    private jiFilter origThumbsFilter;
    private jiFilter origSepFilter;
    private jiImageHeader origHeader;
    private jiImageHeader origThumbsHeader;
    private jiImageHeader origSepHeader;
    boolean printingStickyNotesText = true;
    private boolean printingStickyNotes = true;

    /**
     * One flag per page of a multi-file document, recording whether the filter that loaded that
     * page can save annotations. It stays null for a single-source document.
     */
    private boolean[] loadedAndIsTIFCompatible;
    private String customParameters;
    private String saveError;
    /** The mime type of the document initially loaded****/
    String thumbsInitMimeType;
    /**
     * Inputs stored by openNewDocument for building thumbnails later, read by initThumbsNow.
     */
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

    /**
     * The one encoding under which grabImage writes data.
     */
    public final static String BASE64 = "base64";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The viewer id of this handler. */
    public String getParentId() {
        return parentId;
    }

    /**
     * Order matters here: jbInit sets up the cache and the dispatcher before fullPage is built,
     * and fullPage is only attached and wired to this handler later, in initGUI.
     */
    public jiDocHandler(boolean isApplet, jiDocument parent, String parentId, String documentParentId) {
	super(parentId);
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH1");
	}
	this.parent = parent;
	this.parentId = parentId;
	this.documentParentId = documentParentId;
	// prefs must be set before the thumbnail size is read on the next line.
	this.prefs = parent.getPrefs();
	this.thumbSize = prefs.getThumbsSize(new Dimension(120, 120));
	this.setAllowClearInside(false);

	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH2");
	}
	
	this.isApplet = isApplet;
	jbInit(parent);
	// All three boolean flags are false for the display handler, whereas the hidden print and
	// separator handlers built in printAction pass true as the first flag.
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

	// Without these registrations no event from fullPage would reach this handler's listeners or
	// its dispatcher queue.
	fullPage.addjiStatusListener(this);
	fullPage.addjiDisplayListener(this);
	fullPage.addjiClipListener(this);
	fullPage.addjiPageListener(this);
	fullPage.addActionListener(this);
	fullPage.setAllowNetAbort(true);
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb4");
	}
	// With a null layout, children keep the positions they are given instead of being arranged by
	// a layout manager.
	this.setLayout(null);
	
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb41");
	}
	
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb5");
	}
	
	this.add(fullPage.asComponent());
	addSplitBar();
	setSplitBarVisible(false);
	addThumbsToolPanel();
	addSearchToolPanel();
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
	    jiLogManager.logText(parentId, "jiDocH - jb6");
	}

	// viewMode is still -1 at this point, so this call always runs the full mode switch and makes
	// fullPage visible.
	setViewMode(jiDocument.FULLPAGE);
	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	
	// Seeds the remembered scale from fullPage's starting scale.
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
	// A handler with no parent, for example after releaseResources, counts as shutting down, which
	// also ends the generator thread's loop.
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
	    // Until this is true, generateFullPage, generateFullPageAction and generateAfterTransform
	    // all do nothing.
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
	    // The panel itself takes no focus; requestFocus passes focus on to fullPage instead.
	    setAcceptFocus(false);
	    
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
		jiLogManager.logText(parentId, "jiDocH - jb3");
	    }
	    
	    try {
		// A cache failure is printed and ignored here, because saveDocument and the open paths
		// call initializeCache again before they need it.
		initializeCache(owner);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    
	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
		jiLogManager.logText(parentId, "jiDocH - jb7");
	    }
	    
	    // The dispatcher exists only when the parent enables it. Every fire path checks the same
	    // setting and falls back to direct delivery when it is off.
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
	// fullRefresh and keepPosition are passed to fullPage. The page status is then redrawn and the
	// refresh time stored in lastUpdate.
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
	// The thumbnail for the same index is refreshed right after the page itself.
	updateThumbnail(pageIndex, true);
    }

    /**
     * <b> Summary: </b> Clear files from jiNetCache if
     * jiDocumentConfig.EMPTY_ON_CLOSE set
     */
    public final void clearNetCache() {
	if (this.parent.isSet(jiDocumentConfig.EMPTY_ON_CLOSE)) {
	    // Only runs when EMPTY_ON_CLOSE is configured; clearNetCacheNow skips this check.
	    this.clearNetCacheNow();
	}
    }

    /**
     * <b> Summary: </b> Clear all files from this document in jiNetCache
     */
    final void clearNetCacheNow() {
	try {
	    // The net cache is created on demand, so clearing also works before any document has been
	    // opened through this handler.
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
	// Ignored while a print holds docBusy.
	if (this.docBusy) {
	    return;
	}
	// Reset so that a close recorded before this open does not cut the new open short.
	this.wasClosed = false;
	setGenerateEnabled(true);
	fullPage.setGenerateEnabled(true);
	// Makes sure the temp-file cache exists before openNewDocument may need it.
	this.initializeCache(document);
	this.openNewDocument(currentDoc, docPath, docType, page, currentPages, thumbnails, thumbnailPages, document,
	        docIsLocal, scale, generate);
	document.reEvaluateAdjusters();
	// Forces the next setViewMode call to refresh even if the mode stays the same.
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
	    // Focus goes to the image component rather than to this panel, which does not accept
	    // focus.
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
	// Search is only possible when the parent allows find. The full-page filter's own support is
	// tried first; for server-supplied custom pages the server's searchable flag decides, unless
	// FORCE_LOCAL_SEARCH is set.
	if (parent.isAllowFind()) {
	    try {
		boolean found = false;
		jiFilter fullPageFileFilter = getFullPageFileFilter();
		if (fullPageFileFilter != null) {
		    found = fullPageFileFilter.supportsFind();
		}
		if (!found) {
		    if (isUsingCustomPages()) {
			found = customDocumentSearch && !parent.isSet(jiDocumentConfig.FORCE_LOCAL_SEARCH);
		    }
		}
		return found;
	    } catch (Exception e) {
		jiLogManager.handleException(parentId, e);
		// Any failure while checking means the document is treated as not searchable.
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
	// Without a parent the FORCE_LOCAL_SEARCH check is skipped and only the custom-page flags
	// count.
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
	// customNumPages may be -1 after setUseCustomPageCount, and that also counts as not using
	// custom pages.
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
	// Returns a string for the zero-based page: the server's custom page looked up one-based
	// ("Unknown" when absent), the matching currentPages entry, or the whole document source when
	// the index is past the end or there is no page array. For example, with three page URLs index
	// 1 gives the second entry and index 3 falls back to currentDoc.
	try {
	    if (isUsingCustomPages()) {
		Object customPage = getCustomPage(pageIndex + 1, false);
		if (customPage == null) {
		    customPage = "Unknown";
		}
		return "" + customPage;
	    } else if (currentPages != null) {
		// Out-of-range indexes are only logged when exception tracing is on. A negative index then
		// throws on the array access and is caught below, giving "Unknown".
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)
			&& (pageIndex < 0 || pageIndex + 1 > currentPages.length)) {
		    jiLogManager.logText(parentId, "Error: PageURL for Page: " + (pageIndex + 1) + ", max: "
			    + (currentPages.length));
		}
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
	// Reads the attach query parameter from the page string that getPageURL0Based returns.
	String url = getPageURL0Based(pageIndex);
	return jiURLParameterUtil.getParameter(url, "attach");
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
	// Opens an in-memory image as a one-page local document. openNewDocument gives it an
	// ImageLocalDocumentSource as its file and jiFilterImport as its filter.
	this.initializeCache(document);
	// Arguments in order: the image, no name, no page request, page 1, no page or thumbnail
	// arrays, no jiDocument, local, start parameter 0, and no open-error mode.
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
	// Re-applies the current view mode; booRefreshMode was just set, so the switch runs even
	// though the mode has not changed.
	setViewMode(this.viewMode);
	this.showPageStatus();
	// Marks the document as imported, so saveDocument refuses to save it.
	this.imported = true;
    }
    
    /**
     * <b> Summary: </b> Starts aborting network cache activity
     */
    public void abortNetCacheStart() {
	// Starts an abort on both this handler's net cache and fullPage's. Each step has its own try,
	// so a failure in one does not skip the other. abortingAction stays true until
	// abortNetCacheEnd, which pauses setPageAction and displayUpdate.
	try {
	    abortingAction = true;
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
	    // abortEnd is only sent when an abort was started here, so it stays paired with
	    // abortStart.
	    if (abortingAction && (netCache != null)) {
		netCache.abortEnd();
	    }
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
	    // When JAVASCRIPT_TEST_API is set, it also waits until the image itself has been rendered.
	    fullPage.waitForRenderEnd();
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
	// This form waits for any open in progress before closing.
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
    
    /**
     * Keeps refreshing the visible zones while a split resize is in progress. setPositionsInThread
     * reuses one instance of it.
     */
    class jiResizeThread implements Runnable {
	private AtomicBoolean running = new AtomicBoolean(false);
	@Override
        public void run() {
            // Lets only one run loop execute at a time; a second start returns at once.
            if (!running.compareAndSet(false, true)) {
                return;
            }

            try {
                try {
                    // Rendering is switched off for the resize and switched back on by
                    // resizeSplitEnd in the finally, so an exception in the loop cannot leave
                    // rendering off.
                    resizeSplitStart();

                    // The loop ends when the resize stops (event 44), a close begins, or the
                    // document is no longer open.
                    while (splitResizing.get() && !closing && isOpened()) {
                        jiBaseUtil.sleep(0x23, 130, parentId);

                        resizeSplitNow();
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                } finally {
                    resizeSplitEnd();
                }
            } finally {
                // Cleared in the outer finally so the next setPositionsInThread call can start the
                // runnable again.
                running.set(false);
            }
        }
	public boolean isRunning() {
	    return running.get();
	}
    }

    /**
     * Contract for the page generator that runs on a background thread: doRepeat asks for one more
     * generation and finish ends its loop.
     */
    private static interface Generator extends Runnable {
	public void doRepeat();
	public void finish();
    }

    /**
     * Lays out and redraws after a bounds change. A doRepeat call while it runs makes it loop once
     * more instead of starting a second thread.
     */
    class jiBoundsThread implements Runnable {
	boolean repeat = false;

	public void doRepeat() {
	    this.repeat = true;
	}

	@Override
        public void run() {
            try {
                // Set here so the first pass always runs; a doRepeat during setPositions or
                // generate sets it again, and one more pass follows.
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
                // Cleared on exit, so the next startBoundsThread creates a new thread instead of
                // calling doRepeat on a dead one.
                boundsThread = null;
            }
        }
    }


    /**
     * Closes the open document. It stops or waits for printing, aborts network reads and
     * rendering, closes the filter, the cache file and fullPage, releases the document
     * registration, and resets every per-document field in finally. With waitOpening false it does
     * not wait for an open in progress, which openNewDocument relies on when it calls close from
     * inside the open.
     */
    public final void close(jiDocument document, boolean waitOpening) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 1a..." );
        // With ACCURATE_PAGE_COUNT_SUPPORT, a busy document is aborted first and only left alone
        // if it is still busy afterwards; without it, any busy state cancels the close.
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
            // Stops the resize thread's loop before teardown starts.
            splitResizing.set(false);
            // If opening or opened, we were closed - even if we do not close gracefully.
            if (opening || isOpened()) {
                wasClosed = true;
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 2..." );
            // Wait until opening of the document completes.
            if (waitOpening && opening) {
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
            // From here on, other closes and new opens wait; the finally block resets it.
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
                // When the parent document is itself closing, the print is cancelled instead of
                // waited for.
                if (document.isClosing()) {
                    abortPrinting();
                } else {
                    waitForPrint();
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 4a.." );
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 5..." );
            try {
                // The network abort is bracketed by start and end, so abortingAction is cleared
                // even if fullPage.abort throws.
                abortNetCacheStart();
                emptyClipboard();
                // Each open works out again whether the document is multi-file.
                multipleFiles = false;
                try {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 6..." );
                    fullPage.abort();
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            } finally {
                abortNetCacheEnd();
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "DocClose 7..." );
            fullPage.printEnd();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 9..." );
            // Remembers the scale, so the next open can restore it with setScale(lastScale) unless
            // view states are in force.
            lastScale = getScale();
            closeFilter();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 10..." );
            fullPage.setDocumentVisible(false);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 11..." );
            fullPage.close();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 12..." );
            // Ends the generator thread's loop; generate revives it with doRepeat when it is next
            // needed.
            if (genThread != null) genThread.finish();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 13..." );
            resetGenerateFPonUpdate = false;
            // Close the cache file.
            try {
                // Closing the cache file is best effort; any error is swallowed, and the field is
                // only set to null when close succeeds.
                if (ras != null) {
                    ras.close();
                    ras = null;
                }
            } catch (Exception e) {}
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 14..." );
            try {
                // The registration key is the original source for a LocalDocumentSource and the
                // string form otherwise, which matches the key registerDocument used.
                if (currentDoc != null) {
                    String originalSource;

                    if (currentDoc instanceof LocalDocumentSource) {
                        originalSource = ((LocalDocumentSource) currentDoc).getOriginalSource();
                    } else {
                        originalSource = currentDoc.toString();
                    }

                    unregisterDocument(originalSource);

                    // Separator files are only removed from the net cache when no other handler
                    // still has the same document registered.
                    if (!isDocumentRegistered(originalSource)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 17..." );
                        clearSeparatorPages();
                    }
                }

            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 18..." );
            // Clears this document's cached files only if EMPTY_ON_CLOSE is configured.
            clearNetCache();
            customParameters = null;
            releaseInitThumbsObjects();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 20..." );
            showPercent(0);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } finally {
            // Runs even when the close fails part way, so the handler always ends up empty and not
            // opened.
            origHeader = null;
            origThumbsHeader = null;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 21..." );
            // Re-enables generation for the next document; setGenerateEnabled ignores the call
            // while docBusy is set.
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
            // Page 0 together with a cleared currentDoc marks the handler as having no document.
            page = 0;
            resetNumPages();
            setOpened(false);
            // Releases any close or open that is waiting in its spin loop.
            closing = false;
            delayedPageEvent = null;
            loadedAndIsTIFCompatible = null;
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId,"DocClose 22..." );
        // Refreshes the layout of the visible zones for the now empty handler.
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
        // Clearing this stops setViewMode from building thumbnails for a document that is no
        // longer open.
        allowInitThumbs = false;
    }

    private void resetNumPages() {
        numPages = 0;
    }

    /**
     * Passing null also removes the files of the previous separator pages from the net cache.
     */
    public final void setSeparatorPages(Object[] pages) {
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
        // Each entry may be a URL string, a plain path string or a URL object, and each is removed
        // from the net cache through the matching overload. The array is dropped in finally even
        // if a removal fails.
        try {
            if (separatorPages != null) {
                for (int i = 0; i < separatorPages.length; i++) {
                    if (separatorPages[i] instanceof String) {
                        if (jiUtil.isURL((String) separatorPages[i])) {
                            netCache.removeFile(new java.net.URL((String) separatorPages[i]), parentId);
                        } else {
                            netCache.removeFile((String) separatorPages[i]);
                        }
                    } else {
                        // Entries that are not strings are treated as URL objects.
                        netCache.removeFile((java.net.URL) separatorPages[i], parentId);
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        finally {
            separatorPages = null;
        }
    }

//--------------------------------------------------------------------------------------------------------------------------------

    public final void setJSEnabled(boolean enabled) {
        fullPage.setJSEnabled(enabled);
    }

//--------------------------------------------------------------------------------------------------------------------------------

    public final Image getRenderedImage() throws Exception {
        // Throws if no document is open. In the thumbnail-only and two-page modes, where fullPage
        // is hidden, it refuses with a message instead.
        raiseNotOpen();
        if (viewMode == jiDocument.THUMBS_ONLY || viewMode == jiDocument.TWO_PAGE) {
            throw new Exception(strRes(jiMsgConstants.docNotAllowedInThumbs));
        }
        else { return fullPage.getRenderedImage(false, true, null, false, null); }
    }

//--------------------------------------------------------------------------------------------------------------------------------

    public final Image getRenderedImage(boolean printing) throws Exception {
        // fullPage is marked as printing only around this render.
        if (printing) fullPage.setPrinting(true);
        Image image = getRenderedImage();
        if (printing) fullPage.setPrinting(false);
        return image;
    }

    String strRes(final int msg) {return jiMsg.strRes(msg, parentId); }

//--------------------------------------------------------------------------------------------------------------------------------

    public final Point getImagePoint(int sx, int sy) {
        try {
            // Maps a screen point to image coordinates with rotation removed; any failure gives
            // (0, 0).
            return fullPage.getUnrotatedImagePoint(sx, sy);
        } catch (Exception e) {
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
        // Asks fullPage for the header of the given page.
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
        // The result is never below 10: a missing header gives 10, and errors while reading the
        // header are logged and also give 10.
        int width = 0; // default width for current image
        try {
            jiImageHeader ih = getImageHeader();
            if ( ih != null ) width = ih.getWidth();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return Math.max(width, 10);
    }

//--------------------------------------------------------------------------------------------------------------------------------

    public final int getImageHeight() {
        // Same floor of 10 as getImageWidth, but exceptions from getImageHeader are not caught
        // here.
        int height = 0; // default height for current image
        jiImageHeader ih = getImageHeader();
        if (ih != null) { height = ih.getHeight(); }
        return Math.max(height, 10);
    }

//--------------------------------------------------------------------------------------------------------------------------------

    public final int getImageRenderHeight() {
        // Uses the header's renderHeight field with the same floor of 10; getImageRenderWidth
        // below does the same for the width.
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
        // Null when there is no header.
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
        // Server custom pages come first: when the server supplied a page count it is returned
        // without asking fullPage. Otherwise fullPage counts, using the given min flag and
        // timeout.
        if (!isUsingCustomPages()) {
            return fullPage.getNumPages(min, timeout, true);
        } else {
            return customNumPages;
        }
    }

//---------------------------------------------------------------------------------

    public final int getPage() {
        try {
            // fullPage holds the real current page; the local field is only a fallback when the
            // call fails.
            return fullPage.getPage();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
            return page;
        }

    }

//---------------------------------------------------------------------------------

    public final void selectPageFocus(final int p) {
        // Selection changes are ignored while a print holds docBusy; the selection methods below
        // follow the same rule.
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
            // Holding pagelock makes concurrent setPage calls run one after another instead of
            // interleaving their fullPage.setPage calls.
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
            // The flag is raised under the same monitor that waitForSettingPage waits on.
            synchronized (settingPage) { settingPage.set(true); }
            abortPage = false;

            int pg = 0;
            try {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) ) jiLogManager.logText(parentId, "Setting page (0)..." );
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageA: " + p);
                // Focus moves to the requested page before it is validated or loaded.
                selectPageFocus(p);
                int oldPage = page;

                // A request for page 0 means close the document.
                if (p == 0) {
                    close(parent);
                } else {
                    // Every page number above 0 needs an open document.
                    raiseNotOpen();
                    int oldp = p;
                    page = p;

                    // oldp is the requested page clamped to 1..getNumPages(). For example, page 12
                    // of a 10-page document gives 10 and page -3 gives 1; page itself holds the
                    // unclamped request until it is overwritten below.
                    if (oldp > getNumPages()) {
                        oldp = getNumPages();
                    } else if (oldp < 1) {
                        oldp = 1;
                    }

                    jiImageHeader imageHeader = null;
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageE: " + p);

                    // fullPage is reloaded when the clamped page differs from the request, when
                    // fullPage shows another page, or in the thumbnail-only and two-page modes.
                    // Otherwise only the repaint and generation below run. An abort in progress
                    // skips the reload.
                    if (!abortPage && !abortingAction && (page != oldp || oldp != fullPage.getPage() || getViewMode() == jiDocument.THUMBS_ONLY || getViewMode() == jiDocument.TWO_PAGE)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageG: " + p);

                        page = oldp;

                        boolean imageLosable = true;
                        if (imageLosable) { fullPage.resetImage();}
                        // A remembered scale of -1 (none) becomes 0 for this page load.
                        if (lastScale < 0) lastScale = 0;

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageJ1: " + p);
                        if(!abortPage && !abortingAction){
                            fullPage.setPage(page, lastScale);
                            //save loadedAndIsTIFCompatible
                            if (loadedAndIsTIFCompatible != null) {
                                jiFilter filter = fullPage.getFilter();
                                if (filter != null) loadedAndIsTIFCompatible[page - 1] = filter.canSaveAnnotations();
                            }

                        }
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageK: " + p);
                    }

                    // The parent re-evaluates its adjusters even when the page did not change.
                    parent.reEvaluateAdjusters();
                    if (!abortPage && !abortingAction) {
                        repaint();
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageL: " + p);
                    }

                    if (!abortPage && !abortingAction) {
                        boolean generate = true;
                        // No generation happens while the parent waits for its first-render
                        // signal.
                        if (parent != null && parent.isSet(jiDocumentConfig.WAIT_FOR_SIGNAL_FIRST_RENDER) && parent.isWaitingForRenderSignal()) {
                            generate = false;
                        }

                        // No page generation when running on the server.
                        if(CommonUtil.isServer()) {
                            generate = false;
                        }

                        if (generate) {
                            // In the thumbnail-only and two-page modes no full page is drawn;
                            // display events 3 and 50 are fired for the current page instead.
                            if (viewMode == jiDocument.THUMBS_ONLY || viewMode == jiDocument.TWO_PAGE) {
                                fireDisplayUpdate(new jiDisplayEvent(this, 3, getPage()));
                                fireDisplayUpdate(new jiDisplayEvent(this, 50, getPage()));
                            } else {
                                generateFullPage(page);
                            }
                        } else {
                            // When generation is suppressed, only display event 3 is fired.
                            fireDisplayUpdate(new jiDisplayEvent(this, 3, getPage()));
                        }
                    }

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageO: " + p);
                }// end else
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
                // Logged and then passed on to the caller.
                throw e;
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageP: " + p);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ) jiLogManager.logText(parentId, System.currentTimeMillis() + "> Net: SetPageQ: " + p);
        } finally {
            // Always lowers the flag and wakes waiters, even when the page load threw.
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
        // Waits in 100 ms slices and rechecks the flag each time, so a missed notify costs at most
        // 100 ms. An interrupt is printed and the wait goes on.
        synchronized (settingPage) {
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
        // Leaves zoom for the last remembered fit scale, or scale 0 when none is remembered. Any
        // other scale is left alone.
        if (getScale() == SCALE_ZOOM) {
            if (lastScale < 0) lastScale = 0;
            setScale(lastScale);
        }
    }

//------------------------------------------------------------------------------------

    public final boolean isZoomed() {
        if (getScale() == SCALE_ZOOM) {
            return true;
        } else {
            return false;
        }
    }

//------------------------------------------------------------------------------------

    public final void setStopping(boolean stop) {
        // Also ends the jiBoundsThread loop before its next pass.
        this.stop = stop;
        try {
            fullPage.setStopping(stop);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets the flip.
     *
     * @param flip the flip.
     */
    public final void setFlip(final int flip) {
        try {
            // Values outside 0..3 are ignored. A valid flip redraws the page if
            // generateAfterTransform's conditions hold.
            if (flip >= 0 && flip <= 3) {
                fullPage.setFlip(flip, false);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Flip relative.
     *
     * @param flip the flip, relative to the present.
     */
    public final void flipRelative(final int flip) {
        try {
            // Same 0..3 range as setFlip, applied relative to the current page's flip.
            if (flip >= 0 && flip <= 3) {
                int page = fullPage.getPage();
                fullPage.flipRelative(page, flip);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Flip relative all.
     *
     * @param flip the flip.
     * @param fileNetPages the file net pages.
     */
    public final void flipRelativeAll(final int flip, final boolean[] fileNetPages) {
        try {
            // Applied to the pages that the flags in fileNetPages select; there is no range check
            // here.
            fullPage.flipRelativeAll(false, flip, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Gets the flip.
     *
     * @return the flip.
     */
    public final int getFlip() {
        return fullPage.getFlip();
    }

    /**
     * Gets the full page file filter.
     *
     * @return the full page file filter.
     */
    public final jiFilter getFullPageFileFilter() {
        return fullPage.getFilter();
    }

    /**
     * @return the full image rotation of the full page.
     */
    public final int getFullPageFullImageRotation() {
        return fullPage.getFullImageRotation();
    }

    /**
     * @return the full image flip of the full page.
     */
    public final int getFullPageFullImageFlip() {
        return fullPage.getFullImageFlip();
    }

    /**
     * @param page the page.
     * @param userId the user id.
     * @return the jiAnnotationItem
     */
    public final jiAnnotationItem getFullPageRotationAnnotation(
        final int page,
        final boolean userId) {
        return fullPage
            .getFileNetPageRotationAnnotation(page, userId);
    }

    /**
     * @param keyevent the keyevent.
     * @return true, if checks if is process annotation key.
     */
    public boolean isProcessAnnotationKey(final KeyEvent keyevent) {
        try {
            // Any failure answers false, so the key is then not treated as an annotation key.
            return fullPage.isProcessAnnotationKey(keyevent);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Move to a particular annotation.
     *
     * @param label the annotation label
     */
    public final void moveToAnnotation(final String label) {
        // Only stores the label. It takes effect on the next open, where it is passed to
        // fullPage.setDocument and used to pick the start page.
        annotationLabel = label;
    }

    /**
     * Clear annotation label.
     */
    public final void clearAnnotationLabel() {
        annotationLabel = null;
    }

    /**
     * Set the selection state
     * 
     * @param enabled
     */
    public final void setSelectEnabled(boolean enabled) {
        try {
            fullPage.setSelectEnabled(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Gets the number for annotations.
     * 
     * @param ipagenbr
     * @param iconfType conf. flag
     */
    public final int getNumAnnotations(int ipagenbr, int iconfType) {
        return fullPage.getNumAnnotations(ipagenbr, iconfType);
    }

    /**
     * Save tif annotations.
     *
     * @param jianns the annotations
     * @return the string
     */
    public final String saveTifAnnotations(jiAnnotations jianns) {
        // Writes through the open document's own filter with the current header; fileFilter is
        // null when no document is open. Returns "ok" whenever the call does not throw.
        fileFilter.saveAnnotations(jianns, getImageHeader());
        return "ok";
    }

    /**
     * Get the annotation on label.
     *
     * @param label the l
     * @return the annotation on label
     */
    public final jiAnnotationItem getAnnotationOnLabel(String label) {
        return fullPage.getAnnotationOnLabel(label);
    }

    /**
     * @return the selected annotations.
     */
    public final String getSelectedAnnotations() {
        return fullPage.getSelectedAnnotations();
    }

    /**
     * Select annotation on label.
     *
     * @param label the label
     * @return true, if successful
     */
    public final boolean selectAnnotation(final String label) {
        return fullPage.selectAnnotation(label);
    }

    /**
     * Sets the annotation encoding.
     *
     * @param encoding the new annotation encoding.
     */
    public final void setAnnotationEncoding(final String encoding) {
        fullPage.setAnnotationEncoding(encoding);
    }

    /**
     * Sets the annotation editor.
     *
     * @param flag the new annotation editor.
     */
    public final void setAnnotationEditor(final boolean flag) {
        try {
            fullPage.setAnnotationEditor(flag);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Clear the image in the document
     */
    public final void clearImage() {
        try {
            fullPage.clearImage();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Set the clip copy area action.
     *
     * @param enabled true or false.
     */
    public final void setClipCopyArea(boolean enabled){
        try {
            fullPage.setClipCopyArea(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Set the clip copy text area action.
     *
     * @param enabled true or false.
     */
    public final void setClipCopyTextArea(boolean enabled){
        try {
            fullPage.setClipCopyTextArea(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Set the clip copy text lines action.
     *
     * @param enabled true or false.
     */
    public final void setClipCopyTextLines(boolean enabled){
        try {
            fullPage.setClipCopyTextLines(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param flag the flag.
     */
    public final void setSustainAnnotation(final boolean flag) {
        try {
            fullPage.setSustainAnnotation(flag);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @return true, if checks if is sustain annotation.
     */
    public final boolean isSustainAnnotation() {
        try {
            return fullPage.isSustainAnnotation();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * @return true, if checks if is selecting annotation.
     */
    public final boolean isSelectingAnnotation() {
        try {
            return fullPage.isSelectingAnnotation();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Selection annotation has been completed.
     */
    public final void endAnnotationSelection() {
        try {
            fullPage.endAnnotationSelection();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @return true, if checks if is annotation editor.
     */
    public final boolean isAnnotationEditor() {
        try {
            return fullPage.isAnnotationEditor();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Checks for some annotations on page.
     *
     * @param page the number of page
     * @return true, if the page has at least one annotation.
     */
    public final boolean hasSomeAnnotationsOnPage(int page) {
        try {
            return fullPage.hasSomeAnnotationsOnPage(page);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Checks for some annotations on document.
     *
     * @param iconfType <code>true</code> to check each page in turn.
     * @return true, if successful
     */
    public final boolean hasSomeAnnotations(boolean iconfType) {
        // With the flag set, pages are checked one by one from page 1 and the loop stops at the
        // first page that has annotations; otherwise fullPage answers for the whole document.
        // Errors on the second path read as false.
        boolean has = false;
        if (iconfType) {
            try {
                for (int i = 0; i < getNumPages() && !has; i++) {
                    has = fullPage.hasSomeAnnotationsOnPage(i + 1);
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
            return has;
        }
        try {
            return fullPage.hasSomeAnnotations();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * @param g the g.
     */
    @Override
    public final void update(final Graphics g) {
        // Routes update straight to paintComponent.
        paintComponent(g);
    }

    /**
     * Checks if is the thumbnail generated.
     * 
     * @param page the page
     * @return true, if is thumbnail generated
     */
    public final boolean isThumbnailGenerated(final int page) {
        return false;
    }

    /**
     * Refresh the thumbnail when a transformation is changed.
     * 
     * @param page the page
     * @param flag
     */
    public final void updateThumbnail(final int page, boolean flag) {
        reworkThumbnail(page, flag);
    }

    /**
     * Refresh the thumbnails when transformations are changed.
     * 
     * @param iterator the iterator
     * @param flag
     */
    public final void updateThumbnails(final Iterator<Integer> iterator, boolean flag) {
        reworkThumbnails(iterator, flag);
    }

    /**
     * Set the image to grayscale.
     *
     * @param flag true to grayscale.
     */
    public final void setImageGrayscale(boolean flag) {
        try {
            // Changing the colour treatment makes thumbnails stale, so they are cleared before the
            // page is redrawn.
            fullPage.setImageGrayscale(flag);
            clearThumbs();
            generate();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Checks if is the image grayscale.
     *
     * @return true, if is image grayscale.
     */
    public final boolean isImageGrayscale() {
        return fullPage.isImageGrayscale();
    }

    /**
     * Get the background color.
     *
     * @return the background color.
     */
    public final Color getImageBackColor() {
        return fullPage.getImageBackColor();
    }

    /**
     * Set the background color.
     */
    public final void setImageBackColor(Color color) {
        try {
            // Here thumbnails are cleared before fullPage changes colour, whereas
            // setImageGrayscale clears them after; both redraw at the end.
            clearThumbs();
            fullPage.setImageBackColor(color);
            generate();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Get the foreground color.
     *
     * @return the foreground color.
     */
    public final Color getImageForeColor() {
        return fullPage.getImageForeColor();
    }

    /**
     * Set the foreground color.
     */
    public final void setImageForeColor(Color color) {
        try {
            clearThumbs();
            fullPage.setImageForeColor(color);
            generate();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Check if the Back/Foreground image is enabled.
     *
     * @return <code>true</code> if back/foreground image is enabled, otherwise <code>false</code>.
     */
    public final boolean isBackgroundImageEnabled() {
        return fullPage.isBackgroundImageEnabled();
    }

    /**
     * Enable or disable the back/foreground image.
     */
    public final void setBackgroundImageEnabled(boolean enabled) {
        fullPage.setBackgroundImageEnabled(enabled);
    }

    /**
     * Sets the merge option.
     *
     * @param mergeScale the new merge option.
     */
    public final void setMergeOption(MergeScale mergeScale) {
        fullPage.setMergeOption(mergeScale);
    }

    /**
     * @return the merge option.
     */
    public final MergeScale getMergeOption() {
        return fullPage.getMergeOption();
    }

    /**
     * Sets the annotate edit allowed.
     *
     * @param flag the f.
     */
    public final void setAnnotateEditAllowed(boolean flag) {
        fullPage.setAnnotateEditAllowed(flag);
    }

    /**
     * @return true, if checks if is annotate edit allowed.
     */
    public final boolean isAnnotateEditAllowed() {
        return fullPage.isAnnotateEditAllowed();
    }

    /**
     * Sets the user id.
     *
     * @param userId the new user id.
     */
    public final void setUserId(final String userId) {
        try {
            fullPage.setUserId(userId);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets the user admin.
     *
     * @param flag the new user admin.
     */
    public final void setUserAdmin(final boolean flag) {
        try {
            fullPage.setUserAdmin(flag);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param flag the flag.
     */
    public final void setPrintMono(final boolean flag) {
        fullPage.setPrintMono(flag);
    }

    /**
     * @param flag the flag.
     */
    public final void setPrintOriginalSize(final boolean flag) {
        fullPage.setPrintOriginalSize(flag);
    }

    /**
     * @return true, if checks if is prints the original size.
     */
    public final boolean isPrintOriginalSize() {
        return fullPage.isPrintOriginalSize();
    }

    /**
     * @return true, if checks if is prints the mono.
     */
    public final boolean isPrintMono() {
        return fullPage.isPrintMono();
    }

    public final void clearTemporaryLabel() {
        fullPage.clearTemporaryLabel();
    }

    /**
     * @param flag the flag.
     */
    public final void setAnnotationsChanged(final boolean flag) {
        fullPage.setAnnotationsChanged(flag);
    }

    /**
     * Checks if is the filenet page rotation annotations updated.
     *
     * @return true, if is filenet page rotation annotations updated.
     */
    public final boolean isFilenetPageRotationAnnotationsUpdated() {
        return fullPage.isFilenetPageRotationAnnotationsUpdated();
    }

    /**
     * @return true, if checks if is annotations updated.
     */
    public final boolean isAnnotationsUpdated() {
        return fullPage.isAnnotationsUpdated();
    }

    /**
     * Checks for annotations out of image bounds.
     *
     * @return true, if successful
     */
    public final boolean hasAnnotationsOutOfBounds() {
        return fullPage.hasAnnotationsOutOfBounds();
    }

    /**
     * Sets the show annots.
     *
     * @param flag the new show annots.
     */
    public final void setShowAnnots(boolean flag) {
        // Only a real change triggers work. The redraw is skipped in the thumbnail-only and
        // two-page modes, or when the document has no annotations.
        if (fullPage.isShowAnnots() != flag) {
            fullPage.setShowAnnots(flag);
            if (viewMode != jiDocument.THUMBS_ONLY && viewMode != jiDocument.TWO_PAGE && fullPage.hasSomeAnnotations()) {
                generate();
            }
        }
    }

    /**
     * Sets the show burn only annotations.
     *
     * @param flag the flag.
     */
    public final void setShowBurnOnlyAnnots(boolean flag) {
        // Same pattern as setShowAnnots, for annotations that are only shown when burnt.
        if (fullPage.isShowBurnOnlyAnnots() != flag) {
            fullPage.setShowBurnOnlyAnnots(flag);
            if (viewMode != jiDocument.THUMBS_ONLY && viewMode != jiDocument.TWO_PAGE && fullPage.hasSomeAnnotations()) {
                generate();
            }
        }
    }

    /**
     * @param page the page.
     */
    public final void saveAnnotationsForPage(final int page) {
        fullPage.saveAnnotationsForPage(page);
    }

    /**
     * @param x the x.
     * @param y the y.
     */
    public final void scrollImage(final int x, final int y) {
        try {
            // The offsets are negated: scrolling by (x, y) moves the image by (-x, -y).
            fullPage.moveImage(-x, -y, true);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param zoom the zoom.
     */
    public final void zoomImage(final double zoom) {
        try {
            fullPage.setZoom(zoom);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param p the p.
     */
    public final void updateMagnifier(final Point p) {
        try {
            // The mouse is marked as inside first so that fullPage updates the magnifier at point
            // p.
            fullPage.setMouseInside(true);
            fullPage.updateMagnifier(p);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param x the x.
     * @param y the y.
     * @param width the width
     * @param height the height
     */
    public final void setZoomAreaRect(final int x, final int y, final int width, final int height) {
        try {
            fullPage.setZoomAreaRect(x, y, width, height);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param reset the reset flag.
     * @param paste the paste flag
     * @param forceNorm
     */
    public final void zoomAreaAction(final boolean reset, final boolean paste, boolean forceNorm) {
        try {
            fullPage.zoomAreaAction(reset, paste, forceNorm);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @return true, if checks if is dragging selected annotation.
     */
    public final boolean isDraggingSelectedAnnotation() {
        return fullPage.isDraggingSelectedAnnotation();
    }

    /**
     * Sets the rotation, clockwise.
     *
     * @param angle the rotation.
     */
    public final void setRotation(final int angle) {
        try {
            // The angle is normalised by jiUtilSimple.normalizeRotation and only applied when the
            // result lies in 0..270.
            int rotation = jiUtilSimple.normalizeRotation(angle);
            if (rotation >= 0 && rotation <= 270) {
                fullPage.setRotation(rotation, false);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Returns the rotation transformation value.
     * @param indexPage page index(1..N)
     */
    public final int getRotationTransformation(final int indexPage) {
        return fullPage.getRotationTransformation(indexPage);
    }

    /**
     * Returns the flip transformation value.
     * @param indexPage page index(1..N)
     */
    public final int getFlipTransformation(final int indexPage) {
        return fullPage.getFlipTransformation(indexPage);
    }

    /**
     * Sets the rotation for given pages.
     * @param rotateTransformations rotations array
     */
    public final void setRotationForPages(final int[] rotateTransformations) {
        try {
            // Entry i of the array is the rotation for page i+1. Entries outside 0..270 after
            // normalising are skipped, and a single redraw follows once every page is set.
            for (int i = 0; i < rotateTransformations.length; i++) {
                int rotation = jiUtilSimple.normalizeRotation(rotateTransformations[i]);
                if (rotation >= 0 && rotation <= 270) {
                    fullPage.setRotationForPage(rotation, i + 1, false);
                }
            }
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets the rotation, clockwise, for all insert pages.
     *
     * @param angle the rotation.
     */
    public final void setRotationAll(final int angle, final boolean[] fileNetPages) {
        try {
            int rotation = jiUtilSimple.normalizeRotation(angle);
            if (rotation >= 0 && rotation <= 270) {
                // The normalised angle is set on each page that fileNetPages selects.
                fullPage.setRotationAll(rotation, false, fileNetPages);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void setFlipVerticallyAll(final boolean[] fileNetPages) {
        try {
            fullPage.setFlipVerticallyAll(false, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void setFlipHorizontallyAll(final boolean[] fileNetPages) {
        try {
            fullPage.setFlipHorizontallyAll(false, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void endScroll() {
        try {
            fullPage.repaintAfterLast();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void startScroll() {
        try {
            fullPage.startScrollLink();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param page the page.
     * @return the jiTransformation
     */
    public final jiTransformation getFullPagePageTransformation(final int page) {
        return fullPage.getPageTransformation(page);
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void setInvertAll(final boolean[] fileNetPages) {
        try {
            fullPage.setInvertAll(false, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Gets the rotation.
     *
     * @return the rotation.
     */
    public final int getRotation() {
        return fullPage.getRotation();
    }

    /**
     * Generate using the current transformations, after a change in transformation has been made.
     */
    private final void generateAfterTransform() {
        // Redraws only when the application has started, a document is open and the parent is not
        // closing. Transforms set during open or close therefore only store state.
        if (appStarted && isOpened() && parent != null && !parent.isClosing()
                && !parent.isClosingAction()) {
            try {
                generateFullPage();
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void rotateClockwiseAll(final boolean[] fileNetPages) {
        // With INTEGRATED_USER_TRANSFORMS, the new absolute angle for every selected page is the
        // current page's rotation plus 90, wrapping at 360 (270 becomes 0). Without it, a relative
        // turn of 90 is added to each selected page. A current rotation other than the four right
        // angles leaves the pages as they are.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotationAll(90, fileNetPages);
                    break;
                case 90:
                    setRotationAll(180, fileNetPages);
                    break;
                case 180:
                    setRotationAll(270, fileNetPages);
                    break;
                case 270:
                    setRotationAll(0, fileNetPages);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelativeAll(90, fileNetPages);
        }
    }

    /**
     * Rotate clockwise.
     */
    public final void rotateClockwise() {
        // The same mapping as rotateClockwiseAll, for the current page only.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotation(90);
                    break;
                case 90:
                    setRotation(180);
                    break;
                case 180:
                    setRotation(270);
                    break;
                case 270:
                    setRotation(0);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelative(90);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void rotate180All(final boolean[] fileNetPages) {
        // Adds 180 with wrap-around; for example 90 becomes 270.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotationAll(180, fileNetPages);
                    break;
                case 90:
                    setRotationAll(270, fileNetPages);
                    break;
                case 180:
                    setRotationAll(0, fileNetPages);
                    break;
                case 270:
                    setRotationAll(90, fileNetPages);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelativeAll(180, fileNetPages);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void rotateAnticlockwiseAll(final boolean[] fileNetPages) {
        // Subtracts 90 with wrap-around, so 0 becomes 270; the relative path turns each page by
        // -90.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotationAll(270, fileNetPages);
                    break;
                case 90:
                    setRotationAll(0, fileNetPages);
                    break;
                case 180:
                    setRotationAll(90, fileNetPages);
                    break;
                case 270:
                    setRotationAll(180, fileNetPages);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelativeAll(-90, fileNetPages);
        }
    }

    /**
     * Rotate anticlockwise.
     */
    public final void rotateAnticlockwise() {
        // The single-page form of the anticlockwise mapping.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotation(270);
                    break;
                case 90:
                    setRotation(0);
                    break;
                case 180:
                    setRotation(90);
                    break;
                case 270:
                    setRotation(180);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelative(-90);
        }
    }

    /**
     * Rotate180.
     */
    public final void rotate180() {
        // The single-page form of the 180 mapping.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotation(180);
                    break;
                case 90:
                    setRotation(270);
                    break;
                case 180:
                    setRotation(0);
                    break;
                case 270:
                    setRotation(90);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelative(180);
        }
    }

    /**
     * Sets the rotation, relative to the present.
     *
     * @param angle the rotation, relative to the present.
     */
    private final void rotateRelative(final int angle) {
        try {
            // The relative turn is applied to the page fullPage currently shows.
            int page = fullPage.getPage();
            fullPage.rotateRelative(page, angle);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param angle the rotation, relative to the present.
     * @param fileNetPages the file net pages.
     */
    private final void rotateRelativeAll(final int angle, final boolean[] fileNetPages) {
        try {
            fullPage.rotateRelativeAll(false, angle, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets whether the enhancing tools are visible.
     *
     * @param visible the new enhance tools visible.
     */
    public void setEnhanceToolsVisible(boolean visible) {
        fullPage.setEnhanceToolsVisible(visible);
    }

    /**
     * Sets whether print status should be displayed or not.
     * Default is <code>true</code>.
     *
     * @param show
     */
    public final void setShowPrintStatus(boolean show) {
        // Read by printEnded, which only writes the completion or cancellation message to the
        // status line when this is true.
        this.showPrintStatus = show;
    }

    /**
     * Sets whether the annotator tools are visible.
     *
     * @param visible the new annot tools visible.
     */
    public void setAnnotToolsVisible(boolean visible) {
        fullPage.setAnnotToolsVisible(visible);
    }

    /**
     * is showing annotations.
     *
     * @return true if showing, false otherwise.
     */
    public final boolean isShowAnnots() {
        return fullPage.isShowAnnots();
    }

    /**
     * Checks if is showing burn only annotations.
     *
     * @return true, if if is showing burn only annotations.
     */
    public final boolean isShowBurnOnlyAnnots() {
        return fullPage.isShowBurnOnlyAnnots();
    }

    /**
     * is annotator tools visible.
     *
     * @return true, if is annot tools visible
     */
    public boolean isAnnotToolsVisible() {
        return fullPage.isAnnotToolsVisible();
    }

    /**
     * Update annotation burn mode.
     */
    public final void updateAnnotationBurnMode() {
        fullPage.updateAnnotationBurnMode();
    }

    /**
     * Sets whether the image tools are visible.
     *
     * @param visible the new image tools visible.
     */
    public void setImageToolsVisible(boolean visible) {
        fullPage.setImageToolsVisible(visible);
    }

    /**
     * Return whether the image tools are visible.
     *
     * @return true, if is image tools visible
     */
    public boolean isImageToolsVisible() {
        return fullPage.isImageToolsVisible();
    }

    /**
     * Sets whether the page handling extras are around the image pane.
     *
     * @param visible the new page buttons.
     */
    public void setPageButtons(boolean visible) {
        fullPage.setPageScrollVisible(visible);
    }

    /**
     * Return page buttons status.
     *
     * @return true, if page buttons are visible, false otherwise
     */
    public boolean isPageButtons() {
        return fullPage.isPageScrollVisible();
    }

    /**
     * Sets the zoom to a rate, relative to the original.
     *
     * @param rate the zoom rate, relative to the original.
     */
    public final void setZoomRate(double rate) {
        fullPage.setZoomRate(rate);
    }

    /**
     * Gets the zoom rate.
     *
     * @return the zoom rate.
     */
    public final double getZoomRate() {
        return fullPage.getZoomRate();
    }

    /**
     * Sets the scale.
     *
     * @param scale the new scale.
     */
    public final void setScale(int scale) {
        try {
            // Accepts 0..3 and SCALE_EDGE_TO_EDGE. Only the three fit scales are remembered in
            // lastScale; zoom and edge-to-edge are applied without replacing the remembered scale.
            if ((scale >= 0 && scale <= 3) || scale == jiImageHandler.SCALE_EDGE_TO_EDGE) {
                if (scale == SCALE_FTOW || scale == SCALE_FTOH || scale == SCALE_BEST_FIT) {
                    lastScale = scale;
                }
                fullPage.setScale(scale);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets the current view state of the document.
     *
     * @param states the new states.
     */
    public final void setStates(jiViewState states) {
        setStates(states, false);
    }

    /**
     * Sets the current view state of the document.
     *
     * @param states the new states.
     * @param ignoreAnnotation true, if states should not look for annotations
     */
    public final void setStates(jiViewState states, boolean ignoreAnnotation) {
        // booStates records whether explicit view states are in force; while they are,
        // openNewDocument does not reapply lastScale.
        if (states == null) {
            booStates = false;
        } else {
            booStates = true;
        }
        fullPage.setStates(states, ignoreAnnotation);

    }

    /**
     * @return the states.
     */
    public final jiViewState getStates() {
        return fullPage.getStates();
    }

    /**
     * Undo the last transformation.
     */
    public final void undo() {
        fullPage.undo();
        getViewMode();
    }

    /**
     * Sets the service transformation.
     *
     * @param service the service string describing transformations and parameters.
     */
    public final void setServiceTransformation(String service) {
        fullPage.setServiceTransformation(service);
    }

    /**
     * @return the transformation history.
     */
    public final String getTransformationHistory() {
        return fullPage.getTransformationHistory();
    }

    /**
     * @return the undo help.
     */
    public final String getUndoHelp() {
        return fullPage.getUndoHelp();
    }

    /**
     * @return true, if checks if is undo.
     */
    public final boolean isUndo() {
        return fullPage.isUndo();
    }

    /**
     * Zoom to the area given by the rectangle.
     *
     * @param rectangle the rectangle
     * @param gotoEnabled the goto flag
     * @param timeout the timeout
     */
    public final void zoomImageArea(Rectangle rectangle, boolean gotoEnabled, int timeout) {
        fullPage.zoomImageArea(rectangle, gotoEnabled, timeout);
    }

    /**
     * Zoom in.
     */
    public final void zoomIn() {
        // The current scale is only remembered when it is not already zoom, so resetScale can go
        // back to the fit scale used before zooming. The page is only redrawn when fullPage
        // reports that the zoom changed.
        if (getScale() != SCALE_ZOOM) {
            lastScale = getScale();
        }

        if (fullPage.zoomIn()) {
            generateFullPage();
        }
    }

    /**
     * Zoom to 100%.
     */
    public final void zoom100() {
        if (getScale() != SCALE_ZOOM) {
            lastScale = getScale();
        }
        // The remembered scale is discarded, so a later resetScale falls back to scale 0.
        lastScale = -1;
        fullPage.zoom100();
    }

    public final void zoomOut()
    {
        // a zoomed scale is not remembered as the last scale
        if (getScale() != SCALE_ZOOM)
            lastScale = getScale();

        // Like zoomIn, the page is redrawn only when fullPage reports a change.
        if (fullPage.zoomOut())
            generateFullPage();
    }

    public final int getScale()
    {
        return fullPage.getScale();
    }

    public final void increaseMagnifierSize()
    {
        fullPage.increaseMagnifierSize();
    }

    public final void increaseMagnifierWidth()
    {
        fullPage.increaseMagnifierWidth();
    }

    public final void decreaseMagnifierWidth()
    {
        fullPage.decreaseMagnifierWidth();
    }

    public final void increaseMagnifierHeight()
    {
        fullPage.increaseMagnifierHeight();
    }

    public final void decreaseMagnifierHeight()
    {
        fullPage.decreaseMagnifierHeight();
    }

    public final void decreaseMagnifierSize()
    {
        fullPage.decreaseMagnifierSize();
    }

    public final void setMagnifier(boolean b, boolean low_quality)
    {
        fullPage.setMagnifier(b, low_quality);
    }

    public final boolean isMagnifier()
    {
        return fullPage.isMagnifier();
    }

    public final void setMagFactor(int value, Object histogram)
    {
        fullPage.setMagFactor(value, histogram);
    }

    public final int getMagFactor()
    {
        return fullPage.getMagFactor();
    }

    public final void setPDFPixelDepth(int value)
    {
        fullPage.setPDFPixelDepth(value);
    }

    public final int getPDFPixelDepth()
    {
        return fullPage.getPDFPixelDepth();
    }

    public final void setPDFResolution(int value)
    {
        fullPage.setPDFResolution(value);
    }

    public final int getPDFResolution()
    {
        return fullPage.getPDFResolution();
    }

    public final void setAutoLimitPDFResolution(boolean value)
    {
        fullPage.setAutoLimitPDFResolution(value);
    }

    public final boolean isAutoLimitPDFResolution()
    {
        return fullPage.isAutoLimitPDFResolution();
    }

    public final void setAutoLimitPDFMemoryValue(int value)
    {
        fullPage.setAutoLimitPDFMemoryValue(value);
    }

    public final int getAutoLimitPDFMemoryValue()
    {
        return fullPage.getAutoLimitPDFMemoryValue();
    }

    public final void setShowGridlines(boolean value)
	{
		fullPage.setShowGridlines(value);
	}

    public final boolean isShowGridlines()
	{
		return fullPage.isShowGridlines();
	}

    public final void setSheetViewMode(boolean value)
	{
        // Sheet view changes how pages are counted, so the count is fully refreshed while keeping
        // the current position.
        fullPage.setSheetViewMode(value);
        refreshPageCount(true, true, true);
	}

    public final boolean isForcedPageMode()
    {
        return fullPage.isForcedPageMode();
    }

    public final boolean isSheetViewMode()
    {
        return fullPage.isSheetViewMode();
    }

    public final void switchToPageModeAnnotations()
    {
        try
      {
            fullPage.switchToPageModeAnnotations();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
    }

    public final void switchToSheetModeAnnotations()
    {
        try
        {
            fullPage.switchToSheetModeAnnotations();
        }
        catch (Exception e)
        {
			jiLogManager.handleException(parentId, e);
        }
    }

    public final void setShowHiddenCells(boolean value)
  {
      fullPage.setShowHiddenCells(value);
  }

    public final boolean isShowHiddenCells()
  {
		try
		{
            return fullPage.isShowHiddenCells();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			return false;
		}
  }

    public final void showHiddenCells()
  {
		try
		{
            fullPage.showHiddenCells();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
  }

    public final void hideHiddenCells()
  {
		try
		{
            fullPage.hideHiddenCells();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
  }

    public final void adjustAnnotationsForHiddenCells(jiAnnotations colAnn, boolean doNotShift)
  {
		try
		{
            fullPage.adjustAnnotationsForHiddenCells(colAnn, doNotShift);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
  }

    public final void setOverrideImageForeColor(Color value)
  {
	fullPage.setOverrideImageForeColor(value);
  }

    public final void setOverrideImageForeColors(Color[] value)
  {
	fullPage.setOverrideImageForeColors(value);
  }

    public final void setBackgroundImage(Object image, int pos)
	{
		fullPage.setBackgroundImage(image, pos);
	}

    public final void setBackgroundImages(Object[] images, int pos)
  {
	fullPage.setBackgroundImages(images, pos);
  }

    public final void setMagBounds(Rectangle bounds, Object histogram)
	{
        fullPage.setMagBounds(bounds, histogram);
	}

    public final Rectangle getMagBounds(Object histogram)
	{
        return fullPage.getMagBounds(histogram);
	}

    /**
     * Besides the view mode, this also needs AREA_ZOOM_ENABLED in the parent's configuration;
     * setAreaCrop below needs AREA_CROP_ENABLED in the same way.
     */
    public final void setAreaZoom(boolean value)
	{
		// No area actions in the thumbnail view modes (5 and 6)
		if (viewMode != jiDocument.THUMBS_ONLY && viewMode != jiDocument.TWO_PAGE && parent.isSet(jiDocumentConfig.AREA_ZOOM_ENABLED))
            fullPage.setAreaAction(value, jiImageHandler.ZOOM_AREA_ACTION);
	}

    public final boolean isAreaZoom()
	{
        return fullPage.isAreaAction(jiImageHandler.ZOOM_AREA_ACTION);
	}

    public final void setAreaCrop(boolean value)
	{
		if (viewMode != jiDocument.THUMBS_ONLY && viewMode != jiDocument.TWO_PAGE && parent.isSet(jiDocumentConfig.AREA_CROP_ENABLED))
            fullPage.setAreaAction(value, jiImageHandler.CROP_AREA_ACTION);
	}

    public final boolean isAreaCrop()
	{
        return fullPage.isAreaAction(jiImageHandler.CROP_AREA_ACTION);
	}

    public void endAreaRectActionUser(int value)
  {
      fullPage.endAreaRectActionUser(value);
  }

    /**
     * Returns false, without changing anything, in the thumbnail-only and two-page modes.
     */
    public final boolean setAreaRect(boolean value)
	{
		boolean result = true;
		if (viewMode != jiDocument.THUMBS_ONLY && viewMode != jiDocument.TWO_PAGE)
		{
            fullPage.setAreaAction(value, jiImageHandler.RECT_AREA_ACTION);
		}
		else
			result = false;
		return result;
	}

    public final boolean isAreaDragRect()
	{
        return fullPage.isAreaAction(jiImageHandler.RECT_AREA_ACTION);
	}

    public Point getDragRectangleOrigin()
  {
      return fullPage.getDragRectangleOrigin();
  }

    public Dimension getDragRectangle()
  {
      return fullPage.getDragRectangle();
  }

    public int getDragRectangleEndStatus()
  {
      return fullPage.getDragRectangleEndStatus();
  }

    public void showAreaHighlight()
	{
        fullPage.showAreaHighlight();
	}

    public final void setKeepScroll(boolean value)
  {
      fullPage.setKeepScroll(value);
  }

    public final boolean isKeepScroll()
  {
      return fullPage.isKeepScroll();
  }

    public final void setKeepScrollPercent(boolean value)
  {
      fullPage.setKeepScrollPercent(value);
  }

    public final boolean isKeepScrollPercent()
  {
      return fullPage.isKeepScrollPercent();
  }

    public final void setFullPrint(boolean value)
  {
      fullPage.setFullPrint(value);
  }

    public final boolean isFullPrint()
  {
      return fullPage.isFullPrint();
  }

    public final void setZoom(double newZoom)
	{
		try
		{
            fullPage.setZoom(newZoom);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

    public final double getZoom()
  {
      return fullPage.getZoom();
  }

    public final void setHScroll(int value)
	{
        fullPage.setHScroll(value);
	}

    public final int getHScroll()
	{
        return fullPage.getHScroll();
	}

    public final double getHScrollAbs()
  {
      return fullPage.getHScrollAbs();
  }

    public final void setVScroll(int value)
	{
        fullPage.setVScroll(value);
	}

    public final int getVScroll()
	{
        return fullPage.getVScroll();
	}

    public final double getVScrollAbs()
  {
      return fullPage.getVScrollAbs();
  }

    public final void setDraggingEnabled(boolean value)
  {
      fullPage.setDraggingEnabled(value);
  }

    public final boolean isDraggingEnabled()
  {
      return fullPage.isDraggingEnabled();
  }

    public final void setInvert(boolean value)
	{
		try
		{
            fullPage.setInvert(value);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

    public final boolean isInvert()
	{
        // Reads the invert flag of the current page's transformation.
        return fullPage.getPageTransformation(getPage()).invert;
	}

    public boolean isMultipleFiles()
  {
      return multipleFiles;
  }

  public boolean isMultipleFilesMode()
  {
	  // Also true when a page array was given with a non-null first entry, even a single one, in
	  // which case multipleFiles stays false because that needs more than one entry.
	  if (multipleFiles)
		  return true;
	  if (currentPages != null && currentPages.length > 0 && currentPages[0] != null)
		  return true;
	  return false;
  }

    public boolean isMultiPage()
	{
        return fullPage.isMultiPage();
	}

    public final boolean isOriginalPDF()
  {
      return fullPage.isOriginalPDF();
  }

    public final boolean isPDF()
	{
        return fullPage.isPDF();
	}

    public final boolean isOfficeDocument()
	{
		// Covers DOCX and PPTX as fullPage reports them.
		return isDOCX() || isPPTX();
	}

    public final boolean isDOCX()
	{
        return fullPage.isDOCX();
	}

    public final boolean isOriginalDOCX()
  {
      return fullPage.isOriginalDOCX();
  }

    public final boolean isPPTX()
	{
        return fullPage.isPPTX();
	}

    public final boolean isOriginalPPTX()
  {
      return fullPage.isOriginalPPTX();
  }

    public final void setEnhanceStateAndMode(boolean on, int state, boolean draftMode)
  {
      fullPage.setEnhanceStateAndMode(on, state, draftMode);
  }

    public final void setEnhanceStateAndMode(boolean on, int halftoneMode)
  {
      fullPage.setEnhanceStateAndMode(on, halftoneMode);
  }

    public final int getEnhanceState()
  {
      return fullPage.getEnhanceState();
  }

    public final void newEnhanceState(boolean on)
  {
      fullPage.newEnhanceState(on);
  }

    public final boolean isEnhance()
  {
      return fullPage.isEnhance();
  }

    public final void setPageLabelNullifier(String value)
	{
		fullPage.setPageLabelNullifier(value);
	}

    public final void setLabels(String[] docLabels, Color[] docLabelColors, String[] thumbLabels, Color[] docThumbLabelColors)
	{
        // Only the document labels and colours reach fullPage.
        fullPage.setLabels(docLabels, docLabelColors);
	}

    public final void setDocLabels(String[] docLabels, Color[] docLabelColors)
  {
	//Do nothing
  }

    public final String[] getPageLabels()
	{
        return fullPage.getPageLabels();
	}

    public final void setDocumentIndex(String[] docIndex)
  {
	//Do nothing
  }

    public final void appendSearchResults(String[] numFound, ji.filter.search.jiSearchCriteria jiSearchCriteria, boolean enableDrawFoundCells) {
		//Do nothing
	}

    public final void setSearchPercentage(double d) {
		//Do nothing
	}

    public final void clearSearchTerm() {
		//Do nothing
	}

    public final void setSearchText(java.lang.String _text, boolean updateUI) {
		//Do nothing
	}

    public final void clearSearchResults() {
		//Do nothing
	}

	public final List<Integer> removeFindSelections(String sId, boolean clearFix) {
        // With clearFix set nothing is removed and null is returned.
        if (!clearFix)
            return fullPage.removeFindSelections(sId);
        return null;
	}

    public final void drawSearchListFocus() {
		//Do nothing
	}

    public void addDocDocumentIndexItem(String txt, int level) {
		//Do nothing
	}

    public void removeDocDocumentIndexItem(String txt) {
		//Do nothing
	}

    public final void setDocumentNameIndex(String[] docLabels) {
		//Do nothing
	}

    public final String[] getDocumentIndex() {
		//Do nothing
		return null;
	}

    public final String[] getDocumentNameIndex() {
		//Do nothing
		return null;
	}

      public final int getThumbDocPage() {
		//Do nothing
		return 1;
	}

    public final void setThumbDocPage(int docPage) {
		//Do nothing
	}

    public final Color[] getPageLabelColors() {
        return fullPage.getPageLabelColors();
	}

    public final String[] getThumbLabels() {
		//Do nothing
		return null;
	}

    public final Color[] getThumbLabelColors() {
		//Do nothing
		return null;
	}

    public final String[] getDocThumbLabels() {
		//Do nothing
		return null;
	}

    public final Dimension getThumbsScrollsize(int totalPages, int widthLimit, Dimension thumbSize, boolean reader) {
            //Do nothing
            return null;
	}

    public final Color[] getDocThumbLabelColors() {
		//Do nothing
		return null;
	}

    public final void setRetrieveThumbsOnView(boolean b) {
		//Do nothing
	}

    public final void setPrintLabels(boolean value)
	{
        fullPage.setPrintLabels(value);
	}

    public final boolean isPrintLabels()
	{
        return fullPage.isPrintLabels();
	}

    @Override
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}

    public final int getBrightness()
	{
        return fullPage.getBrightness();
	}

    public final int getContrast()
	{
        return fullPage.getContrast();
	}

    public int getImageMidpoint()
	{
        return fullPage.getImageMidpoint();
	}

    public final int getLuminance()
	{
        return fullPage.getLuminance();
	}

    public final void setBrightness(int value)
	{
        fullPage.setBrightness(value);
	}

    public final void setContrast(int value)
	{
        fullPage.setContrast(value);
	}

    public final void setLuminance(int value)
	{
        fullPage.setLuminance(value);
	}

    public final void setImageParameters(int brightness, int contrast, int luminance)
	{
		// Set into full page
        fullPage.setImageParameters(brightness, contrast, luminance);
	}

    public final void setCanReleasePageTransformations(boolean value)
  {
      fullPage.setCanReleasePageTransformations(value);
  }

    public final void setPageParameters(Map<Integer, jiTransformation> parm)
  {
      fullPage.setPageParameters(parm);
  }

    public final void reuseSetPageParameters()
  {
      fullPage.reuseSetPageParameters();
  }

    public final Map<Integer, jiTransformation> getPageParameters()
  {
      return fullPage.getPageParameters();
  }

    public void redraw(boolean useBackgroundBuffer)
	{
        fullPage.redraw(useBackgroundBuffer);
	}

    public final boolean isTIFCompatible()
	{
        return fullPage.isTIFCompatible();
	}

    public final int getViewMode()
  {
      return viewMode;
  }

    public final Rectangle getFullPageBounds()
	{
		return fullPageBounds;
	}

    public final void setThumbsDisplayMode(int thumbsMode, boolean setParent)
	{
	}

	public final int getThumbsDisplayMode()
	{
	    // The mode always comes from the parent's default.
	    return parent.getDefaultThumbsDisplayMode();
	}

	public final void setClearThumbnailsOnNextOpen(boolean value)
	{
		try
        {
            // Stored here and passed to fullPage, which applies it on the next open.
            clearThumbnails = value;
            fullPage.setClearThumbnailsOnNextOpen(value);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

    public final void setViewMode(int mode)
	{
		setViewMode(mode, false);
	}

	/**
	 * Switches between the full-page mode, the modes with thumbnails beside the page, and the
	 * thumbnail-only and two-page modes. It runs when the mode changes or a refresh is forced by
	 * booRefreshMode or forceRefresh. settingMode stays raised throughout, so setBounds lays out
	 * directly instead of starting a bounds thread.
	 */
	public final void setViewMode(int mode, boolean forceRefresh)
  {
		// Mode 0 is the full page view; other modes need the thumbnails
		if (!thumbsInitialised && allowInitThumbs && mode != jiDocument.FULLPAGE)
			initThumbsNow(mode);
		if (this.viewMode != mode || booRefreshMode || forceRefresh)
		{
			try
			{
                boolean doRepaint = false;
                if (this.viewMode == jiDocument.THUMBS_ONLY || this.viewMode == jiDocument.TWO_PAGE)
					doRepaint = true;

                settingMode = true;
                // Leaving a mode in which fullPage renders, the render in progress is aborted
                // first.
                if (this.viewMode != jiDocument.THUMBS_ONLY && this.viewMode != jiDocument.TWO_PAGE)
                    fullPage.abortRender();

                // A page event held back in the previous mode is applied now as the current page,
                // and the full page is no longer marked stale.
                if (delayedPageEvent != null)
                {
                	this.page = delayedPageEvent.getPage();
                	updateFP = false;
                	doRepaint = true;
                	delayedPageEvent = null;
                }

				// Set current view mode
				this.viewMode = mode;

				// Bounds and cached image resources are reset because the display area changes
				// with the mode.
				fullPage.resetBounds();

				fullPage.releaseImageResources();

				// Positions are worked out for the new mode before fullPage is told about it.
				setPositions();
				switch (this.viewMode)
				{
					case jiDocument.FULLPAGE:
						// Allow net cache to abort
						fullPage.setAllowNetAbort(true);
						// Show the magnifier image
						fullPage.showMagnifier();
						fullPage.setViewMode(this.viewMode);
						if (!fullPage.asComponent().isVisible())
							fullPage.asComponent().setVisible(true);
						break;
					case jiDocument.THUMBS_WEST:
					case jiDocument.THUMBS_NORTH:
					case jiDocument.THUMBS_EAST:
					case jiDocument.THUMBS_SOUTH:
						// Dont allow net cache to abort
						fullPage.setAllowNetAbort(false);
						// Show the magnifier image
						fullPage.showMagnifier();
						fullPage.setViewMode(this.viewMode);
						if (!fullPage.asComponent().isVisible())
							fullPage.asComponent().setVisible(true);
						break;
                    // Both modes without a full page hide fullPage and the split bar.
                    case jiDocument.THUMBS_ONLY:
                    case jiDocument.TWO_PAGE:
						// Hide the magnifier image
						fullPage.hideMagnifier();
						// Dont allow net cache to abort
						fullPage.setAllowNetAbort(false);
						// Hide the reader
						if (fullPage.asComponent().isVisible())
							fullPage.asComponent().setVisible(false);
						fullPage.setViewMode(this.viewMode);
						setSplitBarVisible(false);
						break;
				}

				// Find-result highlights are rebuilt for the current page when find is allowed.
				if (parent.isAllowFind())
					reloadAnnotationsForFindResults(getPage());

				// Cleared only after the switch succeeds, so a failed switch is retried on the
				// next call.
				booRefreshMode = false;
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}
			finally
			{
                // Reset in finally so setBounds goes back to the threaded layout even after an
                // error.
                settingMode = false;
			}
		}
  }

    public void setScrollbars(boolean value)
    {
        try
        {
            fullPage.setScrollbars(value);
            // Scrollbars change the drawing area, so the page is redrawn.
            generateFullPage();
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public boolean isScrollbars()
    {
        return fullPage.isScrollbars();
    }

    public final void scrollNorth()
	{
        fullPage.scrollNorth();
	}

    public final void scrollSouth()
	{
        fullPage.scrollSouth();
	}

    public final void scrollWest()
	{
        fullPage.scrollWest();
	}

    public final void scrollEast()
	{
        fullPage.scrollEast();
	}

    public final void drawTrialLogo()
	{
        fullPage.drawTrialLogo();
	}

	@Override
	public final void setEnabled(boolean enabled)
	{
		setEnabled(enabled, false);
	}

    public final void selectAnnotationsOnPage()
  {
      try
      {
        fullPage.selectAnnotationsOnPage();
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }
  }

    public final void showNextFindResult(int imageX, int imageY, long objName, boolean usePageRelativeCoordinates)
    {
        try
        {
            fullPage.showNextFindResult(imageX, imageY, objName, usePageRelativeCoordinates);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void showFirstFindResult()
	{
	}

    public final void reloadAnnotationsForFindResults(int pageToAlwaysAdd)
  {
	try
	{
    fullPage.reloadAnnotationsForFindResults(pageToAlwaysAdd);
	}
    catch (Exception e)
    {
        jiLogManager.handleException(parentId, e);
    }
  }

    public final void setEnabled(boolean enabled, boolean buttons)
    {
        try
        {
            fullPage.setEnabled(enabled, buttons);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final boolean getEnabled()
  {
      return fullPage.isEnabled();
  }

	/**
	 * For a multi-file document without server custom pages, the entry at the one-based pageNum is
	 * resolved by its type: a string or URL is fetched through the net cache, while a page locator
	 * or local source is used directly. In every other case fullPage's current file is used, or
	 * localFile when fullPage has none. pageNum must lie within currentPages.
	 */
	public LocalDocumentSource currentLocalFile(int pageNum) throws Exception
	{
      if (fullPage.isMultipleFiles() && customNumPages == 0)
      {
        Object pageObj = currentPages[pageNum - 1];
        if (pageObj instanceof String)
        {
          return netCache.getFile((String)pageObj, getDescription(), parent, this);
        }
        else if (pageObj instanceof jiDocument.PageLocator)
        {
          return ((jiDocument.PageLocator)pageObj).getDocumentSource();
        }
        else if (pageObj instanceof LocalDocumentSource)
        	return (LocalDocumentSource)pageObj;
        else
        {
          // URL entries are fetched with request type 0; the connecting and reading messages
          // include the handler's current page number.
          return netCache.getFile(0, (URL)pageObj, true, true, getDescription(), getConnectingMessage(), getReadingMessage(), true, parent, this, (jiJavaScriptFirer)fullPage);
        }
      }
      else if (fullPage.currentLocalFile() == null)
        return localFile;
      return fullPage.currentLocalFile();
	}

    public final boolean[] saveDocument(String filename, String target,              int pages,                 boolean[] booPages,         jiDocument par, boolean flatten, boolean subfolders,         boolean v1DocumentConversion, boolean addtofolder,             boolean copyPDF,                   boolean saveNativeJavaScript, boolean showMetaDataDialog, Properties props) throws Exception
	{
        // Adds a null rectangle to the call, which means no region.
        return saveDocument(filename,  target,                   pages,                   booPages,                   par,            flatten, subfolders,                       v1DocumentConversion,                    addtofolder,                        copyPDF, saveNativeJavaScript,                   showMetaDataDialog, props, null);
	}

    public final boolean isDocLocal()
  {
      return docIsLocal;
  }

    public final void saveToImage(ImageOutputStreamGetter out, Rectangle bounds, Color color) throws Exception
    {
        fullPage.saveToImage(out, bounds, color);
    }

    public final boolean[] saveDocument(String filename, String target,              int pages,          boolean[] booPages,                        jiDocument parent,       boolean flatten, boolean subfolders,         boolean v1DocumentConversion, boolean addtofolder,             boolean copyPDF,                   boolean saveNativeJavaScript, boolean showMetaDataDialog, Properties props, Rectangle jiConversionRect) throws Exception
    {
        // Uses fullPage's current zoom as ratio, fill type 0 and the parent as status dispatcher.
        // The arguments map by position onto the full overload: target becomes format, pages
        // becomes mode, booPages becomes selectedPages, flatten becomes saveServer, subfolders
        // becomes imageCompression, v1DocumentConversion becomes ignoreExisting, addtofolder
        // becomes documentSame, copyPDF becomes savePrefs, saveNativeJavaScript becomes
        // imageSameOnly and showMetaDataDialog becomes forceSave.
        return saveDocument(filename, target,  pages,   booPages,                   parent, flatten, subfolders,         v1DocumentConversion, addtofolder,             copyPDF,                   saveNativeJavaScript,                                        showMetaDataDialog, props, jiConversionRect, fullPage.getZoom(), 0, parent);
    }

    /**
     * Save the document, or the selected pages, as fileName,
     * either locally or to the server.
     * Returns the pages that were saved.
     */
    public final boolean[] saveDocument(
            final String fileName, final String format, final int mode, final boolean[] selectedPages,
            final jiDocument doc, final boolean saveServer, final boolean imageCompression,
            final boolean ignoreExisting, final boolean documentSame, final boolean savePrefs, final boolean imageSameOnly,
            final boolean forceSave, final Properties parameters, final Rectangle rectangle,
            final double ratio, final int fillType, final jiStatusListener dispatcher
    ) throws Exception {
        // Uses one of two strategies. If a rewrite is needed (convertImage), fullPage.save writes
        // the pages to a temp file; otherwise the current page's source file is copied byte by
        // byte. The temp file is then sent to the server or renamed over the target, and it is
        // deleted at the end. Imported images are refused with null.
        if (imported) {
            return null;
        }

        // Return value to tell calling procedure what pages where saved
        boolean[] savedPages = null;
        // Page passed to the server as the page parameter, if any
        int returnValue = -1;

        // A document should already have been
        // opened.
        raiseNotOpen();

        // The temp names below come from this cache.
        initializeCache(doc);

        String theFilename = null;
        boolean cancelSwitch = false;
        String extension = null;
        // For local saves the temp file takes the target's extension (tif for the tiff format);
        // server saves use a plain temp name.
        if (!saveServer) {
            // Pick the extension of the temp file
            if ("tiff".equals(format)) {
                extension = "tif";
            } else extension = jiExtensionUtil.getExtension(fileName);
        }

        if (extension != null) {
            theFilename = fileCache.getTempFilename(extension, false, 0, "svdc");
        } else {
            theFilename = fileCache.getTempFilename();
        }
        jiFile tempFileStream = null;

        try {
            final String commonMessage = strRes(jiMsgConstants.ioSaving) + " " + strRes(jiMsgConstants.ioDocument);
            final String ofMessageJustOf = strRes(jiMsgConstants.ioOf);

            showPercent(0);
            showStatus(commonMessage + "...");

            boolean upload = true;

            // Will need to re-write document?
            boolean convertImage = false;

            // Is a page, set of pages or whole document selected?
            boolean pagesAlreadySelected = false;

            // Number of pages actually selected
            int noOfPagesSelected = 0;

            // Last page selected (hopefully the only page)
            int lastSelectedPage = -1;

            // Count the number of pages selected, and find the last
            // one if we've been asked to save selected pages
            if (mode > 0) {
                // mode > 0 means selectedPages applies. lastSelectedPage is zero-based; for
                // example selections {false, true, false, true} give a count of 2 and index 3.
                pagesAlreadySelected = true;
                for (int i = 0; i < selectedPages.length; i++) {
                    if (selectedPages[i]) {
                        noOfPagesSelected++;
                        lastSelectedPage = i;
                    }
                }
            }

            // Whether a copied file is reported as the selected pages only
            final boolean copiedSelectedPagesOnly = false;

            // If just one page of a multiple file document is selected,
            // only rewrite it when its file holds more than one page
            if (!doc.isSet(jiDocumentConfig.SAVEPAGE_ALWAYS_OUTPUT_TIFF) && noOfPagesSelected == 1 && isMultipleFiles() && !isUsingCustomPages()) {
                // When one page of a multi-file document is selected, it is only rewritten if its
                // file holds more than one page; a single-page file can be copied as it is.
                if (!getImageHeader(lastSelectedPage + 1, true).isSinglePageFile()) {
                    convertImage = true;
                }
            } else if (isMultipleFiles() && !isUsingCustomPages()) {
                // Then this is a multiple file document
                if (documentSame) {
                    // Remember the single selected page
                    if (noOfPagesSelected == 1) {
                        for (int i = 0; i < selectedPages.length; i++) {
                            if (selectedPages[i]) {
                                // returnValue becomes the one-based page, which is later added to
                                // the server URL as page=.
                                returnValue = i + 1;
                            }
                        }
                    }
                }
                convertImage = true;
            } else if (getNumPages() <= 1 && !CommonUtil.isServer()) {
                // Single page, rewrite only if the annotations changed
                convertImage = isWangAnnotationsChanged(getAnnotations(), !saveServer, null);
            } else if (fullPage.isSave()) {
                // For other saveable documents, a page selection or changed annotations force a
                // rewrite, and so does a TIFF target from a source that is not TIFF compatible.
                convertImage = pagesAlreadySelected || isWangAnnotationsChanged(getAnnotations(), !saveServer, null);
                if (!convertImage) {
                    // Need to convert for TIFF
                    convertImage = !isTIFCompatible() && ("tiff".equals(format));
                }
            }

            // check if we need to re-write the image to a different file type
            // before copying over.
            if (ignoreExisting) {
                // Each of the following conditions forces a rewrite on its own; none of them can
                // turn it off again.
                convertImage = true;
            }

            if ((jiMimeTypes.isTIFFExtension(extension) || "tiff".equals(format)) && !isTIFCompatible()) {
                // The source is not TIFF compatible, so convert to TIFF
                convertImage = true;
            }

            // With TIFF_SAVE_ROTATION set, every local save that has an extension is rewritten.
            if (!jiUtil.isEmpty(extension) && jiConfig.isSet(jiConfig.TIFF_SAVE_ROTATION, parentId)) {
                convertImage = true;
            }

            // Saving thumbnails always rewrites
            if (savePrefs) {
                convertImage = true;
            }

            if (forceSave) {
                convertImage = true;
            }

            // If part of the image is selected, then we will need
            // to rewrite
            if (rectangle != null) {
                convertImage = true;
            }

            // If the job options are set so that we save multiple formats then
            // rewrite too
            if (doc.isSet(jiDocumentConfig.SUPPORT_MULTIPLE_SAVE_FORMATS)) {
                convertImage = true;
            }

            if (convertImage) {
                // A rewrite takes the place of the byte copy.
                upload = false;
                boolean[] pagesPassedIn = null;
                if (selectedPages != null && mode > 0) {
                    // We have to take a copy of the parameter, because
                    // this will be updated during the save
                    pagesPassedIn = new boolean[selectedPages.length];
                    for (int i = 0; i < selectedPages.length; i++) {
                        pagesPassedIn[i] = selectedPages[i];
                    }
                }

                // Writes each selected page to its own TIFF file. The base of fileName gets _1, _2
                // and so on, numbered by page position, so pages 2 and 4 of 4 give name_2.tif and
                // name_4.tif; in mode 1 the page goes to fileName itself. Only entry i of
                // targetPages is true during each save call, so each file holds one page.
                if (savePrefs) {
                    Dimension thumbSize = new Dimension(120, 120);
                    if (prefs != null)
                        thumbSize = prefs.getThumbsSize(thumbSize);

                    upload = false;

                    int pgNo = 1;
                    final boolean[] targetPages = new boolean[getNumPages()];
                    final String saveFormat = "tif";
                    String targetFileName = null;
                    // Numbering starts at 1
                    String pageFilename = jiResourceLocationUtils.getFullFilePath(fileName, false);
                    theFilename.lastIndexOf(".");
                    for (int i = 0; i < targetPages.length; i++) {
                        if (mode != 1) //ie more than 1 page
                        {
                            // This will create filenames of fileName_1, fileName_2, etc
                            targetFileName = pageFilename + "_" + pgNo + "." + saveFormat;
                            pgNo++;
                        } else {
                            // Current page only mode
                            targetFileName = fileName;
                        }
                        if (selectedPages != null) {
                            if (i < selectedPages.length) {
                                targetPages[i] = selectedPages[i];
                            } else {
                                targetPages[i] = false;
                            }
                        } else {
                            targetPages[i] = true;
                        }
                        if (targetPages[i]) {
                            // Any existing target file is removed before it is written.
                            jiFileUtils.delete(targetFileName, parentId);
                            final int imageOperations = 0;
                            tempFileStream = jiFileFactory.get().createInstance(targetFileName, true, false, imageOperations, parentId);
                            savedPages = fullPage.save(targetPages, tempFileStream, getDocument(), saveServer, imageCompression, savePrefs, thumbSize.width, thumbSize.height, imageSameOnly, parameters);
                            tempFileStream.close();
                            tempFileStream = null;
                        }
                        targetPages[i] = false;
                    }
                } else {
                    // Single file
                    tempFileStream = jiFileFactory.get().createInstance(theFilename, true, false, 0, parentId);
                    // savedPages reports which pages were written; a null result is treated as
                    // cancelled below.
                    savedPages = fullPage.save(pagesPassedIn, tempFileStream, getDocument(), saveServer, imageCompression, savePrefs, rectangle, false, imageSameOnly, parameters, ratio, fillType, dispatcher);
                }
                // Finding no pages to write turns off the upload; for a multi-page save it also
                // builds the three message parts.
                if (!savePrefs && savedPages != null) {
                    if (savedPages.length > 0) {
                        // Got some pages
                        showStatus(strRes(jiMsgConstants.ioSaved) + ".");
                    } else if (!documentSame) {
                        //  Nothing saved with multiple pages
                        final String s1, s2, s3;
                        s1 = strRes(jiMsgConstants.docSaveChange1) + "\n";
                        s2 = strRes(jiMsgConstants.docSaveNoPages) + "\n";
                        s3 = strRes(jiMsgConstants.ioSavePage) + "\n \n";
                        upload = false;
                    } else {
                        // Nothing to save
                        upload = false;
                    }
                } else if (!savePrefs) {
                    // Nothing was saved, treat as cancelled
                    upload = false;
                    // Makes the finally block delete the partial file and skip both the upload and
                    // the rename.
                    cancelSwitch = true;
                }
            }

            // Copy the document file of the current page
            if (upload && !savePrefs) {
                // The copy source is the current page's file. For server custom pages the whole
                // original document is fetched again through the streamer URL instead.
                LocalDocumentSource docFile = currentLocalFile(getPage());
                if (docFile != null) {
                    if (isUsingCustomPages()) {
                        // Fetch the whole document
                        URL urlConverted = null;
                        final Object dna = doc.getOriginalDocument();
                        if (dna instanceof URL) {
                            urlConverted = (URL) dna;
                        } else if (dna instanceof String) {
                            urlConverted = new URL((String) dna);
                        }
                        final URL whole = processStreamerURLWholeDoc(urlConverted, parentId, false);

                        final int docRequest = 0;

                        docFile = netCache.getFile(docRequest, whole, true, true,
                                getDescription(), getConnectingMessage(true),
                                getReadingMessage(true), true, doc, this, doc);
                    }

                    // Now copy it into a temp file
                    int bytesRead;
                    final byte[] buffer = new byte[10 * 1024]; // 10 K
                    int chunksize;

                    long lengthOfsteam = 0;
                    long totalTransfer = 0;

                    jiFileRead streamFile = jiFileFactory.get().createInstance(docFile, false, false, 0, parentId);

                    try {
                        // For extended files only the length before the extension counts, so the
                        // total and the percent reflect the document's bytes.
                        lengthOfsteam = streamFile.length();
                        if (streamFile.isExtended())
                            lengthOfsteam = streamFile.getLengthExcludingExtension();
                        // The max, min and max that follow give a chunk size of 10240 bytes for
                        // any length, the same as the buffer.
                        final long p1 = lengthOfsteam / 25;
                        chunksize = (int) Math.max(2048, p1);
                        totalTransfer = 0;
                        chunksize = Math.min(chunksize, 2048);
                        chunksize = Math.max(chunksize, 10 * 1024);

                        theFilename = fileCache.getTempFilename();
                        tempFileStream = jiFileFactory.get().createInstance(theFilename, true, false, 0, false, parentId);
                        final jiFile bos = tempFileStream;

                        final String lengthText = jiUtil.getValueAsText(lengthOfsteam, parentId);
                        totalTransfer = 0;
                        showStatus(commonMessage + "...");

                        final long start = System.currentTimeMillis();

                        bytesRead = streamFile.read(buffer, 0, chunksize);

                        long end = System.currentTimeMillis(); // amount of time taken to read that data block

                        totalTransfer = bytesRead;

                        // The percent is taken from the bytes copied so far, before each write;
                        // for example after 30 K of a 120 K file it shows 25. Copying stops at the
                        // first read that returns nothing positive.
                        while (bytesRead > 0 && !cancelSwitch) {
                            int percentDone = (int) (100 * totalTransfer / lengthOfsteam);
                            showPercent(percentDone);
                            showStatus(commonMessage + " " + jiUtil.getValueAsText(totalTransfer, parentId) + " " + ofMessageJustOf + " " + lengthText + "...");
                            bos.write(buffer, 0, bytesRead);

                            final long startNext = System.currentTimeMillis();
                            bytesRead = streamFile.read(buffer, 0, chunksize);

                            end = System.currentTimeMillis(); // amount of time taken to read that data block
                            totalTransfer = totalTransfer + bytesRead;
                        }
                        if (!cancelSwitch) {
                            showStatus(strRes(jiMsgConstants.ioSaved) + ".");
                        }

                        // Associate copied file with new modified version
                        final Object doc2 = getDocument();
                        // Tells fullPage which source the saved copy belongs to, together with the
                        // current page.
                        if (doc2 != null)
                            fullPage.saved(doc2.toString(), getPage());

                        if (copiedSelectedPagesOnly) {
                            savedPages = selectedPages;
                        } else {
                            savedPages = new boolean[getNumPages()];
                            for (int i = 0; i < savedPages.length; i++) {
                                savedPages[i] = true;
                            }
                        }
                    } finally {
                        try {
                            streamFile.close();
                            streamFile = null;
                        } catch (final Exception e) {
                            jiLogManager.handleException(parentId, e);
                        }
                    }
                }
            }

            showPercent(0);
        } catch (final jiInputRequiredException e) {
            if (jiLogManager.isTrace(TraceParameter.TRACE_BURN)) {
                jiLogManager.logText(parentId, e.getMessage());
            }
            throw e;
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
            // JS event 31 reports the failure before the exception goes to the caller.
            fireJSEvent(31, "SaveDocument Failed(1)", false);
            jiLogManager.handleException(parentId, e);
            throw e;
        } finally {
            try {
                if (tempFileStream != null) {
                    tempFileStream.close();
                    tempFileStream = null;
                }

                if (cancelSwitch) {
                    if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(parentId, "Save cancelled");
                    }
                    // Delete the partial save
                    jiFileUtils.delete(theFilename, parentId);
                } else {
                    // Don't copy over the file if we wanted to save the prefs
                    if (!savePrefs) {
                        // If the user asked us to save to a URL, then do that
                        String outputFN = fileName;
                        // When returnValue is set it is added as a page parameter, with ? or &
                        // depending on whether the URL already has a query; for example save.jsp
                        // becomes save.jsp?page=3.
                        if (saveServer) {
                            if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                                jiLogManager.logText(parentId, "Saving document to server");
                            }
                            jiUtil2.setRetrievalText(strRes(jiMsgConstants.sendingtoServer) + "...");

                            if (returnValue != -1) {
                                if (outputFN.indexOf("?") == -1) {
                                    outputFN = outputFN + "?page=" + returnValue;
                                } else {
                                    outputFN = outputFN + "&page=" + returnValue;
                                }
                            }
                            // A rejected upload becomes a jiServerException after the failure text
                            // has been shown on the status line.
                            if (!sendFileToServer(outputFN, doc.getSaveURLType(), this, theFilename)) {
                                showStatus(strRes(jiMsgConstants.ioSaveToServerFailed));
                                tempFileStream = null;
                                // Could not save to the server
                                throw new jiServerException(strRes(jiMsgConstants.ioSaveToServerFailed));
                            }
                        }
                        // Otherwise we are saving locally
                        else {
                            if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                                jiLogManager.logText(parentId, "Saving document to disc");
                            }

                            // The configured save extension replaces the one given
                            final String extChange = doc.getStr(jiDocumentConfig.SAVE_EXTENSION);
                            if (extChange != null) {
                                outputFN = jiResourceLocationUtils.getFullFilePath(outputFN, false) + "." + extChange;
                            }
                            // Try to close ras (if needed)
                            boolean wasRas = false;
                            try {
                                // If the target is the file fullPage is reading from, that file is
                                // closed while it is deleted and replaced, and reopened
                                // afterwards.
                                wasRas = fullPage.isRasFile(outputFN);
                            } catch (final Exception exc) {
                                exc.printStackTrace();
                            }

                            if (wasRas) {
                                // Close the raster file while it is replaced
                                fullPage.temporarilyCloseRas();
                            }
                            try {
                                jiFileUtils.delete(outputFN, parentId);
                            } catch (final Exception exc) {
                                jiLogManager.handleException(parentId, exc);
                            }

                            // The temp file is renamed onto the target, which completes the local
                            // save.
                            jiFileUtils.rename(theFilename, outputFN, parentId, true);

                            // Reopen the raster file
                            fullPage.reopenRas();
                        }
                    }
                    // JS event 31 reports a save that wrote nothing and 42 a completed one.
                    if (savedPages == null) {
                        fireJSEvent(31, "SaveDocument Failed(2)", false);
                    } else {
                        fireJSEvent(42, "SaveDocument Complete", false);
                    }
                }
            } catch (final Exception e) {
                fireJSEvent(31, "SaveDocument Failed(2)", false);
                throw e;
            }
            finally {
                try {
                    // Always delete the temp file
                    jiFileUtils.delete(theFilename, parentId);
                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }

                try {
                    // Reopened here as well, so an exception between the close and the rename
                    // still leaves fullPage with its file.
                    fullPage.reopenRas();
                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            }

            // The page status is redrawn after every save attempt that did not throw earlier.
            showPageStatus();
        }
        return savedPages;
    }

    @Override
    public final void setBackground(final Color color) {

        try {
            super.setBackground(color);
            // The colour is also applied to the children through jiUtil2.
            jiUtil2.setMyBackground(this, color);

            repaint();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }

    }

    /**
     * Upload a file to the server.
     * Returns false if it could not be sent or the server did not accept it.
     */
    private boolean sendFileToServer(final String urlToSend, final int saveType, final jiStatusListener dispatcher, final String fileName) throws Exception {
        // saveType 0 sends the file through the GET helper and returns its result directly; 2
        // posts it to a servlet; any other value uses a plain POST. Success needs both a completed
        // send and a server reply that tidies to empty or passes responseOK.
        jiServerConnection newURLCon = null;

        // Return successful or otherwise
        boolean returnValue = true;
        String returnVal = null;
        // Decide whether to use servlet or use post
        final boolean usingServlet = (saveType == 2);
        jiFile fin = null;
        String message;

        try {
            int fileLength;

            // Open up file stream
            try {
                fin = jiFileFactory.get().createInstance(fileName, false, false, 0, parentId);
                // The file length is cast to int for the connection.
                fileLength = (int) fin.length();
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "Failed to open " + fileName + " for reading");
                return false;
            }

            URL theURL = null;
            // Relative URLs are resolved against the code base.
            final Object obj = jiUtil.getURL(jiUtil2.getCodeBase(parentId), urlToSend, parentId);

            if (obj instanceof URL) {
                theURL = (URL) obj;
            }

            if (theURL == null) {
                jiLogManager.logText(parentId, "Failed to validate URL: " + urlToSend);
                return false;
            }

            final boolean compressStream = false;

            if (saveType == 0) {
                // dispatcher was passed in so that
                // we can get information for status line
                return jiServerConnection.sendFileAsGet(theURL.toString(), fileName, parentId, dispatcher, parent, parent);
            }

            try {
                newURLCon = new jiServerConnection(theURL, parentId, usingServlet,
                        fileLength, parent, compressStream);
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "Failed to make connection to " + theURL);
                return false;
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE) || jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                if (usingServlet) {
                    jiLogManager.logText(parentId, "Sending image data to servlet " + theURL);
                } else {
                    jiLogManager.logText(parentId, "Sending image using POST " + theURL);
                }
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE) || jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                jiLogManager.logText(parentId, "Sending total of " + fileLength + " bytes...");
            }
            try {
                if (usingServlet) // Saving to a servlet
                {
                    newURLCon.sendToServlet(dispatcher, fin);
                } else {
                    newURLCon.fileSendToPost(dispatcher, fin, compressStream);
                }
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "Send failed: " + e.getMessage());

                if (dispatcher != null) {
                    dispatcher.statusChanged(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, jiMsg.strRes(jiMsgConstants.msgSaveFailed, parentId) + "."));
                }
                // A failed send is reported, but the reply is still read so the server's response
                // can be logged.
                returnValue = false;
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE)
                    || jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                jiLogManager.logText(parentId, "Waiting for reply...");
            }

            returnVal = newURLCon.getPostResponse();
            String myresp = jiServerConnection.tidyResponse(returnVal, parentId, jiLogManager.isTrace(TraceParameter.TRACE));
            // An empty tidied response counts as no problem; any other response must pass
            // responseOK.
            boolean problem = ((!myresp.equals("")) & ((myresp == null) || (!jiServerConnection.responseOK(myresp))));

            if (!problem) {
                try {
                    // Just read the first part of it, since we
                    // only need to make sure it starts with
                    // <Ok>
                    returnVal = newURLCon.readInputStream(1024);
                } catch (final IOException e) {
                    jiLogManager.handleException(parentId, e);
                    final String header = newURLCon.getConnection().getHeaderField(0);
                    if (header != null) {
                        throw new IOException("Error saving annotations, server returned: " + header);
                    } else {
                        throw new IOException("Error saving annotations");
                    }
                }

                // HTML responses are treated as OK
                if (returnVal != null) {
                    if (returnVal.toLowerCase().indexOf("doctype html") >= 0) {
                        returnVal = "<ok>";
                    }
                    // The body that was read is tidied and checked in the same way, so a body that
                    // is not OK turns the save into a failure.
                    myresp = jiServerConnection.tidyResponse(returnVal, parentId, jiLogManager.isTrace(TraceParameter.TRACE));
                    problem = ((!myresp.equals("")) & ((myresp == null) || (!jiServerConnection.responseOK(myresp))));
                }
            }

            if (problem) {
                returnValue = false;
                message = "";
                jiLogManager.logText(parentId, "Annotation Save: Server response: " + myresp);
                message = message + strRes(jiMsgConstants.msgServerProblem);
                jiLogManager.logText(parentId, message);

                if (jiUtil.isEmpty(returnVal)) {
                    jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                } else {
                    jiLogManager.logText(parentId, "Reply received (" + returnVal.length() + " bytes): " + returnVal);
                }
            } else {
                if (jiLogManager.isTrace(TraceParameter.TRACE)) {
                    if (usingServlet) {
                        if (jiUtil.isEmpty(returnVal)) {
                            jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                        } else {
                            jiLogManager.logText(parentId, "Reply received (" + returnVal.length() + " bytes): " + returnVal);
                        }
                    }
                }
            }

            return returnValue;
        } finally {
            // The file and the connection are released in separate tries, so a failure in one does
            // not skip the other.
            try {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (final Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                    fin = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                if (newURLCon != null) {
                    newURLCon.releaseResources();
                    newURLCon = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final Color getBackground() {
        return super.getBackground();
    }

    public final boolean isSourceImageArea(final EventObject e) {
        return fullPage.isSourceImageArea(e);
    }

    public final void removejiStatusListener(final jiStatusListener newListener) {
        // Removing a listener that was never added, or before any add, has no effect; the other
        // remove methods below behave the same.
        if (jiStatusListeners != null) {
            if (jiStatusListeners.contains(newListener)) {
                jiStatusListeners.remove(newListener);
            }
        }
    }

    public boolean isSourceThumbs(final Object source) {
        return false;
    }

    public final void addjiStatusListener(final jiStatusListener newListener) {
        // Listener sets are created on first add, and a listener already present is not added
        // twice, so each one gets an event only once. Delivery order follows the HashSet and is
        // not defined.
        if (jiStatusListeners == null) {
            jiStatusListeners = new HashSet<jiStatusListener>(2);
        }
        if (!jiStatusListeners.contains(newListener)) {
            jiStatusListeners.add(newListener);
        }
    }

    public final void removejiClipListener(final jiClipListener newListener) {
        if (jiClipListeners != null) {
            if (jiClipListeners.contains(newListener)) {
                jiClipListeners.remove(newListener);
            }
        }
    }

    public final void addjiClipListener(final jiClipListener newListener) {
        if (jiClipListeners == null) {
            jiClipListeners = new HashSet<jiClipListener>(2);
        }
        if (!jiClipListeners.contains(newListener)) {
            jiClipListeners.add(newListener);
        }
    }

    public final void removejiDisplayListener(final jiDisplayListener newListener) {
        if (jiDisplayListeners != null) {
            if (jiDisplayListeners.contains(newListener)) {
                jiDisplayListeners.remove(newListener);
            }
        }
    }

    public final void removeJSListenerImage(final jiJavaScriptListener newListener) {
        fullPage.removeJSListener(newListener);
    }

    public final void addJSListenerImage(final jiJavaScriptListener newListener) {
        fullPage.addJSListener(newListener);
    }

    public final void addjiDisplayListener(final jiDisplayListener newListener) {
        if (jiDisplayListeners == null) {
            jiDisplayListeners = new HashSet<jiDisplayListener>(2);
        }
        if (!jiDisplayListeners.contains(newListener)) {
            jiDisplayListeners.add(newListener);
        }
    }

    public final void removejiPageListener(final jiPageListener newListener) {
        if (jiPageListeners != null) {
            if (jiPageListeners.contains(newListener)) {
                jiPageListeners.remove(newListener);
            }
        }
    }

    public final void addjiPageListener(final jiPageListener newListener) {
        if (jiPageListeners == null) {
            jiPageListeners = new HashSet<jiPageListener>(2);
        }
        if (!jiPageListeners.contains(newListener)) {
            jiPageListeners.add(newListener);
        }
    }

	/**
	 * Releases the resources allocated by this document handler. Note the
	 * reference to the parent document is also set to null.
	 */
	public void releaseResources() {
		// The teardown inside runs only once, guarded by released, but parent is cleared and the
		// net cache released on every call.
		if (!released) {
			try {
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel1");

				released = true;
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel2");

				// The dispatcher is detached first so no queued event reaches this handler during
				// teardown.
				if (eventDispatcher != null) {
					eventDispatcher.removeDispatchListener(this);
					eventDispatcher.releaseResources();
					eventDispatcher = null;
				}

				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel51");

				if (jiStatusListeners != null) jiStatusListeners.clear();
				if (jiDisplayListeners != null) jiDisplayListeners.clear();
				if (jiClipListeners != null) jiClipListeners.clear();
				if (jiPageListeners != null) jiPageListeners.clear();

				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel6");

				// Detaches this handler from fullPage's events, removes its component and releases
				// it.
				fullPage.removejiStatusListener(this);
				fullPage.printEnd();
				fullPage.removejiDisplayListener(this);
				fullPage.removejiClipListener(this);
				fullPage.removeActionListener(this);
				remove(fullPage.asComponent());
				fullPage.releaseResources();
				if (prefs != null) {
					prefs.releaseResources();
					prefs = null;
				}
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel8");

				if (ras != null) {
					ras.close();
					ras = null;
				}
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel9a");

				// The panel's own release runs last, after the child handler and the cache file
				// are gone.
				super.releaseResources();

			} catch (Exception ex) {
				jiLogManager.handleException(parentId, ex);
			}
		}
		// After this, isShuttingDown returns true, which also ends the generator loop.
		parent = null;
		try {
			if (netCache != null) netCache.releaseResources();
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel10");

	}

    private final void addThumbsToolPanel() {
	}

    private final void addSearchToolPanel() {
	}

    private final void addSplitBar() {
	}

    private final void setSplitBarVisible(boolean visible) {
	}

    public final void setDisplaySelected(boolean display) {
	}

    public final boolean isDisplaySelected() {
		return false;
	}

    public final void setMinimumWidth(int minimumWidth) {
		this.minimumWidth = minimumWidth;
	}

    public final int getMinimumWidth() {
		return minimumWidth;
	}

    public final void setMinimumHeight(int minimumHeight) {
		this.minimumHeight = minimumHeight;
	}

    public final int getMinimumHeight() {
		return minimumHeight;
	}

    /**
     * 30x30 unless changed by the setters; the preferred size is the same.
     */
    public final Dimension getMinimumSize() {
		return new Dimension(minimumWidth, minimumHeight);
	}

    public final Dimension getPreferredSize() {
		return getMinimumSize();
	}

    public final void setThumbsText(boolean set) {
	}

    public void setThumbnailSize(Dimension dim) {
	}

    public Dimension getThumbnailSize() {
		return new Dimension(0, 0);
	}

    /**
     * Generation is switched off while the panel moves and switched on again by whatever lays it
     * out: normally a bounds thread or an invokeLater task, or directly here while setViewMode is
     * running (settingMode). Empty or negative bounds leave generation off until the next valid
     * call.
     */
    public final void setBounds(int x, int y, int w, int h) {
		try {
			setGenerateEnabled(false);
			getBounds();
			super.setBounds(x, y, w, h);
			if (!settingMode) {
				if (x >= 0 && y >= 0 && w > 0 && h > 0) startBoundsThread();
			} else {
				if (x >= 0 && y >= 0 && w > 0 && h > 0) {
					setGenerateEnabled(true);
					setPositions();
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    /**
     * With USE_STARTBOUNDS_THREAD, a single jiBoundsThread handles a burst of resizes, and later
     * calls only ask it for another pass. Otherwise the same three steps are queued through
     * jiUtil2.invokeLater.
     */
    public final void startBoundsThread() {
		if (jiConfig.isSet(jiConfig.USE_STARTBOUNDS_THREAD, parentId)) {
			if (boundsThread == null) {
				boundsThread = new jiBoundsThread();
				jiThreadFactory.createAndStart(parentId, boundsThread);
			} else boundsThread.doRepeat();
		} else {
			jiUtil2.invokeLater(new Runnable() {

				public void run() {
					setPositions();
					setGenerateEnabled(true);
					generate();
				}
			}, true, parentId);
		}
	}

    public final void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

    private final void initializeCache(Object doc) throws Exception {
		/* Fetch the cache file on first use. */
		if (fileCache == null) fileCache = jiCacheFile.getCacheFile(parentId);
	}

    public final void cacheClearDown() {
		cacheClearDownAction();
	}

	private final void cacheClearDownAction() {
		try {
			// Empties the temp-file cache; errors are printed and ignored.
			if (fileCache != null) fileCache.emptyCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private final void raiseNotOpen() throws Exception {
		// Used as the guard for operations that need an open document.
		if (currentDoc == null) throw new Exception(strRes(jiMsgConstants.docHandlerNotOpen));
	}

    private final String getReadingMessage() {
		return getReadingMessage(false);
	}

    private final String getReadingMessage(boolean single) {
		// For multi-file documents the message names the current page, unless the single-file
		// message is asked for; getConnectingMessage does the same.
		if (isMultipleFiles() && !single) return strRes(jiMsgConstants.netServer5) + " " + page + "...";
		else return strRes(jiMsgConstants.netServer3);
	}

    private final String getConnectingMessage() {
		return getConnectingMessage(false);
	}

    private final String getConnectingMessage(boolean single) {
		if (isMultipleFiles() && !single) return strRes(jiMsgConstants.netServer4) + " " + page + "...";
		else return strRes(jiMsgConstants.netServer2);
	}

    public final boolean isPageError() {
		return fullPage.isPageError();
	}

    /**
     * Error placeholder URLs (notfound or openerror, .tif or .txt, in any case) are returned
     * unchanged. Type 1 adds the page-count request &transient=getpagecount::true; for example
     * doc?id=5 becomes doc?id=5&transient=getpagecount::true. Any other type leaves the URL as it
     * is. A malformed result falls back to the original URL.
     */
    public final URL getFirstPageURL(URL url, int type) throws Exception {
		URL urlRet = url;
		try {
			boolean notErrorPage = true;
			String sUrl = url + "";
			if (sUrl.toLowerCase().indexOf("notfound.tif") >= 0) notErrorPage = false;
			else if (sUrl.toLowerCase().indexOf("notfound.txt") >= 0) notErrorPage = false;
			else if (sUrl.toLowerCase().indexOf("openerror.tif") >= 0) notErrorPage = false;
			else if (sUrl.toLowerCase().indexOf("openerror.txt") >= 0) notErrorPage = false;

			if (!notErrorPage) return url;

			switch (type) {
				case 1 :
					urlRet = new URL(url + "&transient=getpagecount::true");
					break;

			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return url;
		}
		return urlRet;
	}

    private void setPageError(boolean value) {
		fullPage.setPageError(value);
	}

    private final void initNetCache() {
		if (netCache == null) {
			netCache = new jiNetCache(parentId);
			netCache.addjiStatusListener(this);
		}
		// Checksum calculation is switched on for the next fetch when CALCULATE_FILE_CRC32CHECKSUM
		// is set; openNewDocument reads the value and switches it off again.
		if (jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, parentId) && netCache != null) netCache.setCalculateFileChecksum(true);
	}

    private final jiNetCache getThumbsNetCache() {
		return netCache;
	}

    public final void openAttachmentRootDocument(Object doc, int page, jiDocument annotations) {
		try {
			// Opens without display-attachment marking; failures are logged, not thrown.
			openAttachmentDocument(doc, page, annotations, false);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    public final void openAttachment(Object doc, int page, jiDocument annotations) {
		openAttachmentDocument(doc, page, annotations, true);
	}

    /**
     * Replaces what fullPage shows with an attachment without a full close. Generation stays off
     * during the switch, the parent is prepared, and the open runs with delayThumbs set so the
     * main document's stored state is kept. If the open fails, the error placeholder from
     * getOpenErrorFile is opened instead in open-error mode, and no annotations are loaded for it.
     */
    private final void openAttachmentDocument(Object doc, int page, jiDocument annotations, boolean display) {
		try {
			setGenerateEnabled(false);

			isDisplayAttachment = display;
			fullPage.close();
			annotations.prepareForAttachmentLoad();
			annotations.setOriginalDocument(doc);
			boolean openError = false;
			try {
				openNewDocument(doc, null, null, page, null, null, null, annotations, false, 0, false, true);
			} catch (Exception ex) {
				openError = true;
				doc = jiUtil2.getOpenErrorFile(ex, doc, annotations, parentId);
				openNewDocument(doc, null, null, page, null, null, null, annotations, false, 0, true, true);
			}

			// Thumbnails are rebuilt for the attachment when next needed.
			thumbsInitialised = false;
			if (!openError) {
				annotations.openAnnotations(doc, page, display);
			}
			setVisibleZones();
			clearSearchResults();
			setGenerateEnabled(true);
			generate();
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		} finally {
			// Also re-enabled in finally so a failed switch does not leave generation off.
			setGenerateEnabled(true);
		}
	}

    /**
     * A normal open is never a display attachment and always releases the stored thumbnail state.
     * By position, asPrintJob becomes local, page2start becomes paramStart and openIfLongTime
     * becomes noInitError in the full overload.
     */
    private final void openNewDocument(Object doc, String documentName, String pageRequest, int page, Object[] pageRequests, Object thumbs, Object[] thumbList,
			jiDocument annotations, boolean asPrintJob, int page2start, boolean openIfLongTime) throws Exception {

		isDisplayAttachment = false;
		openNewDocument(doc, documentName, pageRequest, page, pageRequests, thumbs, thumbList, annotations, asPrintJob, page2start, openIfLongTime, false);
	}

	/**
	 * Waits for any open or close, closes the previous document unless delayThumbs is set, fetches
	 * the source into a local file through the net cache (or an error placeholder), and reads the
	 * server metadata. It then opens ras on the local file, detects the filter and header, applies
	 * the server's custom parameters (page count, burn URL, search), passes everything to
	 * fullPage.setDocument, loads the start page and applies the current view mode. Any exception
	 * closes the handler again unless delayThumbs is set, and is then rethrown.
	 */
	private final void openNewDocument(final Object docSource,final String srcExtension,final String mimeType,int pageNum,Object[] pages,Object thumbnails,Object[] thumbnailPages,jiDocument dd,boolean local,int paramStart,boolean noInitError,final boolean delayThumbs) throws Exception{

		String mimeType1="None",mimeType2="Undefined";
		String serverVersion=null,serverUserVersion=null,serverError=null;
		String content=null;
		String dateTime="";
		Map customparams=null;
		long startNetTime=0L;
		long totalNetTime=0L;
		long length=0L;
		boolean forceAlt=false;
		long crcCheckSum=0;
		// A filter left from an earlier open is forgotten before anything else.
		openingFilter=null;
		if(docBusy) return;

		if(!delayThumbs) releaseInitThumbsObjects(); // don't do this if were creating thumbs on open



		// The static cache is created by the first handler that opens a document; later handlers
		// share it.
		if(documents==null) documents=new jiCacheObject<>(parentId);

		try{
			// wait if we are busy
			while(opening) jiBaseUtil.sleep(100,137,parentId);
			while(closing) jiBaseUtil.sleep(100,138,parentId);

			// Set before the previous document is closed, so close called with waitOpening false
			// does not wait on this open.
			opening=true;

			// A document that is still open (ras set) is closed here, unless this is an attachment
			// switch.
			if(!delayThumbs && ras!=null) close(dd,false);
			wasClosed=false;
			initNetCache();

			setFullPage=false;

			page=pageNum;
			customNumPages=0;
			customParameters=null;
			useCustomThumbs=false;

			docIsLocal=local;
			multipleFiles=false;
			// More than one page entry makes the document multi-file; the compatibility array gets
			// one slot per entry even for a single entry.
			if(pages!=null){
				if(pages.length>1) multipleFiles=true;
				loadedAndIsTIFCompatible=new boolean[pages.length];
			}

			boolean wasIOError=false;

			Object localObj=docSource;
			// An in-memory image needs no fetch; a placeholder local source stands in for the
			// file.
			if(docSource instanceof Image){
				localFile=new ImageLocalDocumentSource();
			}
			else{
				try{

					 if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
						 String name;
					 	if(localObj instanceof LocalDocumentSource)name=((LocalDocumentSource)localObj).getLoggingName();
					 	else name=localObj.toString();

					 	if(!jiUtil.isEmpty(name)){
							jiLogManager.logText(parentId, "");
							jiLogManager.logText(parentId, "Opening ..." + name);
							jiLogManager.logText(parentId, "");
					 	}
					 }
				}catch(Exception exx){
					jiLogManager.handleException(parentId,exx);
				}

				// The per-open performance counters are reset before the fetch and filled from the
				// header afterwards.
				jiUtil.perfLog.maxFilePointer=0L;
				jiUtil.perfLog.startNetTime=0L;
				jiUtil.perfLog.totalNetTime=0L;
				jiUtil.perfLog.totalTimeNetToDisplay=0L;

				if(!noInitError) setPageError(false);

				// ok - get the file
				try{
					Object fileObj=localObj;
					// A local source whose name plus extension contains #attach= is an attachment.
					// Its original source is tried as a URL; if it is not a URL, the attachment is
					// resolved through the net cache and fileObj is set to null so neither fetch
					// branch below runs. forceAlt stops a caller's MIME type from overriding the
					// server's later on.
					if (localObj instanceof LocalDocumentSource) {
						localFile = (LocalDocumentSource) localObj;
						String fname=localFile.getOriginalSource();
						if(srcExtension!=null) fname+=srcExtension;

							if (fname.contains("#attach=")){
								//Attachment
								String urlStr=localFile.getOriginalSource();
								fileObj = jiUtil.getURL(null, urlStr, parentId);
								if(!(fileObj instanceof URL)){
								    localFile = netCache.getFile(fname, localFile, getDescription(), dd, this);
								    fileObj=null;
								}
								forceAlt=true;
							}
					}

					// A string source, with srcExtension added if given, is fetched by name.
					if(fileObj instanceof String){
						String fname=(String)fileObj;
						if(srcExtension!=null) fname+=srcExtension;
						localFile = netCache.getFile(fname,getDescription(), dd,this);
					}else if(fileObj instanceof URL){
						URL url=(URL)fileObj;

                        // Only internal open requests are rewritten to the streamer URL; other
                        // URLs are fetched as they are.
                        if (dd.getOpenRequestSource() == jiDocument.OPEN_REQUEST_INTERNAL) {
                            url = processStreamerURL(url, pageNum, isMultipleFilesMode(), parentId, true);
                        }

						// paramStart is passed as the getFirstPageURL type, so only a value of 1
						// adds the page-count request.
						localFile = netCache.getFile(0, getFirstPageURL(url,paramStart),null, true,true, getDescription(),getConnectingMessage(),getReadingMessage(),true,dd,this,(jiJavaScriptFirer)fullPage);

						localObj=url;
						content=netCache.getContent();
					}

				}
				catch(Exception e){
					jiLogManager.handleException(parentId,e);
					// The JS open-error event is only fired for single-file documents.
					if(!multipleFiles) fireJSEvent(61,e.toString(),false);
					// If no close happened meanwhile, the failure is handled here. On the server
					// or while burning it is rethrown as it is; if the parent configures a
					// redirect for this kind of failure (not found or open error) it is rethrown
					// as FileNotFoundException; otherwise an error placeholder file takes its
					// place and the page is flagged as an error.
					if(!wasClosed){
						String strJSAtionName=null;

						if(e instanceof FileNotFoundException){
							strJSAtionName=dd.getRedirectNotFound();

						}
						else{
							strJSAtionName=dd.getRedirectOpenError();
						}
						if(CommonUtil.isServer() || dd.isBurning()){
							throw e;
						}
						else if(!jiUtil.isEmpty(strJSAtionName)){
							throw new FileNotFoundException(e.getMessage());
						}
						else{
							localFile = jiUtil2.getOpenErrorFile(e,docSource,dd,parentId);
						}

						setPageError(true);
					}
				}

				// Network time and byte counts of this fetch are stored in the header further
				// down.
				startNetTime=netCache.getStartNetworkTime();
				totalNetTime=netCache.getTotalNetworkTime();
				length=netCache.getNetworkByteCount();

				if(!wasClosed){
					if(fullPage.isPageError()) wasIOError=true;
					dateTime=netCache.getTimeType();

					// The server's custom parameters, versions and error text are only used under
					// isPro; otherwise the custom parameters are only logged.
					if(jiUtil2.isPro(parentId)){
						customParameters=netCache.getCustomParameters();
						serverVersion=netCache.getServerVersion();
						serverUserVersion=netCache.getServerUserVersion();
						serverError=netCache.getServerError();
					}else{
						String customParameters=netCache.getCustomParameters();
						if(!jiUtil.isEmpty(customParameters)){
							jiLogManager.logText(parentId, "** HTTP custom paramaters are only available for Pro (" + customParameters  +") **");
						}
					}
				// For an error placeholder or in open-error mode the types come from the local
				// file's extension, otherwise from the net cache. A caller's MIME type overrides
				// both (in the normal case not for #attach= sources), and its extension is looked
				// up, falling back to the MIME type itself.
				if(noInitError || wasIOError){
					mimeType1=localFile.getExtension();
					mimeType2=mimeType1;
					if(mimeType!=null){
						mimeType2=mimeType;
						mimeType1=jiMimeTypes.getFileExtension(mimeType);
						if(mimeType1==null) mimeType1=mimeType2;
					}
				}else{
					mimeType1=netCache.getMimeType();
					mimeType2=netCache.getFullMimeType();

					if(mimeType!=null && !forceAlt){
						mimeType2=mimeType;
						mimeType1=jiMimeTypes.getFileExtension(mimeType);
						if(mimeType1==null) mimeType1=mimeType2;
					}
				}


				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
					jiLogManager.logText(parentId, "File meta : Time = "+dateTime);
					jiLogManager.logText(parentId, "File meta : Mime(1) = "+mimeType1);
					jiLogManager.logText(parentId, "File meta : Mime(2) = "+mimeType2);
					jiLogManager.logText(parentId, "File meta : Custom = "+customParameters);
					if(!jiUtil.isEmpty(serverVersion)) jiLogManager.logText(parentId, "File meta : Server Version = "+serverVersion);
					if(!jiUtil.isEmpty(serverError)) jiLogManager.logText(parentId, "Server error: "+serverError);
				}
				}
			}

			if(jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM,parentId)){
				// The checksum is read once and the calculation switched off for later fetches.
				crcCheckSum = netCache.getFileChecksum();
				netCache.setCalculateFileChecksum(false);
			}

			// Without a local file, or if a close happened during the fetch, the open ends quietly
			// with no exception.
			if(localFile!=null && !wasClosed){

				if(ras!=null) ras.close();
				// Images have no file to read, so ras is not opened for them.
				if(!(localObj instanceof Image)){
					ras=jiFileFactory.get().createInstance(localFile,false,false,0,parentId);
				}
			}else{
				if(!delayThumbs) close(dd,false);
				return;
			}

			// cache document, pages and image page
			currentDoc=docSource;
			currentPages=pages;

			// An attachment switch keeps the main document's thumbnails.
			if(!delayThumbs){
				this.thumbnails=thumbnails;
				this.thumbnailPages=thumbnailPages;
			}

			// Registered under the same key that close uses to unregister.
			if(docSource instanceof LocalDocumentSource){
				registerDocument(((LocalDocumentSource)docSource).getOriginalSource());
			}else {
				registerDocument(docSource.toString());
			}

			// Test opens stop here after registering; the handler is closed again unless this is
			// an attachment switch.
			if(localObj==null || (dd!=null && dd.isTestOpen())){
				if(!delayThumbs) close(dd,false);
				return;
			}

			jiImageHeader header=null;

			// Resets fullPage's custom page count and custom thumbs before the new header is
			// built.
			fullPage.setUseCustomPageCount(0,true);
			fullPage.setUseCustomThumbs(false);
			fullPage.setNotAborted();

			// open the main document
			if(localObj instanceof Image){
				fileFilter=new jiFilterImport();

				header=((jiFilterImport)fileFilter).loadImageHeader((Image)localObj,(localObj).toString(),this,dd);

			} else {
					// Forces PDF memory limiting in the preferences for non-embedded documents
					// shown in the same window.
					if ((!dd.isNewWindow()) && dd.isSet(jiDocumentConfig.FORCE_OPTIMIZE_PDF_ON) && (!dd.isEmbeddedImageDocument()))
						prefs.setAutoLimitPDFMemory(true);

					String customMimeType=null;
					String customFilter=null;
					String customModule=null;
					String customFormat=null;

					// The server's custom parameter string is parsed into a map; its original*
					// entries select the filter, module, format and MIME type used for detection.
					if(customParameters !=null) customparams= jiNetCache.parseCustomParameters(customParameters);
					if(customparams!=null){
						customMimeType =(String)customparams.get("originalmimetype");
						customFilter=(String) customparams.get("originalfilter");
						customModule=(String) customparams.get("originalmodule");
						customFormat=(String) customparams.get("originalformat");

						String streamerUrl=null;
						String count=null;
						streamerUrl = jiDocumentConfig.getDocumentConfig(this.parentId).getStr(jiDocumentConfig.STREAMER_URL);
						count=(String) customparams.get("pagecount");


						// A server-declared original MIME type needs a streamer URL and fails the
						// open without one; a page count without a streamer URL only logs a hint.
						if(customMimeType !=null && jiUtil.isEmpty(streamerUrl)){
							jiLogManager.logText(parentId, strRes(jiMsgConstants.streamerURLMustBeSet));
							throw new Exception(strRes(jiMsgConstants.streamerURLMustBeSet));
						}else if (count!=null && jiUtil.isEmpty(streamerUrl)){
							jiLogManager.logText(parentId,"The streamerURL HTML parameter should be set or the setStreamerURL javascript function should be called before attempting to stream a document");
						}
					}


					String fname = localObj instanceof LocalDocumentSource ?
							((LocalDocumentSource) localObj).getOriginalSource()
							: localObj.toString();
					// Detects the filter from the content and types and returns its header, with
					// header.fileFilter set.
					header = jiFilterFactory.detectFilter(localObj,ras,fname,localFile,this, dd,mimeType1,
							mimeType2,parentId,false,
							thumbSize.width,thumbSize.height, pageNum, false,
							viewMode,getSize(),
							false,jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),false, customparams,false,false,(noInitError||wasIOError),null,customFilter,customModule,customFormat,customMimeType);


					if(header!=null){
						fileFilter=header.fileFilter;
						// For migratable filters on single-file documents only: with
						// DISABLE_ANNOT_INFO, annotation parsing is checked (for worksheets only
						// in page mode or when page mode is forced); otherwise the annotation
						// version check may return a different header.
						if(fileFilter instanceof jiFilterAnnotationsMigrateable && !isMultipleFiles()){
							if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.DISABLE_ANNOT_INFO)){
								boolean forceShowAnnots = false;
								if(fileFilter instanceof jiWorksheetFilter){
									forceShowAnnots = ((jiWorksheetFilter)fileFilter).isForcedPageMode();
								}

							 	// XLS in sheet view: annotations only in page mode or when forced
							 	if(!isSheetViewMode() || forceShowAnnots){
									fullPage.checkAnnotationParsing(fileFilter,header,localObj,ras,fname,localFile,this,false,dd,mimeType1,mimeType2,parentId,false,thumbSize.width,thumbSize.height,pageNum,false,viewMode,getSize(),false,jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),false,customparams,false,false, (noInitError||wasIOError));
								}
							}else{
								header=fullPage.checkAnnotationsVersion(fileFilter,header,localObj,ras,fname,localFile,this,false,dd,mimeType1,mimeType2,parentId,false,thumbSize.width,thumbSize.height,pageNum,false,viewMode,getSize(),false,jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),false,customparams,false,false, (noInitError||wasIOError));
							}
						}
					}
				// A missing header fails the open, which closes the handler in the catch below.
				if(header==null){
					throw new Exception ("Filter load failed");
				}
				// Read again because checkAnnotationsVersion may have returned a different header.
				fileFilter=header.fileFilter;
				origHeader = header;
				origFilter = header.fileFilter;


				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				{
				  jiLogManager.logText(parentId, "Loaded filter: " + fileFilter.getFilterName());
				}

				// Slot 0 records whether the first page's filter can save annotations.
				if(loadedAndIsTIFCompatible!=null)loadedAndIsTIFCompatible[0]=fileFilter.canSaveAnnotations();
				// The header keeps no filter reference; the filter lives in fileFilter and
				// origFilter.
				header.fileFilter=null;


			}

			header.strContent=content;
			header.timeType=dateTime;

			// On the server the detected MIME type is kept unless it is Undefined; elsewhere the
			// fetched types always replace it.
			if(CommonUtil.isServer()){
				if(mimeType1!=null && header.mimeType.equals("Undefined")){
					header.mimeType=mimeType1;
					header.fullMimeType=mimeType2;
				}
			}else{
				header.mimeType=mimeType1;
				header.fullMimeType=mimeType2;
			}

			header.startNetTime=startNetTime;
			header.totalNetTime=totalNetTime;
			header.networkLength=length;
			jiUtil.perfLog.startNetTime=header.startNetTime;
			jiUtil.perfLog.totalNetTime=header.totalNetTime;
			jiUtil.perfLog.totalTimeNetToDisplay=0L;

			// The header records the original source name, not the local copy, which goes in
			// localFilename.
			if(localObj instanceof LocalDocumentSource){
				header.filename=((LocalDocumentSource)localObj).getOriginalSource();
			}else {
				header.filename=localObj.toString();
			}
			header.localFilename=localFile;

			if(jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM,parentId)){
				header.crc32checksumFile=crcCheckSum;
			}

			fullPage.setUseCustomPageCount(0,true);

			if(!jiUtil.isEmpty(serverVersion)){
				header.serverVersion=serverVersion;
			}
			if(!jiUtil.isEmpty(serverUserVersion)){
				header.serverUserVersion=serverUserVersion;
			}
			if(!jiUtil.isEmpty(serverError)){
				header.serverError=serverError;
			}

			// With a page array the count is its length; otherwise it is the header's count, which
			// the server's custom parameters may replace.
			if(this.currentPages!=null){
				// given pages handler is multiple page
				numPages=this.currentPages.length;
			}
			else{
				// document may be multiple pages but of one file ie MultiPage-TIF
				numPages=header.getNumPages();
				String docBrowserURL;

				if(customparams!=null){
					// A burn custom parameter turns the filename into a redaction URL, for example
					// doc?id=1 becomes doc?id=1&cmd=redact&burn=true, and switches on the burner
					// for the parent.
					if(jiNetCache.getCustomBoolean(parentId, customparams,"burn")){
						docBrowserURL=header.filename;
						if(!jiUtil.isEmpty(docBrowserURL)){
							char c='?';
							if(docBrowserURL.indexOf('?')>-1)c='&';
							docBrowserURL+=c+"cmd=redact"+c+"burn=true";
							dd.setServerAnnotationBurnHandler(docBrowserURL,false);
							// force to burn...
							if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))jiLogManager.logText(parentId, "Redaction URL set from server:  " +docBrowserURL);
							dd.init(jiDocumentConfig.BURNER_DOCID,true);
						}
					}

					header.customPixelDepth =jiNetCache.getCustomPixelDepth(parentId,customparams);


					String tmpTotalBytes=(String) customparams.get("sourcelength");
					if(!jiUtil.isEmpty(tmpTotalBytes)){
						// A sourcelength parameter needs the streamed-documents licence; without
						// it the open fails with format error 1357.
						if(!jiUtil2.isStreamedDocumentsLicAvailable(parentId)) throw new jiFileFormatException(1357);
						header.sourceLength=jiUtil.parseLong(tmpTotalBytes,0L);


					}
					tmpTotalBytes=(String) customparams.get("pagecount");
					if(!jiUtil.isEmpty(tmpTotalBytes)){
						customNumPages=jiUtil.parseInt(tmpTotalBytes,0);
						// A positive server page count replaces the header's count, makes the
						// document multi-file and turns on custom pages. pagecountcomplete (true
						// by default) tells fullPage whether the count is final, and any non-empty
						// separatethumbs value turns on separate thumbnails.
						if(customNumPages>0){
							numPages=customNumPages;
							header.setNumPages(numPages);
							header.customNumPages=customNumPages;
							multipleFiles =true;
							boolean complete=jiUtil.parseBoolean((String)customparams.get("pagecountcomplete"),true);
							fullPage.setUseCustomPageCount(customNumPages, complete);

							if(!jiUtil.isEmpty((String) customparams.get("separatethumbs")))useCustomThumbs=true;
							fullPage.setUseCustomThumbs(useCustomThumbs);

						}
					}
					tmpTotalBytes=(String) customparams.get("searchable");
					if(!jiUtil.isEmpty(tmpTotalBytes)){
						// Decides, together with custom pages, whether the document is searched on
						// the server.
						customDocumentSearch=jiUtil.parseBoolean(tmpTotalBytes,false);
					}
				}


			}

			if(!booStates) {
				// The scale from the previous document is reapplied unless explicit view states
				// are in force.
				if ( lastScale >= 0 ){
					setScale(lastScale);
				}
			}

				// Gives fullPage everything it needs to show the document; the open-error flag
				// tells it the content is a placeholder.
				fullPage.setDocument(ras,header.filename,header.filename,localFile,this.currentPages,this.currentPages,(thumbnails!=null),fileFilter,header,netCache,annotationLabel, this.currentDoc,this.docIsLocal,(noInitError || wasIOError));
			try{
				// finally we can position on some annotation
				if(annotationLabel!=null){
					jiAnnotations a=getAnnotations();
					if(a!=null){
						ji.annotate.api.jiAnnotationItem ai=a.getAnnotationByLabel(annotationLabel);
						if (ai!=null){
							// The start page becomes the page of the labelled annotation.
							pageNum = ai.getPageNumber(-1);
						}
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

			// Thumbnails are built now only in a thumbnail mode during a normal open. Otherwise
			// their inputs are stored, and setViewMode builds them on demand through
			// initThumbsNow.
			if(viewMode!=jiDocument.FULLPAGE){
				if(!delayThumbs)
					initThumbs(viewMode,mimeType1,pageNum,docSource,pages,thumbnails,thumbnailPages,dd,local,mimeType2,header,noInitError || wasIOError);
				else {
					thumbsInitMimeType = mimeType1;
					thumbsDocument = docSource;
					thumbspages = pages;
					thumbsThumbnails = thumbnails;
					ThumbsThumbnailPages = thumbnailPages;
					thumbsLocal = local;
					thumbsFullMimeType = mimeType2;
					allowInitThumbs = true;
				}

			} else {
				thumbsInitMimeType = mimeType1;
				thumbsDocument = docSource;
				thumbspages = pages;
				thumbsThumbnails = thumbnails;
				ThumbsThumbnailPages = thumbnailPages;
				thumbsLocal = local;
				thumbsFullMimeType = mimeType2;
				allowInitThumbs = true;
			}

			// Clamps the start page; for example page 8 of a 5-page document opens page 5, and 0
			// or less becomes 1 through the max below.
			if(pageNum>getNumPages())	this.page=getNumPages();
			else this.page=pageNum;

			this.page = Math.max(this.page, 1);

			try{
				// The last-page cache check is off only while the first page loads, and restored
				// in finally.
				fullPage.setCheckLastpPageCached(false);
				if(viewMode == jiDocument.FULLPAGE)
					fullPage.setPage(this.page,lastScale);
				else {
					// In a thumbnail mode the full page is not loaded now; generateFullPageAction
					// loads it when needed.
					setFullPage=true;
				}
			}
			finally{
				fullPage.setCheckLastpPageCached(true);
			}

			try{
				// Repaint is held off while opened, view mode and visibility are set, so the
				// half-set states are not painted.
				fullPage.setAllowRepaint(false);
				// Marked as opened before setViewMode, because generation only runs for an open
				// document.
				setOpened(true);
				setViewMode(viewMode);
				fullPage.setDocumentVisible(true);
				fullPage.setDisplayBounds(true);
			}
			finally{
				fullPage.setAllowRepaint(true);
			}

			if(fileFilter instanceof jiWorksheetFilter){
				// For worksheets, annotations are moved for hidden cells if that support is on and
				// they are hidden, and single-file worksheets switch to page-mode annotations
				// unless shown as sheets without forced page mode.
				if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) && !isShowHiddenCells()){
					adjustAnnotationsForHiddenCells(getAnnotations(), true);
				}

				if(!isMultipleFiles()){
					jiWorksheetFilter wsFilter = (jiWorksheetFilter) fileFilter;
					if(!isSheetViewMode() || wsFilter.isForcedPageMode()){
						switchToPageModeAnnotations();
					}
				}
			}



		} catch(Exception e){
			// A failed open leaves nothing half open, except during an attachment switch, and the
			// error goes to the caller.
			if(!delayThumbs) close(dd,false);
			throw e;

		}finally {
			// Cleared in every case, so waiting closes and opens can go ahead.
			opening = false;
		}
	}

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
        // Waits for the server environment, then builds a whole-document URL (page -1, page
        // parameter removed).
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
        // Page-level form: the page is kept or added, or set to 1 when defaultToFirst is true.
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
        // Rewrites only when a streamer URL is configured, the streaming licence is present and
        // DOCUMENT_STREAM is set; in every other case, and when the URL cannot be built, the
        // original is returned. Macros in the streamer URL are filled in from the parent's server
        // environment first.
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

    public static boolean isStreamerPageURL(URL url, String docId) {
        // A streamer URL that names a page but has no resource or sresource parameter.
        return (isStreamerURL(url, docId) && url.toString().indexOf("page=") != -1 && url.toString().indexOf("resource=") == -1 && url.toString().indexOf("sresource=") == -1);
    }

    public static boolean isStreamerURL(URL url, String documentIdentifier) {
        // Matches on protocol, host, port and path only, so any query to the streamer endpoint
        // counts. A malformed configured URL is logged and gives false.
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
        // For example stream?x=1 gives stream.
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
     * For a streamer URL the original document URL inside it is returned, or null if it cannot be
     * extracted; other URLs and objects are used as they are. Anything from the first # onward is
     * dropped, for example a.tif#3 gives a.tif, but a # at position 0 is kept.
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
     * The parameter named by STREAMER_ORIGINAL_DOC_URL holds the escaped original URL, which is
     * decoded. For page streams the page parameter is added as a fragment, so page=4 gives
     * original#4. Returns null for non-streamer URLs, missing configuration, a missing parameter
     * or a malformed result.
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
     * Builds streamURL with the original URL added, escaped, as the parameter named by
     * STREAMER_ORIGINAL_DOC_URL. Whole-document requests drop any page parameter. Page requests
     * take the page from the original URL's page reference when it has one (and drop its
     * fragment), otherwise the given page, forced to 1 when fromViewingList is true, and replace
     * any existing page parameter. A URL that already points at the streamer is not wrapped again,
     * and null is returned on any failure.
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
                    // A negative page, for example -1 from the whole-document form, adds no page
                    // parameter.
                    if (pageNumber > -1) {
                        if (jiURLParameterUtil.getParameter(newURL, "page") != null)
                            newURL = jiURLParameterUtil.removeParameter(newURL, "page");
                        newURL = jiURLParameterUtil.addParameter(newURL, "page", Integer.toString(pageNumber));
                    }
                }
                String pname  = jiDocumentConfig.getDocumentConfig(documentIdentifier).getStr(jiDocumentConfig.STREAMER_ORIGINAL_DOC_URL);
                if (!jiUtil.isEmpty(pname)) {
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

    private final void initThumbsNow(int thumbPage) {
        if (!thumbsInitialised && allowInitThumbs) {
            // Uses the inputs stored at open time; isErrorPage on localFile tells the builder the
            // content is a placeholder.
            initThumbs(thumbPage, thumbsInitMimeType, getPage(), thumbsDocument, thumbspages, thumbsThumbnails, thumbnailPages, parent, thumbsLocal, thumbsFullMimeType, getImageHeader(), localFile.isErrorPage());
        }
    }

    private final void initThumbs(int thumbPage, String thisMimeType, int currentPage, Object doc, Object[] pages, Object thu, Object[] thumbPages, jiDocument parent, boolean local, String fullImageMimeType, jiImageHeader fullImageHeader, boolean isErr) {
    }

    /**
     * Counts of zero or less are ignored. For transformed-file filters the count becomes the
     * custom page count; for other filters customNumPages is set to -1, so isUsingCustomPages
     * stays false while fullPage still uses the count.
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

    public final void setAnnotations(jiAnnotations annotations, Object source, boolean fitToView) {
        // Redraws at once on the calling thread instead of queueing on the generator.
        fullPage.setAnnotations(annotations, source, fitToView);
        generateNow();
    }

    public final void regenerateImage() {
        // Skipped while fullPage is already generating; otherwise fullPage's current page is reset
        // before a generation is queued.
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

    public final jiAnnotations getAnnotations() {
        try {
            // Any failure gives null, as do the other annotation getters below.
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

    private final void registerDocument(String id) {
        // Adds at most one usage per open, through the registered flag; skipped while docBusy is
        // set.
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
            // True while any handler holds a usage for id.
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
     * Releases this handler's usage, then clears cached annotations for id and for the parent's
     * separator annotations source. The clearing runs even when no usage was held.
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
        // The bounds rectangle starts at the origin.
        fullPage.setDisplayBounds(new Rectangle(width, height));
        return true;
    }

    private final void clearCacheAnnotations(String id) {
        try {
            // Only when annotation streaming is enabled for this viewer.
            if (!jiUtil.isEmpty(id) && jiUtil2.isAnnotationStreamEnabled(parentId)) {
                jiAnnotateUtils.clearCacheAnnotations(parentId, parent, id);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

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

    public void setGenerateEnabled(boolean generateEnabled) {
        // Ignored while docBusy is set, so a print keeps the generation state it started with.
        if (docBusy) return;
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
            jiLogManager.logText(parentId, "setting generate enabled: " + generateEnabled);
        this.generateEnabled = generateEnabled;
        fullPage.setGenerateEnabled(generateEnabled);

    }

    /**
     * Asks for a redraw without blocking. On the server it runs inline; otherwise one
     * jiGeneratorThread collects the requests: the first call creates it, and later calls bump its
     * count and start a new thread only if the previous one has ended. Requests made while
     * generation is off or no document is open are dropped, not queued.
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
     * Runs one generation on the calling thread. The generating flag makes a call that overlaps
     * one in progress return at once instead of waiting.
     */
    public final void generateNow() {
        if (currentDoc == null)  return;
        if (!generateEnabled) return;
        if (generating) return;
        try {
            generating = true;

            updateFP = false;

            // In the modes with thumbnails beside the page the full page is drawn as well; in the
            // thumbnail-only and two-page modes it is only marked stale, through updateFP and
            // resetGenerateFPonUpdate.
            if (viewMode != jiDocument.FULLPAGE) {
                // view modes 5 and 6 mark the full page for update instead of generating it now
                if (viewMode != jiDocument.THUMBS_ONLY && viewMode != jiDocument.TWO_PAGE) {
                    generateFullPage();
                }
                else {
                    resetGenerateFPonUpdate = true;

                    if (viewMode == jiDocument.THUMBS_ONLY) {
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
            // The parent decides whether the proposed or the viewed page is shown.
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

    public final boolean isOriginalHeader(jiImageHeader header) {
        if (header != null) {
            // Compares by identity with the headers stored at open time.
            if (header == origHeader || header == origThumbsHeader) {
                return true;
            }

        }
        return false;
    }

	/**
	 * Each original filter is closed with its own header in its own try, so one failure does not
	 * leave the others open.
	 */
	private final void freeOrigFilters() {

		try {

			if (origFilter != null) {

				origFilter.close(origHeader, parent);
				origFilter = null;
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		try {
			if (origThumbsFilter != null) {

				origThumbsFilter.close(origThumbsHeader, parent);
				origThumbsFilter = null;
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		try {
			if (origSepFilter != null) {

				origSepFilter.close(origSepHeader, parent);
				origSepFilter = null;
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

	}

	/**
	 * The document filter is aborted and closed with fullPage's current header; the opening filter
	 * is only handled when there is no document filter. Throwable is caught so a filter error
	 * cannot stop close.
	 */
	private final void closeFilter() {
		freeOrigFilters();
		try {
			final jiImageHeader h = fullPage.getImageHeader();
			if (fileFilter != null) {
				fileFilter.abort(h);
				fileFilter.close(h, parent);
				fileFilter = null;
			} else if (openingFilter != null) {
				openingFilter.abort(h);
				openingFilter.close(h, parent);
			}
			openingFilter = null;
			if (sepFilter != null) {
				sepFilter.close(sepHeader, parent);
				sepFilter = null;
			}

		} catch (Throwable e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    private final boolean isPossibleWangAnnotationsToSave(int page) {
		// page is zero-based here; an out-of-range page or a missing array gives false.
		if (loadedAndIsTIFCompatible == null || page < 0 || page >= loadedAndIsTIFCompatible.length)
			return false;

		return loadedAndIsTIFCompatible[page];
	}

	/**
	 * Returns one flag per entry of pages. In one-file mode, selected pages get their own per-page
	 * flag and unselected ones stay false; otherwise the document filter's answer is copied to
	 * every entry. With null pages it returns one element holding the filter's answer. For example
	 * {true, false} in one-file mode gives {flag of page 0, false}.
	 */
	public boolean[] canSaveAnnotationsInFilter(boolean[] pages, boolean onePage) {
		boolean canSaveAnnotationsInFilter = false;
		boolean[] a = null;
		if (pages == null) {
			a = new boolean[1];
			a[0] = canSaveAnnotationsInFilter();
		} else {
			a = new boolean[pages.length];
			if (onePage) {
				for (int i = 0; i < pages.length; i++) {
					if (pages[i]) {
						a[i] = canSaveAnnotationsInFilter(i, onePage);
					}
				}
			} else {
				canSaveAnnotationsInFilter = canSaveAnnotationsInFilter();
				for (int i = 0; i < pages.length; i++) {

					a[i] = canSaveAnnotationsInFilter;
				}
			}
		}
		return a;
	}

    public boolean canSaveAnnotationsInFilter(int page, boolean oneFile) {
		boolean ret = false;
		// In one-file mode the per-page flag from loading is used; otherwise the document filter
		// decides.
		if (oneFile) {
			ret = isPossibleWangAnnotationsToSave(page);
		} else {
			ret = canSaveAnnotationsInFilter();
		}
		return ret;
	}

    public boolean canSaveAnnotationsInFilter() {
		boolean val = false;
		if (fileFilter != null) {
			val = fileFilter.canSaveAnnotations();
		}
		return val;
	}

    public final void setAppletStopped(boolean appletStopped) {
		this.appletStopped = appletStopped;
	}

    /**
     * Decides whether annotations stored in the file need to be written again. In the
     * ANNOTATION_ANT_MODE and ANNOTATION_BURN_MODE writing modes, any SOURCE_WANG item counts,
     * except that when parent.isFileNET() is true only changed ones count. In other modes, changed
     * SOURCE_WANG items count, as do SOURCE_VIEWONE items that changed, have a valid type and sit
     * on a page whose filter can save them, and then any deleted item of a valid type. With a
     * pages array only items on the listed one-based pages count; for example pages {2} and a
     * changed SOURCE_WANG item on page 2 give true.
     */
    public boolean isWangAnnotationsChanged(jiAnnotations annotations, boolean onePage, int[] pages) {
		boolean annotationsChanged = false;

		boolean multipleFiles = isMultipleFiles();
		if (annotations != null) {
			jiKeyEnumeration keys = annotations.getKeys();
			if (jiUtil.getAnnotationWritingMode(onePage, parentId) == jiUtil.ANNOTATION_ANT_MODE
					|| jiUtil.getAnnotationWritingMode(onePage, parentId) == jiUtil.ANNOTATION_BURN_MODE) {

				// The loop stops at the first match, so each key is read from the enumeration at
				// most once.
				for (int i = 0; i < annotations.getCount() && !annotationsChanged; i++) {
					jiAnnotationItem item = (jiAnnotationItem) annotations.getAnnotation(keys.nextElement());
					
					if (item.getSource() == jiAnnotationItem.SOURCE_WANG) {
						if (pages == null) {
							if (parent.isFileNET()) {
								if (item.getStatus() == jiAnnotationItem.STATUS_CHANGED) {
									annotationsChanged = true;
								}
								
							} else {
								annotationsChanged = true;
							}
							
						} else {
							
							int page = item.getPageNumber(-1);
							for (int j=0;j<pages.length;j++) {
								if (pages[j] == page) {
									annotationsChanged = true;
								}
								
							}
							
						}
						
					} 
					
				}
				
			} else {
				boolean isAppendMode = jiUtil.getAnnotationWritingMode(onePage, parentId) == jiUtil.ANNOTATION_WANG_MODE;
				
				for (int i = 0; i < annotations.getCount() && !annotationsChanged; i++) {
					jiAnnotationItem item = (jiAnnotationItem) annotations.getAnnotation(keys.nextElement());
					if (item.getSource() == jiAnnotationItem.SOURCE_WANG) {
						if (pages == null) {
							annotationsChanged = item.getStatus() == jiAnnotationItem.STATUS_CHANGED;
						} else {
							
							int page = item.getPageNumber(-1);
							for (int j=0;j<pages.length;j++) {
								if (pages[j] == page) {
									annotationsChanged = item.getStatus() == jiAnnotationItem.STATUS_CHANGED;
								}
								
							}
							
						}
					
					} else if (item.getSource() == jiAnnotationItem.SOURCE_VIEWONE) {
						int page = item.getPageNumber(-1);
						if (pages == null) {
							
							// canSaveAnnotationsInFilter takes a zero-based page, hence page-1.
							annotationsChanged = item.getStatus() != jiAnnotationItem.STATUS_NO_CHANGE && this.canSaveAnnotationsInFilter(page-1
										,multipleFiles) && jiAnnotationParser.isValidWangAnnotationType(item.getType());
						} else {
							for (int j=0;j<pages.length;j++) {
								if (pages[j] == page && this.canSaveAnnotationsInFilter(page -1,multipleFiles)) {
									
									annotationsChanged = item.getStatus() != jiAnnotationItem.STATUS_NO_CHANGE && jiAnnotationParser.isValidWangAnnotationType(item.getType());
								}
								
							}
							
						}
						
					}
				}
				// Deleted annotations only matter when no existing item already counts.
				if (!annotationsChanged) {
					jiKeyEnumeration deleteKeys = annotations.getDeletedKeys();
					while (deleteKeys.hasMoreElements() && !annotationsChanged) {
						jiAnnotationItem item = annotations.getDeletedAnnotation(deleteKeys.nextElement());
						if (jiAnnotationParser.isValidWangAnnotationType(item.getType())) {
							
							if (pages == null) {
								annotationsChanged = true;
							} else {
								int page = item.getPageNumber(-1);
								for (int j=0;j<pages.length;j++) {
									if (pages[j] == page && this.canSaveAnnotationsInFilter(page -1,multipleFiles)) {
										annotationsChanged = true;
									}
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			 
		}
		
		return annotationsChanged;
		
	}

    private final void generateFullPage() {
		generateFullPage(page);

	}

    private final void generateFullPage(int page) {
		// Nothing is drawn after the applet has stopped or before the application has started.
		if (appletStopped)
			return;
		if (appStarted) {
			generateFullPageAction(page);
		}
	}

    /**
     * Moves fullPage to page if needed, loading it with the remembered scale, then generates only
     * in the modes that show the full page.
     */
    private final void generateFullPageAction(int page) {
		if (appletStopped)
			return;
		if ((appStarted)
				&& generateEnabled
				&& isOpened()) {

			try {

				// A page mismatch forces a reload even when setFullPage was not set.
				if ((fullPage.getPage() != page)) {
					setFullPage = true;
				}

				if (setFullPage) {

					fullPage.setPage(page, lastScale);
					setFullPage = false;
				}

				if ((viewMode != jiDocument.THUMBS_ONLY) && (viewMode != jiDocument.TWO_PAGE)) {
					fullPage.generate(true);
				}

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}

	}

    private final void reworkThumbnail(int page, boolean checkScheduler) {
		

	}

    private final void reworkThumbnails(final Iterator<Integer> pages, final boolean checkScheduler) {

		

	}

    private final void reworkThumnailInThread(final int page, final boolean checkScheduler) {
		// Thumbnail rework stops once the applet has stopped.
		if (appletStopped)
			return;
		reworkThumbnailsInThread(Collections.singleton(page).iterator(), checkScheduler);
	}

    private final void reworkThumbnailsInThread(final Iterator<Integer> pages, final boolean checkScheduler) {
		

	}

    private final void generateThumbs() {
		
		
		
	}

    public final void makeThumbnailVisible(int page) {
		
		

	}

    /**
     * Each event is handled once per handler through consume(this), which stops loops where a
     * status passes back through this handler. Id 14 goes only to the parent; PROGRESS goes to the
     * parent and the views; other ids go only to the views.
     */
    public final void setStatus(jiStatusEvent statusEvent) {

		if (appletStopped)
			return;

		if (!statusEvent.isConsumed(this)) {
			statusEvent.consume(this);
			if (statusEvent.getId() == 14) {

				if (parent != null) {
					parent.statusChanged(statusEvent);
				}
			} else if (statusEvent.getId() == jiStatusEvent.PROGRESS) {
				if (parent != null) {
					parent.statusChanged(statusEvent);
				}

				setThumbnailStatus(statusEvent);
				setFullPageStatus(statusEvent);

			} else {

				setThumbnailStatus(statusEvent);
				setFullPageStatus(statusEvent);
			}
		}

	}

    private final void setFullPageStatus(jiStatusEvent statusEvent) {
		if (appletStopped)
			return;

		// Events with relay agent id 1 are not passed back to fullPage.
		if (statusEvent.getRelayAgentId() != 1) {
			fullPage.setStatus(statusEvent);
		}
	}

    private final void setThumbnailStatus(jiStatusEvent statusEvent) {
		

	}

    public final void updateThumbs() {
		

	}

    /**
     * Queue consumer: runs the deferred delivery for each event type when the dispatcher hands it
     * over. Display event 62 becomes a forced view-mode refresh instead of being delivered.
     */
    @Override
	public final void dispatchEvent(jiDispatchEvent event) {
		Object obj = event.getObject();
		if (obj instanceof jiStatusEvent) {
			fireStatusChanged((jiStatusEvent) event.getObject());
		} else if (obj instanceof jiDisplayEvent) {

			if (((jiDisplayEvent) obj).getId() == 62) {
				setViewMode(getViewMode(), true);
			} else {

				fireDisplayUpdateAction((jiDisplayEvent) event.getObject());
			}
		} else if (obj instanceof jiClipEvent) {
			fireClipUpdateAction((jiClipEvent) event.getObject());
		} else if (obj instanceof jiPageEvent) {
			firePageChangedAction((jiPageEvent) event.getObject());
		}
	}

    /**
     * Priority events skip the queue. With the dispatcher enabled, others are queued (id 47 as
     * priority); otherwise they are delivered at once. If the dispatcher is enabled but was never
     * created, the event is dropped.
     */
    final void fireDisplayUpdate(jiDisplayEvent displayEvent) {
		if (displayEvent.isPriorityEvent()) {
			fireDisplayUpdateAction(displayEvent);
		} else if (jiUtil.isDispatchHandlerEnabled(parent)) {
			boolean isPriorityEvent = false;
			if (displayEvent.getId() == 47) {
				isPriorityEvent = true;
			}
			if (eventDispatcher != null)
				eventDispatcher.addToQueue(new jiDispatchEvent(this, displayEvent, isPriorityEvent));
		} else {

			fireDisplayUpdateAction(displayEvent);
		}
	}

    /**
     * A listener can consume the event, which stops delivery to the listeners after it.
     */
    private final void fireDisplayUpdateAction(jiDisplayEvent displayEvent) {
		updatingDisplay = true;
		try {

			if (jiDisplayListeners != null) {
				for (jiDisplayListener listener : jiDisplayListeners) {
					if (!displayEvent.isConsumed()) {
						listener.displayUpdate(displayEvent);
					}

				}

			}

		} finally {
			updatingDisplay = false;
		}
	}

    private final void fireStatusChanged(jiStatusEvent event) {
		try {

			// Ids 5, 6 and 7 are dropped here. Other ids update this handler's views first and
			// then go to the listeners.
			if (event.getId() == 5 || event.getId() == 7
					|| event.getId() == 6) {
				return;
			}
			setStatus(event);
			if (jiStatusListeners != null) {
				for (jiStatusListener listener : jiStatusListeners) {
					listener.statusChanged(event);
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

	}

    public final String fireJSEvent(int eventId, String dataForJS, boolean abort) {
		try {
			// With abort set nothing is fired and null is returned.
			if (abort) {
				return null;
			}
			return fullPage.fireJSEvent(eventId, dataForJS);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		return null;
	}

    @Override
	public final void statusChanged(jiStatusEvent statusEvent) {

		// PROGRESS events are queued with priority.
		if (jiUtil.isDispatchHandlerEnabled(parent)) {
			if (eventDispatcher != null)
				eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent,
						statusEvent.getId() == jiStatusEvent.PROGRESS));
		} else {

			fireStatusChanged(statusEvent);
		}

	}

    /**
     * Ignored while docBusy is set. Id 7 is stored as delayedPageEvent rather than fired; id 3 is
     * fired, and then its page becomes current and focused; id 10 shows a find result, reading the
     * find selection id as a long; every other id is fired as it is.
     */
    @Override
	public final void pageChanged(jiPageEvent pageEvent) {
		if (docBusy)
			return;
		if (pageEvent.getId() == 7) {
			delayedPageEvent = pageEvent;
		} else if (pageEvent.getId() == 3) {
			try {

				int previousPage = pageEvent.getPage();
				firePageChanged(pageEvent);
				page = previousPage;
				selectPageFocus(page);

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

		} else if (pageEvent.getId() == 10) {
			if (parent != null) {
				parent.showFindResult(Long.parseLong(pageEvent.getFindSelectionId()));
			}

		} else if (pageEvent.getId() == 8) {
			try {
				pageEvent.getPage();

				firePageChanged(pageEvent);

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		} else if (pageEvent.getId() == 2) {
			firePageChanged(pageEvent);
		} else if (pageEvent.getId() == 9) {
			firePageChanged(pageEvent);
		} else {
			firePageChanged(pageEvent);
		}

	}

    @Override
	public final void clipUpdate(jiClipEvent clipEvent) {
		fireClipUpdate(clipEvent);
	}

    private final void fireClipUpdate(jiClipEvent event) {
		// Queued when the dispatcher is enabled, otherwise delivered at once.
		if (jiUtil.isDispatchHandlerEnabled(parent)) {
			if (eventDispatcher != null)
				eventDispatcher.addToQueue(new jiDispatchEvent(this, event, false));
		} else {

			fireClipUpdateAction(event);
		}
	}

    private final void fireClipUpdateAction(jiClipEvent clipEvent) {

		try {

			if (jiClipListeners != null) {
				for (jiClipListener listener : jiClipListeners) {
					if (!clipEvent.isConsumed()) {
						listener.clipUpdate(clipEvent);
					}
				}
			}

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    /**
     * Handles fullPage's display events and ignores them all during a network abort. In the modes
     * with thumbnails beside the page, 43 clears the image and starts the resize thread, and 44
     * ends the resize and stores the split sizes. Id 8 replays a delayed page event as a page
     * change (id 3); in the thumbnail-only and two-page modes it then fires 3 and 50 for the
     * current page. Id 15 rebuilds thumbnails and forwards the event.
     */
    @Override
	public final void displayUpdate(jiDisplayEvent e) {

		try {
			if (abortingAction) {
				return;
			}

			if (e.getId() == 43
					&& viewMode != jiDocument.THUMBS_ONLY
					&& viewMode != jiDocument.TWO_PAGE
					&& viewMode != jiDocument.FULLPAGE) {
				// The image is cleared before the resize loop starts.
				fullPage.clearImage();
				splitResizing.set(true);
				setPositionsInThread();
				return;
			}

			else if (e.getId() == 44
					&& viewMode != jiDocument.THUMBS_ONLY
					&& viewMode != jiDocument.TWO_PAGE
					&& viewMode != jiDocument.FULLPAGE) {
				
				if (splitResizing.get()) {
					splitResizing.set(false);
					// Split sizes are saved only when a resize was actually in progress.
					saveSplitWidths();
				}
				
			}
			
			
			else if ((e.getId() == 45
					&& viewMode != jiDocument.THUMBS_ONLY
					&& viewMode != jiDocument.TWO_PAGE
					&& viewMode != jiDocument.FULLPAGE)) {
				return;
			}

			else if ((e.getId() == 46
					&& viewMode != jiDocument.THUMBS_ONLY
					&& viewMode != jiDocument.TWO_PAGE
					&& viewMode != jiDocument.FULLPAGE)) {
				return;
			}

			else if (e.getId() == 8
					&& viewMode != jiDocument.THUMBS_ONLY
					&& viewMode != jiDocument.TWO_PAGE) {
				
				if (delayedPageEvent != null) {
					updateFP = true;
					pageChanged(new jiPageEvent(
							delayedPageEvent.getSource(), 3,
							delayedPageEvent.getPage(), delayedPageEvent.getModifiers()));
					delayedPageEvent = null;
				}
				if (updateFP) {

					updateFP = false;
				}
			}

			else if (e.getId() == 8) {
				if (delayedPageEvent != null) {
					updateFP = false;
					pageChanged(new jiPageEvent(
							delayedPageEvent.getSource(), 3,
							delayedPageEvent.getPage(), delayedPageEvent.getModifiers()));
					delayedPageEvent = null;
				}
				if (viewMode == jiDocument.THUMBS_ONLY || viewMode == jiDocument.TWO_PAGE) {
					fireDisplayUpdate(new jiDisplayEvent(this, 3,
							getPage()));
					fireDisplayUpdate(new jiDisplayEvent(this,
							50, getPage()));
				}

			}

			else if (e.getId() == 15) {
				generateThumbs();

				fireDisplayUpdate(e);

			}

			else if (e.getId() == 48) {

				if (viewMode == jiDocument.TWO_PAGE
						|| viewMode == jiDocument.FULLPAGE) {
					return;
				}
				updateFP = false;

			}

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

	}

    /**
     * Status text goes through the queue when the dispatcher is enabled, otherwise straight to
     * fireStatusChanged.
     */
    public final void showStatus(String value) {

		jiStatusEvent e = new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, value);

		if (jiUtil.isDispatchHandlerEnabled(parent)) {

			if (eventDispatcher != null) {

				eventDispatcher.addToQueue(new jiDispatchEvent(this, e, false));

			}

		} else {

			fireStatusChanged(e);
		}

	}

    public final void showPercent(int value) {

		// The percent is sent as STATUS_TEXT holding the number as a string, so 25 becomes "25",
		// and is queued with priority.
		jiStatusEvent e = new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, value
				+ "");

		if (jiUtil.isDispatchHandlerEnabled(parent)) {

			if (eventDispatcher != null) {

				eventDispatcher.addToQueue(new jiDispatchEvent(this, e, true));

			}

		} else {

			fireStatusChanged(e);
		}

	}

    public final boolean isImageDrawn() {
		return fullPage.isImageDrawn();
	}

    private void setVisibleZones() {
		setVisibleZones(-1);
	}

    private void setVisibleZones(int page) {

		setVisibleZonesAction(page);

	}

    private void setVisibleZonesAction(int page) {

	}

    private void prepareThumbsPanel(int page, int firstPage) {

	}

    private final boolean isFPBusy() {
		// Busy while fullPage is rendering, building its bitmap or generating.
		return fullPage.isRenderBusy()
				|| fullPage.isGeneratingDib()
				|| fullPage.isGenerateBusy();
	}

    private void setPositions() {
		setPositions(-1);
	}

    private void setPositions(int page) {
		boolean filterAbort = false;

		try {

			// Lays out the visible zones and clears wasInvisible once the panel has a width.
			setVisibleZones(page);
			try {
				if (getSize().width > 0 && wasInvisible) {

					wasInvisible = false;

				}

			} catch (Exception e) {

				jiLogManager.handleException(parentId, e);
			}
		} finally {
			if (filterAbort) {
				fullPage.clearFilterAbort();
			}
		}
	}

    /**
     * Reuses one resize runnable and only starts a thread when it is not already running; the
     * runnable's compareAndSet also stops a second concurrent run.
     */
    private final void setPositionsInThread() {
		try {

			if (resizeThread == null)
				resizeThread = new jiResizeThread();

			if (!resizeThread.isRunning()) {
				jiThreadFactory.createAndStart(parentId, resizeThread, 1);
			}
		} catch (Exception e) {
			
			jiLogManager.handleException(parentId, e);
		}
	}

    private final void resizeSplitStart() {
		try {
			// Starting sizes are recorded so resizeSplitNow can tell when they change.
			oldSplitWidth = splitWidth;
			oldSplitHeight = splitHeight;
			
			fullPage.setRenderPermitted(false);

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    private final void resizeSplitEnd() {
		try {
			// Rendering and generation are switched back on and one redraw is queued.
			fullPage.setRenderPermitted(true);
			fullPage.setGenerateEnabled(true);
			
			generate();
			

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

  // refresh the visible zones once the split size has changed
  private final void resizeSplitNow() {
    try {
      // Work is only done when the split size changed since the last pass; the old values are then
      // updated so passes without a change cost little.
      if(oldSplitWidth != splitWidth || oldSplitHeight != splitHeight) {
        setVisibleZones(-1);
        try {
          if(getSize().width > 0 && wasInvisible)
            wasInvisible = false;
        } catch(Exception e) {jiLogManager.handleException(parentId, e);}
        oldSplitWidth = splitWidth;
        oldSplitHeight = splitHeight;
      }
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }

    public final void setKeepPageAdjustments(boolean keepPageAdjustments) {
    fullPage.setKeepPageAdjustments(keepPageAdjustments);
  }

    public final boolean isKeepPageAdjustments() {
    return fullPage.isKeepPageAdjustments();
  }

  public final void setDefaultSplitWidths(int leftSplit, int rightSplit) {
    // store the default widths of the split
    // a negative value is invalid and means 'keep the current width'
    if(leftSplit < 0)
      leftSplit = splitWidth;
    if(rightSplit < 0)
      rightSplit = splitHeight;
    Dimension splitsDim = new Dimension(leftSplit, rightSplit);
    prefs.setSplitWidths(splitsDim);
  }

    public final Dimension getDefaultSplitWidths() {
    // 10x10 when no preference is stored.
    Dimension splitsDim = new Dimension(MIN_SPLIT_WIDTH, MIN_SPLIT_WIDTH);
    // retrieve the default widths of the split
    return prefs.getSplitWidths(splitsDim);
  }

    public final void saveSplitWidths() {
    Dimension splitsDim = new Dimension(splitWidth, splitHeight);
    // Stores the current split sizes as the default.
    prefs.setSplitWidths(splitsDim);
  }

  private final void checkPrintLibrary(jiDocument doc) {
    autoPrintRes = true;
  }

    public final boolean isBusy() {
    return docBusy;
  }

  /**
   * Copies the selection so the caller's later changes do not affect the print thread. A null
   * selection prints in any case; a selection with no true entry, such as {false, false}, is only
   * logged.
   */
  public final void print(boolean multi, int nt, boolean[] np, boolean both) {
    boolean pp = false;
    boolean p[] = null;
    if(np!=null) {
      p = new boolean[np.length];
      for(int i=0; i<np.length; i++) {
        p[i] = np[i];
        if(p[i])
          pp = true;
      }
    }
    else
      pp = true;
    if(pp) {
      // Positional mapping into the dialog thread: multi becomes allPages, nt numSelected, p
      // selectedPages, then visible area false, transformed false, the parent as printCB and both
      // as restoreFocus.
      jiThreadFactory.createAndStart(parentId, new jiPrintDialogThread(multi, nt, p, false, false, parent, both));
    }
    else {
      // a print was requested but nothing has been selected, so only log it
      jiLogManager.logText(parentId, "jiDoc-Print used with numSelected = " + nt + " but nothing actually selected???!!!");
    }
  }

    public final void printVisible(Object filename, boolean transform) {
    // Prints the visible area; the dialog thread disables fullPage until printing ends.
    jiThreadFactory.createAndStart(parentId, new jiPrintDialogThread(false, 0, null, true, false, filename, transform));
  }

    public final void printTransformed(Object filename, boolean transform) {
    // printTransformed is true here, and printAction receives it in its hideStatus position.
    jiThreadFactory.createAndStart(parentId, new jiPrintDialogThread(false, 0, null, false, true, filename, transform));
  }

    public final void setPrintHeader(String d) {
    this.printHeader = d;
  }

    public final void setImageTooLargePrintHeader(String d) {
    this.imageTooLargePrintHeader = d;
  }

    public final void setEnablePrintHeader(boolean d) {
    this.printHeaderEnabled = d;
  }

    public final void setCheckPrintMono(boolean d) {
    this.checkPrintMono = d;
  }

    public final void setClipCopyDone() {
    try {
      fullPage.setClipCopyDone();
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }

    public final void copyToClipboard(jiDocument parent) {
    // Copies the current selection from fullPage to the clipboard on the parent's behalf.
    fullPage.copyToClipboardAction(parent);
  }

    public final void setEmptyClipboardOnClosePreference(boolean b) {
    this.emptyClipOnCloseDocPreference = b;
  }

    public final void setEmptyClipboardOnClose(boolean b) {
    this.emptyClipOnCloseDoc = b;
  }

    public final void emptyClipboard() {
    try {

      //only when both the setting and the preference allow it
      if(emptyClipOnCloseDoc && emptyClipOnCloseDocPreference)
        fullPage.emptyClipboard();
    } catch(Exception e){jiLogManager.handleException(parentId, e);}
  }

  // method allowing text to be copied to the system clipboard
  public final void copyTextToClipboard(jiDocument parent, String str) {
    copyTextToClipboardJava2(str, parentId);
  }

    public static final void copyTextToClipboardJava2(String str, String parentId) {

    //now set to clipboard (text form)
    try {
      // Line ends are converted to CR LF before the text reaches the system clipboard.
      jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
      clipboard.setClipboardText(getValidClipboardString(str));
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    public static final void copyTextLinesToClipboard(String html, String text, String parentId) {
    //now set to clipboard (html form)
    try {
      jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
      clipboard.setClipboardHtml(html, text);
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    public static final void copyFormattedTextToClipboard(String html, String text, String parentId) {
    //now set to clipboard (html form)
    try {
      jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
      clipboard.setClipboardHtml(html, text);
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    public final String getTextFromClipboard(jiDocument parent) {
    return getTextFromClipboardJava2();
  }

  // copy text from the system clipboard
  private final String getTextFromClipboardJava2() {
    String returnStr = "";

    // get content from (visible Java) clipboard
    jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
    String strLine = clipboard.getClipboardText();

    if(!jiUtil.isEmpty(strLine))
      returnStr = getValidJavaString(strLine);

    return returnStr;
  }

  /**
   * Converts line ends to CR LF: CRs are dropped, then each LF becomes CR LF through a token. For
   * example "a\r\nb\nc" becomes "a\r\nb\r\nc".
   */
  private final static String getValidClipboardString(String str) {
    // drop CRs and replace LFs with a token
    str = jiUtil.strReplace(str, "\r", "");
    str = jiUtil.strReplace(str, "\n", "<CRLF>");

    // replace text token with CR/LF
    str = jiUtil.strReplace(str, "<CRLF>", "\r\n");

    return str;
  }

  /**
   * Turns CR LF pairs into LF; single CRs are kept. For example "a\r\nb" becomes "a\nb".
   */
  private final String getValidJavaString(String str) {

    // replace CR/LFs with a token
    str = jiUtil.strReplace(str, "\r\n", "<CRLF>");

    // replace text token with LF
    str = jiUtil.strReplace(str, "<CRLF>", "\n");
    return str;
  }

  //allow copy to clipboard of highlighted text area
  public boolean isClipCopied() {
    boolean isClipCopied = false;
    try {
      isClipCopied = fullPage.isClipCopied();
    } catch(Exception e) {
    }
    return isClipCopied;
  }

  //pixel map depth
  private final int getPixelDepth() {
    // 1 when there is no header.
    int pixelDepth = 1;
    jiImageHeader imgHeader = getImageHeader();

    if(imgHeader != null) {
      pixelDepth = imgHeader.pixelDepth;
    }
    return pixelDepth;

  }

    public boolean isAreaZoomed() {
    boolean isAreaZoomed = false; //by default
    try {
      isAreaZoomed = fullPage.isAreaZoomed();
    } catch(Exception e) {
      isAreaZoomed = false;
    }
    return isAreaZoomed;
  }

    public boolean isHighlighted() {
    boolean isHighlighted = false; //by default
    try {
      isHighlighted = fullPage.isHighlighted();
    } catch(Exception e) {
    }
    return isHighlighted;
  }

    public final void setCanPrintMono(boolean canPrintMono) {
    this.canPrintMono = canPrintMono;
  }

    public final void setPrintJobName(String name) {
    strPrintJobName = name;
  }

    public final String getPrintJobName() {
    // Without a set name, the application title plus the localised word for document is used.
    if(jiUtil.isEmpty(strPrintJobName)) {
      return jiVersionText.getAppTitle(parentId) + " " + strRes(jiMsgConstants.ioDocument);
    }
    return strPrintJobName;
  }

  public final String getPrintJobName(int nt) {
    String pname = null;
    if(jiUtil.isEmpty(strPrintJobName))
      pname = jiVersionText.getAppTitle(parentId) + " " + strRes(jiMsgConstants.ioDocument);
    else
      pname = strPrintJobName;

    // Adds the page count when positive, for example " (3 pages)" using the printPages resource.
    if(nt>0)
      pname += " (" + nt + " " + strRes(jiMsgConstants.printPages) + ")";

    return pname;
  }

  //print current file
  private final void printAction(boolean multi, int ntype, boolean[] nprint, boolean both, boolean hideStatus, jiDocument parent, jiPrintThread12 printThread12) {
    waitForPrint();

    //determine which print solution to use
    checkPrintLibrary(parent);
    // The fourth argument chooses a visible-area print.
    printVisibleOnly = both;
    abortPrint = false;

    try {
      printZone = null;
      separatorZone = null;

      Properties props = new Properties();
      String statusMessage = null;
      if(getNumPages(true)>1) {
        if(ntype > 0) {
          // all pages in ascending order
          statusMessage = strRes(jiMsgConstants.printSelected);
        }
        else if(multi) {
          statusMessage = strRes(jiMsgConstants.printDocument);
        }
        else {
          statusMessage = strRes(jiMsgConstants.printPage) + " " + getPage() + strRes(jiMsgConstants.printOf) + " " + getNumPages(true);
        }
      }
      else{
        statusMessage = strRes(jiMsgConstants.print);
      }

      // Returns before docBusy is set when the print was aborted or fullPage has nothing open.
      if(fullPage.isAbortPrint() || !fullPage.isOpen())
        return;

      docBusy = true;

      requestFocus();

      try {
        // Keeps the print abort control visible for the whole job; printEnded turns it off.
        fullPage.setForceShowPrintAbort(true);
      } catch(Exception e) {jiLogManager.handleException(parentId, e);}

      if(printVisibleOnly) {
        //print just what is in the visible screen area
        parent.setPrintingVisible(true);
        printZone = (jiImageHandler)fullPage; //set print zone to small image area
        printZone.setFirePrintPage(false);
        printZone.setPrintVisibleOnly(true);
        printZone.setPrintWholePage(false);
      }
      else {
        parent.setPrintingVisible(false);
        //create a separate temporary hidden image print area
        printZone = new jiImageHandler(parent, this, parentId, true, false, false);
        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
          jiLogManager.logText(parentId, "printzone set");
        printZone.setPrintObject(true);
        printZone.setPrintProcessor(true);
        //if full page print then print the entire page to printer
        printZone.setFullPrint(fullPage.isFullPrint());
        // Status from the hidden handler flows through this handler like fullPage's status.
        printZone.addjiStatusListener(this);
        printZone.setPrintWholePage(true);
        //set page labels in case burning (need to do this!)
        printZone.setLabels(fullPage.getPageLabels(), fullPage.getPageLabelColors());
        //print/burn labels if flag set
        printZone.setPrintLabels(isPrintLabels());
        printZone.setPrintMono(isPrintMono());
        printZone.setPrintOriginalSize(isPrintOriginalSize());
        printZone.setNewWindow(isNewWindow());
        //set page label nullifier in case burning (need to do this!)
        printZone.setPageLabelNullifier(fullPage.getPageLabelNullifier());

        // Enhancement is only copied when FAST_ALIAS is not set.
        if(!parent.isSet(jiDocumentConfig.FAST_ALIAS))
          printZone.setEnhance(isEnhance());

        printZone.setFirePrintPage(true);

        // add all JavaScript listeners
        fullPage.AddJSListeners(printZone);
      }

      //set in case of AREA copy/print etc
      printZone.setPrintOrCopyVisibleArea(printVisibleOnly);

      // flag the zone as printing
      printZone.setPrinting(true);

      try {
        // The hidden zone opens the same cache file and filter as fullPage, with the header stored
        // at open time. A failure here is logged and printing goes on.
        printZone.setCurrentOpenDoc(fullPage.getCurrentOpenFilename());
        // the hidden print zone is given the open document, as the separator zone is given its own
        if(!printVisibleOnly)
          printZone.setDocument(ras, origHeader.filename, origHeader.filename, localFile, currentPages, currentPages, false, fileFilter, origHeader, netCache, null, currentDoc, docIsLocal, false);
      } catch(Exception e) {jiLogManager.handleException(parentId, e);}

      //copy header formatting for printing
      if(printHeader!=null)
        printZone.setPrintHeader(printHeader);
      if(imageTooLargePrintHeader!=null)
        printZone.setImageTooLargePrintHeader(imageTooLargePrintHeader);
      printZone.setEnablePrintHeader(printHeaderEnabled);

      // initialise separatorZone if needed
      if(separatorPages!=null) {
        separatorZone = new jiImageHandler(parent, this, parentId, true, false, false);
        separatorZone.setPrintProcessor(false);
        separatorZone.setFirePrintPage(false);
        separatorZone.setPrintVisibleOnly(true);
        separatorZone.setPrintWholePage(true);
        separatorZone.addjiStatusListener(this);
        // print no header on separator page
        separatorZone.setPrintHeader("false");
        separatorZone.setNewWindow(isNewWindow());
        separatorZone.setImageTooLargePrintHeader("false");
        separatorZone.setPrintingSeparator(true);
      }

      // One override foreground colour takes precedence over a list; with neither, the override is
      // cleared.
      if(fullPage.getOverrideImageForeColor() != null)
        printZone.setOverrideImageForeColor(fullPage.getOverrideImageForeColor());
      else if(fullPage.getOverrideImageForeColors() != null)
        printZone.setOverrideImageForeColors(fullPage.getOverrideImageForeColors());
      else
        printZone.setOverrideImageForeColor(null); // sets back to normal

      // ensure bg images print correctly at PAGE level
      int bgPageNo = fullPage.getBackgroundPage();
      // Background images are carried over at fullPage's background page number.
      if(fullPage.getBackgroundImage() != null)
        printZone.setBackgroundImage(fullPage.getBackgroundImage(), bgPageNo);
      else if(fullPage.getBackgroundImages() != null)
        printZone.setBackgroundImages(fullPage.getBackgroundImages(), bgPageNo);

      // optionally let the document enable/disable bg images when printing
      if(parent.isSet(jiDocumentConfig.ALLOW_BACKGROUNDIMAGE_DISABLE_ON_PRINT))
        printZone.setBackgroundImageEnabled(parent.isBackgroundImageEnabled());

      printZone.setShowAnnots(fullPage.isShowAnnots());
      printZone.setShowBurnOnlyAnnots(fullPage.isShowBurnOnlyAnnots());

      // this Java2 print thread deals with all printing operations
      printThreadJ2 = new jiPrintThreadJava2(this, printZone, multi, false, ntype, nprint, printVisibleOnly, hideStatus, 1, printThread12);
      if(printThread12==null)
        printThread = jiThreadFactory.createAndStart(parentId, printThreadJ2);
      else
        printThreadJ2.run();
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }

    public final boolean isNewWindow() {
    return fullPage.isNewWindow();
  }

    public final void seNewWindow(boolean b) {
    fullPage.setNewWindow(b);
  }

    public void setPrintEnd(boolean b) {
    this.printEnd = b;
  }

    public boolean isPrintComplete() {
    return printEnd;
  }

  /**
   * Called when a print finishes (b true) or is cancelled (b false). The hidden print zone's
   * children are removed, the zone and thread references cleared and the separator zone closed;
   * then JS event 27 or 26 and status events report the outcome. A visible-area zone is fullPage
   * itself and stays in place.
   */
  public void printEnded(int a, boolean b) {

    printEnd = true;
    if(!printVisibleOnly && printZone!=null) {
      jiUtil.removeAll(printZone, parentId);
    }
    printZone = null;
    printThread = null;
    try {
      fullPage.setForceShowPrintAbort(false);
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}

    closeSeparatorZone();

    if(b) {
      // print not cancelled/abandoned
      fireJSEvent(27, "printended", false);
      // report completion on the status bar
      if(showPrintStatus) {
        String msg = strRes(jiMsgConstants.printComplete) + ".";
        jiUtil2.setRetrievalText(msg);
        setStatus(new jiStatusEvent(this, 9, msg));
      }

      // show sb as completed
      setStatus(new jiStatusEvent(this, 10, ""));
    }
    else {
      // print cancelled/abandoned
      // report the cancellation on the status bar
      if(showPrintStatus) {
        String msg = strRes(jiMsgConstants.printCancelled) + ".";
        jiUtil2.setRetrievalText(msg);
        setStatus(new jiStatusEvent(this, 9, msg));
      }
      fireJSEvent(26, "printcancelled", false);
      setStatus(new jiStatusEvent(this, 26, 700));

    }
    // Clears the retrieval text after the outcome has been shown.
    jiUtil2.setRetrievalText(null);
  }

  /**
   * Loads the first separator page into separatorZone the way a document is opened: string paths
   * are fetched by name and URLs with request type 5, with an error file as fallback. Then the
   * filter is detected, header fields and user details filled in, the separator annotations copied
   * across, and setDocument called. Only the first entry of separatorPages is loaded, and any
   * error is printed.
   */
  final void initialiseSeparatorZone(jiDocHandler child) {
    try {
      doneSeparator = false;

      if(separatorZone!=null) {
        sepRas = null;
        localSepFile = null;
        sepHeader = null;
        sepFilter = null;
        strSepContent = strSepTimeType = strSepMimeType = strSepFullMimeType = null;

        boolean error = false;

        // setup first page if is sep page
        try {
          // Needs at least one separator page entry.
          if((separatorPages[0]) instanceof String) {
            localSepFile = netCache.getFile((String)separatorPages[0], getDescription(), parent, this);
          }
          else {
            localSepFile = netCache.getFile(5, (URL)separatorPages[0],
                                            true,
                                            true, getDescription(), getConnectingMessage(),
                                            getReadingMessage(), true, parent, this,
                                            (jiJavaScriptFirer)fullPage);
            strSepContent = netCache.getContent();
          }
        }
        catch(Exception e) {
          localSepFile = jiUtil2.getOpenErrorFile(e, child, parent, parentId);
          error = true;
        }

        strSepTimeType = netCache.getTimeType();
        //get mime type from file path
        if(!error) {
          strSepMimeType = netCache.getMimeType();
          strSepFullMimeType = netCache.getFullMimeType();
        }
        else {
          strSepMimeType = localSepFile.getExtension();
          strSepFullMimeType = strSepMimeType;
        }

        //get a random access file - allows random access and update writes
        if(localSepFile!=null) {
          sepRas = jiFileFactory.get().createInstance(localSepFile, false, false, 0, parentId);
          sepHeader = jiFilterFactory.detectFilter(separatorPages[0],
                                                   sepRas, separatorPages[0].toString(),
                                                   localSepFile, child, parent, strSepMimeType, strSepFullMimeType,
                                                   parentId, false, thumbSize.width, thumbSize.height, 1,
                                                   false, viewMode, getSize(),
                                                   false,
                                                   jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),
                                                   false,
                                                   null,
                                                   false,
                                                   false, error,
                                                   null, null, null, null, null);

          // Kept so freeOrigSepFilter handling in freeOrigFilters can close the separator filter.
          origSepHeader = sepHeader;
          if(origSepHeader!=null)
            origSepFilter = origSepHeader.fileFilter; //filtereddoc
          strSepTimeType = netCache.getTimeType();
          sepFilter = sepHeader.fileFilter;
          sepHeader.fileFilter = null;

          sepHeader.strContent = strSepContent;
          sepHeader.timeType = strSepTimeType;
          sepHeader.mimeType = strSepMimeType;
          sepHeader.fullMimeType = strSepFullMimeType;
          sepHeader.filename = separatorPages[0].toString();
          // Lets the separator page replace text tags with the user id and document description
          // set below.
          sepHeader.useTextSubstitutions = true;

          // pass userId + document description to replace <USERID> and <DOCTITLE> tags with
          sepHeader.userId = fullPage.getUserId();
          sepHeader.description = fullPage.getDescription();

          sepHeader.localFilename = localFile;

          separatorZone.setUserId(fullPage.getUserId());
          separatorZone.setDescription(fullPage.getDescription());

          // transfer stored annotations for the separator across to the
          // separator zone
          jiAnnotations separatorAnnotations = parent.loadSeparatorAnnotations();
          if(separatorAnnotations != null) {
            separatorZone.setAnnotationEncoding(parent.getAnnotationEncoding());
            separatorZone.setAnnotations(separatorAnnotations, parent.getSeparatorAnnotationsSource(), false);
          }
          separatorZone.setDocument(sepRas, sepHeader.filename, sepHeader.filename,
                                    sepHeader.localFilename, separatorPages, separatorPages,
                                    false, sepFilter, sepHeader, netCache, null,
                                    child, docIsLocal, false);

          separatorZone.setAutoPrintRes(autoPrintRes);

        }
      }
    } catch(Exception e){e.printStackTrace();}

  }

  /** Set the flag to print sticky notes on a page */
  public void setPrintingStickyNote(boolean flag) {
    printingStickyNotes = flag;
  }

  /** Returns true if sticky notes will be printed. Defaults to true */
  public boolean getPrintingStickyNotes() {
    return printingStickyNotes;
  }

  /** Set the flag to print sticky notes text on a page */
  public void setPrintingStickyNoteText(boolean flag) {
    printingStickyNotesText = flag;
  }

  /** Returns true if sticky notes text will be printed. Defaults to true */
  public boolean getPrintingStickyNoteText() {
    return printingStickyNotesText;
  }

  final void closeSeparatorZone() {
    try {
      // Print state is ended and images flushed before the zone is closed and released.
      if(separatorZone!=null) {
        separatorZone.printEnd();
        separatorZone.flushTempImage();
        separatorZone.close();
        separatorZone.releaseImageResources();
        separatorZone.releaseResources();
        separatorZone = null;
      }
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  private void checkPrintThreadValidity() {
    try {
      if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
        jiLogManager.logText(parentId, "Checking print thread #1");

      if((printThread!=null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
        jiLogManager.logText(parentId, "Existing print thread #1 is set");
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }

    /**
     * Any error while asking the thread counts as not printing.
     */
    public final boolean isPrinting() {
        if (printThread != null) {
            try {
                if (printThread.isAlive()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable lT) {
                return false;
            }
        }
        return false;
    }

    private void waitForPrint() {
        // this method should ensure that it doesn't miss the end of a print.
        try {
            // we need to lock this method so that we can't have two threads
            // running it, but we'd also like it if another thread, in a different method,
            // could call abortPrinting and thus break it out of this loop.
            // (i.e - don't synchronize on jiDocHandler, or we don't get past the first
            // loop when it invokes abortPrinting to break the loop...)
            synchronized (waitForPrintLock) {
                checkPrintThreadValidity();

                // While a print runs, the status line switches between the wait message and blank
                // every half second. After the loop, waitForThread waits on the thread itself, so
                // the end of the job is not missed.
                while (isPrinting()) {
                    showStatus(strRes(jiMsgConstants.printWait) + "...");
                    jiBaseUtil.sleep(500, 131, parentId);

                    showStatus("");
                    jiBaseUtil.sleep(500, 132, parentId);
                }

                if (printThread != null) {
                    jiUtil.waitForThread(printThread, parentId);
                }

                showStatus("");
            } // synchronized waitForPrintLock
        } catch (Exception e1) {
            jiLogManager.handleException(parentId, e1);
        }
    }

    public final void abortPrinting() {
        // Does nothing when no print zone exists.
        try {
            if (printZone != null) {
                showPercent(0);
                abortPrint = true;
                printZone.abort();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * prints the document, waiting for any running print job before and after.
     * @param g Graphics print graphics context.
     */
    @Override
    public void print(Graphics g) {
        // Waits for any running print before and after drawing, and skips entirely while a print
        // holds docBusy.
        if (docBusy) {
            return;
        }

        waitForPrint();

        fullPage.print(g);

        waitForPrint();
    }

    public final boolean isEnablePageSelect() {
        try {
            // In the thumbnail-only and two-page modes, and on any error, page selection is
            // allowed.
            if ((viewMode == jiDocument.THUMBS_ONLY) || (viewMode == jiDocument.TWO_PAGE)) {
                return true;
            } else {
                return fullPage.isEnablePageSelect();
            }
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void actionPerformed(ActionEvent lAE) {
    }

    private final void firePageChanged(jiPageEvent aE) {
        // Queued when the dispatcher is enabled, otherwise delivered at once.
        if (ji.util.jiUtil.isDispatchHandlerEnabled(parent)) {
            if (eventDispatcher != null) {
                eventDispatcher.addToQueue(new jiDispatchEvent(this, aE, false));
            }
        } else {
            firePageChangedAction(aE);
        }
    }

    private final void firePageChangedAction(jiPageEvent aE) {
        if (docBusy) {
            return;
        }

        // Firing a page change drops any delayed page event, so a later display event does not
        // replay an older page.
        delayedPageEvent = null;
        if (jiPageListeners != null) {
            Iterator<jiPageListener> i = jiPageListeners.iterator();
            jiPageListener tmp;
            while (i.hasNext()) {
                tmp = i.next();
                if (!aE.isConsumed()) {
                    tmp.pageChanged(aE);
                }
            }
        }
    }

    @Override
    public void navigationChanged(jiNavigationEvent aE) {
    }

    /**
     * repopulate the annotations in the Annotation Viewport.
     */
    public void regenerateAnnotations() {
        fullPage.regenerateAnnotations();
    }

    public final String getSaveError() {
        return fullPage.getSaveError();
    }

    public long getLastRenderedImageChecksum() {
        return fullPage.getLastRenderedImageChecksum();
    }

    public jiNetCache getNetCache() {
        // Creates the net cache on first use.
        if (netCache == null) {
            initNetCache();
        }

        return netCache;
    }

    public final boolean isSuppressEmptyMessages() {
        return parent.isSuppressEmptyMessages();
    }

    public final void checkOutOfBoundsAnnotationCoordinates() {
        fullPage.checkOutOfBoundsAnnotationCoordinates();
    }

    public final void setFillingDibFlag( boolean value ) {
        fullPage.setFillingDibFlag( value );
    }

    public final boolean isFillingDib() {
        return fullPage.isFillingDIB();
    }

    public final boolean isSaveable() {
        // False when fullPage has no filter; the attachment check below behaves the same.
        if (fullPage.getFilter() == null) {
            return false;
        }

        return fullPage.getFilter().isSaveable();
    }

    public final boolean isAttachmentsAvailable() {
        if (fullPage.getFilter() == null) {
            return false;
        }

        return fullPage.getFilter().isAttachmentAvailable();
    }

    public final boolean isDisplayingMainDocumentAttachment() {
        return isDisplayAttachment;
    }

    public final jiAttachmentData[] getAttachmentData() {
        return fullPage.getAttachmentData();
    }

    public final void streamAttachment(jiAttachmentData data,
            OutputStream stream) throws Exception {
        if (fullPage.getFilter() != null) {
            fullPage.getFilter().saveAttachment(data, stream, netCache);
        }
    }

    // the filter's meta data, only returned when the email header info option is set
    public String getMetaData() {
        String metaData = null;
        if (fullPage.getFilter() != null && parent != null
                && parent.isSet(jiDocumentConfig.EMAIL_HEADER_INFO)) {
            metaData = fullPage.getFilter().getMetaData();
        }
        return metaData;
    }

    public final void setPageRotationAnnotation(jiAnnotationItem item) {
        fullPage.setPageRotationAnnotation(item);
    }

    public final void updateAllThumbnails() {
        List<Integer> pages = new ArrayList<Integer>();
        // Pages are numbered 1..getNumPages().
        for (int i = 1; i <= getNumPages(); i++) {
            pages.add(Integer.valueOf(i));
        }
        updateThumbnails(pages.iterator(), true);
    }

    public int getCustomNumPages() {
        return this.customNumPages;
    }

    /**
     * Runs printAction on the calling thread with the caller's print thread, and clears docBusy
     * afterwards even on error. allPages is passed as multi and the count of true entries as
     * ntype; for example {true, false, true} gives 2.
     */
    public void printUsingSuppliedPrinter(boolean allPages, boolean[] selectedPages,
            boolean printVisibleOnly, jiPrintThread12 printThread) {
        int numPages = 0;

        // count the selected pages
        if (selectedPages != null) {
            for (int i = 0; i < selectedPages.length; i++) {
                if (selectedPages[i]) {
                    numPages++;
                }
            }
        }

        try {
            printAction(allPages, numPages, selectedPages, printVisibleOnly, false, parent, printThread);
        } finally {
            docBusy = false;
        }
    }

    /**
     * a class that implements Runnable to provide the call to printAction for a separate thread.
     */
    class jiPrintDialogThread implements Runnable {

        boolean allPages = false;
        int numSelected = 0;
        boolean[] selectedPages = null;
        boolean printVisibleArea = false;
        boolean restoreFocus = false;
        boolean printTransformed = false;

        /**
         *
         * @param allPages boolean - all pages or selected pages only?
         * @param numSelected integer - the number of selected pages.
         * @param selectedPages boolean array - the selected pages to print
         * @param printVisibleArea boolean - whether to print whole document or visible area
         * @param printTransformed boolean - whether to print transformed
         * @param printCB Object - not used.
         * @param restoreFocus boolean - whether to restore the focus after printing
         */
        public jiPrintDialogThread(boolean allPages, int numSelected,
                boolean[] selectedPages, boolean printVisibleArea, boolean printTransformed, Object printCB, boolean restoreFocus) {
            this.allPages = allPages;
            this.numSelected = numSelected;
            this.selectedPages = selectedPages;
            this.printVisibleArea = printVisibleArea;
            this.restoreFocus = restoreFocus;
            this.printTransformed = printTransformed;

            // Runs on the caller's thread: visible-area prints fire display event 12 and disable
            // fullPage until run ends; others fire 13 and keep it enabled.
            if (printVisibleArea) {
                fireDisplayUpdate(new jiDisplayEvent(this, 12, getPage()));
                fullPage.setEnabled(false);
            } else {
                fireDisplayUpdate(new jiDisplayEvent(this, 13, getPage()));
                fullPage.setEnabled(true);
            }
        }

        /**
         * the method that gets executed in the separate thread.
         */
        @Override
        public void run() {
            // printVisibleArea reaches printAction as its visible-only flag and printTransformed
            // as hideStatus.
            try {
                printAction(allPages, numSelected, selectedPages,
                        printVisibleArea, printTransformed, parent, null);

                selectedPages = null;
            } catch (Exception e) {
                // Any failure is reported as a cancelled print.
                printEnded(1, false);
                jiLogManager.handleException(parentId, e);
            } finally {
                // Whatever happens, docBusy is cleared, focus is restored if asked, fullPage is
                // enabled again and display event 11 is fired.
                docBusy = false;

                try {
                    if (restoreFocus) {
                        jiUtil2.restoreFocus();
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }

                fullPage.setEnabled(true);
                fireDisplayUpdate(new jiDisplayEvent(this, 11, getPage())); //update the display
            }
        }
    }

 // ----- end --- class jiPrintDialogThread

    public jiDocument getParentDocument() {
        return parent;
    }

    /**
     * Saves the given region of the current page, scaled and rotated, to a temporary file
     * and pipes it to the stream. Only the "base64" encoding is written.
     */
    public boolean grabImage(OutputStream os, String mimeType, String encoding, double scale,
            Rectangle vPort, int rotation) {

        // Exports a region of the current page. The region is normalised and clipped to the image,
        // mapped through the scale and rotation to an output rectangle, saved with saveDocument to
        // a temp file using the chosen writer settings, and copied to os. Returns true only when
        // some bytes were written.
        if (mimeType == null) {
            mimeType = fullPage.getImageHeader().filterFullMimeType;
        }

        if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
            jiLogManager.logText( parentId, ">JS: The mime type of the output will be " + mimeType );
        }

        Properties props = new Properties();
        int iWrtFmt = 1;
        // Writer format: TIFF is 3 with g4 for mono and lzw otherwise, JPEG is 2, and PNG and any
        // other type are 1.
        if ("image/tiff".equalsIgnoreCase(mimeType)) {
            iWrtFmt = 3;
            props.put("tiffMonoSaveFormat", "g4");
            props.put("tiffSaveFormat", "lzw");
        } else if ("image/jpeg".equalsIgnoreCase(mimeType)) {
            iWrtFmt = 2;
        } else if ("image/png".equalsIgnoreCase(mimeType)) {
            iWrtFmt = 1;
        }
        props.put("imageWriteFormat", iWrtFmt);
        props.put("imageWriteAlpha", false);

        // determining the size of the source image:
        int lIHeight = Math.max( getImageRenderHeight(), getImageHeight() );
        int lIWdth = Math.max( getImageRenderWidth(), getImageWidth() );

        // A negative width or height means the rectangle was given from the other corner; for
        // example x=100 and width=-40 become x=60 and width=40. The caller's Rectangle is changed
        // in place.
        if ( vPort.width < 0 ) {
            vPort.width = Math.abs( vPort.width );
            vPort.x -= vPort.width;
        }

        if ( vPort.height < 0 ) {
            vPort.height = Math.abs( vPort.height );
            vPort.y -= vPort.height;
        }

        // A region starting at or beyond the image edge is refused with JS event 73.
        if (vPort.x >= lIWdth) {
            fireJSEvent(73, "Invalid X value provided - can't continue", false);
            return false;
        }
        if (vPort.y >= lIHeight) {
            fireJSEvent(73, "Invalid Y value provided - can't continue", false);
            return false;
        }

        AffineTransform scaleAffineT = new AffineTransform();
        if (scale != 1) {
            scaleAffineT.scale(scale, scale);
        }
        // The transform rotates about the origin and then shifts the rotated image back into
        // positive coordinates. For example, for 90 degrees on a 1000x800 (width x height) image
        // the shift is (800, 0), so source (0, 0) maps to (800, 0) and source (0, 800) maps to (0,
        // 0).
        if (rotation != 0) {
            int iSprs = 0;
            //just for the purpose of the AffineTransform, not to use for anything else
            //as it can be messed up by rounding to the right coordinate
            //(i.e pixel) and double to Float conversion
            Point lTopLeftRot = new Point(0, 0);

            switch (rotation) {
                case 90:
                    lTopLeftRot.x = lIHeight; //because its at this point in the rotated image
                    lTopLeftRot.y = 0;
                    iSprs = 1;
                    break;
                case 180:
                    lTopLeftRot.x = lIWdth;
                    lTopLeftRot.y = lIHeight;
                    iSprs = 2;
                    break;
                case 270:
                    lTopLeftRot.x = 0;
                    lTopLeftRot.y = lIWdth;
                    iSprs = 3;
                    break;
            }
            scaleAffineT.translate(lTopLeftRot.x, lTopLeftRot.y);
            scaleAffineT.quadrantRotate(iSprs);
        }

        // Clips the region to the image; for example x=900 with width 300 on a 1000-wide image
        // keeps 900..1000.
        Rectangle r = new Rectangle(lIWdth, lIHeight);
        vPort = r.intersection(vPort);


        if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
                jiLogManager.logText(parentId, "getImage : The region of interest is " + vPort.x + ", " + vPort.y + "," + vPort.width + "," + vPort.height);
        }

        Point lP1 = new Point(vPort.x, vPort.y);
        Point lP2 = new Point(vPort.x + vPort.width, vPort.y);
        Point lP3 = new Point(vPort.x + vPort.width, vPort.y + vPort.height);
        Point lP4 = new Point(vPort.x, vPort.y + vPort.height);

        //calculate the new Rectangle for the view
        Point2D tp1 = scaleAffineT.transform(lP1, null);
        Point2D tp2 = scaleAffineT.transform(lP2, null);
        Point2D tp3 = scaleAffineT.transform(lP3, null);
        Point2D tp4 = scaleAffineT.transform(lP4, null);


        // The corners are truncated to ints, and their bounding box becomes the region passed to
        // saveDocument.
        Polygon lP = new Polygon();
        lP.addPoint((int) tp1.getX(), (int) tp1.getY());
        lP.addPoint((int) tp2.getX(), (int) tp2.getY());
        lP.addPoint((int) tp3.getX(), (int) tp3.getY());
        lP.addPoint((int) tp4.getX(), (int) tp4.getY());
        Rectangle busyR = lP.getBounds();

        if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
            jiLogManager.logText( parentId, "getImage : Image object initialized, now rendering it." );
        }


        String strPath = jiCacheFile.getCacheFile( this.getParentId() ).getTempFilename( "tmp",
                   false, 0L, "b64" );

        try {
            // Only the current page is selected. The non-null region forces a rewrite, and the
            // rotation goes in the fillType position.
            boolean bF[] = new boolean[ getNumPages() ];
            bF[ getPage() - 1 ] = true;

            saveDocument(strPath, null, 1, bF, this.parent, false,
                   true, false, false, false, false, 
                   false, props, busyR, scale, rotation, null);

          } catch (Exception e) {
              jiLogManager.handleException(parentId, e);
              fireJSEvent(73, "Can't save the image in a cached file", false);
              return false;
          }

        boolean os_NotEmpty = false;
        FileInputStream lIGD = null;

        try {

          if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
            jiLogManager.logText( parentId, "getImage : storing the image information." );
          }

          // Only base64 encoding writes data: the temp file's bytes are piped to os in 4096-byte
          // blocks. Any other encoding writes nothing, fires event 73 and returns false.
          if ( "base64".equals( encoding ) ) {
              lIGD = new FileInputStream( new java.io.File( strPath ));
              if ( jiIOUtil.pipe( lIGD, os, 4096 ) > 0 ) {
                  os_NotEmpty = true;
              }

            } //if on base64 encoding

          if ( !os_NotEmpty ) {
            fireJSEvent( 73, "Could not generate the String", false );
          }
        } catch ( IOException e ) {
            if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
              jiLogManager.logText( parentId, "getImage : Exception caught while writing the stream of data from the Image, can't continue." );
            }
            jiLogManager.handleException(parentId, e);
            fireJSEvent(73, "Exception caught while writing the stream of data from the Image", false);
            return false;
         }
        finally {
            // The stream is closed and the temp file deleted in every case.
            jiIOUtil.closeQuietly(lIGD);
            deleteTempFile( strPath );
        }

        return os_NotEmpty;
    }

    /**
     * Appends one page entry to a multi-file document and tells the parent with document event 11
     * carrying the new zero-based position; for example a 3-page document reports 3. The
     * compatibility array grows by one, with false for the new page. Documents opened without a
     * page array are refused with a log message.
     */
    public void addPageToArray(Object pageImage) throws Exception {
        if (currentPages != null) {
            Object[] newCurrentPages = new Object[currentPages.length + 1];

            for (int i = 0; i < currentPages.length; i++) {
                newCurrentPages[i] = currentPages[i];
            }
            newCurrentPages[currentPages.length] = pageImage;

            fullPage.setPageArray(newCurrentPages);
            currentPages = newCurrentPages;
            int pagePos = newCurrentPages.length - 1;

            if (loadedAndIsTIFCompatible != null) {
                int oldLength = loadedAndIsTIFCompatible.length;
                boolean[] oldArray = loadedAndIsTIFCompatible.clone();
                loadedAndIsTIFCompatible = new boolean[oldLength + 1];
                for (int i = 0; i < oldArray.length; i++) {
                    loadedAndIsTIFCompatible[i] = oldArray[i];
                }
            }
            multipleFiles = true;

            jiDocumentEvent event = new jiDocumentEvent(this, 11,
                    pagePos, -1);
            parent.documentChanged(event);
        } else {
            jiLogManager.logText(parentId, "Cannot add pages to a non-page<N> document.");
        }
    }

    /**
     * aborts the image handler and the opening filter.
     */
    public void abort() {
        // The opening filter is aborted too, so a detection still running stops as well.
        fullPage.abort();

        if (openingFilter != null) {
            openingFilter.abort(null);
        }
    }

    public LocalDocumentSource getAttachmentFile(String attachName,
            LocalDocumentSource fileHandle) throws Exception {
        return netCache.getFile(attachName, fileHandle, getDescription(), parent,
                this);
    }

    private void deleteTempFile( String tmpFile ) {
        // Best effort: failures are logged, and null is ignored.
        try {
            if (tmpFile != null) {
                new File(tmpFile).delete();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

 // ----- end --- private interface Generator

    // ------- jiGeneratorThread

    /**
     * generates the page whenever a repeat was requested, until finished or shutting down.
     */
    class jiGeneratorThread implements Runnable, Generator {

        /**
         * Starts at 1 so the first run generates once without any doRepeat.
         */
        int generateCount = 1;
        boolean finished = false;

        public jiGeneratorThread() {
        }

        @Override
        public synchronized void doRepeat() {
            // Counts a request, revives a finished generator and wakes a waiting run loop.
            generateCount++;
            finished = false;
            this.notify();
        }

        private synchronized int getGenerateCount() {
            return generateCount;
        }

        private synchronized void reduceCount() {
            // Resets to zero instead of counting down, so any number of requests made before a
            // generation starts are served by that one generation; for example 5 quick requests
            // give one redraw.
            generateCount = 0;
        }

        @Override
        public void run() {
            // Serves requests until the parent shuts down or finish is called, waiting up to 500
            // ms between checks. The count is checked again inside the lock, so a doRepeat that
            // arrives just before the wait is not lost.
            while (!isShuttingDown() && (!finished)) {
                try {
                    while (getGenerateCount() > 0) {
                        reduceCount();

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                            jiLogManager.logText(parentId, "Gen page (0)...");
                        }

                        generateNow();

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                            jiLogManager.logText(parentId, "Gen page done.");
                        }
                    } // while count > 0

                    synchronized (this) {
                        if ((getGenerateCount() <= 0) && !isShuttingDown() && (!finished)) {
                            this.wait(500);
                        }
                    }
                } catch (Throwable th) {
                    jiLogManager.handleException(parentId, th);
                }
            } // main while loop
        } // public void run()

        @Override
        public synchronized void finish() {
            // Wakes the loop so it sees finished at once instead of after the 500 ms wait.
            finished = true;
            this.notify();
        }
    }

 // ---------- class jiBoundsThread

    public static final class StreamerOptions implements jiNetCache.jiServerRequestOptions {

        private String parentId;
        private jiNetCache.jiServerRequestOptions opts;

        /**
         * Without wrapped options only the streamer headers are added.
         */
        public StreamerOptions(String parentId) {
            this(parentId, null);
        }

        public StreamerOptions(String parentId, jiNetCache.jiServerRequestOptions opts) {
            this.parentId = parentId;
            this.opts = opts;
        }

        @Override
        public void initConnection(URLConnection connection) {
            // The wrapped options are applied first, then the streamer headers.
            if (opts != null) {
                opts.initConnection(connection);
            }

            // Send request header to let servlet return page counts header
            connection.addRequestProperty( "X-ReceivePageCount", "true" );

            // Each streamer configuration parameter that differs from its default is sent as an
            // X-DocumentConfig header of the form name=value, for example name=5 for an integer
            // setting changed to 5. Settings at their default are not sent, and only integer and
            // boolean settings are supported.
            for (jiAbstractConfig.Config config : jiDocumentConfig.STREAMER_CONFIG_PARAMETERS) {
                if (config instanceof jiAbstractConfig.IntegerConfig) {
                    jiAbstractConfig.IntegerConfig ic = (jiAbstractConfig.IntegerConfig) config;

                    int value = jiDocumentConfig.getInt( parentId, ic );
                    if (value != ic.getTypedDefault()) {
                        connection.addRequestProperty( "X-DocumentConfig", ic.getName() + "=" + value );
                    }
                } else if (config instanceof jiAbstractConfig.BooleanConfig) {
                    jiAbstractConfig.BooleanConfig bc = (jiAbstractConfig.BooleanConfig) config;

                    boolean value = jiDocumentConfig.isSet( parentId, bc );
                    if (value != bc.getTypedDefault()) {
                        connection.addRequestProperty( "X-DocumentConfig", bc.getName() + "=" + value );
                    }
                } else {
                    throw new IllegalStateException( "Programming error in STREAMER_CONFIG_PARAMETERS" );
                }
            } // for
        } //  public void initConnection( URLConnection connection )
    }
}
