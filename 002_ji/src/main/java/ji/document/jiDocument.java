package ji.document;

import com.ibm.dv.management.RegisterMBeans;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import javax.swing.event.EventListenerList;
import ji.annotate.filter.jiEditableSemiTransparentFilter;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotations;
import ji.annotate.jiSubstitution;
import ji.awt.jiThread;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.RenderControl;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiRetrievalTextFrame;
import ji.graphic.jiUpdatePanel;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.net.jiPrefetch;
import ji.net.multipart.jiMimeTypes;
import ji.util.jiFindResultItem;
import ji.util.jiLock;
import ji.util.jiParameterMap;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

/**
 * Document viewer component holding the document, its view and annotation state.
 */
public class jiDocument extends jiPanel implements ActionListener, jiPageListener,
                                                   jiStatusListener, jiDisplayListener, jiClipListener,
                                                   jiJavaScriptListener, jiCleanUp, ItemListener,
                                                   jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer,
                                                   jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

  /**
   * Inner (non-static) class, so each instance keeps a reference to the enclosing jiDocument. Both
   * constructors assign all four fields, so the values given in the field declarations are always
   * overwritten.
   */
  class jiAdjustControlsVisible {

    int pixelLimit = 32;
    boolean brightness = true;
    boolean contrast = true;
    boolean luminance = true;

    public jiAdjustControlsVisible(int pixelLimit, boolean brightness, boolean contrast, boolean luminance) {
      this.pixelLimit = pixelLimit;
      this.brightness = brightness;
      this.contrast = contrast;
      this.luminance = luminance;
    }

    /**
     * Copy constructor. All fields are primitives, so later changes to either object do not affect
     * the other. A null argument throws NullPointerException.
     */
    public jiAdjustControlsVisible(jiAdjustControlsVisible adjustControlsVisible) {
      this.pixelLimit = adjustControlsVisible.pixelLimit;
      this.brightness = adjustControlsVisible.brightness;
      this.contrast = adjustControlsVisible.contrast;
      this.luminance = adjustControlsVisible.luminance;
    }
  }

  static {
    // Runs once, when the class is initialised. Catching Throwable also swallows Errors such as
    // linkage failures, so a registration problem never stops this class from loading.
    try {
      RegisterMBeans.register();
    } catch (Throwable e) {
      // registration failures are ignored
    }
  }

  /**
   * The platform guarantees UTF-8 support, so this lookup cannot fail during class initialisation.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");

  // states
  private boolean waitingForRenderSignal = true;
  // constants
  public static final int OPEN_REQUEST_INTERNAL = -1;
  /**
   * openRequestSource starts at -1, which equals OPEN_REQUEST_INTERNAL.
   */
  public static final int OPEN_REQUEST_USER = 0;
  /**
   * Sides run 0 to 3 in clockwise order starting from the top.
   */
  public static final int NORTH = 0;
  public static final int EAST = 1;
  public static final int SOUTH = 2;
  public static final int WEST = 3;

  public static final int FULLPAGE = 0;
  public static final int THUMBS_WEST = 1;
  public static final int THUMBS_NORTH = 2;
  public static final int THUMBS_EAST = 3;
  public static final int THUMBS_SOUTH = 4;
  public static final int THUMBS_ONLY = 5;
  public static final int TWO_PAGE = 6;

  /**
   * Declaration order differs from the values, which run IMAGE 0, TEXT 1, DOC_IMAGE 2, DOC_TEXT 3,
   * SEARCH 4, ATTACHMENTS 5. A new mode must take a value outside 0 to 5.
   */
  public static final int THUMBS_DISPLAY_IMAGE = 0;
  public static final int THUMBS_DISPLAY_TEXT = 1;
  public static final int THUMBS_DISPLAY_SEARCH = 4;
  public static final int THUMBS_DISPLAY_ATTACHMENTS = 5;
  public static final int THUMBS_DISPLAY_DOC_IMAGE = 2;
  public static final int THUMBS_DISPLAY_DOC_TEXT = 3;

  public static final int SCALE_FTOH = 0;
  public static final int SCALE_FTOW = 1;
  public static final int SCALE_BEST_FIT = 2;
  public static final int SCALE_ZOOM = 3;

  public static final int RETRIEVAL_MODE_PAGECOUNT_ON_FIRST_PAGE = 1;

  /**
   * Rotations are in degrees, and each value is a multiple of 90 from 0 to 270.
   */
  public static final int ROTATION_0 = 0;
  public static final int ROTATION_90 = 90;
  public static final int ROTATION_180 = 180;
  public static final int ROTATION_270 = 270;

  public static final String IMAGE_PIXELDEPTH_MENU = "pixeldepth";
  public static final String IMAGE_RESOLUTION_MENU = "resolution";
  public static final String SHOW_HIDE_ANNOTATIONS = "annot";
  public static final String SHOW_BURNONLY_ANNOTATIONS = "burnannot";
  public static final String PRINT_ABORT = "printabort";
  public static final String DISPLAY_ATTACHMENTS_VIEW = "attachview";

  protected static final String THUMBS_PANEL_CLOSE_STR = "thumbsdelete";
  protected static final String THUMBS_PANEL_IMAGES_STR = "thumbsimages";
  protected static final String THUMBS_PANEL_TEXT_STR = "thumbstext";

  protected static final String THUMBS_PANEL_DOC_IMAGES_STR = "thumbsdocimages";
  protected static final String THUMBS_PANEL_DOC_TEXT_STR = "thumbsdoctext";

  protected static final String THUMBS_PANEL_SEARCH_STR = "thumbsearch";
  protected static final String THUMBS_PANEL_ATTACHMENTS_STR = "thumbattach";

  protected static final String SEARCH_HISTORY_X = "searchhistory";

  // drawing and layout variables
  private static final int LOWER_STATUS_BAR_HEIGHT = 6;

  private int waitingForReset;
  private int openRequestSource = -1;

  // annotations dividers
  private static final int ANNOTATIONS_ORDINARY = 0;
  private static final int ANNOTATIONS_SEPARATOR = 1;
  private static final int ANNOTATIONS_TEMPLATE = 2;

  // major objects
  private jiDocumentConfig config;
  private HashMap<Object, jiParameterMap> inputParameters;
  /**
   * Final, so every constructor must assign it exactly once, and it can never be replaced
   * afterwards.
   */
  protected final jiDocHandler document;
  private jiDocumentToolbarsConfig documentToolbars;
  private jiDocumentMenusConfig documentMenus;
  private jiMagnifierKeyShortcutsConfig magKeys;

  private boolean settingPage;

  private String strLastOpenDir;
  private String strLastOpenFile;
  private String strLastSaveDir;
  private String strLastSaveFile;
  private String strLastDoc; // last document filename
  private boolean initialisationComplete;
  String burntFilename;

  private boolean shutdownBurnQueried, annotationPromptDone;

  private boolean infoAvailable = true;

  private boolean fileButtonOpen = true;
  private boolean fileButtonClose = true;
  private boolean fileButtonSave = true;
  private boolean fileButtonNewWindow = true;
  private boolean printButtons = true;
  private boolean imageButtons = true;
  private boolean invertButtons = true;
  private boolean viewButtons = true;
  private boolean pageButtons = true;

  private long timeoutMillis;
  private long timeoutTimer;
  private jiThread timeoutThread;
  private boolean timedOut;

  private boolean openingDoc, enablingButts, enhanceButton, enhanceButtonUsed, enhanceSet;
  private static final boolean enhanceStateSetting = true;
  private int enhanceStateSetValue;
  private boolean enhanceSetting;
  private boolean enhanceSetValue = true;

  private boolean fileKeysOpenEnabled = true;
  private boolean fileKeysCloseEnabled = true;
  private boolean fileKeysSaveEnabled = true;
  private boolean fileKeysNewWinEnabled = true;

  private boolean showAnnotationsToolbar;

  private boolean printKeysEnabled = true;
  private boolean imageKeysEnabled = true;
  private boolean invertKeysEnabled = true;
  private boolean viewKeysEnabled = true;
  private boolean pageKeysEnabled = true;
  private boolean selectKeysEnabled = true;
  private boolean zoomKeysEnabled = true;

  private static final boolean annotationKeysEnabled = true;

  private boolean fileButtonsAvailable = true;
  private boolean fileKeysAvailable = true;

  /**
   * Both arrays have 11 slots, so valid indices are 0 to 10. Every slot starts false.
   */
  private final boolean[] visibleImageButtons = new boolean[11];
  private boolean visibleImageButtonsUsed;
  private final boolean[] imageKeysVisible = new boolean[11];

  boolean docIsNewWindow;
  private boolean childDocument;
  private boolean jbInitInProgress;
  private boolean validatingComponents;
  private boolean allButtons = true;
  private boolean showProgressBar = true;
  private boolean adjustToolCreated;

  private String keepAlive;
  private int keepAliveTime;
  private jiThread keepAliveThread;

  private boolean keyIsPressed;
  private final jiLock keyLock;

  private boolean appletStoppedFinally;

  // retrieval text
  private static final int retrievalTextCountTime = 100;
  /**
   * Initialised from a static constant, so the field order here has no effect on the starting
   * value of 100.
   */
  private int retrievalTextCount = retrievalTextCountTime;

  private Object originalDoc;

  boolean processingCommand;
  private boolean useCacheForAnnotations;

  private boolean showPrintStatus = true;

  private boolean annNeedsSaving;

  // search
  private boolean searchOptionsCaseSensitivity;
  private boolean searchOptionsWholeWord;
  private boolean searchOptionsMultiple;

  /**
   * Vector synchronises each single call only. A check followed by an update still needs an
   * outside lock to be atomic.
   */
  private final Vector<String> searchHistory = new Vector<String>();

  private boolean userAction;
  private jiPrefetch prefetchProcess;
  private jiRetrievalTextFrame retrievalTextFrame;
  jiUpdatePanel progressInformation;
  private String retrievalText;
  private boolean handlingTextErrors;
  private boolean handlingAnnotationErrors;
  private boolean initialised;
  private Color retrievalTextBackground;

  private boolean clearedStates;
  private boolean disablePrefs;
  private boolean stopping;
  private boolean updateAnnotPrefs;

  private boolean menusChanged = true, topMenusChanged = true;

  private boolean docButtonsAvailable;

  private int numSelected;

  private boolean jsEventsEnabled = true;

  private boolean workerBusy;
  private boolean separateThumbnails;

  private boolean validateComponentsEnabled = true;

  private boolean releasing;
  private boolean released;
  private boolean defaultPrintDoc = true;
  private boolean printLibMessages = true;

  private boolean rtfAdded;

  private AppletContext appletContext;
  private URL hyperLinkURL;
  private URL[] hyperLinks;
  private boolean hyperLinkDoubleClick;
  private boolean documentOpen;

  private boolean docLoaded;
  private boolean docLoadingOK;
  /**
   * -1 is not one of the view mode constants FULLPAGE (0) to TWO_PAGE (6).
   */
  private int nwViewMode = -1;
  private boolean headless;

  private boolean abortPageWait;
  private boolean thumbRendered, pageRendered, pageNowDrawn, pageLoaded;

  private String strOpenError;

  private List<KeyListener> keyListenersJava;

  private jiThread collapseThread1, collapseThread2, collapseThread3;
  private jiThread expandThread1, expandThread2, expandThread3;

  private URL filebase;
  private boolean alwaysUseServer;

  private boolean settingMagnifier, settingMagnifierValue;

  private AtomicInteger newPage = new AtomicInteger();
  private boolean blockButtonAccess;
  private int newView;

  private int frameTitleHeight;

  private boolean shiftZoomActivated;
  private int lastKeyModifier;

  private boolean defaultSelectAnnotation;

  private jiTransformation defaultTransformations;

  private int printPageNum;

  private boolean doUnselectOnKeyRelease;

  private boolean closing;
  private boolean closed = true;
  private boolean appletBorder = true;

  private boolean licensed;
  private boolean processingE1;
  private boolean processingE2;
  private boolean settingCanPrintMono;
  private int previousFocusPage;

  private String schemaResult;

  private boolean clearedCache;

  private jiViewState savedStates;

  /**
   * Public, static and not final, so every instance and any outside class share and may change
   * this one counter. Nothing here synchronises access to it.
   */
  public static int numInstances;
  /**
   * Parent and child identifiers are joined with "~". An identifier that itself contains "~" would
   * make the joined value ambiguous.
   */
  private static final String PARENT_CHILD_SEPARATOR = "~";

  private int childInstances;
  private boolean transformAllPages;
  private boolean checkAreaZoom = true, checkAreaCrop = true;
  public boolean buttonsWorking;

  private boolean started;
  private Image renderedImage;

  private boolean stopped;
  private boolean releasedRes;

  private boolean controlsThreadEnabled;

  private boolean annotationsRetrieved;
  private boolean savingAnnotations;

  private final Vector<String> hiddenAnnotationButtons = new Vector<String>();
  protected Map<String, Color> annotationDefaultLineColors = new HashMap<String, Color>();
  protected Map<String, Color> annotationDefaultFillColors = new HashMap<String, Color>();

  private boolean flipAvailable;
  private boolean allowSysColor = true;

  private boolean saveAttachmentsAvailable;
  private boolean adjustAvailable = true;
  private boolean magAvailable = true;
  private boolean zoom100Available = true;
  private boolean isURLList;

  private boolean[] selectedPages, selectedPagesCopy;
  private int numSelectedCopy;

  private boolean[] saveSelectedPages;
  private boolean savingAnnots;
  private int saveNumSelected, saveNumActual;

  private URL urlList;
  private boolean enabled = true;
  private boolean annotationsChanged;
  private boolean annotationUpdatedEventAlreadyFired;
  private boolean annotationsChangedAtLeastOnce;
  private boolean appletClosing;
  /**
   * Transient, so this thread reference is left out when the object is serialized and is null
   * after deserialization.
   */
  private transient jiThread retrievalTextThread;
  private boolean newDialogMode = true;
  private boolean deexpandEnabled = true;
  private boolean appletComplete;
  private boolean checkLocalAnnotations = true;
  private boolean openingDocAction;
  private Object currentlyOpeningDoc;
  private Entitlement lic;
  private boolean encryptedParams;
  private List<jiJavaScriptListener> jsListeners;
  private jiViewState states;

  private boolean brightnessChanged, contrastChanged, luminanceChanged;
  private jiControlsAdjustment controlsAdjustment;
  private jiThread controlsThread;
  private long lastAdjustTime;
  private boolean firstPaint = true;
  /**
   * Field initialisers run in textual order. This line reads adjustAvailable after it has been set
   * to true at its own declaration. Moving this line above that declaration would give false.
   */
  private boolean adjustVisible = adjustAvailable;
  private boolean keepDocumentAdjustments = true;

  private jiAnnotate annotationProcessor;
  private boolean controlsReleased;
  private boolean allowHideText = true;
  private boolean printStickyMenusAllowed = true;

  private boolean[] renderedPages;

  private boolean maintaintRestore = true;

  private static final int focusBorderWidth = 2;

  /**
   * Holds jiAdjustControlsVisible entries, so each element keeps a reference to this document.
   */
  private jiAdjustControlsVisible[] adjustControlsVisible;

  protected jiAnnotations annotationCopy;

  private jiAnnotations separatorAnnotations;
  private jiAnnotations templateAnnotations;
  private Map<String, jiSubstitution> templateSubstitutions;
  private URL serverAnnotationHandler;
  private String serverAnnotationHandlerParams;
  private boolean processKeys = true;
  private boolean hideAnnotationToolbar;
  private Object annotationsSource, annotationsTemplate;
  private Object separatorAnnotationsSource, templateValuesFile;

  private boolean updatingImageParams;
  private boolean adjustToolsVisible;
  private boolean allowAnnotationKeys = true;

  /**
   * Static and starts at 1, so the count is shared by all instances rather than kept per document.
   */
  static private int origCount = 1;
  private boolean printOriginalSizeOverride;
  private boolean printOriginalSizeOverrideValue = true;

  private boolean clearThumbnails = true;

  private boolean appletStopping;

  private String postPrefix;

  private boolean displayButtonPage = true;

  private boolean displayButtonThumbs = true;
  private boolean displayButtonTwoPage = true;
  private boolean displayButtonLeft = true;
  private boolean displayButtonBottom = true;
  private boolean displayButtonRight = true;
  private boolean displayButtonTop = true;
  private boolean hidingTransparencyButton;
  private boolean canPrintMono = true;

  private boolean printMenuPopupAdded1;
  private boolean rememberNoSave;

  private boolean emptyClipboardOnClose = true;
  private boolean emptyClipboardOnClosePreference = true;
  private boolean emptyClipboardOnCloseDefined;

  private AtomicBoolean settingInvert = new AtomicBoolean();
  private boolean settingInvertValue;
  private boolean allowShowOpenError = true;

  jiDocAnnotation docAnnot;
  public static final String DISPLAY_URL_MARKER = "displayurl:";
  private Object backgroundImage;
  private int backPage = 1;
  private Object[] backgroundImages;
  boolean newFnModeButton;
  private boolean textModeAllowed;
  private URL helpURL;
  private String helpTarget = "_blank";
  String parentId;
  private int docIndex = -1, docNum = -1;
  private boolean doResetViewMode;

  protected AtomicBoolean isAnnotationsEditingMode = new AtomicBoolean();

  private RenderControl adjuster;

  private String attachmentId;
  private jiServerEnvironment serverEnvironment;

  /**
   * Each lock() must be matched by an unlock() on the same thread. A missed unlock blocks all
   * other threads that try to take this lock.
   */
  private final ReentrantLock settingPageInThread = new ReentrantLock();
  private boolean allowFireOpen;
  private boolean shownPropsOnTrace;

  private boolean defaultValuesEnabled = true;
  private boolean appletStopped;

  private boolean resetFocusOnOopen;
  private boolean docIsLocal;

  private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);
  boolean allowHideRetrievalText = true;

  private List<Integer> annotatePagesUpdated;
  private boolean appletParamsProcessed;

  private boolean userAdmin;
  private String userId;
  private String saveFilename;
  private String saveFilenameFormat;
  private int lastPage;
  private int finalBrightness = -1;
  private int finalContrast = -1;
  private int finalLuminance = -1;
  private int firstThumbDisplayed, lastThumbDisplayed;
  boolean settingTrace, validatingControls;

  jiDispatcher eventDispatcher, delayedEventDispatcher;
  jiAdjustTool adjustTool;
  Color overrideImageForeColor;
  Color[] overrideImageForeColors;
  private boolean abortDocumentLoad, abortAnnotLoad, justSavingAnnots, testOpen;


  /**
   * Static, so one monitor is shared across every jiDocument instance. NWLOCK and DOCLOCK below
   * are per instance and only serialise work within a single document.
   */
  protected static final Object LOCK = new Object();
  final Object NWLOCK = new Object();
  final Object DOCLOCK = new Object();

  private int[] defaultPageRotations;
  private boolean burning;
  private boolean autoPaging, loopAutoPaging, autoPagingAlways;
  private boolean oldClearOnPage;
  private int autoPagingMillisecs = 50;
  private jiThread burningThread;
  private int docResources, docResourcesRetrieved;
  private String annotationError;
  private jiThread workingThread;
  private jiStatusEvent retrievalTextEvent;
  private ClientInterfaceLayer clientInterface;
  private boolean savingDocument;

  private Map<String, String[]> hiddenAnnotationContextButtons = new HashMap<String, String[]>();

  private String saveURL;
  private int saveURLType = 0;
  private boolean saveButtonUsesURL;
  private int lastFindResultsOffset;
  private final Vector<jiFindResultItem> findResults = new Vector<jiFindResultItem>();
  /**
   * -1 is never a valid index into findResults.
   */
  int findResultSelection = -1;

  private jiEditableSemiTransparentFilter semiTransparentFilter;

  private boolean xyStates;
  private boolean annotationFileSetFromJavascript;

  private int printPageCount;
  private boolean printingVisible;
  private int lastPrintY;
  private boolean allowAttachmentTreeDisplay = true;

  private EditMode burnMode;
  private final AtomicBoolean startedFlag = new AtomicBoolean(false);
  private final AtomicBoolean startedOk = new AtomicBoolean(false);
  private boolean prefsOverrideThumbsDisplayModeAlreadyOccurred;

  /**
   * Final fixes only the reference. The width and height of this Dimension can still be changed in
   * place.
   */
  private final Dimension buttonSize2 = new Dimension(0, 0);
  private boolean closingAction;
  private boolean buttonPressed;
  private Object indexFile;
  private Object documentIndexFile;

  /**
   * Static and shared by all instances. Nothing here synchronises increments to it.
   */
  private static int idCount;
  public boolean isAjax;
  public int boundsCheckViewMode = -1;

  /**
   * Both save types are written in key=value form, and they differ only in the value.
   */
  private static final String ANNOTATION_TYPE_SAVE = "type=ANNOTATION";
  private static final String IMAGE_TYPE_SAVE = "type=IMAGE";

  private boolean base64Supported = true;

  private boolean javascriptInjected;

  private boolean trackMouseMove;
  private jiAnnotations annotations;

  protected EventListenerList eventListenerList = new EventListenerList();

  private jiMimeTypes mimeTypes;

  private long lastPageCountUpdate;
  /**
   * Final, so the same FindData object is used for the whole life of the document. Its contents
   * may still change.
   */
  final FindData currentFindData = new FindData();

  private annotationLoadThread annLoadThreadObject = null;
  private jiThread annLoadThread = null;
  private boolean updatingPageCount = false;

  private Set<Integer> jsEventList;

  private jiStatusListener statusListener;
}
