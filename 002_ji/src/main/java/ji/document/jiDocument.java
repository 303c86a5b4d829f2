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
import ji.graphic.jiBorder;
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
import java.awt.Rectangle;
import java.util.Iterator;
import ji.annotate.filter.jiUserVisibleAnnotationFilter;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.image.jiImageHeader;
import ji.io.EntitlementImpl;
import ji.io.jiMemoryPrefs;
import ji.io.jiPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.util.CommonUtil;
import ji.util.jiCommonUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.util.jiViewerEnvironment;
import ji.v1event.jiDispatchEvent;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.ProductBranding;
import valritor.util.jiSystemInfoBaseUtil;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import ji.annotate.jiAnnotateUtils;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiRangeParser;
import ji.v1event.jiDisplayEvent;
import java.awt.Component;
import java.awt.MenuComponent;
import java.util.Locale;
import java.util.StringTokenizer;
import ji.annotate.jiAnnotationItemDefaults;
import ji.awt.jiVector;
import ji.io.jiModuleException;
import ji.wang.jiWangAnnotations;
import valritor.util.jiBaseUtil;
import ji.net.jiNetCache;
import ji.res.jiVersionText;
import ji.res.jiVersionUtils;
import ji.font.jiFontUtilsBase;
import ji.image.jiImageHeaderInterface;
import ji.util.jiNameValue;
import ji.v1event.JavaScriptEventCallback;
import ji.v1event.jiJavaScriptEvent;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import javax.swing.SwingUtilities;
import ji.awt.jiAWTUtils;
import ji.v1event.JavaScriptEventHandlerCallback;
import ji.v1event.jiClipEvent;
import ji.awt.jiThreadFactory;
import ji.filter.jiFilter;
import ji.filter.jiWorksheetFilter;
import ji.annotate.filter.jiSemiTransparentAnnotationFilterFactory;
import java.awt.event.InputEvent;
import ji.v1event.jiKeyEvent;
import java.util.Properties;
import ji.awt.jiKeyEnumeration;
import ji.filter.output.jiImageSaveFailedException;
import ji.util.jiResourceLocationUtils;
import ji.v1event.jiClientBurnerListener;
import java.net.MalformedURLException;
import ji.awt.VectorImpl;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtilSimple;
import ji.v1event.jiDocumentEvent;
import valritor.util.jiParameterProvider;
import java.io.IOException;
import ji.annotate.jiAnnotationException;
import ji.document.datasource.FileBasedDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.io.jiBOMInputStream;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiInputStreamWrapper;
import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.annotate.jiBurnTranslator;
import ji.annotate.jiSimpleXMLAnnotationEncoder;
import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.info.LicenseInfo;
import ji.parser.xml.jiDocumentParameterNodeXMLBuilder;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.filter.jiFilterVersion;
import ji.io.jiFileUtils;
import ji.util.jiToolbarConfigUtil;
import ji.io.jiFileFormatException;
import ji.io.jiFilterCancelled;
import ji.io.jiLZWException;
import ji.util.jiURLFragmentUtil;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import ji.document.datasource.FileLocalDocumentSource;
import ji.net.jiURLEncoder;
import ji.util.jiActionParameterLookup;
import valritor.io.jiBaseIOUtil;
import java.io.File;
import java.io.InputStream;
import ji.image.MergeScale;
import java.io.FileNotFoundException;
import ji.image.jiImageHandler;
import ji.v1event.jiPageEvent;
import ji.net.jiSearchFeedbackServletCommunication;
import ji.res.jiRepository;
import ji.document.observer.jiDocumentObserver;
import ji.image.jiImageHeaderInterfaceExt;
import java.util.Hashtable;
import ji.filter.jiFilterFactory;
import ji.filter.office.jiFilterOffice;
import ji.net.jiExtendedFileData;
import ji.v1event.jiSearchEvent;
import ji.v1event.jiStatusListenerWrapper;
import valritor.util.jiExtensionUtil;
import com.ibm.dv.render.EmbeddedImageDecoderImpl;
import com.ibm.dv.render.SimpleFilterContext;
import lorvarix.filter.email.jiFilterEmail;
import java.io.OutputStream;
import ji.annotate.api.jiAnnotationFactory;
import ji.annotate.jiAnnotationFactoryJava;
import ji.annotate.jiAnnotationParseHelper;
import ji.editmode.EditModes;
import ji.filter.jiEmbeddedImageDecoder;
import ji.font.api.jiFontFactory;
import ji.font.jiFontFactoryJava;
import ji.info.AboutViewone;
import ji.io.jiIOUtil;
import ji.util.jiBase64;
import ji.util.jiSuspendableFilterOutputStream;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.net.URLConnection;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.filter.jiDecoderEnvironment;
import ji.util.jiConnectionUtil;
import valritor.res.jiMsgConstants;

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

    public jiAdjustControlsVisible(int pixelLimit,   //pixel count 
		    boolean brightness,                        //brightness
		    boolean contrast,                          //contrast
		    boolean luminance)                         //luminance
		{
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
  private int openRequestSource = OPEN_REQUEST_INTERNAL;

  // annotations dividers
  private static final int ANNOTATIONS_ORDINARY = 0;
  private static final int ANNOTATIONS_SEPARATOR = 1;
  private static final int ANNOTATIONS_TEMPLATE = 2;

  // major objects
  private jiDocumentConfig config;
  private java.util.HashMap<Object, jiParameterMap> inputParameters;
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

  private long timeoutMillis = 0;
  private long timeoutTimer = 0;
  private jiThread timeoutThread;
  private boolean timedOut = false;

  private boolean openingDoc, enablingButts, enhanceButton, enhanceButtonUsed, enhanceSet;
  private static final boolean enhanceStateSetting = true;
  private int enhanceStateSetValue;
  private boolean enhanceSetting;
  private boolean enhanceSetValue = true;

  private boolean fileKeysAvailable = true;
  private boolean fileKeysOpenEnabled   = fileKeysAvailable;
  private boolean fileKeysCloseEnabled   = fileKeysAvailable;
  private boolean fileKeysSaveEnabled   = fileKeysAvailable;
  private boolean fileKeysNewWinEnabled   = fileKeysAvailable;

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

  /**
   * Both arrays have 11 slots, so valid indices are 0 to 10. Every slot starts false.
   */
  private final boolean[] visibleImageButtons = new boolean[11];
  private boolean visibleImageButtonsUsed;
  private final boolean[] imageKeysVisible = new boolean[11];

  boolean docIsNewWindow = false;
  private boolean childDocument;
  private boolean jbInitInProgress = false;
  private boolean validatingComponents;
  private boolean allButtons = true;
  private boolean showProgressBar = true;
  private boolean adjustToolCreated;

  private String keepAlive = null;
  private int keepAliveTime = 0;
  private jiThread keepAliveThread = null;

  private boolean keyIsPressed;
  private final jiLock keyLock;

  private boolean appletStoppedFinally = false;

  // retrieval text
  private static final int retrievalTextCountTime = 100;
  /**
   * Initialised from a static constant, so the field order here has no effect on the starting
   * value of 100.
   */
  private int retrievalTextCount = retrievalTextCountTime;

  private Object originalDoc = null;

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
  private boolean disablePrefs = false;
  private boolean stopping = false;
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

  private boolean docLoaded = false;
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
  private            boolean				blockButtonAccess			= false;
  private int newView;

  private int frameTitleHeight;

  private boolean shiftZoomActivated;
  private int lastKeyModifier;

  private boolean defaultSelectAnnotation;

  private jiTransformation defaultTransformations = null;

  private int printPageNum;

  private boolean doUnselectOnKeyRelease;

  private boolean closing = false;
  private boolean closed = true;
  private boolean appletBorder = true;

  private boolean licensed;
  private boolean processingE1;
  private boolean processingE2 = false;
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

  private boolean started = false;
  private Image renderedImage;

  private boolean stopped;
  private boolean releasedRes;

  private boolean controlsThreadEnabled;

  private boolean annotationsRetrieved;
  private boolean savingAnnotations = false;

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
  private jiViewState states = null;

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
  private java.util.Map<String, jiSubstitution> templateSubstitutions;
  private java.net.URL serverAnnotationHandler;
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
  String parentId = null;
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
  private boolean appletStopped = false;

  private boolean resetFocusOnOopen;
  private boolean docIsLocal;

  private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);
  boolean allowHideRetrievalText = true;

  private List<Integer> annotatePagesUpdated;
  private boolean appletParamsProcessed = false;

  private boolean userAdmin = false;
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
  private boolean savingDocument = false;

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
  private boolean closingAction = false;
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

  protected javax.swing.event.EventListenerList eventListenerList = new javax.swing.event.EventListenerList();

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

    private void initDoc(String resPath, jiDocument origDocument,
                       String cachePath, String eventid, boolean newWindow,
                       boolean encryptedParams, Entitlement lic) {
    // True only when an original document is given and newWindow is false. childDocument is true
    // whenever an original document is given.
    this.docIsNewWindow = (origDocument != null && !newWindow);
    this.childDocument = (origDocument != null);

    // Initialize this object's parentID for this document.
    // If no parent ID is given, synthesize one for this object.
    if (parentId == null) {
      // idCount advances on every call that reaches this point, even when eventid is supplied. A
      // synthesized id uses that value, so the third such call yields "-d2".
      int i = idCount++;
      if (eventid != null) {
        parentId = eventid;
      } else {
        parentId = "-d" + i;
        // eventid is replaced by the synthesized id so that setParent, the config, the environment
        // and the cache below are all keyed by the same id.
        eventid = parentId;
      }
    }

    jiUtil.setParent(this, eventid);

    config = jiDocumentConfig.getDocumentConfig(eventid, true);
    if (origDocument != null) {
      config.copyFrom(origDocument.config);
    }

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
      jiLogManager.logText(eventid, docIsNewWindow + ": jiDoc - initDoc");
    }

    setHeadless(newWindow);
    this.encryptedParams = encryptedParams;

    // Look up the cache file of the top-level parent
    jiCacheFile cache = jiCacheFile.getCacheFile(getActualParentId(eventid));

    boolean serverMode = CommonUtil.isServer();
    // True only outside server mode and when FORCE_STANDARD_VIEWER is set.
    boolean proMode = !serverMode && (
        jiDocumentConfig.isSet(eventid, jiDocumentConfig.FORCE_STANDARD_VIEWER));
    boolean threadsEnabled = false;
    // Which temp-path flag is read depends on the operating system.
    boolean useWindowsTempPath =
        (jiSystemInfoBaseUtil.isWindows()) ?
        jiDocumentConfig.isSet(eventid, jiDocumentConfig.
                               USE_WINDOWS_TEMP_PATH) :
        jiDocumentConfig.isSet(eventid, jiDocumentConfig.
                               USE_NONWINDOWS_TEMP_PATH);

    String tempFileConfig =
        jiDocumentConfig.getStr(eventid,
                                jiDocumentConfig.TEMPORARY_FILE_CONFIGURATION);
    jiTemporaryFileCreatorImpl jiTempFileCreator = null;

    // A null or empty temp-file configuration falls back to the null config.
    if (tempFileConfig != null && !tempFileConfig.isEmpty()) {
      jiTempFileCreator = new jiTemporaryFileCreatorImpl(tempFileConfig);
    } else {
      jiTempFileCreator = jiTemporaryFileCreatorImpl.getNullConfig();
    }

    jiViewerEnvironment env = jiViewerEnvironment.getEnvironment(eventid);
    // The environment is created only the first time this eventid is seen. On later calls the
    // proMode, temp-path and temp-file settings computed here are not applied.
    if (env == null) {
      env = jiViewerEnvironment.initEnvironment(eventid, threadsEnabled, proMode,
                                                serverMode,
                                                useWindowsTempPath,
                                                jiTempFileCreator,
                                                jiMemoryPrefs.FACTORY.
                                                createPrefs(),
                                                null);
    }

    if (lic != null) { // Set the entitlement on the viewer environment
    	env.setLicense(lic);
    }

    // With no prefs on the environment, an in-memory set is installed so later getPrefs calls
    // return a value.
    if (getPrefs() == null) { // Fall back to in-memory prefs
      jiPrefs prefs = jiMemoryPrefs.FACTORY.createPrefs();
      jiViewerEnvironment.getEnvironment(eventid).setPrefs(prefs);
    }
    // Avoid re-initializing the cache file if it already belongs to this parent.
    if (cache != null) {
      // The cache was found under the top-level id, so a child id such as "x~1" lands here with a
      // cache owned by "x". It gets its own cache entry that reuses the parent's path,
      // subdirectory, callback and environment. A top-level id that already owns the cache is not
      // re-initialised.
      if (eventid != null && !eventid.equals(cache.getParentId())) {
        jiCacheFile.initCacheFile(eventid,
                                  cache.getOverriddenCachePath(),
                                  cache.getCacheSubDir(),
                                  cache.getCallback(), cache.getEnvironment());
      }

    } else {
      // No cache exists for the top-level id yet, so a new one is built from the cachePath
      // argument and the environment set up above.
      jiCacheFile.initCacheFile(eventid, cachePath, null,
                                new jiCacheFileCallbackImpl(eventid), env);
    }

    // The global resource path is set only when docIsNewWindow is false.
    if (resPath != null && !this.docIsNewWindow) {
      jiCommonUtil.setResourcePath(resPath);
    }
  }

    public jiDocument(Entitlement lic, String resPath, jiDocument origDocument,
                    String cachePath, String thisParentId, boolean newWindow,
                    boolean encryptedParams) {
    super(thisParentId);
    try {
      annotations = null;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
        jiLogManager.logText(thisParentId, "Document annotations removed in <init>.");
      }
      initDoc(resPath, origDocument, cachePath, thisParentId, newWindow,
              encryptedParams, lic);
      // initDoc may have synthesized the id, so everything after this point uses the final id, not
      // the argument.
      thisParentId = getParentId();
      keyLock = new jiLock(thisParentId);
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
        jiLogManager.logText(thisParentId, "jiDoc1");
      }
      if (!docIsNewWindow) {
        jiUtil2.setSwing(false);
      }
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
        jiLogManager.logText(thisParentId, "jiDoc2");
      }
      // With dispatching disabled, both dispatchers stay null and queued retrieval-text events are
      // dropped.
      if (jiUtil.isDispatchHandlerEnabled(this)) {
        eventDispatcher = new jiDispatcher("jiDocumentEvents", thisParentId);
        eventDispatcher.addDispatchListener(this);
        delayedEventDispatcher = new jiDispatcher("jiDocumentEventsDelayed",
                                                  true, 200, thisParentId);
        delayedEventDispatcher.addDispatchListener(this);
      }
      if (lic instanceof EntitlementImpl) {
        loadAndParseLicense((EntitlementImpl) lic, resPath, this.encryptedParams);
      }
      this.lic = lic;
      // lic is dereferenced here, so a null entitlement ends construction with the
      // RuntimeException thrown below.
      ProductBranding.setPro(lic.isPro() &&
                             !isSet(jiDocumentConfig.FORCE_STANDARD_VIEWER));
      initToolItemConfig(origDocument);
      this.document = new jiDocHandler(false, this, thisParentId,
                                       jiUtil.getJVMInstanceId(thisParentId));
      this.document.getNetCache().addDocumentListener(this);
      final String initParentId = thisParentId;
      // Build the user interface on the event thread
      jiUtil2.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          try {
            jiDocument.this.jbInit();
          } catch (Exception e) {
            jiLogManager.handleException(initParentId, e);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
              e.printStackTrace();
            }
          }
        }
      }, thisParentId);
    } catch (Exception e) {
      jiLogManager.handleException(thisParentId, e);
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
        e.printStackTrace();
      }
      // Any failure during setup is rethrown, so a caller never receives a half-built instance.
      // numInstances is counted only after success.
      throw new RuntimeException(e);
    }
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
      jiLogManager.logText(thisParentId, "jiDoc3");
    }
    numInstances++;
  }

    private void initToolItemConfig(jiDocument originalDoc) {
    if (originalDoc != null) {
      // A child shares the toolbar and menu config objects with its original instead of copying
      // them.
      this.documentToolbars = originalDoc.documentToolbars;
      this.documentMenus = originalDoc.documentMenus;
    } else {
      if (this.documentToolbars == null) {
        this.documentToolbars = new jiDocumentToolbarsConfig();
      }
      if (this.documentMenus == null) {
        this.documentMenus = new jiDocumentMenusConfig(getParentId());
      }
    }
  }

  /**
   * Call this method to clean up the toolbar, menu, and keyboard shortcut
   * configs.  If this document is not a child, and is not a new Window,
   * release the resources.
   */
  private void releaseToolItemConfig() {
    // Only a document that is neither a new window nor a child releases these resources. This
    // keeps shared configs alive while their owner still uses them. The references are always
    // cleared.
    if (!isNewWindow() && !isChildDocument()) {
      if (documentMenus != null)
        documentMenus.releaseResources();
      if (documentToolbars != null)
        documentToolbars.releaseResources();
      if (magKeys != null)
        magKeys.releaseResources();
    }
    documentMenus = null;
    documentToolbars = null;
    magKeys = null;
  }

    private synchronized int getChildInstanceCount() {
    return childInstances++;
  }

  /**
   * Each call takes the next child number, so a parent "-d0" hands out "-d0~0", then "-d0~1".
   * getActualParentId maps both back to "-d0".
   */
  private final String generateChildParentId() {
    return getParentId() + "~" +
        getChildInstanceCount();
  }

  /**
   * Child documents get ids of the form parent + "~" + n, so everything before the first "~" is
   * the top-level id, e.g. "-d3~2" gives "-d3". An id without "~" is returned as is. A null or
   * empty id, or one starting with "~", gives null.
   */
  public static final String getActualParentId(String parentId) {
    String actualParentId = null;
    if (!jiUtil.isEmpty(parentId)) {
      int loc = parentId.indexOf("~");

      if (loc == -1) {
        actualParentId = parentId;
      } else if (loc > 0) {
        actualParentId = parentId.substring(0, loc);
      }
    }
    return actualParentId;
  }

    public final void setSeparateThumbnails(boolean separateThumbnails) {
    this.separateThumbnails = separateThumbnails;
  }

    @Override
  public final boolean isSeparateThumbnails() {
    return separateThumbnails;
  }

    protected final Dimension getPageSize(int page) {
    // Returns null when the page has no image header.
    jiImageHeader header = document.getImageHeader(page, true);
    return header != null ?
        new Dimension(header.getOriginalWidth(), header.getOriginalHeight()) :
        null;
  }

    public final boolean isNewWindow() {
    return docIsNewWindow;
  }

    public final boolean isChildDocument() {
    return childDocument;
  }

  /**
   * Add an error text rule to the list of rules.
   * @param errorTextRule String
   */
  public final void addErrorTextRule(final String errorTextRule) {
    jiUtil2.addErrorTextRule(errorTextRule);
  }

    public final void setDocIndexes(int docIndex, int docNum) {
    this.docIndex = docIndex;
    this.docNum = docNum;
    enableDocButtons(this.docIndex, this.docNum);
  }

    public final void setAlwaysSaveAnnotationsOnServer(boolean alwaysUseServer) {
    this.alwaysUseServer = alwaysUseServer;
  }

    public final void setShowPrintStatus(boolean showPrintStatus) {
    this.showPrintStatus = showPrintStatus;
  }

    public final String getThumbDblClick() {
    return this.config.getThumbDblClick();
  }

    public final int getJavascriptNumAnnotations(String annotationType, int page) {
    int id = jiAnnotationParser.getJavascriptFilterAnnotationTypeId(
        annotationType,
        this.parentId);
    // -2 marks an invalid annotation type
    if (id != -2) {
      try {
        if (document == null) {
          return 0;
         }
		return document.getNumAnnotations(id, page);
      }
      catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
      
      }
    } else {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.parentId, annotationType +
					" is an invalid annotation type.");
		}
    }
    return 0;
  }

    public final String getJavascriptAnnotationLabels(String annotationName,
      int page, int pageType) {
    int javascriptType = jiAnnotationParser.getJavascriptFilterAnnotationTypeId(
        annotationName, this.parentId);

    Iterator labelIterator = null;

    if (javascriptType != -2) {
      labelIterator = getAnnotationLabels(javascriptType, page, pageType);
    } else {
    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
    	    jiLogManager.logText(this.parentId, annotationName +
    	                     " is an invalid annotation type.");
      }
    }
    if (labelIterator != null) {
      // Labels are joined with the configured delimiter, e.g. "A", "B" with "," gives "A,B".
      // Leading empty labels are dropped, since an empty result is overwritten by the next label.
      // No labels at all gives "", while an invalid type or missing annotations gives null.
      String labels = "";
      String delimiter = getStr(jiDocumentConfig.DELIMITER);
      while (labelIterator.hasNext()) {
        labels = jiUtil.isEmpty(labels) ?
        		((String)labelIterator.next()) :
        			labels + delimiter + labelIterator.next();
      }

      return labels;
    } else {
      return null;
    }
  }

    private final Iterator getAnnotationLabels(int type, int page, int pageType) {
    try {
      ji.annotate.api.jiAnnotations annotations = getAnnotations();
        if (annotations == null) {
          return null;
        }
        jiAnnotationItem[] allAnnotations = jiAnnotate.getAnnotationItems(
        		annotations, page, type, pageType);
        if (allAnnotations == null) {
          return null;
        }
        // Only labels of annotations accepted by the user-visible filter are returned. Any
        // exception gives null.
        jiUserVisibleAnnotationFilter filter = new jiUserVisibleAnnotationFilter();

        Vector filteredLabels = new Vector();

        for (int i = 0; i < allAnnotations.length; i++) {
          if (filter.accept(allAnnotations[i])) {
            filteredLabels.add(allAnnotations[i].getLabel());
          }
        }

        return filteredLabels.iterator();
    } catch (Exception e) {
    }
    return null;
  }

    public String getAnnotationStringOnLabel(String label) {
    return getAnnotationStringOnLabel(label, 0);
  }

    public String getAnnotationStringOnId(String annotationID) {
    return getAnnotationStringOnId(annotationID, 0);
  }

    public String getAnnotationStringOnLabel(String label, int pageNum) {
    try {
      ji.annotate.api.jiAnnotations annotations = null;
      // 0 selects all annotations, a positive value that page, and -1 the current page. Any other
      // negative value leaves annotations null and gives "NONE".
      if (pageNum == 0) {
        annotations = getAnnotations();
      } else if (pageNum > 0) {
        annotations = getAnnotations(pageNum);
      } else if (pageNum == -1) {
        annotations = getAnnotations(getPage());
      }

	if (annotations == null) {
      return "NONE";
    }

    jiAnnotationItem annotation = jiAnnotate.getAnnotationOnLabel(annotations,
        label, parentId);
    if (annotation == null) {
      return "NONE";
    }

    return jiAnnotationParser.getJavascriptInfoString(annotation, this,
        userAdmin, null);
    } catch (Exception e) {
    return "NONE";
  	  }
  }

    public String getAnnotationStringOnId(String annotationID, int pageNum) {
    try {
	// A non-numeric id throws here and the method returns "NONE", as it does for every failure.
	long id = Long.parseLong(annotationID);

    	ji.annotate.api.jiAnnotations annotations = null;
      if (pageNum == 0) {
        annotations = getAnnotations();
      } else if (pageNum > 0) {
        annotations = getAnnotations(pageNum);
      } else if (pageNum == -1) {
        annotations = getAnnotations(getPage());
      }

      	if (annotations != null) {
        	jiAnnotationItem annotation = jiAnnotate.getAnnotationOnId(
        			annotations, id, parentId);
        	if (annotation != null) {
          return jiAnnotationParser.getJavascriptInfoString(annotation, this,
              userAdmin, null);
        } else
		return "NONE";
      } else {
      	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
      		jiLogManager.logText(this.parentId,
      				"get annotation by ID:  " + id + "; no annotations found.");
        }
        return "NONE";
      }
    } catch (Exception e) {
      return "NONE";
    }
  	  }

    private final void processDocStatusEvent(jiStatusEvent docStatusEvent) {
    // Status events are ignored while testOpen is set or before the document has started.
    if (!testOpen) {
      try {
        if (started) {
          if (docStatusEvent.getId() == 14 && !docStatusEvent.isStatusBarOnly()) {
            // The event text is read as a percentage; text that does not parse becomes 0.
            setRetrievalTextPercent(jiUtil.parseInt(docStatusEvent.
                getText(), 0));
          }

          if (docStatusEvent.getId() == 21) {
            allowHideText = false;
          } else if (docStatusEvent.getId() == 22) {
            allowHideText = true;
          } else if (docStatusEvent.getId() == 9) {
            if (!docStatusEvent.isStatusBarOnly()) {
              showRetrievalTextAndPercent(parentId, false, 0, docStatusEvent);
            } else {
              showStatus(docStatusEvent);
            }
          } else if (docStatusEvent.getId() == 17) {
            if (!docStatusEvent.isStatusBarOnly()) {
              showRetrievalTextAndPercent(parentId, true,
                  docStatusEvent.getPercent(), docStatusEvent);
            } else {
              showStatus(docStatusEvent);
            }
          } else if (docStatusEvent.getId() == 10) {
            clearRetrievalText();
          } else if (docStatusEvent.getId() == 13) {
            clearRetrievalText();
          } else if (docStatusEvent.getId() == 26) {
            hideRetrievalText(docStatusEvent.getPercent());
          } else if (docStatusEvent.getId() == 18) {
            this.permitToolbarPaints();
          }
        }
      } catch (Exception e) {
    	  jiLogManager.handleException(this.parentId, e);
      }
    }
  }

    public final void showRetrievalText(String text) {
    if (text == null) {
      // A null text is sent as an event that processDocStatusEvent handles by clearing the
      // retrieval text.
      showRetrievalText(this.parentId,
                        new jiStatusEvent(this, 10, ""));
    } else {
      showRetrievalText(this.parentId, new jiStatusEvent(this, 9, text));
    }
  }

    private final void showRetrievalText(String text, jiStatusEvent statusEvent) {
    // Nothing is queued when the dispatcher was not created.
    if (eventDispatcher != null) {
      eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent, true));
    }
  }

    public final void showRetrievalTextAndPercent(String text, boolean showPercent,
                                               int percent,
                                               jiStatusEvent retrievalEvent) {
    // Retrieval text is not updated while auto-paging.
    if (!isAutoPaging()) {
      try {
        String requestedRetrievalText = null;
        retrievalTextEvent = retrievalEvent;
        if (retrievalEvent != null) {
          requestedRetrievalText = retrievalEvent.getText();
        }
        if (jiUtil.isEmpty(requestedRetrievalText)) {
          // Text carried by the event takes precedence; the lookup by the text argument is used
          // only when the event has none.
          requestedRetrievalText = jiUtil2.getRetrievalText(text);
        }

        retrievalText = requestedRetrievalText;

        boolean validText = false;

        if (!jiUtil.isEmpty(requestedRetrievalText)) {
          try {
            // Text that is only "..." after trimming counts as no text, so the retrieval text is
            // hidden instead.
            validText = !jiUtil.strTrim(requestedRetrievalText).equals("...");
          } catch (Exception e) {
        	  jiLogManager.handleException(text, e);
          
          }
        }

        if (validText) {
          // Only when this document is its own progress panel does it place a retrieval frame. Any
          // other panel receives just the text and percent.
          if (progressInformation instanceof jiDocument) {
            if (retrievalEvent.isStatusBarOnly()) {
              showStatus(requestedRetrievalText, true);
            } else {
              addRetrievalTextFrame();
              showStatus(requestedRetrievalText, true);

              progressInformation.setProgressText(strAddDots(
                  requestedRetrievalText));

              if (showPercent) {
                progressInformation.setProgressPercent(percent);
              } else if (allowHideRetrievalText) {
                progressInformation.setProgressPercent(0);
              }

              setRetrievalBounds();
            }
          } else {
            if (!retrievalEvent.isStatusBarOnly()) {
              if (progressInformation != null) {
                progressInformation.setProgressText(strAddDots(
                    requestedRetrievalText));
                progressInformation.setProgressPercent(percent);
              }
            } else {
              showStatus(requestedRetrievalText, true);
            }
          }
        } else {
          hideRetrievalText(false);
        }
      } catch (Exception e) {}
    }
  }

    private final void setRetrievalBounds() {
    if (retrievalText != null) {
      try {
        Dimension docSize = getSize();
        Dimension frameSize = retrievalTextFrame.getSize();

        int width = retrievalTextFrame.getPreferredWidth();
        int height = retrievalTextFrame.getPreferredHeight();

        // The frame never shrinks below the size it already has.
        if (frameSize != null) {
          if (frameSize.width > 0) {
            width = Math.max(frameSize.width, width);
          }

          if (frameSize.height > 0) {
            height = Math.max(frameSize.height, height);
          }
        }
        Rectangle bounds = null;
        // Page views center on the page area, all others on the whole document
        switch (getView()) {
          case THUMBS_WEST:
          case THUMBS_NORTH:
          case THUMBS_EAST:
          case THUMBS_SOUTH:
            bounds = document.getFullPageBounds();
            break;
          default:
            bounds = new Rectangle(0, 0, docSize.width, docSize.height);
            break;
        }

        // The frame is centred in the chosen bounds, e.g. bounds x 10, width 800 and frame width
        // 300 give x = 10 + 250 = 260.
        int x = bounds.x + (bounds.width - width) / 2;
        int y = bounds.y + (bounds.height - height) / 2;

        setControlBounds(retrievalTextFrame, x, y, width, height);

        // Track whether the frame is placed on screen
        showingRetrievalText.set(retrievalTextFrame.getLocation().x > 0);

        try {
          retrievalTextFrame.repaint();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
    	  jiLogManager.handleException(this.parentId, e);
      }
    }
  }

    private final String strAddDots(String text) {
    if (text != null) {
      // Text ending in "." is left alone, so "Done." stays as is while "Loading" becomes
      // "Loading...". Null is returned unchanged.
      if (!text.endsWith(".")) {
        text = text + "...";
      }
    }

    return text;
  }

  /**
   * Verify this is an annotatable license.
   * @return boolean
   */
  private final boolean isAnnotateAllowed() {
    if (isSet(jiDocumentConfig.OLD_ANNOTATIONTESTS)) {
      boolean passesTests = true;
      // With the older tests, an attachment must pass the attachment check before any other test
      // is applied.
      if (isAttachmentDocument()) { // Always test attachments!
        passesTests = isAttachmentAnnots(docIsLocal);
      }
      if (passesTests) {
        if (isFileNET()) { // FileNET
            // In this branch a remote document needs the general annotate permission, while a
            // local one passes only if local annotations are allowed.
            if ( (!docIsLocal && jiUtil2.isAnnotateAllowed(parentId)) || isAllowLocalAnnots()) {
              passesTests = true;
            } else {
              passesTests = false;
            }
        }
        else {
          passesTests = jiUtil2.isAnnotateAllowed(parentId);
        }
      }
      return passesTests;
    }
    else {
      // With the newer tests, the general permission must hold before internalIsAnnotate is
      // consulted.
      if (jiUtil2.isAnnotateAllowed(parentId)) {
        return internalIsAnnotate();
      }
      else {
        return false;
      }
    }
  }

				

   /**
    * Each listener instance handles an event only once, since the event is marked consumed before
    * any work. With dispatch handling on, the event is queued, and the third argument is true only
    * for status id 4; with it off, the event is processed at once.
    */
   class jiDocStatusListener implements jiStatusListener {
      @Override
      public final void statusChanged(jiStatusEvent event) {
	     if(!event.isConsumed(this)) {
		    event.consume(this);
		    if(jiUtil.isDispatchHandlerEnabled(jiDocument.this)) {
			   if(jiDocument.this.eventDispatcher!=null)
			      jiDocument.this.eventDispatcher.addToQueue(new jiDispatchEvent(this,event,event.getId()==jiStatusEvent.PROGRESS));
		    } else jiDocument.this.processDocStatusEvent(event);
	     }
      }
   }

   /**
    * Local FileNET documents need local annotations to be allowed. Attachment documents defer to
    * the attachment setting.
    */
   private boolean internalIsAnnotate() {
	  if(isFileNET() && docIsLocal && !isAllowLocalAnnots())
		 return(false);
	  if(isAttachmentDocument())
		 return(isAttachmentAnnots(docIsLocal));
	  return(true);
   }

   /**
    * In the old tests, && binds before ||, so for FileNET a document that allows local annotations
    * passes without a licence check. In the new tests the licence is always required.
    */
   private final boolean isAnnotateOK() {
	  if(isSet(jiDocumentConfig.OLD_ANNOTATIONTESTS)) {
		 if(isFileNET())
			return(!docIsLocal && jiUtil2.isAnnotLicAvailable(parentId) || isAllowLocalAnnots());
		 return(jiUtil2.isAnnotLicAvailable(parentId));
	  }
	  if(jiUtil2.isAnnotLicAvailable(parentId)) {
		 if(isFileNET() && docIsLocal && !isAllowLocalAnnots())
			return(false);
		 return(true);
	  }
	  return(false);
   }

    public final boolean isAnnotateEditAllowed() {
	  if(isSet(jiDocumentConfig.OLD_ANNOTATIONTESTS)) {
		 if(isFileNET()) {
			if(isAttachmentDocument())
			   return(!docIsLocal && isAttachmentAnnots(docIsLocal) && jiUtil2.isAnnotateAllowed(parentId));
			// This reads as (not local and edit allowed by the document) or local annotations
			// allowed.
			return(!docIsLocal && document.isAnnotateEditAllowed() || isAllowLocalAnnots());
		 }
		 if(isAttachmentDocument())
			return(isAttachmentAnnots(docIsLocal));
		 return(document.isAnnotateEditAllowed());
	  }
	  if(document.isAnnotateEditAllowed())
		 return(internalIsAnnotate());
	  return(false);
   }

    protected final void setAnnotationsRetrieved(boolean flag) {
	  annotationsRetrieved = flag;
   }

    protected final boolean isAnnotationsRetrieved() {
	  return(annotationsRetrieved);
   }

    
   /**
    * Releases the restore copy. If annotations were marked changed and maintaintRestore is set,
    * the following setAnnotationsChanged(false) takes a fresh copy through initAnnotCopy.
    */
   public final void clearAnnotationRestore() {
	try {
	   if(annotationCopy!=null) {
	      annotationCopy.releaseResources();
	      annotationCopy = null;
	      setAnnotationsChanged			    (false);
	   }
	} catch(Exception e) {
	   jiLogManager.handleException(parentId,e);
	}
   }

   /**
    * The cached flag is refreshed from isAnnotationsReallyUpdated on every call, so a value stored
    * by setAnnotationsChanged can be replaced here.
    */
   protected final boolean isAnnotationsChanged() {
      annotationsChanged = isAnnotationsReallyUpdated();
      return(annotationsChanged);
   }

    private final void setAnnotationRestoreCopy(jiAnnotations annots) {
	  annotationCopy = annots;
   }

    private final jiAnnotations getAnnotationRestoreCopy() {
	  return(annotationCopy);
   }

   
   /**
    * Sets the changed flag. When it turns on, the annotations-updated event (32) fires once per
    * change cycle. With JS_ANNOTATIONUPDATED_ONSAVEABLEONLY it fires only if a real update is also
    * detected; otherwise it fires only on a false-to-true change.
    */
   protected final void setAnnotationsChanged(boolean flag) {
	boolean saveChanged = annotationsChanged;
	annotationsChanged = flag;
	if(flag) {
	   annotationsChangedAtLeastOnce = true;
	   annotationsRetrieved			 = false;

	   boolean fireEvent = false;
	   if(jiConfig.isSet(jiConfig.JS_ANNOTATIONUPDATED_ONSAVEABLEONLY, parentId)) {
		  if(!annotationUpdatedEventAlreadyFired) {
			 // This call also overwrites annotationsChanged with the result of
			 // isAnnotationsReallyUpdated.
			 if(isAnnotationsChanged())
				fireEvent = true;
		  }
	   } else {
		  if(!saveChanged)
		     fireEvent = true;
	   }
	   
	   if(fireEvent) {
		  annotationUpdatedEventAlreadyFired = true;
		  fireJSEvent(this,32,"annotations updated",getPage(),getNumPages(),0,0);
	   }
	} else {
	   // Clearing re-arms the event, drops the tracked pages and resets the document flag.
	   annotationUpdatedEventAlreadyFired = false;
	   try {
	      if(annotatePagesUpdated!=null)
		     annotatePagesUpdated = null;
		  if(document!=null)
		     document.setAnnotationsChanged(false);
		  // Take a new restore baseline only if annotations had been marked changed.
		  if(maintaintRestore && saveChanged)
		     initAnnotCopy();
	   } catch(Exception e) {
		  jiLogManager.handleException(parentId,e);
	   }
	}
   }

   /**
    * Reloads the attachment's annotations only at ATTACHMENT_ANNOTATIONS level 2. Streaming is
    * passed as false.
    */
   public final void syncAnnotationsDisplayed() {
	  if(jiDocumentConfig.isSet(parentId,jiDocumentConfig.ATTACHMENT_ANNOTATIONS,jiDocumentConfig.AttachmentAnnotationsMode.AGGREGATED)) {
		 document.setAnnotations(annotations.getAnnotations(this,attachmentId),annotationsSource,false);
		 enableAnnotationButtons();
	  }
   }

   /**
    * Changed pages are stored for streamed undo before the list is dropped and the changed state
    * is cleared.
    */
   public final void clearUpdatedAnnotationPagesWithUpdate() {
	try {
	   if(jiConfig.isSet(jiConfig.ANNOTATION_STREAMING_UNDO,parentId) && jiUtil2.isAnnotationStreamEnabled(parentId))
		  jiAnnotateUtils.storeChangedAnnotations(getUpdatedAnnotationPages(),this,parentId);
	   annotatePagesUpdated = null;
	   setAnnotationsChanged(false);
	   enableAnnotationButtons();
	} catch(Exception e) {
	   jiLogManager.handleException(parentId,e);
	}
   }

   /**
    * Pages are recorded only when annotation streaming is enabled. The list is created on first
    * use and may hold the same page more than once.
    */
   public final void rememberUpdatedAnnotationPage(int page) {
	  // Note: we do not remember every time annotations changed,
	  // only when some are actually updated.
	  if(jiUtil2.isAnnotationStreamEnabled(parentId)) {
	     if(annotatePagesUpdated==null)
		    annotatePagesUpdated = new ArrayList<>();
		 annotatePagesUpdated.add(Integer.valueOf(page));
      }
   }

    private final boolean isUpdatedAnnotationPages() {
	   return(annotatePagesUpdated != null && !annotatePagesUpdated.isEmpty());
   }

    public final List<Integer> getUpdatedAnnotationPages() {
	   return (annotatePagesUpdated);
   }

    protected final void initAnnotCopy() {
	  try {
	     if(document!=null)
	        annotationCopy = document.getAnnotationsCopy();
	  } catch(Exception e) {
	     jiLogManager.handleException(parentId,e);
	  }
   }

   /**
    * Reverts the annotations to the copy taken at the last clear point. Nothing happens unless
    * editing is allowed, a copy exists and isAnnotationsChanged reports a change.
    */
   private final void restoreAnnotations() {
	 try {
	    if(isAnnotateAllowed() && isAnnotateEditAllowed() && annotationCopy!=null) {
		   if(isAnnotationsChanged()) {
			  clearThumbs();
			  ji.annotate.api.jiAnnotations anns = getAnnotations();
			  boolean [] pageFlags = new boolean[getNumPages()];
			  Vector pagesToUpdate = new Vector();
			  int page;
	
			  // Identify pages to rebuild
			  boolean saveRotation = isFileNET() && isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION);
			  Vector allRots = null;
			  // Collect the pages to redraw before the copy is applied, since the status of each
			  // annotation is read from the current set. Page numbers are 1-based, so page 3 sets
			  // pageFlags[2]; -1, -2 and -3 are skipped, and each page is queued only once.
			  for(int i=0; i < anns.getCount(); i++) {
				  jiAnnotationItem ann = (jiAnnotationItem)anns.getAnnotationAt(i);
				  page = ann.getPageNumber(-1);
				  // Page rotation annotations are kept aside and never queued as pages to redraw.
				  if(ann.isPageRotationAnnotation()) {
					 if(allRots==null)
						allRots = new Vector();
					 allRots.addElement(ann);
				  } else {
	                 if(ann.getStatus()!=jiAnnotationItem.STATUS_NO_CHANGE &&
	                    page!=-1 && page!=-2 &&
						page!=-3 && !pageFlags[page-1] && (page!=-1)) {
	                    pageFlags[page-1] = true;
	                    pagesToUpdate.addElement(Integer.valueOf(page));
	                 }
				  }
			  }
			  // Streamed undo must restore from the tracked page list before that list is dropped.
			  if(jiConfig.isSet(jiConfig.ANNOTATION_STREAMING_UNDO,parentId) && jiUtil2.isAnnotationStreamEnabled(parentId)) {
				 jiAnnotateUtils.restoreChangedAnnotations(getUpdatedAnnotationPages(),this,parentId);
				 annotatePagesUpdated = null;
			  }

		      boolean streamAnnotations = jiUtil2.isAnnotationStreamEnabled(parentId);
	   	      document.setAnnotations(annotationCopy,annotationsSource,streamAnnotations);
			  // Reapply only rotations that differ from their original after setAnnotations has
			  // replaced the set, then regenerate so the rotation shows.
			  if(saveRotation) {
				 // Now restore rotation annotations on top
				 jiAnnotationItem ann;
				 if(allRots!=null) {
					for(int i=0; i < allRots.size(); i++) {
						ann = (jiAnnotationItem)allRots.get(i);
						if(ann.getRotation()!=ann.getOriginalRotation())
		 		           document.setPageRotationAnnotation(ann);
					}
				 }
				 document.generate();
			  }

			  if(isWorksheetDocument()) {
			     if(jiDocumentConfig.isSet(parentId,jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) && !isShowHiddenCells())
				    adjustAnnotationsForHiddenCells((jiAnnotations)getAnnotations(),true);
			     if(!isSheetViewMode()) {
			        switchToPageModeAnnotations();
				    document.generate();
				 }
			  }
	
			  // Clear the changed state before the thumbnails refresh and before the restored
			  // event fires.
			  setAnnotationsChanged(false);
			  enableAnnotationButtons();

			  if(pagesToUpdate!=null)
		         updateThumbnails(pagesToUpdate.iterator(),true);
			  fireJSEvent(this,33,"annotations restored",getPage(),getNumPages(),0,0);
		   }
		}
	 } catch(Exception e) {
	    jiLogManager.handleException(parentId,e);
	 }
   }

    public final jiAnnotationItem getFullPageRotationAnnotation(int page, boolean removeFromAnnots) {
	  return(document.getFullPageRotationAnnotation(page,removeFromAnnots));
   }

   /**
    * Builds a page list such as "2,5,7" from pages 2, 5 and 7 and sends a delayed bulk display
    * event (72) for those ranges. Any negative page stops the scan and sends event 28 instead. If
    * no page is collected, no event is sent.
    */
   public final void updateThumbnails(Iterator<Integer> i, boolean useImagesOverride) {
	  // Note-the JS EVENT is for displayUpdate - so DO NOT UPDATE HERE!
	  jiDisplayEvent displayEvent = null;
	   
	  Object object = null;
	  Integer pagei;
	  int     pageno;
	  String  pages = "";
	  
	  if(i!=null) {
		 while(i.hasNext()) {
			pagei = i.next();
			if(pagei!=null) {
			   pageno = pagei.intValue();
			   if(pageno >= 0)
				  pages += pageno+",";
			   else {
			      displayEvent = new jiDisplayEvent(this,28,-1);
			      break;
			   }
			}
		 }
	  }
	  if(displayEvent==null) {
		 // nothing to update
		 if(pages.length()==0)
			return;
	  	 // Strip the trailing comma before range parsing.
	  	 pages = pages.substring(0,pages.length()-1);
	  	
	  	 jiRangeParser prg = new jiRangeParser(pages);
	  	 displayEvent = new jiDisplayEvent(this,72,-1);
		 object = displayEvent.createBulkObject(prg.getRangeIterator(),true);
	  	 displayEvent.setObject(object);
		 displayEvent.setDelayed(true);
	  }
	  displayUpdate(displayEvent);
   }

    public static final Dimension getAnnotationNoteSize() {
	 return(new Dimension(jiUtil.getNoteWidth(),jiUtil.getNoteHeight()));
   }

    public static final void setAnnotationNoteSize(Dimension textSize) {
	  jiUtil.setNoteSize(textSize);
   }

    public static final void setAnnotationNoteSize(double fontSizeWidth, double fontSizeHeight) {
      jiUtil.setNoteSize(fontSizeWidth,fontSizeHeight);
   }

    public void setAnnotationKeys(boolean flag) {
	  allowAnnotationKeys = flag;
   }

    public boolean isAnnotationKeys() {
	  return(allowAnnotationKeys);
   }

     
   
   /**
    * Keys are refused when annotation keys are off or the check throws. Key details are logged
    * only with key tracing on.
    */
   private boolean isProcessAnnotationKey(KeyEvent event) {
	 try {
		if(!allowAnnotationKeys)
		   return(false);
		boolean isOK = document.isProcessAnnotationKey(event);
		if(isOK) {
		   if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_KEYS)) {
			  if(event.getModifiers()!=0)
				 jiLogManager.logText(parentId,docIsNewWindow+": KeyPressed: "+event.getKeyCode()+"("+KeyEvent.getKeyModifiersText(event.getModifiers())+"/"+event.getKeyChar()+"-"+ KeyEvent.getKeyText(event.getKeyCode())+")");
			  else jiLogManager.logText(parentId,docIsNewWindow+": KeyPressed: "+event.getKeyCode()+"("+event.getKeyChar()+"-"+ KeyEvent.getKeyText(event.getKeyCode())+")");
		   }
		}
		return(isOK);
	 } catch(Exception e) {
		return(false);
	 }
   }

    private boolean isSelectingAnnotation() {
	  try {
		 return(document.isSelectingAnnotation());
	  } catch(Exception e) {
		 return(false);
	  }
   }

   
   /**
    * Turning selection on starts annselect only if annotations exist and none is already being
    * selected. Otherwise the drawing is refreshed. Turning it off ends the current annotation
    * before ending the selection.
    */
   private final void setAnnotationSelection(boolean flag) {
     try {
	    if(isAnnotationEditor()) {
			if(flag) {
			   if(hasSomeAnnotations()) {
		          if(!isSelectingAnnotation()) {
		             docAnnot.startAnnotationId("annselect",new Point(0,0));
					 docAnnot.handleAnnotationControl(jiAnnotationItem.SELECT,null,null,new Point(0,0),0,null,null,null,null);
				  } else showDrawAnnotation();
			    }
			} else {
			   docAnnot.endAnnotation();
			   endAnnotationSelection();
			   showDrawAnnotation();
			}
		}			 
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
	 }
   }

    private final boolean isSustainAnnotation() {
     try {
	    return(document.isSustainAnnotation());
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
		return(false);
	 }
   }

    private final void endAnnotationSelection() {
	 try {
		document.endAnnotationSelection();
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
	 }
   }

   
   /**
    * Treated as folded when there are no preferences or reading them fails.
    */
   private final boolean isAnnotsFolded() {
	 boolean isFolded = true;
	 try {
	    if(getPrefs()==null)
	 	   isFolded = true;
	    else isFolded = getPrefs().getToolPanel3Fold(false);
	 } catch(Exception e) {
		jiLogManager.handleException(parentId,e);
	 }
	 return(isFolded);
   }

    private final void setAnnotationEditor(boolean flag, boolean alwaysDo, boolean saveInProps) {
     try {
	   // Applies the editor state only when it changes, unless alwaysDo forces it.
	   boolean processIt = (document.isAnnotationEditor()!=flag || alwaysDo) ? true : false;
	   int     toolPanel1Position = 0;
	   int     toolPanel2Position = 0;
	   if(processIt) {
		  showAnnotationsToolbar = flag;
          setAnnotationsEditingMode(flag);
		  document.setAnnotationEditor(flag);
	   }
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
	 }
   }

   
   /**
    * Returns false when editing is not allowed or the document throws.
    */
   private final boolean isAnnotationEditor() {
	 try {
	    if(!isAnnotateEditAllowed())
	       return(false);
		return(document.isAnnotationEditor());
	 } catch(Exception e_grp) {
		return(false);
	 }
   }

    private final boolean hasSomeAnnotationsOnPage(int page) {
	 try {
	    if(!isAnnotateEditAllowed())
	       return(false);
		return(document.hasSomeAnnotationsOnPage(page));
	 } catch(Exception e_grp) {
		return(false);
	 }
   }

    private final boolean hasSomeAnnotations() {
	   return(hasSomeAnnotations(false));
   }

   /**
    * Returns false when editing is not allowed or the query throws. allAnnotations is passed
    * through unchanged.
    */
   private final boolean hasSomeAnnotations(boolean allAnnotations) {
	 try {
	    if(!isAnnotateEditAllowed())
	       return(false);
		return(document.hasSomeAnnotations(allAnnotations));
	 } catch(Exception e_grp) {
		return(false);
	 }
   }

    private final void hideRetrievalText(long delay) {
	 hideRetrievalText(false,delay);
   }

    private final void hideRetrievalText(boolean forceHide) {
       hideRetrievalText(forceHide,0L);
   }

    private final void hideRetrievalText(boolean forceHide, long delay) {
   }

   
   /**
    * Runs its body only once. initialised is set before the try, so a failed init is not retried.
    */
   protected void jbInit() throws Exception {
	  if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		 jiLogManager.logText(parentId,docIsNewWindow+": jbInit0");
	  if(initialised) {
	  } else {
	     // Only the first document to initialise claims the focus parent id.
	     if(jiUtil.getFocusParentId()==null)
		    jiUtil.setFocusParentId(parentId);    
	     initialised = true;
    	        
	     try {
		    ProductBranding.setV1Loading(true);
	  	 
			jbInitInProgress = true;
		 
			// Wait for any previous thread before the stop and closing flags are reset.
			waitForPrevThread();

			appletClosing  			= false;
   		    stopped		   			= false;
	   	    stopping	   			= false;

			if(!docIsNewWindow && allowSysColor)
			   jiUtil2.applyBackground(this,parentId); 

   		    setVisibleImageKeys(true,true,true,true,true,true,true,true,true,true,true);
		    setLayout(null);
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		       jiLogManager.logText(parentId,"jiDoc - jb2");
  
		    // The image handler - let it do its own business here...
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			   jiLogManager.logText(parentId,docIsNewWindow+": jiDoc - init step 2");
		    document.initGUI();		   				// internal GUI for document
		    document.seNewWindow(docIsNewWindow);

	 	    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
       		   jiLogManager.logText(parentId,"jiDoc - jb3");
		    try {
   			   document.setStopping(false);
		    } catch(Exception ex_z) {
		       jiLogManager.handleException(parentId,ex_z);
		    }
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		      	jiLogManager.logText(parentId,"jiDoc - jb31");
	  
		    // Status events pass through the wrapper so they can be queued on the dispatcher. The
		    // other listeners receive this object directly.
		    document.addjiStatusListener	  (new jiDocStatusListener());
		    document.addjiPageListener	      (this);
		    document.addjiDisplayListener     (this);
		    document.addjiClipListener        (this);
		    document.addJSListenerImage		  (this);

 		    if(!docIsNewWindow)
 			   jiUtil2.addJSListenerToFocusManager(parentId,this);

		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		       jiLogManager.logText(parentId,"jiDoc - jb33");
		   
		       init(jiDocumentConfig.SHOW_FOCUS_BORDER,false);
	             
			     setFocusBorder(isSet(jiDocumentConfig.SHOW_FOCUS_BORDER));

		       if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		         	jiLogManager.logText(parentId,"jiDoc - jb34");
                
		       add(document);
                
		       setInsets(new Insets(0,0,0,0));
                
		       if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		      	jiLogManager.logText(parentId,"jiDoc - jb4");

		       // Preference defaults: 120x120 thumbnails, white background, black foreground.
		       setThumbnailSize  (getPrefs().getThumbsSize	   (new Dimension(120,120)));
	           setImageBackColor (getPrefs().getImageBackColor (Color.white));
	           setImageForeColor (getPrefs().getImageForeColor (Color.black));

	           setPrintOriginalSize(getPrefs().getPrintOriginalSize(false));
	           // The mono print preference is applied only when mono printing is possible.
	           if(isCanPrintMono())
	              setPrintMono(getPrefs().getPrintMono			(false));

	           if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		          jiLogManager.logText(parentId,"jiDoc - jb8");

		    createAdjustTool(parentId);
		    // docAnnot stays null until this point, and the selection methods use it.
		    docAnnot = new jiDocAnnotation(this,parentId);
		    
		    clientInterface = new ClientInterfaceLayer(this);
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			   jiLogManager.logText(parentId,"jiDoc - init done");
        } finally {
		   // Clear the loading state even when initialisation throws.
		   jbInitInProgress = false;
		   ProductBranding.setV1Loading(false);
	    }

	    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
			jiLogManager.logText(parentId,"jiDoc - jb9");
	  }
   }

    String strRes(int resId) {
	 return(jiMsg.strRes(resId,parentId));
   }

    private String strConversion(String msg) {
	 return(jiUtil.convertNumbers(msg));
   }

    public final void setFocusBorder(boolean focusBorder) {
		try {
			// A new window always stores false, whatever the argument says.
			if (!this.docIsNewWindow) {
				this.init(jiDocumentConfig.SHOW_FOCUS_BORDER, focusBorder);
			} else {
				this.init(jiDocumentConfig.SHOW_FOCUS_BORDER, false);
			}

			// The style follows the stored setting, not the argument.
			if (this.isSet(jiDocumentConfig.SHOW_FOCUS_BORDER)) {
				jiUtil2.setFocusBar(this);
				this.setBorderStyle(jiBorder.SINGLE);
			} else {
				this.setBorderStyle(jiBorder.NONE);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    private final void addRetrievalTextFrame() {
	}

    private final void removeRetrievalTextFrame() {
		// Clearing the flag first makes a repeated call do nothing. The count drops to 0 from its
		// initial 100.
		if (rtfAdded) {
			rtfAdded = false;
			retrievalTextCount = 0;
			if (retrievalTextFrame != null) {
				// The two log lines bracket remove(), so a stall inside it shows as Rem1 without
				// Rem2.
				if (jiLogManager.showClose) {
					jiLogManager.logText(this.parentId, this.docIsNewWindow + ": Rem1");
				}

				remove(retrievalTextFrame);
				if (jiLogManager.showClose) {
					jiLogManager.logText(this.parentId, this.docIsNewWindow + ": Rem2");
				}

			}
		}
	}

    public final void setTestOpen(boolean test) {
		this.testOpen = test;
	}

    public static final void setTraceApplet(boolean value) {
		jiLogManager.showAppletMethods = value;
	}

    public final void setAnnotateEditAllowed(boolean requestValue, boolean retrievedValue) {
		if (this.document != null) {
			this.document.setAnnotateEditAllowed(requestValue);
		}

		boolean requestAnnotationToolbarButton = requestValue && this.isAnnotateAllowed()
				&& jiConfig.isSet(jiConfig.ANNOT_EDIT_BUTTON_VISIBLE, this.parentId)
				&& this.config.isSet(jiDocumentConfig.TOOLBAR_EXPAND_ALLOWED);
		// Only when both values are true is the editor turned on with false as the second
		// argument. Every other combination passes the requested value with true.
		if (requestValue && retrievedValue) {
			this.setAnnotationEditor(true, false, retrievedValue);
		} else {
			this.setAnnotationEditor(requestValue, true, retrievedValue);
		}

		// Any pending annotation is committed after the editor state changes and before drawing is
		// shown.
		this.saveAnnotation();
		this.showDrawAnnotation();
	}

    public final void setAnnotationEncoding(String value) {
		this.config.setStr(jiDocumentConfig.ANNOTATION_ENCODING, value);
	}

    public final String getAnnotationEncoding() {
		return this.config.getStr(jiDocumentConfig.ANNOTATION_ENCODING);
	}

    public final void showDrawAnnotation() {
	}

    private final void setItemDefaults(jiAnnotationItemDefaults itemDefaults) {
		if (this.document != null) {
			this.document.setItemDefaults(itemDefaults);
		}

	}

    private final void setHighlightType(int highlightType) {
		if (this.document != null) {
			this.document.setHighlightType(highlightType);
		}

	}

    public void setImageToolbarCollapsed(boolean collapse) {
	}

    public void setViewToolbarCollapsed(boolean collapse) {
	}

    public void showAnnotationToolbar(boolean display) {
		// The forced true applies only to this one enableAnnotationButtons call. The earlier value
		// is put back afterwards, so an outer setting survives.
		boolean previousUpdateAnnotPrefs = this.updateAnnotPrefs;
		this.updateAnnotPrefs = true;
		this.enableAnnotationButtons();
		this.updateAnnotPrefs = previousUpdateAnnotPrefs;
	}

    public final boolean isAnnotationToolbar() {
		return this.document.isAnnotationEditor();
	}

    public final String getSelectedAnnotations() {
		return this.document.getSelectedAnnotations();
	}

	/**
	 * Each of these entry points waits for the page to be displayed before it delegates to the
	 * document.
	 */
	final boolean selectAnnotation(String datePortion) {
		this.waitForPageDraw();
		boolean ok = false;
		if (this.document != null) {
			ok = this.document.selectAnnotation(datePortion);
		}

		return ok;
	}

    public final void setDefaultSelectAnnotation(boolean value) {
		this.defaultSelectAnnotation = value;
	}

    public final void setDefaultSelectAnnotationFromJavascript(boolean selectAnnot) {
		this.setDefaultSelectAnnotation(selectAnnot);
		this.setAnnotationSelection(selectAnnot);
	}

    public final void endAnnotationFromJavascript() {
		this.docAnnot.endAnnotation();
	}

	// Waits up to 60 seconds for the page to be displayed, unless the wait is aborted.
	public final void waitForPageDraw() {
		try {
			if (this.isDocOpened()) {
				// The abort flag is reset on every call, so an abort aimed at an earlier wait
				// cannot cut this one short.
				this.abortPageWait = false;
				int roomTimeOut = 60000;

				while (!this.isPageDisplayed() && roomTimeOut > 0 && !this.closing && !this.stopped && this.started
						&& !this.abortPageWait) {
					// The budget counts only the nominal 10 ms per pass, so the real wait can run
					// past 60 seconds.
					roomTimeOut -= 10;
					jiBaseUtil.sleep(10, 1, this.parentId);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    final boolean addAnnotation(String annotStr) {
		this.waitForPageDraw();
		boolean ok = false;
		if (this.document != null) {
			ok = this.document.addAnnotation(annotStr, this.getAnnotationEncoding());
		}

		return ok;
	}

    final boolean modifyAnnotation(String oldStr, String newStr, boolean isDraw) {
		this.waitForPageDraw();
		boolean ok = false;
		if (this.document != null) {
			ok = this.document.modifyAnnotation(oldStr, newStr, this.getAnnotationEncoding(), isDraw);
		}

		return ok;
	}

    final void redraw() {
		this.waitForPageDraw();
		if (this.document != null) {
			this.document.redrawPage(true);
		}

	}

    final boolean deleteAnnotation(String oldStr) {
		boolean ok = false;
		this.waitForPageDraw();
		if (this.document != null) {
			ok = this.document.deleteAnnotation(oldStr);
		}

		return ok;
	}

    public boolean deleteAllAnnotationsJavascript(String annotationType, int pageNo) {
		boolean ok = false;
		int type = jiAnnotationParser.getJavascriptFilterAnnotationTypeId(annotationType, this.parentId);
		// -2 marks an unknown annotation type
		if (type != -2) {
			ok = this.deleteAllAnnotationsAction(type, pageNo);
		} else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.parentId, annotationType + " is an invalid annotation type.");
		}

		return ok;
	}

    final boolean deleteAllAnnotationsAction(int type, int pageNo) {
		// Starts true, so with no document this reports success, unlike the other entry points.
		boolean ok = true;
		this.waitForPageDraw();
		if (this.document != null) {
			ok = this.document.deleteAllAnnotations(type, pageNo);
			// With streaming on, the page is recorded as updated before its annotations are saved.
			if (jiUtil2.isAnnotationStreamEnabled(this.parentId)) {
				this.rememberUpdatedAnnotationPage(pageNo);
				this.document.saveAnnotationsForPage(pageNo);
			}
		}

		return ok;
	}

    private final void saveAnnotation() {
		if (this.document != null) {
			this.document.saveAnnotation();
		}

	}

    public boolean isDoubleBuffered() {
		return false;
	}

    protected final void clearThumbs() {
		try {
			this.document.clearThumbs();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    public final void setAnnotationDefaultLineColor(String spec) {
		try {
			// The spec must split on ':' into exactly two tokens, name then color. Both are
			// trimmed. "a::b" gives two tokens because empty tokens are skipped. "a:b:c" is
			// ignored. A later spec for the same name replaces the earlier one.
			StringTokenizer tokenizer = new StringTokenizer(spec, ":");
			if (tokenizer.countTokens() == 2) {
				String token1 = jiUtil.strTrim(tokenizer.nextToken());
				Color color = jiUtil.getColor(jiUtil.strTrim(tokenizer.nextToken()));
				this.annotationDefaultLineColors.put(token1, color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    private final void setAnnotationDefaultLineColors(Map<String, Color> annotationDefaultLineColors) {
		// Copies the map, so later changes to the caller's map do not reach these defaults.
		this.annotationDefaultLineColors = new HashMap(annotationDefaultLineColors);
	}

    public final void setAnnotationDefaultFillColor(String spec) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(spec, ":");
			if (tokenizer.countTokens() == 2) {
				String token1 = jiUtil.strTrim(tokenizer.nextToken());
				Color color = jiUtil.getColor(jiUtil.strTrim(tokenizer.nextToken()));
				this.annotationDefaultFillColors.put(token1, color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    private final void setAnnotationDefaultFillColors(Map<String, Color> annotationDefaultFillColors) {
		this.annotationDefaultFillColors = new HashMap(annotationDefaultFillColors);
	}

    public final void clearHideAnnotationButton() {
		// Clearing the hidden list also makes the annotation tools visible again.
		if (!this.isAnnotToolsVisible()) {
			this.setAnnotToolsVisible(true);
		}

		this.hiddenAnnotationButtons.clear();
	}

    public final void hideAnnotationButton(String annotButtonName) {
		if (!jiUtil.isEmpty(annotButtonName)) {
			// Lowercased with a fixed locale so matching does not depend on the user's locale.
			// Repeated names are kept as duplicates.
			this.hiddenAnnotationButtons.addElement(annotButtonName.toLowerCase(Locale.ENGLISH));
		}

	}

    public boolean isDocLocal() {
		return this.docIsLocal;
	}

    public final void setAnnotToolsVisible(boolean flag) {
		try {
			if (this.document != null) {
				this.document.setAnnotToolsVisible(flag);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    public final boolean isAnnotToolsVisible() {
		try {
			// With no document, or on error, tools count as visible.
			return this.document == null ? true : this.document.isAnnotToolsVisible();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			return true;
		}
	}

    public final void hideAnnotationContextButton(String field, String[] options) {
		if (!jiUtil.isEmpty(field)) {
			this.hiddenAnnotationContextButtons.put(field.toLowerCase(), options);
			// Once raised, the transparency flag stays set. The reset below clears only the map.
			if (field.toLowerCase().startsWith("transparent")) {
				this.hidingTransparencyButton = true;
			}
		}

	}

    public final boolean isHidingTransparencyButton() {
		return this.hidingTransparencyButton;
	}

    public final void resetHideAnnotationContextButtons() {
		this.hiddenAnnotationContextButtons.clear();
	}

    public final Map<String, String[]> getHiddenAnnotationContextButtons() {
		return this.hiddenAnnotationContextButtons;
	}

    public final void setHiddenAnnotationContextButtons(Map<String, String[]> hiddenAnnotationContextButtons) {
		// Stores the caller's map itself, not a copy, so both share later changes.
		this.hiddenAnnotationContextButtons = hiddenAnnotationContextButtons;
	}

    public final boolean isFileNET() {
		return this.config.isSet(jiDocumentConfig.FILENET);
	}

    public final boolean isAllowXML() {
		try {
			return this.document == null ? false : this.document.isAllowXML() || this.isAllowLocalAnnots();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			return false;
		}
	}

    public final boolean isAllowLocalAnnots() {
		return true;
	}

    public void setThumbAnnotationsOnly() {
		this.document.setThumbsAnnotationsOnly((jiAnnotations) this.getAnnotations(), this.annotationsSource, true);
	}

    public void setAnnotations(jiAnnotations annotations) {
		this.setAnnotations(annotations, false);
	}

    private void setAnnotations(jiAnnotations annotations, boolean imerge) {
		if (this.document != null) {
			// Thumbnails are cleared before the new set is installed.
			this.document.clearThumbs();

			try {
				// Template annotations are added into the incoming set before it is handed to the
				// document. A failure here is logged and the set is installed without them.
				if (this.templateAnnotations != null) {
					annotations.addAnnotations(this.templateAnnotations, this);
				}
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}

			this.document.setAnnotations(annotations, this.annotationsSource, imerge);

			try {
				// A restore copy is kept only in editor mode with maintaintRestore set. Outside
				// the editor any restore data is dropped.
				if (this.isAnnotationEditor()) {
					if (this.maintaintRestore) {
						this.initAnnotCopy();
					}
				} else {
					this.clearAnnotationRestore();
				}
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		}

		// The set is marked unchanged even when there is no document.
		this.setAnnotationsChanged(false);
	}

    private final void clearAnnotationHistories() {
		if (this.document != null) {
			this.document.clearAnnotationHistories();
		}

	}

    private String saveAnnotationsInFile(String fileName, boolean[] fileIds, boolean writeAllAnnotations,
			boolean fileDeleteEnabled) throws Exception {
		return saveAnnotationsInFile((jiAnnotations) this.getAllAnnotations(), fileName, fileIds, writeAllAnnotations,
				fileDeleteEnabled);
	}

    protected String saveAnnotationsInFile(jiAnnotations annotations, String fileName, boolean[] fileIds,
			boolean writeAllAnnotations, boolean fileDeleteEnabled) throws Exception {
		try {
			// FileNET documents and a null set both return null without firing any save event.
			if (this.isFileNET()) {
				return null;
			}

			if (annotations == null) {
				return null;
			}

			this.initAnnotationProcessor();
			jiAnnotations currAnnotations = null;
			String textFile = this.annotationProcessor
					.getTextFile(annotations, this, writeAllAnnotations, fileName, fileIds, this.getAnnotationEncoding(),
							this.isMultiPageSingleFile(), this.document.canSaveAnnotationsInFilter(fileIds, this.isMultipleFiles()),
							this.isSet(jiDocumentConfig.ANNOTATION_GZIP_LOCAL), false);
			// Only the local gzip flag reaches getTextFile, so ANNOTATION_GZIP alone leaves the
			// file uncompressed. The trace notes that case.
			if (this.isSet(jiDocumentConfig.ANNOTATION_GZIP) && !this.isSet(jiDocumentConfig.ANNOTATION_GZIP_LOCAL)
					&& jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(this.parentId,
						"Annotation Data is not gzipped when saved to a local file when annotationGZip parameter is set to true.");
			}

			if (textFile != null) {
				// On success, change state, histories and deleted entries are reset before event
				// 24 fires, so listeners see the saved state. Failure fires event 25 instead.
				this.setAnnotationsChanged(false);
				this.setAnnotationsRetrieved(true);
				this.clearAnnotationHistories();
				this.clearDeletedAnnotations();
				this.enableAnnotationButtons();
				this.fireJSEvent(this, 24, "annotationsave: ok", 1,
						1, 0, 0);
			} else {
				this.fireJSEvent(this, 25, "annotationsave: failed",
						1, 1, 0, 0);
			}

			// The status and retrieval text are updated on both success and failure.
			this.showStatus(this.strRes(jiMsgConstants.annSaved));
			this.hideRetrievalText(false);
			return textFile;
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			return null;
		}
	}

    public final ji.annotate.api.jiAnnotations getAllAnnotations() {
		Object changedAnnotations = null;
		// The first result is cached and returned on later calls. A null result is cached too, so
		// the next call asks the document again.
		if (this.annotations != null) {
			changedAnnotations = this.annotations;
		} else {
			changedAnnotations = (jiAnnotations) this.getAnnotations();
			this.annotations = (jiAnnotations) changedAnnotations;
		}

		return (ji.annotate.api.jiAnnotations) changedAnnotations;
	}

    public final ji.annotate.api.jiAnnotations getAnnotations() {
		jiAnnotations retVal = null;
		if (this.isAnnotateOK() && this.document != null) {
			retVal = this.document.getAnnotations();
		}

		return retVal;
	}

    public final ji.annotate.api.jiAnnotations getAnnotations(int pageNo) {
		try {
			if (!this.isAnnotateOK()) {
				return null;
			} else {
				return this.document == null ? null : this.document.getAnnotations(pageNo);
			}
		} catch (Exception e) {
			return null;
		}
	}

    public final jiAnnotations getAnnotations(String attachId) {
		// Two null ids count as a match. For the current attachment, the document's annotations
		// are merged into the cache first. Otherwise the cached set is used as is. A merge failure
		// is logged and the cached set is still returned.
		if (attachId == null && this.attachmentId == null || attachId != null && attachId.equals(this.attachmentId)) {
			try {
				this.mergeAnnotations((jiAnnotations) this.getAnnotations(), false);
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		} else {
			this.annotations = (jiAnnotations) this.getAllAnnotations();
		}

		return this.annotations.getAnnotations(this, attachId);
	}

    protected final void mergeAndSaveAnnotations(boolean saveAll) {
		try {
			// The saving flag is cleared in finally, so a failed save does not leave it set.
			this.savingAnnotations = true;
			// The pending annotation is committed before merging so that the merge includes it. A
			// new window always saves everything.
			this.saveAnnotation();
			this.mergeAnnotations((jiAnnotations) this.getAnnotations(), false);
			this.saveAnnotations(this.isNewWindow() || saveAll, false,
					true, false);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		} finally {
			this.savingAnnotations = false;
		}

	}

    private final jiAnnotations mergeAnnotations(jiAnnotations annots, boolean disableSig) throws Exception {
		// The cache is created before the license check, so it exists even when the check throws.
		if (this.annotations == null) {
			this.annotations = new jiAnnotations(this.parentId);
		}

		// Attachment documents need the office module license. Without it, nothing is merged.
		if (this.isAttachmentDocument() && !this.isOfficeModuleLicenseAvailable(this.getLicense())) {
			throw new jiModuleException("attachAnnotUnLic");
		} else {
			this.annotations.mergeAnnotations(annots, this);
			return this.annotations;
		}
	}

    public void clearDeletedAnnotations() {
		this.getAnnotations().removeDeletedAnnotations();
	}

    public final void clearAnnotations() {
		try {
			if (this.document != null) {
				this.document.clearAnnotations();
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    public final int getFileNETSystem() {
		return this.getInt(jiDocumentConfig.FILENET_SYSTEM);
	}

    public final void revalidateComponentsEDT() {
		jiUtil2.invokeAndWait(new Runnable() {
			public void run() {
				jiDocument.this.revalidateComponents();
			}
		}, this.parentId);
	}

    public final void revalidateComponents() {
		this.validateComponents();
		// Retrieval text is shown again after layout so that it is placed for the new size.
		if (this.showingRetrievalText.get()) {
			this.showRetrievalText(this.parentId, this.retrievalTextEvent);
		}

	}

    public boolean setDisplayBounds(int width, int height) {
		if (this.document != null) {
			this.document.setDisplayBounds(width, height);
			return true;
		} else {
			return false;
		}
	}

    public final void setSize(int width, int height) {
		// Every size or bounds change lays the components out again.
		super.setSize(width, height);
		this.revalidateComponents();
	}

    private final boolean setControlBounds(Component component, int x, int y, int width, int height) {
		return jiUtil2.setControlBounds(component, x, y, width, height);
	}

    public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		this.revalidateComponents();
	}

    public final void setSize(Dimension d) {
		super.setSize(d);
		this.revalidateComponents();
	}

    public final void setBounds(Rectangle r) {
		super.setBounds(r);
		this.revalidateComponents();
	}

    public final void addTool(String toolName, int index) {
		if (this.documentToolbars != null) {
			this.documentToolbars.addTool(toolName, index);
		}

	}

    public final void setCustomTools(jiVector transformTools, jiVector annotateTools, jiVector printTools) {
		if (this.documentToolbars != null) {
			this.documentToolbars.setCustomTools(transformTools, annotateTools, printTools);
		}

	}

    private final Vector getHiddenAnnotationButtons() {
		// Returns a fresh Vector, so callers cannot change the stored list.
		Vector<String> allHiddenAnnotButtons = new Vector();
		allHiddenAnnotButtons.addAll(this.hiddenAnnotationButtons);
		int annotationWritingMode = jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId);
		// Writing modes 1 and 3 also hide the annotation types that jiWangAnnotations reports as
		// invalid.
		if (annotationWritingMode == jiUtil.ANNOTATION_WANG_AND_ANT_MODE || annotationWritingMode == jiUtil.ANNOTATION_WANG_MODE) {
			Vector<String> newButtons = new Vector();
			String[] invalidFilterTypeNames = jiWangAnnotations.getInvalidAnnotationTypeFriendlyNames();

			for (int i = 0; i < invalidFilterTypeNames.length; ++i) {
				newButtons.addElement(invalidFilterTypeNames[i]);
			}

			allHiddenAnnotButtons.addAll(newButtons);
		}

		return allHiddenAnnotButtons;
	}

    protected final void setHideAnnotationButtons(Vector<String> newButtons) {
		try {
			// Names are appended to the existing list, not replacing it. A null list is caught and
			// logged.
			for (int i = 0; i < newButtons.size(); ++i) {
				this.hiddenAnnotationButtons.addElement(newButtons.elementAt(i));
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    public void validate() {
		super.validate();
	}

    public void remove(MenuComponent component) {
		super.remove(component);
	}

    public void remove(Component component) {
		super.remove(component);
	}

    public void remove(int index) {
		super.remove(index);
	}

    public void removeAll() {
		// jiUtil.removeAll runs before the panel's own removeAll.
		jiUtil.removeAll(this, this.parentId);
		super.removeAll();
	}

    public void invalidate() {
		super.invalidate();
	}

    public void permitToolbarPaints() {
	}

    public final void cacheClearDown() {
		try {
			// Runs at most once per instance and never for a new window. The flag is set before
			// the call, so a failure is not retried.
			if (!this.isNewWindow() && !this.clearedCache) {
				this.clearedCache = true;
				this.document.cacheClearDown();
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

    public boolean isRTL()
    {
        return isSet(jiDocumentConfig.RTL_GUI);
    }

    /**
     * Lays out the document inside this panel; validatingComponents stops re-entry while
     * setControlBounds triggers further layout.
     */
    private void validateComponents()
    {
        if (!validatingComponents && validateComponentsEnabled)
        {
            try
            {
                validatingComponents = true;

                if (document == null || closing)
                    return;
                Dimension itsDim = getSize();
                Rectangle itsRect = new Rectangle(0, 0, itsDim.width, itsDim.height);

                // A panel with no area yet (width or height 0) is left alone; the finally block
                // still clears the guard.
                if (itsRect.width <= 0 || itsRect.height <= 0)
                    return;

                int left = 0;
                int right = 0;
                int top = 0;
                int bottom = 0;
                // the document overlaps the focus border by one pixel
                int overlap = 0;
                // With the focus border, a 2 pixel inset on each side less a 1 pixel overlap: for
                // a 100x80 panel the document gets x=1, y=1, 97x77.
                if (isSet(jiDocumentConfig.SHOW_FOCUS_BORDER))
                {
                    left = 2;
                    right = 2;
                    top = 2;
                    bottom = 2;
                    overlap = 1;
                }

                if (document != null)
                    setControlBounds(document, itsRect.x + left - overlap,
                                     itsRect.y + top - overlap, itsRect.width - left - right + overlap,
                                     itsRect.height - top - bottom + overlap);
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
            finally
            {
                validatingComponents = false;
            }
        }
    }

    public final boolean isProcessKeys()
    {
        return processKeys;
    }

    public final boolean isBlockButtonAccess()
    {
        return blockButtonAccess;
    }

    public final void setPrintJobName(String ajobName)
    {
        if (document != null)
            document.setPrintJobName(ajobName);
    }

    public final String getPrintJobName()
    {
        if (document != null)
            return document.getPrintJobName();
        else
            return null;
    }

    public Entitlement getLicense()
    {
        return lic;
    }

    public final boolean isLicenseOK()
    {
        return licensed;
    }

    public boolean isAppletBorder()
    {
        return appletBorder;
    }

    public final void setActiveColor(Color c)
    {
        if (c != null)
            jiUtil2.getStandardColors().setActive(c);
        // Reapplies the current background so this panel and the adjust tool pick up the change.
        setBackground(getBackground());
    }

    public final void setBackground(Color c)
    {
        // The shared standard colour table changes only for the main window and when system
        // colours are allowed; the component itself always takes the colour.
        if (c != null && !docIsNewWindow && allowSysColor)
            jiUtil2.getStandardColors().setBackground(c);
        super.setBackground(c);
        jiUtil2.setMyBackground(this, c);
        if (adjustTool != null)
            adjustTool.setBackground(c);
    }

    public final void setDisplaySelected(boolean v)
    {
        try
        {
            // Only an actual change toggles display selection and requests a view mode reset.
            if (document != null && document.isDisplaySelected() != v)
            {
                document.setDisplaySelected(v);

                doResetViewMode = true;
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void setThumbnailSize(Dimension s)
    {
        try
        {
            if (document != null)
            {
                // A null size means the 120x120 default; sizes with either side 10 or less are
                // ignored.
                if (s == null)
                    s = new Dimension(120, 120);
                if (s.width <= 10 || s.height <= 10)
                    return;
                document.setThumbnailSize(s);
                // Stored prefs are not written while jbInit is in progress, so initial setup does
                // not overwrite the user's saved size.
                if (getPrefs() != null && !jbInitInProgress)
                    getPrefs().setThumbsSize(s);
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void resetThumbnailSize()
    {
        try
        {
            Dimension s = getThumbnailSize();
            // Only sets the size when it differs from the 120x120 default, which avoids a needless
            // prefs write.
            if (s.width != 120 || s.height != 120)
                setThumbnailSize(new Dimension(120, 120));
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final Dimension getThumbnailSize()
    {
        try
        {
            if (document != null)
                return document.getThumbnailSize();
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
        return null;
    }

    public final void setThumbsText(boolean b)
    {
        try
        {
            if (document != null)
                document.setThumbsText(b);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final String getStartError()
    {
        return schemaResult;
    }

    public final boolean start(jiJavaScriptListener jsListener)
    {
        // Serialises start() and stop() on this instance; a second start() returns the first
        // call's outcome from startedOk instead of running the start sequence again.
        synchronized(startedFlag)
        {
            try
            {
                // Check if already started
                if (startedFlag.get() == true) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                        jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - already started - " + startedOk.get());
                    return startedOk.get();
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                    jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - first start call");

                boolean b = true;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                    jiLogManager.logText(parentId, docIsNewWindow + ": Document: start synchronizing");
                // LOCK is static, so starts and license loads of every instance in the process run
                // one at a time.
                synchronized(LOCK)
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                        jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - start step 1");
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                        jiLogManager.logText(parentId, docIsNewWindow + ": Document: start synchronized");
                    try
                    {
                        waitForPrevThread();

                        if (schemaResult == null)
                        {
                            jiNetCache nc = null;
                            try
                            {
                                nc = new jiNetCache(parentId);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            finally
                            {
                                if (nc != null)
                                    nc.releaseResources();
                            }

                        }

                        // A non-empty start error marks the document unlicensed and hidden; b
                        // stays false, so the GUI init steps are skipped and the panel is greyed
                        // instead.
                        if (schemaResult != null && schemaResult.length() > 0)
                        {
                            licensed = false;
                            // show problem
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                                jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - qto 3");
                            b = false;
                            if (getParent() != null)
                                setVisible(false);
                            if (!lic.isLicensed())
                            {
                                jiCacheFile.getCacheFile(parentId);
                                schemaResult = schemaResult + "\n" + jiUtil.wrapToLength(strRes(1371), 70);
                            }

                            if (jiCacheFile.blockLicMessage)
                            {
                                jiUtil.showAppletStatus(null, "");
                            }
                        }

                        if (lic != null)
                        {
                            jiUtil.setLicensedCompany(lic.getCompany());
                            jiUtil.setLoaded(b, parentId);

                            // exception tracing
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)
                                    || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_QUICK)
                                    || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE)
                                    || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT))
                            {
                                // special trace for helping logging
                                String msg = jiVersionText.getAppTitle(parentId) + " " + jiVersionUtils.getCodeVersionNoNull(parentId, CommonUtil.isServer());
                                jiLogManager.logText(parentId, msg);
                            }
                        }

                        if (!isNewWindow() && !CommonUtil.isServer())
                            toggleAnnotationMode(getBurnModeAtStartup());

                        // initGUI1 runs before initGUI2 and both run through invokeAndWait; an
                        // exception inside either runnable is only printed and leaves b true.
                        if (b)
                        {
                            cacheClearDown();
                            jiUtil2.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        initGUI1();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }, parentId);

                        }
                        else
                        {
                            // Grey background shown instead of the document when the start fails.
                            Color color = new Color(153, 153, 153);
                            setBackground(color);
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                            jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - qto 4");
                        b = false;
                    }
                    if (b)
                    {
                        jiUtil2.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    initGUI2();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, parentId);
                    }
                    else
                    {
                        // A failed start drops the error text, so getStartError() returns null
                        // afterwards.
                        schemaResult = null;
                        initialised = false;
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED))
                        jiLogManager.logText(parentId, docIsNewWindow + ": Document: start end synchronized");
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    {
                        jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - start done");
                    }
                }
                // Runs whether or not the start succeeded.
                if (document != null)
                    document.setAppStarted(true);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                    jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - qt 6 " + (b ? "t" : "f"));
                // startedOk is what later calls to start() report once startedFlag is set.
                startedOk.set(b);
                return b;
            }
            finally
            {
                // Set even when the start sequence threw, so a failed start is not retried until
                // stop(true) clears the flag under the same monitor.
                startedFlag.set(true);
            }
        }
    }

    protected void loadAndParseLicense(EntitlementImpl lic, String strUrl, boolean bReport)
    {
        synchronized(LOCK)
        {
            lic.initAndDownload(parentId, this, null, false);
            schemaResult = null;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - init l step 1");
            // A loading error takes precedence; the license is validated only when loading
            // reported no error.
            schemaResult = lic.getLoadingError();
            if (schemaResult == null)
                schemaResult = lic.validateLicense(parentId, null, bReport);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - init l step 2: " + schemaResult);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - init l step 3");
            // The global problem flag is raised only when the license reports itself licensed yet
            // still yields error text.
            if (lic.isLicensed() && schemaResult != null && schemaResult.length() > 0)
            {
                jiUtil.licenseProblem = true;
                jiLogManager.logText(parentId, docIsNewWindow + ": Start Error: " + schemaResult);
            }
        }
    }

    private void initGUI2()
    {
        setDocDocButtons(docButtonsAvailable, true);
        setCanPrintOriginalSizeVisible(false);
        setPrintOriginalSize(false);

        if (getPrefs() != null)
        {
            emptyClipboardOnClosePreference = getPrefs().getEmptyClipOnClose(true);
            // Persisted values are applied only to settings not already changed since
            // construction, so an earlier explicit call is not overwritten; 256 is the default
            // passed in when no value is stored.
            if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId))
            {
                if (!contrastChanged)
                    setDocContrast(getPrefs().getContrast(256));
                if (!brightnessChanged)
                    setDocBrightness(getPrefs().getBrightness(256));
                if (!luminanceChanged)
                    setDocLuminance(getPrefs().getLuminance(256));
            }
            else
            {
                // Without persistence the default transformation is reset to 256 for all three
                // settings.
                jiTransformation t = getDefaultTransformation();
                t.brightness = 256;
                t.contrast = 256;
                t.luminance = 256;
            }
        }

        // started becomes true only here, after a successful start, and is cleared again in
        // stop(true).
        started = true;
        appletStopped = false;
        appletStoppedFinally = false;

        rememberNoSave = false;

        if (!isAnnotateOK())
        {
            setAnnotateEditAllowed(false, false);
        }

        revalidateComponents();

        if (config.isSet(jiDocumentConfig.INITIAL_FOCUS))
            jiUtil2.requestFocus(this);
    }

    private void initGUI1() throws Exception
    {
        licensed = true;

        if (canPrintMono)
            setCanPrintMono(false);

        // completeInitialisation and the view buttons run once per instance, even across repeated
        // starts.
        if (!initialisationComplete)
        {
            if (document != null)
                document.completeInitialisation();

            initialisationComplete = true;
            setDocViewButtons(viewButtons);
        }
        document.showTrial();
    }

    public final boolean isStarted()
    {
        return started;
    }

    public void stop(boolean full)
    {
        if (!full)
        {
            jiDispatcher.shutDownDispatchers(parentId, false);
        }
        else
        {
            try
            {
                try
                {
                    try
                    {
                        // The nested try blocks let each stop step fail on its own while the
                        // annotation save in the finally below still runs.
                        if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                            jiLogManager.logText(parentId, docIsNewWindow + ": Stop1");

                        stopKeepAlive();

                        doUnselectOnKeyRelease = false;
                        try
                        {
                            // Releases a key lock that may still be held from a key press and
                            // clears the pressed state.
                            keyLock.unlock();
                            keyIsPressed = false;
                        }
                        catch (Exception e)
                        {
                            jiLogManager.handleException(parentId, e);
                        }

                        if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                            jiLogManager.logText(parentId, docIsNewWindow + ": Stop2");
                        started = false;
                        try
                        {
                            if (document != null)
                                document.setStopping(true);
                        }
                        catch (Exception e)
                        {
                            jiLogManager.handleException(parentId, e);
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                    }
                    finally
                    {
                        try
                        {
                            // A new window never saves annotations here; unless the user chose not
                            // to save, the main view saves when auto prompt or auto save is
                            // configured, then clears the changed flag either way.
                            if (!docIsNewWindow)
                            {
                                if ((isSet(jiDocumentConfig.ANNOTATION_AUTO_PROMPT) ||
                                     isSet(jiDocumentConfig.ANNOTATION_AUTO_SAVE)) &&
                                    !rememberNoSave)
                                    saveAnnotations();
                                setAnnotationsChanged(false);
                            }
                        }
                        catch (Exception e1)
                        {
                            jiLogManager.handleException(parentId, e1);
                        }
                    }
                    if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, docIsNewWindow + ": Stop3a");
                    destroy();
                    if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, docIsNewWindow + ": Stop4");
                    if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, docIsNewWindow + ": Stop5");
                    started = false;
                    if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                        jiLogManager.logText(parentId, docIsNewWindow + ": Stop5a");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            finally
            {
                // Runs even when the stop steps throw, so dispatchers are shut down and start()
                // can run its full sequence again.
                jiDispatcher.shutDownDispatchers(parentId);
                synchronized(startedFlag)
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                        jiLogManager.logText(parentId, docIsNewWindow + ": jiDoc - stop set");

                    startedFlag.set(false);
                }

                if (progressInformation != null)
                {
                    progressInformation = null;
                }
            }

            if (jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                jiLogManager.logText(parentId, docIsNewWindow + ": Stop6");
        }
    }

    public final void appletStoppedFinally()
    {
        appletStoppedFinally = true;
    }

    public final boolean isAppletStopped()
    {
        return appletStopped;
    }

    public final void appletStopped()
    {
        try
        {
            appletStopped = true;
            if (document != null)
                document.setAppletStopped(appletStopped);
            if (jiLogManager.showClose)
                jiLogManager.logText(parentId, docIsNewWindow + ": AppletStopped1");

            if (config.isSet(jiDocumentConfig.EMPTY_ON_CLOSE))
            {
                if (jiLogManager.showClose)
                    jiLogManager.logText(parentId, docIsNewWindow + ": AppletStopped1e");
                // Thumbnails are marked for clearing only when at most one instance exists, so
                // another open viewer keeps its thumbnails.
                if (numInstances <= 1)
                    setClearThumbnailsOnNextOpen(true);
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
        if (jiLogManager.showClose)
            jiLogManager.logText(parentId, docIsNewWindow + ": AppletStopped2");
    }

	
	//stop the applet - release all data
	private void destroy()
	{
		if (!stopped)
		{						
			try
			{ 
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy1");					
				}
					
				//set state
				stopped = true;
				appletClosing = true;
				stopping = true;
				hidingTransparencyButton = false;
				
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy2");					
				}
																
				try
				{
					try
					{
						if ((jiLogManager.showClose && controlsThread != null) || 
						    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
						{
						    jiLogManager.logText(parentId, 
						        docIsNewWindow+": Destroy2a");					
						}
						
						//wait for thread to finish
						while (controlsThread != null)
						{
							jiBaseUtil.sleep(10, 6, parentId);	
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(parentId, e);
					}
										
					if (jiLogManager.showClose || 
					    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
					{
					    jiLogManager.logText(parentId, 
					        docIsNewWindow+": Destroy2b");					
					}
					
					//release all bits and pieces
					releaseControls();
				}
				catch (Exception e)
				{
					jiLogManager.handleException(parentId, e);
				}
	
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy3");					
				}
									
				//clear network cache
				clearNetCache();
				 
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy4");					
				}
																			
				appletClosing = false;
			}
			catch (Exception e)
			{
	    		jiLogManager.handleException(parentId, e);
			}
			finally
			{
				// Resets the closing flags even when a step above threw, while stopped stays true.
				appletClosing = false;
    			stopping = false;
			}
		}
		
		if (jiLogManager.showClose || 
		    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		{
		    jiLogManager.logText(parentId, 
		        docIsNewWindow+": Destroy10");					
		}
	}

	
	//whether Excel hidden cells are supported
	private boolean isHiddenCellsSupport() 
	{
		if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT)) return true;
		return false;
	}

		
	//text on PDF
	private boolean isClipCopyTextArea()
	{
		// Area mode and line mode exclude each other, and both are false when PDF text extraction
		// is off.
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_PDF_TEXT_EXTRACTION) && 
			!jiDocumentConfig.isSet(parentId, jiDocumentConfig.TEXT_SELECTION_LINE_MODE);
	}

	
	//text on PDF
	private boolean isClipCopyTextLines()
	{
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_PDF_TEXT_EXTRACTION) && 
			jiDocumentConfig.isSet(parentId, jiDocumentConfig.TEXT_SELECTION_LINE_MODE);
	}

	
	//change annotation text stamp text
	public final boolean changeAnnotationStampText(
	    String newAnnotationText,      //new text
	    int itemToChangeId             //item to change
		)
	{
		boolean rc = false;
		
		if (documentMenus != null)
		{
			rc = documentMenus.changeAnnotationStampText(
			    newAnnotationText,itemToChangeId,
				jiDocumentMenusConfig.MENU_ANNSTAMP);
		}
		
		return rc;
	}

	
	//remove text stamps created by user
	public final void clearAnnotationStamps()
	{
		if (documentMenus != null)
		{
			documentMenus.clearAnnotationStamps(jiDocumentMenusConfig.MENU_ANNSTAMP);
		}
	}

	
	//remove an annotation stamp
	public final boolean removeAnnotationStamp(int index)
	{
		boolean rc = false;
		
		if (documentMenus != null)
		{
			rc = documentMenus.removeAnnotationStamp(index, jiDocumentMenusConfig.MENU_ANNSTAMP);
		}
		
		return rc;
	}

	
	//insert text stamp
	public boolean insertAnnotationStamp(
	    String stampText,          //stamp text
	    int page,                  //page we are on
	    String documentContentOption,    //document content option
	    String options,            //options
	    String defaultSubject,     //default subject
	    String status              //status
	    )
	{
		jiAnnotationItemDefaults itemDefaults = 
		    new jiAnnotationItemDefaults();
		
		// The defaults are applied first and the font size is set next, so that the decoded stamp
		// properties can override both. The decoded result replaces itemDefaults.
		itemDefaults.useDefaults();
		itemDefaults.fontHeight = jiFontUtilsBase.getDefaultTextStampFontSize();
		itemDefaults = jiAnnotationStampMenu.decodeAnnotationProperties(
		    parentId,
		    stampText, 
	        itemDefaults,
	        documentContentOption,
	        options,
	        defaultSubject,
	        status);
		return insertAnnotationStamp(stampText, page, itemDefaults);
	}

	
	//insert a stamp
	private final boolean insertAnnotationStamp(
	    String stampText,        //stamp text
	    int page,                       //page we are on
		jiAnnotationItemDefaults itemDefaults //defaults
		)
	{
		boolean result = false;
		
		// Without a menus handler, no stamp is inserted and false is returned. The other stamp
		// methods likewise return false, 0 or null in that case.
		if (documentMenus != null)
		{
			result = documentMenus.insertAnnotationStamp(
			    stampText, page, itemDefaults, jiDocumentMenusConfig.MENU_ANNSTAMP);
		}
		
		return result;
	}

    public final int addSignatureStamp(
	    String alias,
	    String reason,
	    jiAnnotationItemDefaults defaults)
	{
		int rc = 0;
		
		if (documentMenus != null)
		{
			rc = documentMenus.addSignatureStamp(
			    alias, reason, 
			    defaults, getOriginalDocument(), jiDocumentMenusConfig.MENU_ANNSTAMP);
		}
		
		return rc;
	}

	
				
	//set default stamps
	public void setDefaultStampMenus()
	{	
		if (documentMenus != null)
		{
			documentMenus.setDefaultStampMenus(this);
		}
	}

	
	//get custom annotation stamps
	private Vector getCustomAnnotRedactStamps()
	{
		if (documentMenus != null)
		{
		    return documentMenus.getCustomAnnotStamps(jiDocumentMenusConfig.MENU_ANNSTAMPREDACT);
		}
		
		return null;
	}

		
	/**
	 * enabled or not
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

    @Override
	public boolean isEnabled()
	{
		return enabled;
	}

    public final void setPrintAcceleratorMessages(boolean on) {}

		
	
	//whether print dialog is visible
	public final boolean isPrintDialog()
	{
		return isSet(jiDocumentConfig.PRINT_DIALOG);
	}

    public final void makeThumbnailVisible(int thumbIndex)
	{
		// Exceptions are logged and not passed to the caller.
		try
		{
			if (document != null) document.makeThumbnailVisible(thumbIndex);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

	
	
	/**
	 * set save all options
	 */
	public void setSaveAllOptions(boolean saveAllOptions)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}

		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}

	
	//set whether attachments can be saved
	public void setSaveAttachmentsAvailable(boolean saveAttachmentsAvailable)
	{
		this.saveAttachmentsAvailable = saveAttachmentsAvailable;
		isSaveAttachmentsAvailable();
	}

	
	/**
	 * set flip options
	 */
	public void setFlipOptions(boolean flip)
	{
	    boolean doRevalidateComponents = false;
	    
		// buttonsWorking acts as a re-entry guard. Only the outermost call, made while a document
		// is open, revalidates the components, and calls nested inside it skip that step.
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		flipAvailable = flip;
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}

	
	//whether flip is available
	public boolean isFlipOptions()
	{
		return flipAvailable;
	}

			
	/**
	 * set info options
	 */
	public void setInfoOptions(boolean info)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		infoAvailable = info;
		
		// Disabling writes false into the SHOW_INFO setting for this parentId. Enabling does not
		// write it back.
		if (infoAvailable)
		{
			jiConfig.isSet(jiConfig.SHOW_INFO, parentId);
		}
		else
		{
			jiConfig.init(jiDocumentConfig.SHOW_INFO, false, parentId);
		}
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}

	
	//whether info is available
	public boolean isInfoOptions()
	{
		return infoAvailable;
	}

	
	//whether Clips panel available
	public final boolean isClipLibraryOptions()
	{
		return isClipOptions() && isClipLibraryAvailable();
	}

	
	//whether Clips panel available
	public final boolean isClipOptions()
	{
		return isSet(jiDocumentConfig.CLIP_OPTIONS);
	}

	//set controls visibility by pixel count
	public void setAdjustControlsVisible(jiAdjustControlsVisible[] controlsVisible)
	{
		try
		{
			// Copies each entry into the existing array, which must already be at least as long as
			// the input. On an exception the entries already copied stay in place and the error is
			// only logged.
			for (int i = 0; i < controlsVisible.length; i++)
			{
				this.adjustControlsVisible[i] = new jiAdjustControlsVisible(controlsVisible[i]);
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

	
	//set controls visibility by pixel count
	public void setAdjustControlsVisible(
	        int pixels,                //selection pixels count
			boolean brightness,        //brightness visible
			boolean contrast,          //contrast visible
			boolean luminance)         //luminance visible
	{
		if (adjustControlsVisible != null)
		{
			int index = 0;
			
			// Buckets the pixel count into one of four entries, for example 6 pixels goes to index
			// 2 and anything above 8 goes to index 3. The array must therefore hold at least four
			// entries.
			if (pixels <= 1) index = 0;
			else if (pixels <= 4) index = 1;
			else if (pixels <= 8) index = 2;
			else index = 3;
			
			adjustControlsVisible[index].brightness = brightness;
			adjustControlsVisible[index].contrast = contrast;
			adjustControlsVisible[index].luminance = luminance;
		}
	}

	
	//get controls visibility for pixel count
	private final jiAdjustControlsVisible getAdjustControlsVisible(int pixels)
	{
		jiAdjustControlsVisible rc = 
			new jiAdjustControlsVisible(32, true, true, true);
		
		if (adjustControlsVisible != null)
		{
			for (int i = 0; i < adjustControlsVisible.length; i++)
			{
				if (pixels <= adjustControlsVisible[i].pixelLimit)
				{
					return adjustControlsVisible[i];
				}
			}
		}
		else return rc;
		
		return rc;
	}

	
	/**
	 * set adjust options
	 */
	public void setAdjustOptions(boolean adjust)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		adjustAvailable = adjust;
		
		// Disabling hides the adjust controls at once. Enabling shows them only after
		// initialisation.
		if (!adjustAvailable) 
		{
			adjustVisible = false;
			setAdjustVisible(false);
		}
		else if (initialised) 
		{
			adjustVisible = true;
			setAdjustVisible(true);
		}
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}

	
	/**
	 * whether its pro version
	 */
	public final boolean isPro()
	{
		return jiUtil2.isPro(parentId);
	}

	
	//whether adjust is available
	public boolean isAdjustOptions()
	{
		return adjustAvailable;
	}

	
	/**
	 * set magnifier options
	 */
	public void setMagOptions(boolean mag)
	{
		boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		magAvailable = mag;
		setupMagKeys();
		
		if (doRevalidateComponents)
		{
			buttonsWorking = false; 
			revalidateComponents();
		}
	}

	
	//set up mag keys
	private void setupMagKeys()
	{
		// Needs documentMenus to be set. The shortcuts are rebuilt on each call from its key
		// decoder and the current config.
		magKeys = new jiMagnifierKeyShortcutsConfig(
		    documentMenus.getKeyDecoder(), config);	
	}

	
	//determine toolId for key pressed
	public String getMagnifierToolIdForKey(int modifiers, int key)
	{
		// Returns null until setupMagKeys has run.
		if (magKeys != null)
		{
			return magKeys.getToolIdForKey(this, modifiers, key);
		}
				
	    return null;	
	}

	
	//whether magnifier is available
	public boolean isMagOptions()
	{
		return magAvailable;
	}

	
	/**
	 * set 100% zoom option
	 */
	public void setZoom100Options(boolean zoom100)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		zoom100Available = zoom100;
		setZoom100ButtonsVisible(zoom100Available);	
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}	
	}

	
	//make 100% buttons visible
	public void setZoom100ButtonsVisible(boolean visible)
	{
		
	}

	
	//whether 100% zoom is available
	public boolean isZoom100Options()
	{	
		return zoom100Available;
	}

	
	/**
	 * pass a hyperlink
	 */
	public final void setHyperLink(URL hyperLink, AppletContext ac, boolean doubleClick)
	{
		// Stores the caller's URL reference without copying it.
		appletContext = ac;
		hyperLinkDoubleClick = doubleClick;				
		hyperLinkURL = hyperLink;
	}

	
	/**
	 * pass hyperlinks
	 */
	public final void setHyperLinks(URL[] hyperLinks, AppletContext ac, boolean doubleClick)
	{
		appletContext = ac;
		hyperLinkDoubleClick = doubleClick;				
		// Copies the elements into a new array, so later changes to the caller's array do not
		// affect the stored links. A null array throws here.
		this.hyperLinks = new URL[hyperLinks.length];
		for (int i = 0; i < hyperLinks.length; i++)
		{
			this.hyperLinks[i] = hyperLinks[i];
		}
	}

		
	/**
	 * remove a javascript listener
	 */
	public final void removeJSListener(jiJavaScriptListener listener)
	{
		// Safe to call before any listener has been added.
		if (jsListeners != null && jsListeners.contains(listener))
		{
			jsListeners.remove(listener);
		}
	}

	
	/**
	 * pass an event listener
	 */
	public final void addJSListener(jiJavaScriptListener listener)
	{
		// The listener list is created on first use, and a listener already in it is not added
		// again.
		if (jsListeners == null)
		{
			jsListeners = new ArrayList<jiJavaScriptListener>();
		}
		
		if (!jsListeners.contains(listener))
		{
			jsListeners.add(listener);	
		}
	}

    public final String fireJSEvent(
	    Object source, 
	    int id, 
	    String message, 
	    int page, 
	    int pageCount, 
	    int startX, 
	    int startY)
	{
		return fireJSEvent(source, id,  
		    message, page, pageCount, startX, startY, null, null);
	}

	
	
	//fire a javascript event
	public final String fireJSEvent(Object source, int id, 
	    String message, int page, int pageCount, int startX, 
	    int startY, String customServerResponse, 
	    JavaScriptEventCallback callback)
	{
		// The resolution stays -1 when the page has no image header.
		double xResolution = -1.0;
		double yResolution = -1.0;
		jiImageHeaderInterface imh = getImageHeader(page, false);
		
		if (imh != null)
		{
			xResolution = imh.getXResolution();
			yResolution = imh.getYResolution();
		}
		
		switch (id)
		{
			//events whose message is passed unchanged
			case 11:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28:
			case 29:
			case 51:
			case 59:
			case 60:
			case 65:
			case 66:
			case 67:
			case 72:
			case 73:
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution),
	    		    startX, startY, false);
			//events that may carry a custom server response
			case 48:
			case 52:
				jiJavaScriptEvent event = new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution);
				if (customServerResponse != null)
				{
					event.addParameter("customServerResponse", customServerResponse);
				}
	    		return fireJSEvent(event, startX, startY, false);
			// Cases 69 to 71 read the drag rectangle from document, so document must not be null.
			// Case 69 sends a size of 0 by 0 with the origin only.
			case 69:
				message = message + ": page "+page+ " of "+pageCount;
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution, 0, 0,
	    		    document.getDragRectangleOrigin()), startX, startY, false);	
			case 70:
				message = message + ": page "+page+ " of "+pageCount;
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution, 
	    		    document.getDragRectangle().width, 
	    		    document.getDragRectangle().height,
	    		    document.getDragRectangleOrigin()), startX, startY, false);	
			case 71:
				message = message + ": page "+page+ " of "+pageCount;
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution, 
	    		    document.getDragRectangle().width, 
	    		    document.getDragRectangle().height,
	    		    document.getDragRectangleOrigin(),
	    		    document.getDragRectangleEndStatus()), startX, startY, false);	
			// Only this branch appends the page text and attaches the callback. For example,
			// message "x" on page 2 of 5 becomes "x: page 2 of 5". The other branches drop the
			// callback.
			default:
			    jiJavaScriptEvent jsEvent = new jiJavaScriptEvent(source, id, page, 
		            message + ": page "+page+ " of "+pageCount, jiUtil.getCurrentKey(), 
		            xResolution, yResolution);
				jsEvent.setCallback(callback);
				return fireJSEvent(jsEvent, startX, startY, false);
		}
	}

    private boolean isVetoJSEvent(Object source, int id, int jsEventId)
	{
		boolean isVeto = false;
		
		//veto if annotations have not been saved
		switch (id)
		{
			case 24:
			case 33:			
				isVeto = isAnnotationsChanged();
				break;
			case 30:	
			case 32:
				isVeto = annotationUpdatedEventAlreadyFired;
				break;
		}
				
		return isVeto;
	}

	
	
	//fire a javascript event
	public final String fireJSEvent_JSON(Object source, 
	    int id, 
	    String message, 
	    int page, 
	    int pageCount, 
	    int startX, 
	    int startY,
	    List<jiNameValue> parameters,
	    JavaScriptEventCallback callback)
	{
		double xResolution = -1.0;
		double yResolution = -1.0;
		jiImageHeaderInterface imh = getImageHeader(page, false);
		
		if (imh != null)
		{
			xResolution = imh.getXResolution();
			yResolution = imh.getYResolution();
		}
		
		jiJavaScriptEvent event = new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution);
		event.setCallback(callback);
		// Parameters are added in list order, and a null list adds none.
		if (parameters != null)
		{
		    for (jiNameValue nv : parameters)
		    {
		        event.addParameter(nv.getName(), nv.getValue());
		    }
		}
		return fireJSEvent(event, startX, startY, false);		
	}

		//process keys
	
	//set whether keys are processed
	public final void setProcessKeys(boolean processKeys)
	{
		this.processKeys = processKeys;
	}

	
	//whether to send mouse move events - default is false
	public void setTrackMouseMove(boolean trackMouseMove)
	{
		this.trackMouseMove = trackMouseMove;
	}

    protected final String fireJSEvent(jiJavaScriptEvent event, 
	    int startX, int startY, boolean vetoOnly)
	{
		if (jsEventsEnabled)
		{
			try
			{
				//mouse move events only when tracked
				if (event.getId() == 68 && !trackMouseMove) return null;
					 
				boolean fireEvent = true;
				boolean prefetch = false;
									
				//open event is fired once per allowance
				if (event.getId() == 5)
				{
					if (allowFireOpen)
					{
						allowFireOpen = false;	
					}
					else return null;
				}

				if (event.getId() == 9) 
				{
					prefetch = true;
				}
				
				//events positioned on the image or thumbnails
				if (event.getId() == 7
					|| event.getId() == 8
					|| event.getId() == 68
					|| event.getId() == 14
					|| event.getId() == 15
					|| event.getId() == 69
					|| event.getId() == 70
					|| event.getId() == 71)
				{
					try
					{
						// Positioned events are dropped when no document is open, unless only a
						// veto check is wanted.
						if (!isDocumentOpen() && !vetoOnly)
						{
							fireEvent = false;
						}
						else
						{
							String sourceId = event.getSourceId();
							
							if (sourceId != null)
							{
								sourceId = sourceId.toLowerCase(Locale.ENGLISH);
							
								if (sourceId.toLowerCase(Locale.ENGLISH).equals("image"))
								{
									try
									{
										Point p = document.getImagePoint(startX, startY);
										// Takes the larger of the rendered size and the image
										// size. For example, with a render width of 800 and an
										// image width of 1200, x values up to 1200 pass. The
										// bounds include the edge, so p.x equal to maxWidth still
										// fires.
										int maxHeight = Math.max(document.getImageRenderHeight(), getImageHeight());
										int maxWidth = Math.max(document.getImageRenderWidth(), getImageWidth());
										
										if (p.x < 0) fireEvent = false;
										else if (p.x > maxWidth)  fireEvent = false;
										
										if (p.y < 0) fireEvent = false;
										else if (p.y > maxHeight)  fireEvent = false;
										
										if (fireEvent)
										{
											event.setPoint(p);
											event.setZoom(getZoom());
											event.setRotation(getRotation());
									
											event.setFilename(getCurrentPageObject());
										}
									}
									catch (Exception e)
									{
										jiLogManager.handleException(parentId, e);
									}
								}
								else if (sourceId.toLowerCase().equals("thumbs"))
								{
								    event.setPoint(document.getImagePoint(startX, startY));
									event.setZoom(getZoom());
									event.setRotation(getRotation());
									
									event.setFilename(getCurrentPageObject());							
								}
							}
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(parentId, e);
					}
				}
				
				String vetoInfoReason = null;
				if (fireEvent) 
				{
					vetoInfoReason = fireJSEvent(event);
				}
				
				// The prefetch runs after the event has fired, whatever string it returned, and
				// lastPage records that page.
				if (prefetch)
				{
					performPrefetch(event.getPage(), false);	
					lastPage = event.getPage();
				}
				
				// Holds the veto or info string from the listeners, or null when the event was
				// suppressed.
				return vetoInfoReason;
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
				return null;
			}
		}
		else return null;
	}

    class jiPerformAction implements Runnable {
		String cmd;
		int modifiers;
		Point point;
		ActionEvent evt;

		public jiPerformAction(String cmd, int modifiers, Point point,
				ActionEvent evt) {
			this.cmd = cmd;
			this.modifiers = modifiers;
			this.point = point;
			this.evt = evt;
		}

		@Override
		public void run() {
			try {
				performActionNow(cmd, modifiers, point, evt);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cmd = null;
				point = null;
				evt = null;
			}

		}

	}

    @Override
	public final void dispatchEvent(jiDispatchEvent evt) {
		Object obj = evt.getObject();
		if (obj instanceof jiStatusEvent) {
			processDocStatusEvent((jiStatusEvent) obj);
		} else if (obj instanceof jiDisplayEvent) {
			displayUpdateAction((jiDisplayEvent) obj);
		} else if (obj instanceof jiClipEvent) {
			clipUpdateAction((jiClipEvent) obj);
		} else if (obj instanceof jiJavaScriptEvent) {
			fireJSEventAction((jiJavaScriptEvent) obj);
		}
	}

    protected final String fireJSEventAction(jiJavaScriptEvent evt) {
		String retVal = "";
		try {
			// Listeners run in registration order, and once one consumes the event the rest are
			// skipped. Non-null results are concatenated, so two listeners returning "a" and "b"
			// give "ab". An exception stops the remaining listeners and returns what was gathered
			// so far.
			for (jiJavaScriptListener l : jsListeners) {
				if (!evt.isConsumed()) {
					String jsRetVal = l.javaScriptUpdate(evt);
					if (jsRetVal != null) {
						retVal = retVal + jsRetVal;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

    @Override
	public final String fireJSEvent(jiJavaScriptEvent evt) {
		String retVal = null;
		if (!jsEventsEnabled) {
			return retVal;
		}
		try {
			if (jsListeners != null) {
				boolean fireEvent = true;
				Object comp = evt.getSource();
				// Events whose source sits in another frame than this document are fired only when
				// the event reports isNW(); events from the same frame, from non-components or
				// with no frame found always pass.
				if (comp != null && comp instanceof Component) {
					Frame docFrame = jiAWTUtils.getFrame(this);
					Frame compFrame = jiAWTUtils.getFrame((Component) comp);
					if (compFrame != null && docFrame != null
							&& !docFrame.equals(compFrame)) {
						fireEvent = evt.isNW();
					}
				}
				if (fireEvent) {
					// fire this event Synchronously
					if (evt.isSynchronous()) {
						retVal = fireJSEventAction(evt);
					} else {
						if (jiUtil.isDispatchHandlerEnabled(this)
								&& eventDispatcher != null) {
							eventDispatcher.addToQueue(new jiDispatchEvent(
									this, evt, false));
						} else {
							retVal = fireJSEventAction(evt);
						}
					}
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		return retVal;
	}

    @Override
	public void fireJSEvent(String viewId, Object source, int type, String data,
			JavaScriptEventHandlerCallback callback) {
		// The view id is not used, and the remaining numeric event fields are zero.
		jiJavaScriptEvent evt = new jiJavaScriptEvent(source, type, 0, data, 0);
		evt.setCallback(callback);
		fireJSEvent(evt);
	}

    public final Object getCurrentPageObject() {
		try {
			// Reports "none" when there is no document or the lookup fails.
			if (document == null) {
				return "none";
			}
			return document.getCurrentPageObject();
		} catch (Exception ex) {
		}
		return "none";
	}

    public final String[] getPageObjects() {
		try {
			if (document == null) {
				return null;
			}
			return document.getPageObjects();
		} catch (Exception ex) {
		}
		return null;
	}

    @Override
	public final void addKeyListener(KeyListener kl) {
		try {
			if (keyListenersJava == null) {
				keyListenersJava = new ArrayList<KeyListener>();
			}
			// The list is created on first use, and a listener that is already registered is not
			// added twice.
			if (!keyListenersJava.contains(kl)) {
				keyListenersJava.add(kl);
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    @Override
	public final void removeKeyListener(KeyListener kl) {
		try {
			if (keyListenersJava != null) {
				keyListenersJava.remove(kl);
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    protected final void fireKeyPressed(KeyEvent evt) {
		// Key events reach listeners only after the document has started.
		if (started && keyListenersJava != null) {
			for (KeyListener kl : keyListenersJava) {
				kl.keyPressed(evt);
			}
		}
	}

    protected final void fireKeyReleased(KeyEvent evt) {
		if (started && keyListenersJava != null) {
			for (KeyListener kl : keyListenersJava) {
				kl.keyReleased(evt);
			}
		}
	}

    protected final void fireKeyTyped(KeyEvent evt) {
		if (started && keyListenersJava != null) {
			for (KeyListener kl : keyListenersJava) {
				kl.keyTyped(evt);
			}
		}
	}

    public boolean isToolbarItemEnabled(int id, String toolbar) {
		return false;
	}

    public boolean[] getSelection() {
		return selectedPages;
	}

    public void clearSelection() {
		clearSelection(true);
	}

    public void clearSelection(boolean fireJS) {
		try {
			if (selectedPages != null) {
				checkSelectedPagesArray();
				for (int i = 0; i < selectedPages.length; i++) {
					selectedPages[i] = false;
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		// Kept separate so the count and the document are still cleared if resetting the flags
		// fails.
		try {
			numSelected = 0;
			document.clearSelection();
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    public void setPageSelections(boolean[] pages) {
		try {
			if (pages != null) {
				numSelected = 0;
				checkSelectedPagesArray();
				// A pages array longer than the page count throws here, which is logged, and the
				// document is not updated.
				for (int i = 0; i < pages.length; i++) {
					if (pages[i]) {
						numSelected++;
					}
					selectedPages[i] = pages[i];
				}
				document.selectPages(selectedPages);
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    public void setPageSelected(int pageNum, boolean select) {
		selectPage(pageNum, true, false, select);
	}

    public boolean getPageSelected(int pageNum) {
		boolean sel = false;
		try {
			// Page numbers are 1-based, so page 1 is index 0. An out-of-range page is logged and
			// reads as unselected.
			sel = selectedPages[pageNum - 1];
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		return sel;
	}

    public void selectPage(int pageNum) {
		selectPage(pageNum, true);
	}

    public void selectToPage(int toPageNum, boolean fReplace,
			boolean fSelectDone, boolean fExtendSelect) {
		try {
			int fromPageNum = document.getSelectPageFocus();
			int startPageNum = 0;
			int endPageNum = 0;
			// Extending a selection anchors on the last focused page, not on the document's
			// current focus.
			if (fExtendSelect) {
				fromPageNum = this.previousFocusPage;
			}
			startPageNum = Math.max(fromPageNum, 1);
			document.selectPageFocus(toPageNum);
			boolean fPageSelection = true;
			checkSelectedPagesArray();
			// Shift-selecting towards a page that is already selected deselects the whole range
			// instead.
			if (selectedPages[toPageNum - 1]) {
				fPageSelection = false;
			}
			// Orders the bounds so the loop runs upward, whichever side of the anchor the target
			// page lies on.
			if (startPageNum > toPageNum) {
				endPageNum = startPageNum;
				startPageNum = toPageNum;
			} else {
				endPageNum = toPageNum;
			}
			selectPages(startPageNum, endPageNum, fReplace, fPageSelection);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    public void invertSelections(boolean fReplace) {
		try {
			numSelected = 0;
			checkSelectedPagesArray();
			int startPageNum = 1;
			int endPageNum = getNumPages();

			for (int i = startPageNum - 1; i < endPageNum; i++) {
				selectedPages[i] = !selectedPages[i];

				if (selectedPages[i]) {
					numSelected++;
				} else {
					numSelected--;
				}

				if (selectedPages[i]) {
					fireJSEvent(this, 12,
							"select page", i + 1, getNumPages(), 0, 0);
				} else {
					fireJSEvent(this, 13,
							"unselect page", i + 1, getNumPages(), 0, 0);
				}
			}

			document.selectPages(selectedPages);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    private void selectPages(int startPageNum, int endPageNum, boolean fReplace,
			boolean fPageSelection) {
		try {
			numSelected = 0;
			checkSelectedPagesArray();
			for (int i = startPageNum; i <= endPageNum; i++) {
				selectedPages[i - 1] = fPageSelection;

				if (selectedPages[i - 1]) {
					numSelected++;
				} else {
					numSelected--;
				}

				if (selectedPages[i - 1]) {
					fireJSEvent(this, 12,
							"select page", i, getNumPages(), 0, 0);
				} else {
					fireJSEvent(this, 13,
							"unselect page", i, getNumPages(), 0, 0);
				}
			}

			// The anchor becomes the upper bound of the range, not necessarily the page that was
			// clicked.
			this.previousFocusPage = endPageNum;
			document.selectPages(selectedPages);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * Resizes the flags to the current page count, keeping existing flags: 3 flags with 5 pages
	 * gives 2 new false entries, and 5 flags with 3 pages drops the last two. While selectedPages
	 * is null it stays null.
	 */
	private final void checkSelectedPagesArray() {
		try {
			if (selectedPages != null) {
				synchronized (selectedPages) {
					int numPages = getNumPages();
					if (numPages != selectedPages.length) {
						selectedPages = Arrays.copyOf(selectedPages, numPages);
					}
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    protected void selectPage(int pageNum, boolean showPage) {
		selectPage(pageNum, showPage, true, false);
	}

    protected void selectPage(int pageNum, boolean showPage, boolean fToggle,
			boolean select) {
		try {
			checkSelectedPagesArray();

			if (fToggle) {
				selectedPages[pageNum - 1] = !selectedPages[pageNum - 1];
				if (selectedPages[pageNum - 1]) {
					fireJSEvent(this, 12,
							"select page", pageNum, getNumPages(), 0, 0);
				} else {
					fireJSEvent(this, 13,
							"unselect page", pageNum, getNumPages(), 0, 0);
				}

				if (selectedPages[pageNum - 1]) {
					numSelected++;
				} else {
					numSelected--;
				}
			} else {

				// Without toggling, select events fire and the count changes only when the page's
				// state actually changes.
				boolean pageAlreadySelected = selectedPages[pageNum - 1];
				selectedPages[pageNum - 1] = select;
				if (pageAlreadySelected != selectedPages[pageNum - 1]) {
					if (selectedPages[pageNum - 1]) {
						fireJSEvent(this, 12,
								"select page", pageNum, getNumPages(), 0, 0);
					} else {
						fireJSEvent(this, 13,
								"unselect page", pageNum, getNumPages(), 0, 0);
					}

					if (selectedPages[pageNum - 1]) {
						numSelected++;
					} else {
						numSelected--;
					}
				}
			}

			this.previousFocusPage = pageNum;
			document.selectPageFocus(pageNum);
			document.selectPage(pageNum, selectedPages[pageNum - 1]);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    private final boolean isDocumentContainer(jiDocument c) {
		boolean isContainer = false;
		try {
			if (c != null) {
				String thisDocId = jiDocHandler.getDocAddressAsString(
						getCurrentDoc(), parentId);
				String docId = jiDocHandler.getDocAddressAsString(c.getCurrentDoc(),
						parentId);
				// True only when c is an attachment, this document is not, and both resolve to the
				// same document address.
				if (thisDocId != null && docId != null
						&& c.isAttachmentDocument()) {
					isContainer = isAttachmentDocument() ? false : docId
							.equals(thisDocId);
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

		return isContainer;
	}

    public void selectPage() {
		selectPage(getPage());
	}

    public boolean isSelectPage(int pageNum) {
		boolean pageSelected = false;
		try {
			checkSelectedPagesArray();
			pageSelected = selectedPages[pageNum - 1];
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		return pageSelected;
	}

    @Override
	public void itemStateChanged(ItemEvent e) {
	}

    @Override
	public void actionPerformed(ActionEvent evt) {
		try {
			// Any action clears the pressed-button state before the command runs.
			buttonPressed = false;
			performAction(evt.getActionCommand(), evt.getModifiers(),
					getSourcePoint(evt.getSource(), this), evt);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

    private final Point getSourcePoint(Object evtSource, Component parent) {
		try {
			if (evtSource instanceof Component) {
				Component source = (Component) evtSource;
				Point p = source.getLocation();
				if (parent != null) {

					// Converts the source's location from its parent's coordinates into this
					// panel, then moves up by half the source height. A point at y 40 with height
					// 20 gives y 30.
					Point pointOut = SwingUtilities.convertPoint(source
							.getParent(), p, parent);
					return new Point(pointOut.x, pointOut.y
							- (source.getSize().height / 2));
				} else {
					return new Point(p.x, p.y + (source.getSize().height / 2));
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		// Used when the source is not a component or the conversion fails.
		return new Point(0, 0);
	}

    final void performAction(String cmd, int modifiers, Point point,
			ActionEvent evt) {
		// The action is deferred through invokeNoFlicker rather than run on the caller's stack.
		jiUtil2.invokeNoFlicker(new jiPerformAction(cmd, modifiers, point,
				evt), parentId);
	}

    public final void performActionNow(String cmd, int modifiers, Point point,
			ActionEvent evt) {
		// The modifiers are recorded even when the action is then ignored.
		this.lastKeyModifier = modifiers;
		if (!started) {
			return;
		}
		if (cmd == null) {
			return;
		}
		// The panel stays disabled while the command runs. It is re-enabled afterwards even if the
		// command throws an Exception.
		setEnabled(false);
		try {
			// Commands are matched in lower case, so "Print" and "print" are the same command.
			performActionNowInternal(cmd.toLowerCase(), modifiers, point, evt);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		setEnabled(true);
	}

    private void toggleAnnotationMode(EditMode mode) {
		// Leaving REDACT for a different mode switches directly, without consulting the
		// unsaved-annotation setting.
		if (!(burnMode == mode) && burnMode == EditMode.REDACT) {
			toggleEditMode(mode, false, false);
		} else {
			int deleteAnnotaions = -1;
			if (burnMode == EditMode.REDACT) {
				deleteAnnotaions = getClosedListIndex(jiDocumentConfig.BURNMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR);
			} else {
				deleteAnnotaions = getClosedListIndex(jiDocumentConfig.SAVEMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR);
			}
			// Configured indexes 0 to 3 select the toggleEditMode flags. Any other value leaves
			// the mode unchanged.
			if (deleteAnnotaions == jiDocumentConfig.EditModeLeaveUnsavedBehavior.UNDO) {
				toggleEditMode(mode, false, true);
			} else if (deleteAnnotaions == jiDocumentConfig.EditModeLeaveUnsavedBehavior.KEEP) {
				toggleEditMode(mode, false, false);
			} else if (deleteAnnotaions == jiDocumentConfig.EditModeLeaveUnsavedBehavior.SAVE) {
				toggleEditMode(mode, true, false);
			} else if (deleteAnnotaions == jiDocumentConfig.EditModeLeaveUnsavedBehavior.PROMPTSAVE) {
				boolean fToggle = false;
				if (isAnnotationsChanged()) {
					fToggle = false;
				}
				toggleEditMode(mode, fToggle, false);
			}
		}
	}

    /**
     * Runs closeDocument(false) on a thread started by the "close" button, so closing does not
     * happen on the caller's thread.
     */
    class jiCloseDocumentThread implements Runnable {

        public jiCloseDocumentThread() {
        }

        public void run() {
            jiDocument.this.closeDocument(false);
        }
    }

    /**
     * An action event that carries the annotation defaults to use for the tool it starts.
     */
    private class AnnotationActionEvent extends ActionEvent {

        private final jiAnnotationItemDefaults annDefaults;

        private AnnotationActionEvent(Object source, int id, String command, final jiAnnotationItemDefaults annotDefaults) {
			super(source, id, command);
			this.annDefaults = annotDefaults;
		}

        private jiAnnotationItemDefaults getAnnotationDefaults() {
			return this.annDefaults;
		}
    }

    /**
     * Dispatches a toolbar or script button by its ID. clickCount is read as bit flags. Bits 4 and
     * 8 mean a right click, bit 2 means ctrl is down, and bits 1 or 2 switch zoom and transforms
     * to their alternate form. Some branches compare the whole value, as "print" does with 16 and
     * 19, so adding bits changes which of them fire. A null event is treated as a programmatic
     * call, with modifiers 0.
     */
    private final void performActionNowInternal(String jsButtonID, int clickCount, Point pt, ActionEvent e) throws Exception {

        int iModifiers = 0;
        if (e != null) {
            iModifiers = e.getModifiers();
        }

        jiAnnotationItemDefaults appDefaults
                = null;

        // Annotation defaults come only from an AnnotationActionEvent. For any other event, or
        // none, the annotation start methods receive null.
        if (e instanceof AnnotationActionEvent) {
            appDefaults = ((AnnotationActionEvent) e).getAnnotationDefaults();
        }

        // The text after "custom" is parsed to pick the custom command, so "custom3" asks the
        // toolbar config for command 3. Only a command that exists fires the script event, and the
        // panel is re-enabled afterwards.
        if (jsButtonID.startsWith("custom")) {
            //fire custom buttons event
            final String strServerImageName = jsButtonID.substring("custom".length());
            final int iValue = jiUtil.parseInt(strServerImageName, 0);
            final String strOp = documentToolbars.getCustomCommand(iValue);
            if (strOp != null) {
                fireJSEvent(this,
                        11,
                        strOp,
                        getPage(),
                        getNumPages(),
                        0, 0);

                setEnabled(true);
                return;
            }
        } else if (jsButtonID.equals("signaturepicker")) {
            fireJSEvent(this,
                    36,
                    "signature picker",
                    1, 1,
                    0, 0);
        } else if (jsButtonID.startsWith("annstampmenu")) {
        } else if (jsButtonID.startsWith("annotcustom")
                || jsButtonID.startsWith("annotredactcustom")) {
        } else if (jsButtonID.startsWith("depth")) {
            try {
                // The text after "depth" is the pixel depth, so "depth8" asks for 8. A non-numeric
                // suffix is ignored. Thumbnails, the rendered cache and both image sets are all
                // dropped before generate(), so no image rendered at the old depth is shown again.
                int iDepthIn = Integer.parseInt(jsButtonID.substring(5));
                if (getPDFPixelDepth() != iDepthIn) {
                    setPDFPixelDepth(iDepthIn);

                    document.clearThumbs(); //clear the thumbs cache, etc
                    document.clearRenderedCache();

                    document.flushThumbsDIBs();
                    document.flushFullpageDIBs();
                    document.generate();
                }
            } catch (NumberFormatException e2) {
                //do nothing
            }
        } else if (jsButtonID.startsWith("res") && !jsButtonID.startsWith("reset")) {
            boolean bResChange = false;
            try {
                int iResIn = Integer.parseInt(jsButtonID.substring(3));
                if (getPDFResolution() != iResIn) {
                    bResChange = true;
                    setPDFResolution(iResIn);
                }
            } catch (NumberFormatException e2) {
                //check for autolimit res setting
                if (jsButtonID.equals("resautolimit")) {
                    bResChange = true;
                    setAutoLimitPDFResolution(!isAutoLimitPDFResolution());
                }
            }
            if (bResChange) {
                document.flushFullpageDIBs();
                document.generate();
            }
        } else if (jsButtonID.equals("gridlines")) {
            if (isWorksheetDocument()) {
                setShowGridlines(!isShowGridlines());
                document.flushFullpageDIBs();
                document.generate();
            }
        } else if (jsButtonID.equals("hiddencells")) {
            if (isWorksheetDocument()) {
                setShowHiddenCells(!isShowHiddenCells());
                switchHiddenCellMode();
                document.flushFullpageDIBs();
                document.generate();
            }
        } else if (jsButtonID.equals("sheetviewmode")) {

            // The order matters. The current page and the worksheet filter are read before the
            // mode flips. The caches are cleared and the page count refreshed before the filter
            // maps the old page number into the new numbering. Mapping before refreshPageCount
            // would use the old layout. The cast assumes a worksheet document always has a
            // jiWorksheetFilter as its full-page filter.
            if (isWorksheetDocument()) {
                //remember the current page, so it may be adjusted once we switch the view mode
                final jiWorksheetFilter wsfFileFilter =
                        (jiWorksheetFilter) document.getFullPageFileFilter();
                final int iCurrentPage = getPage();
                final int newMode;
                {
                    final boolean bViewModeInit = isSheetViewMode();
                    final boolean bNewMode = !bViewModeInit;
                    setSheetViewMode(bNewMode);
                    newMode = bNewMode ? 1 : 0;
                }

                switchExcelViewMode(true, false);

                document.clearRenderedCache();
                document.flushThumbsDIBs();
                document.flushFullpageDIBs();

                refreshPageCount(true);

                //set current page
                final int iTargetPage;
                // Mode 0 maps the old position to the first page of its worksheet, and mode 1 maps
                // a page to its sheet, so the same content stays in view after the switch.
                if (newMode == 0) {
                    iTargetPage = wsfFileFilter.getFirstPageForWorksheet(iCurrentPage);
                } else {
                    iTargetPage = wsfFileFilter.getCurrentSheetForPage(iCurrentPage);
                }

                setPageInThread(iTargetPage, "performActionNowInternal");

                document.generate();
            }

        } else if (jsButtonID.startsWith("popres") || jsButtonID.startsWith("oires")) { //set/change resolution on the fly
            boolean bResChange = false;
            boolean bOffice = false;
            if (jsButtonID.startsWith("oires")) {
                bOffice = true;
            }
            try {
                int iResIn = 0;
                if (bOffice) {
                    iResIn = Integer.parseInt(jsButtonID.substring(5));
                } else {
                    iResIn = Integer.parseInt(jsButtonID.substring(6));
                }

                if (document != null && document.getFullPageFileFilter() != null) {
                    final jiFilter oFilter
                            = document.getFullPageFileFilter();
                    if (oFilter != null) {
                        int iResFromMenu = iResIn;
                        if (iResFromMenu < 50) {
                            iResFromMenu = 50;
                        }
                        if (oFilter.supportsResolutionChange() && oFilter.getResolution() != iResFromMenu) {
                            oFilter.setResolution(iResFromMenu);
                            bResChange = true;
                        }
                    }
                }
            } catch (NumberFormatException e3) {
                //check for autolimit res setting
                if (jsButtonID.equals("popresautolimit") || jsButtonID.equals("oiresautolimit")) {
                    if (document != null && document.getFullPageFileFilter() != null) {
                        final jiFilter oFilter
                                = document.getFullPageFileFilter();
                        if (oFilter != null) {
                            if (oFilter.supportsResolutionChange()) {
                                oFilter.setAutoLimitResolution(!oFilter.getAutoLimitResolution());
                                bResChange = true;
                            }
                        }
                    }
                }
            }

            if (bResChange) {
                document.flushFullpageDIBs();
                document.generate();
            }
        } else if (jsButtonID.equals("anndeletepage")) {

            // The immediate delete runs only when no confirmation is configured. The page number
            // limits it to the current page, and -1 at line 277 covers the whole document.
            if (!isSet(jiDocumentConfig.ANN_DELETE_ALL_PAGE_CONFIRM)) {
                deleteAllAnnotationsJavascript("ANY", getPage());
            }
        } else if (jsButtonID.equals("anndeletedocument")) {

            if (!isSet(jiDocumentConfig.ANN_DELETE_ALL_DOC_CONFIRM)) {
                deleteAllAnnotationsJavascript("ANY", -1);
            }
        } else if (jsButtonID.equals("toolpanel1")) {
            // The fold preference is written only once initialisation has finished and preferences
            // exist, so setting up the toolbars does not overwrite the saved state.
            if (getPrefs() != null && !jbInitInProgress) {
                getPrefs().setToolPanel1Fold(false);
            }
        } else if (jsButtonID.equals("toolpanel2")) {
            if (getPrefs() != null && !jbInitInProgress) {
                getPrefs().setToolPanel2Fold(false);
            }
        } else if (jsButtonID.equals("toolpanel3")) {
            if (getPrefs() != null && !jbInitInProgress) {
                getPrefs().setToolPanel3Fold(false);
            }
            // The annotation toolbar is shown whether or not the preference could be written.
            showAnnotationToolbar(true);
        } else if (jsButtonID.equals("enhanceauto")) {
            setEnhanceStateAndMode(true, 0);
        } else if (jsButtonID.equals("enhance1")) {
            setEnhanceStateAndMode(true, 1);
        } else if (jsButtonID.equals("enhance2")) {
            setEnhanceStateAndMode(true, 2);
        } else if (jsButtonID.equals("enhance3")) {
            setEnhanceStateAndMode(true, 3);
        } else if (jsButtonID.equals("enhance0")) { //no enhance
            setEnhanceStateAndMode(false, 0);
        } else if (jsButtonID.equals("enhance")) {
            // Cycles enhancement through modes 1, 2, 3 and then off. For example, with state 1 and
            // enhancement on, the next press gives mode 2. When enhancement is off, or the state
            // is outside 0–3, the press turns it on in mode 0.
            if (getEnhanceState() == 0 && isEnhance()) {
                setEnhanceStateAndMode(true, 1);
            } else if (getEnhanceState() == 1 && isEnhance()) {
                setEnhanceStateAndMode(true, 2);
            } else if (getEnhanceState() == 2 && isEnhance()) {
                setEnhanceStateAndMode(true, 3);
            } else if (getEnhanceState() == 3 && isEnhance()) {
                setEnhanceStateAndMode(false, 0);
            } else {
                setEnhanceStateAndMode(true, 0);
            }
        } else if (jsButtonID.equals("pageselect")) {
            selectPage();
        } else if (jsButtonID.equals("clearselect")) {
            clearSelection();
        } else if (jsButtonID.equals("nextd")) {
            fireJSEvent(
                    jiDocument.this,
                    16,
                    "next doc",
                    1, 1,
                    0, 0);

        } else if (jsButtonID.equals("prevd")) {
            fireJSEvent(
                    jiDocument.this,
                    17,
                    "prev doc",
                    1, 1,
                    0, 0);
        } else if (jsButtonID.equals("firstd")) {
            fireJSEvent(
                    jiDocument.this,
                    18,
                    "first doc",
                    1, 1,
                    0, 0);
        } else if (jsButtonID.equals("lastd")) {
            fireJSEvent(
                    jiDocument.this,
                    19,
                    "last doc",
                    1, 1,
                    0, 0);
        } else if (jsButtonID.equals("acmshow")) {
            showACMStatus();
        } else if (jsButtonID.equals("acmclearres")) {
            // The document is closed before the resource cache is cleared. "acmclearall" uses the
            // same order and clears the document cache in between.
            closeDocument(true);

            clearResourceCache(true);

        } else if (jsButtonID.equals("acmcleardoc")) {
            clearDocumentCache(true);
        } else if (jsButtonID.equals("acmclearmod")) {
        } else if (jsButtonID.equals("acmclearall")) {
            closeDocument(true);
            clearDocumentCache(false);
            clearResourceCache(false);
        } else if (jsButtonID.equals("help")) {
            showHelp();
        } else if (jsButtonID.equals("helpurl")) {
            showHelp();
        } else if (jsButtonID.equals("casesensitive")) {
            // The field and the saved preference are toggled together so the next search and the
            // next session agree. "wholeword" and "multiple" follow the same pattern.
            searchOptionsCaseSensitivity = !searchOptionsCaseSensitivity;
            getPrefs().setSearchOptionCaseSensitive(searchOptionsCaseSensitivity);
        } else if (jsButtonID.equals("wholeword")) {
            searchOptionsWholeWord = !searchOptionsWholeWord;
            getPrefs().setSearchOptionWholeWord(searchOptionsWholeWord);
        } else if (jsButtonID.equals("multiple")) {
            searchOptionsMultiple = !searchOptionsMultiple;
            getPrefs().setSearchOptionMultiple(searchOptionsMultiple);
        } else if (jsButtonID.equals("close")) {
            // With right-button-on-buttons configured, a right click on close drives auto-paging
            // instead of closing. It stops paging if running, starts it if pages remain, and on
            // the last page restores CLEAR_ON_PAGECHANGE from oldClearOnPage.
            boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            if (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                try {
                    if (isAutoPaging()) {
                        stopAutoPaging();
                    } else if (getPage() < getNumPages()) {
                        startAutoPaging();
                    } else //we can restore the CLEAR_ON_PAGECHANGE property if not busy
                    {
                        jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, oldClearOnPage, parentId);
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId,ex);
                }
            } else {
                //send close
                jiCloseDocumentThread cdt = new jiCloseDocumentThread();
                jiThreadFactory.createAndStart(parentId, cdt);
            }
        } else if (jsButtonID.equals("savedocument") || jsButtonID.equals("save") || jsButtonID.equals("savepage") || jsButtonID.equals("saveselected") || jsButtonID.equals("exit")) {

            return;
        } else if (jsButtonID.equals("clipcopy")) {
            copyToClipboard();
        } else if (jsButtonID.equals("clipcopyarea")) {
            copyAreaToClipboard();
        } else if (jsButtonID.equals("clipcopytextarea")) {
            copyTextAreaToClipboard();
        } else if (jsButtonID.equals("clipcopytextlines")) {
            copyTextLinesToClipboard();
        } else if (jsButtonID.equals("clipempty")) {
            setEmptyClipboardOnClosePreference(!isEmptyClipboardOnClosePreference());
        } else if (jsButtonID.equals("print")) {
            // userAction is set before any print path runs. clickCount 19 always prints the
            // visible area. Otherwise printing happens only for a null event or a clickCount of
            // exactly 16, so any other value does nothing.
            userAction = true;
            if (clickCount == 19) {
                printVisible();
            } else if (isMultiPage()) {
                if (defaultPrintDoc) {
                    if (clickCount == 16 || e == null) {
                        // Selected pages are printed only when there is a selection, the button
                        // was pressed and the configuration allows it. Otherwise the whole
                        // document is printed.
                        if (numSelected > 0 && buttonPressed && isSet(jiDocumentConfig.PRINT_SELECTED_ALLOWED)) {
                            printSelected();
                        } else {
                            printDocDocument();
                        }
                    }
                } else {
                    if (e == null
                            || ((clickCount & 1) <= 0
                            && clickCount == 16)) {
                        printPage();
                    }
                }
            } else {
                if (clickCount == 16 || e == null) {
                    printPage();
                }
            }
        } else if (jsButtonID.equals("printpage")) {
            userAction = true;
            printPage();
        } else if (jsButtonID.equals("printdocument")) {
            userAction = true;
            printDocDocument();
        } else if (jsButtonID.equals("printvisible")) {
            userAction = true;
            printVisible();
        } else if (jsButtonID.equals("printtransformed")) {
            userAction = true;
            printTransformed();
        } else if (jsButtonID.equals("printselected")) {
            userAction = true;
            // Unlike "print", this ID does not require the button-pressed flag, only a selection
            // and the configuration.
            if (numSelected > 0 && isSet(jiDocumentConfig.PRINT_SELECTED_ALLOWED)) {
                printSelected();
            }
        } else if (jsButtonID.equals("printmono")) {
            // Mono and colour are always set as opposite values, so exactly one of them is on
            // after either button.
            setPrintMono(true);
            setPrintColor(false);
        } else if (jsButtonID.equals("printcolor")) {
            setPrintMono(false);
            setPrintColor(true);
        } else if (jsButtonID.equals("printoriginalsize")) {
            setPrintOriginalSize(!getPrintOriginalSize());
        } else if (jsButtonID.equals("printstickynotes")) {
            if (document != null)
            {
                // The new value is the inverse of what the document currently prints. It is saved
                // to preferences before being applied, and "printstickynotestext" follows the same
                // order.
                boolean bNewValue = !document.getPrintingStickyNotes();
                if (getPrefs() != null) {
                    getPrefs().setValueBoolean("printStickyNotes", bNewValue);
                }
                setPrintStickyNotes(bNewValue);
            }
        } else if (jsButtonID.equals("printstickynotestext")) {
            if (document != null)
            {
                boolean bNewValue = !document.getPrintingStickyNoteText();
                if (getPrefs() != null) {
                    getPrefs().setValueBoolean("printStickyNotesText", bNewValue);
                }
                setPrintingStickyNoteText(bNewValue);
            }
        } else if (jsButtonID.equals("zoomarea")) {
            toggleZoomArea();
        } else if (jsButtonID.equals("crop")) {
            setAreaCrop(!isAreaCrop());
        } else if (jsButtonID.equals("undo")) {
            undo();
        } else if (jsButtonID.equals("scrolleast")) {
            scrollEast();
        } else if (jsButtonID.equals("scrollwest")) {
            scrollWest();
        } else if (jsButtonID.equals("scrollnorth")) {
            scrollNorth();
        } else if (jsButtonID.equals("scrollsouth")) {
            scrollSouth();
        } else if (jsButtonID.equals("zoomin")) {
            // The first flag is set by bits 1 or 2, and the second only by a right click with
            // right-button-on-buttons configured. "zoomout" uses the same mapping.
            zoomDocIn(((clickCount & 2) > 0 || (clickCount & 1) > 0),
                    (((clickCount & 8) > 0 || (clickCount & 4) > 0) && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)));
        } else if (jsButtonID.equals("zoomindoc")) {
            zoomDocIn(false, false, false);
        } else if (jsButtonID.equals("zoomoutdoc")) {
            zoomDocOut(false, false, false);
        } else if (jsButtonID.equals("zoominmag")) {
            document.increaseMagnifierSize();
        } else if (jsButtonID.equals("zoomoutmag")) {
            document.decreaseMagnifierSize();
        } else if (jsButtonID.equals("zoom100")) {
            zoom100();
        } else if (jsButtonID.equals("magnify")) {
            // EXTERNAL_MAGNIFIER reverses the meaning of the right click, so the same click
            // selects the opposite magnifier form depending on that setting.
            boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            if (isSet(jiDocumentConfig.EXTERNAL_MAGNIFIER)) {
                setDocMagnifier(!isMagnifier(), !(rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)));
            } else {
                setDocMagnifier(!isMagnifier(), (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)));
            }
        } else if (jsButtonID.equals("zoomout")) {
            zoomDocOut(((clickCount & 2) > 0 || (clickCount & 1) > 0),
                    (((clickCount & 8) > 0 || (clickCount & 4) > 0) && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)));
        } else if (jsButtonID.equals("thumbslarger")) {
            docThumbsLarger();
        } else if (jsButtonID.equals("thumbssmaller")) {
            docThumbsSmaller();
        } else if (jsButtonID.equals("thumbsreset")) {
            Dimension pageSize = getThumbnailSize();
            // Resets only when the size is not already 120×120. Re-applying the current view mode
            // with true lays the thumbnails out again at the new size.
            if (pageSize.width != 120
                    || pageSize.height != 120) {
                //just resize the thumbnail
                setThumbnailSize(new Dimension(120, 120));
                document.setViewMode(document.getViewMode(), true);
            }
        } else if (jsButtonID.equals("rotr")) {
            // Any of bits 1, 2, 4 or 8 in clickCount counts here, and the non-short-circuit "|"
            // evaluates both halves. With right-button-on-buttons configured, such a click flips
            // the transform-all-pages setting for this one action only. The stored setting is
            // never changed. "rotl", "rotv", "fliph", "flipv" and "invert" follow the same rule.
            final boolean rightMouse = ((clickCount & 2) > 0
                    || (clickCount & 1) > 0)
                    | ((clickCount & 8) > 0
                    || (clickCount & 4) > 0);
            boolean allPages = isTransformAllPages();
            if (rightMouse && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                allPages = !allPages;
            }
            if (allPages) {
                rotateClockwiseAll();
            } else {
                rotateClockwise();
            }
        } else if (jsButtonID.equals("rotl")) {
            final boolean rightMouse = ((clickCount & 2) > 0
                    || (clickCount & 1) > 0)
                    | ((clickCount & 8) > 0
                    || (clickCount & 4) > 0);
            boolean allPages = isTransformAllPages();
            if (rightMouse && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                allPages = !allPages;
            }
            if (allPages) {
                rotateAnticlockwiseAll();
            } else {
                rotateAnticlockwise();
            }
        } else if (jsButtonID.equals("rotv")) {
            final boolean rightMouse = ((clickCount & 2) > 0 || (clickCount & 1) > 0)
                    | ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            boolean allPages = isTransformAllPages();
            if (rightMouse && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                allPages = !allPages;
            }
            if (allPages) {
                rotate180All();
            } else {
                rotate180();
            }
        } else if (jsButtonID.equals("fliph")) {
            final boolean rightMouse = ((clickCount & 2) > 0
                    || (clickCount & 1) > 0)
                    | ((clickCount & 8) > 0
                    || (clickCount & 4) > 0);
            boolean allPages = isTransformAllPages();
            if (rightMouse && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                allPages = !allPages;
            }
            if (allPages) {
                flipHorizontallyAll();
            } else {
                flipHorizontally();
            }
        } else if (jsButtonID.equals("flipv")) {
            final boolean rightMouse = ((clickCount & 2) > 0
                    || (clickCount & 1) > 0)
                    | ((clickCount & 8) > 0
                    || (clickCount & 4) > 0);
            boolean allPages = isTransformAllPages();
            if (rightMouse && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                allPages = !allPages;
            }
            if (allPages) {
                flipVerticallyAll();
            } else {
                flipVertically();
            }
        } else if (jsButtonID.equals("best")) {
            setScale(SCALE_BEST_FIT);
            // Views 5 and 6 are the thumbnail and two-page views set further down. A fit or scale
            // change from either returns to the single-page view 0 so the new scale is visible.
            if (getView() == THUMBS_ONLY || getView() == TWO_PAGE) {
                setViewMode(FULLPAGE);
            }

        } else if (jsButtonID.equals("ftow")) {
            setScaleMode(SCALE_FTOW);
            if (getView() == THUMBS_ONLY || getView() == TWO_PAGE) {
                setViewMode(FULLPAGE);
            }

        } else if (jsButtonID.equals("ftoh")) {
            setScaleMode(SCALE_FTOH);
            if (getView() == THUMBS_ONLY || getView() == TWO_PAGE) {
                setViewMode(FULLPAGE);
            }

        } else if (jsButtonID.equals("thumbsimages")) {
            setThumbsDisplayMode(THUMBS_DISPLAY_IMAGE);
        } else if (jsButtonID.equals("thumbstext")) {
            setThumbsDisplayMode(THUMBS_DISPLAY_TEXT);
        } else if (jsButtonID.equals("thumbsearch")) {
            setThumbsDisplayMode(THUMBS_DISPLAY_SEARCH);
        } else if (jsButtonID.equals("thumbattach")) {
            setThumbsDisplayMode(THUMBS_DISPLAY_ATTACHMENTS);
        } else if (jsButtonID.equals("thumbsdocimages")) {
            setThumbsDisplayMode(THUMBS_DISPLAY_DOC_IMAGE);
        } else if (jsButtonID.equals("thumbsdoctext")) {
            setThumbsDisplayMode(THUMBS_DISPLAY_DOC_TEXT);
        } else if (jsButtonID.equals("thumbsswitch")) {
            // Toggles between images (0) and text (1). Any other thumbnail mode, such as search or
            // attachments, goes back to images.
            if (getThumbsDisplayMode() == THUMBS_DISPLAY_IMAGE) {
                setThumbsDisplayMode(THUMBS_DISPLAY_TEXT);
            } else {
                setThumbsDisplayMode(THUMBS_DISPLAY_IMAGE);
            }
        } else if (jsButtonID.equals("thumbsdelete")) {
            Object oThumb = null;
            final jiSearchingCriteria currentSearchingCriteria;
            // Only the read of the current criteria is done under the currentFindData lock.
            // cancelFind runs outside it, so the lock is not held during the cancel.
            synchronized (currentFindData) {
                currentSearchingCriteria = currentFindData.getCurrentSearchingCriteria();
            }
            if (currentSearchingCriteria != null) {
                cancelFind(-1, currentSearchingCriteria, 3);
            }
            setViewMode(FULLPAGE);
        } else if (jsButtonID.equals("page")) {
            setDisplaySelected(false);
            setViewMode(FULLPAGE);
        } else if (jsButtonID.equals("thumbs")) {
            // View modes 1–4 place thumbnails left, top, right or bottom, 5 shows thumbnails only
            // and 6 shows two pages. Ctrl (bit 2), or a configured right click, limits the view to
            // the selected pages.
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(THUMBS_ONLY);
        } else if (jsButtonID.equals("twopage")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(TWO_PAGE);
        } else if (jsButtonID.equals("thumbsleft")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(THUMBS_WEST);
        } else if (jsButtonID.equals("thumbstop")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(THUMBS_NORTH);
        } else if (jsButtonID.equals("thumbsright")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(THUMBS_EAST);
        } else if (jsButtonID.equals("thumbsbottom")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(THUMBS_SOUTH);
        } else if (jsButtonID.equals("burnmode")) {

            toggleAnnotationMode(EditMode.REDACT);
        } else if (jsButtonID.equals("docbuildermode")) {
            toggleAnnotationMode(EditMode.DOCBUILDER);
        } else if (jsButtonID.equals("savemode")) {
            toggleAnnotationMode(EditMode.ANNOTATE);
        } else if (jsButtonID.equals("increasebrightness")) {
            increaseBrightness();
        } else if (jsButtonID.equals("decreasebrightness")) {
            decreaseBrightness();
        } else if (jsButtonID.equals("resetbrightness")) {
            resetDocBrightness();
        } else if (jsButtonID.equals("increasecontrast")) {
            increaseContrast();
        } else if (jsButtonID.equals("decreasecontrast")) {
            decreaseContrast();
        } else if (jsButtonID.equals("resetcontrast")) {
            resetDocContrast();
        } else if (jsButtonID.equals("increaseluminance")) {
            increaseLuminance();
        } else if (jsButtonID.equals("decreaseluminance")) {
            decreaseLuminance();
        } else if (jsButtonID.equals("resetluminance")) {
            resetDocLuminance();
        } else if (jsButtonID.equals("invert")) {
            final boolean rightMouse = ((clickCount & 2) > 0
                    || (clickCount & 1) > 0)
                    | ((clickCount & 8) > 0
                    || (clickCount & 4) > 0);
            boolean allPages = isTransformAllPages();
            if (rightMouse && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId)) {
                allPages = !allPages;
            }
            if (allPages) {
                setInvertAll();
            } else {
                setDocInvert(!isInvert());
            }
        } else if (jsButtonID.equals("imagegrayscale")) {
            setImageGrayscale(!isImageGrayscale());
        } else if (jsButtonID.equals("pagenext") || jsButtonID.equals("relpagedown")) {
            nextPage();
        } else if (jsButtonID.equals("pageprev") || jsButtonID.equals("relpageup")) {
            previousPage();
        } else if (jsButtonID.equals("pagefirst")) {
            setDocPage(1);
        } else if (jsButtonID.equals("pagelast")) {
            // The last page comes from getNumPages(true). Nothing is done when already on it,
            // which avoids a redundant page change.
            if (document.getPage() != document.getNumPages(true)) {
                setDocPage(document.getNumPages(true));
            }
        } else if (jsButtonID.equals("pagegoto") || jsButtonID.equals("relpagegoto")) {
            gotoPage();
        } else if (jsButtonID.equals("find")) {
        } else if (jsButtonID.equals("annoval")) {
            startAnnotationOval(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("anntext")) {
            startAnnotationText(jsButtonID, pt, iModifiers, appDefaults);

        } else if (jsButtonID.equals("anntext2")) {
            startAnnotationText2(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annpolyopen")) {
            startAnnotationPolyOpen(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annfreehand")) {
            startAnnotationFreehand(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annstamp")) {
        } else if (jsButtonID.equals("annpoly")) {
            startAnnotationPoly(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annrectangle")) {
            startAnnotationRectangle(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annredact")) {
        } else if (jsButtonID.equals("annredactpoly")) {
            startAnnotationRedactPoly(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annhighlight")) {
            startAnnotationHighlight(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annhyperlink")) {
            startAnnotationHyperlink(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annhighlightpoly")) {
            startAnnotationHighlightPoly(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annnote")) {
            startAnnotationNote(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annarrow")) {
            startAnnotationArrow(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annline")) {
            startAnnotationLine(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annselect")) {
            setAnnotationSelection(!isSelectingAnnotation());
        } else if (jsButtonID.equals("annedit")) {
            showAnnotationToolbar(!isAnnotationToolbar());
        } else if (jsButtonID.equals("annrestore")) {
            if (isAnnotateAllowed()) {
                restoreAnnotations();
            }
        } else if (jsButtonID.equals("saverotation")) {
            // Page rotation is saved only for FileNET documents with FILENET_SAVE_IMAGEROTATION
            // set.
            if (isFileNET() && isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION)) {
                savePageRotation();
            }
        } else if (jsButtonID.equals("annsave")) {
            if (isAnnotateAllowed()) {
                // Merging and saving runs on a separate thread so the button handler does not
                // block while annotations are written.
                jiThreadFactory.createAndStart(parentId,
                        new Runnable() {

                    public void run() {
                        mergeAndSaveAnnotations(false);
                    }
                }, 1);
            }
        } else if (jsButtonID.equals("annburn")) {
            burnAnnotationsInThread(true,
                    jiConfig.isSet(jiConfig.SHOW_ANNOTATION_BURN_PROMPT, parentId),
                    false);
        } else if (jsButtonID.equals("adjust")) {
            // The adjust tool is toggled only while adjustAvailable is true, and the point is
            // passed on to it.
            if (adjustAvailable) {
                toggleAdjustTool(pt);
            }
        } else if (jsButtonID.equals("annruler")) {
            startAnnotationRuler(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annangle")) {
            startAnnotationAngle(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("annsquare")) {
            startAnnotationSquare(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("anncircle")) {
            startAnnotationCircle(jsButtonID, pt, iModifiers, appDefaults);
        } else if (jsButtonID.equals("adjustimage")) {
        }
    }

    class jiAutoPager implements Runnable {
		@Override
		public void run() {
			try {
				// The number 2873 is passed through unexplained. After the sleep, isAutoPaging()
				// is checked again, so a stopAutoPaging() call during the sleep cancels the step.
				// Each run advances at most one page.
				jiBaseUtil.sleep(autoPagingMillisecs, 2873, parentId);

				if (isAutoPaging()) {
					// Page changes made by the pager must not clear the view. stopAutoPaging()
					// restores the value saved in startAutoPaging().
					jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, false, parentId);
					waitForSettingPage();
					setPage(getPage() + 1);
				}
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
		}
	}

    public final void startAutoPaging() {
		this.autoPaging = true;
		// The setting is saved before the pager thread starts, because that thread overwrites it
		// with false at line 68.
		oldClearOnPage = jiConfig.isSet(jiConfig.CLEAR_ON_PAGECHANGE, parentId);
		jiThreadFactory.createAndStart(parentId, new jiAutoPager());
	}

    public final boolean isAutoPaging() {
		return this.autoPaging || this.autoPagingAlways;
	}

    public final void stopAutoPaging() {
		// While autoPagingAlways is set, stopping has no effect, and isAutoPaging() keeps
		// returning true.
		if (autoPagingAlways == false) {
			this.autoPaging = false;
			jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, oldClearOnPage, parentId);
		}
	}

	
	
    //
    // Adjust Tool
    //
	
    public final void toggleAdjustTool(final Point docMousePos) {
    	if (adjustToolsVisible) {
    		hideAdjustTool();
    	}
    	else if (adjustToolsVisible == false) {
    		showAdjustTool(docMousePos);
    	}
    }

    public final boolean isAdjustToolVisible() {
    	return adjustToolsVisible;
    }

    public final void repaintAdjustTool() {
    	if (adjustTool != null) adjustTool.repaint();
    }

    public final void setAdjustToolVisible(final boolean visible, final Point docMousePos) {
    	if (visible) {
    		showAdjustTool(docMousePos);
    	}
    	else {
    		hideAdjustTool();
    	}
    }

    public final void startAnnotationWithProperties(final String sAnnotationType, final String sProperties, final String sAnnotations, 
			final String sAnnotationPages, final String sAnnotationRotations) {
		
		jiAnnotationItemDefaults annotationDefaults = null;
		
		if (sProperties != null) {		
			// If sProperties is null, no defaults are decoded and startAnnotation receives null.
			annotationDefaults = jiAnnotationStampMenu.decodeAnnotationProperties(parentId, null, null, sProperties, sAnnotations
					, sAnnotationPages, sAnnotationRotations);
		}

		startAnnotation(sAnnotationType, annotationDefaults);
	}

    public final void addAnnotationStampWithProperties(final String sAnnotationId, final String sAnnotationName, 
			final String sProperties, final String sAnnotations, final String sAnnotationPages, final String sAnnotationRotations) {

		jiAnnotationItemDefaults annotationDefaults = null;
		
		if (sProperties != null) {
			
			annotationDefaults = jiAnnotationStampMenu.decodeAnnotationProperties(parentId, sAnnotationName, null, sProperties, sAnnotations
					, sAnnotationPages, sAnnotationRotations);
		}

		addSignatureStamp(sAnnotationId, sAnnotationName, annotationDefaults);
	}

	/**
	 * An empty type is ignored silently. An invalid type is only reported when annotation tracing
	 * is on. The type name is case-insensitive.
	 */
	public void startAnnotation(final String sAnnotationType, jiAnnotationItemDefaults annotDefaults) {	
		if (!jiUtil.isEmpty(sAnnotationType)) {
			if (!jiAnnotationItem.isValidCreateJavascriptAnnotationType(sAnnotationType)) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					jiLogManager.logText(parentId, sAnnotationType+" is an invalid annotation type.");
				}
				
			}
			else {
				String sActionName = null;
				final String sUppercaseAnnotationType = sAnnotationType.toUpperCase(Locale.ENGLISH);

				if (sUppercaseAnnotationType.equals("RULER")) {
					sActionName = "annruler";
				}
				else if (sUppercaseAnnotationType.equals("ANGLE")) {
					sActionName = "annangle";
				}

				// This chain is separate from the one above, so RULER and ANGLE also reach the
				// filter-id switch. Their action names survive only if that lookup returns an id
				// outside 1 to 14.
				if (sUppercaseAnnotationType.equals("ANGLEREVERSED")) {
					sActionName = "annangle";
					// The caller's defaults object is changed in place. One is created only when
					// none was passed.
					if (annotDefaults == null) {
						annotDefaults = new jiAnnotationItemDefaults();
					}

					annotDefaults.angleFlip = true;
				}
				else if (sUppercaseAnnotationType.equals("SQUARE")) {
					sActionName = "annsquare";
				}
				else if (sUppercaseAnnotationType.equals("CIRCLE")) {
					sActionName = "anncircle";
				}
				else if (sUppercaseAnnotationType.equals("HYPERLINK")) {
					sActionName = "annhyperlink";
				}
				else if (sUppercaseAnnotationType.equals("TEXTSOLID")) {
					sActionName = "anntext2";
				}
				else if (sUppercaseAnnotationType.startsWith("STAMPMENU")) {
					// The substring starts after the 9 characters of "STAMPMENU". Example:
					// STAMPMENU1 gives annstampmenu0 and STAMPMENU3 gives annstampmenu2. A suffix
					// that parses to 0, or the default 0, gives annstampmenu-1.
					int iSignatureMenuId = jiUtil.parseInt(sUppercaseAnnotationType.substring(9), 0);
					iSignatureMenuId--;

					// backwards compatible - describe first menu as menu0
					sActionName = "annstampmenu" + iSignatureMenuId;
				}
				else {
					
					// remaining types are resolved through their filter type id
					switch(jiAnnotationParser.getJavascriptFilterAnnotationTypeId(sUppercaseAnnotationType, parentId)) {
						// These ids are the same control codes that the startAnnotationXxx methods
						// pass to handleAnnotationControl. For example, 4 is line and 13 is
						// highlight. Keep both sides in step.
						case jiAnnotationItem.RECTANGLE:
							sActionName = "annrectangle";
							break;
						case jiAnnotationItem.OVAL:
							sActionName = "annoval";
							break;
						case jiAnnotationItem.POLYGON:
							sActionName = "annpoly";
							break;
						case jiAnnotationItem.LINE:
							sActionName = "annline";
							break;
						case jiAnnotationItem.ARROW:
							sActionName = "annarrow";
							break;
						case jiAnnotationItem.OPEN_POLYGON:
							sActionName = "annpolyopen";
							break;
						case jiAnnotationItem.TEXT:
							sActionName = "anntext";
							break;
						case jiAnnotationItem.NOTE:
							sActionName = "annnote";
							break;
						case jiAnnotationItem.STAMP:
							sActionName = "annstamp";
							break;
						case jiAnnotationItem.FREEHAND:
							sActionName = "annfreehand";
							break;
						case jiAnnotationItem.REDACT:
							sActionName = "annredact";
							break;
						case jiAnnotationItem.REDACTPOLY:
							sActionName = "annredactpoly";
							break;
						case jiAnnotationItem.HIGHLIGHT:
							sActionName = "annhighlight";
							break;
						case jiAnnotationItem.HIGHLIGHTPOLY:
							sActionName = "annhighlightpoly";
							break;
						default:
							break;
					}
					
				}

				if (sActionName != null) {
					// The defaults travel inside the event so the action handler can pick them up
					// with getAnnotationDefaults().
					performAction(sActionName, 0, null, new AnnotationActionEvent(this, ActionEvent.ACTION_PERFORMED, sActionName, annotDefaults));
				}
				else {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, sUppercaseAnnotationType+" is an unrecognised annotation type.");
					}
				}
			}
		}
	}

    private final void startAnnotationArrow(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.ARROW, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationLine(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.LINE, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationOval(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.OVAL, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationText(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.TEXT, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationText2(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		// This is the same control code as plain text (7), plus the configured text fill colour.
		docAnnot.handleAnnotationControl(jiAnnotationItem.TEXT, null, config.getColor(jiDocumentConfig.ANNOTATION_TEXT_FILL_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationRuler(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {

		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// The passed defaults object is changed in place and also stored with setItemDefaults. A
		// ruler is a line (control 4) with the ruler flag set.
		newAnnotDefaults.ruler = true;
		
		this.setItemDefaults(newAnnotDefaults);

		docAnnot.handleAnnotationControl(jiAnnotationItem.LINE, null, null, newPoint, startPage, null, null,
				null, newAnnotDefaults);
	}

    private final void startAnnotationAngle(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {

		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// An angle uses control 6, the open-polyline code, with the angle flag set on defaults
		// that are shared in place.
		newAnnotDefaults.angle = true;
		
		this.setItemDefaults(newAnnotDefaults);

		docAnnot.handleAnnotationControl(jiAnnotationItem.OPEN_POLYGON, null, null, newPoint, startPage, null, null,
				null, newAnnotDefaults);
	}

    private final void startAnnotationCircle(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// A circle is an oval (control 2) held to a 1:1 aspect ratio. The caller's defaults object
		// is changed in place.
		newAnnotDefaults.aspectRatio = "1:1";
		
		this.setItemDefaults(newAnnotDefaults);
		
		docAnnot.handleAnnotationControl(jiAnnotationItem.OVAL, null, null, newPoint, startPage, null, null, null,
				newAnnotDefaults);
	}

    private final void startAnnotationSquare(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// A square is a rectangle (control 1) held to a 1:1 aspect ratio. The caller's defaults
		// object is changed in place.
		newAnnotDefaults.aspectRatio = "1:1";
		
		this.setItemDefaults(newAnnotDefaults);
		
		docAnnot.handleAnnotationControl(jiAnnotationItem.RECTANGLE, null, null, newPoint, startPage, null, null, null,
				newAnnotDefaults);
	}

    private final void startAnnotationPolyOpen(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.OPEN_POLYGON, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationFreehand(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.FREEHAND, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationPoly(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.POLYGON, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationRectangle(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.RECTANGLE, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationRedactPoly(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.REDACTPOLY, null, config.getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationRedact(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.REDACT, null, config.getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationNote(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(jiAnnotationItem.NOTE, null, config.getColor(jiDocumentConfig.ANNOTATION_NOTE_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationHighlightPoly(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		// The highlight type is set before handleAnnotationControl. Polygon highlight uses type 0
		// with control 14.
		setHighlightType(0);
		docAnnot.handleAnnotationControl(jiAnnotationItem.HIGHLIGHTPOLY, null, config.getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationHyperlink(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		// Hyperlink shares control 13 with highlight and differs only by highlight type 1.
		setHighlightType(1);
		docAnnot.handleAnnotationControl(jiAnnotationItem.HIGHLIGHT, null, config.getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    private final void startAnnotationHighlight(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		setHighlightType(0);
		docAnnot.handleAnnotationControl(jiAnnotationItem.HIGHLIGHT, null, config.getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

    public final void copyToClipboard(){
		docCopyToClipboard();
	}

    final void docCopyToClipboard() {
		try {
			if (isClipLibraryOptions()) {
				final int iView = getView();
				// Views 5 and 6 never allow a copy.
				if (iView != THUMBS_ONLY && iView != TWO_PAGE) {
					if (isDocumentOpen()) {
						document.copyToClipboard(this);
					}
				}
			}
		} catch (Exception excp) {
			excp.printStackTrace();
		} finally {
			try {
				// This runs in finally, so the copy-done state is signalled even when the copy was
				// skipped or threw.
				document.setClipCopyDone();
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		}
	}

    public final void copyTextToClipboard(final String sText) {
		if (isClipOptions() && !jiUtil.isEmpty(sText)) {
			document.copyTextToClipboard(this, sText);
		}
	}

    public final String getTextFromClipboard() {
		String sTextFromClipboard = "";
		try {
			
			// The shared clip text is cleared first and set in finally, so it always matches what
			// this call returns. Without clip options, or on an exception, that is "".
			jiUtil.clearClipText();
			if (isClipOptions()) {
				sTextFromClipboard = document.getTextFromClipboard(this);
			}

		} catch (Exception excp) {
			excp.printStackTrace();
			
		} finally {
			jiUtil.setClipText(sTextFromClipboard);
		}

		return sTextFromClipboard;
	}

    public final void copyAreaToClipboardJS() {
		copyAreaToClipboard();
	}

    public final void copyAreaToClipboard() {
		if (isClipLibraryOptions()) {
			final int iView = getView();
			if (iView != THUMBS_ONLY && iView != TWO_PAGE) {
				if (isDocumentOpen()) {
					// Nothing is copied here. This only sets the pending area-copy flag and
					// switches on area selection, and the copy happens later from that selection.
					document.setClipCopyArea(true);					
					setDocAreaZoom(true);
				}
			}
		}
	}

    public final void copyTextToClipboard() {
		// Line mode copies whole text lines. Otherwise a rectangular text area is copied.
		if (jiConfig.isSet(jiConfig.TEXT_SELECTION_LINE_MODE, parentId)) {
			copyTextLinesToClipboard();
		}
		else {
			copyTextAreaToClipboard();
		}		
	}

    public final void copyTextAreaToClipboard() {
		if (isClipLibraryOptions()) {
			final int iView = getView();
			if (iView != THUMBS_ONLY && iView != TWO_PAGE) {
				if (isDocumentOpen()) {
					document.setClipCopyTextArea(true);					
					setDocAreaZoom(true);
				}
			}
		}
	}

    public final void copyTextLinesToClipboard() {
		if (isClipLibraryOptions()) {
			final int iView = getView();
			if (iView != THUMBS_ONLY && iView != TWO_PAGE) {
				if (isDocumentOpen()) {
					document.setClipCopyTextLines(true);					
					setDocAreaZoom(true);
				}
			}
		}
	}

    public void setRedactionsToSemiTransparent(final boolean bSetSemiT) {
		setRedactionsToSemiTransparentAction(bSetSemiT);
	}

    public void setRedactionsToSemiTransparentAction(final boolean bSetSemiT) {
		String sFilterName = null;
		if (bSetSemiT) {
			// Type 1, or any value other than 0, 2 or 3, leaves the name null. In that case even
			// bSetSemiT true removes the filter.
			switch (getInt(jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE)) {
			case jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES:
				sFilterName = "redacttypes";
				break;
			case jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE:
				sFilterName = "burnable";
				break;
			case jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN:
				sFilterName = "burn";
				break;
			default:
				break;
			}
		}
		
		setAnnotationsSemiTransparentAction(bSetSemiT, sFilterName);
	}

    public void setAnnotationsSemiTransparent(final boolean bSetSemiT, final String sFilterName) {
		setAnnotationsSemiTransparentAction(bSetSemiT, sFilterName);
	}

    public void setAnnotationsSemiTransparentAction(final boolean bSetSemiT, final String sFilterName) {
		if (sFilterName != null && bSetSemiT) {
			semiTransparentFilter = jiSemiTransparentAnnotationFilterFactory.factory(this, sFilterName);
		} else {
			semiTransparentFilter = null;
		}

		// Annotations are regenerated after the filter changes so they pick it up. Thumbnails of
		// annotated pages are then refreshed, because they show the old rendering.
		document.regenerateAnnotations();

		// refresh the thumbnails of all pages with annotations
		final List<Integer> lPages = getPagesWithAnnotations();
		if (lPages != null) {
			updateThumbnails(lPages.iterator(), true);
		}
	}

    public boolean isRedactionsSemiTransparentAction() {
		String sFilterName = null;
		final int iSemiTransType = getInt(jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE);
		// This mapping must stay identical to the one in setRedactionsToSemiTransparentAction.
		switch (iSemiTransType) {
		case jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES:
			sFilterName = "redacttypes";
			break;
		case jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE:
			sFilterName = "burnable";
			break;
		case jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN:
			sFilterName = "burn";
			break;
		default:
			break;
		}
		
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(parentId, "isReadctionSemitransparent: filter set via html parameter: "+ iSemiTransType + "; now evaluating the actual state of this filter.");
		}

		return isAnnotationsSemiTransparent(sFilterName);
	}

    public boolean isAnnotationsSemiTransparent(final String sFilterName) {
		final String sCurrentFilter = jiSemiTransparentAnnotationFilterFactory.identifyFilter(semiTransparentFilter);
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(parentId, "isAnnotationsSemiTransparent: filter currently used: "+ sCurrentFilter +";" +
					" the one the user is interested in is "+ sFilterName);
		}

		// If either name is null, the result is false. Otherwise the comparison uses the
		// lower-cased requested name.
		if (sCurrentFilter != null && sFilterName != null) {
			// the editable filter matches any existing filter name
			if (sCurrentFilter.equals("editable")) {
				if (jiSemiTransparentAnnotationFilterFactory.filterExists(sFilterName)) {
					return true;
				}
			} else if (jiUtil.toLowerCase(sFilterName).equals(sCurrentFilter)) {
				return true;
			}
		}
		
		return false;		
	}

    public final boolean isKeyPressed() {
		return keyIsPressed;
	}

    public final void waitOnKeyLock() {
		try {
			// The lock is acquired and released at once, so the caller only waits until the
			// current holder lets go. The number 1232 is passed through unexplained.
			keyLock.lock(1232);
		} catch (Exception excp) {
			jiLogManager.handleException(parentId, excp);
		} finally {
			try {
				keyLock.unlock();
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
		}
	}

    @Override
	public void keyReleased(KeyEvent e) {
		// The lock is released before the started and timedOut checks. Otherwise an ignored
		// release would leave waitOnKeyLock() blocked.
		if (keyIsPressed) keyLock.unlock();
		keyIsPressed = false;

		if (!started) return;
		
		if (timedOut) return;
	
		// The modifier is recorded only for key releases that are processed, not for ones ignored
		// before start or after a timeout.
		lastKeyModifier = e.getModifiers();

		if (shiftZoomActivated) {
			shiftZoomActivated = false;
			setDocAreaZoom(false);
		}
		
		// The deferred unselect is applied once and then cleared.
		if (doUnselectOnKeyRelease) {
			doUnselectOnKeyRelease = false;
			setAnnotationSelection(false);
		}
		
		
		// draw the trial logo on key release
		document.drawTrialLogo();
	}

    @Override
	public void keyTyped(KeyEvent e) {
		if (!started) return;
		
		if (timedOut) return;

		// Typed keys are forwarded only while the Java key listener list exists.
		if (keyListenersJava != null) {
			fireKeyTyped(e);
		}
	}

    @Override
	public void requestFocus() {
		// Exceptions are logged and not rethrown to the caller.
		try {
			if (jiUtil2.focusEnabled()) {
				document.requestFocus();
			}
		}
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * True if key support is enabled in the configuration.
	 */
	private final boolean isSupportKeys() {
		return (jiConfig.isSet(jiConfig.SUPPORT_KEYS, parentId));
	}

    @Override
	public void keyPressed(KeyEvent e) {
		keyPressed2(e);
	}

    public void keyPressed2(final KeyEvent event) {
        int code = 0;

        if (!keyIsPressed) {
            keyLock.lock(1231);
        }
        keyIsPressed = true;
        // Check if running...
        if (!started) {
            return;
        }

        if (timedOut) {
            return;
        }

        if (blockButtonAccess) {
            return;
        }
        jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
        jiUtil.perfLog.timeSincelastMouseDownTime = 0;
        jiUtil.perfLog.lastMouseUpTime = System.currentTimeMillis();
        jiUtil.perfLog.timeSincelastMouseUpTime = 0;

        try {
            lastKeyModifier = event.getModifiers();
            if (isProcessAnnotationKey(event)) {
                event.consume();
                return;
            }

            code = event.getKeyCode();
            // modifier and bracket keys fire no key event
            if (code != KeyEvent.VK_ALT && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL
                    && code != KeyEvent.VK_CLOSE_BRACKET && code != KeyEvent.VK_OPEN_BRACKET) {
                // fire key events
                final int modfrs = event.getModifiers();
                String keyChar = "";
                try {
                    keyChar = "" + KeyEvent.getKeyText(event.getKeyCode());
                    if (keyChar.indexOf(":") >= 0) {
                        keyChar = "" + event.getKeyChar();
                    }
                    keyChar = jiUtil.strTrim(keyChar);
                    while (keyChar.endsWith("\u0000")) {
                        keyChar = keyChar.substring(0, keyChar.length() - 1);
                    }
                    while (keyChar.startsWith("\u0000")) {
                        keyChar = keyChar.substring(1);
                    }

                    if ((modfrs & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
                        keyChar = "" + KeyEvent.getKeyText(KeyEvent.VK_ALT) + " " + keyChar;

                    }
                    if ((modfrs & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                        keyChar = "" + KeyEvent.getKeyText(KeyEvent.VK_CONTROL) + " " + keyChar;
                    }
                    if ((modfrs & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
                        keyChar = "" + KeyEvent.getKeyText(KeyEvent.VK_SHIFT) + " " + keyChar;
                    }

                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
                try {
                    fireJSEvent(new jiJavaScriptEvent(this, 37, getPage(), keyChar, code), 0, 0, false);
                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            }

            code = event.getKeyCode();
            final int modifiers = event.getModifiers();
            if ((modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
                return;
            }
            Object source = null;
            String magnifierToolIdForKey = getMagnifierToolIdForKey(code, modifiers);

            if (shiftZoomActivated && processKeys && !settingTrace) {
                if (zoomKeysEnabled && ((code != KeyEvent.VK_SHIFT) && (code != KeyEvent.VK_CONTROL))) {
                    if (imageKeysVisible[0]) {
                        shiftZoomActivated = false;
                        setDocAreaZoom(false);
                    }
                }
            }
            if ((code == KeyEvent.VK_F1) && processKeys) {
                showHelp();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_B) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                setBackgroundImageEnabled(!isBackgroundImageEnabled());
            }
            if (processKeys && (code == KeyEvent.VK_RIGHT) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.increaseMagnifierWidth();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_LEFT) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.decreaseMagnifierWidth();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_UP) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.increaseMagnifierHeight();
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_DOWN) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && document.isMagnifier() && magAvailable && document != null) {
                document.decreaseMagnifierHeight();
                return;
            }
            if ((settingTrace || code != KeyEvent.VK_CLOSE_BRACKET || modifiers != 0) && !settingTrace && processKeys && (code == KeyEvent.VK_MULTIPLY || (code == KeyEvent.VK_0 && (modifiers & KeyEvent.SHIFT_MASK) > 0)) && document.isMagnifier() && magAvailable && document != null) {
                setMagFactor(getMagFactor() + 1);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_DIVIDE || (code == KeyEvent.VK_9 && (modifiers & KeyEvent.SHIFT_MASK) > 0)) && document.isMagnifier() && magAvailable && document != null) {
                setMagFactor(getMagFactor() - 1);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_S) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                doMultiSelect(getPage(), true);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_S) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                clearSelection(true);
                return;
            }
            if (!settingTrace && processKeys && (code == KeyEvent.VK_Z) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                invertSelections(true);
                return;
            }
            if (!settingTrace && processKeys && magnifierToolIdForKey != null) {
                source = event.getSource();
                performAction(magnifierToolIdForKey, event.getModifiers(), getSourcePoint(source, null), null);
                return;
            }
            if ((isSupportKeys()) && (code == KeyEvent.VK_A) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && !settingTrace) {
                fireJSEvent(this, 40, "tasklist", 0, 0, 0, 0);


            } else if ((isSupportKeys()) && (code == KeyEvent.VK_T) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                settingTrace = true;
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 1 = Trace");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 2 = TraceNet");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 3 = TraceTime");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 4 = TracePrefetch");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 5 = TracePaint");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 6 = TraceAnnot");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 7 = TraceJavacript");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 8 = TraceFinalize");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 9 = TraceApplet");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": A = TraceKeys");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": P = TracePrint");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": F = TraceFilter");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": C = TraceCache");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": E = TraceException");
                jiLogManager.logText(parentId, this.docIsNewWindow + ": S = TraceServer");


            } else if ((isSupportKeys()) && processKeys && (code == KeyEvent.VK_M) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                init(jiDocumentConfig.SHOW_MOUSE_POSITION, !isSet(jiDocumentConfig.SHOW_MOUSE_POSITION));

            } else if ((code == KeyEvent.VK_CONTROL) && isAnnotationEditor() && (event.getModifiers() & KeyEvent.SHIFT_MASK) == 0) {
                if (hasSomeAnnotations() && isSelectingAnnotation()) {
                    if (!keyIsPressed) {
                        setAnnotationSelection(false);
                    }
                }
            } else if (processKeys && zoomKeysEnabled && (code == KeyEvent.VK_SHIFT) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && imageKeysVisible[0]) {
                // copy the selected area and activate area zoom
                if (!isAreaZoom() && (!isText() || !isTextLimited()) && (!document.isMagnifier() || !magAvailable)) {
                    shiftZoomActivated = true;
                    if (jiConfig.isSet(jiConfig.ENABLE_PDF_TEXT_EXTRACTION, parentId)) {
                        if (jiConfig.isSet(jiConfig.TEXT_SELECTION_LINE_MODE, parentId)) {
                            copyTextLinesToClipboard();
                        } else {
                            copyTextAreaToClipboard();
                        }
                    } else {
                        copyAreaToClipboard();
                    }
                    setDocAreaZoom(true);
                }
            } else if (processKeys && zoomKeysEnabled && (code == 2) && ((modifiers & 0x10) > 0) && imageKeysVisible[0]) {
                // copy the selected area and activate area zoom
                if (!isAreaZoom() && (!isText() || !isTextLimited()) && (!document.isMagnifier() || !magAvailable)) {
                    shiftZoomActivated = true;
                    if (jiConfig.isSet(jiConfig.ENABLE_PDF_TEXT_EXTRACTION, parentId)) {
                        if (jiConfig.isSet(jiConfig.TEXT_SELECTION_LINE_MODE, parentId)) {
                            copyTextLinesToClipboard();
                        } else {
                            copyTextAreaToClipboard();
                        }
                    } else {
                        copyAreaToClipboard();
                    }
                    setDocAreaZoom(true);
                }
            } else if (processKeys && zoomKeysEnabled && (code == KeyEvent.VK_SHIFT) && imageKeysVisible[0]) {
                // activate area zoom while shift is held
                if (!isAreaZoom() && (!isText() || !isTextLimited()) && (!document.isMagnifier() || !magAvailable)) {
                    shiftZoomActivated = true;
                    setDocAreaZoom(true);
                }
            } else if (processKeys && event.getKeyCode() == KeyEvent.VK_X) {
                // X is ignored here
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_T) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                if (isText()) {
                    jiUtil.setShowTextCodes(!jiUtil.isShowTextCodes());
                    openDocument(document.getDocument(), null, null, document.getPage(), document.getPages(), document.getThumbnails(), document.getThumbnailPages());
                }

            } else if (isSupportKeys() && (code == KeyEvent.VK_I) && ((modifiers & KeyEvent.SHIFT_MASK) > 0)) {
                if (jiUtil.getInstallPath() != null) {
                    jiLogManager.logText(parentId, this.docIsNewWindow + ": Installation Path: " + jiUtil.getInstallPath());
                }
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_A) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && !settingTrace) {
                showAnnotationParams();
            } else if (isDocumentSearchable() && isSupportKeys() && processKeys && (code == KeyEvent.VK_F) && ((modifiers & KeyEvent.CTRL_MASK) > 0) && !settingTrace) {
                showNextFindResult(false, true);
            } else if (isDocumentSearchable() && isSupportKeys() && processKeys && ((code == KeyEvent.VK_ESCAPE)) && !settingTrace) {
                if (!(event instanceof jiKeyEvent)) {
                    final jiSearchingCriteria searchInput = currentFindData.getCurrentSearchingCriteria();
                    if (searchInput != null) {
                        cancelFind(-1, searchInput, 3);
                    }
                }
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_A) && ((modifiers & KeyEvent.SHIFT_MASK) > 0) && !settingTrace) {
                if (jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId)) {
                    selectAnnotationsOnPage();
                } else {
                    showAnnotationParams();
                }
            } else if (isSupportKeys() && processKeys && (code == KeyEvent.VK_D) && ((modifiers & KeyEvent.CTRL_MASK) > 0)) {
                deleteAllAnnotationsAction(-1, getPage());

            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_1 || code == KeyEvent.VK_NUMPAD1)) {
                // trace
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 1: Trace: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_2 || code == KeyEvent.VK_NUMPAD2)) {
                // trace net
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_NET, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 2: TraceNet: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_3 || code == KeyEvent.VK_NUMPAD3)) {
                // trace time
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_TIME, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 3: TraceTime: On");

            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_4 || code == KeyEvent.VK_NUMPAD4)) {
                // trace prefetch
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_PREFETCH, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 4: TracePrefetch: On");

            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_5 || code == KeyEvent.VK_NUMPAD5)) {
                // trace paint
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_PAINT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 5: TracePaint: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_6 || code == KeyEvent.VK_NUMPAD6)) {
                // trace annotations
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_ANNOT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 6: TraceAnnot: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_7 || code == KeyEvent.VK_NUMPAD7)) {
                // trace Javascript
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 7: TraceJavascript: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_8 || code == KeyEvent.VK_NUMPAD8)) {
                // trace Finalize
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 8: TraceFinalize: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_9 || code == KeyEvent.VK_NUMPAD9)) {
                // trace applet
                showPropsOnTrace();
                settingTrace = false;
                setTraceApplet(true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": 8: TraceApplet: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_A)) {
                // trace keys
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_KEYS, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": K: TraceKeys: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_P)) {
                // trace print
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_PRINT, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": P: TracePrint: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_F)) {
                // trace filter
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_FILTER, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": F: TraceFilter: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_C)) {
                // trace cache
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_CACHE, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": C: TraceCache: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_E)) {
                // trace exceptions
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": E: TraceException: On");
            } else if (isSupportKeys() && settingTrace && (code == KeyEvent.VK_S)) {
                // trace server responses
                showPropsOnTrace();
                settingTrace = false;
                jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_SERVER_RESPONSE, true);
                jiLogManager.logText(parentId, this.docIsNewWindow + ": S: TraceServer: On");
            } else if (isSupportKeys() && settingTrace) {
                settingTrace = false;
                jiLogManager.logText(parentId, this.docIsNewWindow + ": * Trace input cancelled");
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        // fire registered Java events
        if (keyListenersJava != null) {
            fireKeyPressed(event);
        }
    }

    public final boolean isAllowFind() {
        return (jiConfig.isSet(jiConfig.ALLOW_TEXT_FIND, parentId) && isPro()) || CommonUtil.isServer();
    }

    public final boolean isDocumentSearchable() {
        return isAllowFind() && document != null && document.isDocumentSearchable();
    }

    public final boolean isDocumentSearchableOnServer() {
        return (isAllowFind() && (document != null)) && document.isDocumentSearchableOnServer();
    }

    public Map<String, String> getImageHeaderProperties() {
        final jiImageHeader hdr = (jiImageHeader) getImageHeader(getPage(), true);
        final String headerProperties = jiUtil.getImageHeaderProps(this, hdr, null, null, parentId, getPage(), getNumPages(), document.getFullPageFileFilter());
        final String[] headerLines = headerProperties.split("[\\r\\n]+");
        int imgPropNumber = 1;
        final Map<String, String> props = new HashMap<String, String>();
        for (final String prop : headerLines) {
            final String[] custom = prop.split(" = ");
            if (custom.length == 2) {
                if (custom[0].trim().length() == 0) {
                    custom[0] = "prop" + imgPropNumber;
                    imgPropNumber++;
                }
                props.put(custom[0].trim(), custom[1].trim());
            }
        }
        props.put("filelength.raw", "" + hdr.fileLength);
        return props;
    }

    @Override
    public boolean isShuttingDown() {
        return stopping || appletStopped;
    }

    @Override
    public boolean isClosing() {
        return closing || closed;
    }

    public final void setPageLabelNullifier(final String nullifier) {
        if (document != null) {
            document.setPageLabelNullifier(nullifier);
        }
    }

    private final void showPropsOnTrace() {
        try {
            if (!shownPropsOnTrace) {
                jiUtil.showPropsAtStartup(this, null, null, parentId);
                shownPropsOnTrace = true;
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void selectAnnotationsOnPage() {
        try {
            document.selectAnnotationsOnPage();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

	/**
	 * Pairs a target file name with an optional type that overrides the requested one.
	 */
	class SaveFile
	{
		String				filename;
		String				overrideType;

		SaveFile(String filename, String overrideType)
		{
			this.filename		= filename;
			this.overrideType	= overrideType;
		}
	}

	/**
	  * builds the description of the annotation settings and of the
	  * annotations shown on the current page
	  **/
	private final void showAnnotationParams()
	{
		try
		{
			String delim = "<ANNOTDELIM>";
			String display = "Display" + delim + this.isAnnotateAllowed() + "\n";
			String edit = display + "Editting" + delim + this.isAnnotateEditAllowed() + "\n";

			try
			{
				ji.annotate.api.jiAnnotations ants = this.getAnnotations();
				if (ants != null)
				{
					if (ants.getCount() > 0)
					{
						String annots = "";
						int antCt = 0;
						jiKeyEnumeration keys = ants.getKeys();
						while (keys.hasMoreElements())
						{
							String newAnnot = "";
							jiAnnotationItem annot = (jiAnnotationItem)ants.getAnnotation(keys.nextElement());
							// Only annotations the user may display on the current page count, and
							// types 16, 17, 20 and 21 are left out. Each match is prepended, so
							// the list runs opposite to the key order.
							if (annot.isCanDisplay(this.userId, this.userAdmin) &&
								annot.getType() != jiAnnotationItem.DOCUMENT &&
								annot.getType() != jiAnnotationItem.CUSTOM &&
								annot.getType() != jiAnnotationItem.ANNOTINFO &&
								annot.getType() != jiAnnotationItem.VERSION &&
								annot.getPageNumber(this.getPage()) == this.getPage())
							{
								newAnnot = newAnnot + "\n" + jiAnnotationItem.getJavascriptAnnotationTypeName(annot.getType()) + delim + annot.toString();
								annots = newAnnot + annots;
								antCt++;
							}
						}

						String annotHeader = "Annotations" + delim + antCt + "\n";
						annots = annotHeader + edit + annots;
					}
					else
					{
						String annots = edit + "\nAnnotations" + delim + "0";
					}
				}
				else
				{
					String annots = edit + "\nAnnotations" + delim + "0";
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(this.parentId, e);
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(this.parentId, e);
		}
	}

	/**
	  * do multi page select
	  */
	private final void doMultiSelect(int page, boolean doingRangeSelect)
	{
		try
		{
			selectToPage(page, true, true, doingRangeSelect);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public void gotoPage()
	{
		if(this.isDocumentOpen())
			this.gotoPageAction();
	}

    public final void performFind(String searchString,
								  boolean caseSens,
								  boolean wholeWordsOnly,
								  boolean moreThanOnce)
	{
		if (searchString != null)
		{
			// just place search criteria into this thing and kick it off
			this.findAction(this, searchString, caseSens, wholeWordsOnly, moreThanOnce, false);
		}
	}

	/**
	  * opens the find dialog
	  */
	private final void doFindDialog()
	{

	}

	/**
	  * called by the search worker thread when it has finished
	  * searching a single page
	  */
	@Override
	public void findSinglePageFinished(ji.filter.search.jiSearchCriteria criteria, double searchTime, int page, boolean success)
	{
		// don't do anything if no results
		if (success)
		{
			// see if we need to do anything on the current viewable page
			if (page == this.getPage())
			{
				// reload the fresh annotations
				this.reloadAnnotationsForFindResults(page);
				// redraw the page
				document.redrawPage(false);
			}

			// update the thumbnail, if it has been created
			if (document.isThumbnailGenerated(page))
			{
				// reload the fresh annotations
				this.reloadAnnotationsForFindResults(page);
				// redraw the thumbnail
				document.updateThumbnail(page, false);
			}
		}
	}

	/**
	  * called by the search worker thread when it has finished the
	  * entire find operation
	  */
	@Override
	public final void findFinished(ji.filter.search.jiSearchCriteria searchCriteria, int lastPage, int status)
	{
		// Only the find that is still current is acted on, so callbacks from an older search
		// thread are ignored.
		synchronized (this.currentFindData)
		{
			if (this.currentFindData.isCurrentFind(searchCriteria))
			{
				//If we're on a multiple file, we need to keep just going until we've
				//reached the end of the search. This shouldn't happen if the server is
				//doing the search, just if we're looking for something we have locally.
				if(this.isMultipleFilesMode() && lastPage<this.getNumPages() &&
						(!this.document.isDocumentSearchableOnServer()))
				{
					//Deal with the results we have so far.
					this.appendSearchResults(null, searchCriteria);

					//Keep searching.
					this.singleFindAction(this, this.currentFindData.getCurrentSearchingCriteria(), true, lastPage+1, true);
				}
				else
				{
					//all finished! clean up.
					this.cancelFind(lastPage, searchCriteria, status);
				}
			}
		}
	}

	/**
	  * returns the data of the current find
	  */
	public FindData getCurrentFindData()
	{
		return this.currentFindData;
	}

	/**
	  * returns the id that describes the last find that occurred, or -1
	  */
	public final int getCurrentFindId()
	{
		// Returns -1 when there is no find data.
		int id = -1;
		FindData currFindData = this.getCurrentFindData();
		if (currFindData != null)
		{
			id = currFindData.getCurrentFindId();
		}
		return id;
	}

	/**
	  * starts a find with the given options
	  */
	public final void findAction(jiSearchCallback callback, String searchStr,
								 boolean caseSensitivity,
								 boolean wholeWordsOnly,
								 boolean moreThanOnce,
								 boolean isStandalone)
	{
		// build new criteria from the search string
		jiSearchCriteria criteria = new jiSearchCriteria(searchStr);
		// load the options
		criteria.setCaseSensitivity(caseSensitivity);
		criteria.setWholeWord(wholeWordsOnly);
		criteria.setMultiple(moreThanOnce);
		if (criteria.isValid())
		{
			// put the whole show together
			this.singleFindAction(callback, criteria, isStandalone, -1, false);
		}
		else
		{
			// Invalid criteria cancel the current find instead of starting one.
			this.cancelFind(-1, this.currentFindData.getCurrentSearchingCriteria(), 3);
		}
	}

	/**
	  * starts an individual search task
	  */
	public final void singleFindAction(jiSearchCallback callback, jiSearchCriteria criteria, boolean standalone, int startingPage, boolean forceContinue)
	{
		try
		{
			FindThread findThread = null;
			// lock so we can't mess up our search data
			synchronized (this.currentFindData)
			{
				if (criteria.isValid())
				{
					// Continuing a running search reuses its criteria and skips the history. Any
					// other call starts a new find.
					if (criteria instanceof jiSearchingCriteria && forceContinue)
					{
						this.currentFindData.currentSearchingCriteria = (jiSearchingCriteria) criteria;
					}
					else
					{
						// append to the search history log
						this.addSearchHistory(criteria.getSearchText());

						// add the new find data
						this.currentFindData.setNewFindCriteria(criteria);
					}

					// prepare for the new find
					callback.initFind(this.currentFindData.getCurrentSearchingCriteria(),  0, 0);

					// the thread that does the search
					findThread = new FindThread(this.currentFindData.getCurrentSearchingCriteria(), this, callback, startingPage);
				}
			}

			// outside lock, start the find
			if (findThread != null)
			{
				if (standalone)
				{
					// go in its own thread
					jiThreadFactory.createAndStart(this.parentId, findThread);
				}
				else
				{
					// just exec in the calling thread
					findThread.run();
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(this.parentId, e);
		}
	}

	/**
	  * keep a running list of search criteria
	  */
	private void addSearchHistory(String searchString)
	{
		// append the current unique list
		int histSize = this.getInt(jiDocumentConfig.FINDRESULT_HISTORYLIST_SIZE);
		// prevents runaway code
		if (histSize > jiDocumentConfig.FINDRESULT_HISTORYLIST_SIZE.getTypedDefault())
		{
			histSize = jiDocumentConfig.FINDRESULT_HISTORYLIST_SIZE.getTypedDefault();
		}
		if (histSize > 0)
		{
			// if we already searched for this, move it to the end of the list
			if (this.searchHistory.contains(searchString))
			{
				// remove from this position
				this.searchHistory.removeElement(searchString);
			}
			// the most recent entry goes at the end
			this.searchHistory.addElement(searchString);
		}
		// At most one entry is trimmed per call. For example, with a limit of 10 and 10 entries, a
		// new string makes 11 and the oldest is dropped back to 10.
		if (this.searchHistory.size() > histSize)
		{
			// trim the oldest one off
			this.searchHistory.removeElementAt(0);
		}
	}

	// doc/page methods
	final void gotoPageAction()
	{
		if (!this.closed && this.isMultiPage())
		{
			// Focus is saved, focus saving is disabled while the annotation is ended, and it is
			// re-enabled in finally. Focus is restored only if it was saved.
			this.resetFocusOnOopen = this.saveFocusButton();
			try
			{
				jiUtil2.focusSavingEnabled = false;
				// make sure annotation is finished
				docAnnot.endAnnotation();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(this.parentId, e);
			}
			finally
			{
				jiUtil2.focusSavingEnabled = true;
				if (this.resetFocusOnOopen)
				{
					jiUtil2.restoreFocus();
					this.resetFocusOnOopen = false;
				}
			}
		}
	}

	// attachment methods

	public final jiAttachmentData[] loadAttachments()
	{
		jiAttachmentData[] attachments = null;
		// Returns null when there is no document handler.
		if (this.document != null)
		{
			attachments = this.document.getAttachmentData();
		}
		return attachments;
	}

    public final boolean isAttachmentsAvailable()
	{
		if (this.document != null)
		{
			return this.document.isAttachmentsAvailable();
		}
		return false;
	}

    public final boolean isDisplayingMainDocumentAttachment()
	{
		if (this.document != null)
		{
			return this.document.isDisplayingMainDocumentAttachment();
		}
		return false;
	}

    public final boolean isAttachmentDocument()
	{
		// A document is an attachment document exactly when it has an attachment id.
		return this.attachmentId != null;
	}

    private boolean isSaveAttachmentsAvailable()
	{
		// Never available in multiple-files mode, when the config flag is off, with no document,
		// or while the document is closed.
		if (this.isMultipleFilesMode())
		{
			return false;
		}
		if (this.isSet(jiDocumentConfig.ALLOW_SAVE_EMAIL_ATTACHMENTS))
		{
			if (this.document == null)
			{
				return false;
			}
			if (this.isDocumentOpen())
			{
				return this.saveAttachmentsAvailable && this.document.isAttachmentsAvailable();
			}
			return false;
		}
		return false;
	}

	// burning methods

	public final void setBurning(boolean burning)
	{
		this.burning = burning;
	}

    @Override
	public final boolean isBurning()
	{
		return this.burning;
	}

    private final void setHeadless(boolean headless)
	{
		this.headless = headless;
	}

    public final void setBurnListener(jiClientBurnerListener listener, String burnString, int burnPos, int burnId)
	{
		if (this.document != null)
		{
			this.document.setBurnListener(listener, burnString, burnPos, burnId);
		}
	}

	// save methods

	public final boolean saveSelectedPagesAs(String fileName, Properties props) throws Exception
	{
		return this.savePageAs(fileName, false, true, props, true, null);
	}

    public final boolean saveAllPagesAs(String fileName, Properties props) throws Exception
	{
		return this.savePageAs(fileName, false, true, props, false, null);
	}

    public final boolean savePageAs(String fileName) throws Exception
	{
		return this.savePageAs(fileName, false, false, null, false, null);
	}

    public final boolean savePageAs(String fileName, Properties props) throws Exception
	{
		return this.savePageAs(fileName, false, false, props, false, null);
	}

    public final boolean savePageAs(String fileName, Properties props, Rectangle area) throws Exception
	{
		return this.savePageAs(fileName, false, false, props, false, area);
	}

    public final boolean saveThumbs(String fileName) throws Exception
	{
		return this.savePageAs(fileName, true, false, null, false, null);
	}

	/**
	  * saves the current page, all pages or the selected pages (or their thumbnails)
	  * to the given file
	  */
	private final boolean savePageAs(String fileName, boolean thumbs, boolean allPages, Properties props,
									 boolean onlySelected, Rectangle area) throws Exception
	{
		int numPages;
		if (!thumbs)
		{
			numPages = this.getNumPages(true);
		}
		else
		{
			numPages = this.getNumPages(onlySelected ? this.getSelectedPages().length : allPages ? 0 : this.getPage());
		}
		int numSelected = 1;
		boolean[] selectedPages;
		if (onlySelected)
		{
			selectedPages = this.getSelectedPages();
			// A null selection fails the save with an exception instead of saving nothing.
			if (selectedPages == null)
			{
				throw new jiImageSaveFailedException("No pages selected");
			}
		}
		else if (allPages)
		{
			selectedPages = new boolean[numPages];
			numSelected = numPages;
			for (int pageIndex = 0; pageIndex < numPages; pageIndex++)
			{
				selectedPages[pageIndex] = true;
			}
		}
		else
		{
			// only the current page
			selectedPages = new boolean[this.getPage()];
			selectedPages[this.getPage() - 1] = true;
			numSelected = 1;
		}
		try
		{
			if (this.document.saveDocument(fileName, null, numSelected, selectedPages, this, false, false, this.burning, false, thumbs,
					this.justSavingAnnots, false, props, area) == null)
			{
				return false;
			}
		}
		finally
		{
			this.justSavingAnnots = false;
		}
		// On the server, success also requires that no save error was recorded.
		if (CommonUtil.isServer())
		{
			if (this.getSaveError() == null)
			{
				return true;
			}
			return false;
		}
		return true;
	}

    private final String getAnnotFilename(String fileName)
	{
		return this.getAnnotFilename(fileName, false);
	}

    @Override
	public final String getAnnotFilename(String fileName, boolean useExtendedName)
	{
		String extendedName = null;
		if (useExtendedName)
		{
			extendedName = this.getFilenameFromExtendedDataOrFilter(fileName);
		}
		// When an extended name is requested but none exists, the base name is empty. The result
		// always ends in ".ant", so "scan.tif" becomes the full path of "scan.tif" followed by
		// ".ant".
		String baseName;
		if (useExtendedName && extendedName == null)
		{
			baseName = "";
		}
		else if (extendedName == null)
		{
			baseName = fileName;
		}
		else
		{
			baseName = jiResourceLocationUtils.getFilePath(fileName, this.parentId) + extendedName;
		}
		return new StringBuilder().append(jiResourceLocationUtils.getFullFilePath(baseName, false)).append(".").append("ant")
				.toString();
	}

	/**
	  * saves the document (and its annotations) to a file or to the save url
	  */
	protected boolean saveAction(String fileName, String fileType, boolean fromButton) throws Exception
	{
		boolean saved = false;
		boolean savingToUrl = false;
		String target = fileName;
		String annotUrl = null;
		this.savingDocument = true;
		try
		{
			// A save started while another is running does nothing and returns false. The finally
			// below re-enables the document and buttons on every path out, including the early
			// return false.
			if (!this.blockButtonAccess)
			{
				try
				{
					this.blockButtonAccess = true;
					this.document.setEnabled(false, true);
					docAnnot.endAnnotation();
					this.setDocMagnifierNoPrefs(false);
					boolean buttonSavesToUrl = this.getSaveURL() != null && fromButton && this.saveButtonUsesURL;
					boolean autoSaveToUrl = this.getSaveURL() != null && !fromButton;
					// With no page selection, TIFF is chosen only when no type was passed and the
					// configured save extension is a TIFF extension.
					if (this.saveNumSelected == 0)
					{
						if (jiUtil.isEmpty(fileType))
						{
							String extension = this.getStr(jiDocumentConfig.SAVE_EXTENSION);
							if (!jiUtil.isEmpty(extension) && jiMimeTypes.isTIFFExtension(extension))
							{
								fileType = "tiff";
							}
						}
					}
					else if (!this.isSet(jiDocumentConfig.SAVEPAGE_ALWAYS_OUTPUT_TIFF) && this.saveNumActual == 1)
					{
						int length = this.saveSelectedPages.length;
						if (!this.isMultipleFilesMode())
						{
							if (length == 1)
							{
								fileType = null;
							}
							else
							{
								fileType = "tiff";
							}
						}
						else
						{
							// find the first selected page
							int firstPage;
							// Finds the first selected page as a 1-based number, so the flag for
							// page n sits at index n - 1. For example, flags {false, true, false}
							// give firstPage 2.
							for (firstPage = 1; firstPage <= length && !this.saveSelectedPages[firstPage - 1]; firstPage++) {}
							if (((jiImageHeader) this.getImageHeader(firstPage, true)).isSinglePageFile())
							{
								fileType = null;
							}
							else
							{
								fileType = "tiff";
							}
						}
					}
					else
					{
						fileType = "tiff";
					}
					if (target == null && (buttonSavesToUrl || autoSaveToUrl))
					{
						// The type parameter is joined with "?" when the save URL has no query yet
						// and with "&" otherwise. For example, "save" gives "save?type=IMAGE" and
						// "save?id=5" gives "save?id=5&type=IMAGE".
						if (this.getSaveURL().indexOf("?") == -1)
						{
							target = new StringBuilder().append(this.getSaveURL()).append("?").append("type=IMAGE")
									.toString();
						}
						else
						{
							target = new StringBuilder().append(this.getSaveURL()).append("&").append("type=IMAGE")
									.toString();
						}
						// Annotations go to the same save URL, tagged type=ANNOTATION under the
						// same "?" or "&" rule.
						if (this.getSaveURL().indexOf("?") == -1)
						{
							annotUrl = new StringBuilder().append(this.getSaveURL()).append("?").append("type=ANNOTATION")
									.toString();
						}
						else
						{
							annotUrl = new StringBuilder().append(this.getSaveURL()).append("&").append("type=ANNOTATION")
									.toString();
						}
						savingToUrl = true;
					}
					else
					{
						if (!this.document.isSaveable())
						{
							return false;
						}
						if (this.document.getCurrentDoc() != null)
						{
							SaveFile saveFile = this.getSaveFilename(target, fileType, fromButton);
							target = saveFile.filename;
							if (saveFile.overrideType != null)
							{
								fileType = saveFile.overrideType;
							}
						}
					}
					try
					{
						if (target != null)
						{
							String limitedName = jiUtil.limitFilenameLength(target, this.parentId);
							boolean reportDropped = true;
							boolean[] pagesSaved;
							try
							{
								pagesSaved = this.document.saveDocument(limitedName, fileType, this.saveNumSelected, this.saveSelectedPages, this,
										savingToUrl, reportDropped, this.burning, autoSaveToUrl, false, this.justSavingAnnots,
										jiConfig.isSet(jiConfig.SAVE_IMAGES_TO_SERVER, this.parentId), null);
							}
							finally
							{
								// justSavingAnnots applies to one save only and is cleared even if
								// saveDocument throws.
								this.justSavingAnnots = false;
							}
							// Counts as saved whenever saveDocument returned a page array.
							saved = pagesSaved != null;
							this.setProgressPercent(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "0"));
							if (autoSaveToUrl)
							{
								this.setAnnotationsChanged(false);
								this.enableAnnotationButtons();
							}
							// Outside writing modes 0 and 8, wang annotations on pages that were
							// written are marked with status 0. pagesSaved is 0-based, while
							// annotation page numbers are 1-based.
							if (jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) != jiUtil.ANNOTATION_ANT_MODE
									&& jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) != jiUtil.ANNOTATION_BURN_MODE)
							{
								jiAnnotations annots = (jiAnnotations) this.getAnnotations();
								if (annots != null)
								{
									annots.removeDeletedWangAnnotations();
									// mark the wang annotations on the saved pages as saved
									jiKeyEnumeration keys = annots.getKeys();
									while (keys.hasMoreElements())
									{
										jiAnnotationItem annot = (jiAnnotationItem) annots.getAnnotation(keys.nextElement());
										for (int pageIndex = 0; pageIndex < pagesSaved.length; pageIndex++)
										{
											if (pagesSaved[pageIndex] && pageIndex + 1 == annot.getPageNumber(-1)
													&& jiAnnotationParser.isValidWangAnnotationType(annot.getType()))
											{
												annot.setStatus(jiAnnotationItem.STATUS_NO_CHANGE);
												break;
											}
										}
									}
								}
							}
							boolean isCurrentPage = false;
							String compareName = jiUtil.strReplace(jiUtil.strReplace(limitedName.toLowerCase(), "/", "@"), "\\", "@");
							if (this.document != null && this.document.getCurrentPageObject() != null)
							{
								isCurrentPage = jiUtil.stringsMatch(this.document.getCurrentPageObject().toString().toLowerCase(),
										compareName);
							}
							// A file save to something other than the open page counts every
							// annotation. Otherwise only those whose status isn't 0 count as not
							// yet saved.
							boolean includeAll = !savingToUrl && !isCurrentPage;
							if (this.isAnnotateOK() && !this.isFileNET() && !autoSaveToUrl
									&& !this.isSet(jiDocumentConfig.SAVE_DOC_WITHOUT_ANNOTATIONS))
							{
								// Annotations are written from a copy whose attachment id is
								// cleared, so the live set keeps its own id.
								jiAnnotations copy = (jiAnnotations) this.getAnnotations().getCopy(this, null);
								copy.setAttachmentId(null);
								if (copy != null && this.getNonWangAnnotationsCount(copy, pagesSaved, !savingToUrl, includeAll) > 0
										&& jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) != jiUtil.ANNOTATION_BURN_MODE)
								{
									// The dropped-annotation warning is shown only for file saves,
									// not URL saves.
									if (reportDropped && !savingToUrl)
									{
										this.showDroppedAnnotsError(pagesSaved, true);
									}
									try
									{
										this.savingAnnots = true;
										if (savingToUrl)
										{
											URL url = new URL(annotUrl);
											String urlType = null;
											// Save URL type 2 posts as "servlet" and 1 as "post".
											// Any other value passes null.
											if (this.getSaveURLType() == 2)
											{
												urlType = "servlet";
											}
											else if (this.getSaveURLType() == 1)
											{
												urlType = "post";
											}
											this.updateServerAnnotations(copy, true, url, urlType, this.postPrefix, true, pagesSaved,
													false);
										}
										else
										{
											this.saveAnnotationsInFile(copy, this.getAnnotFilename(limitedName), pagesSaved, false, true);
										}
										this.savingAnnots = false;
									}
									catch (Exception e)
									{
										e.printStackTrace();
										if (this.burning)
										{
											throw e;
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(this.parentId, e);
						// Errors are logged and the method returns false, except while burning,
						// where they propagate to the caller.
						if (this.burning)
						{
							throw e;
						}
					}
				}
				catch (Exception e)
				{
					if (this.burning)
					{
						throw e;
					}
				}
				finally
				{
					this.blockButtonAccess = false;
					this.document.setEnabled(true);
					this.enableAnnotationButtons(true);
				}
			}
			return saved;
		}
		finally
		{
			// savingDocument stays true for the whole call, including the blocked case.
			this.savingDocument = false;
		}
	}

	/**
	  * counts the annotations on the saved pages that are not stored as wang annotations
	  */
	private int getNonWangAnnotationsCount(jiAnnotations annots, boolean[] pagesSaved, boolean local, boolean includeAll)
	{
		int count = 0;
		try
		{
			// Returns 0 for null or empty pagesSaved, and also when an exception is thrown while
			// counting.
			if (annots != null && pagesSaved != null && pagesSaved.length > 0)
			{
				jiKeyEnumeration keys = annots.getKeys();
				for (int index = 0; index < annots.getCount(); index++)
				{
					jiAnnotationItem annot = (jiAnnotationItem) annots.getAnnotation(keys.nextElement());
					// Non-wang types count, and all types count in writing modes 0 and 8. Without
					// includeAll, only annotations with a status other than 0 count.
					if ((!jiAnnotationParser.isValidWangAnnotationType(annot.getType())
							|| jiUtil.getAnnotationWritingMode(local, this.parentId) == jiUtil.ANNOTATION_ANT_MODE
							|| jiUtil.getAnnotationWritingMode(local, this.parentId) == jiUtil.ANNOTATION_BURN_MODE) && (includeAll || annot.getStatus() != jiAnnotationItem.STATUS_NO_CHANGE))
					{
						boolean onSavedPage = false;
						if (pagesSaved != null)
						{
							for (int pageIndex = 0; pageIndex < pagesSaved.length; pageIndex++)
							{
								// pageIndex is 0-based, so a match means the annotation is on page
								// pageIndex + 1.
								if (pagesSaved[pageIndex] && pageIndex + 1 == annot.getPageNumber(pageIndex))
								{
									onSavedPage = true;
								}
							}
						}
						else
						{
							onSavedPage = true;
						}
						if (onSavedPage)
						{
							count++;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}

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
                key = keys.nextElement();
                annot = (jiAnnotationItem) annots.getAnnotation(key);
                // The original key is kept after the page number so that entries on the same page
                // still get distinct keys.
                annotsAsVector.put(annot.getPageNumber(-1) + key, annot);
            }
            keys = annotsAsVector.keys();

            for (int i = 0; i < annots.getCount(); i++) {
                key = keys.nextElement();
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
                        buf.append(strRes(jiMsgConstants.docPage));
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

  /**
   * Sets the frame title from the current object, or from the filename when there is none. The
   * title is left alone when it already equals the source, ignoring case.
   */
  private final void checkTitleBar()
  {
    try
    {
      if(document != null)
      {
        jiImageHeader ih = document.getImageHeader();

        if(ih != null)
        {
          String strTitleSource;

          if(ih.currentObject != null)
          {
            strTitleSource = ih.currentObject.toString();
          }
          else
          {
            strTitleSource = ih.filename;
          }

          Frame f = jiAWTUtils.getFrame(this);

          if(f != null)
          {
            String strTitle = f.getTitle();

            if(strTitle != null)
            {
              if(!strTitle.toLowerCase().equals(strTitleSource.toLowerCase()))
              {
                f.setTitle(jiUtil.getDisplayableFilename(strTitleSource));
              }
            }
            else
            {
              f.setTitle(jiUtil.getDisplayableFilename(strTitleSource));
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Failures are logged so a status update never interrupts the caller's work.
   */
  private final void showPercent(int p)
  {
    try
    {
      showStatus(new jiStatusEvent(this, jiStatusEvent.PROGRESS, p));
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Returns null once stopped, even though originalDoc still holds the last value.
   */
  public final Object getOriginalDocument()
  {
    if(!stopped)
    {
      return originalDoc;
    }
    else
    {
      return null;
    }
  }

    @Override
  public Object getDocumentId()
  {
    return getOriginalDocument();
  }

    protected final void setOriginalDocument(Object in)
  {
    originalDoc = in;
  }

    public static final String getImageError () { return jiUtil2.getImageError(); }

    public void open(LocalDocumentSource in, int rotation) throws Exception {
    openLocalWithMimetype(in, null, in.getMimeType(), rotation, null);
  }

    public void openLocalWithMimetype(LocalDocumentSource in, String optMimeType, String displayMimeType, int rotation, jiDocumentListener documentListener1) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openLocalWithMimetypeDoc(in, optMimeType, displayMimeType, rotation, documentListener1);
  }

    protected void openLocalWithMimetypeDoc(LocalDocumentSource in, String optMimeType, String displayMimeType, int rotation, jiDocumentListener documentListener1) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openLocalWithMimetypeAction(in, optMimeType, displayMimeType, rotation, documentListener1);
  }

    public void open(String in) throws Exception
  {
    open(in, 1);
  }

  /**
   * Each open entry point resets the load flag, original document, image flag and error text
   * before delegating. The protected openDoc methods repeat the reset, so an override or direct
   * caller starts from the same state.
   */
  public final void open(String in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    docLoaded = false;
    strOpenError = null;
    openDoc(in, rotation);
  }

    public final void setAppletParamsProcessed(boolean in)
  {
    appletParamsProcessed = in;
  }

    public final String getTemporaryFilename()
  {
    return jiCacheFile.getCacheFile(parentId).getTempFilename();
  }

    public final void open(byte[] b, int rotation)
  {
    openAction(b, rotation);
  }

  /**
   * Exceptions are logged rather than thrown, so callers of open(byte[], int) see no failure
   * directly.
   */
  public final void openAction(byte[] b, int rotation)
  {
    docLoaded = false;

    try
    {
      String strTempFile;
      strTempFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
      jiFile os = jiFileFactory.get().createInstance(strTempFile, true, false, 0, false, this.parentId);
      os.write(b);
      // The file is closed before openDoc, so all bytes are written before the filename is handed
      // on. originalDoc then names the temporary file, not the array.
      os.close();
      originalDoc = strTempFile;
      jiUtil2.setImageOK(true);
      strOpenError = null;
      openDoc(strTempFile, rotation);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

    protected void openDoc(String in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, rotation);
  }

    private void openAction(String in, int rotation) throws Exception
  {
    openAction(in, null, rotation);
  }

    private void openLocalWithMimetypeAction(LocalDocumentSource con, String optMimeType, String displayMimeType, int rotation, jiDocumentListener documentListener1) throws Exception
  {
    openDocument(con, optMimeType, displayMimeType, rotation, null, null, null, documentListener1);
  }

    private void openAction(String in, String in2, int rotation) throws Exception
  {
    strOpenError = null;
    Object obj = jiUtil.getURL(null, in, this.parentId);
    Object obj2 = jiUtil.getURL(null, in2, this.parentId);

    // Both values open as URLs only when the first resolves to a URL and the second is absent or
    // also a URL. On this path open errors are logged here; on the string path they propagate to
    // the caller.
    if((obj instanceof URL) && ((obj2 == null) || (obj2 instanceof URL)))
    {
      try
      {
        openDocument(obj, null, null, rotation, null, obj2, null);
      }
      catch(Exception e1)
      {
        jiLogManager.handleException(parentId, e1);
      }
    }
    else
    {
      openDocument(in, null, null, rotation, null, (in2 == null) ? null : in2, null);
    }
  }

    public final void open(String in, String in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(in, in2, rotation);
  }

    protected void openDoc(String in, String in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, in2, rotation);
  }

    public final void open(URL in) throws Exception
  {
    open(in, 1);
  }

    public final void open(URL in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    docLoaded = false;
    openDoc(in, rotation);
  }

    protected void openDoc(URL in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, rotation);
  }

    private void openAction(URL in, int rotation) throws Exception
  {
    strOpenError = null;
    openDocument(in, null, null, rotation, null, null, null);
  }

    public final void open(URL in, URL in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(in, in2, rotation);
  }

    protected void openDoc(URL in, URL in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, in2, rotation);
  }

    private void openAction(URL in, URL in2, int rotation) throws Exception
  {
    strOpenError = null;
    openDocument(in, null, null, rotation, null, in2, null);
  }

  // get&set Description

  public void setDescription(String in)
  {
    try
    {
      if(document != null)
      {
        document.setDescription(in);
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

    public String getDescription()
  {
    try
    {
      if(document == null)
      {
        return null;
      }
      else
      {
        return document.getDescription();
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }

    return null;
  }

    public String getPageDescription()
  {
    try
    {
      if(document == null)
      {
        return null;
      }
      else
      {
        return document.getPageDescription();
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }

    return null;
  }

    public void openList(URL in, int rotation)
  {
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openListAction(in, rotation);
  }

  /**
   * Reopens the last URL list with rotation 1, and does nothing if no URL list has been opened.
   */
  public final void reloadList()
  {
    if(urlList != null)
    {
      openList(urlList, 1);
    }
  }

    public final void reloadAnnotations()
  {
    reloadAnnotationsAction();
  }

    public final void reloadAnnotationsAction()
  {
    try
    {
      if(annotationsSource != null)
      {
        // The reload runs only in reading modes other than 1. Current annotations are removed
        // first, then pages 0 through the current page are parsed again.
        if(jiUtil.getAnnotationReadingMode(docIsLocal, parentId) != 1)
        {
          jiAnnotations anns = (jiAnnotations)getAnnotations();

          if(anns != null)
          {
            anns.removeAll();  // zap current
          }

          int firstPage, lastPage;

          firstPage = 0;
          lastPage = getPage();

          // On failure the focus is restored once, the pending flag is cleared, and the error is
          // raised.
          if(!parseAnnotationFile(annotationsSource, firstPage, lastPage))
          {
            if(resetFocusOnOopen)
            {
              jiUtil2.restoreFocus();
              resetFocusOnOopen = false;
            }

            throw new jiAnnotationException("Failed to parse annotations");
          }

          document.redraw(true);

        }
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Error e)
    {
      throw e;
    }
    catch(Throwable e)
    {
      throw new RuntimeException(e);  // so callers don't have to declare checked exceptions
    }
  }

    final void openListAction(URL in, int rotation)
  {
    strOpenError = null;
    jiNetCache nc = null;

    try
    {
      // The URL is recorded before fetching, so reloadList can repeat this request even when the
      // fetch fails.
      isURLList = true;
      urlList = in;
      jiUtil2.setRetrievalText(false, null);  // remove any message that was displayed via getDocument, if any
      jiUtil2.setRetrievalText(null);
      nc =  new jiNetCache(parentId);
      nc.addjiStatusListener(this);
      nc.setAlwaysShowProgress(true);

      LocalDocumentSource con2;
      // Status events from the fetch reach this panel through the listener added above. The
      // finally block removes that listener and releases the cache.
      con2 = nc.getFile(9, in, true, false, null, this, this, this);

      if(con2 != null)
      {
        if(con2 instanceof FileBasedDocumentSource)
        {
          openList(in, ((FileBasedDocumentSource)con2).getFileDocumentSourceFilename(), rotation);
        }
        else  // non-file based - should not occur, but just in case copy to file:
        {
          // The list parser reads by filename, so a source that is not file based is first copied
          // to a temporary cache file.
          String strFilename = jiCacheFile.getCacheFile(parentId).getTempFilename();
          con2.copyToFilesystem(strFilename, parentId, true);
          openList(in, strFilename, rotation);
        }
      }
    }
    catch(Exception e)
    {
      if((!closing) && (!stopping))
      {
        jiLogManager.handleException(parentId, e);
      }
      else
      {
        jiLogManager.handleException(parentId, e);
      }

      showStatus("");
    }
    finally
    {
      if(nc != null)
      {
        nc.setAlwaysShowProgress(false);
      }

      try
      {
        if(nc != null)
        {
          nc.removejiStatusListener(this);

          if(nc != null)
          {
            nc.releaseResources();
          }
        }
      }
      catch(Exception e2)
      {
        jiLogManager.handleException(parentId, e2);  // can't do much
      }
    }
  }

    public void openList(String in, int rotation)
  {
    openList(in, in, rotation);
  }

    public void openList(Object con, String in, int rotation)
  {
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openListAction(con, in, rotation);
  }

    public void setFileBase(URL in)
  {
    filebase = in;
  }

  /**
   * Falls back to the code base when no file base was set. List entries are resolved against this
   * value.
   */
  public URL getFileBase()
  {
    if(filebase != null)
    {
      return filebase;
    }
    else
    {
      return jiUtil2.getCodeBase(parentId);
    }
  }

    private void openListAction(String in, int rotation)
  {
    openListAction(in, in, rotation);
  }

    void openListAction(Object con, String in, int rotation)
  {
    strOpenError = null;

    try
    {
      jiFileRead is = jiFileFactory.get().createInstance(in, false, false, 0, this.parentId);
      byte[] b = null;
      String strListEncoding = null;

      if(isSet(jiDocumentConfig.FILELIST_PROCESS_BOM))
      {
        jiInputStreamWrapper isw = new jiInputStreamWrapper(is);

        jiBOMInputStream bomis = new jiBOMInputStream(isw);

        try
        {
          // When a byte order mark is found, its encoding decodes the list and the mark is skipped
          // so it does not end up in the first entry.
          if(bomis.getBOM() != jiBOMInputStream.BOM.NONE)
          {
            strListEncoding = bomis.getBOM().encoding();
            bomis.skipBOM();
          }

          // If reading fails here, b stays null and the String constructor below throws, which the
          // outer catch logs.
          b = new byte[bomis.available()];
          bomis.read(b);
        }
        catch(Exception e2)
        {
          jiLogManager.handleException(parentId, e2);
        }
        finally
        {
          if(bomis != null)
          {
            try
            {
              bomis.close();
            }
            catch(IOException e)
            {
            }
          }
        }
      }
      else
      {
        // The whole file is read in one call into a buffer sized by getLengthExcludingExtension.
        b = new byte[(int)is.getLengthExcludingExtension()];
        is.read(b);
        is.close();
      }

      String strList = null;

      if(strListEncoding == null)
      {
        // Without a detected mark the bytes are decoded with the platform default charset.
        strList = new String(b);
      }
      else
      {
        strList = new String(b, strListEncoding);
      }

      int iLen = strList.length();

      List v = new ArrayList();
      List vTEVs = new ArrayList();
      String s = "";
      String s2 = "";
      int iLine = 0;
      int iCount = 0;
      // Progress is reported every iLen/25 characters, so 1000 characters give an update every 40.
      // Under 25 characters charStep is 0, the counter goes negative at once and no intermediate
      // update is shown.
      int charStep = iLen / 25;
      int charCountdown = charStep;
      boolean bTEVs = false;
      char c;
      showPercent(0);
      showStatus(strRes(jiMsgConstants.ioOpeningList) + "...");

      // parse for filename=
      boolean bFilenameSupplied = false;

      for(iCount = 0; iCount < iLen; iCount++)
      {
        c = strList.charAt(iCount);

        // Every control character ends a line, tab included, so a tab inside an entry splits it in
        // two. CR LF yields one entry because the second break comes while iLine is 0 and is
        // skipped.
        if(c < ' ')  // new line
        {
          if(iLine > 0)
          {
            // Only the emptiness test trims. The stored entry keeps any leading or trailing
            // spaces.
            if(!jiUtil.isEmpty(s.trim()))
            {
              try
              {
                // Handle single file specification (via filename=).
                if (s.startsWith("filename="))
                {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    jiLogManager.logText(this.parentId, "Detected filelist filename marker");

                  // Only allowed at first entry of the filelist.
                  if (v.size() == 0)
                  {
                    v.add(s.substring("filename=".length()));
                    bFilenameSupplied = true;
                    break;
                  }
                  else
                  {
                    // After this message the line still goes through the prefix test below and,
                    // lacking "t ", is added to v as written.
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                      jiLogManager.logText(this.parentId, "Marker is invalid as files have already been supplied, ignoring");
                  }
                }

                // A line shorter than two characters makes substring throw, and the catch below
                // keeps it as an ordinary entry. The "t " prefix matches in any case, so "T "
                // counts too.
                if(s.substring(0, 2).toLowerCase().equals("t "))
                {
                  bTEVs = true;
                  String t = s.substring(2);
                  vTEVs.add(t);
                }
                else
                {
                  v.add(s);
                }
              }
              catch(Exception e)
              {
                v.add(s);
              }
            }

            s = "";
            iLine = 0;
          }
        }
        else
        {
          s = s + c;
          iLine++;
        }

        charCountdown--;

          if( charCountdown == 0 )
        {
          charCountdown = charStep;
          showPercent(100*iCount/iLen);
          showStatus(strRes(jiMsgConstants.ioOpeningList) + " " + v.size() + " " + strRes(jiMsgConstants.ioOpeningListPages) + "...");
        }
      }

      showStatus(strRes(jiMsgConstants.ioOpeningList) + " " + v.size() + " " + strRes(jiMsgConstants.ioOpeningListPages) + "...");

      // The bFilenameSupplied test keeps the filename line, still held in s after the break, from
      // being added a second time.
      if((iLine > 0) && (!bFilenameSupplied))
      {
        if(!jiUtil.isEmpty(s.trim()))
        {
          try
          {
            // Handle single file specification (via filename=).
            if (s.startsWith("filename="))
            {
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(this.parentId, "Detected filelist filename marker");

              // Only allowed at first entry of the filelist.
              if (v.size() == 0)
              {
                v.add(s.substring("filename=".length()));
                bFilenameSupplied = true;
              }
              else
              {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                  jiLogManager.logText(this.parentId, "Marker is invalid as files have already been supplied, ignoring");
              }
            }

            if(s.substring(0, 2).toLowerCase().equals("t "))
            {
              bTEVs = true;
              String t = s.substring(2);
              vTEVs.add(t);
            }
            else
            {
              v.add(s);
            }
          }
          catch(Exception e)
          {
            v.add(s);
          }
        }

        s = "";
        s2 = "";
        iLine = 0;
      }

      if(v.size() > 0)
      {
        // Progress is reported every tenth of the entries, with a floor of one. 250 entries update
        // every 25; 7 entries update on every entry.
        int entryStep = v.size() / 10;
        int entryCountdown = entryStep;

        if(entryCountdown == 0)
        {
          entryCountdown = 1;
        }

        Object[] a = new Object[v.size()];
        Object[] aTEVs = null;

        if(bTEVs)
        {
          aTEVs = new Object[vTEVs.size()];
        }

        showPercent(0);
        showStatus(strRes(jiMsgConstants.ioProcessingList) + "...");

        for(int i = 0; i < v.size(); i++)
        {
          String o = (String)v.get(i);
          String oTEV = null;

          // Text entries pair by position: the i-th "t " line goes with the i-th other line,
          // wherever each stands in the file. When there are fewer text lines, get throws and is
          // logged, and that aTEVs slot stays null.
          if(bTEVs)
          {
            try
            {
              oTEV = (String)vTEVs.get(i);
            }
            catch(Exception e)
            {
              jiLogManager.handleException(parentId, e);
            }
          }

          a[i] = getListEntry(getFileBase(), o);

          if(oTEV != null)
          {
            aTEVs[i] = getListEntry(getFileBase(), oTEV);
          }

          entryCountdown--;

          if( entryCountdown == 0 )
          {
            entryCountdown = entryStep;

            if(entryCountdown == 0)
            {
              entryCountdown = 1;
            }

            showPercent(100*i/v.size());
            showStatus(strRes(jiMsgConstants.ioProcessingList) + " " + (i+1) + " " + strRes(jiMsgConstants.ioOpeningListPages) + "...");
          }
        }

        showStatus("");
        showPercent(0);

        if(bFilenameSupplied == false)
        {
          if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            jiLogManager.logText(this.parentId, "Opening multiple files (pageN) via filelist");

          if(aTEVs != null)
          {
            openDoc(con, a, aTEVs, rotation);
          }
          else
          {
            openDoc(con, a, rotation);
          }
        }
        else
        {
          // Open single file.
          if (a.length > 0)
          {
            Object obj = a[0];
            Object objTEV = null;

            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
              jiLogManager.logText(this.parentId, "Opening single file via filelist");

            if((aTEVs != null) && (aTEVs.length > 0))
            {
              objTEV = aTEVs[0];
            }

            // the text entry is not passed on when a single file is opened
            if(obj instanceof URL)
            {
              if(objTEV != null)
              {
                openDoc((URL) obj, rotation);
              }
              else
              {
                openDoc((URL)obj, rotation);
              }
            }
            else if(obj instanceof String)
            {
              if(objTEV != null)
              {
                openDoc((String) obj, rotation);
              }
              else
              {
                openDoc((String)obj, rotation);
              }
            }
            else
            {
              if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(this.parentId, "Unable to open file, unknown object");
            }
          }
          else
          {
            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
              jiLogManager.logText(this.parentId, "Unable to open file, no files sent");
          }
        }
      }
    }
    catch(Exception e)
    {
      showStatus("");
      jiLogManager.handleException(parentId, e);
      showStatus("");
    }
  }

    private Object getListEntry(URL github, String entry) throws MalformedURLException
  {
    String tempFile = entry;
    Object a;

    // With original entry processing, entries judged to be URLs become URL objects and the rest
    // stay strings; new URL may throw for such an entry. Otherwise the entry goes through
    // jiUtil.getURL with github as the first argument.
    if(isSet(jiDocumentConfig.FILELIST_ORIGINAL_ENTRY_PROCESSING))
    {
      if(jiUtil.isURL(entry))
      {
        // absolute
        a = new URL(entry);
      }
      else
      {
        // relative
        a = entry;
      }
    }
    else
    {
      a = jiUtil.getURL(github, entry, true, this.parentId);

      // prevent bad URLs

      int iIdx1 = a.toString().indexOf(":");

      if(iIdx1 >= 0)
      {
        int iIdx2 = a.toString().indexOf(":", iIdx1+1);

        if(iIdx2 >= 0)
        {
          int iIdx3 = a.toString().indexOf(":", iIdx2+1);

          if(iIdx3 >= 0)
          {
            a = entry;
          }
        }
      }
    }

    return a;
  }

    public final void openPages(Object[] in, int rotation) throws Exception
  {
    openPages(null, in, rotation);
  }

    public final void openPages(Object con, Object[] in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = createOriginalDocValue(con, in, rotation);
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(con, in, rotation);
  }

    private Object createOriginalDocValue(Object con, Object[] in, int rotation)
  {
    Object o = null;

    if(con != null)
    {
      o = con;
    }
    else if(in != null)
    {
      // rotation serves here as a 1-based index and must be below in.length. With rotation 2 and
      // three pages the key is in[1], while rotation 3 falls through to a generated name.
      if((rotation > 0) && ((rotation < in.length)))
      {
        o = in[rotation-1];
      }
      else
      {
        // origCount is static, so generated keys such as "pages0" and "pages1" differ across all
        // instances.
        o = "pages" + origCount++;
      }
    }
    else
    {
      o = "pages" + origCount++;
    }

    return o;
  }

  /**
   * Unlike the other openDoc overloads this leaves originalDoc unchanged; openPages sets it
   * beforehand through createOriginalDocValue.
   */
  protected void openDoc(Object con, Object[] in, int rotation) throws Exception
  {
    docLoaded = false;
    strOpenError = null;
    openAction(in, rotation);
  }

    private void openAction(Object[] sources, int startDiv) throws Exception {
    strOpenError = null;
    if (sources!=null) {
      // An empty array and a null array (below) both end with the same error text and open
      // nothing.
      if (sources.length==0) {
        strOpenError = strRes(jiMsgConstants.ioOpen) + " - " + strRes(jiMsgConstants.ioNoPages);
      } else {
        // Clamps the requested start into 1..sources.length, so startDiv 0 opens the first entry
        // and startDiv 9 with 3 sources opens the third; div stays 1-based and is indexed as
        // div-1.
        int div = Math.max(Math.min(startDiv, sources.length), 1);
        if (sources[div-1] instanceof String) {
          String source = sources[div-1].toString();
          // A failure while opening a URL string, including a malformed URL, is logged and
          // swallowed here, while the non-URL branches let exceptions reach the caller.
          if (jiUtil.isURL(source))
            try {
              openDocument(new URL(source), null, null, div, sources, null, null);
            } catch (Exception e) {
              jiLogManager.handleException(parentId, e);
            } 
          else {
            openDocument(source, null, null, div, sources, null, null);
          }
        } else if (sources[div-1] instanceof PageLocator) {
          PageLocator pl = (PageLocator)sources[div-1];
          openDocument(pl.getDocumentSource(), null, pl.getMimetype(), div, sources, null, null);
        } else if (sources[div-1] instanceof LocalDocumentSource) {
          LocalDocumentSource lds = (LocalDocumentSource)sources[div-1];
          openDocument(sources[div-1], null, lds.getMimeType(), div, sources, null, null);
        } else
          openDocument(sources[div-1], null, null, div, sources, null, null);
      }
    } else {
      strOpenError = strRes(jiMsgConstants.ioOpen) + " - " + strRes(jiMsgConstants.ioNoPages);
    }
  }

    public final void openPagesAndThumbs(Object[] pageUrls, Object[] thumbnailUrls, int startDiv) throws Exception {
    openPagesAndThumbs(null, pageUrls, thumbnailUrls, startDiv);
  }

    public final void openPagesAndThumbs(Object parent, Object[] pageUrls, Object[] thumbnailUrls, int startDiv) throws Exception {
    docLoaded = false;
    originalDoc = createOriginalDocValue(parent, pageUrls, startDiv);
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(parent, pageUrls, thumbnailUrls, startDiv);
  }

  /**
   * Resets the load state itself, so it holds even when called without going through
   * openPagesAndThumbs.
   */
  protected void openDoc(Object parent, Object[] pageUrls, Object[] thumbnailUrls, int startDiv) throws Exception {
    docLoaded = false;
    strOpenError = null;
    openAction(pageUrls, thumbnailUrls, startDiv);
  }

    private void openAction(Object[] pageUrls, Object[] thumbUrls, int startDiv) throws Exception {
    strOpenError = null;
    // Nothing is opened and no error text is set unless both arrays are non-null; only element 0
    // of each is read, so each must hold at least one entry.
    if (pageUrls!=null && thumbUrls!=null) {
      // The type of pageUrls[0] alone decides how thumbUrls[0] is converted, so both arrays are
      // expected to hold the same kind of value; startDiv is passed on unclamped here.
      if (pageUrls[0] instanceof String) {
        if (jiUtil.isURL(pageUrls[0].toString()))
          try {
            openDocument(new URL(pageUrls[0].toString()), null, null, startDiv, pageUrls, new URL(thumbUrls[0].toString()), thumbUrls);
          } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
          } 
        else
          openDocument(pageUrls[0].toString(), null, null, startDiv, pageUrls, thumbUrls[0].toString(), thumbUrls);
      } else {
        openDocument(pageUrls[0], null, null, startDiv, pageUrls, thumbUrls[0], thumbUrls);
      }
    }
  }

    public Object getDocument() {
      return document.getDocument();
  }

    public final jiDocHandler getDocHandler() {
    return document;
  }

    public final void saveAnnotations() {
   saveAnnotations(false, true, false, false);
  }

    public final void saveAnnotationsFromJavascript() {
    saveAnnotationsFromJavascript(false);
   }

  
  /**
   * savingAnnotations is set before the merge starts.
   */
  public final void saveAnnotationsFromJavascript(boolean userEntitledOnly) {
    savingAnnotations = true;
    mergeAndSaveAnnotations(true);
  }

    public final void burnAnnotationsFromJavascript(boolean displayToUser) {  
    burnAnnotationsInThread(false, displayToUser, false);
  }

    final void burnAnnotationsInThread(boolean burnReceiptRequired, boolean displayToUser, boolean closing) {
    try {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
        jiLogManager.logText(parentId, "Annotation burn: user clicked on burn button...");
      // At most one burn thread runs at a time; a request made while one is running is dropped
      // silently, and the thread clears burningThread in finally so the next request can start.
      if (burningThread==null)
        burningThread = jiThreadFactory.createAndStart(parentId, new jiBurnThread(burnReceiptRequired, displayToUser, closing), true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

    class jiBurnThread implements Runnable {
    boolean withWait = false, promptUser = true, closing = false;
    
    public jiBurnThread(boolean withWait, boolean promptUser, boolean closing) {
      this.withWait = withWait;
      this.promptUser = promptUser;
      this.closing = closing;
    }
    
    @Override
		public void run()
		{
			try {
				jiDocument.this.burnAnnotationsAction(withWait,promptUser);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				// Cleared even when the burn throws, so a later burn can start a new thread.
				burningThread = null;
			}
		}
  }

    private final void burnAnnotationsAction(boolean burnReceiptRequired, boolean promptUser) {
    burnAnnotationsAction(burnReceiptRequired, promptUser, false, false);
  }

    private boolean isBurnTrial(Entitlement lic) {
    LicenseInfo info = lic.getLicensedModuleInfo(Entitlement.Module.BURN);
    if (info!=null && info.isLicensed() && info.isTrial())
      return true;
    else
      return false;
  }

  
  /**
   * Checks run in this order and each one ends the burn quietly, with at most a trace line:
   * license, annotate permission, burnable format, configured burn handler. No exception escapes
   * this method.
   */
  private final void burnAnnotationsAction(boolean burnReceiptRequired, boolean promptUser, boolean inThisThread, boolean showBusyMsg) {
    try { 
      if (!jiUtil2.isBurnLicAvailable(parentId))
        return;
      
      if (isBurnTrial(lic) && !jiBaseUtil.shownTrialRedactionDialog) {
        jiBaseUtil.shownTrialRedactionDialog = true;
      }
          
      if (!isAnnotateAllowed())
        return;

      if (!canBurn()) {
        String notBurnableMessage = document.getFormat() + ": " + strRes(jiMsgConstants.annBurnInvalidFormat);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: " + notBurnableMessage);
        return;
      }

      if (getServerAnnotationBurnHandler()==null) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: " + jiMsg.strRes(jiMsgConstants.annBurnNoURL, parentId, new String[] {"annotationBurnURL"}));
        return;
      }

      saveAnnotation();
      
      boolean changedMode = false;
      // Worksheets are burned in sheet mode. Forcing burnReceiptRequired makes a caller off the
      // dispatch thread wait for the burn thread, so the switch back to page mode below happens
      // after the burn.
      if (isWorksheetDocument() && (isForcedPageMode() || !isSheetViewMode()) && !document.isMultipleFiles()) {
        burnReceiptRequired = true;
        switchToSheetModeAnnotations();
        changedMode = true;
      }
           
      jiBurnTranslator annotEncoder = null;
      jiAnnotationFilter filter = getBurnAnnotationFilter();
      // Polling always takes the native branch, so whenever polling is available annotEncoder is a
      // jiWrappedXMLAnnotationEncoder, which the casts further down rely on.
      if ("native".equals(getStr(jiDocumentConfig.BURN_FORMAT)) || getServerEnvironment().isRedactToFilePollingAvailable()) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: using native format for burn annotations");
        // Every page is marked for burning and none for printing.
        int numPages = getNumPages(true);
        boolean[] burnPage = new boolean[numPages];
        boolean[] printPage = new boolean[numPages];
        for (int i=0; i<numPages; i++) {
          burnPage[i] = true;
          printPage[i] = false;
        }
        byte[] bytes = annotationProcessor.getAnnotationsBytes(getAnnotations(), this, this, false, burnPage, getAnnotationEncoding(), isMultiPageSingleFile(),
                                                               isAllowXML(), printPage, false, filter, true);
        String format = annotationProcessor.getAnnotationFormat();
        // A null format leaves annotEncoder null, which ends in the failure trace further down;
        // the same happens if building the encoder throws.
        if (format == null) {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
            jiLogManager.logText(parentId, "Annotation burn: could not determine format");
        } else {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
            jiLogManager.logText(parentId, "Annotation burn: burn annotation format: " + format);
          String convertToMimeType = null;
          // Conversion to pdf is requested only when both polling and
          // CONVERT_DOCUMENTS_BEFORE_REDACTION are set.
          if (getServerEnvironment().isRedactToFilePollingAvailable() && isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION)) {
            convertToMimeType = "pdf";
          }
          jiParameterMap parameterMap = getInputParameters(false);
          jiDocumentParameterNodeXMLBuilder xmlBuilder = new jiDocumentParameterNodeXMLBuilder(parentId, parameterMap, new jiDocumentParameterNode());
          jiConfigWriter configWriter = null;
          try {
            configWriter = new jiConfigWriter(jiVersionUtils.getCodeVersionWithNull(parentId, CommonUtil.isServer()), "UTF-8");
            annotEncoder = new jiWrappedXMLAnnotationEncoder(getDocumentConfig(), getAnnotations(), bytes, this.getCurrentDoc(), this.getPages(), null, format, getAnnotationEncoding(), xmlBuilder, isBurningToPDF(), jiVersionUtils.getCodeVersionWithNull(parentId, CommonUtil.isServer()), convertToMimeType, configWriter); 
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        annotEncoder = new jiSimpleXMLAnnotationEncoder(this, getAnnotations(), filter); 
      }
      
      if (annotEncoder!=null) {
        if (annotEncoder.hasAnnotationToStream()) {
          boolean ok = true;
          String promptMessage = null;
          if (annotEncoder.hasUnburnableAnnotations() && !isSet(jiDocumentConfig.BURN_ALL_ANNOTS) && getEditMode()!=EditMode.REDACT) {
            ok = true;
          }
          if (promptUser) {
            promptMessage = null;
            if (showBusyMsg)
              promptMessage = strRes(jiMsgConstants.annBurnConfirmClose);
            else if (!isSet(jiDocumentConfig.RECEIVE_BURNT_DOC))
              promptMessage = strRes(jiMsgConstants.annBurnConfirmBurn1) + "\n" + strRes(jiMsgConstants.annBurnConfirmBurn2);
            if (promptMessage!=null) {
              
              ok = false;
            }
          }
          if (ok) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
              jiLogManager.logText(parentId, "Annotation burn: user elected to continue burn...");
            String title = null;
            Runnable burnRunner = null;
            boolean convertForBurning = jiWrappedXMLAnnotationEncoder.checkPages(getPages());
            // Returning here also skips the switch back to page mode at the end of this method.
            if (isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION) && getInt(jiDocumentConfig.EMAIL_RENDERER) != jiDocumentConfig.EMAIL_RENDERER_JAVA_HTML_EDITORKIT) {
              if (isSet(jiDocumentConfig.DISALLOW_PAGE_N_REDACTION_OF_EMAIL_RENDERER_2) && convertForBurning) {
                return; // requested not to continue
              }
            }
            if (getServerEnvironment().isRedactToFilePollingAvailable()) {
              // File ID 1 is sent only when the pages need conversion; otherwise null is sent.
              Integer fileIDtoSend = convertForBurning ? Integer.valueOf(1) : null;
              if (isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION)) {
                Object orig = getOriginalDocument();
                boolean isAttach = false;
                if (orig != null && isSet(jiDocumentConfig.CONVERT_ATTACHMENTS_BEFORE_REDACTION))
                  isAttach = orig.toString().contains("#attach");
                burnRunner = new ConvertDocumentPolling(this, getServerAnnotationBurnHandlerURL(), (jiWrappedXMLAnnotationEncoder)annotEncoder, 
                                                        fileIDtoSend, isAttach);
              } else {
                burnRunner = new BurnAnnotationsPolling(this, getServerAnnotationBurnHandlerURL(), (jiWrappedXMLAnnotationEncoder)annotEncoder);
              }
            } else {
              if (isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION)) {
                if (convertForBurning) {
                  // Page numbers are 1-based and run up to getPages().length inclusive.
                  for (int pageNumber = 1; pageNumber <= getPages().length; pageNumber++) {
                    updateAnnotEncoderIfShouldConvert(annotEncoder, pageNumber);
                  }
                } else {
                  updateAnnotEncoderIfShouldConvert(annotEncoder, 1);
                }
              }
              burnRunner = new jiBurnAnnotations(this, getServerAnnotationBurnHandlerURL(), annotEncoder, parentId); 
            }

            // With inThisThread the burn runs synchronously and no burn thread is created.
            if (inThisThread) {
              if (burnRunner!=null)
                burnRunner.run();
            } else {
              if (burnRunner!=null) {
                jiThread burnThread = jiThreadFactory.createAndStart(parentId, burnRunner, true);
                // The join only happens off the dispatch thread, so the dispatch thread is never
                // blocked waiting for a burn.
                if (!jiUtil2.isDispatchThread() && burnReceiptRequired) 
                  jiUtil.compatibleJoin(burnThread, parentId);
              }
            }
          } else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
              jiLogManager.logText(parentId, "Annotation burn: user cancelled burn");
            // The status text and hiding the retrieval text depend on showBusyMsg, but the cancel
            // event is always fired to JavaScript.
            if (!showBusyMsg)
              document.setStatus(new jiStatusEvent(this, 9, strRes(jiMsgConstants.annBurnCancelled)));
            fireJSEvent(this, 51, "annotationburn: cancelled", -1, -1, 0, 0);
            if (!showBusyMsg) {
              showingRetrievalText.set(true);
              hideRetrievalText(800L);
            }
          }
        } else {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
            jiLogManager.logText(parentId, "Annotation burn: " + strRes(jiMsgConstants.annBurnNoAnnots));
        }
      } else {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: Failure generating burn annotations");
      }
      // Restores page mode and regenerates the document whenever sheet mode was switched on above.
      if (changedMode) {
        switchToPageModeAnnotations();
        document.generate();
      } 
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

    private final jiAnnotationFilter getBurnAnnotationFilter() {
    // For an incremental burn, annotations that are already burnt are left out.
    boolean includeBurnt = !isSet(jiDocumentConfig.ANNOTATION_BURN_INCREMENTAL);
    jiAnnotationBurnFilter filter = new jiAnnotationBurnFilter(isBurningToPDF(), isSet(jiDocumentConfig.BURN_ALL_ANNOTS));
    filter.setIncludeBurnt(includeBurnt);
    // Uneditable annotations are added only when configured, and then for the current userId and
    // admin flag.
    if (isSet(jiDocumentConfig.ANNOTATION_BURN_UNEDITABLE_ALWAYS)) {
      filter.setIncludeUneditableAnnotations(true, userId, userAdmin);
    }
    return filter;
  }

  
  /**
   * True for TIF-compatible documents, when all formats may be converted to TIFF, or when the
   * output is PDF.
   */
  public final boolean canBurn() {
    return (
            document.isTIFCompatible() || 
            isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF) || isBurningToPDF()
           );
  }

  
  /**
   * PDF output needs both the matching original format and its flag; a DOCX original with only
   * ANNOTATION_BURN_PDF_TO_PDF set gives false.
   */
  public final boolean isBurningToPDF() {
    return ((document.isOriginalPDF() && isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF)) || 
            (document.isOriginalDOCX() && isSet(jiDocumentConfig.ANNOTATION_BURN_DOCX_TO_PDF)) ||
            (document.isOriginalPPTX() && isSet(jiDocumentConfig.ANNOTATION_BURN_PPTX_TO_PDF)));
  }

  
  /**
   * The current annotation is saved before merging, and the merged set is then persisted.
   */
  private void savePageRotation() {
    try {
      saveAnnotation();
      mergeAnnotations((jiAnnotations)getAnnotations(), false);
      saveAnnotations(false, false, true, true);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    
  /**
   * openAction reads only ds and localMimetype from a locator; pageNumber is not read there.
   */
  public static class PageLocator {
    public LocalDocumentSource ds;
    public int pageNumber;
    public String localMimetype = null;
    public String getMimetype() { return localMimetype; }
    public LocalDocumentSource getDocumentSource() { return ds; }
  }

   /**
    * Save annotations and set the save flag to false.
    *
    * @param sheetMode - true to force the viewer to save in Excel sheet mode
    * @param promptAllowed - whether a final prompt is allowed
    * @param forceServer - force annotations to be saved to server
    * @param isFilenetSave - true to only check FileNET page rotation changes instead of
    *   the general annotation changed flag
    * @see #alwaysUseServer
    */

   final void saveAnnotations(boolean sheetMode, boolean promptAllowed, boolean forceServer, boolean isFilenetSave) {
      // savingAnnots is cleared on the early return and again after both catch blocks. Code that
      // checks it during the save must not see it left set.
      savingAnnots = true;                            //so we don't set changed to true
      try {
         if (!isAnnotateAllowed() || !isDocumentOpen()) {
            savingAnnots = false;
            return;
         }

         // A value of 1 records that this call switched to sheet-mode annotations. The worksheet
         // block at the end uses it to switch back to page mode and regenerate.
         int saveViewMode = 0;
         saveAnnotation();

         // Handling annotations for Excel documents
         if (isWorksheetDocument()) {
            //adjust annotationsForHiddenCells
            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) &&
                !isShowHiddenCells()) {
               // This call (false) is paired with the same call using true after the save. Both
               // run under the same config check, so the annotations are restored once written.
               adjustAnnotationsForHiddenCells((jiAnnotations)getAnnotations(), false);
            }
            //make sure on spreadsheet mode and change annotations back accordingly
            if (isForcedPageMode() || !isSheetViewMode()) {
               if (!document.isMultipleFiles()) {
                  // A single-file worksheet is always saved in sheet mode, whatever the caller
                  // passed.
                  sheetMode = true;                  //override parameter
                  switchToSheetModeAnnotations();
                  saveViewMode = 1;
               }
            }
         }

         maintainAnnotInfo();
         
         Object source = document.getCurrentDoc();

         boolean annotSave = false;
         if (isFilenetSave) {
            if (isFileNET() &&
                isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION)) {
               annotSave = document.isFilenetPageRotationAnnotationsUpdated();
            }
         }
         else {
            // When not checking FileNET rotation, the general annotation changed flag decides
            // whether anything is saved.
            annotSave = (!isAnnotationsChanged()) ? false : true;
         }

         if (annotSave) {
            String displayFileName = "";
            try {
               if (source instanceof String) {
                  displayFileName = (String)source;
               }
               else {
                  displayFileName = ((URL)source).toString();
               }
            }
            catch (Exception e) {
               jiLogManager.handleException(parentId, e);
           }
            
            //from here on annotSave is true when saving to the server
            annotSave = (source instanceof String || displayFileName.startsWith("file:")) ? false : true;

            //on a display error, decide by the last requested document
            if (isSet(jiDocumentConfig.SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS) &&
                strOpenError != null) {
               // With a display error, the source above may not be the requested document. Server
               // saving then follows strLastDoc: true only for a URL that does not start with
               // "file:".
               annotSave = (jiUtil.isURL(strLastDoc) && !strLastDoc.startsWith("file:")) ? true : false;
            }
            //only annots to old storage need to change
            boolean annotsChanged = !isAttachmentDocument() && isWangAnnotationsChanged();
           
            // Configured server storage overrides the local/server decision made above.
            if (alwaysUseServer && serverAnnotationHandler != null) {
               annotSave = true;
            }

            if (!appletStoppedFinally) {
                 if (annotsChanged && annotSave && getSaveURL() == null) {
                    String msg = strRes(jiMsgConstants.annCantSaveWangAnnots) + "\n";
                    String msgFull = msg + strRes(jiMsgConstants.annCantSaveWangAnnots1);
                 }

               else if (!annotSave) {
                  //will automatically save or prompt depending on appletStopped flag
                  boolean prompt = true;

                  // When prompt ends false, the in-memory annotations are discarded below without
                  // saving. It stays true only when ANNOTATION_AUTO_PROMPT is set and either
                  // promptAllowed was already false (which ANNOTATION_AUTO_SAVE forces) or
                  // appletStopped is set.
                  if (isSet(jiDocumentConfig.ANNOTATION_AUTO_SAVE)) {
                     promptAllowed = false;               //never prompt
                  }
                  if (!isSet(jiDocumentConfig.ANNOTATION_AUTO_PROMPT)) {
                     prompt = promptAllowed = false;      //never prompt
                  }
                  if (promptAllowed && !(appletStopped)) {
                     prompt = false;
                  }

                  if (!prompt) {
                     try {
                        jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
                        if (allAnnots != null) {
                           allAnnots.removeAll(true);
                           allAnnots.releaseResources();
                        }
                     }
                     catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                  }
                  else {

                     if (annotsChanged) {
                        //if save for multiple files annotations is specified
                        if (document.isMultipleFiles() &&
                            jiConfig.isSet(jiConfig.ANNOT_SAVE_SEPARATE_PAGES, parentId)) {
                        
                           // N is 0 based here; isWangAnnotationsChanged(N) adds 1 itself. Each
                           // changed page gets its own saveDocument call with a one-page
                           // selection. With 3 pages and only index 1 changed, saveSelectedPages
                           // is {false, true, false} and saveNumActual is 1.
                           for (int N = 0; N < getNumPages(true); N++) {
                              if (isWangAnnotationsChanged(N)) {
                                 String filename = document.getPageURL0Based(N);
                                 //save changes to a separate file for each page that has changed
                                 saveFilename = filename;
                                 saveFilenameFormat = null; //no document to save
                                 saveNumSelected = getNumPages(true);
                                 saveSelectedPages = new boolean[saveNumSelected];
                                 saveSelectedPages[N] = true;
                                 saveNumActual = 1;
                                 justSavingAnnots = true;
                                 saveDocument(false);  //saves the active pages only
                              }
                           }
                        }
                        else {
                           SaveFile saveFile = getSaveFilename(displayFileName, null, false);
                           saveFilename = saveFile.filename;
                           // The override type from the chosen file, if any, becomes the save
                           // format.
                           saveFilenameFormat = (saveFile.overrideType != null) ? saveFile.overrideType : null;
                           justSavingAnnots = true;
                           saveDocument(false);  //saves the active pages only
                        }
                     }

                     showDroppedAnnotsError(null, true);

                     // In Wang-only mode the save above already wrote the annotations into the
                     // file. Only the changed flag and toolbar are reset; otherwise a separate
                     // annotation file is written as well.
                     if (isSavingWangOnly(true /* local */)) {
                        setAnnotationsChanged(false);       //there was a save, mark for future
                        enableAnnotationButtons();          //and re-enable toolbar
                     }
                     else {
                        saveAnnotationsInFile(getAnnotFilename(displayFileName,
                              attachmentId != null), null, false, sheetMode);
                     }
                  }
               }

               else if (annotSave) {
                  // With a save URL, the Wang annotations are first written through saveDocument.
                  // The web annotation update below then runs whether or not they changed.
                  if (getSaveURL() != null) {  //annots to old storage
                     if (annotsChanged) {
                        //if save for multiple files annotations is specified
                        if (document.isMultipleFiles() &&
                            jiConfig.isSet(jiConfig.ANNOT_SAVE_SEPARATE_PAGES, parentId)) {
                            for  (int N = 0; N < getNumPages(true); N++) {
                              if (isWangAnnotationsChanged(N)) {
                                 //save changes to a separate file for each page that has changed
                                 saveFilename = null;
                                 saveFilenameFormat = null;
                                 saveNumSelected = getNumPages();
                                 saveSelectedPages = new boolean[saveNumSelected];
                                 saveSelectedPages[N] = true;
                                 saveNumActual = 1;
                                 justSavingAnnots = true;
                                 saveDocument(false);  //saves the active pages only
                              }
                           }
                           
                        }
                        else {                                         //no multiple file annotations
                           saveFilename = null;
                           saveFilenameFormat = null;
                           justSavingAnnots = true;
                           saveDocument(false);
                        }
                     }
                  }
                  // The local flag of the document selects which writing mode the dropped
                  // annotation message reflects.
                  showDroppedAnnotsError(null, docIsLocal);

                  Object place = null;

                  if (getSaveURL() != null) { //specified web server annotation storage
                     String url;
                     // The type parameter is appended with "?" or "&" depending on whether the
                     // save URL already has a query. For example "s" becomes "s?type=ANNOTATION"
                     // and "s?id=5" becomes "s?id=5&type=ANNOTATION".
                     if (getSaveURL().indexOf("?") == -1) {
                        url = getSaveURL() + "?" + "type=ANNOTATION";
                     }
                     else {
                        url = getSaveURL() + "&" + "type=ANNOTATION";
                     }
                     // A malformed URL throws here. The generic catch below only prints the trace;
                     // savingAnnots is still cleared afterwards.
                     URL uHandler = new URL(url);

                     String saveMethod = null;
                     // Save URL type 2 sends through a servlet and 1 by post; any other type
                     // leaves the method null.
                     if (getSaveURLType() == 2) {
                        saveMethod = "servlet";
                     }
                     else if (getSaveURLType() == 1) {
                        saveMethod = "post";
                     }
                     int numPages = getNumPages();
                     // Every page is marked, so the full annotation set is sent, not only changed
                     // pages.
                     boolean pages[] = new boolean[numPages];
                     for (int i = 0; i < numPages; ++i) {
                        pages[i] = true;
                     }
                     updateServerAnnotations((jiAnnotations) getAnnotations(), sheetMode, uHandler,
                           saveMethod, postPrefix, true /* maintain mark */, pages, false);
                  }
                  else {
                       updateServerAnnotations(sheetMode, forceServer, null, isFilenetSave);
                  }
               }
            }
         }
         if (isWorksheetDocument()) {
            //adjust annotationsForHiddenCells
            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) &&
                !isShowHiddenCells()) {
               adjustAnnotationsForHiddenCells((jiAnnotations)getAnnotations(), true);
            }
            //switch back to page mode if changed above
            if (saveViewMode == 1) {
               switchToPageModeAnnotations();
               // The page layout is regenerated after switching back so the display matches the
               // restored page-mode annotations.
               document.generate();
            }
         }
      }
      catch (jiModuleException e) {
         // This module message is not treated as an error. Annotations are marked as retrieved and
         // a warning is logged instead.
         if ("attachAnnotUnLic".equals(e.getMessage())) {
             setAnnotationsRetrieved(true);
            jiLogManager.logText(parentId, "WARNING:  The attachment annotation feature is only available with the Office Module.  \nTo disable this warning - set attachmentAnnotations=off in the HTML parameters." );
         }
         else {
            jiLogManager.handleException(parentId, e);
          }
      }
      catch (Exception e) {
         e.printStackTrace();
        }
      savingAnnots = false;                           //done save
   }

   /**
    * Removes the annotation info entries of pages without drawable annotations, or updates
    * the annotation info of a single document that has some.
    */
   private void maintainAnnotInfo() {
      // This only applies to jiFilterVersion filters, and only while DISABLE_ANNOT_INFO is not
      // set.
      if (document.getFullPageFileFilter() instanceof jiFilterVersion &&
          !jiDocumentConfig.isSet(parentId, jiDocumentConfig.DISABLE_ANNOT_INFO)) {
         Object place = null;
         if (document.isMultipleFiles() && getPages() != null) {
            // Pages are 1 based here; page 2 looks up label "ANNOTINFO2". The entry is removed
            // from both the page set and the full set so they stay in step.
            for (int N = 1; N < getPages().length + 1; N++) {
               jiAnnotations pageAnnots = (jiAnnotations)getAnnotations(N);
               if (!pageAnnots.hasDrawableAnnotations()) {
                  ji.annotate.api.jiAnnotationItem annotInfo = getAnnotations()
                        .getAnnotationByLabel("ANNOTINFO" + N);
                  if (annotInfo != null) {
                     pageAnnots.removeAnnotation(annotInfo);
                     if (annotations != null) {
                        annotations.removeAnnotation(annotInfo);
                     }
                  }
               }
            }
         }
         else {
            jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
            // A document without drawable annotations loses its info entry. Otherwise the entry is
            // refreshed.
            if (!allAnnots.hasDrawableAnnotations()) {
               ji.annotate.api.jiAnnotationItem annotInfo = getAnnotations()
                     .getAnnotationByLabel("ANNOTINFO");
               if (annotInfo != null) {
                  allAnnots.removeAnnotation(annotInfo);
                  if (annotations != null) {
                     annotations.removeAnnotation(annotInfo);
                  }
               }
            }
            else {
               updateAnnotInfo(-1);
            }
         }
      }
   }

   /**
    * Method to check whether only wang annotations will be saved in a wang filter.
    * @param local true to check the local annotation mode, false to check server
    * @return true if will only save wang annotations in a wang filter
    */
   private boolean isSavingWangOnly(boolean local) {
      // True only for annotation writing mode 1 when the current filter can store annotations
      // itself.
      return (jiUtil.getAnnotationWritingMode(local, parentId) == jiUtil.ANNOTATION_WANG_MODE &&
              document.canSaveAnnotationsInFilter());
   }

   /**
    * Method to handle annotations that are not supported by the wang format.
    * @param selectedPages the selected pages - not used currently
    * @param localDoc true if in local mode
    * @see #isSavingWangOnly
    */
   public void showDroppedAnnotsError(boolean[] selectedPages, boolean localDoc) {
      String droppedNotesMessage = null;

      if (isSavingWangOnly(localDoc)) {
         droppedNotesMessage = strRes(jiMsgConstants.droppedWangAnnotsError);
      }
      else {
         droppedNotesMessage = strRes(jiMsgConstants.savedWangAnnotsError);
      }

      boolean dropNoteSet = jiConfig.isSet(jiConfig.UNSUPPORTED_WANG_ERROR, parentId);
      //check if drop note set and writing mode is wang or both
      if (dropNoteSet &&
          (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == jiUtil.ANNOTATION_WANG_MODE ||
           jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == jiUtil.ANNOTATION_WANG_AND_ANT_MODE)) {
         jiAnnotations allAnnots = (jiAnnotations)getAnnotations();               //the current visible annotaions
      }
   }

   /**
    * Returns whether the wang annotations of the document have changed.
    */
   public boolean isWangAnnotationsChanged() {
      jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
      return document.isWangAnnotationsChanged(allAnnots, docIsLocal, null);
   }

   /**
    * Returns whether the wang annotations of a page have changed.
    * @param page 0 based page number
    */
   public boolean isWangAnnotationsChanged(int page) {
      jiAnnotations allAnnots = (jiAnnotations)getAnnotations();
      // Converts the 0 based page to the 1 based page array expected by the handler.
      return document.isWangAnnotationsChanged(allAnnots, docIsLocal, new int[]{page + 1});
   }

   /**
    * Returns the file or xml doc holding the separator annotations.
    */
   public final Object getSeparatorAnnotationsSource() {
      return separatorAnnotationsSource;
   }

   /**
    * Reloads the separator annotations from their source, if any.
    */
   public final jiAnnotations loadSeparatorAnnotations()
   {
      try {
         //free previous annotations
         releaseSeparatorAnnotations();

         if (separatorAnnotationsSource != null) {
            parseAnnotationFile(separatorAnnotationsSource, 1, getPage());  //1 based pages
         }
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
     }
      return separatorAnnotations;
   }

   /**
    * Set the flag used for clearing the thumbnail panel on the next open operation.
    * @param clearThumbnails - true to enable the default, false to disable clearing of thumbnails
    */
   public final void setClearThumbnailsOnNextOpen(boolean clearThumbnails)  {
      // The field is stored before delegating, so it keeps the new value even if the document call
      // throws.
      this.clearThumbnails = clearThumbnails;
      try {
         if (document != null)  {
            document.setClearThumbnailsOnNextOpen(clearThumbnails);
         }
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
     }
   }

   /**
    * Initialize the annotation buttons.
    * @see #hideAnnotationButton
    */
   public void initializeAnnotationButtons(boolean docOpening) {
      initializeAnnotationButtonsAction(docOpening);
   }

   /**
    * Actual method to initialize annotation buttons
    * @see #hideAnnotationButton
    */
   public void initializeAnnotationButtonsAction(boolean docOpening) {
      try {
         //hide specified buttons

         jiToolbarConfigUtil annotConfigUtil = new jiToolbarConfigUtil(parentId);

         boolean needsRevalidate = false;
         boolean setAnnotToolbarVisible = true;
         String[] buttons = annotConfigUtil.getAnnotationHideButtons(parentId);

         if (buttons!=null) {
            // The old count is compared after re-hiding. Only a change in the number of hidden
            // buttons forces a revalidate when no button was named.
            int oldHiddenAnnotationButtonsSize = 0;          //the old number to check against new number to see if any changed
            if (hiddenAnnotationButtons != null) {
               oldHiddenAnnotationButtonsSize = hiddenAnnotationButtons.size();
            }
            // Previously hidden buttons are cleared first, so a button dropped from the config
            // becomes visible again.
            clearHideAnnotationButton();

            if (buttons != null) {
               for (int N = 0; N < buttons.length; N++) {
                  // A "show" entry (any case) does not hide a button. It makes the whole
                  // annotation toolbar invisible.
                  if (buttons[N].toLowerCase().equals("show")) {
                     setAnnotToolbarVisible =   false;
                  }
                  else {
                     hideAnnotationButton(buttons[N]);
                     needsRevalidate = true;
                  }
               }
            }
            //if the number of hidden buttons changed, force revalidate
            if (hiddenAnnotationButtons != null && oldHiddenAnnotationButtonsSize != hiddenAnnotationButtons.size()) {
               needsRevalidate = true;
            }
            if (setAnnotToolbarVisible) {
               if (!isAnnotToolsVisible())  {
                  setAnnotToolsVisible(true);
               }
            }
            else {
               if (isAnnotToolsVisible())  {
                  setAnnotToolsVisible(false);
               }
            }
         }
         
         if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) ||
             jiLogManager.showAppletMethods ||
             jiLogManager.showClose ||
             jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
            jiLogManager.logText(parentId, "initializeAnnotationButton");
         }

         // Context hiding is reset on every call, then rebuilt from the current config below.
         resetHideAnnotationContextButtons();

         // For each entry, [0] lists the buttons and [1] is passed with each of them. Any context
         // config at all forces a revalidate.
         String contextButtons[][][] = annotConfigUtil.getContextHiddenButtonConfig();
         if (contextButtons != null) {
            needsRevalidate = true;
            for (int N = 0; N < contextButtons.length; N++) {
               for (int M = 0; M < contextButtons[N][0].length; M++) {
                  hideAnnotationContextButton(contextButtons[N][0][M], contextButtons[N][1]);
               }
            }
         }

         // Revalidation, button enabling and repaint happen only when the hidden set may have
         // changed.
         if (needsRevalidate) {
            revalidateComponentsEDT();
            enableAnnotationButtons(false);
            repaint();
         }
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
     }
   }

   /**
    * Opens a document without any listener.
    *
    * @param original  Original input source (should be a String array is mulitple files).
    * @param src - file, url, or String array if multiple files
    * @param p - multiple file display mode
    * @param pag - initial page
    * @param att - file attributes, String array is source is mulitple files and may be null
    * @param postPrefix - post prefix
    * @param post - post args, String array if source is mulitple files and may be null
    * @return true if OK to continue, false otherwise
    */
   private boolean openDocument(Object original, String src, String p, int pag, Object[] att,
                                Object postPrefix, Object post[])
                                throws Exception
   {
      return openDocument(original, src, p, pag, att, postPrefix, post, null);
   }

   /**
    * Opens document with listener that will be notified when done or when error.
    *
    * @param original  Original input source (should be a String array if multiple files).
    * @param src - file, url, or String array if multiple files
    * @param p - multiple file display mode
    * @param pag - initial page
    * @param att - file attributes, String array is source is mulitple files and may be null
    * @param prefix - post prefix
    * @param post - post args, String array if source is mulitple files and may be null
    * @param listener - listener, may be null
    * @return true if OK to continue, false otherwise
    */
   private boolean openDocument(
      Object original, String src, String p, int pag, Object[] att, Object prefix,
      Object[] post, jiDocumentListener listener)
      throws Exception
   {

      // If blockButtonAccess was set, it is lifted for the open. It is put back only when the open
      // fails or throws; after a successful open it stays false.
      boolean blockEnable = false;
      if (blockButtonAccess) {
         blockEnable = true;
         blockButtonAccess = false;
      }

      try {
         boolean ok = openDocumentAction(original, src, p, pag, att, prefix, post, listener);
         if (!ok) {
            // A failed open forgets the original source and hides the retrieval text before
            // returning false.
            originalDoc = null;
            hideRetrievalText(false);

            if (blockEnable) {
               blockButtonAccess = true;

            }

         }
         return ok;
      }
      catch (Exception e) {
         try {
            if (blockEnable)
               blockButtonAccess = true;
         }
         catch (Exception e1) {
            ;
         }
         // The original exception is rethrown once button blocking has been restored.
         throw e;
      }
   }

   /**
    * Sets whether local files are encrypted.
    */
   public void setEncryptedLocalFiles(boolean flag)
   {
      jiFileUtils.setEncryptLocalFiles(parentId, flag);
   }

   /**
    * Returns whether local files are encrypted.
    *
    * @return  true if encrypted, false if not.
    */
   public boolean isEncryptedLocalFiles()
   {
      return jiFileUtils.isEncryptingLocalFiles(parentId);
   }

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
                                    if (states.scale != SCALE_ZOOM)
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

    private final boolean loadAnnotationsForDocument(Object openObject, boolean addingNewDocument, int readMode, boolean keepAnnotations)
			throws Exception {
		// With keepAnnotations set, loading always runs on the calling thread. Any earlier load
		// thread is aborted before the new one replaces it, and false here means the load has been
		// started, not finished.
		if (!keepAnnotations && getInt(jiDocumentConfig.LOAD_ANNOTATIONS_IN_THREAD) == 1) { // Load in a separate thread
			abortAnnotationLoadThread();
			annLoadThreadObject = new annotationLoadThread(openObject, addingNewDocument, readMode, keepAnnotations);
			annLoadThread = jiThreadFactory.createAndStart(parentId, annLoadThreadObject);
			return false;
		}
		return loadAnnotationsForDocumentAction(openObject, addingNewDocument, readMode, keepAnnotations);
	}

    private final boolean loadAnnotationsForDocumentAction(Object openObject, boolean addingNewDocument, int readMode,
			boolean keepAnnotations) throws Exception {
		// A JavaScript call asked for an annotation file but none was set, so both the document
		// and annotation loads are marked aborted.
		if (annotationsSource == null && annotationFileSetFromJavascript && !keepAnnotations) {
			jiLogManager.logText(parentId,
					docIsNewWindow + ": " + "Document failed to open. 'SetAnnotationFile' JS method called but failed"
							+ " - No annotation source has been set.");
			abortDocumentLoad = true;
			abortAnnotLoad = true;
			return false;
		}

		// Adding a document while keeping annotations skips loading and falls through to the final
		// else branch.
		if (isAnnotateAllowed() && (!addingNewDocument || !keepAnnotations)) {
			long time = System.currentTimeMillis();
			try {
				// Template values are loaded first, then the template, then the annotation source;
				// parseAnnotationFile receives mode 0 here and mode 2 for the template.
				if (templateValuesFile != null) {
					if (templateValuesFile instanceof URL) {
						loadAnnotationTemplateValuesFile((URL) templateValuesFile);
					} else {
						loadAnnotationTemplateValuesFile((String) templateValuesFile);
					}
				}
				loadAnnotationsTemplate();
				// Reading mode 1 skips parsing the annotation source here and in the local-file
				// branch below.
				if (annotationsSource != null && jiUtil.getAnnotationReadingMode(docIsLocal, parentId) != 1) {
					if (!parseAnnotationFile(annotationsSource, 0, readMode)) {
						String s = strRes(jiMsgConstants.annLoadFailed) + "\n" + getAnnotationError() + "\n" + annotationsSource + "\n";
						// While burning, a parse failure is thrown rather than flagged.
						if (burning) {
							throw new Exception(s);
						}
						if (resetFocusOnOopen) {
							jiUtil2.restoreFocus();
							resetFocusOnOopen = false;
						}
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
							jiLogManager.logText(parentId, "------------------Opening document failed (1).");
						}
						// For FileNET a parse failure stops the open unless
						// ALLOW_OPEN_WITHOUT_ANNOTATIONS is set. Otherwise the abort flag is set
						// but the method still returns true.
						if (isFileNET()) {
							if (!jiConfig.isSet(jiConfig.ALLOW_OPEN_WITHOUT_ANNOTATIONS, parentId)) {
								abortDocumentLoad = true;
								return false;
							}
						} else {
							abortDocumentLoad = true;
						}
					}
				} else if (!(openObject instanceof String) && !addingNewDocument) { // Init default values
					// A template suppresses this reset so annotations loaded from it are kept.
					if (defaultValuesEnabled && annotationsTemplate == null) {
						try {
							jiAnnotations annot = (jiAnnotations) getAnnotations();
							if (annot != null) {
								annot.releaseResources();
							}
							annot = new jiAnnotations(parentId);
							document.setAnnotations(annot, annotationsSource, false);
						} catch (Exception e) {
							jiLogManager.handleException(parentId, e);
						}
					}
					enableAnnotationButtons(false);
				} else { // Load local annotations
					// The save handler is kept only when errors are being shown and
					// SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS is set.
					if (!isSet(jiDocumentConfig.SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS) || !handlingTextErrors) { // Default
																														// behaviour
						alwaysUseServer = false;
						serverAnnotationHandler = null;
					} else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
						jiLogManager.logText(parentId, "Displaying error file, save annotation not being cleared");
					}
					if (isAnnotateOK()) {
						jiAnnotations annot = (jiAnnotations) getAnnotations();
						// Existing annotations are cleared only when no template supplied them and
						// the document is not in a new window.
						if (annot != null && annotationsTemplate == null && !docIsNewWindow) {
							annot.removeAll();
						}
						if (annot == null) {
							annot = new jiAnnotations(parentId);
						}
						document.setAnnotations(annot, annotationsSource, false);
						if (!docIsNewWindow && jiUtil.getAnnotationReadingMode(docIsLocal, parentId) != 1) {
							LocalDocumentSource lds;
							if (openObject instanceof LocalDocumentSource) {
								lds = ((LocalDocumentSource) openObject).getAnnotSource(this, keepAnnotations);
							} else {
								lds = new FileLocalDocumentSource(getAnnotFilename((openObject).toString(), keepAnnotations));
							}

							// A missing local file, or checkLocalAnnotations being false, is not
							// an error: loading ends with true.
							if (lds.exists(parentId) && checkLocalAnnotations) {
								if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
									jiLogManager.logText(parentId, docIsNewWindow + ": " + "Loading annotations file :  " + lds);
								}
								if (!parseAnnotationFileAction(lds, false, false, false)) {
									if (resetFocusOnOopen) {
										jiUtil2.restoreFocus();
										resetFocusOnOopen = false;
									}
									if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
										jiLogManager.logText(parentId, "------------------Opening document failed (2).");
									}
									abortDocumentLoad = true;
									return false;
								}
							}
						}
					} else {
						try {
							jiAnnotations annot = (jiAnnotations) getAnnotations();
							if (annot != null) {
								annot.releaseResources();
							}
							annot = new jiAnnotations(parentId);

							document.setAnnotations(annot, annotationsSource, false);
						} catch (Exception e) {
							jiLogManager.handleException(parentId, e);
						}
						enableAnnotationButtons(false);
					}
				}
			} catch (Exception e) {
				// Any failure marks both loads aborted before it is rethrown, so the finally block
				// logs it as failed.
				abortAnnotLoad = true;
				abortDocumentLoad = true;
				throw e;
			} finally {
				if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)
						|| jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP)) && isAnnotateAllowed()) {
					if (abortAnnotLoad) {
						jiLogManager.logText(parentId, docIsNewWindow + ": " + "Annotation load failed in "
								+ (System.currentTimeMillis() - time) + " milliseconds");
					} else {
						jiLogManager.logText(parentId, docIsNewWindow + ": " + "Annotation load completed in "
								+ (System.currentTimeMillis() - time) + " milliseconds");
					}
				}
			}
		} else {
			// Annotating is off, or a document is being added while keeping annotations: the old
			// set's resources are released and an empty set is installed.
			try {
				jiAnnotations annot = (jiAnnotations) getAnnotations();
				if (annot != null) {
					annot.releaseResources();
				}
				annot = new jiAnnotations(parentId);
				document.setAnnotations(annot, annotationsSource, false);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			enableAnnotationButtons(false);
		}
		return true;
	}

	// Return value reflects whether the template was loaded.
	private final boolean loadAnnotationsTemplate() throws Exception {
		boolean b = false;
		if (annotationsTemplate != null) {
			b = parseAnnotationFile(annotationsTemplate, 2, -1);
			if (!b) {
				String s = strRes(jiMsgConstants.annLoadFailed) + "\n" + getAnnotationError() + "\n" + annotationsTemplate + "\n";
				if (burning) {
					throw new Exception(s);
				}
				if (resetFocusOnOopen) {
					jiUtil2.restoreFocus();
					resetFocusOnOopen = false;
				}
			}
		}
		return b;
	}

    private final void routeDocument(Object target) {
	}

    public final String getOpenError() {
		return strOpenError;
	}

    public final boolean isMultipageTif() {
		boolean isMultipageTif = false;
		try {
			// A multipage TIF is a single file with more than one page that the handler reports as
			// TIF compatible. Any exception is logged and yields false.
			if (document != null && !document.isMultipleFiles() && getNumPages() > 1) {
				isMultipageTif = document.isTIFCompatible();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return isMultipageTif;
	}

    public final boolean isMultiPageSingleFile() {
		boolean isMultiPageSingleFile = false;
		try {
			if (document != null) {
				// Custom pages count as a single file even when several files are behind them.
				if (!document.isMultipleFiles() || document.isUsingCustomPages()) {
					isMultiPageSingleFile = getNumPages() > 1;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return isMultiPageSingleFile;
	}

    private final boolean isPDF() {
		if (document != null) {
			return document.isPDF();
		}
		return false;
	}

    private final void setSaveOptions() {
		try {
			boolean isTIF = false;
			if (document.isMultipleFiles() || isMultipageTif() || document.isTIFCompatible()
					|| isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF)) {
				isTIF = true;
			}
			if (!document.isTIFCompatible()) {
				isTIF = isTIF | isSet(jiDocumentConfig.ALLOW_COLOR_SAVING_IN_TIFF);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    public final Image getRenderedImage(boolean removePageTransformations) throws Exception {
		return document.getRenderedImage(removePageTransformations);
	}

    public BufferedImage getBufferedImage() throws Exception {
		Image rendered = getRenderedImage(true);
		// A rendered BufferedImage is returned as is; any other image is copied into a new ARGB
		// buffer. Null when nothing is rendered.
		if (rendered instanceof BufferedImage) {
			return (BufferedImage) rendered;
		} else if (rendered != null) {
			try {
				BufferedImage bufImage = new BufferedImage(rendered.getWidth(null), rendered.getHeight(null),
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = bufImage.getGraphics();
				g.drawImage(rendered, 0, 0, null);
				return bufImage;
			} finally {
				// The source image is flushed after copying, even if the copy failed.
				rendered.flush();
			}
		}
		return null;
	}

    public final void toggleEditMode(final EditMode mode, boolean save, boolean reload) {
		toggleEditModeAction(mode, save, reload);
	}

    final void toggleEditModeAction(final EditMode mode, boolean save, boolean reload) {
		// With toggling disabled, only MIXED or ANNOTATE is remembered for later and nothing else
		// changes.
		if (!getEditToggleEnabled()) {
			if (mode == EditMode.MIXED || mode == EditMode.ANNOTATE) {
				burnMode = mode;
			}
			return;
		}

		if (isBurnTrial(lic)) {
			// A flag on jiBaseUtil records that the trial redaction dialog was shown; only MIXED
			// or REDACT sets it.
			if (!jiBaseUtil.shownTrialRedactionDialog && (mode == EditMode.MIXED || mode == EditMode.REDACT)) {
				jiBaseUtil.shownTrialRedactionDialog = true;
			}
		}
		EditMode m = mode;
		// Reload is honoured only when save is false.
		if (save) {
			saveAnnotations(true, false, true, false);
			// Keep the current mode if the annotations are still changed.
			if (isAnnotationsChanged()) {
				m = burnMode;
			}
		} else if (reload) {
			restoreAnnotations();
		}

		burnMode = m;
		updateAnnotationBurnMode();
		enableAnnotationButtons();

	}

    public final boolean docOpenInNewWindow() {
		return false;
	}

    public final void setSeparatorList(final Object separatorUrl) {
		if (document != null) {
			setSeparatorListAction(separatorUrl);
		}
	}

    final void setSeparatorListAction(final Object separatorUrl) {
		if (document != null) {
			// A String is treated as a local file name and anything else is cast to URL; a value
			// of another type fails the cast.
			if (separatorUrl instanceof String) {
				setDocSeparatorList((String) separatorUrl);
			} else {
				setDocSeparatorList((URL) separatorUrl);
			}
		}
	}

    protected final void clearNetCache() {
		if (document != null) {
			document.clearNetCacheNow();
		}
	}

    private final void setDocSeparatorList(URL separatorListUrl) {
		jiNetCache netCache = null;
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, docIsNewWindow + ": " + "Loading separator list(URL) :  <" + separatorListUrl + ">");
		}

		if (separatorListUrl != null) {
			try {
				// Both retrieval text calls run before the download starts.
				jiUtil2.setRetrievalText(false, null);
				jiUtil2.setRetrievalText(null);

				// Get separator list.
				netCache = new jiNetCache(parentId);
				netCache.addjiStatusListener(this);
				LocalDocumentSource lds = netCache.getFile(10, separatorListUrl, true, useCacheForAnnotations,
						getPageDescription(), this, this, this);

				if (lds != null) {
					setDocSeparatorList(lds);
					// The downloaded list is removed from the cache once its contents have been
					// applied.
					netCache.removeFile(lds);
				}
			} catch (Exception e) {
				boolean handled = false;
				if (!closing && !stopping && document != null) {
					jiLogManager.handleException(parentId, e);
					handled = true;
				}
				if (!handled) {
					jiLogManager.handleException(parentId, e);
				}
			} finally {
				if (netCache != null) {
					// The cache is released on every path, including failures.
					netCache.releaseResources();
				}
			}
		}
	}

    private final void setDocSeparatorList(final String separatorListFile) {
		setDocSeparatorList(new FileLocalDocumentSource(separatorListFile));
	}

    private final void setDocSeparatorList(LocalDocumentSource sepListFile) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, docIsNewWindow + ": " + "Loading separator list(FILE) :  <" + sepListFile + ">");
		}

		if (sepListFile != null) {
			try {
				boolean suppressEmpty = isSuppressEmptyMessages();
				String[] result = sepListFile.readFileAsStringList(suppressEmpty, getComponent(), jiUtil.getDefaultEncoding(parentId),
						parentId, false, true);

				if (result != null) {
					URL url = null;
					// The array has one slot per line. Lines that do not resolve to a URL leave a
					// null slot, so positions still match the lines of the file.
					Object[] sepPages = new Object[result.length];
					for (int i = 0; i < result.length; i++) {
						// Each line is HTML encoded as UTF-8 and resolved against a null base URL.
						Object u = jiUtil.getURL(url, jiURLEncoder.getHtmlEncoded(result[i].toString(), "UTF-8", true), parentId);
						if (u != null) {
							sepPages[i] = u;
						}
					}
					setSeparatorPages(sepPages);
				}
			} catch (Exception e) {
				boolean handled = false;
				if (!closing && !stopping && document != null) {
					jiLogManager.handleException(parentId, e);
					handled = true;
				}
				if (!handled) {
					jiLogManager.handleException(parentId, e);
				}
			}
		}
	}

    public final void setSeparatorPages(final Object[] pageList) {
		try {
			document.setSeparatorPages(pageList);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    public final int getBrightness() {
		// View state values win. A document value of -1 means unset and falls back to the default
		// transformation; getContrast and getLuminance follow the same rule.
		if (states != null) {
			return states.brightness;
		}

		int brightnes = -1;
		if (document != null) {
			brightnes = document.getBrightness();
		}

		if (brightnes == -1) {
			brightnes = getDefaultTransformation().brightness;
		}

		return brightnes;
	}

    public final int getContrast() {
		if (states != null) {
			return states.contrast;
		}

		int contras = -1;
		if (document != null) {
			contras = document.getContrast();
		}

		if (contras == -1) {
			contras = getDefaultTransformation().contrast;
		}

		return contras;
	}

    public int getImageMidpoint() {
		if (document != null) {
			return document.getImageMidpoint();
		}

		return 0;
	}

    public final int getLuminance() {
		if (states != null) {
			return states.luminance;
		}

		int luminan = -1;
		if (document != null) {
			luminan = document.getLuminance();
		}

		if (luminan == -1) {
			luminan = getDefaultTransformation().luminance;
		}

		return luminan;
	}

    public final void setBrightness(int brightnessVal) {
		setDocBrightness(brightnessVal);
	}

    final void setDocBrightness(int a_brightnessVal) {
		// The requested value is clamped to 0..512 before use, so 600 becomes 512 and -10 becomes
		// 0; 256 is the value the reset methods use.
		int brightness = Math.min(Math.max(a_brightnessVal, 0), 512);

		boolean isSameNewValue = true;
		if (document != null) {
			brightnessChanged = true;
			document.setBrightness(brightness);
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId) && getPrefs() != null && started) {
				getPrefs().setBrightness(brightness);
			}

			// The value is read back through getBrightness, which prefers states over the
			// document. Until the two agree, this waits and calls itself again, and only a
			// matching read-back refreshes the defaults and controls.
			isSameNewValue = brightness == getBrightness();
			if (!isSameNewValue) {
				// Records the target still being waited for; the reset methods set it back to -1.
				finalBrightness = brightness;
				jiBaseUtil.sleep(500, 150, parentId);
				setDocBrightness(brightness);
			}
		}
		if (isSameNewValue) {
			setDefaultValues();
			showControlValues();
		}
	}

    public final void increaseBrightness() {
		// Each step moves the value by 51, so from 256 one increase gives 307. The setter clamps
		// the result to 0..512.
		setBrightness(getBrightness() + 51);
	}

    public final void resetBrightness() {
		resetDocBrightness();
	}

    final void resetDocBrightness() {
		finalBrightness = -1;
		setDocBrightness(256);
	}

    public final void setContrast(int contrastVal) {
		setDocContrast(contrastVal);
	}

    final void setDocContrast(int a_contrastVal) {
		int contrast = Math.min(Math.max(a_contrastVal, 0), 512);

		boolean isSameNewValue = true;
		if (document != null) {
			contrastChanged = true;
			document.setContrast(contrast);
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId) && getPrefs() != null && started) {
				getPrefs().setContrast(contrast);
			}

			isSameNewValue = contrast == getContrast();
			if (!isSameNewValue) {
				finalContrast = contrast;
				jiBaseUtil.sleep(500, 150, parentId);
				setDocContrast(contrast);
			}
		}
		if (isSameNewValue) {
			setDefaultValues();
			showControlValues();
		}
	}

    public final void increaseContrast() {
		setContrast(getContrast() + 51);
	}

    public final void decreaseContrast() {
		setContrast(getContrast() - 51);
	}

    public final void decreaseBrightness() {
		setBrightness(getBrightness() - 51);
	}

    public final void resetContrast() {
		resetDocContrast();
	}

    final void resetDocContrast() {
		finalContrast = -1;
		setDocContrast(256);
	}

    public final void setLuminance(int luminanceVal) {
		setDocLuminance(luminanceVal);
	}

    final void setDocLuminance(int a_luminanceVal) {
		int luminance = Math.min(Math.max(a_luminanceVal, 0), 512);

		boolean isSameNewValue = true;
		if (document != null) {
			luminanceChanged = true;
			document.setLuminance(luminance);
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId) && getPrefs() != null && started) {
				getPrefs().setLuminance(luminance);
			}

			isSameNewValue = luminance == getLuminance();
			if (!isSameNewValue) {
				finalLuminance = luminance;
				jiBaseUtil.sleep(500, 150, parentId);
				setDocLuminance(luminance);
			}
		}
		if (isSameNewValue) {
			setDefaultValues();
			showControlValues();
		}
	}

    private final void setCanReleasePageTransformations(boolean canRel) {
		if (document != null) {
			document.setCanReleasePageTransformations(canRel);
		}
	}

    private final void setDefaultValuesEnabled(boolean dveVal) {
		defaultValuesEnabled = dveVal;
	}

    private final void setDefaultValues() {
		// Defaults are recorded only while no open, unclosed document exists. The current view
		// values are written into the object getDefaultTransformation returns.
		if (isDocumentOpen() && !closed) {
			return;
		}
		if (!defaultValuesEnabled) {
			return;
		}

		final jiTransformation transform = getDefaultTransformation();
		transform.brightness = getBrightness();
		transform.contrast = getContrast();
		transform.luminance = getLuminance();
		transform.invert = isInvert();
		transform.rotation = getRotation();
		transform.flip = getFlip();
	}

    public final void increaseLuminance() {
		setLuminance(getLuminance() + 51);
	}

    public final void decreaseLuminance() {
		setLuminance(getLuminance() - 51);
	}

    public final void resetLuminance() {
		resetDocLuminance();
	}

    final void resetDocLuminance() {
		finalLuminance = -1;
		setDocLuminance(256);
	}

    public final boolean setImageParameters(final int value, final int rotation, final int flip) {
		return setImageParameters(value, rotation, flip, true);
	}

    private final boolean isMultiPage() {
		// With accurate page counts configured the document answers, and no document counts as
		// single page. Otherwise more than one page means multi-page.
		if (jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT,parentId)) {
			if (document != null) return document.isMultiPage();
			else return false;
		} else {
			if (getNumPages()>1) return true;
			else return false;
		}
	}

	
	
	
	/**
	 * Sets the brightness, contrast and luminance of the visible image, each clamped to 0..512.
	 * @param brightness - image brightness
	 * @param contrast - image contrast
	 * @param luminance - image luminance
	 * @param viewUpdate - whether to refresh the control values afterwards
	 */
	private final boolean setImageParameters(int brightness, int contrast, int luminance, boolean viewUpdate) {
		// Preferences keep the raw values, but the document gets each value clamped to 0..512. A
		// brightness of 600 is stored as 600 and applied as 512, and -5 is applied as 0. Returns
		// false only when there is no document, and the control values are still refreshed on
		// request even then.
		boolean success = false;
		if (this.document != null) {
			success = true;
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES,this.parentId)) {
				this.getPrefs().setContrast(contrast);
				this.getPrefs().setBrightness(brightness);
				this.getPrefs().setLuminance(luminance);
			}
			this.document.setImageParameters(
				Math.min(Math.max(brightness, 0), 512), 
				Math.min(Math.max(contrast, 0), 512), 
				Math.min(Math.max(luminance, 0), 512));
		}//end if();
		if (viewUpdate) {
			this.showControlValues();
		}//end if();
		return success;
	}

//end setImageParameters();


	/**
	 * Sets up the complete set of image or document page the view params for a document (which may be composed of multiple pages.)
	 * @param  defaults - map of integer page to jiTransformation object
	 */
	public final void setPageParameters(Map<Integer, jiTransformation> defaults){
		if (this.document != null) this.document.setPageParameters(defaults);
	}

//end setPageParameters();
	
	
	private void reuseSetPageParameters(){
		if (this.document!=null)
			this.document.reuseSetPageParameters();
	}

//end reuseSetPageParameters();
	
	
	/**
	 * Returns the complete set of image or document page view params for a document (which may be composed of multiple pages.)
	 * @return Map this map is of integer page number to jiTransformation objects.  The transformation has the page parameters.
	 */
	public final Map<Integer, jiTransformation> getPageParameters(){
		if (this.document != null) return this.document.getPageParameters();
		else return null;
	}

//end getPageParameters();
	
	
	public final void setView(int swv) {
		setViewMode(swv);
	}

//end setView();

	public final void setNWView(int nwvMode) {
		nwViewMode = nwvMode;
	}

//end setNWView();
	
	public final void setThumbsDisplayMode(int thumbsDisplay) {
		// Acts only when the mode changes.
		if (thumbsDisplay != this.getThumbsDisplayMode())
			setThumbsDisplayModeAction(thumbsDisplay);
	}

//end setThumbsDisplayMode();

	
	@Override
	public Component add(Component c) {
		return super.add(c);
	}

    final void setThumbsDisplayModeAction(int thumbsDisplay) {
	}

//end setThumbsDisplayModeAction();

	private final void updateDisplayModeButtonImages(int thumbsDisplay){
	}

//end updateDisplayModeButtonImages();	
	
	
	public final int getThumbsDisplayMode() {
		try {
			// Falls back to the default mode when there is no document or the document throws.
			if (document!=null) return document.getThumbsDisplayMode();
		} catch (Exception e) {

			jiLogManager.handleException(parentId, e);
		}
		return this.getDefaultThumbsDisplayMode();
	}

//end getThumbsDisplayMode();
	
	
	public final void setViewMode(int view) {
		setViewInThread(view);
	}

//end setViewMode();

	
	private final void setViewModeAction(int view) {
		endControls();		
		// Applies only when both bounds-check settings are set and auto paging is on. Otherwise
		// the requested view goes straight to the document, which must be non-null.
		if (isSet(jiDocumentConfig.FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS)
			&&	isSet(jiDocumentConfig.FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS_ALLPAGES)
			&&	autoPaging){
			// remember the requested view and show view 0 while the bounds are checked
			boundsCheckViewMode = view;
			view = FULLPAGE;
		}
	
		document.setViewMode(view);


	}

//end setViewModeAction();
	
	private final void enableAnnotationButtons(){
		enableAnnotationButtons(false);		
	}

//end enableAnnotationButtons();
	
	
	private final void enableAnnotationButtons(boolean force) {
		try {
			// Does nothing until started. Exceptions are logged, not thrown.
			if (!started) return;
			if(isAnnotateAllowed() && showAnnotationsToolbar) {

				boolean showButtons = true;
				boolean editingAnnotationsUI 	=	isEditingAnnotationsUI();
//				enable these buttons only if there is a document which is properly open and being rendered
				showButtons 				=	(document!=null && isDocumentOpen() && !timedOut 
										 			&& document.getViewMode()!=THUMBS_ONLY
													&& document.getViewMode()!=TWO_PAGE);

				// Switches the UI and the document into annotation editor mode only on the
				// transition, so repeated calls do not enter it again. The document is non-null
				// here because isEditingAnnotationsUI returns false without one.
				if (editingAnnotationsUI && !document.isAnnotationEditor()){
					setAnnotationsEditingMode(true);		
					document.setAnnotationEditor(true);
							
				}//end if();
				
				boolean imageLoaded		= isImageLoaded();
				boolean enableAnnotationEdit = showButtons  
								&&	editingAnnotationsUI 
								&& isAnnotateEditAllowed()
								&& imageLoaded;
				// Annotation editing is always off for a document opened in a new window.
				if (this.docOpenInNewWindow()) enableAnnotationEdit = false;
				boolean annotsVisible 			= isShowAnnots();
				boolean redactMode = false;
				// With the edit toggle enabled, redaction mode follows the edit mode; otherwise it
				// follows annotation visibility.
				if(getEditToggleEnabled()) {
					redactMode = getEditMode()==ji.editmode.EditMode.REDACT; 
				} else redactMode = isShowAnnots();
				
				boolean hasSomeAnnotations 		= hasSomeAnnotations();
				boolean hasSomeRedactions 		= hasSomeAnnotations(true);
				setAnnotationTypeButtonsEnabled(enableAnnotationEdit, annotsVisible,getEditMode()==EditMode.REDACT,force);

				// Saving is needed only when the buttons are shown, annotating is allowed, the
				// image is loaded and annotations have changed. The server-burn branch below can
				// narrow this further to documents with excluded annotations.
				annNeedsSaving	= showButtons 
								&&	isAnnotateAllowed()	
								&& 	imageLoaded
								&& isAnnotationsChanged();
				
				// The encoder is built only when server burning applies and the document is remote
				// or local redaction is allowed. Only then is the save flag narrowed.
				if (isShowAnnotationBurnButton() && enableAnnotationEdit){
				 if (isServerBurn()
					 &&(!docIsLocal || isSet(jiDocumentConfig.ALLOW_LOCAL_FILE_REDACT))) {
				   	jiSimpleXMLAnnotationEncoder encoder = 
							new jiSimpleXMLAnnotationEncoder(this,this.getAnnotations(),getBurnAnnotationFilter());
						boolean hasUnburntAnnotations = encoder.hasUnburntAnnotations();
						if (!redactMode) hasUnburntAnnotations  = false;

						annNeedsSaving = annNeedsSaving && encoder.hasExcludeAnnotations();
					}//end if();
				}//end if();

			}//end if()
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}

	}

//end enableAnnotationButtons();
	
	private boolean isEditingAnnotationsUI(){
		boolean editingAnnotationsUI = false;
		// True only for an open, not timed-out document outside view modes 5 and 6 whose
		// annotations are not folded.
		if(document!=null) {
			if (isDocumentOpen() && !timedOut){
				int viewMode = document.getViewMode();
				if(viewMode!=THUMBS_ONLY && viewMode!=TWO_PAGE){
					editingAnnotationsUI = !isAnnotsFolded();
				}//end if();
			}//end if()
		}//end if();
		return editingAnnotationsUI;
	}

//end isEditingAnnotationsUI();
	
	
	private  void setAnnotationTypeButtonsEnabled(boolean enabled, boolean annotationsVisible, boolean redactionsMode, boolean editingAnnotationsUI) {
		if (enabled) {
			// The processor must exist before it is asked whether adding annotations is allowed.
			initAnnotationProcessor();
			annotationProcessor.isAddingAnnotationsAllowed(this);
		}
		
		int annotationType = 0;
		boolean burnableRedaction;
		final boolean useBurnThruDate   = isBurningToPDF();
		final boolean useBurnAllAnnotations = isSet(jiDocumentConfig.BURN_ALL_ANNOTS);
		
		// Only the exact strings "hide" and "disable" take effect. Any other setting leaves
		// non-burnable buttons shown and enabled.
		boolean hideInvalidAnnotationButtons = getStr(jiDocumentConfig.BURNMODE_INVALIDANNOTATION_DISPLAY).equals("hide");  
		boolean disableInvalidAnnotationButtons = getStr(jiDocumentConfig.BURNMODE_INVALIDANNOTATION_DISPLAY).equals("disable");	
//	  	check to see if annots explicitly turned off		
		boolean oneIsOff = (!enabled || !annotationsVisible);
	      // When annotation editing is off or annotations are hidden, every type counts as
	      // disabled.
	      for (int n=0; n<jiDocAnnotation.annotationTypeCmds.length; n++) {
			final String annotationCommand = jiDocAnnotation.annotationTypeCmds[n];
	        final boolean isEnabled = oneIsOff==false;
	    	boolean isVisible = 		   !isAnnotationButtonInHideList(annotationCommand);
	        
			if (isVisible){
				final String annotTypeName = jiActionParameterLookup.lookupAnnotTypeNameFromCmdName(annotationCommand,parentId,true);
				
				burnableRedaction =	true;	
				// Burnability is checked only in redaction mode, with "burnable" defaulting to
				// false. Outside redaction mode burnableRedaction stays true, so the disable check
				// below never applies there.
				if (redactionsMode) {
					burnableRedaction = jiAnnotationBurnFilter.isValidBurnAnnotation( jiAnnotationItem.intTypeFromStr(annotTypeName),
																	jiAnnotationParser.isAttributeSet(
																		getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
																		null,annotTypeName,"burnable",false,parentId), 
																	useBurnAllAnnotations, 
																	useBurnThruDate);
				}//end if();

				if (redactionsMode && hideInvalidAnnotationButtons && !burnableRedaction) {  //hide invalid
					isVisible = false;				
				}else if (! redactionsMode){							
					isVisible = isVisible && (jiAnnotationParser.isAttributeSet(
											getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),null,
													annotTypeName,"saveable",true,parentId));
				}//end if();
 				if(isVisible && isEnabled && disableInvalidAnnotationButtons && !burnableRedaction) { //disable invalid
					int disabledState = 0;
				}//end if();
			}//end if();
			
		}//end for();
		
		
	}

//end setAnnotationTypeButtonsEnabled();
	
	public final boolean isAnnotationsUpdated() {
		return annNeedsSaving;
	}

    private boolean isWorksheetDocument() {
		if (document.fileFilter != null & document.fileFilter instanceof jiWorksheetFilter)
			return true;
		return false;
	}

 //end isWorksheetDocument

	
	public final int getView() {
		
		// A saved view state takes precedence; without one the document must be non-null.
		if(this.states!=null) return this.states.view;
		else return document.getViewMode();
	}

//end getView();

	public boolean isThumnailView() {
		int view = this.getView();
		// Views 1 to 5 count as thumbnail views; 0, 6 and any other value do not.
		if(view==THUMBS_ONLY 
			|| view==THUMBS_NORTH
			|| view==THUMBS_SOUTH
			|| view==THUMBS_EAST
	  		|| view==THUMBS_WEST)		
			return true;
		else return false;		
	}

//end isThumnailView();
	
	
	
	public void setDocNButtonEnabledDefault(final String buttonName, final boolean enabled) {

	}

	/**
	 * Until setEnhanceStateAndMode has run, the stored preference is used and anything outside
	 * 1..3 reads as 0. After that, or without preferences, the document decides. If that throws,
	 * e.g. before the image is up, the last value set is returned, or 0 when none was set.
	 */
	public final int getEnhanceState() {
		try{
			int enhanceState = 0;
			if (!this.enhanceSet && this.getPrefs()!=null){
				enhanceState = this.getPrefs().getEnhanceState(0);
				switch(enhanceState){
				case 1:
				case 2:
				case 3:					
						break;
				default: enhanceState = 0;
					break;
				}//end switch();
			}else{
				enhanceState = document.getEnhanceState();
			}
			return enhanceState;	
		}catch(Exception e){
//  	in case image is not up yet and jidoc is not fully instantiated.
			return enhanceStateSetValue;
		}
		
	}

//end getEnhanceState();
	
		public final void setEnhanceStateAndMode(boolean enhance, int enhanceMode) {
		this.enhanceSet 		= true;
		this.enhanceSetting		= true;		
		// Modes outside 1..3 become 0, so setEnhanceStateAndMode(true, 7) records mode 0.
		switch(enhanceMode){
			case 1:
			case 2:
			case 3:		
				break;
			default:
				enhanceMode = 0;}
		
		// Recorded here so isEnhance and the fallback in getEnhanceState can answer without the
		// document.
		this.enhanceStateSetValue = enhanceMode;
		this.enhanceSetValue 		= enhance;
		setEnhanceStateAndModeDoc(enhance, enhanceMode);
	}

    final void setEnhanceStateAndModeDoc(boolean enhance, int enhanceMode) {
		setEnhanceStateAndModeInThread(enhanceMode, enhance);
	}

    protected final void setEnhanceStateAndModeAction(boolean enhance, int enhanceMode) {
		try {
			document.setEnhanceStateAndMode(enhance,enhanceMode);
			document.newEnhanceState(true);

			// Preferences are left unchanged for documents opened in a new window and for ajax
			// use.
			if (!this.docIsNewWindow && !this.isAjax())
				this.getPrefs().setEnhanceState(enhanceMode);
			 
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

    public final boolean isEnhance() {
		// Once setEnhanceStateAndMode has been called, the explicitly set flag wins over the
		// document.
		if(this.enhanceSetting) 
			return enhanceSetValue;
		else if(enhanceStateSetValue>0 && enhanceStateSetValue<4) return true;
		else return document.isEnhance();
	}

	
	
	
	/**
	 * Sets the language for display.
	 * @param code	language code
	 */
	public final void setLanguage(String code) {
		setLanguageAction(code);
	}

//end setLanguage()

	
	/**
	 * Sets the language for the ui, unless it is already the current language.
	 * @param code	language code
	 */
	public final void setLanguageAction(String code) {
		try {
			String curLang = ji.res.jiMsg.getLanguage(parentId);
			// The comparison ignores case, so setting "EN" while "en" is current changes nothing.
			if (curLang!=null && curLang.equalsIgnoreCase(code)) return;
			jiMsg.setLanguage(code,parentId);
			
		} catch ( Exception ee ) {
			jiLogManager.handleException(parentId, ee);
		}
	}

 //end setLanguageAction()

	
	/**
	 * sets thumbs to be retrieved if toggle from full-size image to thumb view.
	 * 	@param	fetchThumbs	whether thumbs are retrieved
	 */
	public final void setRetrieveThumbsOnView(boolean fetchThumbs){
		if (document!=null) document.setRetrieveThumbsOnView(fetchThumbs);
	}

//end setRetrieveThumbsOnView();

	
	/**
	 * set whether document should print machine labels on pages
	 */
	public final void setPrintLabels(boolean print){
		if (document!=null) document.setPrintLabels(print);
	}

//end setPrintLabels();

	/**
	 * returns whether document prints machine labels on pages
	 */
	public final boolean isPrintLabels(){
		boolean printLabels = false;
		if (document!=null) printLabels = document.isPrintLabels();
		return printLabels;
	}

//end isPrintLabels();
		
	
	
	/**
	 * Set the scrollbars of the primary viewing panel.
	 */
	public void setScrollbars(final boolean enable) {
		this.setScrollbarsAction(enable);
	}

    void setScrollbarsAction(final boolean enable) {
		document.setScrollbars(enable);
	}

	/**
	 * Get the state of the scrollbars of the primary viewing panel.
	 */
	public boolean isScrollbars() {
		return document.isScrollbars();
	}

	/**
	 * Set whether scrollbars should always display
	 */
	public static final void setAlwaysShowScrollbars(final boolean always) {
		jiUtil2.setAlwaysShowScrollbars(always);
	}

	



	/**
	 * Scroll east, or go to the previous page in view modes 5 and 6
	 */
	public void scrollEast() {
		try {
			if(document.getViewMode()==THUMBS_ONLY
				|| document.getViewMode()==TWO_PAGE) {
				previousPage();
			}
			else
				document.scrollEast();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Scroll west, or go to the next page in view modes 5 and 6
	 */
	public void scrollWest() {
		try {
			if(document.getViewMode()==THUMBS_ONLY
				|| document.getViewMode()==TWO_PAGE) {
				nextPage();
			}
			else
				document.scrollWest();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	
	/**
	 * Scroll north, or go to the next page in view modes 5 and 6
	 */
	public void scrollNorth() {
		try {
			if(document.getViewMode()==THUMBS_ONLY
				|| document.getViewMode()==TWO_PAGE) {
				nextPage();
			}
			else 
				document.scrollNorth();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Cancel printing operation
	 */

	public void abortPrinting() {
		try {
			if(document!=null)
				document.abortPrinting();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Scroll south, or go to the previous page in view modes 5 and 6
	 */
	public void scrollSouth() {
		try {
			if(document.getViewMode()==THUMBS_ONLY
				|| document.getViewMode()==TWO_PAGE) {
				previousPage();
			}
			else
				document.scrollSouth();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Enable or disable panning by dragging
	 */
	public final void setDraggingEnabled(boolean enable) {
		document.setDraggingEnabled(enable);
	}

	/**
	 * Returns whether panning by dragging is enabled
	 */
	public final boolean isDraggingEnabled() {
		return document.isDraggingEnabled();
	}

    public void setImageKeys(final boolean onOff) {
		imageKeysEnabled = onOff;
		// Indices 0 through 9 follow the switch; index 10 is not written here.
		imageKeysVisible[0] = onOff;		
		imageKeysVisible[1] = onOff;		
		imageKeysVisible[2] = onOff;
		imageKeysVisible[3] = onOff;		
		imageKeysVisible[4] = onOff;		
		imageKeysVisible[5] = onOff;
		imageKeysVisible[6] = onOff;		
		imageKeysVisible[7] = onOff;		
		imageKeysVisible[8] = onOff;
		imageKeysVisible[9] = onOff;					
	}

    public boolean isImageKeys() {
		return imageKeysEnabled;
	}

    public void setInvertKeys(final boolean onOff) {
		invertKeysEnabled = onOff;
	}

    public boolean isInvertKeys() {
		return invertKeysEnabled;
	}

    public void setFileKeys(final boolean onOff) {
		fileKeysAvailable = onOff;
		fileKeysOpenEnabled = fileKeysAvailable;
		fileKeysCloseEnabled = fileKeysAvailable;
		fileKeysSaveEnabled = fileKeysAvailable;
		fileKeysNewWinEnabled = fileKeysAvailable;
	}

    public boolean isFileKeys() {
		// True only when the master flag and all four individual file keys are on. Turning off one
		// key makes this false without changing fileKeysAvailable.
		if (fileKeysAvailable==false) return false;
		if (fileKeysOpenEnabled && fileKeysCloseEnabled && fileKeysSaveEnabled && fileKeysNewWinEnabled) return true;
		else return false;
	}

	//------------------------------START BATCH AND DIRECTORY METHODS----------------------------

	// prefixes each file name with its 1-based index
	private static final String[] getDirectoryIndexArray(String[] dirFiles) {
		// For {"a.tif","b.tif"} this yields "1    a.tif" and "2    b.tif", with four spaces after
		// the index.
		final String[] dfs = new String[dirFiles.length];
		for (int n=0; n<dfs.length; n++)
			dfs[n] = (n+1)+"    "+dirFiles[n];
		return dfs;
	}

//end getDirectoryIndexArray();
	
	public final void openDirectory(String directory,final int filterMode) {
		try {
			final URL codebase = jiUtil2.getCodeBase(this.parentId);
			final String[] dirFiles = getOpenDirectoryList(directory,filterMode,codebase,parentId);
			// A null list, from nothing found or a failed walk, opens nothing and leaves the index
			// unchanged.
			if (dirFiles!=null) {
//				set the list first so that initial showing of first file works
				 setDocumentIndex(getDirectoryIndexArray(dirFiles));
				 openPages(dirFiles,filterMode);
			} 
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

//end openDirectory();

	public final void openDirectoryJS(String directory,int filterMode) {
		this.openDirectory(directory,filterMode);
	}

//end openDirectoryJS();
	
	/**
	 * Recursively collects the files below the given directory.
	 * @return the file paths, or null if none were found
	 */
	private final String[] getOpenDirectoryList(String directory,int filterMode,final URL codebase,String resParentId) {
		String[] openDirectoryList = null;
		try {
			if(directory!=null) {
			 	boolean debugPrint = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DIR);
				Object dirObj = directory;
				if (dirObj!=null) {
					if (dirObj instanceof String) {
						final List<String> dirsToList = new ArrayList<String>();
						final List<String> pendingDirs = new ArrayList<String>();						
						final List<String> pendingFiles = new ArrayList<String>();
						dirsToList.add((String)dirObj);
						String dir = null;
						final String fs = jiResourceLocationUtils.getFileSeparator();
						String[] filesList;
						String filePath;
						int nFiles=0;
						// Breadth-first walk: each pass takes the first queued directory, and
						// subdirectories found are appended to the end. So every file of a
						// directory is listed before any file of its subdirectories. Doubled
						// separators are collapsed when a subdirectory is queued.
						while (dirsToList.size() > 0) {
							dir = dirsToList.get(0);
							dirsToList.remove(0);
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+": ---------> Directory: "+dir);
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
							final String[] dirList = jiBaseIOUtil.list(dir);
							if(dirList!=null) {
								for(int nFile=0; nFile<dirList.length; nFile++) {
									if (jiBaseIOUtil.isDirectory(dir+fs+dirList[nFile])) {// truly is a directory
										dirsToList.add(jiUtil.strReplace(dir+fs+dirList[nFile],fs+fs,fs));
									}//end if();	
									else {
										filePath = dir + fs + dirList[nFile];
										pendingFiles.add(filePath);
										if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+": File: "+filePath);
									}//end else();
								}//end for();
								while (pendingFiles.size() > 0) {
									filePath = pendingFiles.get(0);
									pendingFiles.remove(0);
									if (!jiUtil.isEmpty(filePath)) {

										pendingDirs.add(filePath);
										nFiles++;
									}//end if();
								}
							}
						}
						// With no files anywhere below the directory, null is returned and
						// openDirectory opens nothing. An exception during the walk also yields
						// null, since the result is assigned only at the end.
						if (nFiles == 0) {
							if (debugPrint) jiLogManager.logText(parentId,directory+" "+ji.res.jiMsg.strRes(jiMsgConstants.ListNoFiles,resParentId));
						} else {
							filesList = new String[pendingDirs.size()];
							int n = 0;
							while (pendingDirs.size() > 0) {
								filePath = pendingDirs.get(0);
								// Collapses doubled forward slashes whatever the platform
								// separator is, e.g. "dir//a.tif" becomes "dir/a.tif".
								filePath = jiUtil.strReplace(filePath,"//","/");
								filesList[n] = filePath;
								n++;
								pendingDirs.remove(0);
							}
							openDirectoryList = filesList;
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+": Opening  " +filesList.length+ " files...");
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
						}//end else();
					} else {
						if (debugPrint) jiLogManager.logText(parentId,directory+":  "		+ji.res.jiMsg.strRes(jiMsgConstants.ListNoURL,resParentId));	
					}//end else();
				}//end if();
		 	}//end if();
		}catch(Exception ee) {
			ee.printStackTrace();
		}
		return openDirectoryList;
	}

//end getOpenDirectoryList();
	




	public void setFileKeyOpen(final boolean onOff) {
		fileKeysOpenEnabled = onOff;
	}

    public boolean isFileKeyOpen() {
		return fileKeysOpenEnabled;
	}

    public void setFileKeyClose(final boolean newVal) {
		fileKeysCloseEnabled = newVal;
	}

    public boolean isFileKeyClose() {
		return fileKeysCloseEnabled;
	}

    public void setFileKeySave(final boolean newVal) {
		fileKeysSaveEnabled = newVal;
	}

    public boolean isFileKeySave() {
		return fileKeysSaveEnabled;
	}

    public void setNewWindowKey(final boolean newVal) {
		fileKeysNewWinEnabled = newVal;
	}

    public boolean isNewWindowKey() {
		return fileKeysNewWinEnabled;
	}

    public void setPrintKeys(final boolean onOff) {
		printKeysEnabled = onOff;
	}

    public boolean isMultipleFiles() {
		if (document!=null) return document.isMultipleFiles();
		else return false;
	}

    @Override
	public boolean isMultipleFilesMode() {
		if (document!=null) return document.isMultipleFilesMode();
		return false;
	}

    public boolean isPrintKeys()
	{
		return printKeysEnabled;
	}

    public void setViewKeys(boolean b)
	{
		viewKeysEnabled = b;
	}

    public boolean isViewKeys()
	{
		return viewKeysEnabled;
	}

    public void setPageKeys(boolean b)
	{
		pageKeysEnabled = b;
	}

    public boolean isPageKeys()
	{
		return pageKeysEnabled;
	}

    public void setSelectKeys(boolean b)
	{
		selectKeysEnabled = b;
	}

    public boolean isSelectKeys()
	{
		return selectKeysEnabled;
	}

    public final void setImageButtons(boolean b)
	{
		setDocImageButtons(b);
	}

    public final void updateAnnotationBurnMode()
	{
		if (document != null)
		{
			document.updateAnnotationBurnMode();
		}

		// Thumbnails of annotated pages are refreshed after the burn mode changes. This step also
		// runs when there is no document.
		List<Integer> pagesWithAnnotations = getPagesWithAnnotations();
		if (pagesWithAnnotations != null)
		{
			updateThumbnails(pagesWithAnnotations.iterator(), true);
		}
	}

    final boolean setDocImageButtons(boolean b)
	{
		boolean needToRevalidate = false;
		// Same lock pattern as setButtons. When called inside a batch that already holds
		// buttonsWorking, this call neither releases the flag nor revalidates.
		boolean iLockedWorking = false;
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			iLockedWorking = true;
		}
		imageButtons = b;
		if (document != null)
		{
			document.setImageToolsVisible(b);
		}
		// Invert, scale and enhance are re-applied from their current values, so the image tools
		// match the displayed state after being shown or hidden.
		setDocInvert(isInvert());
		setScaleMode(getScale());
		setEnhanceStateAndModeInThread(getEnhanceState(), isEnhance());
		if (iLockedWorking)
		{
			buttonsWorking = false;
			revalidateComponents();
		}
		return needToRevalidate;
	}

    public final boolean isImageButtons()
	{
		return imageButtons;
	}

    public final void setEnhanceButton(boolean b)
	{
		// Records that the enhance button was set explicitly, whatever the value.
		enhanceButtonUsed = true;
		enhanceButton = b;
		if (document != null)
		{
			document.setEnhanceToolsVisible(b);
		}
	}

    public final boolean isEnhanceButton()
	{
		return enhanceButton;
	}

    public final void setInvertButtons(boolean b)
	{
		setDocInvertButtons(b);
	}

    final boolean setDocInvertButtons(boolean b)
	{
		boolean needToRevalidate = false;
		boolean iLockedWorking = false;
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			iLockedWorking = true;
		}
		invertButtons = b;
		setDocInvert(isInvert());
		setScaleMode(getScale());
		setEnhanceStateAndModeInThread(getEnhanceState(), isEnhance());
		if (iLockedWorking)
		{
			buttonsWorking = false;
			revalidateComponents();
		}
		return needToRevalidate;
	}

    public final boolean isInvertButtons()
	{
		return invertButtons;
	}

    public final void setPrintButtons(boolean b)
	{
		setDocPrintButtons(b);
	}

    final boolean setDocPrintButtons(boolean b)
	{
		boolean needToRevalidate = false;
		boolean iLockedWorking = false;
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			iLockedWorking = true;
		}
		printButtons = b;
		if (iLockedWorking)
		{
			buttonsWorking = false;
			revalidateComponents();
		}
		return needToRevalidate;
	}

    public final boolean isPrintButtons()
	{
		return printButtons;
	}

	/**
	 * viewButtons is true when at least one of the seven display buttons is enabled, and false
	 * only when all are off.
	 */
	public final void setViewButtons(boolean titlePage, boolean thumbnails, boolean splitView, boolean multipleUp,
		boolean horizontal, boolean reversed, boolean stacked)
	{
		displayButtonPage = titlePage;
		displayButtonThumbs = thumbnails;
		displayButtonTwoPage = splitView;
		displayButtonLeft = multipleUp;
		displayButtonBottom = horizontal;
		displayButtonRight = reversed;
		displayButtonTop = stacked;
		if (displayButtonPage || displayButtonThumbs || displayButtonTwoPage ||
			displayButtonLeft || displayButtonBottom || displayButtonRight || displayButtonTop)
		{
			viewButtons = true;
		}
		else
		{
			viewButtons = false;
		}
		setViewButtons(viewButtons);
	}

    public final void setViewButtons(boolean b)
	{
		setDocViewButtons(b);
	}

	/**
	 * Sets the seven display-button flags only. viewButtons is not recomputed here.
	 */
	public final void updateViewButtonsFlags(boolean flag)
	{
		displayButtonPage = flag;
		displayButtonThumbs = flag;
		displayButtonTwoPage = flag;
		displayButtonLeft = flag;
		displayButtonBottom = flag;
		displayButtonRight = flag;
		displayButtonTop = flag;
	}

    final boolean setDocViewButtons(boolean b)
	{
		return false;
	}

    public final boolean isViewButtons()
	{
		return viewButtons;
	}

    public final void setPageButtons(boolean b)
	{
		setDocPageButtons(b);
	}

    final void setDocPageButtons(boolean b)
	{
		pageButtons = b;
		document.setPageButtons(b);
	}

    public final boolean isPageButtons()
	{
		return pageButtons;
	}

	/**
	 * Failures from the handler are logged under parentId and not rethrown.
	 */
	public final void setKeepScroll(boolean b)
	{
		try
		{
			if (document != null)
			{
				document.setKeepScroll(b);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * Gives false when there is no document or the handler throws.
	 */
	public final boolean isKeepScroll()
	{
		boolean b = false;
		try
		{
			if (document != null)
			{
				b = document.isKeepScroll();
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return b;
	}

    private final void setKeepScrollPercent(boolean b)
	{
		try
		{
			if (document != null)
			{
				document.setKeepScrollPercent(b);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * @return boolean
	 */
	public final boolean isPrintWithUserSettings()
	{
		return isSet(jiDocumentConfig.PRINT_WITH_USER_SETTINGS);
	}

	/**
	 * @param printAutoRotate boolean
	 */
	public final void setPrintAutoRotate(boolean printAutoRotate)
	{
		init(jiDocumentConfig.PRINT_AUTO_ROTATE, printAutoRotate);
	}

	/**
	 * @return boolean
	 */
	public final boolean isPrintAutoRotate()
	{
		return isSet(jiDocumentConfig.PRINT_AUTO_ROTATE);
	}

    public final void setFullPrint(boolean b)
	{
		try
		{
			if (document != null)
			{
				document.setFullPrint(b);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * Gives false when there is no document or the handler throws.
	 */
	public final boolean isFullPrint()
	{
		boolean b = false;
		try
		{
			if (document != null)
			{
				b = document.isFullPrint();
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return b;
	}

	/**
	 * @return boolean
	 */
	public final boolean isRouteDocuments()
	{
		// Attachment documents are never routed, even when ROUTE_DOCS is set.
		return isSet(jiDocumentConfig.ROUTE_DOCS) && !isAttachmentDocument();
	}

	/**
	 * The extension is lowercased and trimmed before comparing, so " HTM " matches. A null
	 * extension throws only when ROUTE_HTML is set.
	 */
	public final boolean isRouteHTML(String extension)
	{
		if (isSet(jiDocumentConfig.ROUTE_HTML))
		{
			if (jiUtil.strTrim(extension.toLowerCase()).equals("html") ||
				jiUtil.strTrim(extension.toLowerCase()).equals("htm"))
			{
				return true;
			}
		}
		return false;
	}

    public final boolean isRouteXML(String extension)
	{
		if (isSet(jiDocumentConfig.ROUTE_XML))
		{
			if (jiUtil.strTrim(extension.toLowerCase()).equals("xml"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return String
	 */
	public final String getRedirectTarget()
	{
		return getStr(jiDocumentConfig.REDIRECT_TARGET);
	}

	/**
	 * @return String
	 */
	public final String getRedirectNotFound()
	{
		// An empty setting gives null. Otherwise the location is resolved by jiUtil.getURL with no
		// base URL and returned in string form.
		String location = getStr(jiDocumentConfig.REDIRECT_NOT_FOUND);
		if (jiUtil.isEmpty(location))
		{
			return null;
		}
		else
		{
			return jiUtil.getURL(null, location, parentId).toString();
		}
	}

	/**
	 * @return String
	 */
	public final String getRedirectOpenError()
	{
		String location = getStr(jiDocumentConfig.REDIRECT_OPEN_ERROR);
		if (jiUtil.isEmpty(location))
		{
			return null;
		}
		else
		{
			return jiUtil.getURL(null, location, parentId).toString();
		}
	}

	/**
	 * @return String
	 */
	public final String getRouteTarget()
	{
		return getStr(jiDocumentConfig.ROUTE_DOCS_TARGET);
	}

	/**
	 * @return String
	 */
	public final String getRouteHTMLTarget()
	{
		return getStr(jiDocumentConfig.ROUTE_HTML_TARGET);
	}

    public final String getRouteXMLTarget()
	{
		return getStr(jiDocumentConfig.ROUTE_XML_TARGET);
	}

	/**
	 * @param showProgressBar boolean
	 */
	public final void setProgressBar(boolean showProgressBar)
	{
		this.showProgressBar = showProgressBar;
	}

	/**
	 * allButtons remembers the last requested value. The file and view groups both get the same
	 * value.
	 */
	public final void setAllButtons(boolean b)
	{
		allButtons = b;
		setDocAllButtons(b);
	}

    final boolean setDocAllButtons(boolean b)
	{
		return setButtons(b, b);
	}

	/**
	 * affects file, doc, print, image and view buttons
	 *
	 * @param fileStuff boolean
	 * @param viewStuff boolean
	 * @return boolean
	 */
	private final boolean setButtons(boolean fileStuff, boolean viewStuff)
	{
		boolean needToRevalidate = false;
		// The outermost caller that finds buttonsWorking clear while a document is open takes the
		// flag, and drawing stays off until the end. Nested setDoc*Buttons calls then see the flag
		// set, skip their own revalidation, and leave the single revalidate and regenerate to this
		// method.
		boolean iLockedWorking = false;
		try
		{
			if (!buttonsWorking && isDocumentOpen())
			{
				buttonsWorking = true;
				iLockedWorking = true;
				setDrawEnabled(false);
			}
			// An open document is switched back to view mode 0 before the button layout changes.
			if (getView() != FULLPAGE && isDocumentOpen())
			{
				setViewMode(FULLPAGE);
			}
			fileButtonsAvailable = fileStuff;
			imageButtons = fileStuff;
			fileButtonOpen = fileStuff;
			fileButtonClose = fileStuff;
			fileButtonSave = fileStuff;
			fileButtonNewWindow = fileStuff;
			printButtons = fileStuff;

			viewButtons = viewStuff;
			// Here fileStuff is false, so crop options are turned off whatever CROP_OPTIONS holds.
			// Enabling buttons does not turn them back on here.
			if (!fileStuff)
			{
				setCropOptions(fileStuff && isSet(jiDocumentConfig.CROP_OPTIONS));
			}
			// The flags are combined with a non-short-circuit OR, so every setter runs even after
			// one has already asked for revalidation.
			needToRevalidate = needToRevalidate | setDocFileButtons(fileStuff);
			needToRevalidate = needToRevalidate | setDocImageButtons(fileStuff);
			needToRevalidate = needToRevalidate | setDocPrintButtons(fileStuff);
			updateViewButtonsFlags(viewStuff);
			needToRevalidate = needToRevalidate | setDocViewButtons(viewStuff);
			// Document buttons are touched only when at least one document is loaded. With no doc
			// list or a count of 0 they are left as they are.
			if (getDocN() != null && getDocN().getDocsCount() > 0)
			{
				needToRevalidate = needToRevalidate | setDocDocButtons(fileStuff, true);
			}
			// When buttons are re-enabled, the flip, adjust, magnify, zoom-100 and invert tools
			// are restored from their remembered availability rather than forced on.
			if (fileStuff)
			{
				setFlipOptions(flipAvailable);
			}
			if (fileStuff)
			{
				setAdjustOptions(adjustAvailable);
			}
			if (fileStuff)
			{
				setMagOptions(magAvailable);
			}
			if (fileStuff)
			{
				setZoom100Options(zoom100Available);
			}
			if (fileStuff)
			{
				setDocInvertButtons(invertButtons);
			}
			// Only the caller that set buttonsWorking clears it, so the flag is released at the
			// level where it was taken. Revalidation and regeneration run only once the panel has
			// started.
			if (iLockedWorking)
			{
				buttonsWorking = false;
				setDrawEnabled(true);
				if (started)
				{
					if (needToRevalidate)
					{
						revalidateComponents();
						jiBaseUtil.sleep(10, 15, parentId);
					}
					generateInThread();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return needToRevalidate;
	}

	/**
	 * @return boolean
	 */
	public final boolean isAllButtons()
	{
		// invertButtons is not part of this check, though isTopButtons includes it.
		return fileButtonOpen && fileButtonClose && fileButtonSave && docButtonsAvailable && fileButtonNewWindow &&
			printButtons && imageButtons && viewButtons;
	}

	/**
	 * print, image, invert, file buttons
	 *
	 * @param b boolean
	 */
	public final void setTopButtons(boolean b)
	{
		setDocTopButtons(b);
	}

	/**
	 * print, image, invert, file buttons
	 *
	 * @param b boolean
	 */
	final boolean setDocTopButtons(boolean b)
	{
		boolean needToRevalidate = false;
		try
		{
			boolean iLockedWorking = false;
			if (!buttonsWorking && isDocumentOpen())
			{
				buttonsWorking = true;
				iLockedWorking = true;
				setDrawEnabled(false);
			}
			if (getView() != FULLPAGE && isDocumentOpen())
			{
				setViewMode(FULLPAGE);
			}
			imageButtons = b;
			printButtons = b;

			needToRevalidate = needToRevalidate | setDocFileButtons(b);
			needToRevalidate = needToRevalidate | setDocPrintButtons(b);
			needToRevalidate = needToRevalidate | setDocImageButtons(b);
			needToRevalidate = needToRevalidate | setDocInvertButtons(b);

			if (iLockedWorking)
			{
				buttonsWorking = false;
				setDrawEnabled(true);
				if (started)
				{
					if (needToRevalidate)
					{
						revalidateComponents();
						jiBaseUtil.sleep(10, 16, parentId);
					}
					generateInThread();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		return needToRevalidate;
	}

	/**
	 * print, image, invert, file buttons
	 *
	 * @return boolean
	 */
	public final boolean isTopButtons()
	{
		return printButtons && imageButtons &&
			fileButtonOpen && fileButtonClose && docButtonsAvailable &&
			fileButtonSave && invertButtons;
	}

	/**
	 * view, print, image, file buttons
	 *
	 * @param b boolean
	 */
	public final void setViewAndTopButtons(boolean b)
	{
		setDocViewAndTopButtons(b);
	}

    final void setDocViewAndTopButtons(boolean b)
	{
		try
		{
			boolean iLockedWorking = false;
			if (!buttonsWorking && isDocumentOpen())
			{
				buttonsWorking = true;
				iLockedWorking = true;
				setDrawEnabled(false);
			}
			if (getView() != FULLPAGE && isDocumentOpen())
			{
				setViewMode(FULLPAGE);
			}
			boolean needToRevalidate = false;
			needToRevalidate = needToRevalidate | setDocTopButtons(b);
			needToRevalidate = needToRevalidate | setDocViewButtons(b);
			if (iLockedWorking)
			{
				buttonsWorking = false;
				setDrawEnabled(true);
				if (started)
				{
					if (needToRevalidate)
					{
						revalidateComponents();
						jiBaseUtil.sleep(10, 17, parentId);
					}
					generateInThread();
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * @return boolean
	 */
	public final boolean isViewAndTopButtons()
	{
		return printButtons && imageButtons && viewButtons &&
			fileButtonOpen && fileButtonClose && docButtonsAvailable &&
			fileButtonSave;
	}

    public void setAllKeys(boolean b)
	{
		setFileKeys(b);
		setPrintKeys(b);
		setImageKeys(b);
		setViewKeys(b);
		setPageKeys(b);
		setSelectKeys(b);
		setInvertKeys(b);
	}

	/**
	 * Invert keys are set by setAllKeys but are not part of this check.
	 */
	public boolean isAllKeys()
	{
		return isFileKeys() && isPrintKeys() && isImageKeys() && isViewKeys() && isPageKeys() &&
			isSelectKeys();
	}

    public final String[] getDocumentIndex()
	{
		return document.getDocumentIndex();
	}

    public final String[] getDocumentNameIndex()
	{
		return document.getDocumentNameIndex();
	}

	/**
	 * With no document, page 1 is reported.
	 */
	public final int getThumbDocPage()
	{
		if (document != null)
		{
			return document.getThumbDocPage();
		}
		else
		{
			return 1;
		}
	}

    public final void setThumbDocPage(int page)
	{
		document.setThumbDocPage(page);
	}

    public final String[] getPageLabels()
	{
		return document.getPageLabels();
	}

    public final Color[] getPageLabelColors()
	{
		return document.getPageLabelColors();
	}

    public final String[] getThumbLabels()
	{
		return document.getThumbLabels();
	}

    public final Color[] getThumbLabelColors()
	{
		return document.getThumbLabelColors();
	}

    public final String[] getDocThumbLabels()
	{
		return document.getDocThumbLabels();
	}

    public final Color[] getDocThumbLabelColors()
	{
		return document.getDocThumbLabelColors();
	}

    public final void setLabels(String[] pageLabels, Color[] pageLabelColors, String[] thumbLabels, Color[] thumbLabelColors)
	{
		if (document != null)
		{
			setDocLabels(pageLabels, pageLabelColors, thumbLabels, thumbLabelColors);
		}
	}

    public final void setDocThumbLabels(String[] docLabels, Color[] docLabelColors)
	{
		if (document != null)
		{
			setDocDocThumbLabels(docLabels, docLabelColors);
		}
	}

    final void setDocLabels(String[] pageLabels, Color[] pageLabelColors, String[] thumbLabels, Color[] thumbLabelColors)
	{
		if (document != null)
		{
			document.setLabels(pageLabels, pageLabelColors, thumbLabels, thumbLabelColors);
		}
	}

    final void setDocDocThumbLabels(String[] docLabels, Color[] docLabelColors)
	{
		if (document != null)
		{
			document.setDocLabels(docLabels, docLabelColors);
		}
	}

    public final void setDocumentIndex(String[] index)
	{
		if (document != null)
		{
			setDocDocumentIndex(index);
		}
	}

    final void appendSearchResults(String[] i, ji.filter.search.jiSearchCriteria sC)
	{
		appendSearchResults(i, sC, false);
	}

    private final void appendSearchResults(String[] i, ji.filter.search.jiSearchCriteria sC, boolean append)
	{}

    public final void setSearchPercentage(double percentage)
	{
		if (document != null)
		{
			setSearchPercentageAction(percentage);
		}
	}

    final void setDocDocumentIndex(String[] index)
	{
		if (document != null)
		{
			document.setDocumentIndex(index);
		}
	}

    final void appendSearchResultsAction(String[] i, ji.filter.search.jiSearchCriteria sC, boolean append)
	{
		if (document != null)
		{
			document.appendSearchResults(i, sC, append);
		}
	}

    final void setSearchPercentageAction(double percentage)
	{
		if (document != null)
		{
			document.setSearchPercentage(percentage);
		}
	}

	/**
	 * @param label String - index label
	 * @param pageNr int - page number to add behind
	 */
	public final void addDocumentIndexItem(String label, int pageNr)
	{
		if (document != null)
		{
			addDocDocumentIndexItem(label, pageNr);
		}
	}

	/**
	 * @param label String
	 * @param pageNr int
	 */
	void addDocDocumentIndexItem(String label, int pageNr)
	{
		if (document != null)
		{
			document.addDocDocumentIndexItem(label, pageNr);
		}
	}

	/**
	 * @param label String - index label
	 */
	public void removeDocumentIndexItem(String label)
	{
		if (document != null)
		{
			removeDocDocumentIndexItem(label);
		}
	}

    void removeDocDocumentIndexItem(String label)
	{
		if (document != null)
		{
			document.removeDocDocumentIndexItem(label);
		}
	}

    public final void setDocumentNameIndex(String[] nameIndex)
	{
		if (document != null)
		{
			setDocDocumentNameIndex(nameIndex);
		}
	}

    final void setDocDocumentNameIndex(String[] nameIndex)
	{
		if (document != null)
		{
			document.setDocumentNameIndex(nameIndex);
		}
	}

	/**
	 *
	 * @param documentIndexFile Object
	 */
	public final void setDocumentIndexFile(Object documentIndexFile)
	{
		if (document != null)
		{
			setDocumentIndexFileAction(documentIndexFile);
		}
	}

	/**
	 *
	 * @param documentNameIndexFile Object
	 */
	public final void setDocumentNameIndexFile(Object documentNameIndexFile)
	{
		if (document != null)
		{
			setDocumentNameIndexFileAction(documentNameIndexFile);
		}
	}

	/**
	 * indexFile is not cleared after use, so every later call applies it again and returns true.
	 */
	public final boolean useTextIndexList()
	{
		if (indexFile != null)
		{
			setDocumentIndexFileActionEx(indexFile);
			return true;
		}
		return false;
	}

	/**
	 * Any non-String value is cast to URL, so other types throw ClassCastException. A null value
	 * takes the URL branch.
	 */
	private void setDocumentIndexFileActionEx(Object documentIndexFile)
	{
		if (document != null)
		{
			if (documentIndexFile instanceof String)
			{
				setDocDocumentIndexFile((String) documentIndexFile);
			}
			else
			{
				setDocDocumentIndexFile((URL) documentIndexFile);
			}
		}
	}

	/**
	 * The index file is applied at once only when the document is ready for the thumbs list and
	 * not mid-open. Otherwise it is held, and only the latest value is kept, until
	 * useTextIndexList applies it.
	 */
	public final void setDocumentIndexFileAction(Object documentIndexFile)
	{
		// keep the index file for later use until the document is ready for the thumbs list
		if (isDocOpenedForThumbsList() && !openingDoc)
		{
			setDocumentIndexFileActionEx(documentIndexFile);
		}
		else
		{
			indexFile = documentIndexFile;
		}
	}

	/**
	 * Unlike the index file, the name index file is never deferred. Without a document it is
	 * dropped.
	 */
	public final void setDocumentNameIndexFileAction(Object documentNameIndexFile)
	{
		if (document != null)
		{
			if (documentNameIndexFile instanceof String)
			{
				setDocDocumentNameIndexFile((String) documentNameIndexFile);
			}
			else
			{
				setDocDocumentNameIndexFile((URL) documentNameIndexFile);
			}
		}
	}

    private final void setDocDocumentIndexFile(URL aurl) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading index file(URL) :  <" + aurl + ">");

      if (aurl != null) {
         boolean linked = false;
         jiNetCache cache = null;
         try {
            // get index file
            jiUtil2.setRetrievalText(false, null);
            jiUtil2.setRetrievalText((String)null);
            cache = new jiNetCache(parentId);
            cache.addjiStatusListener(this);
            cache.setAlwaysShowProgress(true);
            // The downloaded copy is handed to the file overload and then dropped from the cache.
            LocalDocumentSource indexFile = cache.getFile(11,
            aurl, true, useCacheForAnnotations, getPageDescription(), this, this,
            this);
            if (indexFile != null) {
               setDocDocumentIndexFile(indexFile);
               cache.removeFile(indexFile);
            }
         } catch (Exception ex) {
            // Both branches report the exception exactly once. The linked flag only stops a second
            // report.
            if ((closing == false) && (stopping == false)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         } finally {
            if (cache != null)
               cache.setAlwaysShowProgress(false);
            if (cache != null)
               cache.releaseResources();
         }
      }
   }

    private final void setDocDocumentNameIndexFile(URL aurl) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading document index file(URL) :  <" + aurl + ">");

      if (aurl != null) {
         boolean linked = false;
         jiNetCache cache = null;
         try {
            // get index file
            jiUtil2.setRetrievalText(false, null);
            jiUtil2.setRetrievalText((String)null);
            cache = new jiNetCache(parentId);
            cache.addjiStatusListener(this);
            cache.setAlwaysShowProgress(true);
            // The downloaded copy is handed to the file overload and then dropped from the cache.
            LocalDocumentSource indexFile = cache.getFile(12,
            aurl, true, useCacheForAnnotations, getPageDescription(), this, this,
            this);
            if (indexFile != null) {
               setDocDocumentNameIndexFile(indexFile);
               cache.removeFile(indexFile);
            }
         } catch (Exception ex) {
            // Both branches report the exception exactly once. The linked flag only stops a second
            // report.
            if ((closing == false) && (stopping == false)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         } finally {
            if (cache != null)
               cache.setAlwaysShowProgress(false);
            if (cache != null)
               cache.releaseResources();
         }
      }
   }

    private final void setDocDocumentIndexFile(String filename) {
      setDocDocumentIndexFile(new FileLocalDocumentSource(filename));
   }

   /**
    * Lines are read in the default encoding for parentId. A null result leaves the current index
    * unchanged.
    */
   private final void setDocDocumentIndexFile(LocalDocumentSource file) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading index file(FILE) :  <" + file + ">");

      if (file != null) {
         try {
            // get index file
            String[] indexLines = file.readFileAsStringList(isSuppressEmptyMessages(),
            getComponent(), jiUtil.getDefaultEncoding(parentId),
            parentId, false, true);
            if (indexLines != null)
               setDocDocumentIndex(indexLines);
         } catch (Exception ex) {
            boolean linked = false;
            if ((closing == false) && (stopping == false) && (document != null)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         }
      }
   }

    private final void setDocDocumentNameIndexFile(String filename) {
      setDocDocumentNameIndexFile(new FileLocalDocumentSource(filename));
   }

   /**
    * Lines are read in the default encoding for parentId. A null result leaves the current name
    * index unchanged.
    */
   private final void setDocDocumentNameIndexFile(LocalDocumentSource file) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
         jiLogManager.logText(parentId, docIsNewWindow + ": Loading document index file(FILE) :  <" + file + ">");

      if (file != null) {
         try {
            // get index file
            String[] indexLines = file.readFileAsStringList(isSuppressEmptyMessages(),
            getComponent(), jiUtil.getDefaultEncoding(parentId),
            parentId, false, true);
            if (indexLines != null)
               setDocDocumentNameIndex(indexLines);
         } catch (Exception ex) {
            boolean linked = false;
            if ((closing == false) && (stopping == false) && (document != null)) {
               jiLogManager.handleException(parentId,ex);
               linked = true;
            }
            if (linked == false)
               jiLogManager.handleException(parentId,ex);
         }
      }
   }

    public void setVisibleImageButtons(boolean anext, boolean aprev,
   boolean alast, boolean afirst, boolean acopy,
   boolean aexport, boolean aurl, boolean aclose,
   boolean aconf, boolean asave, boolean aserver) {

      // Records that the buttons were configured explicitly.
      visibleImageButtonsUsed = true;
      visibleImageButtons[0] = anext;
      visibleImageButtons[1] = aprev;
      visibleImageButtons[2] = alast;
      visibleImageButtons[3] = afirst;
      visibleImageButtons[4] = acopy;
      visibleImageButtons[5] = aexport;
      visibleImageButtons[6] = aurl;
      visibleImageButtons[7] = aclose;
      visibleImageButtons[8] = aconf;
      visibleImageButtons[9] = asave;
      visibleImageButtons[10] = aserver;
   }

    public void setVisibleImageKeys(boolean anext, boolean aprev,
   boolean alast, boolean afirst, boolean acopy,
   boolean aexport, boolean afull, boolean aurl,
   boolean aclose, boolean aconf, boolean asave) {

      imageKeysVisible[0] = anext;
      imageKeysVisible[1] = aprev;
      imageKeysVisible[2] = alast;
      imageKeysVisible[3] = afirst;
      imageKeysVisible[4] = acopy;
      imageKeysVisible[5] = aexport;
      imageKeysVisible[6] = afull;
      imageKeysVisible[7] = aurl;
      imageKeysVisible[8] = aclose;
      imageKeysVisible[9] = aconf;
      imageKeysVisible[10] = asave;
   }

    public final void setDefaultPrintDoc(boolean newDefaultPrintDoc) {
      defaultPrintDoc = newDefaultPrintDoc;
      setPrintButtonHelp();
   }

    public final void setTransformAllPages(boolean flag) {
      transformAllPages = flag;
   }

    public final boolean isTransformAllPages() {
      return transformAllPages;
   }

    private final void setPrintButtonHelp() {
   }

    public final boolean isDefaultPrintDoc() {
      return defaultPrintDoc;
   }

   /**
    * Sets the timeout.
    *
    * @param aval The new timeout value
    */
   public final void setTimeout(int aval) {
      // Errors are logged, not thrown to the caller.
      try {
         setTimeoutAction(aval);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

    final void setTimeoutAction(int aval) {
      if (aval > 0) {
         // Multiplying by a long avoids int overflow for large second counts, e.g. 30 becomes
         // 30000 ms. Zero or negative values leave the current timeout unchanged.
         timeoutMillis = aval * 1000L;
         wakeUpAction();
      }
   }

   /**
    * Returns the timeout value.
    *
    * @return The timeout
    */
   public final int getTimeout() {
      // Whole seconds, truncated: 1500 ms returns 1.
      return (int)(timeoutMillis / 1000);
   }

   /**
    * returns the time left before the viewer times out.
    *
    * @return an <code>int</code> value
    */
   public final int getTimeLeft() {
      // Truncated to seconds. It can be negative if the deadline has passed before timedOut is
      // set.
      if ((timeoutTimer > 0) && (timedOut == false))
         return (int)((timeoutTimer - System.currentTimeMillis()) / 1000);
      else
         return 0;
   }

   /**
    * Returns true if the timer has expired.
    *
    * @return true if the viewer has timed out
    */
   public final boolean isTimedOut() {
      return timedOut;
   }

   /**
    * Resets the timeout counter and, if necessary, re-enable the user
    * interface.
    */
   public final void wakeUp() {
      try {
         wakeUpAction();
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

    final void wakeUpAction() {
      try {
         if (timedOut) {
            try {
               setEnabled(true);
               showStatus("");
            } catch (Exception ex2) {
               jiLogManager.handleException(parentId,ex2);
            }
         }
         // The flag must be cleared before resetTimeout, which does nothing while isTimedOut() is
         // true.
         timedOut = false;
         resetTimeout();
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * reset timout watchdog.
    */
   public final void resetTimeout() {
      // Only runs with a positive timeout and while not timed out. It pushes the deadline forward,
      // e.g. now + 30000 ms for a 30 s timeout, and resets the idle counters the watchdog reads.
      try {
         if ((isTimedOut() == false) && (timeoutMillis > 0)) {
            timeoutTimer = System.currentTimeMillis() + timeoutMillis;
            jiUtil.lastMouseEvent = 0;
            jiUtil.lastKeyEvent = 0;
            jiUtil.lastOperation = System.currentTimeMillis();
            startTimeOut();
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Only one watchdog thread is started. Later resets only move timeoutTimer.
    */
   private final void startTimeOut() {
      try {
         if (timeoutThread == null)
            timeoutThread = jiThreadFactory.createAndStart(parentId,new jiTimeoutRunnable(), 1);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Stops the timout watchdog.
    */
   public final void stopTimeout() {
      try {
         stopTimeoutAction();
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Waking happens before the fields are zeroed, so a timed-out UI is re-enabled. Zeroing
    * afterwards makes getTimeLeft return 0. Waking is skipped while releasing.
    */
   final void stopTimeoutAction() {
      try {
         if (!releasing)
            wakeUpAction();
         timeoutMillis = 0;
         timeoutTimer = 0;
         if (timeoutThread != null)
            jiUtil.waitForThread(timeoutThread,parentId);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

    public final void fireStartEvent() {
      try {
         fireJSEvent(this, 22, "ready", 0, 0, 0, 0);
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

    public final void setAnnotationPostPrefix(String value) {
      postPrefix = value;
   }

    public final void setServerAnnotationHandler(URL handler) {
      setServerAnnotationHandler(handler, null);
   }

   /**
    * Needs both a burner document id in the configuration and a burn handler.
    */
   public final boolean isBurnConfiguredFromServer() {
      if ((config.isSet(jiDocumentConfig.BURNER_DOCID) != false) &&
      (getServerAnnotationBurnHandler() != null))
         return true;

      return false;
   }

   /**
    * A null or empty string clears the burn URL. A malformed URL is logged and the previous
    * setting stays.
    */
   public final void setServerAnnotationBurnHandler(String burnHandler1, boolean burn1) {
      try {
         if (!jiUtil.isEmpty(burnHandler1))
            setServerAnnotationBurnHandlerAction(new URL(burnHandler1), burn1);
         else
            setServerAnnotationBurnHandlerAction(null, burn1);
      } catch (Exception bhex) {
         jiLogManager.logText(parentId, docIsNewWindow + ": Problem with annotation handler: " + burnHandler1 + "...");
         bhex.printStackTrace();
      }
   }

    public final void setServerAnnotationHandler(URL handler1, String params) {
      try {
         setServerAnnotationHandlerAction(handler1, params);
      } catch (Exception bhex) {
         jiLogManager.logText(parentId, docIsNewWindow + ": Problem with annotation handler: " + handler1 + "...");
         bhex.printStackTrace();
      }
   }

   /**
    * Sets the server-side annotation burn handler; the boolean flag is
    * currently not used.
    *
    * @param aurl         an <code>URL</code> value
    * @param useJpegCache a <code>boolean</code> value
    */
   final void setServerAnnotationBurnHandlerAction(URL aurl, boolean useJpegCache) {
      setServerAnnotationBurnHandlerActionInternal(aurl);
   }

    private final void setServerAnnotationBurnHandlerActionInternal(final URL aURL) {
      if (aURL == null) {
         setStr(jiDocumentConfig.BURNER_URL, null);
      } else {
         // Returns the URL text for every requested name, so parse() reads it as the BURNER_URL
         // value whatever name or default it asks for.
         jiParameterProvider settings = new jiParameterProvider() {
            @Override
            public String getParameterWithDefault(String name, String def) {
               String n = aURL.toString();
               if (n != null) {
                  return n;
               }
               return null;
            }
         };
         jiDocumentConfig.BURNER_URL.parse(settings, config);

         // Checksum calculation is switched on whenever a burn URL is set. Clearing the URL does
         // not switch it off.
         jiConfig.init(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, true, parentId);

         if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN)) {
            jiLogManager.logText(parentId, docIsNewWindow + ": annotation burn URL set to " +
            config.getStr(jiDocumentConfig.BURNER_URL));
         }
      }
   }

    public final boolean isServerBurn() {
      // Also requires the pro check to pass.
      if ((getServerAnnotationBurnHandler() != null) && (jiUtil2.isPro(parentId) == true)) {
         return true;
      }
      return false;
   }

    final void setServerAnnotationHandlerAction(URL handler1, String params) {
      serverAnnotationHandler = handler1;
      serverAnnotationHandlerParams = params;
   }

   /**
    * Returns the url of the server-side annotation handler.
    *
    * @return The url of the handler
    */
   public final URL getServerAnnotationHandler() {
      if (serverAnnotationHandler != null)
         return serverAnnotationHandler;
      else
         return null;
   }

   /**
    * Returns the parameters for the server-side annotation handler.
    *
    * @return The handler parameters
    */
   public final String getServerAnnotationHandlerParams() {
      if (serverAnnotationHandlerParams != null)
         return serverAnnotationHandlerParams;
      else
         return null;
   }

   /**
    * Sends the current annotations to the server-side annotation handler.
    *
    * @param doClear     an <code>boolean</code> value indicating if the
    *                    changed state should be reset after a successful send
    * @param allPages    a <code>boolean</code> value passed on to the sender
    */
   private final void updateServerAnnotations(boolean doClear, boolean allPages, boolean[]showDefaultLayer, boolean useOnlyDefaultLayer) throws Exception {
      jiAnnotations annotations;
      // With the attachment setting, every annotation is sent; otherwise only the current ones
      // are.
      if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, jiDocumentConfig.AttachmentAnnotationsMode.AGGREGATED)) {
         annotations = (jiAnnotations)getAllAnnotations();
      } else {
         annotations = (jiAnnotations)getAnnotations();
      }
      updateServerAnnotations(annotations, doClear, serverAnnotationHandler,
      serverAnnotationHandlerParams, postPrefix, allPages, showDefaultLayer, useOnlyDefaultLayer);
   }

    private final void updateServerAnnotations(jiAnnotations annotations,
   boolean doClear,
   URL handlerURL,
   String handlerParams, String postPrefix1,
   boolean allPages, boolean[]showDefaultLayer, boolean useOnlyDefaultLayer) throws Exception {

      if (handlerURL != null) {
         if (sendAnnotationFile(annotations, doClear, handlerURL, handlerParams,
         postPrefix1, allPages, showDefaultLayer, useOnlyDefaultLayer)) {
            // The changed state is cleared only when the caller asks for it and the send
            // succeeded. A failed send keeps the annotations marked as changed.
            if (doClear) {
               setAnnotationsChanged(false);
               enableAnnotationButtons();
            }
         }
      } else {
         // Without a handler nothing is sent; the call only logs.
         jiLogManager.logText(parentId, docIsNewWindow + ": Server-side annotation save object has not been defined!");
      }
   }

   /**
    * Returns false when the URL or annotations are null, or when sending throws. Exceptions are
    * logged here, not passed to the caller.
    */
   private final boolean sendAnnotationFile(jiAnnotations annotations,
   boolean doClear, URL handlerURL, String handlerParams,
   String postPrefix1, boolean allPages, boolean[]showDefaultLayer,
   boolean useOnlyDefaultLayer) throws Exception {
      boolean result = false;
      try {
         if (handlerURL != null) {
            if (annotations != null) {
               // The processor must exist before the send call below.
               initAnnotationProcessor();
               if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                  jiLogManager.logText(parentId, "About to send annotations");

               result = annotationProcessor.sendAnnotationFile(annotations,
               handlerURL, handlerParams,
               this, getStatusListener(), this, doClear,
               getAnnotationEncoding(), postPrefix1, allPages,
               showDefaultLayer, document.canSaveAnnotationsInFilter(showDefaultLayer,
               isMultipleFiles()), useOnlyDefaultLayer);

               if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                  jiLogManager.logText(parentId, "Send annotations result: " + result);
            }
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
      return result;
   }

    private void setAnnotationFileSetFromJavascript(boolean value) {
      annotationFileSetFromJavascript = value;
   }

   /**
    * The JavaScript flag is set before the source, and stays set even if the source is rejected.
    */
   public final void setAnnotationsSourceFromJavascript(Object source) {
      setAnnotationFileSetFromJavascript(true);
      setAnnotationsSource(source);
   }

   /**
    * Accepts an InputStream, File, byte[], String or URL. A stream is copied to a temp file and
    * passed on as that filename. A File becomes its absolute path.
    */
   public final void setAnnotationsSource(Object source) {
      if (source instanceof InputStream) {
         try {
            String tmpFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
            jiFile temp = jiFileFactory.get().createInstance(tmpFile, true, false, 0, false, parentId);
            InputStream is = (InputStream)source;
            // available() both sizes each buffer and ends the copy, so only bytes the stream
            // reports as ready are copied. A short read is trimmed before writing. For example,
            // 100 available and 60 read writes a 60-byte copy. A result of -1 stops the loop.
            while (is.available() > 0) {
               byte [] data = new byte[is.available()];
               int read = is.read(data);
               if (read < 0)
                  break;
               temp.write(read == data.length ? data : Arrays.copyOf(data, read));
            }
            temp.close();
            setAnnotationsSourceAction(tmpFile);
         } catch (Exception ex) {
            // A failed copy leaves the previous source in place.
            ex.printStackTrace();
         }
      } else {
         if (source instanceof File)
            source = ((File) source).getAbsolutePath();

         if ((!(source instanceof byte [])) && (!(source instanceof String))
         && (!(source instanceof URL))) {
            // Any other type clears the source. Only a non-null value is logged as wrong.
            annotationsSource = null;
            if (source != null) {
               jiLogManager.logText(parentId, docIsNewWindow +
               ": source must be instance of (byte[]) - file data, " +
               "(String) - filename, or (URL) - URL file");
            }
         } else {
            setAnnotationsSourceAction(source);
         }

      }
   }

   /**
    * Carries the attachment parameter of the document location over to the
    * annotations location and to the server-side annotation handler.
    */
   private void updateAnnotationHandlingForAttachment(Object documentLocation, Object annotationsLocation) {
      if ((documentLocation != null) && (annotationsLocation instanceof URL)) {
         String documentText = documentLocation.toString();
         String paramName = getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME);
         if ((documentText.indexOf("http") != -1) && (annotationsLocation != null)) {
            // The value is read under the parameter's default name, but removed and re-added under
            // the configured name.
            String paramValue = jiURLFragmentUtil.extractParameterFromURL(documentLocation.toString(),
            jiDocumentConfig.ATTACHMENT_PARAMETER_NAME.getDefault(), null);
            String annotationsText = jiURLParameterUtil.removeParameter(annotationsLocation.toString(), paramName);
            String parameter;
            if (paramValue == null) {
               parameter = "";
            } else {
               parameter = paramName + "=" + paramValue;
               if (annotationsText.indexOf('?') != -1) {
                  if (annotationsText.endsWith("&"))
                     annotationsText = jiURLFragmentUtil.reconstructURLWithoutParameter(annotationsText, paramName) + parameter;
                  else
                     annotationsText = jiURLFragmentUtil.reconstructURLWithoutParameter(annotationsText, paramName) + "&" + parameter;
               } else {
                  annotationsText = jiURLFragmentUtil.reconstructURLWithoutParameter(annotationsText, paramName) + "?" + parameter;
               }
            }
            try {
               // If this URL is malformed, annotationsSource keeps its previous value.
               annotationsSource = new URL(annotationsText);
            } catch (MalformedURLException ex) {
               jiLogManager.handleException(parentId,ex);
            }
            if (serverAnnotationHandler != null) {
               String handlerText = jiURLParameterUtil.removeParameter(serverAnnotationHandler.toString(), paramName);
               // The handler is cleared before rebuilding, so a malformed rebuilt URL leaves it
               // null rather than keeping the old handler.
               serverAnnotationHandler = null;
               String newHandler;
               if (handlerText.indexOf('?') != -1) {
                  if (handlerText.endsWith("&"))
                     newHandler = handlerText + parameter;
                  else
                     newHandler = handlerText + "&" + parameter;
               } else {
                  newHandler = handlerText + "?" + parameter;
               }
               try {
                  serverAnnotationHandler = new URL(newHandler);
               } catch (MalformedURLException ex) {
                  jiLogManager.handleException(parentId,ex);
               }
            }
         }
      } else {
         annotationsSource = null;
      }
   }

    public final void clearTemplateAutoSubstitutions() {
      try {
         // After clearing, the map is dropped, so the next use must create a new one.
         if (templateSubstitutions != null) {
            templateSubstitutions.clear();
            templateSubstitutions = null;
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

   /**
    * Substitutions are parsed in configured order. An exception stops the remaining ones, since it
    * is caught outside the loop.
    */
   public void parseSubstitutions() {
      try {
         String[] substitutions = jiDocumentConfig.getStrArray(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTIONS);
         if (substitutions != null) {
            for (int i = 0; i < substitutions.length; i++)
               parseSubstitution(substitutions[i]);
         }
      } catch (Exception ex) {
         jiLogManager.handleException(parentId,ex);
      }
   }

	/**
	 * Parses one template substitution line of the form <page> DELIM_1 <from> DELIM_3 <to> DELIM_2
	 * <from> DELIM_3 <to> ... . All three delimiters come from configuration per parentId. A line
	 * that does not split into exactly two parts is ignored.
	 */
	private void parseSubstitution(String line) {

		try {
			StringTokenizer st = new StringTokenizer(line, jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTION_DELIM_1));
			if (st.countTokens() == 2) {
				String pageString = jiUtil.strTrim(st.nextToken());
				String orders   = jiUtil.strTrim(st.nextToken());
				// A whitespace-only page field becomes "-1" before parsing. StringTokenizer
				// collapses adjacent delimiters, so a truly empty field never reaches this point.
				if (jiUtil.isEmpty(pageString)) pageString = "-1";
				int pageNumber = jiUtil.parseInt(pageString, 1);
				st = new StringTokenizer(orders, jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTION_DELIM_2));
				if (st != null && (st.countTokens() > 0)) {
					while (st.hasMoreTokens()) {
						String instruction = jiUtil.strTrim(st.nextToken());
						// Each instruction has its own try, so one malformed pair is logged and
						// the remaining pairs on the line still get added.
						try {
							StringTokenizer st2 = new StringTokenizer(instruction, jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTION_DELIM_3));
							if (st2 != null && (st2.countTokens() == 2)) {
								String from = jiUtil.strTrim(st2.nextToken());
								String to   = jiUtil.strTrim(st2.nextToken());
								// A pair with a blank "from" is dropped. A blank "to" is kept, so
								// the term is replaced with an empty string.
								if (!jiUtil.isEmpty(from)) {
									addTemplateAutoSubstitution(pageNumber, from, to);
								}
							}
						}
						catch (Exception e3) {
							jiLogManager.handleException(parentId, e3);
						}
					}
				}
			}
		}
		catch (Exception e2) {
			jiLogManager.handleException(parentId, e2);
		}
	}

	/**
	 * The single override colour and the colour array exclude each other. Setting one clears the
	 * other.
	 */
	public final void setOverrideImageForeColor(Color foreColor) { 
		overrideImageForeColors = null;
		overrideImageForeColor = foreColor;
	}

    public final void setOverrideImageForeColors(Color[] foreColors) { 
		overrideImageForeColors = foreColors;
		overrideImageForeColor = null;
	}

    // scaling
    public final void setMergeOption(MergeScale mergeOption){
		try { document.setMergeOption(mergeOption); }
		catch (Exception e) { jiLogManager.handleException(parentId, e); }
	}

    public final MergeScale getMergeOption(){
		// The getter falls back to the default when document is null. The setter instead relies on
		// catching the failure.
		if (document == null) return MergeScale.SCALE_DEFAULT;
        return document.getMergeOption();
	}

    public final void setBackgroundImage(Object url, int page) {
		try {
			if (url != null && url instanceof String) {
				// A String is swapped for the URL only when the lookup returns a URL. Otherwise
				// the original String is kept. A failed lookup is logged and the original value is
				// still applied.
				Object locationURL = jiUtil.getURL(null, (String)url, parentId);
				if (locationURL != null && locationURL instanceof URL) {
					url = locationURL;
				}
			}
		}
		catch (Exception e) { 
			jiLogManager.handleException(parentId, e);
		}

		setBackgroundImageCommand(url, page);
	}

    final void setBackgroundImageCommand(Object url, int page) {
		// The single image and the image array exclude each other. Every setter clears the other
		// field, so at most one of them is non-null afterwards.
		backgroundImages = null;		
		if (url instanceof InputStream) {
			try {
				String streamFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
				jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
				InputStream in = (InputStream) url;
				// Copies only while available() reports pending bytes. A short read is trimmed
				// before writing: if available() says 100 and read() returns 60, only those 60
				// bytes are written.
				while (in.available() > 0) {
					byte[] chunk = new byte[in.available()];
					int count = in.read(chunk);
					if (count < 0) break;
					out.write(count == chunk.length ? chunk : Arrays.copyOf(chunk, count));
				}
				out.close();
				setBackgroundImageAction(streamFile, page);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			setBackgroundImageAction(url, page);
		} else {
			backgroundImage = null;		
			backgroundImages = null;
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": Background image source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

    private final void setBackgroundImageAction(Object url, int page) {
		backPage = page;
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			backgroundImage = url;
		} else {
			backgroundImage = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": Background image source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

    public final void setBackgroundImages(Object[] url, int page) {
		setBackgroundImagesCommand(url, page);
	}

    public boolean hasBackgroundImage(){
		if(document != null) return document.hasBackgroundImage();
        return false;
    }

    final void setBackgroundImagesCommand(Object[] url, int page) {
		// A null array clears both fields and leaves backPage unchanged. Only the Action methods
		// update backPage.
		backgroundImage = null;
		if (url != null) {
			setBackgroundImagesAction(url, page);
		}
		else {
			backgroundImage = null;		
			backgroundImages = null;
		}
	}

    private final void setBackgroundImagesAction(Object[] url, int page) {
		backPage = page;
		if (url != null) {
			backgroundImages = url;
		}
		else {
			backgroundImages = null;
		}
	}

    public final void setTemplateValuesFile(Object sourceURL) {
		templateValuesFile = sourceURL;
	}

    private final void loadAnnotationTemplateValuesFile(URL aURL) {
		jiNetCache net_file = null;
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId, 
						docIsNewWindow+": Loading template values file(URL) :  <"+aURL+">");
		}
		
		// The trace line above is written even for a null URL, which returns here without loading
		// anything.
		if (aURL == null) return;
		try {
			jiUtil2.setRetrievalText(false, null); //clear last message;
			jiUtil2.setRetrievalText(null);
			net_file = new jiNetCache(this.parentId);
			net_file.addjiStatusListener(this);

			LocalDocumentSource retrievedFile = net_file.getFile(4,
							aURL, true, useCacheForAnnotations, getPageDescription(),
							strRes(jiMsgConstants.netServer6), strRes(jiMsgConstants.netServer7), 
							false, this, this, this);
			// The retrieved copy is removed from the network cache once its substitutions are
			// parsed. The cache object itself is always released in the finally block.
			if(retrievedFile != null){
				loadAnnotationTemplateValuesFile(retrievedFile);
				net_file.removeFile(retrievedFile);
			}
		} catch (Exception e) {
			// Both branches log, so every failure here is logged exactly once.
			boolean handled = false;
			if (!isSuppressEmptyMessages() && !closing && !closed && !stopping && document != null) { 
				jiLogManager.handleException(parentId, e);
				handled = true;
			}
			if (!handled) {
				jiLogManager.handleException(parentId, e);
			}
		} finally {
			if (net_file != null) {
				net_file.releaseResources();
			}
		}
	}

    private final void loadAnnotationTemplateValuesFile(String sFileName) {
		LocalDocumentSource fileSource = new FileLocalDocumentSource(sFileName);
		loadAnnotationTemplateValuesFile(fileSource);
	}

    private final void loadAnnotationTemplateValuesFile(LocalDocumentSource aFile) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, docIsNewWindow + ": Loading template values from file :  <" + aFile + ">");
		}
		jiFileRead inFile;

		try {
			if (aFile != null) {

				inFile = jiFileFactory.get().createInstance(aFile, false, false, 0, false, parentId);
				// The whole file is read at once into an array sized from its length, cast to int.
				byte[] data = new byte[(int) inFile.getLengthExcludingExtension()];

				inFile.read(data);
				inFile.close();

				String line = "";

				// Each byte becomes one char with no charset decoding. Both LF and CR end a line,
				// so "a\r\nb" yields "a", "", "b", and the empty middle line is skipped by the
				// check below.
				for (int i = 0; i < data.length; i++) {
					// a line ends at either a linefeed (10) or a carriage return (13)
					if ((data[i] != 10) && (data[i] != 13)) { // New Line
						line += (char) data[i];
					} else {
						if (!jiUtil.isEmpty(line)) {
							parseSubstitution(line);
						}
						line = "";
					}
				}

				// The last line is handled here when the data does not end with a line break.
				if (line.length() > 0) {
					parseSubstitution(line);
				}
				inFile = null;
			}
		} catch (Exception e) {
			boolean handled = false;
			if (!isSuppressEmptyMessages() && !closing && !closed && !stopping && document != null) { 
				jiLogManager.handleException(parentId, e);
				handled = true;
			}
			if (!handled) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}

    public final void addTemplateAutoSubstitution(int page, String termToFind, String replacementTerm) {

		try {
			if (templateSubstitutions == null) templateSubstitutions = new HashMap<String, jiSubstitution>();
			// The key is the map size before insertion, giving "0", "1", "2", ... so repeated
			// terms are stored as separate entries. HashMap does not keep insertion order, and
			// this numeric key is the only record of that order.
			templateSubstitutions.put(""+templateSubstitutions.size(), new jiSubstitution(page, termToFind, replacementTerm));
		}
		catch (Exception e) { 
			jiLogManager.handleException(parentId, e);
		}
	}

    public final void setAnnotationsTemplate(Object url) {
		if (url instanceof InputStream) {
			try {
				String streamFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
				jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
				InputStream in = (InputStream) url;
				while (in.available() > 0) {
					byte[] chunk = new byte[in.available()];
					int count = in.read(chunk);
					if (count < 0) break;
					out.write(count == chunk.length ? chunk : Arrays.copyOf(chunk, count));
				}
				out.close();
				setAnnotationsTemplateAction(streamFile);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			setAnnotationsTemplateAction(url);
		} else {
			annotationsTemplate = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": template source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

    public final Object getAnnotationsSource() {
		return annotationsSource;
	}

    protected final void setAnnotationsSourceAction(Object url) {
		// Strings starting with "V!RF" are stored as given. Any other string is resolved against
		// the code base. If that resolution returns something that is neither String nor URL, the
		// source is cleared.
		if (url instanceof String && !((String)url).startsWith("V!RF")) {
			url = jiUtil.getURL(jiUtil2.getCodeBase(parentId), (String)url, parentId);
		}
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			annotationsSource = url;
		} else {
			annotationsSource = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

    final void setAnnotationsTemplateAction(Object url) {
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			annotationsTemplate = url;
		} else {
			annotationsTemplate = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": template source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

    public final void setSeparatorAnnotationsSource(Object url) {
			if (url instanceof InputStream) {
				try {
					String streamFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
					jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
					InputStream in = (InputStream) url;
					while (in.available() > 0) {
						byte[] chunk = new byte[in.available()];
						int count = in.read(chunk);
						if (count < 0) break;
						out.write(count == chunk.length ? chunk : Arrays.copyOf(chunk, count));
					}
					out.close();
					setSeparatorAnnotationsSourceAction(streamFile);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (url instanceof byte[] || url instanceof String || url instanceof URL) {
				setSeparatorAnnotationsSourceAction(url);
			} else {
				separatorAnnotationsSource = null;		
				if (url != null) {
					jiLogManager.logText(parentId, docIsNewWindow+": source must be instance "+
							"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
				}
			}
		}

    final void setSeparatorAnnotationsSourceAction(Object url) {
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			separatorAnnotationsSource = url;
		} else {
			separatorAnnotationsSource = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

    private final boolean parseAnnotationFile(byte[] data, boolean errorOn, boolean reload, int searchLow,
	    boolean saverelease) throws Exception {
		boolean success = false;
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId, 
						docIsNewWindow+": Loading annotations file from byte data");
		}
			
		// Byte data is first written to a temp cache file and then parsed from there like any file
		// source. Null data returns false.
		if (data != null) {			
			String streamFile =  jiCacheFile.getCacheFile(parentId).getTempFilename();
			jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
			out.write(data);
			out.close();
			return parseAnnotationFileAction(new FileLocalDocumentSource(streamFile), errorOn, 
				reload, saverelease);
		}
		return success;
	}

    public final void setUseAnnotationCache(boolean whether) {
		useCacheForAnnotations = whether;
	}

    private final boolean parseAnnotationFile(URL url, boolean errorOn, boolean reload, int searchLow,
		boolean saverelease) throws Exception {
			
		if (jiUtil2.isAnnotateAllowed(this.parentId)) {
			if (jiUtil2.isAnnotationStreamEnabled(parentId)) {
				// The stream path parses into a fresh store with globalUse set, so the parsed
				// annotations are applied to this document.
				return parseAnnotationStreamByURL(url, errorOn, reload, searchLow, saverelease, new jiAnnotations(parentId), true, false, true);
			}
			return parseAnnotationFileByURL(url, errorOn, reload, searchLow, saverelease, false);
		}
		else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId, 
						docIsNewWindow+": Denying request to load annotation file because annotate not allowed");
			}
		}
		// Returns true when annotating is not allowed, so callers carry on as if loading had
		// succeeded.
		return true;
	}

    public final boolean parseAnnotationStreamByURL(URL url, boolean errorOn, boolean reload, int searchLow,
			boolean saverelease, jiAnnotations anote, boolean globalUse, boolean toImportXML, boolean doPersist) throws Exception {
		
		boolean success = true;
		try {			
			// Write mode 1 selects XML writing for the parser.
			boolean inWriteMode	= (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == jiUtil.ANNOTATION_WANG_MODE);
			initAnnotationProcessor();
			
			success = jiAnnotateUtils.parseAnnotationFile(url,
				// General processing flags
				errorOn,
				reload,
				searchLow, 
				// Source control flags and params
				useCacheForAnnotations,
				getPageDescription(),
				// Misc flags
				saverelease,
				// Implementation callbacks
				this, // Annotation monitor
				this, // Image Listener
				// Parsing Engine
				parentId,
				annotationProcessor,
				// Application specific params
				getFileNETSystem(),
				userAdmin,
				userId,
				getAnnotationEncoding(),
				// Passing in the substitutions
				this.templateSubstitutions,
				// Setting the annotations store
				anote,
				// Passing in XML writing mode
				inWriteMode,
                docIsLocal,
				toImportXML,
				doPersist);	
			String aError = jiAnnotateUtils.getLastAnnotationError();
			if (globalUse) {
				// A parse counts as good only if it returns true and leaves no last error.
				// Otherwise the store is released instead of applied. With globalUse false the
				// caller keeps the store and decides what to do with it.
				if (!success || !jiUtil.isEmpty(aError)) {
					anote.releaseResources();
				} 
				else {											
					processParsedAnnotations(anote, errorOn, reload);
				}
			}
		} catch (Exception e) {
			// A suppressed error makes the method return true, and the document stays open.
			boolean handled = suppressAnnotationErrorMessage();
			if (!handled && !toImportXML && !closing && !closed && !stopping && document != null) {
				jiLogManager.handleException(parentId, e);					
			}		
			// When saverelease is set, an unsuppressed failure closes the document. For an XML
			// import it is then rethrown wrapped with the source URL. Without saverelease the
			// method only returns false.
			if (saverelease && !handled) {
				closeDocument(false);            				
				if (toImportXML) {
					throw new jiAnnotationException(parentId, e, url.toString());
				}
			} 
			
			if (handled) return true;		
			
			success = false;
			
		}
		
	    return success;
	}

    public final boolean parseAnnotationStreamByFile(LocalDocumentSource xmlFile, boolean errorOn, boolean reload, int searchLow,
			boolean saverelease, jiAnnotations anote, boolean globalUse, boolean toImportXML, boolean doPersist) throws Exception {
		
		boolean success = true;
		try {			
			boolean inWriteMode	= (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == jiUtil.ANNOTATION_WANG_MODE);
			initAnnotationProcessor();
			
			success = jiAnnotateUtils.parseAnnotationFile(xmlFile,
				// General processing flags
				errorOn,
				reload,
				searchLow, 
				// Source control flags and params
				useCacheForAnnotations,
				getPageDescription(),
				// Misc flags
				saverelease,
				// Implementation callbacks
				this, // Annotation monitor
				this, // Image Listener
				// Parsing Engine
				parentId,
				annotationProcessor,
				// Application specific params
				getFileNETSystem(),
				userAdmin,
				userId,
				getAnnotationEncoding(),
				// Passing in the substitutions
				this.templateSubstitutions,
				// Setting the annotations store
				anote,
				// Passing in XML writing mode
				inWriteMode,
                docIsLocal,
				toImportXML,
				doPersist);	
			String aError = jiAnnotateUtils.getLastAnnotationError();
			if (globalUse) {
				if (!success || !jiUtil.isEmpty(aError)) {
					anote.releaseResources();
				} 
				else {											
					processParsedAnnotations(anote, errorOn, reload);
				}
			}
		} catch (Exception e) {
			boolean handled = suppressAnnotationErrorMessage();
			if (!handled && !toImportXML && !closing && !closed && !stopping && document != null) {
				jiLogManager.handleException(parentId, e);					
			}		
			// Same rules as the URL variant, except that the rethrown import error carries a
			// resource message instead of the source location.
			if (!handled && saverelease) {
				closeDocument(false);            				
				if (toImportXML) {
					throw new jiAnnotationException(strRes(jiMsgConstants.annLoadFailed)+
					"\n("+e+")");
				}
			} 
			
			if (handled) return true;		
			
			success = false;
			
		}
		
	    return success;
	}

    public jiAnnotations parseAnnotationLines(String[] lines, 
	        int parseOptions,
			jiStatusListener feedback) throws Exception {
		initAnnotationProcessor();
		// Parse the lines with the annotation processor.
		jiAnnotations anote = annotationProcessor.parseAnnotationLines(this, feedback, lines, 
				true,
				true,
				false,
				true);
		
		// The processor is released after each call. The next parse starts from
		// initAnnotationProcessor again.
		releaseAnnotationProcessor();

		return anote;
	}

	/**
	 * Fetches the annotation file for pageNo through a jiNetCache and parses it. A null url
	 * returns false without firing any retrieval event. On failure with
	 * ALLOW_OPEN_WITHOUT_ANNOTATIONS set, it returns true so opening goes on without annotations.
	 * Otherwise it throws jiAnnotationException, first closing the document when openApplet is
	 * true.
	 */
	private final boolean parseAnnotationFileByURL(URL url, boolean separator, boolean template, int pageNo,
			boolean openApplet, boolean pageMode) throws Exception {
		boolean proceed = false;
		jiNetCache cache = null;

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, this.docIsNewWindow + ": Loading annotations file(URL) :  <" + url + ">");
		}

		if (url != null) {
			try {
				jiUtil2.setRetrievalText(false, null);
				jiUtil2.setRetrievalText(null);

				cache = new jiNetCache(parentId);
				cache.addjiStatusListener(this);

				LocalDocumentSource urlFile = null;
				int pageEvent;

				try {
					// annotations URL of the requested page
					URL annotURL = jiAnnotateUtils.getAnnotationsPageUrl(url, pageNo, false);
					urlFile = cache.getFile(3, annotURL, true, useCacheForAnnotations, getPageDescription(),
							strRes(jiMsgConstants.netServer6),
							strRes(jiMsgConstants.netServer7),
							false, this, this,
							jiConfig.isSet(jiConfig.KEEP_ANNOTS_IN_RAM, parentId), this,
							getAnnotationEncoding(),
							isSuppressEmptyMessages());

					// In page mode the retrieval events carry the page number, otherwise -1. It is
					// assigned only on success, because the catch below always rethrows.
					pageEvent = pageMode ? pageNo : -1;
				} catch (Exception e) {
					// The server error is read before rethrowing so that listeners of the failed
					// event get the message. The outer catch then decides between suppressing and
					// throwing.
					String errorMessage = cache.getServerError();
					jiAnnotateUtils.fireAnnotRetrievalFailed(this, this, pageMode ? pageNo : -1, errorMessage);
					throw e;
				}

				jiAnnotateUtils.fireAnnotRetrievalOk(this, this, pageEvent);

				if (urlFile != null) {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, this.docIsNewWindow + ": #2 Annotations file cached to :  "
								+ urlFile.getLoggingName());
					}

					proceed = parseAnnotationFileAction(urlFile, separator, template, false);

					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, this.docIsNewWindow + ": #2 Annotations parsed:  " + proceed);
					}
				}

			}
			catch (Exception excp) {
				boolean suppressMessage = suppressAnnotationErrorMessage();

				// Errors are reported only for non-separator files and only while the document is
				// still active. Failures during close or stop, or after the handler is gone, stay
				// silent.
				if (!suppressMessage && !separator && !closing && !closed && !stopping && this.document != null) {
					jiLogManager.handleException(parentId, excp);
				}

				// With the allow-open setting, a failed fetch or parse counts as success and no
				// exception leaves this method.
				proceed = suppressMessage;

				if (!proceed) {
					if (openApplet) {
						closeDocument(false);
					}

					throw new jiAnnotationException(parentId, excp, url.toString());
				}
			}
			finally {
				// The cache is released on every path, including the rethrow, since it was
				// registered with this instance as a status listener.
				if (cache != null) {
					cache.releaseResources();
				}
			}
		}
		return proceed;
	}

    public boolean suppressAnnotationErrorMessage() {
		return jiConfig.isSet(jiConfig.ALLOW_OPEN_WITHOUT_ANNOTATIONS, parentId) == true;
	}

	/**
	 * Never returns null; an unset or empty error gives "".
	 */
	public final String getAnnotationError() {
		if (jiUtil.isEmpty(annotationError)) {
			return "";
		} else {
			return annotationError;
		}
	}

    @Override
	public void setAnnotationParseError(String s) {
		this.annotationError = s;
	}

    @Override
	public String getAnnotationParseError() {
		return annotationError;
	}

	/**
	 * annotations parsed, merge & set as document/page annotations
	 * 
	 * @param parsedAnnotations
	 * @param separator
	 * @param template
	 */
	private final void processParsedAnnotations(jiAnnotations parsedAnnotations, boolean separator, boolean template)
			throws Exception {
		try {
			if ((parsedAnnotations != null) && (template)) { // template page: add every template annotation set
				if (this.templateAnnotations == null) {
					// template not set before - create new
					this.templateAnnotations = new jiAnnotations(this.parentId);
				}
				this.templateAnnotations.addAnnotations(parsedAnnotations, this);
				this.templateAnnotations.setTemplate(true);
			}
			if ((parsedAnnotations != null) && (!separator) && (!template)) {
				// now annotations
				if (this.templateAnnotations != null) {
					if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
						showRetrievalText(strRes(jiMsgConstants.netServer9));
					}

					// Templates are merged into the parsed set before it is installed, so page
					// annotations carry the template items.
					parsedAnnotations.addAnnotations(this.templateAnnotations, this);
					if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
						showRetrievalText(null);
					}

					setAnnotations(parsedAnnotations, false); // add templates
																// to annotations
				} else {
					setAnnotations(parsedAnnotations, false); // set parsed
																// annotations
				}
			} else if ((parsedAnnotations != null) && (separator) && (!template)) {
				// separator
				// Just preserve parsed page separator
				if (jiUtil2.isAnnotationStreamEnabled(parentId)) {
					this.separatorAnnotations = parsedAnnotations;
				}
			} else if ((this.templateAnnotations != null) && (!separator) && (template)) {
				jiAnnotations annotations = (jiAnnotations) getAnnotations();
				if (annotations == null) {
					// no annotations set yet - use the template annotations
					setAnnotations(this.templateAnnotations, false);
				} else {
					// merge the template into the current annotations
					annotations.addAnnotations(this.templateAnnotations, this);
					setAnnotations(annotations, false);
				}
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * parse annotations file
	 * 
	 * @param f
	 * @param separator
	 * @param template
	 * @param annotatedImage
	 * @return false if the annotations could not be parsed
	 */
	private final boolean parseAnnotationFileAction(LocalDocumentSource f, boolean separator, boolean template, boolean annotatedImage)
			throws Exception {
		// Returns true when annotating is not allowed; nothing is parsed then, but the previous
		// annotations field is still cleared. Returns false only when a non-empty annotation error
		// text is present after parsing. Other failures propagate as exceptions.
		boolean result = true;
		int pageNumber = 0;

		this.annotations = null; // Not to keep it as a left-over

		boolean annotateAllowed = jiUtil2.isAnnotateAllowed(parentId);

		if (!annotateAllowed) {
			result = true;
		} else {
			try {
				// A missing file becomes a jiAnnotationException wrapping a FileNotFoundException,
				// with resource text 260 appended to the file name.
				if (f.exists(this.parentId) == false) {
					String fileStr = f + "\n ----- " + strRes(jiMsgConstants.ioNotFound) + " -----";
					FileNotFoundException fnf = new FileNotFoundException(fileStr);
					throw new jiAnnotationException(this.parentId, fnf, f.getLoggingName());
				}
				
				if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
					showRetrievalText(strRes(jiMsgConstants.netServer9));
				}

				initAnnotationProcessor();
				// Writing mode 1 selects the write store for the parser.
				boolean useWriteStore = jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) == jiUtil.ANNOTATION_WANG_MODE;

				// Annotation Processing
				if (template) {
					// Here a template parse replaces templateAnnotations instead of adding to it,
					// unlike processParsedAnnotations.
					this.templateAnnotations = this.annotationProcessor.parseAnnotationFile(f, this, this,
							getAnnotationEncoding(), useWriteStore, annotatedImage, true,
							this.isSuppressEmptyMessages());
					if (this.templateAnnotations != null) {
						this.templateAnnotations.setTemplate(true);
					}
				} else if (separator) {
					this.separatorAnnotations = this.annotationProcessor.parseAnnotationFile(f, this, this,
							getAnnotationEncoding(), useWriteStore, false, true, this.isSuppressEmptyMessages());
				} else {
					this.annotations = this.annotationProcessor.parseAnnotationFile(f, this, this,
							getAnnotationEncoding(), useWriteStore, false, true,
							this.isSuppressEmptyMessages());
				}

				String parseError = getAnnotationError();

				if ((parseError != null) && (!jiUtil.isEmpty(parseError))) {
					jiLogManager.logText(this.parentId,
							this.docIsNewWindow + ": Closing document due to annotations error: " + parseError);
					result = false;
				} else if ((this.annotations != null) && (!separator) && (!template)) {
					// now annotations
					if (this.templateAnnotations != null) {
						this.annotations.addAnnotations(this.templateAnnotations, this);
					}
					// Installs what getAnnotations returns for the current attachment id, after
					// the templates were merged into the parsed field.
					setAnnotations(getAnnotations(getAttachmentId()), false);

				} else if ((this.templateAnnotations != null) && (!separator) && (template)) {
					// template
					jiAnnotations annotations = (jiAnnotations) getAnnotations();
					if (annotations == null) {
						// no annotations set yet - use the template annotations
						setAnnotations(this.templateAnnotations, false);
					} else {
						// merge the template into the current annotations
						annotations.addAnnotations(this.templateAnnotations, this);
						setAnnotations(annotations, false);
					}
				} else if (!separator) {
					// No doc annotations parsed/retrieved, initialize empty
					// document annotations
					setAnnotations(new jiAnnotations(this.parentId), false);
				}

				// Only the normal path hides the extra retrieval message; an exception leaves it
				// shown.
				if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
					showRetrievalText(null);
				}

			} catch (jiAnnotationException exp) {
				throw exp;
			} catch (FileNotFoundException exp) {
				throw exp;
			}
		}
		return result;
	}

    public final Object getSeparatorAnnotations() {
		// An explicitly set source object takes precedence over the current document.
		if (this.separatorAnnotationsSource != null) {
			return this.separatorAnnotationsSource;
		} else {
			return getCurrentDoc();
		}
	}

    public final void releaseSeparatorAnnotations() {
		try {
			if (this.separatorAnnotations != null) {
				this.separatorAnnotations.releaseResources();
				this.separatorAnnotations = null;
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

    public final void releaseTemplateAnnotations() {
		try {
			// Auto-substitutions are cleared even when no template set exists.
			clearTemplateAutoSubstitutions();

			if (this.templateAnnotations != null) {
				this.templateAnnotations.releaseResources();
				this.templateAnnotations = null;
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * release annotation parser
	 */
	private final void releaseAnnotationProcessor() {
		try {
			if (this.annotationProcessor != null) {
				this.annotationProcessor.releaseResources();
				this.annotationProcessor = null;
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * set status of save annotations
	 */
	public final void setSavingAnnotations(boolean saving) {
		this.savingAnnots = saving;
	}

	/**
	 * initialize necessary class for parsing annotations file
	 */
	private final void initAnnotationProcessor() {
		try {
			if (this.annotationProcessor == null) {
				this.annotationProcessor = new jiAnnotate(this.parentId, getFileNETSystem(), this.userAdmin,
						this.userId,
						false);
			}
		} catch (Exception exp) {
			jiLogManager.handleException(parentId, exp);
		}
	}

	/**
	 * enable document buttons
	 * 
	 * @param pageNo,
	 *            nb - current position and number of documents
	 */
	public final void enableDocButtons(int pageNo, int nb) {
		try {
			// INFORMATION navigation
			boolean enable = isSet(jiDocumentConfig.ENABLE_DOCBUTTONS),
					enFirstLast = isSet(jiDocumentConfig.ENABLE_DOCBUTTONS)
							&& isSet(jiDocumentConfig.ENABLE_DOCBUTTONS_FIRSTLAST);

			// pageNo is zero-based and nb is the count, so nb - 1 is the last position. With nb 1
			// and pageNo 0, all four buttons are disabled.
			if (pageNo == (nb - 1)) {
				setDocNButtonEnabledDefault("nextd", false);
				setDocNButtonEnabledDefault("lastd", false);
			} else {
				setDocNButtonEnabledDefault("nextd", enable);
				setDocNButtonEnabledDefault("lastd", enFirstLast);
			}
			if (pageNo == 0) {
				setDocNButtonEnabledDefault("prevd", false);
				setDocNButtonEnabledDefault("firstd", false);
			} else {
				setDocNButtonEnabledDefault("prevd", enable);
				setDocNButtonEnabledDefault("firstd", enFirstLast);
			}
		} catch (Exception exp) {
			jiLogManager.handleException(parentId, exp);
		}
	}

	/**
	 * set availability for buttons that retrieve records in the document
	 * 
	 * @param docB,
	 *            show - availability and visibility
	 */
	public final void setDocButtons(boolean docB, boolean show) {
		setDocDocButtons(docB, show);
	}

	/**
	 * set document thumbs coordinates
	 * 
	 * @param vect,
	 *            isDocN - thumbs coordinates, document from INFORMATION
	 *            navigation
	 */
	public final void setThumbDocArray(String vect[], boolean isDocN) {
		setThumbDocArrayAction(vect, isDocN);
	}

    public final void setThumbsDocN(jiDocN vect, boolean isDocN) {
		setThumbsDocNAction(vect);
	}

	/**
	 * @param vect
	 */
	public final void setThumbDocArrayAction(Object vect[], boolean isDocN) {
		if (this.document != null) {
			this.document.setDocThumbsArray(vect, isDocN);
		}
	}

	/**
	 * @param vect
	 */
	public final void setThumbsDocNAction(jiDocN vect) {
		if (this.document != null) {
			this.document.setThumbsDocN(vect);
		}
	}

	/**
	 * get document thumbs array
	 */
	public final Object[] getThumbDocArray() {
		if (this.document != null) {
			return this.document.getDocArray();
		}
		return null;
	}

	/**
	 * Are document buttons available
	 */
	public final boolean isDocButtons() {
		return this.docButtonsAvailable;
	}

	/**
	 * Are document buttons visible
	 */
	public final boolean isDocButtonsVisible() {
		return false;
	}

	/**
	 * set availability and visibility for buttons that retrieve records in the
	 * document
	 * 
	 * @param docButtonsAvailable,
	 *            store - availability and visibility
	 */
	final boolean setDocDocButtons(boolean docButtonsAvailable, boolean store) {
		boolean result = false;

		// document buttons are available only if configured to be displayed
		if (!isSet(jiDocumentConfig.DISPLAY_DOC_BUTTONS)) {
			docButtonsAvailable = false;
		}
		if (store) {
			this.docButtonsAvailable = docButtonsAvailable;
		}

		return result;
	}

	/**
	 * set availability for buttons that open, close or save the image
	 * 
	 * @param fileButtonsAvailable
	 *            - availability
	 */
	public final void setFileButtons(boolean fileButtonsAvailable) {
		setDocFileButtons(fileButtonsAvailable);
	}

	/**
	 * set availability for buttons that open, close or save the image
	 * 
	 * @param fileButtonsAvailable
	 *            buttons available
	 * @return always false
	 */
	final boolean setDocFileButtons(boolean fileButtonsAvailable) {
		boolean result = false;
		this.fileButtonsAvailable = fileButtonsAvailable;

		fileButtonOpen = fileButtonsAvailable;
		fileButtonClose = fileButtonsAvailable;
		fileButtonSave = fileButtonsAvailable;

		return result;
	}

	/**
	 * is file buttons available
	 */
	public final boolean isFileButtons() {
		// True only when open, close and save are all enabled. The single setters can make it
		// false while fileButtonsAvailable stays true.
		return (this.fileButtonOpen && this.fileButtonClose && this.fileButtonSave);
	}

	/**
	 * set status of crop operations
	 * 
	 * @param avail
	 */
	public final void setCropOptions(boolean avail) {
	}

    public final void setFileButtonOpen(boolean avail) {
		this.fileButtonOpen = avail;
	}

    public final boolean isFileButtonOpen() {
		return this.fileButtonOpen;
	}

    public final void setFileButtonClose(boolean avail) {
		this.fileButtonClose = avail;
	}

    public final boolean isFileButtonClose() {
		return this.fileButtonClose;
	}

    public final void setFileButtonSave(boolean avail) {
		this.fileButtonSave = avail;
	}

    public final boolean isFileButtonSave() {
		return this.fileButtonSave;
	}

	/**
	 * set display status information
	 * 
	 * @param event
	 *            status information
	 */
	@Override
	public final void statusChanged(jiStatusEvent event) {
		// Events are ignored until started. Consuming marks the event for this instance so a
		// second delivery is not handled again. Id 14 goes to retrieval progress, everything else
		// to the status display.
		if (this.started) {
			if (!event.isConsumed(this)) { // NOT CONSUMED BY THIS COMPONENT
											// ALREADY
				event.consume(this); // consume event for this instance

				if (event.getId() == 14) {
					setRetrievalTextPercent(event);
				} else {
					showStatus(event);
				}
			}
		}
	}

    private final void setProgressPercent(jiStatusEvent event) {
		// Only status id 4 is queued, and never a status-bar-only event.
		if ((this.started) && (event.getId() == jiStatusEvent.PROGRESS)) {
			if (!event.isStatusBarOnly()) {
				this.eventDispatcher.addToQueue(new jiDispatchEvent(this, event, true));
			}
		}
	}

	/**
	 * get javascript update
	 * 
	 * @param e
	 */
	@Override
	public final String javaScriptUpdate(jiJavaScriptEvent e) {
		String result = null;
		// While closingAction is set, no JavaScript event is fired and null is returned.
		if (!this.closingAction) {
			result = fireJSEvent(e, e.getX(), e.getY(), false);
		}
		return result;
	}

	/**
	 * set background color
	 * 
	 * @param c
	 *            color
	 */
	public void setRetrievalTextBackground(Color c) {
		this.retrievalTextBackground = c;
		if (this.retrievalTextFrame != null) {
			this.retrievalTextFrame.setBackground(this.retrievalTextBackground);
		}
	}

	/**
	 * wait for end of rendering of document image
	 */
	public final void waitForRenderEnd() {
		waitForRender();
	}

	/**
	 * wait for image display
	 */
	private final void waitForRender() {
		try {
			if (this.document != null) {
				this.document.waitForRender();
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * clear retrieval text from display screen
	 * 
	 */
	private final void clearRetrievalText() {
		if (jiUtil2.isInstallingModule()) {
			// While a module is installing, the first call starts one hiding thread. Later calls
			// restart its timer instead of starting another.
			if (this.retrievalTextThread == null) {
				// just once
				this.retrievalTextThread = jiThreadFactory.createAndStart(this.parentId,
						new jiHideRetrievalTextThread(200L));

			} else {
				// re-run the timer
				initRetrievalTextTime();
			}
		} else {
			try {
				this.retrievalTextEvent = null;

				if (this.retrievalTextFrame != null) {
					Point loc = this.retrievalTextFrame.getLocation();
					// The frame counts as shown when either coordinate is positive. Moving it off
					// screen makes this check fail on the next call, so repeated hides do nothing.
					if ((loc.x > 0) || (loc.y > 0)) {
						// move the frame off screen
						Dimension d = this.retrievalTextFrame.getSize();
						// The offset scales with the frame size: a 300x100 frame moves to (-900,
						// -300).
						this.retrievalTextFrame.setLocation(-3 * d.width, -3 * d.height);

						this.retrievalTextFrame.messageHidden();
						showStatus("");
						this.progressInformation.setProgressPercent(0);

						this.showingRetrievalText.set(false);

						// Rendering is awaited before the shared retrieval text is reset for the
						// next retrieval.
						waitForRender();

						jiUtil2.setRetrievalText(null); // for the next retrievals

						this.retrievalText = null;
					}
				}
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
		}
	}

    public final void setRetrievalTextPercent(jiStatusEvent event) {
		// processingE1 blocks re-entry while an event is being queued. The finally block always
		// clears it, even after an exception.
		if ((!this.processingE1) && (!this.stopping) && (!this.appletStopped)) {
			try {
				this.processingE1 = true;
				boolean validStatusEvent = (event != null);

				if (validStatusEvent && (event.getId() == 14)) {
					if (!event.isStatusBarOnly()) {
						this.eventDispatcher.addToQueue(new jiDispatchEvent(this, event, true));
					}
				}
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
			finally {
				this.processingE1 = false;
			}
		}
	}

    private final void setRetrievalTextPercent(int statusId) {
		try {
			if (this.retrievalTextFrame != null) {
				Point loc = this.retrievalTextFrame.getLocation();
				// On screen means both coordinates positive. Then only positive percents are
				// applied; off screen, only a reset to 0 is applied.
				if ((loc.x > 0) && (loc.y > 0)) { // frame is on screen
					if (statusId > 0) {
						this.progressInformation.setProgressPercent(statusId);
						setRetrievalBounds();
					}
				} else {

					if (statusId == 0) {

						this.progressInformation.setProgressPercent(statusId);
						setRetrievalBounds();

					}
				}
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

    public void waitForDocument() {
		// Polls until loaded; stop or close ends the wait early without the document being loaded.
		while (!isDocumentLoaded()) {
			if (this.stopped) {
				break;
			}
			if (this.closing) {
				break;
			}
			jiBaseUtil.sleep(10, 20, parentId);
		}
	}

    public boolean isDocumentLoaded() {
		boolean opened = true;
		// With no original document this reports loaded, so waitForDocument returns at once.
		if (getOriginalDocument() != null) {
			opened = isDocumentOpen();
			opened = opened && this.docLoaded;
		}
		return opened;
	}

    public void waitForDocumentOK() {
		// Only stopped ends this wait early; closing does not.
		while (!isDocumentLoading()) {
			if (this.stopped) {
				break;
			}
			jiBaseUtil.sleep(10, 23, parentId);
		}
	}

    private boolean isDocumentLoading() {
		boolean opened = true;
		if (getOriginalDocument() != null) {
			opened = isDocumentOpen();
			// Either the loading-OK flag or full load is enough here.
			opened = opened && (this.docLoadingOK || this.docLoaded);
		}
		return opened;
	}

	/**
	 * is page displayed and ready to get display events?
	 */
	public boolean isPageDisplayed() {
		boolean pageOK = true, pageDisplayed = false;

		int view = getView();
		// Views 5 and 6 need the thumbnail rendered; all other views need the page rendered.
		if ((view == THUMBS_ONLY)
				|| (view == TWO_PAGE)) {
			pageOK = (this.pageLoaded || this.pageNowDrawn) && this.thumbRendered;
		} else {
			pageOK = (this.pageLoaded || this.pageNowDrawn) && this.pageRendered;
		}

		pageDisplayed = pageOK;

		return pageDisplayed;
	}

	/**
	 * is document ready to display?
	 */
	public boolean isDocOpenedForThumbsList() {
		return isDocumentOpen() && (strOpenError == null);
	}

	/**
	 * is document ready to display?
	 */
	public boolean isDocOpened() {
		return isDocumentOpen() && (strOpenError == null) && (getOriginalDocument() != null);
	}

	/**
	 * is page loaded and ready to get display events?
	 */
	public boolean isPageLoaded() {
		return isDocOpened() && (this.pageLoaded || this.pageNowDrawn);
	}

    public boolean isImageOK() {
		boolean imageOK = true;
		// Blocks until the document is loaded, stopped or closing before the image state is read.
		waitForDocument();
		imageOK = isDocumentOpen() && jiUtil2.isImageOK() && (strOpenError == null);
		return imageOK;
	}

	/**
	 * is display finished?
	 */
	public final boolean isImageDrawn() {
		if (this.document != null) {
			return this.document.isImageDrawn();
		}
		return false;
	}

	/**
	 * set select mode - user may select part of image
	 * 
	 * @param select
	 */
	private final void setSelectEnabled(boolean select) {
		try {
			this.document.setSelectEnabled(select);
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * javascript hyperlink
	 * 
	 * @param s
	 */
	private final void hyperLinkJavascript(String s) {
	}

	/**
	 * activate hyperlink
	 * 
	 * @param s
	 */
	private final void hyperLinkOpenWeb(String s) {
	}

	/**
	 * dispatch clip event
	 * 
	 * @param e
	 */
	@Override
	public final void clipUpdate(jiClipEvent e) {
		// With dispatch enabled and a dispatcher present, the event is queued. Otherwise it is
		// handled at once on the calling thread.
		if (jiUtil.isDispatchHandlerEnabled(this)) {
			if (this.eventDispatcher != null) {
				this.eventDispatcher.addToQueue(new jiDispatchEvent(this, e, false));
			} else { // no dispatcher: handle the event directly
				clipUpdateAction(e);
			}
		} else {
			clipUpdateAction(e);
		}
	}

	/**
	 * action after clip control event
	 * 
	 * @param e
	 */
	public final void clipUpdateAction(jiClipEvent e) {
		try {
			// Id 1 copies the event text to the clipboard and id 2 reads from it; other ids are
			// ignored. Exceptions are printed, not passed to the logger.
			switch (e.getId()) {
			case 1:
				copyTextToClipboard(e.getText());
				break;
			case 2:
				getTextFromClipboard();
				break;
			default:
				break;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

    /**
     * Priority events run at once. Other events go through the dispatcher when the dispatch
     * handler is enabled, and run at once when it is not.
     */
    @Override
    public final void displayUpdate(jiDisplayEvent dEvent) {
        try {
            if (dEvent.isPriorityEvent()) {
                displayUpdateAction(dEvent);
            } else if (jiUtil.isDispatchHandlerEnabled(this)) {
                boolean delayed = false;

                // Event 47 is queued as a delayed dispatch event; all other events are queued as
                // not delayed.
                if (dEvent.getId() == 47) {
                    delayed = true;
                }
                if (eventDispatcher != null)
                    eventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, delayed));
            } else {
                displayUpdateAction(dEvent);
            }
        } catch (Exception e) {

            jiLogManager.handleException(parentId, e);

        }
    }

    /**
     * A thumbnail render sets only thumbRendered. Outside views 5 and 6, the page events follow
     * only once a non-thumbnail render has set pageRendered, and pageChanged resets that flag when
     * the page number differs.
     */
    private void signalPageDrawn(jiDisplayEvent dEvent) {
        try {
            if (dEvent.getSource() instanceof jiImageHandler) {
                if (((jiImageHandler) dEvent.getSource()).isThumbnail())
                    thumbRendered = true;
                else {
                    pageRendered = true;
                }
            }

            int view = getView();
            // In views 5 and 6, any drawn event counts as the page being drawn, and no full-page
            // events are fired.
            if ((view == THUMBS_ONLY) || (view == TWO_PAGE)) {
                pageNowDrawn = true;
                fireJSEvent(this, 34, "page rendered", getPage(), getNumPages(), 0, 0);
            } else if (pageRendered) {
                pageNowDrawn = true;
                fireJSEvent(this, 34, "page rendered", getPage(), getNumPages(), 0, 0);
                fireFullPageRendered();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Fires event 38 once per page, event 50 when that page is the last one, and event 39 the
     * first time every flag up to numPages is set. Pages are 1-based and stored at index pageNo -
     * 1. Example: with 3 pages rendered in the order 1, 3, 2, there are three 38 events, event 50
     * fires on page 3, and event 39 fires only on page 2.
     */
    private final void fireFullPageRendered() {
        int numPages = getNumPages();
        int pageNo = getPage();

        // The array grows to the current page count and keeps the earlier flags, so a later rise
        // in the page count does not repeat events for pages already rendered.
        if (renderedPages == null)
            renderedPages = new boolean[numPages];
        else if (renderedPages.length < numPages) {
            boolean newArray[] = new boolean[numPages];
            System.arraycopy(renderedPages, 0, newArray, 0, renderedPages.length);
            renderedPages = newArray;
        }

        if (pageNo > 0 && !renderedPages[pageNo - 1]) {
            // first render of this page
            renderedPages[pageNo - 1] = true;
            fireJSEvent(this, 38, "full page rendered", pageNo, numPages, 0, 0);
            if (pageNo == numPages)
                fireJSEvent(this, 50, "last full page rendered", pageNo,
                        numPages, 0, 0);

            // check all rendered true
            boolean allClear = true;
            for (int i = 0; i < numPages; i++) {
                if (!renderedPages[i]) {
                    allClear = false;
                    break;
                }
            }
            if (allClear)
                fireJSEvent(this, 39, "all full pages rendered", pageNo,
                        numPages, 0, 0);
        }
    }

    private final void displayUpdateAction(jiDisplayEvent dEvent) {
        try {
            int eventId = dEvent.getId();
            if (eventId == 52 || eventId == 69 || eventId == 53) {
                // no action
            } else if (eventId == 73) {
                int view = getView();
                if (view == FULLPAGE || view == TWO_PAGE)
                    setView(THUMBS_WEST);
                setThumbsDisplayMode(THUMBS_DISPLAY_ATTACHMENTS);

            } else if (eventId == 51) {
                // no action
            } else if (eventId == 47) {
                // The first time this event arrives, it is marked delayed and handed to the
                // delayed dispatcher. When it comes back marked delayed, or when there is no
                // delayed dispatcher, the adjusters are evaluated here. Events 72, 28, 50, 16 and
                // 3 use the same two-pass pattern.
                if (!dEvent.isDelayed() && delayedEventDispatcher != null) {
                    dEvent.setDelayed(true);
                    delayedEventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, true));
                } else
                    evaluateVisibleAdjusters();
            } else if (eventId == 26) {
                hyperLinkJavascript(dEvent.getText());
            } else if (eventId == 27) {
                hyperLinkOpenWeb(dEvent.getText());
            } else if (eventId == 72) {
                if (!dEvent.isDelayed() && delayedEventDispatcher != null) {
                    dEvent.setDelayed(true);
                    delayedEventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, true));
                } else {
                    Object eventObject = dEvent.getObject();
                    if (eventObject instanceof jiDisplayEvent.BulkObject) {
                        boolean createIfNull = false;
                        jiDisplayEvent.BulkObject bulkObject = (jiDisplayEvent.BulkObject) eventObject;
                        createIfNull = bulkObject.isAlwaysUpdate();

                        document.updateThumbnails(bulkObject.getPages(), createIfNull);
                    }
                }
            } else if (eventId == 28) {
                if (!dEvent.isDelayed() && delayedEventDispatcher != null) {
                    dEvent.setDelayed(true);
                    delayedEventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, true));
                } else
                    // page -1 means update all thumbnails
                    if (dEvent.getPage() == -1)
                        updateAllThumbnails();
                    else
                        document.updateThumbnail(dEvent.getPage(), true);

            } else if (eventId == 25) {
                // Annotations are not saved from a new window.
                if (!docIsNewWindow) {
                    saveAnnotations(true, false, false, false);
                }
            } else if (eventId == 23) {
                // The restore copy is taken once, before the first change, and is not taken again
                // while annotationCopy is set.
                if (maintaintRestore && annotationCopy == null) // restore point
                    initAnnotCopy();
                updateAnnotInfo(dEvent.getPage());
                rememberUpdatedAnnotationPage(dEvent.getPage());
                setAnnotationsChanged(true);
                enableAnnotationButtons();
            } else if (eventId == 24) {
                enableAnnotationButtons();
                showDrawAnnotation();
            } else if (eventId == 19) {
                showDrawAnnotation();
            } else if (eventId == 21) {
                if (!isAnnotationsChanged()) {
                    setAnnotationsChanged(true);
                    enableAnnotationButtons();
                }
                clearAnnotationHistories();
                showDrawAnnotation();
            } else if (eventId == 20) {
                setItemDefaults(null);
                enableAnnotationButtons();

                // With the sticky-and-selection setting, selection is not switched on while an
                // annotation is being sustained.
                if (defaultSelectAnnotation) {
                    if (jiConfig.isSet(jiConfig.STICKY_AND_SELECTION_ANNOTATION_INTERACTION, parentId)) {
                        if (!isSelectingAnnotation()) {
                            if (!isSustainAnnotation()) {
                                setAnnotationSelection(true);
                            }
                        }
                    } else {
                        if (!isSelectingAnnotation()) {
                            setAnnotationSelection(true);
                        }
                    }
                }

                // A sustained annotation is left running.
                if (!isSustainAnnotation()) {
                    docAnnot.endAnnotation(false);
                }
                showDrawAnnotation();
                document.clearTemporaryLabel();
            } else if (eventId == 70) {
                try {
                    // Each event 70 schedules at most one step. While pages remain, it starts a
                    // new pager thread. When looping over more than one page, it jumps back to
                    // page 1. Otherwise it restores the clear-on-page setting and stops paging,
                    // unless autoPagingAlways keeps the flag set.
                    if (isAutoPaging()) {
                        if (getPage() < getNumPages())
                            jiThreadFactory.createAndStart(parentId, new jiAutoPager());

                        else if (loopAutoPaging) {
                            if (getNumPages() > 1) {
                                document.clearNetCacheNow();
                                setPage(1);
                            } else {
                                jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, oldClearOnPage, parentId);
                                if (!autoPagingAlways)
                                    autoPaging = false;
                            }
                        } else {
                            jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, oldClearOnPage, parentId);
                            if (!autoPagingAlways)
                                autoPaging = false;

                            if (isSet(jiDocumentConfig.FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS)
                                    && isSet(jiDocumentConfig.FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS_ALLPAGES)) {
                                document.checkOutOfBoundsAnnotationCoordinates();
                            }
                        }
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            } else if (eventId == 50) {
                if (!dEvent.isDelayed() && delayedEventDispatcher != null) {
                    dEvent.setDelayed(true);
                    delayedEventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, true));
                } else {
                    signalPageDrawn(dEvent);
                }
            }

            // Event 16 is handled outside the first chain and returns early, so it never reaches
            // the second chain. lastPage is updated on both the deferring pass and the deferred
            // one.
            if (eventId == 16) {
                if (!dEvent.isDelayed() && delayedEventDispatcher != null) {
                    dEvent.setDelayed(true);
                    delayedEventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, true));
                } else {
                    if (firstPaint) {
                        firstPaint = false;
                        showControlValues();
                        if (defaultSelectAnnotation) {
                            if (jiConfig.isSet(jiConfig.STICKY_AND_SELECTION_ANNOTATION_INTERACTION, parentId)) {
                                if (!isSustainAnnotation()) {
                                    setAnnotationSelection(true);
                                }
                            } else {
                                setAnnotationSelection(true);
                            }
                        }
                    } else {
                        checkControlValues();
                        if (defaultSelectAnnotation) {
                            if (jiConfig.isSet(jiConfig.STICKY_AND_SELECTION_ANNOTATION_INTERACTION, parentId)) {
                                if (!isSustainAnnotation()) {
                                    setAnnotationSelection(true);
                                }
                            } else {
                                setAnnotationSelection(true);
                            }
                        }
                    }
                    showPercent(0);
                    // A new window clears its states once, on the first event 16 that reaches this
                    // point.
                    if (docIsNewWindow && !clearedStates) {

                        clearStates();
                        clearedStates = true;
                    }

                    hideRetrievalText(false);
                    checkTitleBar();

                    reEvaluateAdjusters();
                }
                lastPage = getPage();
                return;
            }

            if (eventId == 14 || eventId == 15) {
                // no action
            } else if (eventId == 18) {
                if (maintaintRestore && annotationCopy == null) // restore point
                    initAnnotCopy();

                enableAnnotationButtons();
                showDrawAnnotation();

            } else if (eventId == 22) {
                enableAnnotationButtons();
                showDrawAnnotation();
            } else if (eventId == 63) {
                pageLoaded = true;
                docLoaded = true;
                docLoadingOK = true;
                pageNowDrawn = true;
                showPercent(0);
                lastPage = getPage();

            } else if (eventId == 3) {
                clearStates();
                pageLoaded = true;
                docLoaded = true;
                docLoadingOK = true;
                // The states are cleared and the load flags are set each time event 3 reaches this
                // branch, so they run again when the deferred copy comes back. Only the block
                // below waits for the second pass.
                if (!dEvent.isDelayed() && delayedEventDispatcher != null) {
                    dEvent.setDelayed(true);
                    delayedEventDispatcher.addToQueue(new jiDispatchEvent(this, dEvent, true));
                } else {

                    showPercent(0);

                    hideRetrievalText(false);
                    if (!isViewONEIsVisible())
                        fireJSEvent(this, 5, "opened: " + document.getImageHeader().filename,
                                getPage(), getNumPages(), 0, 0);
                }
                lastPage = getPage();
            } else if (eventId == 49) {
                // States are cleared here only before the document has loaded, so a later event 49
                // does not wipe them.
                if (!docLoaded) {
                    clearStates();
                    pageLoaded = true;
                }
                docLoadingOK = true;
            } else if (eventId == 11) {
                setEnabled(true);
            } else if (eventId == 12) {
                setEnabled(false);
            } else if (eventId == 13 || eventId == 9) {
                // no action
            } else if (eventId == 68) {
                fireJSEvent(this, 46, "closed", getPage(), getNumPages(), 0, 0);
            } else if (eventId == 67) {
                fireJSEvent(this, 46, "opened", getPage(), getNumPages(), 0, 0);
            } else if (eventId == 5) {
                // no action
            } else if (eventId == 40) {
                try {
                    // The enhance state is not written to prefs during initialisation or from a
                    // new window. Errors here are printed rather than passed to the log manager.
                    if (!jbInitInProgress && !docIsNewWindow) {
                        getPrefs().setEnhanceState(getEnhanceState());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (eventId == 41) {
                copyToClipboard();
            } else if (eventId == 42) {
                // A sustained annotation is restarted instead of ended.
                if (isSustainAnnotation()) {
                    docAnnot.reStartAnnotation();
                } else {
                    docAnnot.endAnnotation();
                }
                showDrawAnnotation();
            } else if (isDocumentOpen()) {
                try {

                    if (eventId == 8) {
                        signalPageDrawn(dEvent);
                    } else if (eventId == 66) {
                        // The visible thumbnail range is stored before prefetching, which starts
                        // from the last visible thumbnail.
                        firstThumbDisplayed = dEvent.getFirstPage();
                        lastThumbDisplayed = dEvent.getLastPage();
                        signalPageDrawn(dEvent);
                        performPrefetch(dEvent.getLastPage(), true);
                    } else if (eventId == 74)
                        document.showAreaHighlight();

                } catch (Exception e) {

                    jiLogManager.handleException(parentId, e);
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }

    }

    private void updateAnnotInfo(int pageNo) {
        if (document == null)
            return;
        jiFilter filter = document.getFullPageFileFilter();

        // Annotation info is kept only for filters that implement jiFilterVersion, only when
        // configuration does not disable it, and only when there are drawable annotations. The
        // processor is set up just before use.
        if ((filter instanceof jiFilterVersion)
                && !jiDocumentConfig.isSet(parentId, jiDocumentConfig.DISABLE_ANNOT_INFO)) {

            jiAnnotations annot = (jiAnnotations) getAnnotations();

            if (annot != null && annot.hasDrawableAnnotations()) {
                initAnnotationProcessor();
                String annotInfoFilterId = ((jiFilterVersion) filter).getAnnotationsFilterId();
                String annotInfoFilterVersion = ((jiFilterVersion) filter).getAnnotationsFilterVersion();

                annotationProcessor.maintainInfoAnnotation(this, pageNo, annot, annotInfoFilterId,
                        annotInfoFilterVersion, document.isMultipleFilesMode() && (getPages() != null));
            }
        }
    }

    /**
     * Polls every 100 ms. The loop also ends once the document is closing or closed, so an
     * unfinished page change does not keep the caller waiting after close.
     */
    private void waitForSettingPage() {
        while (isSettingPage() && isDocumentOpen() && !closing && !closingAction && !closed) {
            jiBaseUtil.sleep(100, 2874, parentId);
        }
    }

    public final boolean isSettingPage() {
        return settingPage;
    }

    public final void setSettingPage(boolean settingPage) {
        this.settingPage = settingPage;
    }

    public final int getFirstThumbDisplayed() {
        return firstThumbDisplayed;
    }

    public final int getLastThumbDisplayed() {
        return lastThumbDisplayed;
    }

    private final boolean isViewONEIsVisible() {
        boolean isVisible = false;
        try {
            Dimension dim = getSize();
            // A size of 0 or 1 pixel in either direction counts as hidden, and an exception also
            // yields false.
            if (dim != null && dim.width > 1 && dim.height > 1)
                isVisible = true;

        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return isVisible;
    }

    public final void reEvaluateAdjusters() {
        if (jiUtil.isDispatchHandlerEnabled(this)) {
            if (eventDispatcher != null)
                eventDispatcher.addToQueue(new jiDispatchEvent(this, new jiDisplayEvent(this,
                        47, getPage()), true));
        } else
            evaluateVisibleAdjusters();
    }

    /**
     * Nothing is pushed to the tool while controlsThread exists. controlsThreadEnabled is false
     * while values are pushed and is restored in the finally block even when this fails.
     */
    private final void evaluateVisibleAdjusters() {
        try {
            jiAdjustControlsVisible visible = getAdjustControlsVisible(getPixelDepth());
            if (adjustTool != null) {
                adjustTool.setVisibleControls(visible.brightness, visible.contrast, visible.luminance, this);
                if (controlsThread == null) {
                    try {
                        controlsThreadEnabled = false;
                        int brightValue = getBrightness();
                        int contrastValue = getContrast();
                        int luminanceValue = getLuminance();

                        // set only while no final values are pending
                        if (finalBrightness < 0 && finalContrast < 0 && finalLuminance < 0)
                            adjustTool.setValues(brightValue, 512, contrastValue, 512, luminanceValue, 512);

                        // A pending final value is dropped only when the tool already matches the
                        // document value. Otherwise it stays pending and keeps blocking setValues
                        // on later passes.
                        if (adjustTool.getBrightness() == brightValue)
                            finalBrightness = -1;

                        if (adjustTool.getContrast() == contrastValue)
                            finalContrast = -1;

                        if (adjustTool.getLuminance() == luminanceValue)
                            finalLuminance = -1;

                        if (adjustTool != null)
                            if (!adjustTool.isButtonsEnabled())
                                adjustTool.setButtonsEnabled(true);

                    } catch (Exception e) {
                        jiLogManager.handleException(parentId, e);

                    } finally {
                        controlsThreadEnabled = true;
                    }
                }
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);

        }
    }

    @Override
    public final void documentChanged(jiDocumentEvent docEvent) {
        // Only id 11 is passed on as a complete page count, both to the custom page count and to
        // refreshPageCount.
        if ((docEvent.getId() == 10)
                || (docEvent.getId() == 11)) {

            fireDocumentChangeEvent(docEvent);
            if (document != null && isUsingCustomPages())
                document.setUseCustomPageCount(docEvent.getNumPages(),
                        docEvent.getId() == 11);
            refreshPageCount(docEvent.getId() == 11);

        } else if (docEvent.getId() == 12) {
            fireDocumentChangeEvent(docEvent);
            updatePage(docEvent.getPage(), docEvent.getNumPages());
        }
    }

    public final void refreshPageCount(boolean completePageCount) {
        refreshPageCountAction(completePageCount);
    }

    public final void refreshPageCountAction(boolean completePageCount) {
        lastPageCountUpdate = System.currentTimeMillis();
        // updatingPageCount stays true until a refresh reports a complete page count.
        updatingPageCount = !completePageCount;

        if (document != null)
            document.refreshPageCount(completePageCount, false, false);
    }

    public final void updatePage(int curPage, int numPages) {
        updatePageAction(curPage, numPages);
    }

    public final void updatePageAction(int curPage, int numPages) {
        if (document != null)
            document.updatePage(curPage, numPages);
    }

    @Override
    public final void pageChanged(jiPageEvent e) {
        try {
            if (e.getId() == 5) {
                if (document.isEnablePageSelect())
                    selectPage(e.getPage());

            } else if (e.getId() == 6) {
                if (document.isEnablePageSelect())
                    doMultiSelect(e.getPage(), false);

            } else if (e.getId() == 4) {
                selectPage(e.getPage());

            } else {
                firstPaint = true;
                // The render and load flags are reset only when the page really changes.
                // firstPaint is always reset, so the next event 16 takes the first-paint path.
                if (e.getPage() != getPage()) {
                    pageLoaded = false;
                    thumbRendered = false;
                    pageRendered = false;
                    pageNowDrawn = false;
                }
                // Ids 2 and 9 also restore the saved view from states, or use view 0 when no
                // states are saved.
                if ((e.getId() == 2) || (e.getId() == 9)) {
                    if (states != null) {
                        setPageAndViewInThread(e.getPage(), states.view);
                    } else {
                        setPageAndViewInThread(e.getPage(), 0);
                    }
                } else {
                    setPageInThread(e.getPage(), "pageChanged");
                }
                evaluateVisibleAdjusters();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final void setUserId(final String id) {
		// Stored locally before forwarding, so getUserId returns the value even if the handler
		// throws.
		this.userId = id;
		try {
			if (document != null) {
				document.setUserId(id);
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    @Override
	public final void setUserAdmin(boolean admin) {
		try {
			// Stored before forwarding, so isUserAdmin reflects it even if the handler throws.
			userAdmin = admin;
			if (document != null) {
				document.setUserAdmin(admin);
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    @Override
	public final boolean isUserAdmin() {
		return userAdmin;
	}

    @Override
	public final String getUserId() {
		return this.userId;
	}

	
    /**
     * Sets the status text.
     * @param text String
     */
	public final void showStatus(final String text) {
		showStatus(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, text));
	}

    public final void showStatus(final String text, final boolean statusbarOnly) {
		showStatus(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, text, statusbarOnly));
	}

    public final String getDisplayVersion() {
    	return jiVersionUtils.getFullUserDisplayVersion(parentId, CommonUtil.isServer());
    }

    public final LocalDocumentSource getCacheFile() {
    	if (document != null) {
    	    return document.getCacheFile();
    	}
    	return null;
    }

    public final String getCompany(final boolean asCode) {
    	return ProductBranding.getCompany(parentId, asCode);
    }

    /**
     * Drops the event while another status event is being handled, so a status change that raises
     * more status events cannot recurse. Events are also dropped once stopping has begun or the
     * applet has stopped.
     */
    public final void showStatus(final jiStatusEvent event) {
	    if (processingE2 || stopping || appletStopped) {
	    	return;
	    }
    	// Reset in the finally block, so a failing handler does not block every later status
    	// event.
    	processingE2 = true;
        try {
            if (started && (document != null)) {
            	// Event id 4 is forwarded only as a retrieval percentage. This needs the retrieval
            	// text to be showing, the event must not be status-bar-only, and its text must
            	// parse to a positive number. Text "0" or non-numeric text is dropped.
            	if (event.getId() == jiStatusEvent.PROGRESS) {
            		if (showingRetrievalText.get() && !event.isStatusBarOnly()) {
                		final String txt = event.getText();
                		if (jiUtil.parseInt(txt, 0) > 0) {
                			// Numeric retrieval progress is shown as a percentage.
                			setRetrievalTextPercent(new jiStatusEvent(this, 14, txt));
                		}
            		}
            	} else if (event.getId() == 14) {
        			setRetrievalTextPercent(event);
            	} else { 
                	document.setStatus(event);
            	}
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        } finally {
        	processingE2 = false;
        }
    }

    public final boolean isSuppressEmptyMessages() {
		return isSet(jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE);
	}

    public final void setZoomRate(final double rate) {
        if (document != null) {
            document.setZoomRate(rate);
        }
    }

    public final double getZoomRate() {
        if (document != null) {
            return document.getZoomRate();
        }
        // Rate reported when no handler exists.
        return 25.0;
    }

    /**
     * The flag is raised before the change and cleared at the end of setDocMagnifier; the NoPrefs
     * path never raises it.
     */
    public final void setMagnifier(final boolean mag) {
    	settingMagnifier = true;
    	settingMagnifierValue = mag;
    	setDocMagnifier(mag);
    }

    public final void setMagnifierNoPrefs(final boolean mag) {
        setDocMagnifierNoPrefs(mag);
    }

    public final void setMagnifier(final boolean mag, final boolean show) {
    	setDocMagnifier(mag, show);
    }

    protected void setDocMagnifierNoPrefs(final boolean mag) {
    	try {
	        disablePrefs = true;
	        setDocMagnifier(mag);
    	} finally {
        	disablePrefs = false;
    	}
    }

    final void setDocMagnifier(final boolean mag) {
        if (document != null) {
            document.setMagnifier(mag, isSet(jiDocumentConfig.EXTERNAL_MAGNIFIER));
        }
        // Preferences are written only after applet parameters have been processed and outside
        // jbInit, so applying initial settings does not save them back as user choices. The
        // NoPrefs variants suppress saving through disablePrefs.
        if (getPrefs() != null && !disablePrefs && appletParamsProcessed && !jbInitInProgress) {
            getPrefs().setMagnifier(mag, true);
        }
        settingMagnifier = false;
    }

    void setDocMagnifierNoPrefs(final boolean mag, final boolean external) {
    	try {
	        disablePrefs = true;
	        setDocMagnifier(mag, external);
    	} finally {
        	disablePrefs = false;
    	}
    }

    private final void setDocMagnifier(final boolean mag, final boolean external) {
        if (document != null) {
            document.setMagnifier(mag, external);
        }
        // Unlike the one-argument form, this does not wait for applet parameters to be processed,
        // and it leaves settingMagnifier untouched.
        if (getPrefs() != null && !disablePrefs && !jbInitInProgress) {
        	getPrefs().setMagnifier(mag, external);
        }
    }

    public final void setPDFPixelDepth(final int depth) {
        try {
	        if (document != null) {
	        	document.setPDFPixelDepth(depth);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final int getPDFPixelDepth() {
        try {
	        if (document != null) {
	        	return document.getPDFPixelDepth();
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        // The default depth is used both when there is no handler and when the handler throws.
        return jiUtil.defaultPixelDepth;
    }

    public final void setPDFResolution(final int dpi) {
        if (document != null) {
        	document.setPDFResolution(dpi);
        }
    }

    public final int getPDFResolution() {
        if (document != null) {
        	return document.getPDFResolution();
        }
        return jiUtil.defaultResolution;
    }

    public final void setAutoLimitPDFResolution(final boolean limit) {
        if (document != null) {
			document.setAutoLimitPDFResolution(limit);
        }
    }

    public final boolean isAutoLimitPDFResolution() {
        if (document != null) {
			return document.isAutoLimitPDFResolution();
        }
        return jiUtil.defaultAutoLimitPDFMemory;
    }

    public final void setAutoLimitPDFMemoryValue(final int memory) {
        if (document != null) {
        	document.setAutoLimitPDFMemoryValue(memory);
        }
    }

    public final int getAutoLimitPDFMemoryValue() {
        if (document != null) {
            return document.getAutoLimitPDFMemoryValue();
        }
        return jiUtil.defaultAutoLimitPDFMemoryValue;
    }

    public final void setShowGridlines(final boolean enabled) {
        try {
	        if (document != null) {
	        	document.setShowGridlines(enabled);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void setSheetViewMode(final boolean enabled) {
        try {
	        if (document != null) {
	        	document.setSheetViewMode(enabled);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void setShowHiddenCells(final boolean enabled) {
        try {
	        if (document != null) {
	        	document.setShowHiddenCells(enabled);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final boolean isShowGridlines() {
        try {
	        // Without a handler, gridlines and sheet view report true and hidden cells report
	        // false.
	        if (document == null) {
				return true;
	        }
	        return document.isShowGridlines();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return true;
    }

    public final boolean isForcedPageMode() {
    	try {
	        if (document == null) {
				return false;
	        }
	        return document.isForcedPageMode();
    	} catch (final Exception e) {
    	}
        return false;
    }

    public final boolean isSheetViewMode() {
        try {
	        if (document == null) {
				return true;
	        }
	        return document.isSheetViewMode();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return true;
    }

    public final boolean isShowHiddenCells() {
        try {
	        if (document == null) {
				return false;
	        }
	        return document.isShowHiddenCells();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        } 
        return false;
    }

    private final void	switchExcelViewMode(final boolean showthumbs, final boolean sheetModeOverride) {
    	if (isWorksheetDocument()) { 
	        try {
	            if (document != null) {
	            	// sheetModeOverride selects sheet-mode annotations even when sheet view mode
	            	// is off. Only worksheet documents are affected.
	            	if (isSheetViewMode() || sheetModeOverride) {
	                	document.switchToSheetModeAnnotations();
	            	} else {
	            		document.switchToPageModeAnnotations();
	            	}
	            	if (showthumbs) {
	            		updateAllThumbnails();
	            	}
	            }
		    } catch (final Exception e) {
		        jiLogManager.handleException(parentId, e);
		    } 
    	}
    }

    private final void updateAllThumbnails() {
        if (document != null) {
        	document.updateAllThumbnails();
        } 
    }

    public final void switchToSheetModeAnnotations() {
        try {
            if (document != null) {
            	document.switchToSheetModeAnnotations();
            }
	    } catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
	    } 
    }

    public final void switchToPageModeAnnotations() {
        try {
            if (document != null) {
            	document.switchToPageModeAnnotations();
            }
	    } catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
	    } 
    }

    private final void switchHiddenCellMode() {
    	if (isWorksheetDocument()) {
	        try {
	            if (document != null) {
	            	if (isShowHiddenCells()) {
	            		document.showHiddenCells();
	            	} else {
	            		document.hideHiddenCells();
	            	}
		            // Thumbnails are always refreshed here, unlike switchExcelViewMode where
		            // showthumbs decides.
		            updateAllThumbnails();
	            }
		    } catch (final Exception e) {
		        jiLogManager.handleException(parentId, e);
		    } 
    	}
    }

    public final void adjustAnnotationsForHiddenCells(final jiAnnotations annotations, final boolean locked) {
        try {
            if (document != null) {
            	document.adjustAnnotationsForHiddenCells(annotations, locked);
            }
	    } catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
	    } 
	}

    /**
     * While setMagnifier is in progress this returns the requested value, not the handler's, so
     * code called back during document.setMagnifier sees the new state. setDocMagnifier clears the
     * flag when it finishes.
     */
    public final boolean isMagnifier() {
    	if (settingMagnifier) {
    		return settingMagnifierValue;
    	} 
    	if (document != null) {
    	    return document.isMagnifier();
    	}
        return false;
    }

    public final void setMagFactor(final int factor) {
    	setDocMagFactor(factor);
    }

    final void setDocMagFactor(final int factor) {
        if (document != null) {
            document.setMagFactor(factor, this);
        }
    }

    public final int getMagFactor() {
    	if (document != null) {
            return document.getMagFactor();
    	}
    	return 0;
    }

    public final void setMagBounds(final Rectangle bounds) {
        // Null bounds are ignored.
        if (document != null && bounds != null) {
        	document.setMagBounds(bounds, this);
        }
    }

    public final Rectangle getMagBounds() {
    	if (document != null) {
            return document.getMagBounds(this);
    	}
    	// A new empty rectangle is returned on each call when there is no handler.
    	return new Rectangle(0,0,0,0);
    }

    
    /**
     * Overrides the current service transformation.
     * @param transformation
     */
	public final void setServiceTransformation(final String transformation) {
        if (document != null) {
            document.setServiceTransformation(transformation);
	    }
	}

    public final String getTransformationHistory() {
        if (document != null) {
		    return document.getTransformationHistory();
        }
        // Empty history when no handler exists.
        return "";
	}

    public final void setZoomKeys(final boolean b) {
        try {
        	this.zoomKeysEnabled = b;
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final boolean isZoomKeys() {
        return zoomKeysEnabled;
    }

    private final void setZoom(final double level) {
        document.setZoom(level);
    }

    public final void setZoomAndScale(final double level) {
        setZoomAndScaleAction(level);
	}

    final void setZoomAndScaleAction(final double level) {
        // The scale is set before the zoom level. This method and setZoom require document to be
        // non-null.
        document.setScale(SCALE_ZOOM);
        document.setZoom(level);
	}

    public final double getZoom() {
    	// Outside views 5 and 6 a saved view state supplies the zoom instead of the handler. When
    	// no state is saved, or in views 5 and 6, document must be non-null.
    	if (states != null) {
	    	if (states.view == THUMBS_ONLY || states.view == TWO_PAGE) {
	        	return document.getZoom();
	    	} 
	    	return states.zoom;
		}
    	return document.getZoom();
    }

    public final void setHScroll(final int value) {
        // Scroll percentage keeping is switched on before the new value is applied.
        setKeepScrollPercent(true);
        document.setHScroll(value);
    }

    public final int getHScroll() {
        return document.getHScroll();
    }

    private final double getHScrollAbs() {
    	// Same rule as getZoom: the saved state's percentage wins except in views 5 and 6.
    	if (states != null) {
	    	if (states.view == THUMBS_ONLY || states.view == TWO_PAGE) {
	        	return document.getHScrollAbs();
	    	} 
	    	return states.xPercent;
		}
        return document.getHScrollAbs();
    }

    public final void setVScroll(final int value) {
        setKeepScrollPercent(true);
        document.setVScroll(value);
    }

    public final int getVScroll() {
        return document.getVScroll();
    }

    private final double getVScrollAbs() {
    	if (states != null) {
	    	if (states.view == THUMBS_ONLY || states.view == TWO_PAGE) {
	        	return document.getVScrollAbs();
	    	} 
	    	return states.yPercent;
		}
        return document.getVScrollAbs();
    }

    public final void zoomImageArea(final int x, final int y, final int width, final int height) {
        zoomArea(x, y, width, height, false, 0);
    }

    public final void zoomArea(final int x, final int y, final int width, final int height, final boolean exit, final int saveZoom) {
        // The draw-actual-image flag is cleared even in views 5 and 6, where no zoom follows.
        document.setDrawActualImage(false);
    	if (getView() != THUMBS_ONLY && getView() != TWO_PAGE) {
    		zoomDocArea(x, y, width, height, exit, saveZoom);
    	} 
    }

    public final void zoomIn() {
        zoomDocIn(false, false);
    }

    private final void docThumbsSmaller() {
    	try {
	    	final Dimension currentSize = getThumbnailSize();
	        currentSize.width -= jiUtil2.thumbnailSizeWidthStep;
	        currentSize.height -= jiUtil2.thumbnailSizeHeightStep;
	        // Both dimensions must stay above 10 after the step, otherwise the size is left
	        // unchanged. For example, a width that would drop to exactly 10 is refused.
	        if (currentSize.width > 10 && currentSize.height > 10) {
		        setThumbnailSize(currentSize);
	        	// Re-applies the current view mode so the new thumbnail size takes effect.
	        	document.setViewMode(document.getViewMode(), true);
	        }
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    private final void docThumbsLarger() {
    	try {
    		final Dimension currentSize = getThumbnailSize();
    		// No upper bound is applied when enlarging.
    		setThumbnailSize(new Dimension(currentSize.width + jiUtil2.thumbnailSizeWidthStep, currentSize.height + jiUtil2.thumbnailSizeHeightStep));
    		document.setViewMode(document.getViewMode(), true); 
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    
    /**
     * Zooms the document in, or enlarges the thumbnails or the magnifier,
     * depending on the view and the configuration.
     * @param evenIfMagnify boolean
     * @param checkForThumbs boolean If true, every view other than page and
     * text view is treated like the thumbnail view.
     */
    final void zoomDocIn(final boolean evenIfMagnify, final boolean checkForThumbs) {
    	zoomDocIn(evenIfMagnify, checkForThumbs, magAvailable);
    }

    
    /**
     * Thumbnail mode enlarges the thumbnails. Otherwise evenIfMagnify chooses between magnifier
     * and document, and DEFAULT_ZOOM_DOC reverses the choice. When it is unset, an active
     * magnifier grows unless evenIfMagnify is true. When it is set, the document zooms unless
     * evenIfMagnify is true and the magnifier is active. Views 5 and 6 never zoom the document.
     */
    private final void zoomDocIn(final boolean evenIfMagnify, final boolean checkForThumbs, final boolean allowMagnifier) {
        final int viewMode = getView();
        boolean thumbMode = (viewMode == THUMBS_ONLY);
        if (checkForThumbs) {
        	// With checkForThumbs, any view except 0 and 6 counts as thumbnail mode; without it
        	// only view 5 does.
        	thumbMode = (viewMode != FULLPAGE && viewMode != TWO_PAGE);
        }
        if (thumbMode) {
        	docThumbsLarger();
        } else if (!jiConfig.isSet(jiConfig.DEFAULT_ZOOM_DOC, parentId)) {
	        // This path calls document.isMagnifier() and requires document to be non-null.
	        if (document.isMagnifier() && allowMagnifier) {
	        	if (document != null) {	
	        		if (evenIfMagnify) {
	        			if (viewMode != 5 && viewMode != 6) {
	        				document.zoomIn();
	        			}
	        		} else {
	        			document.increaseMagnifierSize();
	        		}
		        }
	        } else {
	    		if (viewMode != 5 && viewMode != 6) {
	    			document.zoomIn();
	    		}
	        }
        } else if (!evenIfMagnify) {
    			if (viewMode != 5 && viewMode != 6) {
	        			document.zoomIn();
    			}    		
        } else if (document.isMagnifier() && allowMagnifier) {
        	if (document != null) {
        		document.increaseMagnifierSize();
	        }
        } else {
    			if (viewMode != 5 && viewMode != 6) {
    				document.zoomIn();
    			}
        }   
    }

    final void zoomDocArea(final int x, final int y, final int width, final int height, final boolean exit, final int saveZoom) {
        waitForWorker();
        document.zoomImageArea(new Rectangle(x, y, width, height), exit, saveZoom);
    }

    public final void zoom100() {
        zoom100Action();
    }

    final void zoom100Action() {
        if (document != null) {
        	document.zoom100();
        }
    }

    public final void zoomOut() {
        zoomDocOut(false, false);
    }

    final void zoomDocOut(final boolean evenIfMagnify, final boolean checkForThumbs) {
    	zoomDocOut(evenIfMagnify, checkForThumbs, magAvailable);
    }

    /**
     * Mirrors zoomDocIn, except that with DEFAULT_ZOOM_DOC unset and evenIfMagnify true the
     * document always zooms out, even with the magnifier on.
     */
    private final void zoomDocOut(final boolean evenIfMagnify, final boolean checkForThumbs, final boolean allowMagnifier) {
        final int viewMode = getView();
        boolean thumbMode = (viewMode == 5);
        if (checkForThumbs) {
        	thumbMode = (viewMode != 0 && viewMode != 6);
        }
        if (thumbMode) {
        	docThumbsSmaller();
        } else if (!jiConfig.isSet(jiConfig.DEFAULT_ZOOM_DOC, parentId)) {
        	if (!evenIfMagnify) {
    	        if (document.isMagnifier() && allowMagnifier) {
    	        	if (document != null) {		            
    	        		document.decreaseMagnifierSize();
    		        } 
    	        } else {
    	    		if (viewMode != 5 && viewMode != 6) {
    	    			document.zoomOut();
    	    		}
    	        }		
		    } else if (viewMode != 5 && viewMode != 6) {
	        	   document.zoomOut();
		    }
        } else if (!evenIfMagnify) {
    			if (viewMode != 5 && viewMode != 6) {
	        			document.zoomOut();
    			}
        } else if (document.isMagnifier() && allowMagnifier) {
        	if (document != null) {	 
        		document.decreaseMagnifierSize();
	        }
        } else {
	            if (viewMode != 5 && viewMode != 6) {
		            document.zoomOut();
	            }    		
        }
    }

    public final void setFlip(final int direction) {
    	setDocFlip(direction);
    }

    final void setDocFlip(final int direction) {
    	// While a closing action runs, the flip is applied directly on the calling thread;
    	// otherwise it goes through setFlipInThread.
    	if (!closingAction) {
	    	setFlipInThread(direction);
    	} else {
	    	setFlipAction(direction);
    	}
    }

    final void setDocFlipRelative(final int direction) {
    	if (!closingAction) {
    		setFlipRelativeInThread(direction);
    	} else {
    		setFlipRelativeAction(direction);
    	}
    }

    public final void flipHorizontally() {
    	try {
	    	// With integrated user transforms an absolute flip value is set; otherwise a relative
	    	// flip is applied to the current one.
	    	if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, this.parentId)) {
	    	    final int flipValue = document.getFlip();
	    		// Bit 1 is the horizontal flip and bit 2 the vertical one; toggling one keeps the
	    		// other. Example: a flip value of 3 becomes 3 & 2 = 2, and a value of 2 becomes 2
	    		// | 1 = 3.
	    		if ((flipValue & 1) > 0) {
	    			setFlip(flipValue & 2);
	    		} else { 
	    			setFlip(flipValue | 1);
	    		}		
	    	} else {
	    		setDocFlipRelative(1);
	    	}	
    	} catch (final Exception e) {
    		jiLogManager.handleException(this.parentId, e);
    	}
    }

    public final void flipVertically() {
    	try {
	    	if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, this.parentId)) {	
		    	final int flipValue = document.getFlip();
		    	if ((flipValue & 2) > 0) {
		    		setFlip(flipValue & 1);
		    	} else { 
		    		setFlip(flipValue | 2);
		    	}
	    	} else {
	    		setDocFlipRelative(2);
	    	}
    	} catch (final Exception e) {
    		jiLogManager.handleException(this.parentId, e);
    	}
    }

    private final void setFlipAction(final int direction) {
		document.setFlip(direction);
		setDefaultValues();
	}

    private final void setFlipRelativeAction(final int direction) {
		document.flipRelative(direction);
		setDefaultValues();
	}

    @Override
    public final int getFlip() {
        // A saved view state overrides the handler's flip, except in views 5 and 6 or when the
        // saved flip is -1.
        if (states != null && states.view != THUMBS_ONLY && states.view != TWO_PAGE && states.flip != -1) {
        	return states.flip;
		}
		return document.getFlip();
    }

    public final Color getImageBackColor() {
    	return document.getImageBackColor();
    }

    public final Color getImageForeColor() {
    	return document.getImageForeColor();
    }

    public final void setImageBackColor(final Color color) {
    	// A null color is ignored, and the handler is only updated when the color actually
    	// differs.
    	if (color != null) { 
	    	try {
		    	final Color bg = document.getImageBackColor();
		    	if (bg == null) {
		    		document.setImageBackColor(color);
		    	} else if (!bg.equals(color)) {
		    		document.setImageBackColor(color);
		    	}
	    	} catch (final Exception e) {
	    		jiLogManager.handleException(parentId, e);
	    	}
    	}
    }

    public final boolean isBackgroundImageEnabled() {
    	try {
	        if (document == null) {
				return true;
	        }
	        return document.isBackgroundImageEnabled();
        } catch (final Exception e) {
        }
        return true;
    }

    public final void setBackgroundImageEnabled(final boolean show) {
        setBackgroundImageEnabledAction(show);
    }

    
    /**
     * Enables or disables the background image and regenerates the image
     * when the setting changes.
     */
	public final void setBackgroundImageEnabledAction(final boolean show) {
        try {
	        if (document != null) {

		        // The rendered image is flushed and regenerated only when the setting changes, so
		        // repeating the current value does no work.
		        final boolean showCurr = document.isBackgroundImageEnabled();
		        if (showCurr != show) {
			        document.setBackgroundImageEnabled(show);
			        document.flushRenderedImage();
			        document.generate();
		        }
	        }
		} catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
		} 
	}

    public final void regenerateImage() {
        regenerateImageAction();
    }

    final void regenerateImageAction() {
        if (document != null) {
        	document.regenerateImage();
        }
	}

    public final void setImageForeColor(final Color color) {
    	try {
	    	// A null color is passed on to the handler, unlike in setImageBackColor.
	    	final Color fg = document.getImageForeColor();
	    	if (fg == null) {
	    		document.setImageForeColor(color);
	    	} else if (!fg.equals(color)) {
	    		document.setImageForeColor(color);
	    	}
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    public final void setImageGrayscale(final boolean enabled) {
    	try {
    		document.setImageGrayscale(enabled);
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    public final boolean isImageGrayscale() {
    	try {
    		return document.isImageGrayscale();
    	} catch (final Exception e) {
    		return false;
    	}
    }

    @Override
	public final boolean isPrintMono() {
		// When canPrintMono is false this reports false regardless of the handler.
		if (document != null && canPrintMono) {
			return document.isPrintMono();
		} 
		return false;
	}

    public final void setPrintMonoDefault(final boolean mono) {
		setPrintMono(mono);
		// The default is marked as verified in the preferences after it is applied; getPrefs()
		// must be non-null here.
		getPrefs().setPrintMonoVerified(true);
	}

    class FindServerCancelThread implements Runnable {

		final private jiDocument parent;
		final private jiSearchingCriteria searchCriteria;
		
		FindServerCancelThread(jiDocument parent, final jiSearchingCriteria searchCriteria){
			this.parent = parent;
			this.searchCriteria = searchCriteria;
		}

		@Override
		public void run() {
			if (document.isDocumentSearchableOnServer())
			{
				URL serverSearchURL = parent.getServerSearchURL(searchCriteria,true);
				// Send cancel
				jiSearchFeedbackServletCommunication sfsc = 
					new jiSearchFeedbackServletCommunication(serverSearchURL,jiDocument.this,parentId);
				// When the cancel request cannot be sent, the search is ended locally through
				// findFinished instead.
				if (!sfsc.sendToServer(null,parent,false
					,null))
				{
					// Couldn't send
					jiDocument.this.findFinished(searchCriteria,-1,2);
				}
			}
		}		
	}

	
    
    /**
     * Makes this a greyscale print.
     * @param mono if true set to greyscale
     */
    public final void setPrintMono(boolean mono) {
        if(document != null) {
            // When mono printing is not allowed, the request is forced to false. Preferences are
            // only written outside initialisation.
            if(canPrintMono) {
                document.setPrintMono(mono);
                if(!jbInitInProgress) {
                	getPrefs().setPrintMono(mono);
                }
            }
            else {
                document.setPrintMono(false);
                if(!jbInitInProgress) {
                	getPrefs().setPrintMono(false);
                }
            }
        }
    }

    /**
     * @return true unless greyscale printing is selected
     */
    public final boolean isPrintColor() {
    	return !isPrintMono();
    }

	/**
	 * Allows setting of print colour on. Only switching colour on has an effect;
	 * for greyscale printing setPrintMono(true) should be called instead.
	 * @param color Set printing colour on or off
	 */
   	public final void setPrintColor(boolean color) {
   		// Only a true value has an effect.
   		if(document != null && color) {
   	        document.setPrintMono(false);
   	        if(!jbInitInProgress) {
            	getPrefs().setPrintMono(false);
            }
   		}
   	}

    public final void setPrintOriginalSize(boolean bOriginalSize) {
        if(document != null) {
            document.setPrintOriginalSize(bOriginalSize);
            if(!jbInitInProgress) {
            	getPrefs().setPrintOriginalSize(bOriginalSize);
            }
        }
    }

    
    /**
     * 
     * @param override if true overide the default printer sizing to original sizing of the image
     */
    public final void setPrintOriginalSizeOverride(boolean override) {
    	this.printOriginalSizeOverride = override;
    }

    
    /**
     * 
     * @param originalSizing the overriding value of the default printer sizing to original sizing of the image
     */
    public final void setPrintOriginalSizeOverrideValue(boolean originalSizing) {
    	this.printOriginalSizeOverrideValue = originalSizing;
    }

    /**
     * The actual visualisation (eg CheckBox) of the Print at Original Size button visibility
     * @param visible the visible state
     */
    public final void setCanPrintOriginalSizeVisible(boolean visible) {
    	//not implemented
    }

    
    /**
     * 
     * @return the state of whether print at original size is to be used
     */
    public final boolean getPrintOriginalSize() {
    	// An explicit override takes precedence over the stored preference, which defaults to
    	// false.
    	if ( this.printOriginalSizeOverride ) {
    		return printOriginalSizeOverrideValue;
    	}
		return getPrefs().getPrintOriginalSize(false);
    }

    
    
    /**
     * @return whether mono printing may be selected
     */
    public final boolean isCanPrintMono() {
        return canPrintMono;
    }

    public final void setCanPrintMono(boolean flag) {
        // The flag guards against re-entry while the document applies the change. The finally
        // block always clears it.
        if(!settingCanPrintMono) {
            settingCanPrintMono = true;
            try {
                if(canPrintMono != flag) {
	                document.setCanPrintMono(flag);
	                // Only updated after the document call returns, so an exception leaves the
	                // previous value in place.
	                canPrintMono = flag;
	                if(!flag && document != null) {
	                    document.setPrintMono(false);
	                }
                }
            }
            catch (Exception argh) {
            	jiLogManager.handleException(parentId, argh);
            }
            finally {
                settingCanPrintMono = false;
            }
        }
    }

    
    /**
     * Marks whether the empty-clipboard-on-close setting has been defined.
     * @param flag
     */
    public final void setEmptyClipboardOnCloseDefined(boolean flag) {
        this.emptyClipboardOnCloseDefined = flag;        
    }

        
    /**
     * On close of the document empty the clipboard it has associated if selected. 
     * @param flag
     */
    public final void setEmptyClipboardOnClose(boolean flag) {
    	try {
            // The field is set before the document call, so isEmptyClipboardOnClose reflects the
            // request even if that call fails.
            this.emptyClipboardOnClose = flag;
            if (document != null) {
                document.setEmptyClipboardOnClose(flag);
            } 
    	} catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    
    /**
     * Whether the clipboard is to be emptied, or not, as part of the close procedure.
     * @return flag
     */
    public final boolean isEmptyClipboardOnClose() {
        return this.emptyClipboardOnClose;
    }

    private final void setEmptyClipboardOnClosePreference(boolean flag) {
    	try {
            this.emptyClipboardOnClosePreference = flag;
            if(this.getPrefs() != null) {
            	this.getPrefs().setEmptyClipOnClose(emptyClipboardOnClosePreference);
            }
            if (document != null) {
                document.setEmptyClipboardOnClosePreference(emptyClipboardOnClosePreference);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } 
    }

    private final boolean isEmptyClipboardOnClosePreference() {
    	return this.emptyClipboardOnClosePreference;
    }

    /**
     * 
     * @param hide set the annotation toolbar hidden
     */
    public final void setHideAnnotationToolbar(boolean hide) {
    	hideAnnotationToolbar = hide;
    }

    
    /**
     * 
     * @return whether the annotation toolbar is to be hidden
     */
    public final boolean isHideAnnotationToolbar() {
    	return hideAnnotationToolbar;
    }

    
    /**
     * Allows auto download of images in email, ie calls to remote images.
     * @param flag
     */
	public void setShowExternalEmailImages(boolean flag){
	  config.setBoolean(jiDocumentConfig.SHOW_EXTERNAL_EMAIL_IMAGES, flag);
	}

        
	/**
	 * Copies the given configuration into the document's configuration
	 * @param config
	 */
	public void initDocumentConfig(jiDocumentConfig config) {
		 this.config.copyFrom(config);
	}

	

	
	/**
	 * True if the document reports any annotation update or any page has updated annotations.
	 * False when there is no document.
	 */
	private final boolean isAnnotationsReallyUpdated() {
		if(document != null) {
			
			//reply true if the document reports annotations updated,
			//else fall back to the finer per-page check
			if(!document.isAnnotationsUpdated()) {
				return isUpdatedAnnotationPages();
			}
			else {
				return true;
			}
		}
		return false;
	}

    private boolean hasAnnotationsOutOfBounds(){
		if(document != null) { 
			return document.hasAnnotationsOutOfBounds();
		}
		return false;
	}

    
	/**
	 * Suppress or display annotations
	 * @param flag true for show
	 */
    public final void setShowAnnots(boolean flag) {
        docSetShowAnnots(flag);
    }

    
    /**
     * True if annotations are being displayed, else false for annotations
     * suppressed
     */
    public final boolean isShowAnnots() {
        if(document != null) {
            return document.isShowAnnots();
        } 
        return false;
    }

    @Override
    public final boolean isShowBurnOnlyAnnots() {
    	if (document != null) {
            return document.isShowBurnOnlyAnnots();
        } 
        return false;
    }

    
    /**
     * Suppress or display annotations
     * @param flag true for show
     */
    final void docSetShowAnnots(boolean flag) {
        try {
	    	document.setShowAnnots(flag);
        } catch (Exception e) {
        	jiLogManager.handleException(parentId, e);
        }
    }

    private final void docSetShowBurnOnlyAnnots(boolean flag) {
 	   try {
 		   document.setShowBurnOnlyAnnots(flag);
 	   } catch (Exception e) {
 		   jiLogManager.handleException(parentId, e);
 	   }       
 	}

    
    /**
     * A method that can be used by calling JavaScript to
     * query whether a document is currently open 
     * @param id the document id
     * @return flag
     */
    public final boolean isDocumentRegistered(String id){
        if(document != null) {
            return document.isDocumentRegistered(id);
        }
        return false;
    }

    
    /**
     * A method that can be used by calling JavaScript to
     * query the number of times a document is currently open 
     * @param id the document id
     * @return the number of current usages (0-n)
     */
    public final int getDocumentRegisteredUsage(String id){
        if(document != null) {
            return document.getDocumentRegisteredUsage(id);
        }
        return 0;
    }

	/**
	 * Defines whether images of pages in this document will be auto
	 * scrolled
	 * @param autoPage true for auto scroll
	 * @param millisecs milliseconds delay between pages
	 * @param loopAutoPaging loop to page 1 on reaching last page
	 */
    public final void setAutoPaging(boolean autoPage, int millisecs, boolean loopAutoPaging){
    	autoPaging = autoPage;
    	this.autoPagingMillisecs = millisecs;
    	this.loopAutoPaging = loopAutoPaging;
    }

    /**
     * Defines whether images of pages in this document will always be auto
     * scrolled.
     * @param autoPageAlways
     */
    public final void setAutoPagingAlways(boolean autoPageAlways){
    	this.autoPagingAlways = autoPageAlways;
    }

	
	/**
	 * Adds to the counts of resources that the document needs to load
	 * over and above the source stream.
	 * @param addTotal resources to add to the total
	 * @param addLoaded resources to add to the retrieved count
	 * @param total not used
	 */
	public final void addResourceCounts(int addTotal, int addLoaded, int total) {
		// Counts only ever accumulate here. The third argument is ignored.
		docResources += addTotal;
		docResourcesRetrieved += addLoaded;
	}

	
	/**
	 * @return int url resource count
	 */
	public final int getResourcesCount(){ return docResources; }

    public final int getResourcesRetrieved(){ return docResourcesRetrieved; }

    @Override
	public final boolean isDraggingSelectedAnnotation() {
		return document.isDraggingSelectedAnnotation();
	}

	
    
	/**
	 * Records the page range of the find.
	 */
	@Override
	public void initFind(ji.filter.search.jiSearchCriteria searchCriteria, int startPage, int endPage) {
		// Written under the lock because updateFindProgress reads the range from other threads.
		synchronized(currentFindData) {
			currentFindData.start          = startPage;
	        currentFindData.end            = endPage;
		}
	}

	
	/**
	 * We provide an expandable array of search results.
	 * @param page
	 * @param subResults
	 * @param containingAnnot
	 * @param searchCriteria
	 * @param findType
	 * @param finalPagePercentage
	 */
	@Override
	public final void addFindResult(int page, List subResults, String containingAnnot, ji.filter.search.jiSearchCriteria searchCriteria,
									final int findType, final double finalPagePercentage) {

		try {
			// Results that arrive after the find has been cancelled or superseded are dropped. The
			// rest are kept in arrival order.
			if(isDocumentSearchable() && !isFindCancelled(searchCriteria)) {
	        	findResults.addElement(new jiFindResultItem(page, subResults, containingAnnot, findType, finalPagePercentage));
			}
		}
    	catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    public final void updateFindStatusFromServer(int progress, jiSearchingCriteria searchCriteria) {
		synchronized(currentFindData) {
        	// Server status is ignored for any find other than the current one.
        	if(currentFindData.isCurrentFind(searchCriteria)) {
				updateFindProgress(progress, searchCriteria);
				appendSearchResults(null, searchCriteria, true); //force update
			}
		}
	}

	
	/**
	 * End the results of a find action.
	 * @param searchCriteria
	 * @param foundCount
	 * @param endStatus
	 */
	public final void endAddFindResult(jiSearchingCriteria searchCriteria, int foundCount, int endStatus) {
		
		// Status 1 appends nothing. Statuses 2 and 3 each append a single message and force an
		// update. Any other status appends nothing. Progress is cleared and the results refreshed
		// in every case.
		switch (endStatus) {
			case 1 :
				appendSearchResults(null, searchCriteria);
				break;
				
			case 2 :
				final String[] error = {strRes(jiMsgConstants.searchFailedToComplete)};
				appendSearchResults(error, searchCriteria, true);
				break;
				
			case 3 :
				final String[] message = {strRes(jiMsgConstants.searchCancelledUser)};
				appendSearchResults(message, searchCriteria, true);
				break;
		}
		
			updateFindProgress(-1.0, searchCriteria);
			updateFindResults(searchCriteria);
	}

    @Override
	public final boolean isFindCancelled(ji.filter.search.jiSearchCriteria searchCriteria) {
		// Shutting down or closing counts as cancelled. Otherwise any criteria that are not the
		// current find are cancelled.
		if(isShuttingDown() || isClosing()) {
			return true;
		}
		synchronized(currentFindData) {
			return !currentFindData.isCurrentFind(searchCriteria);
		}
	}

    private void cancelFind(int docPageNum, ji.filter.search.jiSearchCriteria searchCriteria, int endStatus) {

		jiSearchingCriteria searchingCriteria = null;
		
		// The current criteria are captured before resetFind, because the reset discards them. The
		// find is only reset when the given criteria are still the current find.
		synchronized(currentFindData) {
			searchingCriteria = currentFindData.getCurrentSearchingCriteria(); 
			if(searchCriteria != null && currentFindData.isCurrentFind(searchCriteria)) {
				currentFindData.resetFind();
			}
		}

		//tell the server only if this is a server search
		if(endStatus != 1) {
			if(searchingCriteria != null && searchingCriteria.isSearchingRemotely()) {
				jiThreadFactory.createAndStart(parentId, new FindServerCancelThread(this, searchingCriteria));
			}
		}

		setSearchPercentage(-1f);

		// docPageNum is passed through as the found count.
		endAddFindResult(searchingCriteria, docPageNum, endStatus);
		showFirstFindResult();
	}

	
	/**
	 * The action of the find can be traced. A progress percentage
	 * is made available for any display that adds a progress feedback;
	 * -1 removes it
	 * @param pageOrPixelPercentageFinished
	 */
	@Override
	public final void updateFindProgress(double pageOrPixelPercentageFinished, ji.filter.search.jiSearchCriteria searchCriteria) {
		//may be cancelled from the worker thread, as indeed may be current
		if(isDocumentSearchable()) {
			int start = 0;
			int end   = 0;
			boolean current = false;
			// The range and current flag are read together under the lock, then used outside it.
			synchronized(currentFindData) {
				start = currentFindData.start;
				end   = currentFindData.end;
				current = currentFindData.isCurrentFind(searchCriteria);
			}
			// -1 is always passed through, even for a find that is no longer current, so the
			// progress display can always be removed.
			if(current || pageOrPixelPercentageFinished == -1) {
				// The value is only treated as a page number when both range ends are positive.
				// Otherwise it is passed on as an already computed percentage.
				if(pageOrPixelPercentageFinished != -1 && start > 0 && end > 0) {
					int page = (int)pageOrPixelPercentageFinished;
					// Converts a page number into a percentage of the inclusive page range
					// start..end. For example, start 3, end 7 and page 5 give 100 / 5 * 3 = 60.
					double numPages = 100.0 / (end - (start - 1)) * (page - (start - 1));
					pageOrPixelPercentageFinished = numPages;
				}
				setSearchPercentage(pageOrPixelPercentageFinished);
			}
		}
	}

        
	
	
    /**
     * Called for each find on each page in turn. Populates and maintains a list of
     * results that may be output to the foundResultsList list component
     * @param searchCriteria
     */
	@Override
	public final void updateFindResults(ji.filter.search.jiSearchCriteria searchCriteria) {
try {
		if(!isDocumentSearchable()) return;
		synchronized(currentFindData) {
			if(currentFindData.isCurrentFind(searchCriteria)) {
	        	int numResults = findResults.size();
	        	if(numResults > 0) {
	        		//populate the display text fields into a string array
	        		int lastIdx = numResults - lastFindResultsOffset;
	        		// Only results added since the last call are appended, starting at
	        		// lastFindResultsOffset. For example, with 12 results and an offset of 8, the
	        		// strings for indices 8 to 11 are sent and the offset becomes 12.
	        		if(lastIdx > 0) {
		        		String[] results = new String[lastIdx];
			        	for(int i = 0; i < lastIdx; i++) {
			        		jiFindResultItem foundResult = findResults.elementAt(i + lastFindResultsOffset);
			        		// Each display string joins the result text, page and id with fixed
			        		// marker tokens between them.
			        		String foundFileName = foundResult.getResultDisplayText(parentId) + "<#v1page36#>" + 
			        							   foundResult.page + "<#v1id24#>" +
			        							   foundResult.id;
			        		results[i] = foundFileName;
			        	}
						appendSearchResults(results, searchCriteria);
	        		}
	        		//store last recorded offset of find pool
	        		lastFindResultsOffset = numResults;
	        	}
	        	else {
					appendSearchResults(null, searchCriteria);
				}
			}
        }
}catch (Exception e) {
	jiLogManager.handleException(parentId, e);
}
	}

	
	

	
	
	/**
	 * Return the message that feeds back to the interface when a search has been perfomed.
	 * This is a method designed to help create feedback and progress messages via
	 * the Swing or AWT layer, rather than the host HTML interface
	 * 
	 * @param criteria
	 * @return String progress message
	 */
	public final String getCurrentSearchProgressMessage(ji.filter.search.jiSearchCriteria criteria) {
		
		String message = null;
		
		synchronized(currentFindData) {
		  	
			// Checked in order of precedence: a stale find first, then a server search with no
			// status yet, then the last server message, then the default message.
			if(!currentFindData.isCurrentFind(criteria)) {
				
				message = jiMsg.strRes(jiMsgConstants.searchNoResults, parentId);
			}
			else if(isDocumentSearchableOnServer() && !currentFindData.hasFirstServerStatus) {
				
				message = jiMsg.strRes(jiMsgConstants.searchPreparingServer, parentId);
			}
			else if(currentFindData.getLastServerMessage() != null) {
				
		    	message = currentFindData.getLastServerMessage(); 
			}
			else {

				message = jiMsg.strRes(jiMsgConstants.searchWaitResults, parentId);
			}
		}

		return message;
	}

	
	/**
	 * Set search area to focus
	 */
	public final void drawSearchListFocus(){
		try {
			if(document != null) {
				document.drawSearchListFocus();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Get the results as a Vector
	 * @param docPageNum the page to collect results for, or -1 for all results
	 *        whose annotation has not been generated
	 * @return
	 */
	public final Vector getFindResults(int docPageNum) {
		// Never returns null; it is empty when nothing matches or the document is not searchable.
		Vector filteredResult = new Vector();	
		try {
			if(isDocumentSearchable()) {
	        	int numResults = findResults.size();
	        	for(int i = 0; i < numResults; i++) {
	    			jiFindResultItem foundResult = findResults.elementAt(i);
	    			// -1 selects every result whose annotation has not been generated, whatever
	    			// its page.
	    			if(docPageNum == -1) {
	        			if(!foundResult.hasAnnotationBeenGenerated) {
	        				filteredResult.addElement(foundResult);
	        			}
	        		}
	        		else if(foundResult.page == docPageNum) {
	        			filteredResult.addElement(foundResult);
	        		}
	    		}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return filteredResult;
	}

    private final void clearDownFindResults() {
		try {
			findResults.removeAllElements();
			// The offset is reset together with the list. A stale offset larger than the new list
			// size would make updateFindResults skip every new result.
			lastFindResultsOffset = 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    private final List<Integer> getPagesWithAnnotations() {
		
		// Returns null rather than an empty list when no page is annotated. Pages are checked from
		// 1 to totalPages inclusive.
		List<Integer> annotatedPages = null;
		
		int totalPages = getNumPages(true);
		 
		jiAnnotations annotations = (jiAnnotations) getAnnotations();
		
		if(annotations != null && annotations.getCount() > 0) {
		
			for(int i = 1; i <= totalPages; i++) {
				if(annotations.getCount(i) > 0) {
					if(annotatedPages == null) {
						annotatedPages = new ArrayList<Integer>();
					}
					annotatedPages.add(i);
				}
			}
		}
		
		return annotatedPages;
	}

	
	
	/**
	 * Returns null rather than an empty list when no result page has a generated thumbnail.
	 */
	private final List<Integer> getGeneratedThumbsWithSearchResults() {
		
		List<Integer> pagesWithSearchHits = null;
		
		try {
            	
        	int numResults = findResults.size();
        	int lastPage = -1;
       		
        	for(int i = 0; i < numResults; i++) {
    			int foundPage = findResults.elementAt(i).page;
    			
    			if(document.isThumbnailGenerated(foundPage)) {
    				if(pagesWithSearchHits == null) {
    					pagesWithSearchHits = new ArrayList<Integer>();
    				}
    				// Duplicates are skipped by tracking the highest page seen, which assumes
    				// results arrive in ascending page order. Pages 2, 2, 5, 3 give [2, 5]; the
    				// later 3 is dropped.
    				if(foundPage > lastPage){
    					pagesWithSearchHits.add(foundPage);
    					lastPage = foundPage;
    				}
    			}
    		}
		}
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		
		return pagesWithSearchHits;
	}

	
	/**
	 * Cancels the current find
	 */
	public final void cancelFind() {
		
		cancelFindAction();
	}

    final void cancelFindAction() {
		jiSearchingCriteria searchingCriteria = null;
		if(currentFindData != null) {
			searchingCriteria = currentFindData.getCurrentSearchingCriteria();
		}
		// Cancelling from outside uses end status 3 and page -1.
		cancelFind(-1, searchingCriteria, 3); 
	}

    

	
    /**
     * Clears the document's search term and then passes on to removeFindResults.
     * @param keepVisibleHighlights
     * @param numResultsCallingListener
     */
    public final void clearFindResults(boolean keepVisibleHighlights, String numResultsCallingListener) {
   		clearFindResultsAction(keepVisibleHighlights, numResultsCallingListener);
    }

    public final void clearFindResultsAction(boolean keepVisibleHighlights, String numResultsCallingListener) {

		document.clearSearchTerm();
		removeFindResults(keepVisibleHighlights, numResultsCallingListener);
	}

    public final void removeFindResults(boolean keepVisibleHighlights, String numResultsCallingListener) {
    }

    public final void showFirstFindResult() {
    }

    public final void openAttachmentsMainDocument(final Object urlObject, final int transition) {
    	// Clears the attachment id before the root document is opened.
    	attachmentId = null;
    	document.openAttachmentRootDocument(urlObject, transition, this);
    }

    

    /**
     * Open the attachment from eg email.
     * @param urlObject
     * @param transition
     */
    public final void openAttachment(final Object urlObject, final int transition) {
    	 
    	String originalUrl = null;
		// A LocalDocumentSource supplies its original source, from which the attachment fragment
		// is read.
		if(urlObject instanceof LocalDocumentSource) {
	    	originalUrl = ((LocalDocumentSource)urlObject).getOriginalSource();
		}
		else if(urlObject != null){
			originalUrl = urlObject.toString();
		}
    	 
		attachmentId = jiURLFragmentUtil.getFragment(originalUrl, getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME));
		document.openAttachment(urlObject, transition, this);
    }

    final void prepareForAttachmentLoad() {
        
    	// The annotation in progress is ended before the annotations are cleared.
    	docAnnot.endAnnotation();
        
        //trash the annotations
        clearAnnotations();
        clearAnnotationRestore();
    }

    final void openAnnotations(final Object urlObject, int hashIdx, boolean replacing) {
    annotationPromptDone = false;

    boolean isFromFile = true;
    // Only String or URL sources are expected. A String source is always treated as coming from a
    // file.
    if(!(urlObject instanceof String)) {
    	isFromFile = jiUtil.isLocalURL((URL)urlObject);
    }

    // A non-local source with no annotations source configured loads nothing.
    if((annotationsSource == null) && !isFromFile){
    	return;
    }

    // Editing is switched off when replacing from a file or without attachment annotations.
    // Otherwise it needs both annotate permission and the ANNOTATE_EDIT setting. If neither
    // applies, the edit flag keeps its previous value.
    if(replacing && (isFromFile || !isAttachmentAnnots(isFromFile))){
    	document.setAnnotateEditAllowed(false);
    }
    else if (jiUtil2.isAnnotateAllowed(parentId)){
	    boolean allowEdit = isSet(jiDocumentConfig.ANNOTATE_EDIT);
	
	    allowEdit = !(isFromFile && replacing) && allowEdit;
	
	    document.setAnnotateEditAllowed(allowEdit);
    }

    try {
	    // Replacing from a file drops both the annotations source and the server handler.
	    if(isFromFile && replacing) {
	    	annotationsSource = null;
			serverAnnotationHandler = null;
	    
	    }//first we check if there's an attachment specification
	    else if(replacing && jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, jiDocumentConfig.AttachmentAnnotationsMode.SEPARATED)){
	    	updateAnnotationHandlingForAttachment(urlObject, annotationsSource);
	    }
	    else {
	    	// The attachment parameter is stripped so annotations are requested for the main
	    	// document.
	    	if(annotationsSource != null) {
		    	if(annotationsSource instanceof URL) {
		    		annotationsSource = new URL(jiURLParameterUtil.removeParameter(annotationsSource.toString(), getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME)));
		    	}
		    	else if(annotationsSource instanceof String) {
		    		annotationsSource = jiURLParameterUtil.removeParameter(annotationsSource.toString(), getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME));
		    	}
		    	
	    	}
	    	if(serverAnnotationHandler != null) {
				serverAnnotationHandler = new URL(jiURLParameterUtil.removeParameter(serverAnnotationHandler.toString(), getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME)));
			}
	    }
	    // Annotations are only loaded when a source exists, or on a first local load.
	    if((annotationsSource != null) || (!replacing && isFromFile)) {

	    	loadAnnotationsForDocumentAction(null, false, 1, true);
	    	if(!jiUtil2.isAnnotationStreamEnabled(parentId)){
	    		loadAnnotationsForDocument(urlObject, isFromFile, hashIdx, replacing);
	    	}
	    }
    }
    catch (Exception e) {
    	jiLogManager.handleException(parentId, e);
    }
    	
    }

    public final void showNextFindResult(boolean reverse, boolean advance) {
    	showNextFindResultAction(reverse, advance);
    }

    /**
     * Moves the find result selection forwards, or backwards if reverse, and shows it.
     * @param reverse step backwards through the results
     * @param advance move the selection on from the current result
     */
    public final void showNextFindResultAction(boolean reverse, boolean advance) {
    	try {
    		if(isDocumentSearchable()) {
    			int numResults = findResults.size();
    			if(numResults > 0) {
    				int viewMode = document.getViewMode();
    				//results are not stepped through in view modes 5 and 6
    				if(viewMode != 5 && viewMode != 6) {
    					if(!reverse) {
    						// The first call selects result 0 in either direction. Without
    						// advance, the current selection is re-shown after clamping.
    						if(findResultSelection < 0) {
    							findResultSelection = 0;
    						}
    						else {
    							if(advance) {
    								findResultSelection++;
    							}
    							// The selection is clamped rather than wrapped. With 3 results and
    							// the selection at 2, advancing stays at 2.
    							if(findResultSelection >= numResults) {
    								findResultSelection = numResults - 1;
    							}
    						}
    					}
    					else if(findResultSelection < 0) {
    						findResultSelection = 0;
    					}
    					else {
    						if(advance) {
    							findResultSelection--;
    						}
    						if(findResultSelection < 0) {
    							findResultSelection = 0;
    						}
    					}
    					if(findResultSelection >= 0) {
    						jiFindResultItem foundResult = findResults.elementAt(findResultSelection);
    						document.showNextFindResult(foundResult.page, findResultSelection, foundResult.id, advance);
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    /**
     * Selects and shows the find result with the given id.
     * @param resultId
     */
    public final void showFindResult(long resultId) {
    	try {
    		if(isDocumentSearchable()) {
    			int numResults = findResults.size();
    			// Negative ids are ignored. An id with no match leaves the selection unchanged.
    			if(numResults > 0 && resultId >= 0L) {
    				for(int i = 0; i < numResults; i++) {
    					jiFindResultItem foundResult = findResults.elementAt(i);
    					if(foundResult.id == resultId) {
    						findResultSelection = i;
    						document.showNextFindResult(foundResult.page, findResultSelection, foundResult.id, false);
    						return;
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    /**
     * reload Annotations for FindResults Selection .
     * 
     * @param curpage
     *            int
     */
    private final void reloadAnnotationsForFindResults(final int curpage) {
        try {
            document.reloadAnnotationsForFindResults(curpage);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void clearNextFindResult() {
        findResultSelection = -1;
    }

    /**
     * Set Find Results Selection.
     * 
     * @param selection
     *            - int
     */
    public final void setFindResultSelection(final int selection) {
        findResultSelection = selection;
    }

    /**
     * Get FindResultSelection.
     * 
     * @return findResultSelection - int
     */
    public final int getFindResultSelection() {
        return findResultSelection;
    }

    /**
     * Gets the jiFindResultItem at selected index.
     * 
     * @param resultIndex
     *            int.
     * 
     * @return jiFindResultItem jiFindResultItem
     */
    public final jiFindResultItem getFindResultItem(final int resultIndex) {
        try {
            // A negative index makes elementAt throw. That exception is logged and null is
            // returned, as for an index past the end or a document that cannot be searched.
            if (!this.isDocumentSearchable() || findResults.size() <= resultIndex) {
                return null;
            } else {
                return findResults.elementAt(resultIndex);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return null;
    }

    /**
     * Sets the rotation of the current page.
     * 
     * @param rotation
     *            The rotation.
     */
    public final void setRotation(final int rotation) {
        setDocRotation(rotation);
    }

    /**
     * Set rotations for pages. Before the document is loaded they are kept as default page rotations.
     * 
     * @param rotations
     *            int[]
     */
    public final void setRotationForPages(final int[] rotations) {
        // Until the document is loaded, the rotations are only stored in defaultPageRotations and
        // the handler is not called.
        if (!docLoaded) {
            defaultPageRotations = rotations;
        } else {
            setDocRotationForPage(rotations);
        }
    }

    /**
     * Sets the rotation of all (or the selected) pages.
     * 
     * @param rotation
     *            The rotation.
     */
    public final void setRotationAll(final int rotation) {
        setDocRotationAll(rotation);
    }

    /**
     * Sets the rotation of the current page.
     * 
     * @param rotation
     *            The rotation.
     */
    final void setDocRotation(final int rotation) {
        setRotationAction(rotation);
    }

    /**
     * Sets the rotation of all (or the selected) pages.
     * 
     * @param rotation
     *            The rotation.
     */
    final void setDocRotationAll(final int rotation) {
        setRotationAllAction(rotation);
    }

    /**
     * Sets the rotations of the pages.
     * 
     * @param rotations
     *            int[]
     */
    final void setDocRotationForPage(final int[] rotations) {
        setRotationForPageAction(rotations);
    }

    /**
     * Resets the default values and rotates the current page.
     * 
     * @param rotation
     *            int
     */
    private final void setRotationAction(final int rotation) {
        setDefaultValues();
        document.setRotation(rotation);
    }

    /**
     * Resets the default values and rotates all (or the selected) pages.
     * 
     * @param rotation
     *            int
     */
    private final void setRotationAllAction(final int rotation) {
        setDefaultValues();
        document.setRotationAll(rotation, getSelectedPages());
    }

    /**
     * Resets the default values and applies the given page rotations, if any.
     * 
     * @param rotations
     *            int[]
     */
    private final void setRotationForPageAction(final int[] rotations) {
        setDefaultValues();
        // An empty array still resets the default values but leaves every page rotation unchanged.
        if (rotations.length > 0) {
            document.setRotationForPages(rotations);
        }
    }

    public final Rectangle getImageDisplayArea() {
        if (document != null) {
            return document.getImageDisplayArea();
        }

        return null;
    }

    public final Rectangle getImageVisibleArea() {
        if (document != null) {
            return document.getImageVisibleArea();
        }

        return null;
    }

    public final int getRotationTransformation(final int outputFlip) {
        if (document != null) {
            return document.getRotationTransformation(outputFlip);
        }

        return 0;
    }

    public final int getFlipTransformation(final int pixelDepth) {
        if (document != null) {
            return document.getFlipTransformation(pixelDepth);
        }

        return 0;
    }

    @Override
    public final String getParentId() {
        return parentId;
    }

    /**
     * Returns the rotation of the current page in the document viewer. A rotation held in the view states is used
     * unless the view is 5 or 6 or the state rotation is -1.
     * 
     * @return int The rotation value.
     */
    @Override
    public final int getRotation() {
        // View-state rotation wins unless there are no states, the view is 5 or 6, or the stored
        // rotation is -1. The -1 is what getStates writes when setDefaults is true.
        if (states == null || states.view == THUMBS_ONLY || states.view == TWO_PAGE || states.rotation == -1) {
            return document.getRotation();
        } else {
            return states.rotation;
        }
    }

    @Override
    public final int getFullPageFullImageRotation() {
        if (states == null || states.view == THUMBS_ONLY || states.view == TWO_PAGE || states.rotation == -1) {
            return document.getFullPageFullImageRotation();
        } else {
            return states.rotation;
        }
    }

    @Override
    public final int getFullPageFullImageFlip() {
        // Same rule as getRotation, but the flip field decides whether the handler's value is
        // used.
        if (states == null || states.view == THUMBS_ONLY || states.view == TWO_PAGE || states.flip == -1) {
            return document.getFullPageFullImageFlip();
        } else {
            return states.flip;
        }
    }

    /**
     * Rotate all (or the selected) pages clockwise.
     */
    private final void rotateClockwiseAll() {
        document.rotateClockwiseAll(getSelectedPages());
    }

    /**
     * Rotate the document clockwise.
     */
    private final void rotateClockwise() {
        document.rotateClockwise();
    }

    /**
     * Rotate all (or the selected) pages by 180 degrees.
     */
    private final void rotate180All() {
        document.rotate180All(getSelectedPages());
    }

    /**
     * Rotate all (or the selected) pages anti-clockwise.
     */
    private final void rotateAnticlockwiseAll() {
        document.rotateAnticlockwiseAll(getSelectedPages());
    }

    /**
     * Rotate the document anti-clockwise.
     */
    private final void rotateAnticlockwise() {
        document.rotateAnticlockwise();
    }

    /**
     * Rotate the document anti-clockwise.
     */
    public final void rotateCounterclockwise() {
        rotateAnticlockwise();
    }

    /**
     * Rotate the document by 180 degrees.
     */
    public final void rotate180() {
        rotate180Action();
    }

    /**
     * Rotate the document by 180 degrees.
     */
    final void rotate180Action() {
        document.rotate180();
    }

    /**
     * Flip vertically all document pages.
     */
    public final void flipVerticallyAll() {
        document.setFlipVerticallyAll(getSelectedPages());
        setDefaultValues();
    }

    /**
     * Flip horizontally all document pages.
     */
    public final void flipHorizontallyAll() {
        document.setFlipHorizontallyAll(getSelectedPages());
        setDefaultValues();
    }

    /**
     * Invert all pages of the document.
     */
    public final void setInvertAll() {
        // While the flag is set, isInvert reports settingInvertValue, the value last passed to
        // setInvert or setDocInvert.
        settingInvert.set(true);
        document.setInvertAll(getSelectedPages());
        setDefaultValues();
        settingInvert.set(false);
    }

    /**
     * Get selected pages array, or null when no page is selected.
     * 
     * return boolean[] boolean[]
     */
    private final boolean[] getSelectedPages() {
        // Null means nothing is selected. The rotate, flip and invert calls then act on all pages
        // rather than on a selection.
        return numSelected > 0 ? selectedPages : null;
    }

    /**
     * Set the KeepAlive and KeepAliveTime.
     * 
     * @param keepalive
     *            String
     * @param keepAliveT
     *            int, in seconds
     */
    public final void setKeepAlive(final String keepalive, final int keepAliveT) {
        if (jiUtil.isEmpty(keepalive)) {
            stopKeepAlive();
        } else {
            keepAlive = keepalive;
            // Seconds are converted to milliseconds, so 30 becomes 30000. startKeepAlive refuses
            // anything under 1000 ms, which means any value below 1 second.
            keepAliveTime = keepAliveT * 1000;
            startKeepAlive();
        }
    }

    /**
     * Start the KeepAlive thread.
     */
    private final void startKeepAlive() {
        try {
            if (!jiUtil.isEmpty(this.keepAlive)) {
                if (this.keepAliveTime >= 1000) {
                    // Only one keep-alive thread is created. Later calls change keepAlive and
                    // keepAliveTime but start no second thread.
                    if (this.keepAliveThread == null) {
                        this.keepAliveThread = jiThreadFactory.createAndStart(this.parentId, new jiKeepAlive(), 1);
                    }
                } else {
                    jiLogManager.logText(this.parentId, this.docIsNewWindow + ": *** KeepAliveTime is "
                            + this.keepAliveTime + ", it must be more than 1000 milliseconds!");
                }
            } else {
                jiLogManager.logText(this.parentId, this.docIsNewWindow + ": *** KeepAlive paramater is empty");
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    /**
     * Stop the KeepAlive thread.
     */
    private final void stopKeepAlive() {
        try {
            // keepAlive is cleared before join. join blocks the caller until the keep-alive thread
            // has ended.
            this.keepAlive = null;
            if (this.keepAliveThread != null) {
                this.keepAliveThread.join();
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    /**
     * Check is help url defined.
     * 
     * @return helpurl != null boolean
     */
    public final boolean isHelpDefined() {
        return helpURL == null ? false : true;
    }

    /**
     * Clear the resource cache.
     * 
     * @param clearDir
     *            Whether the cache status should be shown after the clear takes place.
     */
    private final void clearResourceCache(final boolean clearDir) {
        jiMsg.releaseResources(this.parentId);
        jiUtil.clearDirectory(jiRepository.getRepDir(this.parentId), this.parentId, true);
        if (clearDir) {
            // The parameter only decides whether showACMStatus runs after the clear. The directory
            // is cleared either way.
            showACMStatus();
        }
    }

    /**
     * Clear the document cache.
     * 
     * @param clearDir
     *            Whether the cache status should be shown after the clear takes place.
     */
    private final void clearDocumentCache(final boolean clearDir) {
        jiUtil.clearDirectory(jiCacheFile.getCacheFile(this.parentId).getPath(), this.parentId);
        if (clearDir) {
            showACMStatus();
        }
    }

    /**
     * Shows the cache status; currently does nothing.
     */
    private final void showACMStatus() {

    }

    /**
     * Get size of dir.
     * 
     * @param sDir
     *            String
     * 
     * @return text String, empty on failure
     */
    private final String getDirSize(final String sDir) {
        String text = "";
        try {
            final String canonicalPath = jiFileUtils.getCanonicalPath(sDir);
            // The result has the form "(<dir>) :  <size>" followed by a newline. If the size
            // cannot be read, the result is the empty string.
            text = "(" + sDir + ") :" + "  "
                    + jiUtil.getValueAsText(jiBaseIOUtil.getDirectorySize(canonicalPath), this.parentId) + "\n";
        } catch (Exception e) {
            // size not available
        }
        return text;
    }

    /**
     * Show the helpUrl file into new browser.
     */
    public final void showHelp() {
        try {
            if (this.helpURL != null) {
                // helpTarget starts as "_blank". A null target selects the overload without a
                // target.
                if (this.helpTarget != null) {
                    jiUtil2
                            .browserShowDocument(this.helpURL, this.helpTarget, this, this, this.parentId,
                                    "DocShowHelp1");
                } else {
                    jiUtil2.browserShowDocument(this.helpURL, this, this, this.parentId, "DocShowHelp2");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get jiDocumentConfig.MULTI_PRINT_NUM.
     * 
     * @return int int
     */
    public final int getNumPrintPerPage() {
        return this.getInt(jiDocumentConfig.MULTI_PRINT_NUM);
    }

    /**
     * Get the boolean value representing whether the "Print the header information for only the first page in a
     * Multi print page job" value is enabled or not.
     * 
     * @return boolean true or false
     */
    public final boolean isPrintSingleHeader() {
        return this.isSet(jiDocumentConfig.MULTI_PRINT_SINGLEHEADER);
    }

    /**
     * Get jiDocumentConfig.MULTI_PRINT_GAP.
     * 
     * @return double double
     */
    public final double getPrintGap() {
        return this.getDouble(jiDocumentConfig.MULTI_PRINT_GAP);
    }

    /**
     * Set the retrieval text.
     * 
     * @param text
     *            String
     */
    public final void setRetrievalText(final String text) {
        jiUtil2.setRetrievalText(text);
    }

    /**
     * Get the retrieval text.
     * 
     * @param format
     *            String
     * 
     * @return txt String
     */
    public final String getRetrievalText(final String format) {
        return jiUtil2.getRetrievalText(format);
    }

    /**
     * Returns true if the printing of the current page or document has completed, otherwise returns false.
     * 
     * @return boolean Whether printing has been completed.
     */
    public final boolean isPrintComplete() {
        // Without a document handler, or when the handler throws before answering, printing counts
        // as complete.
        boolean printEnd = true;
        try {
            if (this.document != null) {
                printEnd = this.document.isPrintComplete();
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
        return printEnd;
    }

    /**
     * Print the current page in the document viewer.
     */
    public final void printPage() {
        this.startPrint();
        this.printDocPage();
    }

    /**
     * Call to print the current page.
     */
    final void printDocPage() {
        this.startPrint();
        // A closed document prints nothing.
        if (!this.closed) {
            this.printPageInThread();
        }
    }

    /**
     * Set printEnd false.
     */
    private final void startPrint() {
        try {
            if (this.document != null) {
                this.document.setPrintEnd(false);
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    /**
     * Print the current document in the document viewer.
     */
    public final void printDocument() {
        this.startPrint();
        this.printDocDocument();
    }

    /**
     * Call to print the currrent document.
     */
    final void printDocDocument() {
        this.startPrint();
        if (!this.closed) {
            // If whole-document printing is not allowed, the current page is printed instead. A
            // single-page document is printed as a page.
            if (this.isSet(jiDocumentConfig.PRINT_DOCUMENT_ALLOWED)) {
                if (this.isMultiPage()) {
                    this.printDocInThread();
                } else {
                    this.printPageInThread();
                }
            } else {
                printPage();
            }
        }
    }

    /**
     * Print the visible portion of the current page.
     */
    public final void printVisible() {
        this.startPrint();
        // Visible-area printing uses the same PRINT_VISIBLE_ALLOWED switch as transformed
        // printing. Either falls back to a plain page print when it is off.
        if (this.isSet(jiDocumentConfig.PRINT_VISIBLE_ALLOWED)) {
            this.printDocVisible();
        } else {
            printPage();
        }
    }

    /**
     * Print the transformed current page.
     */
    public final void printTransformed() {
        this.startPrint();
        if (this.isSet(jiDocumentConfig.PRINT_VISIBLE_ALLOWED)) {
            this.printDocTransformed();
        } else {
            printPage();
        }
    }

    /**
     * Call to print the visible portion of a page.
     */
    final void printDocVisible() {
        this.startPrint();

        if (!this.closed) {
            this.printVisibleInThread();
        }
    }

    /**
     * Call to print the transformed page.
     */
    final void printDocTransformed() {
        this.startPrint();

        if (!this.closed) {
            this.printTransformedInThread();
        }
    }

    /**
     * Print the set of selected pages.
     */
    public final void printSelected() {
        this.startPrint();

        if (this.isSet(jiDocumentConfig.PRINT_SELECTED_ALLOWED)) {
            // When selected printing is allowed but nothing is selected, nothing prints. The page
            // fallback is used only when selected printing is not allowed.
            if (this.numSelected > 0) {
                this.checkSelectedPagesArray();
                // The print job works from a snapshot of the selection, so changing the selection
                // while printing does not alter the pages being printed.
                this.numSelectedCopy = this.numSelected;
                this.selectedPagesCopy = new boolean[this.selectedPages.length];
                for (int i = 0; i < this.selectedPages.length; i++) {
                    this.selectedPagesCopy[i] = this.selectedPages[i];
                }
                this.printDocSelected();
            }
        } else {
            printPage();
        }
    }

    /**
     * Call to print the selected pages.
     */
    final void printDocSelected() {
        this.startPrint();

        // Uses the snapshot count rather than numSelected. Single-page documents never print
        // through this path.
        if (!this.closed && this.isMultiPage() && this.numSelectedCopy > 0) {
            this.printSelectedInThread();
        }
    }

    /**
     * Passes the print header settings to the document handler and resets the user action.
     */
    private final void initPrintHeader() {
        if (this.document != null) {
            // Set whether the print status should be displayed.
            this.document.setShowPrintStatus(this.showPrintStatus);

            // Print header
            this.document.setPrintHeader(this.getStr(jiDocumentConfig.PRINT_HEADER));

            this.document.setImageTooLargePrintHeader(this.getStr(jiDocumentConfig.IMAGE_TOO_LARGE_PRINT_HEADER));

            // allow print header
            this.document.setEnablePrintHeader(this.isSet(jiDocumentConfig.ALLOW_PRINT_HEADER));

            // The mono check is applied only when a user action preceded this print. The flag is
            // cleared below, so each user action covers one header setup.
            this.document.setCheckPrintMono(this.userAction);
        }

        // reset the user action
        this.userAction = false;
    }

    /**
     * Aborts the current printing operation.
     */
    public final void abortPrint() {
        if (!this.closed) {
            this.document.abortPrinting();
        }
    }

    /**
     * Gets the original pixel depth of the image being displayed.
     * 
     * @return int The pixel depth, 1 if unknown.
     */
    public final int getPixelDepth() {
        int pixelDepth = 1;
        if (this.document != null) {
            jiImageHeader header = this.document.getImageHeader();
            if (header != null) {
                // The original pixel depth from the header is used. With no document or header the
                // result stays 1.
                pixelDepth = header.orignalPixelDepth;
            }
        }
        return pixelDepth;
    }

    /**
     * get currentDocument, or the document being opened if none is current.
     * 
     * @return currentDoc Object
     */
    @Override
    public final Object getCurrentDoc() {
        Object currentDoc;
        try {
            currentDoc = this.document.getCurrentDoc();
            // While a document is being opened and none is current yet, the one being opened is
            // returned. Any exception gives null.
            if (currentDoc == null) {
                currentDoc = this.currentlyOpeningDoc;
            }
        } catch (Exception e) {
            currentDoc = null;
        }
        return currentDoc;
    }

    /**
     * Set whether images should be inverted.
     * 
     * @param invert
     *            Indicating whether the image should be inverted or not.
     */
    public final void setInvert(final boolean invert) {
        this.settingInvertValue = invert;
        this.settingInvert.set(true);
        setDocInvert(invert);
    }

    /**
     * Set whether images should be inverted.
     * 
     * @param invert
     *            Indicating whether the image should be inverted or not.
     */
    final void setDocInvert(final boolean invert) {
        this.settingInvertValue = invert;
        this.settingInvert.set(true);
        this.document.setInvert(invert);
        this.setDefaultValues();
        this.settingInvert.set(false);
    }

    /**
     * Indicates whether the current image is inverted.
     * 
     * @return boolean True if the current image is inverted, otherwise it returns false.
     */
    public final boolean isInvert() {
        // While an invert is being applied, this returns the requested value instead of asking the
        // handler or the view states. The flag is cleared once setDefaultValues has run.
        if (this.settingInvert.get()) {
            return this.settingInvertValue;
        }

        if (this.states != null) {
            // The invert held in the view states is ignored in views 5 and 6. A missing document
            // then counts as not inverted.
            return this.states.view == THUMBS_ONLY || this.states.view == TWO_PAGE ? this.document == null ? false : this.document
                    .isInvert() : this.states.invert;
        } else {
            return this.document == null ? false : this.document.isInvert();
        }
    }

    /**
     * Allows a user to begin zooming into an image using the mouse.
     */
    public final void zoomStart() {
        this.setDocAreaZoom(true);
    }

    /**
     * Ends the user defined zoom operation.
     */
    public final void zoomEnd() {
        this.setDocAreaZoom(false);
    }

    /**
     * Allows a user to begin or end zooming into an image using the mouse.
     * 
     * @param b
     *            A boolean value. If set to true this zoom option will be turned on. If set to false this zoom option
     *            will be turned off.
     */
    public final void setAreaZoom(final boolean b) {
        this.setDocAreaZoom(b);
    }

    /**
     * Toggle the area zoom.
     */
    public final void toggleZoomArea() {
        // Clears the clip copy area before zoom is flipped, so the toggle does not leave both
        // modes active.
        this.document.setClipCopyArea(false);
        this.setDocAreaZoom(!this.isAreaZoom());
    }

    /**
     * Allows a user to begin or end zooming into an image using the mouse.
     * 
     * @param b
     *            A boolean value. If set to true this zoom option will be turned on. If set to false this zoom option
     *            will be turned off.
     */
    final void setDocAreaZoom(final boolean b) {
        // Switching zoom on first ends any drag rectangle (a running drag ends as a user abort),
        // the magnifier and crop. Switching it off touches none of these. Because the calls below
        // pass false, setAreaCrop and setDocAreaZoom never call each other back in a loop.
        if (b) {
            this.setAreaRect(false, true);
        }
        if (b) {
            this.setDocMagnifierNoPrefs(false);
        }
        if (b) {
            this.setAreaCrop(false);
        }
        if (this.isAreaZoomEnabled()) {
            this.setAreaZoomDefault(b);
        }
    }

    /**
     * Allows a user to begin or end cropping the image using the mouse.
     * 
     * @param b
     *            A boolean value. If set to true this crop option will be turned on. If set to false crop option will be
     *            turned off.
     */
    public final void setAreaCrop(final boolean b) {
        // Switching crop on ends drag rectangle, magnifier and zoom, in the same way as
        // setDocAreaZoom. Switching it off leaves them alone.
        if (b) {
            this.setAreaRect(false, true);
        }
        if (b) {
            this.setDocMagnifierNoPrefs(false);
        }
        if (b) {
            this.setDocAreaZoom(false);
        }
        if (this.isAreaCropEnabled()) {
            this.setAreaCropDefault(b);
        }
    }

    /**
     * Calls appropriate functions to allow a user to drag a rectangle on the image using the mouse.
     * 
     * @param setClipCopy
     *            Whether to allow a user to drag a rectangle on the image.
     * 
     * @return boolean The result of the document handler's setAreaRect.
     */
    public final boolean setDragRectArea(final boolean setClipCopy) {
        return this.setDragRectAreaAction(setClipCopy);
    }

    /**
     * Calls appropriate functions to allow a user to drag a rectangle on the image using the mouse.
     * 
     * @param setClipCopy
     *            Whether to allow a user to drag a rectangle on the image.
     * 
     * @return boolean The result of the document handler's setAreaRect.
     */
    final boolean setDragRectAreaAction(final boolean setClipCopy) {
        // Turning the drag rectangle on ends magnifier, zoom and crop first. Turning it off only
        // clears the rectangle mode.
        if (setClipCopy) {
            this.setDocMagnifierNoPrefs(false);
        }
        if (setClipCopy) {
            this.setDocAreaZoom(false);
        }
        if (setClipCopy) {
            this.setAreaCrop(false);
        }
        return this.setAreaRect(setClipCopy, false);
    }

    /**
     * Ends the current rectangle mode that a user is in.
     * 
     * @param message
     *            The reason: "complete", "user abort" or "system abort".
     */
    public void endUserDragMode(final String message) {
        this.endUserDragModeAction(message);
    }

    /**
     * Ends the current rectangle mode that a user is in.
     * 
     * @param message
     *            The reason: "complete", "user abort" or "system abort".
     */
    final void endUserDragModeAction(final String message) {
        forceEndUserDragMode(message);

        // After the end type has been sent, rectangle mode is switched off. Passing false touches
        // no other mode.
        this.setDragRectAreaAction(false);
    }

    /**
     * Ends the current rectangular mode, mapping the reason to its end type (4 when unknown).
     * 
     * @param message
     *            String
     */
    private void forceEndUserDragMode(final String message) {
        // The reason is matched ignoring case: "complete" gives 1, "user abort" 2 and "system
        // abort" 3. Any other text, including null, gives 4.
        int typeOfAbort = jiImageHandler.DRAG_RECT_ERROR;

        if ("complete".equalsIgnoreCase(message)) {
            typeOfAbort = jiImageHandler.DRAG_RECT_COMPLETE;
        } else if ("user abort".equalsIgnoreCase(message)) {
            typeOfAbort = jiImageHandler.DRAG_RECT_USER_ABORT;
        } else if ("system abort".equalsIgnoreCase(message)) {
            typeOfAbort = jiImageHandler.DRAG_RECT_SYS_ABORT;
        }

        endAreaRectActionUser(typeOfAbort);
    }

    /**
     * Allows a user to begin or end cropping the image using the mouse. Area crop is temporarily enabled in the config
     * while it is switched on.
     * 
     * @param b
     *            A boolean value. If set to true this crop area option will be turned on. If set to false this crop
     *            option will be turned off.
     */
    public final void setAreaCropDefault(final boolean b) {
        // While this flag is false, isAreaCropEnabled reports true, so checks made during the
        // handler call accept the crop.
        this.checkAreaCrop = false;
        if (b == true) {
            // The config flag is forced on only for the handler call and is then set back to its
            // earlier value. Crop can therefore be started even when the config disables it,
            // without changing the config.
            final boolean wasEnabled = this.isSet(jiDocumentConfig.AREA_CROP_ENABLED);
            this.config.setBoolean(jiDocumentConfig.AREA_CROP_ENABLED, true);
            this.document.setAreaCrop(true);
            this.config.setBoolean(jiDocumentConfig.AREA_CROP_ENABLED, wasEnabled);
        } else {
            this.document.setAreaCrop(false);
        }
        this.checkAreaCrop = true;
    }

    /**
     * Allows a user to begin or end zooming into an image using the mouse. Area zoom is temporarily enabled in the
     * config while it is switched on.
     * 
     * @param b
     *            A boolean value. If set to true this zoom option will be turned on. If set to false this zoom option
     *            will be turned off.
     */
    public final void setAreaZoomDefault(final boolean b) {
        this.checkAreaZoom = false;
        if (b == true) {
            // The config flag is forced on only for the handler call and is then set back to its
            // earlier value. Zoom can therefore be started even when the config disables it.
            final boolean wasEnabled = this.isSet(jiDocumentConfig.AREA_ZOOM_ENABLED);
            this.config.setBoolean(jiDocumentConfig.AREA_ZOOM_ENABLED, true);
            this.document.setAreaZoom(true);
            this.config.setBoolean(jiDocumentConfig.AREA_ZOOM_ENABLED, wasEnabled);
        } else {
            this.document.setAreaZoom(false);
        }
        this.checkAreaZoom = true;
    }

    /**
     * Ends the current area rect action.
     * 
     * @param type
     *            int
     */
    public void endAreaRectActionUser(final int type) {
        this.document.endAreaRectActionUser(type);
    }

    /**
     * Set whether to allow a user to drag a rectange on the image.
     * 
     * @param set
     *            boolean
     * @param ifNeeded
     *            Whether a running drag should first be ended as a user abort.
     * 
     * @return boolean
     */
    private final boolean setAreaRect(final boolean set, final boolean ifNeeded) {
        // With ifNeeded, a drag already in progress is ended as a user abort (type 2) before the
        // new mode is set.
        if (ifNeeded && this.document.isAreaDragRect()) {
            forceEndUserDragMode("user abort");
        }
        return this.document.setAreaRect(set);
    }

    /**
     * Indicates if the mouse is currently being used to drag a rectangle on the image.
     * 
     * @return boolean If the mouse is currently being used to drag a rectangle on the image.
     */
    public final boolean isAreaDragRect() {
        return this.isAreaDragRectAction();
    }

    /**
     * Indicates if the mouse is currently being used to drag a rectangle on the image.
     * 
     * @return boolean If the mouse is currently being used to drag a rectangle on the image.
     */
    public final boolean isAreaDragRectAction() {
        return this.document.isAreaDragRect();
    }

    /**
     * Indicates whether area cropping is on for the document.
     * 
     * @return boolean If area cropping is on in the document.
     */
    public final boolean isAreaCrop() {
        return this.document.isAreaCrop();
    }

    /**
     * Undoes the last change in the document handler.
     */
    public final void undo() {
        this.document.undo();
    }

    /**
     * Indicates if the mouse is currently being used to zoom into the image.
     * 
     * @return boolean Whether the document is in zoom mode.
     */
    public final boolean isAreaZoomJS() {
        return this.isAreaZoom();
    }

    /**
     * Indicates if the mouse is currently being used to zoom into the image.
     * 
     * @return boolean Whether the document is in zoom mode.
     */
    public final boolean isAreaZoom() {
        return this.document.isAreaZoom();
    }

    /**
     * Sets whether or not area zoom functionality is enabled.
     * 
     * @param b
     *            Indicates whether area zoom is enabled.
     */
    public final void setAreaZoomEnabled(final boolean b) {
        // The zoom must be switched off before the config is written. setDocAreaZoom checks
        // isAreaZoomEnabled, which would already read false after the write and skip the handler.
        if (!b) {
            this.setDocAreaZoom(false);
        }
        this.config.setBoolean(jiDocumentConfig.AREA_ZOOM_ENABLED, b);
    }

    /**
     * Indicates whether area zoom function is enabled.
     * 
     * @return boolean Whether area zoom function is enabled or disabled.
     */
    public final boolean isAreaZoomEnabled() {
        // Reports true while checkAreaZoom is false, which happens only inside setAreaZoomDefault.
        // Otherwise a closed document reports false whatever the config says.
        return this.checkAreaZoom ? this.closed ? false : this.isSet(jiDocumentConfig.AREA_ZOOM_ENABLED) : true;
    }

    /**
     * Indicates whether area crop function is enabled.
     * 
     * @return boolean Whether area crop function is enabled or disabled.
     */
    public final boolean isAreaCropEnabled() {
        // Same rule as isAreaZoomEnabled, using checkAreaCrop and AREA_CROP_ENABLED.
        return this.checkAreaCrop ? this.closed ? false : this.isSet(jiDocumentConfig.AREA_CROP_ENABLED) : true;
    }

    /**
     * Gets the current view state.
     * 
     * @param zoom
     *            The percentage zoom.
     * @param setDefaults
     *            Whether rotation and flip are written as -1.
     * 
     * @return String The current view states separated by '#'.
     */
    public final String getStates(final double zoom, final boolean setDefaults) {
        // The view states are copied first, because they are cleared below and rebuilt from that
        // copy once the string is built.
        this.saveStates();

        // With states cleared here and in the handler, getRotation, getFlip and isInvert below
        // read the handler's real values rather than a rotation, flip or invert held in the view
        // states.
        this.states = null;
        this.document.setStates(null);
        int invert = 0;
        if (this.isInvert()) {
            invert = 1;
        }

        int rotation = this.getRotation();
        int flip = this.getFlip();

        if (setDefaults) {
            rotation = -1;
        }

        if (setDefaults) {
            flip = -1;
        }

        // Builds eleven '#'-separated fields: view, scale, flip, rotation, invert, zoom,
        // horizontal scroll, vertical scroll, brightness, contrast, luminance. Scale is always
        // written as 3 here. For example, with setDefaults true and the image inverted, the string
        // begins "<view>#3#-1#-1#1#".
        final String result = this.getView() + "#" + 3 + "#" + flip + "#" + rotation
            + "#" + invert + "#" + zoom + "#" + this.getHScrollAbs() + "#" + this.getVScrollAbs() + "#"
            + this.getBrightness() + "#" + this.getContrast() + "#" + this.getLuminance();

        // If no states were saved, states stays null from above and the handler keeps none;
        // otherwise both get the saved values back.
        this.restoreStates(false);
        if (this.states != null) {
            this.document.setStates(this.states);
        }

        return result;
    }

    /**
     * Gets the current view state.
     * 
     * @param zoom
     *            The percentage zoom.
     * @param hScroll
     *            The horizontal scroll.
     * @param vScroll
     *            The vertical scroll.
     * @param setDefaults
     *            Whether rotation and flip are written as -1.
     * 
     * @return String The current view states separated by '#'.
     */
    public final String getStates(final double zoom, final int hScroll, final int vScroll, final boolean setDefaults) {
        this.saveStates();

        this.states = null;
        this.document.setStates(null);
        int invert = 0;
        if (this.isInvert()) {
            invert = 1;
        }

        int rotation = this.getRotation();
        int flip = this.getFlip();

        if (setDefaults) {
            rotation = -1;
        }

        if (setDefaults) {
            flip = -1;
        }

        final String result = this.getView() + "#" + 3 + "#" + flip + "#" + rotation
            + "#" + invert + "#" + zoom + "#" + hScroll + "#" + vScroll + "#" + this.getBrightness() + "#"
            + this.getContrast() + "#" + this.getLuminance();

        // Marks that the last states string carried explicit scroll values. getStates() sets this
        // to false, and the zoom-only overload leaves it as it was.
        xyStates = true;
        this.restoreStates(false);
        if (this.states != null) {
            this.document.setStates(this.states);
        }

        return result;
    }

    /**
     * Saves the current view states.
     */
    public final void saveStates() {
        this.savedStates = null;
        if (this.states != null) {
            this.savedStates = new jiViewState(this.states);
        }
    }

    /**
     * Restores the view states that were previously saved.
     * 
     * @param forceDefaults
     *            Whether the states are cleared when none were saved.
     */
    public final void restoreStates(final boolean forceDefaults) {
        if (this.savedStates != null) {
            // A copy is made, so a later change to states does not alter savedStates, and the same
            // saved states can be restored again.
            this.states = new jiViewState(this.savedStates);
        } else if (forceDefaults) {
            this.states = null;
        }
    }

    /**
     * Gets the current view state.
     * 
     * @return String The current view state.
     */
    public final String getStates() {
        this.saveStates();

        this.states = null;
        this.document.setStates(null);
        int invert = 0;
        if (this.isInvert()) {
            invert = 1;
        }

        // Unlike the other overloads, this one writes the real scale, zoom and rotation and never
        // replaces flip or rotation with -1.
        final String result = this.getView() + "#" + this.getScale() + "#" + this.getFlip() + "#" + this.getRotation()
            + "#" + invert + "#" + this.getZoom() + "#" + this.getHScrollAbs() + "#" + this.getVScrollAbs() + "#"
            + this.getBrightness() + "#" + this.getContrast() + "#" + this.getLuminance();

        xyStates = false;
        this.restoreStates(false);
        if (this.states != null) {
            this.document.setStates(this.states);
        }

        return result;
    }

    /**
     * Sets the current view state.
     * 
     * @param states
     *            The states of the document.
     */
    public final void setStates(final String states) {
        this.setStates(states, false);
    }

    /**
     * Sets the current view state.
     * 
     * @param states
     *            The states of the document.
     * @param makeCurrentPageFirst
     *            Make the current page the first page.
     */
    public final void setStates(final String states, final boolean makeCurrentPageFirst) {
        this.setStatesAction(states, makeCurrentPageFirst);
    }

    /**
     * Decodes the given states and passes them to the document handler.
     * 
     * @param states
     *            The document states.
     * @param makeCurrentPageFirst
     *            Make current page the first page.
     */
    public final void setStatesAction(final String states, final boolean makeCurrentPageFirst) {
        try {
            // A null string leaves the current states untouched. If decoding throws, the exception
            // is logged and states keeps its previous value. With no document handler, the decoded
            // states are only stored here.
            if (states != null) {
                this.states = this.decodeStates(states);
                if (this.document != null) {
                    this.document.setStates(this.states, makeCurrentPageFirst);
                }
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

	// Parses a '#'-separated list of eleven view state values.
	public final jiViewState decodeStates(String statesString) {
		// States are reset first, so a null or malformed string returns null and drops earlier
		// states. An exception after the object is created returns it partly filled.
		this.states = null;
		try {
			if (statesString != null) {
				StringTokenizer tokenizer = new StringTokenizer(statesString, "#");
				// Exactly eleven non-empty fields are needed, in this order: view, scale, flip,
				// rotation, invert, zoom, xPercent, yPercent, brightness, contrast, luminance.
				// StringTokenizer skips empty fields, so "1##2" counts two tokens. A field that
				// fails to parse falls back to its default, for example scale 2 and zoom 1.0.
				if (tokenizer.countTokens() == 11) {
					this.states = new jiViewState();
					this.states.view = jiUtil.parseInt(tokenizer.nextToken(), 0);
					this.states.scale = jiUtil.parseInt(tokenizer.nextToken(), 2);
					this.states.flip = jiUtil.parseInt(tokenizer.nextToken(), 0);
					this.states.rotation = jiUtil.parseInt(tokenizer.nextToken(), 0);
					// Any nonzero number turns invert on. "1#2#0#0#5#1.5#10#20#0#0#0" gives invert
					// true and zoom 1.5.
					this.states.invert = jiUtil.parseInt(tokenizer.nextToken(), 0) != 0;
					this.states.zoom = jiUtil.parseDouble(tokenizer.nextToken(), 1.0);
					this.states.xPercent = jiUtil.parseDouble(tokenizer.nextToken(), 0.0);
					this.states.yPercent = jiUtil.parseDouble(tokenizer.nextToken(), 0.0);
					// The last three fields fall back to the default transformation's brightness,
					// contrast and luminance.
					jiTransformation defaultTransformation = getDefaultTransformation();
					this.states.brightness = jiUtil.parseInt(tokenizer.nextToken(),
							defaultTransformation.brightness);
					this.states.contrast = jiUtil.parseInt(tokenizer.nextToken(),
							defaultTransformation.contrast);
					this.states.luminance = jiUtil.parseInt(tokenizer.nextToken(),
							defaultTransformation.luminance);
				} else {
					jiLogManager.logText(this.parentId, this.docIsNewWindow
							+ ": Wrong format for states string (" + tokenizer.countTokens() + ")");
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
		return this.states;
	}

    public final void setStates(int view, int scale, int flip, int rotation,
			boolean invert, double zoom, int xPercent, int yPercent,
			int brightness, int contrast, int luminance) {
		try {
			this.states = new jiViewState();
			this.states.view = view;
			this.states.scale = scale;
			this.states.flip = flip;
			this.states.rotation = rotation;
			this.states.invert = invert;
			this.states.zoom = zoom;
			this.states.xPercent = xPercent;
			this.states.yPercent = yPercent;
			this.states.brightness = brightness;
			this.states.contrast = contrast;
			this.states.luminance = luminance;
			// The states are kept locally even when there is no handler to receive them.
			if (this.document != null) {
				this.document.setStates(this.states);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public final void setScale(int scale) {
		setScaleMode(scale);
	}

    final void setScaleMode(int scale) {
		setScaleAction(scale);
	}

    private final void setScaleAction(int scale) {
		this.document.setScale(scale);
	}

    public final int getScale() {
		// In views 5 and 6 the handler's scale wins even when states are stored.
		if ((this.states != null)
				&& ((this.states.view == THUMBS_ONLY) || (this.states.view == TWO_PAGE))) {
			return this.document.getScale();
		}
		return this.states != null ? this.states.scale : this.document.getScale();
	}

    public final void setMonoPrintWhite(boolean enabled) throws Exception {
		// This always throws, and the matching getter always reports false.
		throw new Exception("Method replaced by print accelerator in version 1.18");
	}

    public final boolean isMonoPrintWhite() {
		return false;
	}

    public final void setMonoPrintEngine(boolean enabled) throws Exception {
		throw new Exception("Method replaced by print accelerator in version 1.18");
	}

    public final boolean isMonoPrintEngine() {
		return false;
	}

    public final void setKeepPageAdjustments(boolean keep) {
		if (this.document != null) {
			this.document.setKeepPageAdjustments(keep);
		}
	}

    public final boolean isKeepPageAdjustments() {
		if (this.document != null) {
			return this.document.isKeepPageAdjustments();
		}
		return false;
	}

    public final void setKeepDocumentAdjustments(boolean keepDocumentAdjustments) {
		this.keepDocumentAdjustments = keepDocumentAdjustments;
	}

    public final boolean isKeepDocumentAdjustments() {
		return this.keepDocumentAdjustments;
	}

    public final void setPage(int page) throws Exception {
		// The render flags are reset only when the page actually changes. Asking for the current
		// page keeps them.
		if (page != getPage()) {
			this.pageLoaded = false;
			this.thumbRendered = false;
			this.pageRendered = false;
			this.pageNowDrawn = false;
		}
		setDocPage(page);
	}

    public final void moveToAnnotation(String annotation) {
		try {
			this.document.moveToAnnotation(annotation);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    final void setDocPage(int page) throws Exception {
		jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
		jiUtil.perfLog.timeSincelastMouseDownTime = 0L;
		jiUtil.perfLog.lastMouseUpTime = jiUtil.perfLog.lastMouseDownTime;
		jiUtil.perfLog.timeSincelastMouseUpTime = 0L;

		// This is set before the range check, so an out-of-range request still sets it.
		this.abortPageWait = true;
		int numPages = this.document.getNumPages(true, page);
		// Pages are 1-based, and the valid range is 1 to numPages inclusive. The count is asked
		// with the target page passed in.
		if ((page > 0) && (page <= numPages)) {
			setPageInThread(page, "setDocPage");
		} else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(this.parentId, "Trying to set page out of range "
					+ page + "/" + numPages);
		}
	}

    final void setDocPageSync(int page) throws Exception {
		jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
		jiUtil.perfLog.timeSincelastMouseDownTime = 0L;
		jiUtil.perfLog.lastMouseUpTime = System.currentTimeMillis();
		jiUtil.perfLog.timeSincelastMouseUpTime = 0L;

		this.abortPageWait = true;

		// Unlike setDocPage, this checks the range against getNumPages() and takes no page lock;
		// the page is set in the calling thread.
		if ((page <= 0) || (page > getNumPages())) {
			return;
		}

		if ((isDocumentOpen()) && (page != getPage())) {
			this.pageNowDrawn = false;

			// Waiting for the worker comes before the states are cleared and the page changes, so
			// a running worker job ends first.
			waitForWorker();

			clearStates();
			this.document.setStates(null);

			this.newPage.set(page);
			try {
				setPageAction(this.newPage.get(), true);
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		}
	}

    private final void waitForWorker() {
		try {
			// Returning at once on the worker thread itself matters: that thread would otherwise
			// spin on its own workerBusy flag forever. Other callers poll with no timeout until
			// the worker clears the flag.
			if ((this.workingThread != null)
					&& (Thread.currentThread().equals(this.workingThread))) {
				return;
			}
			if (jiLogManager.monitorWaitLoops) {
				jiLogManager.logText(this.parentId, this.docIsNewWindow
						+ ": waitForWorker1..");
			}
			while (this.workerBusy) {
				jiBaseUtil.sleep(10, 22, this.parentId);
			}

			if (jiLogManager.monitorWaitLoops) {
				jiLogManager.logText(this.parentId, this.docIsNewWindow
						+ ": waitForWorker4..");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final Object[] getPages() {
		return this.document.getPages();
	}

    public final Object[] getThumbnailPages() {
		return this.document.getThumbnailPages();
	}

    public final boolean isUsingCustomPages() {
		return this.document.isUsingCustomPages();
	}

    public final ClientInterfaceLayer getClientInterfaceLayer() {
		return this.clientInterface;
	}

    private final void setPageAction(int page, boolean withGenerate)
			throws Exception {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(this.parentId, "SetPageActionA: " + page);
		}

		int targetPage = page;

		int numPages = this.document.getNumPages(true, page);

		// The lower clamp runs first and the upper clamp last. With numPages 0, page 5 becomes 1
		// and then 0, so the target can end below 1.
		if (targetPage < 1) {
			targetPage = 1;
		}

		if (targetPage > numPages) {
			targetPage = numPages;
		}

		this.newPage.set(targetPage);

		if (isAutoPaging()) {
			waitForSettingPage();
		}
		try {
			if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
					&& (targetPage >= 0)) {
				jiLogManager.logText(this.parentId, "------------------Set page "
						+ targetPage + " withGen = " + withGenerate);
			}
			clearFinalAdjustments();
			// Recorded before the handler moves, so getLastPage reports the page being left.
			this.lastPage = getPage();
			if (this.prefetchProcess != null) {
				this.prefetchProcess.setLastPrefetchPage(this.lastPage);

				if (targetPage != this.lastPage) {
					abortPrefetch(targetPage);
				}
			}
			endControls();

			if (!withGenerate) {
				this.document.setGenerateEnabled(false);
			}
			this.abortPageWait = true;
			this.document.setPage(targetPage);

			evaluateVisibleAdjusters();

			if ((getView() == THUMBS_ONLY) || (getView() == TWO_PAGE)) {
				fireJSEvent(this, 9, "page", targetPage, numPages, 0, 0);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		} finally {
			// The page lock taken in setPageInThread is released here, once the handler has the
			// new page and before generation is turned back on. The caller's finally then finds
			// the lock no longer held. From setPageAndViewInThread and setDocPageSync the lock is
			// not held, so this does nothing.
			if (this.settingPageInThread.isHeldByCurrentThread()) {
				this.settingPageInThread.unlock();
			}
		}
		// This runs even when setting the page failed, because the catch above swallows the
		// exception. Generation is never left disabled.
		if (!withGenerate) {
			this.document.setGenerateEnabled(true);
		}

		if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				&& (targetPage >= 0)) {
			jiLogManager.logText(this.parentId, "------------------Set page "
					+ targetPage + " done");
		}
	}

    private final void abortPrefetch(int page) {
	}

    private final void abortAllPrefetching() {
		try {
			if (this.prefetchProcess != null) {
				this.prefetchProcess.abortAllPrefetching();
				this.prefetchProcess.clearPrefetchRecord();
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public final Object getBackgroundImage() {
		return this.backgroundImage;
	}

    public final Object[] getBackgroundImages() {
		return this.backgroundImages;
	}

    private final void performPrefetch(int page, boolean thumbnails) {
		try {
			// Nothing is fetched when both prefetch counts are 0, no document is open, or the page
			// is below 1. Only documents with more than one page are prefetched.
			if (((getInt(jiDocumentConfig.PREFETCH_PAGES) == 0)
					&& (getInt(jiDocumentConfig.PREFETCH_THUMBS) == 0))
					|| (!isDocumentOpen()) || (page <= 0)) {
				return;
			}
			if (getNumPages() > 1) {
				if (this.prefetchProcess == null) {
					// The prefetcher is created lazily on first use and reused afterwards.
					this.prefetchProcess = new jiPrefetch();
				}
				this.prefetchProcess.performPrefetch(page, thumbnails, this,
						this.parentId, getInt(jiDocumentConfig.PREFETCH_PAGES),
						getInt(jiDocumentConfig.PREFETCH_THUMBS),
						getInt(jiDocumentConfig.PREFETCH_SETTLE_TIME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final URL getServerSearchURL(jiSearchingCriteria criteria,
			boolean flag) {
		return this.document.getServerSearchURL(criteria, flag);
	}

    public final Object getCustomPage(int page, boolean flag) {
		return this.document.getCustomPage(page, flag);
	}

    public final boolean isPrefetchSuitable() {
		boolean suitable = true;
		if (!isDocumentOpen()) {
			suitable = false;
		}
		if (this.openingDoc) {
			suitable = false;
		}
		if (this.closing) {
			suitable = false;
		}
		// closed starts true, so prefetching is unsuitable until a document has been opened.
		if (this.closed) {
			suitable = false;
		}
		return suitable;
	}

    protected void clearStates() {
		try {
			this.states = null;
			this.document.clearAnnotationLabel();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public boolean isPageNowDrawn() {
		return this.pageNowDrawn;
	}

    private void setPageInThread(final int page, final String caller) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(this.parentId, "setPageInThreadA: " + page + ", "
					+ caller);
		}
		// Despite the name, the page is set on the calling thread. Nothing happens when no
		// document is open or the page is already current.
		if ((!isDocumentOpen()) || (page == getPage())) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
				if (page == getPage())
					jiLogManager.logText(this.parentId, "setPage:  Already on page: "
							+ page);
				else {
					jiLogManager.logText(this.parentId, "setPage: Document not open");
				}
			}

			return;
		}
		this.pageNowDrawn = false;

		waitForWorker();

		clearStates();
		this.document.setStates(null);

		// The lock is taken only after the worker wait and the state reset. setPageAction normally
		// releases it early, so the finally here usually finds it free.
		this.settingPageInThread.lock();
		try {
			setPageAction(page, true);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		} finally {
			if (this.settingPageInThread.isHeldByCurrentThread())
				this.settingPageInThread.unlock();
		}
	}

    private void setPageAndViewInThread(int page, int newView) {
		if ((!isDocumentOpen())
				|| ((page == getPage()) && (newView == getView()))) {
			return;
		}
		waitForWorker();

		this.newPage.set(page);
		this.newView = newView;
		try {
			// Generation stays off while the page is set; setPageAction turns it back on before
			// the new view mode is applied.
			setPageAction(this.newPage.get(), false);
			setViewMode(this.newView);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private void releaseUtilRecources(String id) {
		if (jiLogManager.showClose) {
			jiLogManager.logText(this.parentId,
					"Release util resources in separate thread");
		}
		try {
			jiUtil.releaseResources(id);
		} catch (Exception e) {
		}
	}

    private void setDrawEnabled(boolean enabled) {
		try {
			this.document.setDrawEnabled(enabled);
			this.document.setGenerateEnabled(enabled);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private void saveDocument(boolean flag) throws Exception {
		saveAction(this.saveFilename, this.saveFilenameFormat, flag);
	}

    private void printPageInThread() {
		waitForWorker();

		// The page number is captured before the worker starts, so the page current at request
		// time is printed.
		this.printPageNum = getPage();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(jiWorkerThread.PRINT_PAGE_ACTION));
	}

    private void printSelectedInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(jiWorkerThread.PRINT_SELECTED_ACTION));
	}

    private void printDocInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(jiWorkerThread.PRINT_DOC_ACTION));
	}

    private void printVisibleInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(jiWorkerThread.PRINT_VISIBLE_ACTION));
	}

    private void printTransformedInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(jiWorkerThread.PRINT_TRANSFORMED_ACTION));
	}

    private void setFlipInThread(int flip) {
		try {
			setFlipAction(flip);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private void setFlipRelativeInThread(int flip) {
		try {
			setFlipRelativeAction(flip);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private void setViewInThread(int newView) {
		// The view is set at once when the class is not started, a command is running, no document
		// is open, or it is closing. Otherwise it runs on a new worker thread.
		if ((!this.started) || (this.processingCommand) || (!isDocumentOpen())
				|| (this.closingAction)) {
			try {
				setViewModeAction(newView);
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		} else {
			waitForWorker();
			// newView must be stored before the worker starts, because the worker reads the field.
			this.newView = newView;
			this.workingThread = jiThreadFactory.createAndStart(this.parentId,
					new jiWorkerThread(jiWorkerThread.VIEW_MODE_ACTION));
		}
	}

    private void setEnhanceStateAndModeInThread(int mode, boolean state) {
		try {
			setEnhanceStateAndModeAction(state, mode);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private void generateInThread() {
		try {
			this.document.generate();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private void waitForPrevThread() {
		try {
			// The loop takes at most five sleeps (50 down to 0 in steps of 10) and stops early
			// once appletClosing clears.
			int remaining = 50;
			while ((remaining > 0) && (this.appletClosing)) {
				jiBaseUtil.sleep(0, 26, this.parentId);

				remaining -= 10;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    private final boolean saveFocusButton() {
		boolean saved = true;
		try {
			jiUtil2.saveFocus(this.parentId, this);
		} catch (Exception e) {
			// false tells the caller that saving the focus threw.
			saved = false;
		}
		return saved;
	}

    public void print(Graphics graphics) {
		try {
			if (this.document != null) {
				initPrintHeader();
				this.document.print(graphics);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final void disableApplet() {
		try {
			// The button block is set before the handler is disabled.
			this.blockButtonAccess = true;
			this.document.setEnabled(false, true);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public final void reEnableApplet() {
		try {
			this.blockButtonAccess = false;
			// Annotation buttons are enabled before the handler itself.
			enableAnnotationButtons(true);

			this.document.setEnabled(true);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public String getPageURL0Based(int pageIndex) {
		try {
			return this.document.getPageURL0Based(pageIndex);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
		// The index is 0-based; "Unknown" is returned when the lookup throws.
		return "Unknown";
	}

    public String getAttachmentId() {
		return this.attachmentId;
	}

    public final int getLastPage() {
		return this.lastPage;
	}

    public final int getPage() {
		return this.document.getPage();
	}

    public final int getNumPages() {
		if (this.document != null) {
			return this.document.getNumPages(false);
		}
		// -1 means there is no handler; it is not a page count.
		return -1;
	}

    public final int getNumPages(boolean flag) {
		if (this.document != null) {
			return this.document.getNumPages(flag);
		}
		return -1;
	}

    public final int getNumPages(int page) {
		return this.document.getNumPages(true, page);
	}

    public final int getImageWidth() {
		return this.document.getImageWidth();
	}

    public final int getImageHeight() {
		return this.document.getImageHeight();
	}

    public final Rectangle getDisplayBounds() {
		return this.document.getDisplayBounds();
	}

    public final int getFillOrder() {
		try {
			jiImageHeader imageHeader = this.document.getImageHeader();
			if (imageHeader == null) {
				return 0;
			}
			// A missing header or any exception gives 0.
			return imageHeader.fillOrder;
		} catch (Exception e) {
		}
		return 0;
	}

    public final int getXResolution() {
		try {
			jiImageHeader imageHeader = this.document.getImageHeader();
			if (imageHeader == null) {
				return 0;
			}
			// The resolution is truncated to an int, and 0 means unknown.
			return (int) imageHeader.getXResolution();
		} catch (Exception e) {
		}
		return 0;
	}

    public final int getYResolution() {
		try {
			jiImageHeader imageHeader = this.document.getImageHeader();
			if (imageHeader == null) {
				return 0;
			}
			return (int) imageHeader.getYResolution();
		} catch (Exception e) {
		}
		return 0;
	}

    public final boolean isText() {
		if (this.document != null) {
			return this.document.isText();
		}
		return false;
	}

    public final boolean isTextLimited() {
		if (this.document != null) {
			return this.document.isTextLimited();
		}
		return false;
	}

    public final String getFormat() {
		return this.document.getFormat();
	}

    private boolean isAnnEditEnabled() {
		int viewAllowed = 0;
		int notFolded = 0;
		// Editing requires an open document, no timeout, a view other than 5 or 6, unfolded
		// annotations, annotate permission and a loaded image.
		if ((this.document != null) && (isDocumentOpen()) && (!this.timedOut)) {
			int viewMode = this.document.getViewMode();
			if ((viewMode != 5) && (viewMode != 6)) {
				viewAllowed = 1;

				notFolded = isAnnotsFolded() ? 0 : 1;
			}
		}
		return (viewAllowed != 0) && (notFolded != 0) && (isAnnotateAllowed()) && (isImageLoaded());
	}

    public void setPrintingStickyNoteText(boolean printText) {
		try {
			boolean value = printText;
			// A stored preference overrides the argument, which serves only as its default.
			if (getPrefs() != null) {
				value = getPrefs().getValueBoolean("printStickyNotesText",
						printText);
			}
			if (this.document != null) {
				this.document.setPrintingStickyNoteText(value);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public void setPrintStickyMenus(boolean printStickyMenusAllowed) {
		this.printStickyMenusAllowed = printStickyMenusAllowed;
	}

    public void setPrintStickyNotes(boolean printNotes) {
		try {
			boolean value = printNotes;
			// Here too the stored preference, when present, wins over the argument.
			if (getPrefs() != null) {
				value = getPrefs().getValueBoolean("printStickyNotes",
						printNotes);
			}
			if (this.document != null) {
				this.document.setPrintingStickyNote(value);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

    public boolean getPrintingStickyNotes() {
		// This reports true when there is no handler.
		boolean printing = true;
		if (this.document != null) {
			printing = this.document.getPrintingStickyNotes();
		}
		return printing;
	}

    private final void releaseToolbars() {
		try {
			if (jiLogManager.showClose) {
				jiLogManager.logText(this.parentId, this.docIsNewWindow
						+ ": RelTool1");
			}
			releaseControls();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
		// This is set even when releasing the controls fails.
		this.newFnModeButton = true;
	}

    /**
     * The flag is set before endControls runs, so a failing endControls is logged and not
     * attempted again.
     */
    public final void releaseControls() {
        if (!controlsReleased) {
            try {
                controlsReleased = true;
                endControls();
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
            }
        }
    }

    public boolean isOriginalHeader(jiImageHeader header) {
        return document.isOriginalHeader(header);
    }

    public boolean isTestOpen()
    {
        return testOpen;
    }

    private final void initRetrievalTextTime()
    {
        retrievalTextCount = 10;
    }

    private final void createAdjustTool(String parentId) {

    }

    /**
     * Acts only when the tool is hidden. The tool keeps its current size and is placed 10 pixels
     * right of and below the mouse point. For example, a mouse at (200, 150) puts the tool at
     * (210, 160).
     */
    final private void showAdjustTool(Point mouseLocation) {
        try {
            if (!adjustToolsVisible) {
                clearFinalAdjustments();
                evaluateVisibleAdjusters();
                Dimension adjustToolSize = adjustTool.getSize();
                Point location = getLocationOnScreen();
                // Replaces the screen location read on the previous line, so only the mouse
                // position decides placement.
                location = new Point(mouseLocation.x + 10, mouseLocation.y + 10);
                int x = location.x;
                int y = location.y;
                int w = adjustToolSize.width;
                int h = adjustToolSize.height;
                jiUtil2.setControlBounds(adjustTool, x, y, w, h);
                adjustTool.setVisible(true);
                adjustToolsVisible = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * endControls runs before the tool is hidden, so showControlValues is not blocked the next
     * time it is called.
     */
    final private void hideAdjustTool() {
        try {
            if (adjustToolsVisible && adjustTool != null) {
                endControls();
                adjustTool.setVisible(false);
                adjustToolsVisible = false;
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    public final void setAdjustVisible(boolean bState) {
        adjustVisible = bState;
    }

    /**
     * True only when adjustment is available and requested. While a document is open and the tool
     * exists, the tool must also report its controls as visible. If that check throws, the
     * requested state is used.
     */
    public final boolean isAdjustVisible() {
        boolean bState = adjustVisible;
        try {
            if (adjustTool != null && isDocOpened()) {
                boolean onDisplay = adjustTool.isVisibleControls();
                if (!onDisplay) {
                    bState = false;
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        return adjustAvailable && bState;
    }

    /**
     * Does nothing while a controls thread reference is held. controlsThreadEnabled stays false
     * during the update and is restored in the finally block, even on an exception.
     */
    final void showControlValues() {
        if (controlsThread != null) {
            return;
        }
        try {
            controlsThreadEnabled = false;
            if (adjustTool != null) {
                int brightness = getBrightness();
                int contrast = getContrast();
                int luminance = getLuminance();
                // A pending final value of 0 or more overrides the document value. -1 means none
                // is pending.
                if (finalBrightness >= 0) {
                    brightness = finalBrightness;
                }
                if (finalContrast >= 0) {
                    contrast = finalContrast;
                }
                if (finalLuminance >= 0) {
                    luminance = finalLuminance;
                }
                adjustTool.setBrightness(brightness);
                adjustTool.setContrast(contrast);
                adjustTool.setLuminance(luminance);
                // Pending final values are cleared once shown, so each one is applied to the tool
                // only once.
                clearFinalAdjustments();
                if (adjustTool != null) {
                    adjustTool.setButtonsEnabled(true);
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        } finally {
            controlsThreadEnabled = true;
        }
    }

    /**
     * Only the controls enabled for the current pixel depth are compared with the document values.
     * If all three differ, one combined call applies them. Otherwise only the first changed value
     * in the order brightness, contrast, luminance is sent. For example, if brightness and
     * contrast both changed, only setBrightness is called.
     */
    private final void checkControlValues() {
        try {
            int brightness = getBrightness();
            int contrast = getContrast();
            int luminance = getLuminance();

            controlsThreadEnabled = false;

            boolean b_Brightness = false;
            boolean b_Contrast = false;
            boolean b_Luminance = false;

            jiAdjustControlsVisible adjustControls = getAdjustControlsVisible(getPixelDepth());

            if (adjustTool != null && adjustControls.brightness) {
                int adjBrightness = adjustTool.getBrightness();
                if (adjBrightness != brightness) {
                    b_Brightness = true;
                    brightness = adjBrightness;
                }
            }
            if (adjustTool != null && adjustControls.contrast) {
                int adjContrast = adjustTool.getContrast();
                if (adjContrast != contrast) {
                    b_Contrast = true;
                    contrast = adjContrast;
                }
            }

            if (adjustTool != null && adjustControls.luminance) {
                int adjLuminance = adjustTool.getLuminance();
                if (adjLuminance != luminance) {
                    b_Luminance = true;
                    luminance = adjLuminance;
                }
            }

            // Values that did not change still hold the document's current values, so the combined
            // call is given a full set.
            if (b_Brightness && b_Contrast && b_Luminance) {
                document.setImageParameters(brightness, contrast, luminance);
            } else if (b_Brightness) {
                document.setBrightness(brightness);
            } else if (b_Contrast) {
                document.setContrast(contrast);
            } else if (b_Luminance) {
                document.setLuminance(luminance);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        } finally {
            controlsThreadEnabled = true;
        }
    }

    /**
     * Only drops the reference, which lets showControlValues run again.
     */
    private final void endControls() {
        if (controlsThread != null) {
            controlsThread = null;
        }
    }

    /**
     * The updatingImageParams guard stops a nested call, made while the parameters are being
     * applied, from starting a second update. Returns false when an update is already running,
     * when nothing differs, or when an exception occurs.
     */
    private final boolean updateImageParameters() {
        boolean ok = false;
        if (updatingImageParams) {
            return ok;
        }
        try {
            updatingImageParams = true;
            int brightness = adjustTool.getBrightness();
            int contrast = adjustTool.getContrast();
            int luminance = adjustTool.getLuminance();
            if (brightness != getBrightness()
                    || contrast != getContrast()
                    || luminance != getLuminance()) {
                ok = setImageParameters(brightness, contrast, luminance, false);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        } finally {
            updatingImageParams = false;
        }
        return ok;
    }

    /**
     * Runs at most once per instance, since releasedRes is set before any work and never cleared.
     * A release that throws part way is not retried, and released stays false. The releasing and
     * released flags also keep a call made during an ongoing release from repeating the steps.
     */
    @Override
    public void releaseResources() {
        if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel1");
        if (releasedRes) {
            return;
        }
        releasedRes = true;
        if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel2");
        if (!releasing && !released) {
            try {
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel3");
                releasing = true;
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel4");
                stopTimeout();
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel5");
                try {
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel9");
                    setDocMagnifierNoPrefs(false);
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel11");
                releaseControls();
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel13");
                jiUtil.unregisterAllInterest(this);
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel14");
                if (adjustTool != null) {
                    remove(adjustTool);
                    if (controlsAdjustment != null) {
                        adjustTool.removeAdjustmentListener(controlsAdjustment);
                    }
                    adjustTool.releaseResources();
                    adjustTool = null;
                }
                if (renderedImage != null) {
                    renderedImage.flush();
                    renderedImage = null;
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel17");
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel18");
                if (retrievalTextFrame != null) {
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel18A");
                    removeRetrievalTextFrame();
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel18B");
                    retrievalTextFrame.releaseResources();
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel18C");
                    retrievalTextFrame = null;
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel20");
                jiUtil.unregisterKeyLister(this);
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel21");
                try {
                    if (keyListenersJava != null) {
                        // Removes from the front until empty. An exception here is logged and does
                        // not stop the rest of the release.
                        while (keyListenersJava.size() > 0) {
                            keyListenersJava.remove(0);
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel23");
                // The shared focus bar is cleared only for a document that is not in its own
                // window.
                if (!docIsNewWindow) {
                    jiUtil2.setFocusBar(null);
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel24");
                // Listeners are removed from the handler before it is released, so it cannot call
                // back into this panel while it tears down.
                if (document != null) {
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel24a");
                    document.removejiPageListener(this);
                    document.removejiDisplayListener(this);
                    document.removejiClipListener(this);
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel24b");
                    document.removeJSListenerImage(this);
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel24c");
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel24c");
                    document.releaseResources();
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel24D");
                if (annotationDefaultLineColors != null) {
                    annotationDefaultLineColors.clear();
                    annotationDefaultLineColors = null;
                }
                if (annotationDefaultFillColors != null) {
                    annotationDefaultFillColors.clear();
                    annotationDefaultFillColors = null;
                }

                // Entries are nulled before the array is dropped.
                if (adjustControlsVisible != null) {
                    for (int i = 0; i < adjustControlsVisible.length; i++) {
                        if (adjustControlsVisible[i] != null) {
                            adjustControlsVisible[i] = null;
                        }
                    }
                    adjustControlsVisible = null;
                }

                releaseToolbars();
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel25");
                jiUtil2.removeJSListenerFromFocusManager(parentId, this);
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel26");
                jiUtil.removeAll(this, parentId);
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel28");
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel29");
                releaseToolItemConfig();
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel32");
                if (jsListeners != null) {
                    jsListeners.clear();
                }
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel33");
                appletContext = null;
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel34");
                // Message resources are released only for a document that is not in a new window.
                // The preferences themselves are released in both cases.
                if (getPrefs() != null) {
                    if (!isNewWindow()) {
                        getPrefs().releaseMessageResources();
                    }
                    getPrefs().releaseResources();
                }
                // The listener is removed before each dispatcher is released. Both references are
                // then nulled so a later call cannot reach a released dispatcher.
                if (eventDispatcher != null) {
                    eventDispatcher.removeDispatchListener(this);
                    eventDispatcher.releaseResources();
                    eventDispatcher = null;
                }
                if (delayedEventDispatcher != null) {
                    delayedEventDispatcher.removeDispatchListener(this);
                    delayedEventDispatcher.releaseResources();
                    delayedEventDispatcher = null;
                }
                resetHideAnnotationContextButtons();
                hiddenAnnotationContextButtons = null;
                defaultPageRotations = null;
                if (docAnnot != null) {
                    docAnnot.releaseResources();
                }
                docAnnot = null;
                jiUtil2.removeAllFocus(parentId, this);
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel35");
                jiDispatcher.shutDownDispatchers(parentId);
                defaultTransformations = null;

                if (semiTransparentFilter != null) {
                    semiTransparentFilter.releaseResources();
                }
                semiTransparentFilter = null;
                // The superclass is released only after every field this class owns has been
                // handled. Reaching the next lines without an exception is the only way released
                // becomes true.
                super.releaseResources();
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel36");
                lic = null;
                released = true;
            } catch (Exception ex) {
                if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel37");
                jiLogManager.handleException(parentId, ex);
            } finally {
                // Runs even when an earlier step throws, so the cache and repository entries for
                // parentId are always dropped and the parent mapping is cleared. The second
                // finally clears the parent even if those releases fail.
                try {
                    jiCacheFile.releaseResources(parentId);
                    jiRepository.releaseResources(parentId);
                    if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel38");
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                } finally {
                    jiUtil.setParent(null, parentId);
                }
                releasing = false;
            }
        }
        if (jiLogManager.showClose) jiLogManager.logText(parentId, docIsNewWindow + ": Rel39");
    }

    @Override
    public void setProgressPercent(int percent) {
        // Progress updates are ignored while no retrieval text frame exists.
        if (retrievalTextFrame != null) {
            retrievalTextFrame.setPercent(percent);
        }
    }

    @Override
    public void setProgressText(String progressText) {
        if (retrievalTextFrame != null) {
            retrievalTextFrame.setText(progressText, getGraphics());
        }
    }

    /**
     * A full clean-up runs on the calling thread. A partial one waits for any current worker
     * before starting a new one, so two workers never run at the same time.
     */
    @Override
    public void cleanUp(boolean cleanUpAll) {
        if (cleanUpAll) {
            cleanUpAction();
        } else {
            // run the clean up on a worker thread
            waitForWorker();
            workingThread = jiThreadFactory.createAndStart(
                    parentId,
                    new jiWorkerThread(jiWorkerThread.CLEAN_UP));
        }
    }

    private void cleanUpAction() {
    }

    jiImageHeader getImageHeader() {
        return document.getImageHeader();
    }

    /**
     * Returns null when the handler has no image header.
     */
    public jiImageHeaderInterface.ImageType getImageType() {
        jiImageHeader imageHeader = document.getImageHeader();
        if (imageHeader != null) {
            return imageHeader.getImageType();
        }
        return null;
    }

    /**
     * The observer is not used. The header is always requested with the flag set to true.
     */
    @Override
    public jiImageHeaderInterface getImageHeader(int page, jiDocumentObserver observer) {
        return getImageHeader(page, true);
    }

    public jiImageHeaderInterfaceExt getImageHeader(int page, boolean z) {
        return document.getImageHeader(page, z);
    }

    /**
     * Returns null when there is no document handler.
     */
    public final String getSaveError() {
        if (document != null) {
            return document.getSaveError();
        }
        return null;
    }

    public final long getRenderedImageChecksum() {
        return getRenderedImageChecksumAction();
    }

    public final long getRenderedImageChecksumAction() {
        return document.getLastRenderedImageChecksum();
    }

    /**
     * Loads annotations from a byte array, a file name or a URL.
     */
    private boolean parseAnnotationFile(
            Object annotation,
            int annotRead,
            int includes_) throws Exception {
        boolean result = false;
        try {
            // A string that looks like a URL is turned into a URL first, so it takes the URL
            // branch below, not the local file branch.
            if (annotation instanceof String && jiUtil.isURL((String) annotation)) {
                annotation = new URL((String) annotation);
            }
            if (annotation instanceof byte[]) {
                result = parseAnnotationFile((byte[]) annotation, annotRead == 1, annotRead == 2, includes_, false);
            } else if (annotation instanceof String) {
                FileLocalDocumentSource source = new FileLocalDocumentSource((String) annotation);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, docIsNewWindow + ": Loading annotations file :  " + source);
                }
                result = parseAnnotationFileAction(source, annotRead == 1, annotRead == 2, false);
            } else if (annotation instanceof URL) {
                // For URLs, an annotRead of 0 also sets the last flag.
                result = parseAnnotationFile((URL) annotation, annotRead == 1, annotRead == 2, includes_, annotRead == 0);
            }
        } catch (jiAnnotationException e) {
            if (!suppressAnnotationErrorMessage()) {
                throw e;
            }
        } catch (FileNotFoundException e) {
            if (!suppressAnnotationErrorMessage()) {
                throw e;
            }
        }
        // A failed load reports success when error messages are suppressed, so the caller goes on
        // without annotations.
        if (!result) {
            result = suppressAnnotationErrorMessage();
        }
        return result;
    }

    public final String getSaveURL() {
        return saveURL;
    }

    public final int getSaveURLType() {
        return saveURLType;
    }

    /**
     * All three save settings are set together, so they always describe the same target.
     */
    public final void setSaveURL(String saveURL, int saveURLType, boolean saveButtonUsesURL) {
        this.saveURL = saveURL;
        this.saveURLType = saveURLType;
        this.saveButtonUsesURL = saveButtonUsesURL;
    }

    /**
     * The parameter named config hides the field, so each of these setters and getters must reach
     * the stored configuration through this.config.
     */
    public final void setDouble(jiAbstractConfig.DoubleConfig config, double value) {
        this.config.setDouble(config, value);
    }

    public final Color getColor(jiAbstractConfig.ColorConfig config) {
        return this.config.getColor(config);
    }

    public final void init(jiAbstractConfig.BooleanConfig config, boolean value) {
        this.config.setBoolean(config, value);
    }

    public final boolean isSet(jiAbstractConfig.BooleanConfig config) {
        return this.config.isSet(config);
    }

    public final boolean isSet(jiAbstractConfig.ClosedStringListConfig config, int value) {
        return this.config.isSet(config, value);
    }

    public final void setStr(jiAbstractConfig.StringConfig config, String value) {
        this.config.setStr(config, value);
    }

    public final String getStr(jiAbstractConfig.StringConfig config) {
        return this.config.getStr(config);
    }

    public final int getClosedListIndex(jiAbstractConfig.ClosedStringListConfig key)
	{
		return config.getClosedListIndex(key);
	}

    public final boolean isClosedListIndex(jiAbstractConfig.ClosedStringListConfig key, int index)
	{
		return config.getClosedListIndex(key) == index;
	}

    public final String[] getStrArray(jiAbstractConfig.StringArrayConfig key)
	{
		return config.getStrArray(key);
	}

    public final void setInt(jiAbstractConfig.IntegerConfig key, int value)
	{
		config.setInt(key, value);
	}

    public final int getInt(jiAbstractConfig.IntegerConfig key)
	{
		return config.getInt(key);
	}

    public final long getLong(jiAbstractConfig.LongConfig key)
	{
		return config.getLong(key);
	}

    public final double getDouble(jiAbstractConfig.DoubleConfig key)
	{
		return config.getDouble(key);
	}

    public final void setLong(jiAbstractConfig.LongConfig key, long value)
	{
		config.setLong(key, value);
	}

	
	/** Get the config properties that differ from their default.
	 */
	public final String getPropertyValues(){
		return config.getPropertyValues();
	}

    public final void setDocConfigProperties(Map<String, String> properties)
	{
		config.setProperties(properties);
	}

    public final void resetDocConfigProperties(@SuppressWarnings("rawtypes") Hashtable properties)
	{
		config.reset(properties);
	}

	
	/** Streams the non-default document configuration.
	 * @param valuePrefix A string to prepend to the value entries.
	 * @param javaScriptVarName The name to give to the JavaScript variable.
	 */
	public final String streamViewerConfig(String valuePrefix, String javaScriptVarName) throws Exception{
		IConfigWriter writer = new jiConfigWriter(javaScriptVarName, valuePrefix);
		config.streamNonDefaultParamsAsXML(writer);
		return writer.getOutput();
	}

    public void renderSignal() {
		renderCallAction();
	}

	/** Render the current document once the page has been set.
	 */
	public void renderCallAction() {
		// Order matters. The page must be set before the flag is cleared, and the flag is cleared
		// before generateNow, so anything that checks isWaitingForRenderSignal during generation
		// sees false.
		document.waitForSettingPage();
		setRenderSignal();
		document.generateNow();
	}

	
	/** Reset the render signal so the viewer waits for it again.
	 */
	public synchronized void resetRenderSignal(){
		waitingForRenderSignal = true;
	}

	
	/** Set the render signal or allow viewer rendering.
	 */
	public synchronized void setRenderSignal() {
		waitingForRenderSignal = false;
	}

	
	/** Returns true if the viewer is waiting for the render signal.
	 */
	public synchronized boolean isWaitingForRenderSignal(){
		return waitingForRenderSignal;
	}

    public final void setFillingDibFlag(boolean flag)
	{
		if(document!=null){
			document.setFillingDibFlag(flag);
		}
	}

    public final boolean isFillingDib()
	{
		if(document!=null){
			return document.isFillingDib();
		}
		return false;
	}

	/**
	 * Used to decide how much memory to try to allocate for buffered image in
	 * PDF to image processing.
	 */
	public final int getPDFDibMemoryBuffer(int scaleFactor, jiLogger logger, int minFreeMemory) {
		// The stored value is in kilobytes, and anything under 100 is treated as unset and
		// replaced by 1024 KB. With that default and scaleFactor 2 the request is 1024 * 1024 * 2
		// = 2,097,152 bytes.
		long memBuf = getInt(jiDocumentConfig.PDF_DIB_MEMORYBUFFER);
		String mode = "Stored";
		if (memBuf < 100) {
			mode = "Default";
			memBuf = 1024L;
		}
		memBuf *= (1024 * scaleFactor);

		if (logger != null) {
			logger.log("" + mode + " PDF Dib Memory: " + (memBuf) + " Bytes");
		}

		long freeMem = jiUtil.getAvailableMemory(parentId);

		// if we have an idea of how much mem we are using make sure we don't
		// allocate more than 75% of free memory
		if (freeMem > 1 && memBuf - minFreeMemory > freeMem) {
			memBuf = (long) (freeMem * .75);

			if (logger != null) {
				logger.log("Not enough memory for requested PDF Dib Memory, using : "
										+ (memBuf) + " Bytes");
			}
		}
		return (int) memBuf;
	}

    public final Color getFindResultAnnotationColor()
	{
		Color color = null;
		
		// Falls back to the typed default when the configured string cannot be converted, and
		// returns null if both fail, so callers must handle null.
		try {
			color = jiUtil.getColor(getStr(jiDocumentConfig.FINDRESULT_ANNOTATIONCOLOR));
		}
		catch (Exception ex) {
			try{
				color = jiUtil.getColor(jiDocumentConfig.FINDRESULT_ANNOTATIONCOLOR.getTypedDefault());
			}catch (Exception ex2){
				jiLogManager.handleException(parentId, ex2);
			}
		}
		
		return color;
	}

    public final Color getFindResultHighlightColor()
	{
		Color color = null;
		
		try {
			color = jiUtil.getColor(getStr(jiDocumentConfig.FINDRESULT_HIGHLIGHTCOLOR));
		}
		catch (Exception ex) {
			try {
				color = jiUtil.getColor(jiDocumentConfig.FINDRESULT_HIGHLIGHTCOLOR.getDefault());
			}
			catch (Exception ex2) {
				jiLogManager.handleException(parentId, ex2);
			}
		}
		
		return color;
	}

    public final int getFindResultHighlightWidth()
	{
		int width = getInt(jiDocumentConfig.FINDRESULT_HIGHLIGHT_WIDTH);
		
		// Widths outside 1..50, such as 0 or 60, revert to the default.
		if(width<1||width>50) width = jiDocumentConfig.FINDRESULT_HIGHLIGHT_WIDTH.getTypedDefault();
		
		return width;
	}

    @Override
	public void searchUpdate(jiSearchEvent searchEvent)
	{
		// Event ids are 0 find, 1 cancel, 2 previous, 3 next, 5 clear term and results. Any other
		// id, including 4, is ignored.
		switch(searchEvent.getId())
		{
			case 0: // find
				// Earlier results are removed before a new find so highlights from the previous
				// term do not remain.
				removeFindResults(false, parentId);
				performFind(searchEvent.getSearchText(), searchOptionsCaseSensitivity, searchOptionsWholeWord, searchOptionsMultiple);
				break;
			case 1: cancelFind(); break; // cancel
			case 2: showNextFindResult(false, searchEvent.isKeyPressed()); break; // previous result
			case 3: showNextFindResult(true, searchEvent.isKeyPressed()); break; // next result
			case 5: document.clearSearchTerm(); removeFindResults(false, parentId);break; // remove results
			default: break;
		}
		
	}

	
	/**
	 * Check if the thumb view location(int value) is set.
	 * @param intMode
	 * @return true if set
	 */
	public final boolean isDisplayThumbnailView(int intMode)
	{
		// The setting is a comma-separated list matched case-insensitively as thumbsleft=1,
		// thumbstop=2, thumbsright=3, thumbsbottom=4, thumbsonly=5. Tokens are not trimmed, and
		// unrecognised tokens map to -1, so an intMode of -1 matches any unknown token.
		String p = getStr(jiDocumentConfig.DISPLAY_SEARCHBOX_THUMBNAIL_VIEW);
		
		StringTokenizer st = new StringTokenizer(p, ",");
		
		while(st.hasMoreTokens())
		{
			int intVal = -1;
			String s = st.nextToken();
			
			if(s.toLowerCase().equals("thumbsleft")) intVal = 1; 
			if(s.toLowerCase().equals("thumbsright")) intVal = 3; 
			if(s.toLowerCase().equals("thumbstop")) intVal = 2; 
			if(s.toLowerCase().equals("thumbsbottom")) intVal = 4; 
			if(s.toLowerCase().equals("thumbsonly")) intVal = 5; 
			
			if(intVal == intMode) return true;
		}
		return false;
	}

	
    /** Return true if the annotations are drawn using the image in absolute coordinates. */
    public final boolean isAbsoluteXYStates() {
        return xyStates;
    }

    public final void setPrintPageCount(int count) {
        printPageCount = count;
    }

    public final void incrementPrintPageCount() {
        ++printPageCount;
    }

    public final int getPrintPageCount() {
        return printPageCount;
    }

    public final boolean isPrintingVisible() {
        return printingVisible;
    }

    public final void setPrintingVisible(boolean printingVisible) {
        this.printingVisible = printingVisible;
    }

    public final void setLastPrintY(int lastPrintY) {
		this.lastPrintY = lastPrintY;
	}

    public final int getLastPrintY() {
		return lastPrintY;
	}

    public final int getOrientationStatusMode()
	{
		return config.getOrientationStatus(isFileNET());
	}

    public final String getAttachmentTreeSelectMode()
	{
		return config.getAttachmentTreeSelectMode();
	}

    public final String getAttachmentTreeDblClickMode()
	{
		return config.getAttachmentTreeDblClickMode();
	}

    private void setAllowAttachmentTreeDisplay(boolean allow)
	{
		allowAttachmentTreeDisplay = allow;
	}

    public final boolean isDisplayAttachmentsAllowed()
	{
		// In multiple-files mode attachments show only when custom pages exist. Both attachment
		// settings must also be on, and setAllowAttachmentTreeDisplay must not have turned display
		// off.
		return (!isMultipleFilesMode()||document.getCustomNumPages()>0)&& jiConfig.isSet(jiConfig.FILE_ATTACHMENT_VIEWING_ENABLED, parentId) && jiConfig.isSet(jiConfig.FILE_ATTACHMENT_HANDLING,parentId) && allowAttachmentTreeDisplay;
	}

	
	/**
	 * Get the filename for save.
	 * @param fileName
	 * @param overrideType
	 * @param printing
	 * @return filename and override type for save
	 */
	private final SaveFile getSaveFilename(String fileName, String overrideType, boolean printing)
	{
		String retFileName = fileName;
		// A non-null fileName is returned unchanged with overrideType as given. Only a null name
		// runs the derivation below.
		if(retFileName == null)
		{
			// With no save URL and not printing, the document counts as preloaded from the
			// network. An http page clears this below.
			boolean bPreLoadedNet = (getSaveURL() == null) && !printing;
			Object currentDoc = document.getCurrentDoc();
			Object currentPage = document.getCurrentPageObject();
			boolean setFilename = false;

			try
			{
				// Name precedence is the configured default save name, then the attachment or
				// filter name, then the file name of the local page or document path. A path
				// containing ? or & is treated as a network request and is not used as a name.
				if(getStr(jiDocumentConfig.DEFAULT_SAVE_FILE_NAME) != null)
				{
					strLastSaveFile = getStr(jiDocumentConfig.DEFAULT_SAVE_FILE_NAME);
				}
				else
				{
					try {
						//if filename was passed in from file attachment, use that value
						if (currentPage != null) {
							String file = currentPage.toString();
							setFilename = setFilenameFromExtendedDataOrFilter(file);
							//if we're not loading from the network just use the filename
							if (!setFilename && file.indexOf("?") < 0 && file.indexOf("&") < 0) {
								strLastSaveFile = jiResourceLocationUtils.getFilename(file);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if(currentDoc != null && strLastSaveFile == null && currentDoc instanceof String)
					{
                        String file = currentDoc.toString();
						setFilename = setFilenameFromExtendedDataOrFilter(file);
						//if we're not loading from the network just use the filename
						if (!setFilename && file.indexOf("?") < 0 && file.indexOf("&") < 0) {
							File f = new File(file);
							strLastSaveFile = f.getAbsolutePath();
							strLastSaveFile = jiResourceLocationUtils.getFilename(strLastSaveFile);
						}
					}
					if(!setFilename && currentPage != null)
					{
						String strImageType = document.getMimeType();
						if(currentPage.toString().toLowerCase().indexOf("http")>=0)
						{
							String strName = null;
							if(strImageType != null)
								strImageType = jiUtil.strReplace(jiUtil.strReplace(jiUtil.strReplace(strImageType, "jpeg", "jpg"), "tiff", "tif"), "plain", "txt");
							// Only the first query parameter whose key is filename, name, doc,
							// docid, doc-id or image supplies the name, and + becomes a space, so
							// docid=A+1 yields "A 1". Parameters without = are skipped.
							StringTokenizer st = new StringTokenizer(currentPage.toString(), "?&");
							if(st.countTokens() > 1)
							{
								String k;

								while(st.hasMoreTokens())
								{
									String p = st.nextToken();
									StringTokenizer stP = new StringTokenizer(p, "=");
									if(stP.countTokens() > 1)
									{
										k = stP.nextToken().toLowerCase();
										String v = stP.nextToken();
										k = jiUtil.strTrim(jiUtil.strReplace(k, "+", " ")).toLowerCase();
										if(k.toLowerCase().equals("filename") ||
												k.toLowerCase().equals("name") ||
												k.toLowerCase().equals("doc") || 
												k.toLowerCase().equals("docid") || 
												k.toLowerCase().equals("doc-id") || 
												k.toLowerCase().equals("image"))
										{
											strName = jiUtil.strTrim(jiUtil.strReplace(v, "+", " "));
											break;
										}
									}
								}
							}
							// Without a known MIME type no name is built here, and the fallback
							// below uses the document's extension, giving image.<ext>.
							if(strImageType != null)
							{
								if(strName == null) strLastSaveFile = "image." + strImageType;
								else strLastSaveFile = strName + "." + strImageType;
							}
							bPreLoadedNet = false;
						}
						if(strLastSaveFile == null)
						{
							if(currentDoc != null)
							{
								strLastSaveFile = "image." + jiExtensionUtil.getExtension((currentDoc.toString()));
							}
						}
						else if(strLastSaveFile.length() <= 0)
							strLastSaveFile = "image." + jiExtensionUtil.getExtension(document.getCurrentDoc().toString());
					}
				}
				strLastSaveFile = jiUtil.getSafeFilename(strLastSaveFile, true, fileName);
				if(jiUtil.isEmpty(strLastSaveDir) && getPrefs() != null)
					strLastSaveDir = getPrefs().getFileDialogDefaultPath();
				
				if(!bPreLoadedNet)
				{
					if(retFileName == null)
					{
						int intSaveCase = -1; // 1 - every page, 2 - emailed, 3 - selected, 4 - current
						// A saveNumActual of 1 on a multi-page document selects case 2, a count
						// above 1 but below the page count selects case 3, and everything else
						// selects case 4.
						if(getNumPages() > 1 && saveNumActual == 1) intSaveCase = 2;
						else if(saveNumActual > 1 && saveNumActual < getNumPages()) intSaveCase = 3;
						else intSaveCase = 4;

						String oFileName = strLastSaveFile;
						if(jiUtil.isEmpty(getStr(jiDocumentConfig.SAVE_EXTENSION)))
						{
//--------------------------- Begin TIFF saving case ----------------------//
							if(isSet(jiDocumentConfig.SAVEPAGE_ALWAYS_OUTPUT_TIFF))
							{
								if(document.isMultipleFiles()&&!isUsingCustomPages())
									overrideType = "tiff";
								else if(document.isMultipleFiles()&&!isUsingCustomPages())
									overrideType = null;
								else if(document.getImageHeader().isTIFF())
									overrideType = "tiff";
								else
								{
									if(!"tiff".equals(overrideType))
										overrideType = (saveNumActual > 0 && saveNumActual < getNumPages()) ? "tiff" : null;
								}
							}
							else
							{
								if(document.isMultipleFiles()&&!isUsingCustomPages())
								{
									if(intSaveCase != 2) overrideType = "tiff";
								}
								else if(document.isMultipleFiles()&&!isUsingCustomPages())
									overrideType = null;
								else if(document.getImageHeader().isTIFF())
									overrideType = "tiff";
								else
								{
									if(!"tiff".equals(overrideType))
										overrideType = (saveNumActual > 0 && saveNumActual < getNumPages()) ? "tiff" : null;
								}
							}

							if("tiff".equals(overrideType))
							{
								// A name with an extension has it replaced, so scan.jpg becomes
								// scan.tif. A name without a dot gets .tif appended.
								if(oFileName.indexOf('.') > -1)
									oFileName = jiUtil.strReplace(oFileName, jiExtensionUtil.getExtension(oFileName), "tif");
								else oFileName += ".tif";
							}
						}
//--------------------------- Begin PDF conversion case for office documents ----------------------//
						if((document.isOfficeDocument()) && (document.fileFilter instanceof jiFilterOffice))
						{
							// Office documents read through the office filter get a pdf extension
							// when SAVE_OFFICE_TO_PDF is set.
							if(jiConfig.isSet(jiConfig.SAVE_OFFICE_TO_PDF, parentId))
							{
								oFileName = jiUtil.strReplace(oFileName, jiExtensionUtil.getExtension(oFileName), "pdf");
							}
						}
						
						retFileName = null;
						
						strLastSaveDir = null;
						
						if (!jiUtil.isEmpty(strLastSaveDir) && getPrefs() != null)
							getPrefs().setFileDialogDefaultPath(strLastSaveDir);
						if(jiUtil.isEmpty(retFileName)) fireJSEvent(this, 47, "SaveDocument cancelled", getPage(), getNumPages(), 0, 0);
					}
				}
				else
				{
					// For a preloaded network document the page location itself is returned unless
					// an attachment or filter name was found.
					if(!setFilename && currentPage != null)
						retFileName = currentPage.toString();
					else retFileName = strLastSaveFile;
				}
				// Cleared so the next call derives the name again instead of reusing this one.
				strLastSaveFile = null;
			}
			catch(Exception ex){jiLogManager.handleException(parentId, ex);}
		}
		
		return new SaveFile(retFileName, overrideType);
	}

	
	/**
	 * Set the filename for saving based on File Attachment or
	 * JavaScript Filter settings if it is set otherwise return false.
	 * @return true if a filename was found
	 */
	private final boolean setFilenameFromExtendedDataOrFilter(Object file){
		boolean foundName = false;
		
		String filename = getFilenameFromExtendedDataOrFilter(file);
		if(!jiUtil.isEmpty(filename)) {
			foundName = true;
			strLastSaveFile = filename;
		}

		return foundName;
	}

	
	/**
	 * Get the filename for saving based on File Attachment or
	 * JavaScript Filter settings if it is set otherwise return null.
	 * @return the filename or null
	 */
	private final String getFilenameFromExtendedDataOrFilter(Object file){
		String filename = null;
		// Only consulted when attachment handling is on. The save name in the cached extended data
		// wins over the filter's.
		if(jiConfig.isSet(jiConfig.FILE_ATTACHMENT_HANDLING, parentId) && file != null) {
			jiExtendedFileData efData = document.getNetCache().getExtendedData(file.toString(), parentId);
			if(efData != null)
				filename = efData.saveFilename;
			if(filename == null && document.fileFilter != null)
				filename = document.fileFilter.getSaveFilename();
		}
		return filename;
	}

    @Override
	public Component getComponent()
	{
		return this;
	}

    @Override
	public jiStatusListener getStatusListener()
	{
		// Falls back to this document, so callers always get a listener.
		if (statusListener != null)
			return statusListener;
		else
			return this;
	}

    public final void setStatusListener(jiStatusListenerWrapper newStatusListener) {
		this.statusListener = newStatusListener;
		// The wrapper gets this document as its parent listener. Passing null removes the override
		// so getStatusListener returns this again.
		if(newStatusListener != null)
			newStatusListener.setParentListener(this);
	}

    public final String getURLMimetype(URL url) throws Exception {
		String x = null;
		if(url != null)
		{
			jiNetCache netCache = new jiNetCache(parentId);
			LocalDocumentSource downloadedFile = netCache.getFile(0, url, false, true, "", "", "", true, this, this, null);
			x = getMimeType(downloadedFile, url, netCache.getMimeType(), netCache.getFullMimeType());
			// If detection gives no type, the full MIME type reported by the cache is used.
			if (x == null)
			{
				x = netCache.getFullMimeType();
			}
		}
		return x;
	}

    public final String getFileMimeType(String fileName) throws Exception {
		FileLocalDocumentSource dataSource = new FileLocalDocumentSource(fileName);
		return getMimeType(dataSource, fileName, null, null);
	}

    private final String getMimeType(LocalDocumentSource dataSource, Object file, String mimeType, String fullMimeType) throws Exception {
		String x = null;
		// The reader is closed in finally on every path. Detection errors are logged and yield
		// null.
		jiFileRead fileRead = jiFileFactory.get().createInstance(dataSource, false, false,-1,false, false, parentId, false, false, false);
		try{
			jiImageHeader imageHeader = jiFilterFactory.detectFilter(file, fileRead, file.toString(), dataSource, this, this, mimeType, fullMimeType, parentId, false, -1, -1, 1, true, -1, null, false, false, false, null, false, false, false, null, null, null, null, null);
			if (imageHeader != null)
			{
				x = imageHeader.filterFullMimeType;
			}
		}catch(Exception e){
			jiLogManager.handleException(parentId, e);
			return x;
		}
		finally{
			fileRead.close();
		}
		return x;
	}

	/** Position and color modes that should applied prior to 
	 *  other non default rotation/color/window/scale states.
	 */
	public final jiTransformation getDefaultTransformation(){
		//create an object on demand
		if(defaultTransformations == null){
			// Created on first use, and every later call returns the same instance, so changes
			// made to it persist.
			defaultTransformations = new jiTransformation(0, false, 0, 256, 256, 256);
		}
		
		return defaultTransformations;
	}

    public int getOpenRequestSource() {
		return openRequestSource;
	}

    private void resetOpenRequestSource() {
		openRequestSource = OPEN_REQUEST_INTERNAL;
	}

    private void setOpenRequestSource(int source) {
		openRequestSource = source;
	}

    @Override
	public jiDocumentConfig getDocumentConfig() {
		return config;
	}

        
    /**
     * Add the configured Stamps to the jiDocumentMenusConfig.
     *
     * @param stampNames
     * @param stampValues
     * @param location
     */
	 public final void addStampMenus(String[] stampNames, String[] stampValues, String menuName, String location, String stampPath,
	 		boolean ignoreShowProperty) {

	 	try {
            // Does nothing when there are no stamp names or no menu config. Errors are printed,
            // not thrown.
            if (stampNames != null && documentMenus != null) {
                documentMenus.addStampMenus(stampNames, stampValues, menuName, location, stampPath, ignoreShowProperty);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final boolean isAnnotationButtonInHideList(String button){
        return false;
    }

    public final boolean isShowAnnotationSaveButton(){
        if(isAnnotationButtonInHideList("annsave")){
            return false;
        }
        
        // The save button is hidden in redact edit mode.
        return (getEditMode() != EditMode.REDACT);
    }

    public final boolean isShowAnnotationBurnButton(){
        if(isAnnotationButtonInHideList("annburn") || !isServerBurn()){
            return false;
        }
        
        // Burn needs server burn and a mixed or redact burn mode. Attachment documents
        // additionally need ENABLE_ATTACHMENT_REDACTION.
        if(burnMode == EditMode.MIXED || burnMode == EditMode.REDACT) {
        	// Attachment documents need ENABLE_ATTACHMENT_REDACTION set
        	return !isAttachmentDocument() || isSet(jiDocumentConfig.ENABLE_ATTACHMENT_REDACTION);
        }
        
        return false;
    }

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
        case jiDocumentModel.PAGEENTITY_TYPE_SHEET:
            return strRes(jiMsgConstants.docSheet);
        case jiDocumentModel.PAGEENTITY_TYPE_SLIDE:
            return strRes(jiMsgConstants.docSlide);
        default:
            return strRes(jiMsgConstants.docPage);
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
        return jiDocumentModel.PAGEENTITY_TYPE_PAGE;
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

	/**
	 * This returns the page being switched to, or the page being viewed when no change is pending.
	 */
	public int getPageProposedOrViewing() {return newPage.get();}

	/**
	 * The flag is atomic so worker threads read the latest mode.
	 */
	public final void setAnnotationsEditingMode(boolean editingMode) {isAnnotationsEditingMode.set(editingMode);}

    public final boolean isAnnotationsEditingMode() {return isAnnotationsEditingMode.get();}

    public jiFilter getFullPageFileFilter() {return getDocHandler().getFullPageFileFilter();}

    public boolean isUseFilterDefinedRotation(boolean minAngleDefined) {return true;}

	
	//======================================================================
	// jiDecodeEnvironment
	//======================================================================

	public jiPrefs getPrefs() {return jiViewerEnvironment.getEnvironment(parentId).getPrefs();}

    public String tryToGetPassword(jiDecoderEnvironment.PasswordCallback passwordCallback) throws Exception
	{
		// The cached password comes only from the "pdfOpenPassword" input parameter. It is
		// returned only if the callback accepts it.
		if (isSet(jiDocumentConfig.CACHE_PASSWORDS))
		{
			String input = getInputParameter("pdfOpenPassword");
			if (input != null)
			{
				// We found one and it's valid.
				if (passwordCallback.isValid(input)) return input;
			}
		}
		
		// Password was not found or was not valid, we cancelled.
		// NOTE: does NOT add to JavaScript OPEN_CANCELED bit.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) log("Document will not be opened.");
		
		// null means no usable password, and the document is not opened.
		return null;
	}

    public String decryptPassword(String password) throws Exception
	{
		return jiUtil.decryptPassword(password);
	}

    public String encryptPassword(String password) throws Exception
	{
		return jiUtil.encryptPassword(password);
	}

	
	//======================================================================
	// jiFNCeAccountDS
	//======================================================================
	
	public jiFNCeSecWrapper getCeSecurityWrapper() {return jiUtil.getCeSecurityWrapper(parentId, this);}

	
	//======================================================================
	// jiAnnotationDS
	//======================================================================
	
	public String getDefaultAnnotationEncoding() {return jiUtil.getDefaultEncoding(parentId);}

	
	
	//////////////////////////////////////////////
	// Class: jiControlsAdjustment
	//////////////////////////////////////////////
	
	class jiControlsAdjustment implements AdjustmentListener
	{
		public final void adjustmentValueChanged(AdjustmentEvent event)
		{
			jiUtil.yield();
			
			try
			{
				// Once the document is closed or the tool is hidden, the controls are ended
				// instead of adjusted.
				if (closing || !isDocumentOpen() || !adjustTool.isVisible())
				{
					//Disable all of the controls.
					endControls();
					return;
				}
				
				// This is read by jiControlsThread for its 400ms quiet-time check.
				lastAdjustTime = System.currentTimeMillis();
				
				//Start another thread if one isn't already running.
				if (controlsThreadEnabled)
				{
					//Cannot cancel the Nief adjustment once it is started, 
					//so we should end the controls!
					if (event.getValue() == adjustTool.getLastAdjustment())
					{
						// The thread resets these to -1 when it starts, so only the first final
						// event after that is captured. Later events do not overwrite the values.
						if (finalBrightness < 0) {finalBrightness = adjustTool.getBrightness();}
						if (finalContrast < 0) {finalContrast = adjustTool.getContrast();}
						if (finalLuminance < 0) {finalLuminance = adjustTool.getLuminance();}
						
						//Stop the update area from changing.
						endControls();
						
						//Final adjustment.
						updateImageParameters();
					}
					else if (controlsThread == null)
					{
						//Create and run the Thread.
						controlsThread = jiThreadFactory.createAndStart(parentId, new jiControlsThread());					
					}
				}
				else
				{
					// Without the background thread, every adjustment is applied at once with the
					// current tool values.
					finalBrightness = adjustTool.getBrightness();
					finalContrast = adjustTool.getContrast();
					finalLuminance = adjustTool.getLuminance();
					
					//Stop the update area from changing.
					endControls();
					
					//Make the adjustment now.
					updateImageParameters();
				}
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}

	
	
	
	///////////////////////////////////////////
	// Class jiControlsThread
	///////////////////////////////////////////
	
	class jiControlsThread implements Runnable
	{
		public final void run()
		{
			// These are snapshots taken at start, so the finally block can tell whether any
			// control moved during the run.
			int oldBrightness = 0, oldContrast = 0, oldLuminance = 0;
			
			try
			{
				//set to disable all control buttons
				adjustTool.setButtonsEnabled(false);
				
				//Use a copy of the totals.
				oldBrightness = adjustTool.getBrightness();
				oldContrast = adjustTool.getContrast();
				oldLuminance = adjustTool.getLuminance();
				
				//Reset the Thread shared int.
				finalBrightness = -1;
				finalContrast = -1;
				finalLuminance = -1;
				
				// The loop runs only while the tool is still being scrolled and nothing is closing
				// or stopping. Clearing controlsThread elsewhere also ends it after the current
				// 50ms sleep.
				while (controlsThread != null && !closing && !stopping &&
						document != null && isDocumentOpen() && adjustTool.isVisible() && adjustTool.isScrolling())
				{
					//Sleep (this could throw an Exception).
					jiBaseUtil.sleep(50, 31,parentId);
					
					//Display the intermediate filter.
					if (document != null && document.isImageDrawn() &&
							System.currentTimeMillis() - lastAdjustTime > 400)
					{
						updateImageParameters();
					}
				}				
			}
			catch (Exception e1) 
			{
            	jiLogManager.handleException(parentId,e1);
				
			}
			finally
			{
				//Do we have to make the change again?
				boolean currentControlUnchanged = true;
				
				// This runs even after an exception. The buttons are re-enabled only if the final
				// update returns false or no control changed since the thread started.
				int newBrightness = adjustTool.getBrightness();
				int newContrast = adjustTool.getContrast();
				int newLuminance = adjustTool.getLuminance();
				
				if (newBrightness != oldBrightness) {currentControlUnchanged = false;}
				if (newContrast != oldContrast) {currentControlUnchanged = false;}
				if (newLuminance != oldLuminance) {currentControlUnchanged = false;}
				
				//THIS IS IMPORTANT!!!! Mark the controlsThread as ended!
				controlsThread = null;
				
				//Do the final adjustment.
				if (!updateImageParameters() || currentControlUnchanged)
				{
					//Enable the control buttons again.
					adjustTool.setButtonsEnabled(true);
				}
			}
		}
	}

	
	
	///////////////////////////////////////////
	// Class jiHideRetrievalTextThread
	///////////////////////////////////////////

	class jiHideRetrievalTextThread implements Runnable
	{
		long milliseconds = 0;
		
		public jiHideRetrievalTextThread(long ms) {milliseconds = ms;}
		
		public void run()
		{
	        try
	        {
	            // Setup the retrievalTextCount (running down by 1 per 10ms).
	        	initRetrievalTextTime();
	        	
	            // A positive duration is timed by the wall clock. Otherwise the countdown is used,
	            // where each count is one 10ms sleep, so a count of 100 lasts at least about one
	            // second.
	            if (milliseconds > 0)
	            {
	                //Are we using the actual milliseconds?
	            	long startTime = System.currentTimeMillis(); 
	            	
	            	// Both loops end early once showingRetrievalText is cleared.
	            	while (System.currentTimeMillis() - startTime < milliseconds && showingRetrievalText.get())
	            	{
	            		jiBaseUtil.sleep(10, 30,parentId);
	            	}
	                // This marks the countdown as spent after a timed wait.
	                retrievalTextCount = 0;
	            }
	            else
	            {
	            	while (retrievalTextCount > 0 && showingRetrievalText.get())
		            {
	            		jiBaseUtil.sleep(10, 30,parentId);
	            		retrievalTextCount--;
		            }
	            }
	        }
	        catch (Exception e1) 
	        {
	        	jiLogManager.handleException(parentId,e1);
	        }
	        finally
	        {
				//Stick in queue so it will get done and can possibly repaint the viewer.
				if (allowHideText && eventDispatcher != null)
		        {
					jiStatusEvent statusEvent = new jiStatusEvent(this, 13);
		        	eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent, true));
		        }
		        // This is cleared in finally, so it is reset even when the wait fails.
		        retrievalTextThread = null;
	        }
	    }
	}

    
	//////////////////////////////////////////////////////////////////
	// Class: jiWorkerThread
	//////////////////////////////////////////////////////////////////
     
    class jiWorkerThread implements Runnable
    {
    	private int threadPageNumber 			= -1;
        private Object threadDocument 			= null;
        private boolean threadAllowAttachmentTreeDisplay = true;        
        private boolean threadVisible 			= false;

        private int workerCommand = -1;
        
        /**
         * These are the command codes accepted by run(). Only the codes listed in the switch have
         * an effect.
         */
        public static final int	VIEW_MODE_ACTION = 3;
        public static final int	PRINT_PAGE_ACTION = 8;
        public static final int	PRINT_DOC_ACTION = 9;

        public static final int PRINT_SELECTED_ACTION = 17;		//print selected pages
        public static final int PRINT_VISIBLE_ACTION = 18;		//print visible portion of the page

        public static final int PRINT_TRANSFORMED_ACTION = 24;

        public static final int CLEAN_UP = 28;

    	public jiWorkerThread(int command)
    	{
            workerCommand = command;
    	}
    	
    	public jiWorkerThread(jiDocument document,boolean visible,
    			Object newDocument,int pageNumber,boolean allowAttachmentTreeDisplay,int action)
        {
            this(action);
            // Kept for asynchronous use, so no result copy needs saving.
            threadPageNumber = pageNumber;
            threadVisible = visible;
            threadDocument = newDocument;
            threadAllowAttachmentTreeDisplay = allowAttachmentTreeDisplay;
        }

        public void run()
        {
            try
            {
            	// workerBusy stays true for the whole command, and the finally block clears it and
            	// workingThread even on failure.
            	workerBusy = true;
            	
            	// There is no default case. An unknown command does nothing but still sets and
            	// clears workerBusy.
            	switch (workerCommand)
                {
                    case VIEW_MODE_ACTION:
                        setViewModeAction(newView);
                        break;
                    case PRINT_PAGE_ACTION:
						initPrintHeader();
						// printPageNum is 1-based and the array is sized to the page count. For
						// example, page 3 of 5 sets temp[2]. A page number outside 1..count
						// throws, and the exception is logged below.
						boolean [] temp = new boolean[getNumPages(true)];
						temp[printPageNum-1] = true;
                    	
                    	//We'll set the focus back if possible.
                        document.print(false, 1, temp, saveFocusButton());
                        break;
                        
                    case PRINT_DOC_ACTION:
						initPrintHeader();
                        
                        //We'll set the focus back if possible.
                        document.print(true, 0, null, saveFocusButton());
                        break;
                                                
                    case PRINT_SELECTED_ACTION:
						initPrintHeader();
						document.print(false, numSelectedCopy, selectedPagesCopy, saveFocusButton());
						break;
                    case PRINT_VISIBLE_ACTION:
    					initPrintHeader();
    					document.printVisible(this, saveFocusButton());
    					break;
                    case PRINT_TRANSFORMED_ACTION:
        				initPrintHeader();
        				document.printTransformed(this, saveFocusButton());
        				break;
                    case CLEAN_UP:
                    	cleanUpAction();
                    	break;
                }
            }
            catch (Exception e1) 
            {
            	jiLogManager.handleException(parentId,e1);
            }
            finally
            {
            	workerBusy = false;
            	workingThread = null;
            }
        }
    }

    

    ////////////////////////////////////////////////////////////////////////
    // Class: jiKeepAlive
    ////////////////////////////////////////////////////////////////////////

    /**
     * run the javascript command contained in "keepAlive", or pull a URL if any
     * The time interval between successive keep alives is controlled by keepAliveTime
     */
    class jiKeepAlive implements Runnable
    {
    	public void run()
    	{
    		try
    		{
	    		// Checks happen every 250ms, so intervals are rounded up to that. For example,
	    		// keepAliveTime 1000 fires after 4 sleeps. A keepAliveTime of 0 or less fires on
	    		// every check.
	    		final int GRANULARITY = 250; // internal check will take place every 250ms
	    		int remTimeUp = keepAliveTime; // millisecs left before running the keepAlive stuff

	    		// The thread ends only when keepAlive becomes null. An empty keepAlive keeps the
	    		// thread alive but sends nothing.
	    		while (keepAlive != null)
	    		{
	    			jiBaseUtil.sleep(GRANULARITY, 2006,parentId);
	    					
	    			remTimeUp -= GRANULARITY;
		    		
	    			if (remTimeUp <= 0 && !jiUtil.isEmpty(keepAlive))
	    			{
	    				remTimeUp = keepAliveTime;

	    				// Everything after the first "javascript:" is run. For example, "x
	    				// javascript:foo()" runs "foo()".
	    				int idxJS = keepAlive.indexOf("javascript:");
	    				
	    				if (idxJS >= 0) // found javascript command
	    				{
	    					try
	        				{
		    					// extract the part that contains javascript
	    						String toRun = keepAlive.substring(idxJS + "javascript:".length());

	    						fireJSEvent(this, 41, toRun, getPage(), getNumPages(), 0, 0);
	        				}
	        				catch (Exception ex)
	        				{
	            				jiLogManager.logText(parentId, docIsNewWindow + ": *** keepAlive Error with " + keepAlive);
	            				ex.printStackTrace();
	        				}
	    				}
	    				else // it is URL
	    				{	
	        				try
	        				{
	        	        		java.net.URL docPath = jiUtil2.getCodeBase(parentId);
	        	        		
	        	    			//Now we have all the information we need.
	        	    			Object url = jiUtil.getURL(docPath,keepAlive,parentId);
	        	    			
	        	    			// If the value does not resolve to a URL, the thread stops for
	        	    			// good, and finally clears keepAliveThread.
	        	    			if (url instanceof URL)
	        	    			{
		        	    			//URL, so hand off to connection.
		        					URLConnection connection = null;
		        					// The response is read and then discarded; only the request
		        					// itself matters.
		        					Object data = null;
		        					
		        					try
		        				    {
		        						//Get a URLConnection.
		        				        connection = jiConnectionUtil.connectURLRetrieveDataOnly((URL)url, false,parentId, -1);
		        				        
		            	            	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
		            	            		jiLogManager.logText(parentId, "Connection: Retrieving " + url.toString() + "...");
		        				        
		        				        //We'll use this data even if it is null.
		        				        data = jiConnectionUtil.readFromConnection(connection, null, null,parentId, true);
		        				    }
		        					catch (Exception ex)
		        					{
		        	            		jiLogManager.logText(parentId, docIsNewWindow + ": *** keepAlive Error with " + keepAlive);
		        	            		ex.printStackTrace();
		        	            	}
		        					
		        					//Make sure data gets cleaned up.
		        					data = null;
	        	    			}
	        	    			else // bad URL
	        	    			{
	        	            		jiLogManager.logText(parentId,
	        	            			docIsNewWindow + ": *** keepAlive not a valid URL! (" + keepAlive + ")");
	        	            			return;
	        	            	}
	        				}	
	        				catch (Exception e1)
	        				{
	        					e1.printStackTrace();
	        				}
	    				}
	    			}
	    		}
    		}
            catch (Exception e) 
            {
            	jiLogManager.handleException(parentId,e);
            }
    		finally {keepAliveThread = null;}
    	}
    }

    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Class jiNewWindJSUpdate
    ////////////////////////////////////////////////////////////////////////////////

    /*
     * Forwards JavaScript events from a new window, marked as such.
     */
    class jiNewWindJSUpdate implements jiJavaScriptListener
    {
    	public final String javaScriptUpdate(jiJavaScriptEvent jsUpdate)
    	{
    		if (!closingAction)
    		{
        		// Events with id 21 are not forwarded from the new window. Nothing is forwarded
        		// while a closing action is in progress.
        		if (jsUpdate.getId()!=21)
        		{
	                jsUpdate.setNW(true);
	                return fireJSEvent(jsUpdate);
        		}
        		else
        			return null;
    		}
    		else
    			return null;
    	}
    }

    
    /**
     * Closes and disables the document once no user activity has been seen for timeoutMillis.
     */
    class jiTimeoutRunnable implements Runnable
    {
    	/********************************************************************
    	 * Default Constructor
         ********************************************************************/
        
        public jiTimeoutRunnable() {}
    	
    	/********************************************************************
    	 * Thread run method.
         ********************************************************************/
        
        public void run()
        {
    		try
    		{
    			// The loop stops when the timeout is disabled (0 or less), no deadline is set, or
    			// the timeout has already fired.
    			while (timeoutMillis > 0 && timeoutTimer > 0 && !timedOut)
    			{
    				long lastTime = 0;
    		        
    		        // The latest of the mouse, key and operation times becomes the last activity.
    		        // For example, a key at 10,000 with a 60,000ms timeout moves the deadline to
    		        // 70,000.
    		        if (jiUtil.lastMouseEvent > 0) {lastTime = jiUtil.lastMouseEvent;}
    		        if (jiUtil.lastKeyEvent > 0 && jiUtil.lastKeyEvent > lastTime) {lastTime = jiUtil.lastKeyEvent;}
    		        if (jiUtil.lastOperation > 0 && jiUtil.lastOperation > lastTime) {lastTime = jiUtil.lastOperation;}
    		        
    		        if (lastTime > 0 && timeoutTimer != lastTime + timeoutMillis) {timeoutTimer = lastTime + timeoutMillis;}
    		        
    				if (System.currentTimeMillis() >= timeoutTimer)
    				{
    					// Page and count are read before closeDocument, so the timeout event
    					// reports the state from before the close.
    					int page = getPage();
    			        int numPages = getNumPages();
    			        
    					// This is set first so the loop exits after this pass.
    					timedOut = true;
    		        	closeDocument(false);

    		        	//Disable the document.
    					setEnabled(false);
    		        	showStatus(strRes(jiMsgConstants.helpTimeout));
    		        	   
    		        	//Fire the OnTimeout event before the repaint.
    					fireJSEvent(this, 10, "timeout", page, numPages, 0, 0);

    					//Might as well do a repaint.
    					repaint();
    				}
    				else
    				{
    					// The deadline is checked once per second, so closing can lag it by up to
    					// about a second.
    					jiBaseUtil.sleep(1000, 18,parentId);
    				}
    			}
    		}
    		finally {timeoutThread = null;}
    	}
    }

    
    /**
     * Loads annotations off the calling thread. On failure it flags both loads as aborted.
     */
    class annotationLoadThread implements Runnable
    {
    	Object newDocument = null;
    	boolean isLocal = false;
    	int pageNumber = 0;
    	boolean isAttachment = false;
    	
    	public final void abort()
    	{
    	}
    	
    	public annotationLoadThread(Object newDocument, boolean isLocal, int pageNumber, boolean isAttachment)
    	{
    		this.newDocument = newDocument;
    		this.isLocal = isLocal;
    		this.pageNumber = pageNumber;
    		this.isAttachment = isAttachment;
    	}
     
    	public void run()
    	{
    		try
    		{
		    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ||
		    		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))
	            {
		    		jiLogManager.logText(parentId, docIsNewWindow + ": Loading annotations in thread...");
	            }
			 
	    		// perform the load
		    	loadAnnotationsForDocumentAction(newDocument, isLocal, pageNumber, isAttachment);
		    	
		    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ||
		    		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))
	            {
		    		jiLogManager.logText(parentId, docIsNewWindow + ": Loaded annotations in thread.");
	            }
    		}
    		catch (Exception e)
    		{
    			// Any failure aborts both the document load and the annotation load.
    			e.printStackTrace();
    			
    			// abort the document and annotation load
    			abortDocumentLoad = true;
    			abortAnnotLoad = true;
    		}
    		finally
    		{
    				// References are dropped in finally, so a failed load also clears
    				// annLoadThreadObject and annLoadThread.
    				newDocument = null;
    			
    			// thread has completed
    			annLoadThreadObject = null;
    			annLoadThread = null;
    		}
    	}
    }

    class jiSaveAnnotations
	{
		boolean withPageList;
		Object curDoc;
		jiStatusListener listener;
		jiDocument parent;
		URL serverAHandler; boolean checkResponse;
		String params;
		String postPrefixIn;
		boolean promptUser;

		public jiSaveAnnotations(Object iCurDoc,jiStatusListener iListener
				,jiDocument iParent
				,URL iServerAHandler,String iParams,String iPostPrefixIn,boolean iCheckResponse
				,boolean promptUser,boolean withPageList)
		{
			this.withPageList = withPageList;
			curDoc = iCurDoc; listener = iListener; parent = iParent; serverAHandler = iServerAHandler;
			params = iParams; this.postPrefixIn = iPostPrefixIn; checkResponse = iCheckResponse;
			this.promptUser = promptUser;
		}

		public void doSend()
		{
			try {
				// With neither a String document nor a handler URL nothing is saved, but the
				// finally block still runs and clears savingAnnotations.
				if ((curDoc instanceof String) || (serverAHandler != null)){
					boolean autoSaveAnnotations = false;
					boolean promptToSave = true;
					boolean alwaysSaveAnnotations = isSet(jiDocumentConfig.ANNOTATION_SAVE_ALWAYS);
					// FileNet forces alwaysSaveAnnotations, which lets cansave hold after the
					// applet stopped, yet it also blocks the stopped-finally auto-save on the
					// prompt path.
					if (isFileNET()) alwaysSaveAnnotations = true;
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
						jiLogManager.logText(parentId,docIsNewWindow+": Applet stopped: "+appletStopped
								+" stopped finally: "+appletStoppedFinally);
					// If not prompt user
					if (!isSet(jiDocumentConfig.ANNOTATION_AUTO_PROMPT)
							&&!(parent.isAttachmentDocument() && parent.isNewWindow())
							){
						autoSaveAnnotations = false;
					}
					else if (!isSet(jiDocumentConfig.ANNOTATION_AUTO_SAVE) 
							&& (!appletStopped
							|| alwaysSaveAnnotations)
							){
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
							jiLogManager.logText(parentId,docIsNewWindow+": With prompt: "+promptToSave+", promptUser: "+promptUser);
						if (promptToSave) {
							if (promptUser) {
								if (!autoSaveAnnotations) {
									if (appletStoppedFinally) {
										if (!isFileNET()) {
											autoSaveAnnotations = true;
										}
									}
								}
								if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
									jiLogManager.logText(parentId,docIsNewWindow+": autosave2: "+autoSaveAnnotations);
								if (appletStopped && !autoSaveAnnotations) {
									// Records that the applet stopped without saving on this
									// prompted path.
									rememberNoSave = true;
								}
							}
						}
					} else {
						autoSaveAnnotations = true;
					}

					// After the applet stops, saving is allowed only when ANNOTATION_SAVE_ALWAYS
					// is set or the document is FileNet.
					boolean cansave = !appletStopped || alwaysSaveAnnotations;
					
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
						jiLogManager.logText(parentId,docIsNewWindow+": cansave: "+cansave+", appletStopped: "
							+appletStopped+", alwaysSaveAnnotations: "+alwaysSaveAnnotations);

					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
						jiLogManager.logText(parentId,docIsNewWindow+": Annotation save status: cs "+cansave+" ds "+autoSaveAnnotations);
					if (autoSaveAnnotations && cansave){
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
							jiLogManager.logText(parentId,docIsNewWindow+": Saving");
						parent.mergeAndSaveAnnotations(checkResponse);
					}
				}
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
					jiLogManager.logText(parentId,docIsNewWindow+": save ann failed");
				jiLogManager.handleException(parentId, e);
			}
			finally
			{
				// References are dropped before the wait below, so they are released even while
				// this thread blocks.
				curDoc = null;
				listener = null;
				parent = null;
				serverAHandler = null;
				params = null;
				postPrefixIn = null;
				// Wait for document save
				while (savingDocument)
				{
					// Polls every 10 ms with no timeout, so savingAnnotations stays true until
					// savingDocument clears, also after a failed save.
					jiBaseUtil.sleep(10,88,parentId);
				}
				// OK can allow
				savingAnnotations = false;
			}
		}
	}

    public class FindData {
		int nextFindId = 0;
		boolean hasFirstServerStatus = false;
		jiSearchingCriteria currentSearchingCriteria;
		jiSearchingCriteria finishedSearchCriteria;
		String lastMessage;
		public int start,end;
		
		public final synchronized void resetFind()
		{
			hasFirstServerStatus = false;
			// The running criteria is kept as finished, so getCurrentFindId still returns its id
			// after a reset.
			finishedSearchCriteria = currentSearchingCriteria;
			currentSearchingCriteria = null;
			lastMessage = null;
		}
		public final synchronized jiSearchingCriteria setNewFindCriteria(jiSearchCriteria criteria) 
		{
			int id;
			// Find server findids are negative
			if (CommonUtil.isServer())
			{
				// Server find ids run downward from -2 (-2, -3, -4, …) and client ids run upward
				// from 0, so an id never falls on -1, the "no find" value below.
				if (nextFindId > -2) nextFindId = -2;
				id = nextFindId;
				nextFindId--;
			}
			else {
				id = nextFindId;
				nextFindId++;
			}
			// Starting a new find drops the finished criteria and message, so only the new id is
			// reported from here on.
			finishedSearchCriteria = null;
			lastMessage = null;
			currentSearchingCriteria = new jiSearchingCriteria(criteria.getSearchText() , id);
			currentSearchingCriteria.setCaseSensitivity(criteria.isCaseSensitive());
			currentSearchingCriteria.setWholeWord(criteria.isWholeWord());
			currentSearchingCriteria.setMultiple(criteria.isMultiple());
			currentSearchingCriteria.setEncodeOnWire(criteria.isEncodeOnWire());
			return currentSearchingCriteria;
		}
		public synchronized boolean isCurrentFind(ji.filter.search.jiSearchCriteria criteria) {
			if (currentSearchingCriteria != null) {				
				return currentSearchingCriteria.equals(criteria);
			}
			return false;
		}
		public synchronized jiSearchingCriteria getCurrentSearchingCriteria() {
			return this.currentSearchingCriteria;
		}
		public synchronized jiSearchingCriteria getFinishedSearchCriteria() {
			return this.finishedSearchCriteria;
		}
		/**
		 * Get the localFindId value of either the last finished criteria or the current searching criteria
		 * 
		 * @return (current criteria's localFindId value)
		 */
		public synchronized int getCurrentFindId() {
			// Stays -1 only when there is neither a current nor a finished criteria.
			int localFindId = -1;
			jiSearchingCriteria criteria = getCurrentSearchingCriteria(); 
			if (criteria == null) {
				criteria = getFinishedSearchCriteria(); 
			}
			if (criteria != null) {
				localFindId = criteria.getLocalFindId();
			}
			return localFindId;
		}
		public String getLastServerMessage()
		{
			return lastMessage;
		}
	}
}
