package ji.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.io.jiCacheManagedFilenames;
import ji.io.jiCacheObjectInterface;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.render.jiRender;
import ji.render.jiRenderSettings;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;

/**
 * Warnings of every kind are suppressed for the whole class, so none are reported for any code in
 * it.
 */
@SuppressWarnings("all")
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

    /**
     * A non-static inner class, so each header keeps a reference to its enclosing handler. Size
     * and depth start at 0, and firstTime starts true.
     */
    private class jiPageHeader {

        int width = 0;
        int height = 0;
        int pixelDepth = 0;
        boolean firstTime = true;
    }

    /**
     * Holder for one long, so the final field below keeps a fixed reference while its checksum can
     * still change. It starts at -1L.
     */
    private class RenderedChecksum {

        private long lastRenderedChecksum = -1L;
    }

    /**
     * A compile-time constant, so any branch tested on it is fixed when the class is built.
     */
    private final static boolean PLOT_SELECTION_AREAS = true;

    private int scale = 2;

    /**
     * These keys are compile-time constants, so classes that use them get the string copied in at
     * build time. Changing a value means rebuilding every class that refers to it.
     */
    public static final String CUSTOM_PAGE_MARKER = "page";
    public static final String CUSTOM_THUMBNAIL_MARKER = "thumb";
    public static final String CUSTOM_THUMBNAIL_SIZE_MARKER = "thumbsize";
    public static final String CUSTOM_SEARCH_MARKER = "search";
    public static final String CUSTOM_SEARCH_ENCODING = "searchEnc";
    public static final String CUSTOM_QUOTED_PRINTABLE = "qp";
    public static final String CUSTOM_SEARCH_LOCAL_ID_MARKER = "lid";
    public static final String CUSTOM_SEARCH_CASESENSITIVE_MARKER = "casesensitive";
    public static final String CUSTOM_SEARCH_WHOLEWORD_MARKER = "wholeword";
    public static final String CUSTOM_SEARCH_MULTIPLE_MARKER = "multiple";
    public static final String CUSTOM_SEARCH_CANCEL_MARKER = "cancelsearch";
    public static final String CUSTOM_REQUEST_PAGECOUNT = "pagecount";

    /**
     * Transform codes 1 to 5. Each must stay distinct from the others.
     */
    private static final int transformROTATE = 1;

    private static final int transformFLIPH = 2;

    private static final int transformFLIPV = 3;

    private static final int transformCROP = 4;

    private static final int transformINVERT = 5;

    /**
     * Magnification factor bounds of 2 and 25. The default magFactor of 3 lies inside them.
     */
    private static final int minMagFactor = 2;

    private static final int maxMagFactor = 25;

    private static final int zoomTrigger = 20;

    private static final int printAbortPicTime = 250;

    /**
     * Static, so this and the documents cache below are shared by every handler instance, not
     * owned by one.
     */
    private static jiCacheManagedFilenames rgbManagedCache;

    private static jiCacheObjectInterface<String, String> documents;

    private jiCacheFile fileCache;

    public jiDIBCache dibCache;

    private double zoomRateIn = 25.0;

    private double zoomRateOut = 25.0;

    private jiThread magThread;

    private static final int boundsWaitTime = 350;

    /**
     * Several cursors share a cursor type but are separate objects, so they differ by reference
     * even where they look the same.
     */
    private static final Cursor cursorText = new Cursor(Cursor.TEXT_CURSOR);

    private static final Cursor cursorBusy = new Cursor(Cursor.WAIT_CURSOR);

    private static final Cursor cursorHand = new Cursor(Cursor.HAND_CURSOR);

    private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

    private static final Cursor cursorCross = new Cursor(Cursor.CROSSHAIR_CURSOR);

    private static final Cursor cursorAnnot = new Cursor(Cursor.CROSSHAIR_CURSOR);

    private static final Cursor cursorAnnotPointer = new Cursor(Cursor.HAND_CURSOR);

    private static final Cursor cursorAnnotHandPointer = new Cursor(Cursor.HAND_CURSOR);

    private static final Cursor cursorSelectionPoint = new Cursor(Cursor.HAND_CURSOR);

    /**
     * Cursor save and restore state is static and shared by all handler instances. A change made
     * by one viewer affects the others.
     */
    private static Cursor oldCursor;

    private static Cursor restoredCursor;

    private static boolean restoreCursorEnabled = true;

    private int magFactor = 3;

    private int rWidth;

    private int rHeight;

    private boolean allowReinstateMag;

    private boolean magDrawable;

    private boolean enhanceTool = true;

    private boolean annotTool = true;

    private boolean painting2;

    private boolean fullPrint;

    private boolean savingAnnot;

    private boolean showingHighLight;

    private boolean showingXORHighLight;

    private boolean magUpdateEnabled;

    private String tipText;

    private boolean docVisible;

    private boolean jsEnabled = true;

    private jiViewState states;

    /**
     * Fetched once per instance when the handler is constructed.
     */
    private final jiFileFactory fileFactory = jiFileFactory.get();

    private jiFileRead ras;

    private jiFileRead initialRas;

    private int initialRasPage = 1;

    private Set<ActionListener> actionListeners;

    private jiFilter fileFilter;

    private jiFilter initialFileFilter;

    private jiImageHeader imageHeader;

    private jiImageHeader initialImageHeader;

    protected final Rectangle displayBounds = new Rectangle();

    private Dimension windowSize = new Dimension(0, 0);

    private boolean printWithSettings;

    private boolean originalSize;

    private String lastTip;

    private jiClientBurnerListener burnListener;

    private int burnStartPercentComplete;

    private int burnEndPercentComplete;

    /**
     * Static, so one paste buffer and its offset are shared by every handler instance. Vector
     * synchronizes each call, but a sequence of calls is not atomic.
     */
    private static Vector<jiAnnotationItem> pasteBufferItems = new Vector<>();

    private static int pastOffset;

    private boolean setPageFirstCall = true;

    /**
     * The reference never changes; only the checksum inside the holder is updated.
     */
    private final RenderedChecksum lastRenderedChecksum = new RenderedChecksum();

    /**
     * Zoom starts at 1.0 and maxZoom also starts at 1.0, while minZoom starts at 0.0.
     */
    private double zoom = 1.0;

    private int page;

    private double centerXr;

    private double centerYr;

    /**
     * The reference is final, but the width and height inside it can still be changed.
     */
    private final Dimension imageSides = new Dimension(0, 0);

    private int rotation;

    private int flip;

    private boolean dragging;

    private boolean zooming;

    private Point dragPoint = new Point(0, 0);

    private Point dragPointAbs;

    private Point areaPoint = new Point(0, 0);

    private final Point lastPoint = new Point(0, 0);

    private String pageImageFilename;

    private boolean draggingEnabled = true;

    private boolean waitingForRender;

    /**
     * These AtomicBoolean flags let one thread test and set a state in a single step, for example
     * with compareAndSet, without a lock.
     */
    private final AtomicBoolean processingDisplayImage = new AtomicBoolean(false);

    private boolean noAbort;

    private int labelExtra;

    /**
     * These rectangles are final and reused; their contents are updated in place rather than
     * replaced.
     */
    private final jiRectangle lastRenderedPageRectangle = new jiRectangle();

    private final jiRectangle lastRenderedPageBounds = new jiRectangle();

    private final jiRectangle lastRenderedRectangle = new jiRectangle();

    protected final jiRectangle lastRenderedBounds = new jiRectangle();

    private final jiRectangle slastRenderedRectangle = new jiRectangle();

    private final jiRectangle slastRenderedBounds = new jiRectangle();

    private final jiRectangle s2lastRenderedRectangle = new jiRectangle();

    private final jiRectangle s2lastRenderedBounds = new jiRectangle();

    private boolean checkingThumbUpdate;

    /**
     * Three-state setting: -1 means not set, and 1 and 0 mean true and false. It starts as not
     * set, so a plain boolean cannot stand in for it.
     */
    private static final int ENHANCEMODE_NOTSET = -1;

    private static final int ENHANCEMODE_TRUE = 1;

    private static final int ENHANCEMODE_FALSE = 0;

    private int enhanceModeValue = ENHANCEMODE_NOTSET;

    private boolean showAnnotsInSaveMode = true;

    private boolean showBurnAnnotationsOnlyInBurnMode;

    private ImageStub imageStub;

    private boolean forceRenderFileCaching;

    private final jiBorder imageBorder = new jiBorder();

    private Set<jiPageListener> jiPageListeners;

    private String currentAnnotationSignature;

    private jiScrollbar vScroll;

    private jiScrollbar hScroll;

    private jiScrollbar nScroll;

    private boolean verticalBar;

    private boolean allowAnnotRedraw = true;

    private boolean allowRepaint = true;

    private boolean allowRepaintOverride = true;

    private boolean forceRegen = true;

    private Dimension thumbSize;

    private boolean horizontalBar;

    private int scrollbarWidth = 18;

    private boolean scrollBars = true;

    private boolean lastFileWasCached;

    private boolean checkLastPageCache = true;

    private Point mousePressedPoint = new Point();

    private boolean adjustmentEnabled = true;

    private boolean selectEnabled = true;

    private boolean clearImageArea = true;

    private boolean endingAnnot;

    private boolean painting;

    private boolean allowHeaderTagsRotation = true;

    private boolean allowHeaderTagsFlip = true;

    public boolean keepImageData;

    private int initialPage;

    private int pagesArrayLength;

    private jiPanel magStub;

    private Image magAreaImage;

    private Image oldMagAreaImage;

    private Point oldMagAreaPoint;

    private static final int MAG_BORDER_MARGIN = 1;

    private static final int MAG_BORDER_STYLE = 2;

    private final jiBorder magBorder = new jiBorder();

    private final Point magAreaPoint = new Point(0, 0);

    private boolean magOutline;

    private boolean magVisible;

    private boolean processingMouse;

    private boolean printingVisibleBands;

    private boolean drawingMag;

    private final Point magPoint = new Point(0, 0);

    /**
     * The internal magnifier area defaults to 50 by 50; the mutable width and height fields below
     * start from these values.
     */
    private static final int DEFAULT_MAG_AREA_INTERNAL_WIDTH = 50;

    private static final int DEFAULT_MAG_AREA_INTERNAL_HEIGHT = 50;

    private int magAreaInternalWidth = DEFAULT_MAG_AREA_INTERNAL_WIDTH;

    private int magAreaInternalHeight = DEFAULT_MAG_AREA_INTERNAL_HEIGHT;

    private int magAreaWidth;

    private int magAreaHeight;

    private jiPrefs prefs;

    private boolean magWindowBoundsSet;

    private boolean magFactorSet;

    private boolean overlayAnnotsOnly;

    private boolean delayedPaint;

    /**
     * The default magnifier frame is 200 wide and 220 high, placed at 40, 40.
     */
    private Rectangle magFrameBounds = new Rectangle(40, 40, 200, 220);

    private final Rectangle magBounds = new Rectangle(0, 0, 0, 0);

    private Rectangle magArea = new Rectangle(0, 0, 0, 0);

    private int magDrawOffsetX;

    private int magDrawOffsetY;

    private boolean backgroundImageEnabled = true;

    private boolean noErrorFile;

    private boolean absoluteScroll;

    private boolean pixelScroll;

    private boolean clearStatesEnabled = true;

    private String imageStatus;

    private jiStatusListener statusListener;

    private Set<jiStatusListener> jiStatusListeners;

    private final AtomicBoolean dibInProcess = new AtomicBoolean(false);

    private boolean allowEditAnnotate;

    private boolean processingTextAnnot;

    private boolean drawImage;

    private boolean printProcessor;

    private Set<jiDisplayListener> jiDisplayListeners;

    private Set<jiClipListener> jiClipListeners;

    private Set<jiJavaScriptListener> jsListeners;

    String documentFilename;

    private boolean copyingAreaCLip;

    private boolean doAnnotations;

    private boolean testedAnnotations;

    private boolean setScrollValue = true;

    private boolean draggingAnnotation;

    private final AtomicBoolean generatingFlag = new AtomicBoolean(false);

    private boolean vScrollAdded;

    private boolean hScrollAdded;

    private boolean vAddedOnce;

    private boolean hAddedOnce;

    private boolean nAddedOnce;

    private boolean tAddedOnce;

    private jiThread magUpThread;

    private boolean nScrollAdded;

    private boolean hToolbarAdded;

    private boolean vScrollNeeded;

    private boolean hScrollNeeded;

    boolean nScrollNeeded;

    private boolean enabled = true;

    private boolean renderUpdates = true;

    private boolean doClipAreaCopy;

    private boolean doClipTextAreaCopy;

    private boolean doClipTextLinesCopy;

    private boolean oldZoomArea;

    protected Rectangle visRect;

    private Rectangle displayArea;

    private Rectangle displayRect;

    private Rectangle imageRect;

    private final AtomicBoolean imageComplete = new AtomicBoolean(false);

    private boolean imageDrawnOnce;

    private boolean imageDrawn;

    private Point oldMouseDragPoint;

    private boolean repaintAfterAdjust;

    private boolean useTextSubstitutions;

    private final int annScrollBorder = 5;

    private int[] translateIXtoDX;

    private int[] translateIYtoDY;

    private boolean printingDirect;

    private boolean aborted;

    private int oldTranslationWidth;

    private int oldTranslationHeight;

    /**
     * This list is synchronized per call only. Iterating it or doing a check-then-act must be
     * wrapped in synchronized on the list itself, or another thread's add or remove can break the
     * iteration.
     */
    private final List<Rectangle> selectionAreas = Collections.synchronizedList(new ArrayList<Rectangle>());

    private final ImageWrapper tempImage = new ImageWrapper();

    private SingleImageWrapper renderImageWrapper = null;

    private boolean selectingAnnotation;

    /**
     * Area action codes 0 to 3. Only the "none" code is private; the selected action starts as
     * none.
     */
    private static final int NO_AREA_ACTION = 0;

    public static final int ZOOM_AREA_ACTION = 1;

    public static final int CROP_AREA_ACTION = 2;

    public static final int RECT_AREA_ACTION = 3;

    private int selectedAreaAction = NO_AREA_ACTION;

    private Dimension dragRectangle = new Dimension(0, 0);

    private Point dragRectangleOrigin = new Point(0, 0);

    /**
     * Outcome codes for a drag rectangle, 1 to 4. The status starts at DRAG_RECT_ERROR, so a read
     * before any drag has ended reports an error.
     */
    public static final int DRAG_RECT_COMPLETE = 1;

    public static final int DRAG_RECT_USER_ABORT = 2;

    public static final int DRAG_RECT_SYS_ABORT = 3;

    public static final int DRAG_RECT_ERROR = 4;

    private int dragRectangleEndStatus = DRAG_RECT_ERROR;

    private Rectangle areaHighlight;

    private boolean allowHighLightInPaint = true;

    private Rectangle lastAreaHighlight;

    private boolean highlightDrawn;

    private Image highlightOffscreen;

    private boolean revertScrollEnabled = true;

    private boolean validateEnabled = true;

    private boolean scrolling;

    private String filename;

    private boolean generaterEnabled = true;

    private final AtomicBoolean editingAnnotations = new AtomicBoolean(false);

    private boolean processingDisplayUpdate;

    private boolean processingFireDisplayUpdate;

    private boolean usePrintBrightness;

    private boolean printOrCopyVisibleArea;

    private double maxZoom = 1.0;

    private double minZoom;

    private jiAnnotationItem annotationInDraw;

    public jiImageAnnotate ia;

    private int maxWidth;

    private int maxHeight;

    private int lastNoneZoomScale;

    private boolean openingDoc;

    private boolean addScrollAllowed = true;

    private boolean keepScroll;

    private boolean keepScrollPercent;

    /**
     * Both scroll percentages start at -1, which is outside the 0 to 100 percent range.
     */
    private int hScrollPercent = -1;

    private Object globalCurrentPage;

    private int vScrollPercent = -1;

    private jiRender renderer;

    private final jiRenderSettings renderSettings = new jiRenderSettings();

    private jiDIBRead readOnlyDIB;

    private DibWorkerThread asyncDibWorker = new DibWorkerThread();

    private boolean aborting;

    private boolean pageChanged;

    private boolean registered;

    private boolean spooled;

    private boolean skipMouseRelease;

    private boolean clipCopied;

    private boolean areaWasZoomed;

    /**
     * Volatile makes a newly stored thread visible to all threads at once. Reading it and then
     * acting on it is still two separate steps, not one atomic step.
     */
    private volatile jiThread renderThread = null;

    /**
     * Volatile so a flag set by the rendering thread is seen by other threads without locking.
     */
    private volatile boolean renderingImageInProcess;

    private boolean abortingDIB;

    private boolean drawActualImage = true;

    private boolean drawOK = true;

    private String pageLabelNullifier;

    private final jiDimension lastPageSize = new jiDimension(0L, 0L);

    private boolean lastPageDiffAspect;

    private final Rectangle oldDisplayBounds = new Rectangle(0, 0, 0, 0);

    private final Rectangle oldDisplayArea = new Rectangle(0, 0, 0, 0);

    private LocalDocumentSource localFilename;

    private boolean draggingSelectedAnnotation;

    private jiAnnotationItem draggingSelectedAnnotationItem;

    private boolean fillingDibLocally;

    private boolean showNumScroll = true;

    static final int DEFAULT_NUM_BAR_WIDTH = 150;

    private final AtomicBoolean generatingDib = new AtomicBoolean(false);

    private boolean setCopyPositions;

    /**
     * Final, so every constructor must assign it and it cannot be replaced later.
     */
    private final jiDocument parent;

    private boolean hToolbarInitialized;

    private boolean imageTools = true;

    private boolean printing;

    private boolean printObject;

    private int lastPage;

    private boolean tipShowing;

    private double printerImageRatio = 1.0;

    private boolean allowZeroPercent = true;

    boolean showPrintAbort;

    private boolean updatingMagImage;

    private String printedFilename;

    /**
     * Uses long coordinates, unlike the int-based java.awt.Rectangle.
     */
    private jiRectangle printArea = new jiRectangle(0L, 0L, 0L, 0L);

    private long printWidth;

    private String[] pageLabels;

    private Color[] labelColors;

    private boolean processingBoundsAction;

    private long printHeight;

    private boolean showStatusEnabled = true;

    private boolean imageWasCached;

    private boolean showPageLabels;

    private boolean printPageLabels = true;

    private boolean extendedStatus;

    private String serviceTransformation;

    private boolean generateEnabled = true;

    private Object[] currentPages;

    private Object[] fullPages;

    private Object fullFilename;

    private jiNetCache netCache;

    private int numPages;

    private boolean thumbnail;

    private boolean doMagUpdate;

    private jiPageHeader[] pageHeaders;

    /**
     * Written from several threads without outside locking. As with any ConcurrentHashMap, a null
     * key or null value cannot be stored, so a missing header has to be shown by an absent key.
     */
    private final Map<Integer, jiImageHeader> imageHeaders = new ConcurrentHashMap<Integer, jiImageHeader>();

    private boolean netCacheAborted;

    private boolean drawingAnns1;

    /**
     * This lock and the two further down are final, so every thread synchronizes on the same
     * object for the handler's whole life.
     */
    private final Object drawAnnWaitLock = new Object();

    private int extraRender;

    private double printReduction;

    private boolean allowEnhanceDuringPrinting;

    private boolean printHiRes;

    private boolean fireDisplayOnRepaint;

    private boolean allowNetAbort;

    private jiDisplayEvent displayEvent;

    private boolean drawEnabled = true;

    private boolean showRenderProgress = true;

    private int viewMode;

    private boolean hideNextRenderProgress;

    private jiThread tipTimer;

    private boolean trialPicAdded;

    private final AtomicBoolean settingScroll = new AtomicBoolean(false);

    private boolean annotationKeysRegistered;

    private boolean myStatusIsEnabled = true;

    private Image trialImage;

    private final int trialPicBorder = 1;

    private int trialPicWidth;

    private int trialPicHeight;

    private Point lastMagPoint;

    private double nsRatio = 1.0;

    private int paScrollX;

    private int paScrollY;

    private jiThread drawAnThreadProcess;

    private boolean cachePrintedPage;

    private boolean printedCacheWrite;

    private String printedCachedFilename;

    private jiFile printedCachedFile;

    private int printedPageWidth;

    private int printedPageHeight;

    private int printedPageDestWidth;

    private int printedPageDestHeight;

    private boolean annotRefreshEnabled = true;

    private boolean waitingForAnnotations;

    private boolean stopping;

    private AtomicBoolean trialVis = new AtomicBoolean();

    private boolean numVis;

    private boolean tempVis;

    private boolean drawingAnnotTool;

    private boolean renderText = true;

    private boolean zoomTo100;

    private boolean annotationsChanged;

    private int browserPrint;

    private int draggingSelDisplayAmountX;

    private int draggingSelDisplayAmountY;

    private jiRectangle printClipBounds;

    private jiRectangle printingSize = new jiRectangle(0L, 0L, 0L, 0L);

    private final jiDimension printingImageSize = new jiDimension(0L, 0L);

    private jiThread printingButtonThread;

    private jiThread boundsThread;

    private boolean processingBounds;

    private boolean keepAdjustments;

    private boolean canReleasePageTransformations;

    public boolean drawBehindAnnotEnabled = true;

    private String spoolMessage;

    private boolean released;

    private boolean mouseDown;

    private boolean mouseDownAbsolute;

    private jiImageHeader[] combinePages;

    private String strCombinedKey;

    private String strCombinedStatus = "";

    private String strCombStatus = "";

    private boolean combineImages;

    private boolean combiningPage;

    private boolean firstGenerate = true;

    private int annHighlightType;

    private jiAnnotationItemDefaults annDefaults;

    private boolean booKeyGenerated;

    private boolean canDrag = true;

    /**
     * Final without an initializer, so every constructor must assign it exactly once, as with
     * parent.
     */
    private final boolean tempWorker;

    private boolean tempSaveWorker;

    private boolean printingBitStream = true;

    private boolean imageDrawingClipped;

    private boolean imageDrawingClippedClear;

    private boolean apThreadBusy;

    private boolean apuThreadBusy;

    private boolean settingScrollPercents;

    private boolean[] selectedPages;

    private Rectangle labelArea;

    private Rectangle temporaryLabelArea;

    private Rectangle lastTemporaryLabelArea;

    private jiFileRead strCurrentOpenDoc;

    private int roiWidthLongs;

    /**
     * Shared counter across all instances. It is atomic so instances built on different threads
     * cannot draw the same number; each instance keeps its own number in myInstance.
     */
    private static final AtomicInteger numInstances = new AtomicInteger();

    private int myInstance;

    private boolean booTopDown;

    private boolean booOverlay;

    private int frameTitleHeight;

    private byte monoRed;

    private boolean abortThumbs;

    protected long grabbedImageId;

    private boolean progressRendered;

    private byte monoGreen;

    private byte monoBlue;

    /**
     * Java bytes are signed, so -1 has all eight bits set and reads as 255 when masked with 0xFF.
     * The other mono colour bytes start at 0.
     */
    private byte monoAlpha = -1;

    private boolean monoMerge;

    private boolean monoFirst;

    private boolean redrawingAnnot;

    private boolean justChangedMode;

    private int printCachedHeaderOffset;

    private int printedCacheHeaderOffsetValue;

    private boolean docIsLocal;

    private boolean printCachedHeaderDone;

    private boolean settingMag;

    private boolean stopBoundsRecursion;

    private boolean autoPrintRes = true;

    private boolean printVisibleOnly;

    private boolean tipsEnabled = true;

    private boolean annotImageOverlay;

    private int myEnhanceState = 0;

    private jiThread annContextThread;

    private boolean saveDibs;

    private double scaleFactor = 1.0;

    private jiRectangle dar;

    private jiRectangle dBounds;

    private String saveError;

    private jiDimension pageSize;

    private boolean renderHihRes;

    private jiDimension renderRes;

    private boolean useRendered;

    private boolean abortPrint;

    private long printAbortTimer;

    private int lastPercent;

    private boolean canRepaintImage;

    private boolean printedVisibleOnly;

    private boolean firePrintPage;

    private boolean printGenerated;

    private boolean doEditAnnot;

    private boolean allowPrintHeader = true;

    private boolean printHeaderEnabled = true;

    /**
     * Rendering starts out permitted.
     */
    private final AtomicBoolean renderPermitted = new AtomicBoolean(true);

    private final Object drawAreaLock1 = new Object();

    private final Object renderPageLock = new Object();

    private long lastProcessedBounds;

    /**
     * The bounds limit is 500 and the mouse limit is 100, in the same units as the long
     * lastProcessedBounds.
     */
    private static final long LAST_PROCESSED_BOUNDS_LIMIT = 500L;

    private static final long LAST_PROCSESED_MOUSE_LIMIT = 100L;

    private boolean drawingAnnotation;

    private boolean usingDefaultCursor;

    private boolean sustainAnnotationSelection;

    private int drawingAnnotationType = -1;

    private boolean printWholePage;

    private int numSelectedAnnotations;

    private int transMin;

    private String printHeader = null;

    private String imageTooLargePrintHeaderOverride;

    private int printHeaderHeight;

    private int printHeaderFontHeight;

    private int printTrailerHeight;
}
