package ji.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.graphic.jiGraphicsUtils;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.io.jiCacheManagedFilenames;
import ji.io.jiCacheObject;
import ji.io.jiCacheObjectInterface;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.res.jiRepository;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Panel that loads, renders and annotates the pages of an image document.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    /** current scale setting. */
    private int scale = 2;

    /** recently opened docs' cache. */
    private static jiCacheManagedFilenames rgbManagedCache;

    /** recently opened docs' cache. */
    private static jiCacheObjectInterface<String, String> documents;

    /** recently opened docs' cache. */
    private jiCacheFile fileCache;

    /** dib cache. */
    public jiDIBCache dibCache;

    /** should the HToolbar's enhance panel be displayed. */
    private boolean enhanceTool = true;

    /** should the HToolbar's annot panel be displayed. */
    private boolean annotTool = true;

    /** should this image be printed. */
    private boolean fullPrint;

	/** the current view states. */
	private jiViewState states;

    /** used to store image information. */
    private jiImageHeader imageHeader;

    /** use original size to print by. */
    private boolean originalSize;

    /** the image rendered. */
    private ImageStub imageStub;

    /** force file caching during render */
    private boolean forceRenderFileCaching;

    /** vertical scroll bar. */
    private jiScrollbar vScroll;

    /** thumbnail size. */
    private Dimension thumbSize;

	/** how wide are scrollbars. */
	private int scrollbarWidth = 18;

    /** preferences. */
    private jiPrefs prefs;

    /** scrolls in pixel increments if true, image increments if false. */
    private boolean pixelScroll;

    /** context.status event send to its parent. */
    private jiStatusListener statusListener;

    /** is this instance allowed to edit its related annotations file ? */
    private boolean allowEditAnnotate;

    /** printing an image? */
    private boolean printProcessor;

    /** should the scroll value be set. */
    private boolean setScrollValue = true;

    /** toggle for first draw only. */
    private boolean imageDrawnOnce;

    /** temporary image buffer area. */
    private final ImageWrapper tempImage = new ImageWrapper();

    /** if scroll position needs to be reverted after redraw, set this var to true. */
    private boolean revertScrollEnabled = true;

    /** rgb image file.. */
    private String filename;

    /** enable/disable temp image generation. */
    private boolean generaterEnabled = true;

    /** interface to annotating functionality. */
    public jiImageAnnotate ia;

    /** last zoom scale, before hitting fit to window. */
    private int lastNoneZoomScale;

    /** do we need to keep scrollbar location. */
    private boolean keepScrollPercent;

    /** has the monochrome image been copied onto the clipboard. */
    private boolean clipCopied;

    /** has an area been zoomed. */
    private boolean areaWasZoomed;

    /** reference to document this panel belongs to. */
    private final jiDocument parent;

    /** should the HToolbar's image panel be displayed. */
    private boolean imageTools = true;

    /** is this imagehandler printing. */
    private boolean printObject;

    /** should the image have normal thumbnail treatment, like selectable and paneNo. */
    private boolean thumbnail;

    /** allow copy of enhancements to persist for multiple pages during printing. */
    private boolean allowEnhanceDuringPrinting;

    /** are draw operations enabled. */
    private boolean drawEnabled = true;

    /** what display mode are we in. */
    private int viewMode;

    /** has the trial logo image been loaded. */
    private boolean trialPicAdded;

    /** are annotation keys registered. */
    private boolean annotationKeysRegistered;

    /** the trial logo. */
    private Image trialImage;

    /** trial logo width. */
    private int trialPicWidth;

    /** trial logo height. */
    private int trialPicHeight;

    /** stopping this  panel. */
    private boolean stopping;

    /** is this only being used for temp imaging stuff ? */
    private final boolean tempWorker;

    /** used only by temp saving worker. */
    private boolean tempSaveWorker;

    /** current rgb open document. */
    private jiFileRead strCurrentOpenDoc;

    /** instance count. */
    private static final AtomicInteger numInstances = new AtomicInteger();

    /** instance number. */
    private int myInstance;

    /** print as general overlay. */
    private boolean booOverlay;

    /** overlay red value. */
    private byte monoRed;
    /**
     * Set to -1 by flushTempImage to mean no grabbed image is held.
     */
    protected long grabbedImageId;

    /** overlay green value. */
    private byte monoGreen;

    /** overlay blue value. */
    private byte monoBlue;

    /** mono transparency value. */
    private byte monoAlpha = -1;

    /** mono overlay merge. */
    private boolean monoMerge;

    /** mono overlay first. */
    private boolean monoFirst;

    /** has the view mode just changed away from mode 5 or 6. */
    private boolean justChangedMode;

    private class jiUpdateMagThread implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Pauses through jiBaseUtil.sleep before updating the magnifier preferences; any
                // exception from either step is logged against parentId rather than propagated out
                // of run.
                jiBaseUtil.sleep(500, 98, parentId);
                updateMagPrefs();
            }
            catch (final Exception _Err)
	        {
    	        jiLogManager.handleException(parentId, _Err);
	        }
            finally
            {
                // Cleared in finally so the reference is non-null only while run is active, even
                // when the pause or the update throws.
                updateMagPrefsThread = null;
            }
        }
    }

    /**
     * Handles status events sent to the context.
     */
    private class imageStatusHandler implements jiStatusListener
    {
        /**
         * handles notification of status events.
         * @param statusEvent jiStatusEvent
         */
        @Override
        public final void statusChanged(jiStatusEvent statusEvent)
        {
            // ignore events once the handler is stopping
            if (stopping)
                return;

            if (!statusEvent.isConsumed(this))
            {
                // The event is marked consumed by this handler before it is queued or processed,
                // so the same event reaching this handler again is skipped at the check above.
                statusEvent.consume(this);

                if (jiUtil.isDispatchHandlerEnabled(parent))
                {
                    // With dispatching enabled but no dispatcher created, the event is dropped
                    // after being consumed; it is not processed synchronously either.
                    if (eventDispatcher != null)
                        eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent, false));
                }
                else
                    processStatusHandlerEvent(statusEvent);
            }
        }
    }

    /**
     * Class to hold the detail of individual transformations.<br>
     */
    private class jiTransform
    {
        int type = 0;
        int rotation = 0;
        int relativeRotation = 0;
        int flip = 0;
        boolean invert;
        int width;
        int height;
        boolean setToDefaults = true;

        public jiTransform()
        {
        }

        /**
         * Copies every field except setToDefaults, so a copy always starts with setToDefaults true
         * whatever the source held.
         */
        public jiTransform(jiTransform toRecopy)
        {
            this.type = toRecopy.type;
            this.rotation = toRecopy.rotation;
            this.flip = toRecopy.flip;
            this.invert = toRecopy.invert;
            this.width = toRecopy.width;
            this.height = toRecopy.height;
            this.relativeRotation = toRecopy.relativeRotation;
        }
    }

    /** holds the current transform to be applied. */
    private jiTransform currentTransform = new jiTransform();

    /** holds the transformations that have been applied to the image. */
    private final List<jiTransform> appliedTransforms = new ArrayList<>();

    /** previous normalised setting. */
    private boolean booNormalised;

    /** should the image area be shown after selection. */
    private boolean doShowHighlight = true;

    /** override the standard brightness value for the image. */
    private int brightness = -1;

    /** override the standard contrast for the image. */
    private int contrast = -1;

    /** override the standard luminance value for the image. */
    private int luminance = -1;

    /** this handler has been closed and probably will be destroyed. */
    protected boolean closing;

    /** has a drag been done and repainted. */
    private boolean doneDragRepaint;

    /** check if annotation is saved. */
    private boolean justSavedAnnotation;

    private long lngAutoResWidth, lngAutoResHeight;

    private int boundsTimer;

    private Throwable getOpenError;

    /** the annotation class reference. */
    protected jiAnnotate annotationProcessor;

    private jiAnnotate annotationProcessorOld;

    private int pYoffset;

    private boolean printedTopHeader;

    /**
     * Concurrent map keyed by page number, so it can be read and written from different threads
     * without extra locking.
     */
    private final Map<Integer, jiTransformation> pageTransformations = new ConcurrentHashMap<>();

    private boolean reuseSetPageParameters;

    private boolean grabAllowed = true;

    private int tipX, tipY;

    private jiAnnotations annotations, annCopy, pageModeAnnotations, sheetModeAnnotations;

    private boolean mouseInside;

    /** this forces the X and Y position handling on Annotation objects to be circumnavigated. */
    private boolean forceAnnotPositions;

    /** is the image being copied. */
    private boolean copyingImage;

    /** selecting/setting a new page is a single thread operation. */
    private final ReentrantLock settingPage = new ReentrantLock();

    /** should the thumbnail panel render a full image and scale it down. */
    private boolean renderThumbAsFull = false;

    /** is the SHOW_ENHANCE false preference set for this class. */
    private boolean showEnhanceEnabled = true;

    /** is the copy tool in clip mode. */
    private boolean clipCopy;

    /** should the copy process fire a status event. */
    private boolean copyStatusEnabled = true;

    /** this flag should say we're filling if TRUE. */
    private boolean fillingDIBInProgress;

    /** is image properties currently being edited. */
    private boolean editingProperties;

    /** keep separate image references for decompressed thumbnails. */
    private boolean separateThumbnails;

    /** is there a custom page count for annotating widgets. */
    private int customPageCount;

    /** should custom thumbnails be retrieved. */
    private boolean retrieveCustomThumbs;

    /** the drawing canvas floats above the image and if necessary the annotation panel. */
    private final jiDrawZone drawZone;

    /** the set of keys registered for key event handling. */
    private Set<Integer> registeredKeys;

    /** listener supplied by the owning document. */
    private jiStatusListener docListener;

    /** has message from renderer of processing exposed type been seen. */
    private boolean processingExposed;

    /**
     * Keeps track of the annotations loaded.
     */
    private final List<jiAnnotationItem> prefetchedAnnotations = new ArrayList<>();

    /** put a copy of the annotations on the screen and remove the originals. */
    private boolean useAnnotationCopy;

    /** are we maintaining the same highlighted area across page changes if possible. */
    private boolean maintainHighlight;

    /** fire the opened event on paint. */
    private boolean fireOpenedEventOnPaint;

    private jiRamLineInts intLines;
    private jiRamLineBytes byteLines;
    jiRamLineInts tempIntLines;
    jiRamLineBytes tempByteLines;

    /** the last area highlighted. */
    private Rectangle imageAreaZoomed;
    private Rectangle copyingArea;
    private String annotationEncoding;

    private boolean gettingRenderImage;
    /**
     * Weak references let the garbage collector reclaim the band buffers between uses; callers
     * must handle a cleared reference.
     */
    private WeakReference<byte[]> bandBytes;
    private WeakReference<int[]> bandInts;

    private String newTimeType;
    private String newMimeType;
    private String newFullMimeType;
    private Map<String, String> newCustomParameterValues;
    private long startNetTime;
    private long totalNetTime;
    private long newChecksum;
    private long networkByteCount;

    /** is the scrollbar being dragged. */
    private boolean scrollDragging;

    private jiAnnotationItem focusShownAnnotation;

    /** flag for which allows/disallows annotation selection. */
    private boolean canSelectAnnotation = true;

    private boolean secureBlankout;

    /** are we in greyscale mode because colour isn't required. */
    private boolean grayscale;

    /** have we output information to the log. */
    private boolean alreadyOutputLog;

    /**
     * Static, so the count is shared by every instance.
     */
    private static int annotThreadCount;

    private static int minMagWindowWidth = 20;

    /** the background colour of the image bitmap. */
    private Color imageBackColor = Color.WHITE;

    private Color imageForeColor = Color.BLACK;

    /** make a copy of annotations for export to image filters. */
    private boolean doCopyAnnotations;

    boolean forceShowPrintAbort;

    private boolean showPrintStatusText = true;

    /** can this instance read and write xml. */
    private boolean allowXML = true;

    /** description of where this document came from. */
    private String description;

    /** stored value for selected find item. */
    private long selectedFindId = -1;

    /**
     * -1 means no find item to move to when the page changes.
     */
    private long moveToSelectedFindIdOnPageChange = -1;

    /** selected search result index position. */
    private int selectedFindIndex = -1;

    private jiThread textThread;

    private boolean userAdmin;

    /** enable/disable page select. */
    private boolean enablePageSelect = true;

    /** the image are is 'transformed' for printing. */
    private boolean printTransformed;

    /** are we printing a separators page. */
    private boolean printingSeparator;

    private boolean forcePageReload;

    private boolean forceThumbReload;

    private String userId;

    /**
     * -1 means no page has focus.
     */
    private int pageFocus = -1;

    private jiUpdateMagThread updateMagPrefsThread;

    /** dispatcher for processing status and key events, asynchronously. */
    private jiDispatcher eventDispatcher;

    private jiDispatcher keyDispatcher;

    private jiDispatcher paintDispatcher;

    /** if printing as mono, display mono only on screen (without changing view mode). */
    private boolean printAsMono;

    private boolean autoEnhanceStateEnabled = true;

    private boolean startedAnnotation;

    private Object backgroundImage;

    private Object[] backgroundImages;

    /** override foreground colour for the image. */
    private Color overrideImageForeColor;

    /** override foreground colour, one for each page. */
    private Color[] overrideImageForeColors;

    private boolean docIsNewWindow;

    private boolean redrawAborted;

    private jiRectangle redrawAbortedRect;

    /** used by annotation streaming client to filter annotations. */
    private Object annotationsSource;

    private boolean backoffPage;

    /** do we auto merge and scale ? */
    private MergeScale mergeScaleOption = MergeScale.SCALE_DEFAULT;

    /** associated document object. */
    private Object document;

    /**
     * Starts at 1 rather than 0.
     */
    private int backPage = 1;

    private long renderTime, sourceLength;

    private String serverVersion, serverUserVersion, serverError;

    /** image decompression time in ms. */
    private long decompTime;

    /** temporary label. */
    private String strTempraryLabel;

    /**
     * Static, so one lock is shared by every handler instance; the per-instance locks below guard
     * only this handler.
     */
    private static final Object WHEEL_LOCK = new Object();

    private final Object paintLockLocal = new Object();

    private final Object pageLockLocal = new Object();

    /**
     * Static lock shared across all instances for asynchronous DIB work.
     */
    private static final Object ASYNC_DIB_LOCK = new Object();

    private final Object magLock = new Object();

    private final Object saveAnnotLock = new Object();

    private jiDelayedRestartAnnotation delayedRestartAnnThread;

    private boolean annotationInDrawSynch;

    private boolean startAnnotationSynch;

    private boolean synchedAnnot;

    private boolean delayAnnotationStart;

    private boolean mouseIsDragging;

    private boolean pageWasChanged;

    /** allows jiViewPort to control clearing of thumbnails. */
    private boolean clearThumbnails = true;

    private boolean pageError;

    private String burnListenerMsgPrefix;

    private boolean hasReorderedNoteIdsOnMultiPageImages;

    public boolean isAnnotationImageStampHandler;

    /** is accurate page count support configured. */
    private final boolean accuratePageCountSupport;

    private final ClearImage clearImage = new ClearImage();

    public boolean workaroundForDodgyPrinterDrivers = true;
    jiThread redrawBumpThread = null;
    long lastBump = 0;

    private boolean updatingPageCount;

    private boolean renderAlpha = true;

    /**
     * Per-thread flag; each thread sees only its own value, and it starts as null rather than
     * false.
     */
    private static final ThreadLocal<Boolean> IS_DIB_THREAD = new ThreadLocal<>();

    /**
     * jiImageHandler constructor.
     * @param doc the jiDocument instance used.
     * @param statusListener the jiStatusListener instance of the owning document.
     * @param contextId Id of this context.
     * @param isPrinting print this document.
     * @param tempWorker is a worker thread operating on this imagehandler.
     * @param tempSaveWorker Used ONLY by temp saving worker.
     */
    public jiImageHandler(jiDocument doc, jiStatusListener statusListener, String contextId, boolean isPrinting, boolean tempWorker, boolean tempSaveWorker)
    {
        this(doc, statusListener, false, contextId, isPrinting, tempWorker, tempSaveWorker);
    }

    /**
     * jiImageHandler constructor.
     * @param doc the jiDocument instance used.
     * @param statusListener the jiStatusListener instance of the owning document.
     * @param thumbnail the image will represent a thumbnail type image when played back.
     * @param contextId Id of this context.
     * @param isPrinting print this document.
     * @param tempWorker is a worker thread operating on this imagehandler.
     * @param tempSaveWorker used ONLY by temp saving worker.
     */
    public jiImageHandler(jiDocument doc, jiStatusListener statusListener, boolean thumbnail, String contextId, boolean isPrinting, boolean tempWorker, boolean tempSaveWorker)
    {
        super(contextId);
        // The counter is static and atomic, so each instance in the JVM gets a distinct number
        // starting at 1.
        myInstance = numInstances.incrementAndGet();
        dibCache = new jiDIBCache(contextId);
        parent = doc;
        this.thumbnail = thumbnail;
        printObject = isPrinting;

        this.tempWorker = tempWorker;
        this.tempSaveWorker = tempSaveWorker;

        prefs = doc.getPrefs();
        // A 120 by 120 default is passed in for use when the preferences have no thumbnail size.
        thumbSize = prefs.getThumbsSize(new Dimension(120, 120));

        forceRenderFileCaching = doc.isSet(jiDocumentConfig.FORCE_RENDER_FILE_CACHING);

        // Thumbnails get no status handler, so statusListener stays null for them.
        if (!thumbnail)
            this.statusListener = new imageStatusHandler();

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
            jiLogManager.logText(contextId, "jiIH 1");

        ia = new jiImageAnnotate(this, contextId);

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
            jiLogManager.logText(contextId, "jiIH 2");

        docListener = statusListener;
        setLayout(null);

        setAcceptFocus(true);
        setIgnoreTAB(true);

        drawZone = new jiDrawZone(this);
        drawZone.setBorderStyle(0);

        imageStub = new HeadlessImageStub();

        // Only non-thumbnail stubs are named; a thumbnail stub keeps its default name.
        if (!isThumbnail())
            imageStub.setName("eventpanel-0");

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
            jiLogManager.logText(contextId, "jiIH 3");

        // vScroll has not been assigned at this point in the constructor, so the width keeps its
        // initial 18.
        if (vScroll != null)
            scrollbarWidth = vScroll.getMinimumWidth();

        // The scrollbar width never drops below 18 pixels.
        scrollbarWidth = Math.max(scrollbarWidth, 18);
        setInsets(new Insets(0, 0, 0, 0));
        /** remember what the last zoom scale is. */
        lastNoneZoomScale = scale;

        /** enable the asynchronous dispatcher thread. */
        if (jiUtil.isDispatchHandlerEnabled(doc))
        {
            // Without this dispatcher eventDispatcher stays null, and status events are then
            // processed on the calling thread when dispatching is disabled.
            eventDispatcher = new jiDispatcher("jiImageHandlerEvents", contextId);
            eventDispatcher.addDispatchListener(this);
        }

        // Read once at construction; later changes to the configuration do not affect this
        // instance.
        accuratePageCountSupport = jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, contextId);

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
            jiLogManager.logText(contextId, "jiIH 4");
    }

    @Override
    public jiDocument getParentDocument()
    {
        return parent;
    }

    /**
     * @param printingSeparator boolean
     */
    @Override
    public final void setPrintingSeparator(boolean printingSeparator)
    {
        this.printingSeparator = printingSeparator;
    }

    /**
     *  @param booOriginalSize Flag indicating whether to print at the original size.
     */
    @Override
    public void setPrintOriginalSize(boolean booOriginalSize)
    {
        originalSize = booOriginalSize;
    }

    /**
     *  @return boolean	Flag indicating whether to print at the original size.
     */
    @Override
    public boolean isPrintOriginalSize()
    {
        return originalSize;
    }

    /**
     * Inheriting class to supply this component.
     * @return java.awt.Component
     */
    @Override
    public Component initializeHToolbar()
    {
        return null;
    }

    public Container getDrawZone()
    {
        return drawZone;
    }

    /**
     * Sets the overlay options.
     */
    @Override
    public void setOverlay(boolean booOverlay, int magenta, int cyan, int yellow, int alpha, boolean merge, boolean first)
    {
        this.booOverlay = booOverlay;

        // The narrowing casts keep only the low 8 bits, so 255 is stored as -1 and 256 as 0; the
        // magenta, cyan and yellow arguments go into the red, green and blue fields in that order.
        monoRed = (byte) magenta;
        monoGreen = (byte) cyan;
        monoBlue = (byte) yellow;
        monoAlpha = (byte) alpha;
        monoMerge = merge;
        monoFirst = first;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isOverlay()
    {
        return booOverlay;
    }

    /**
     * @return boolean
     */
    @Override
    public final boolean isEnablePageSelect()
    {
        return enablePageSelect;
    }

    /**
     * context.keyPressed event handler.
     */
    @Override
    public void keyPressed(KeyEvent keyEvent)
    {
        // Any key press clears the clip-copied and area-zoomed flags before annotation keys are
        // handled.
        clipCopied = false;
        areaWasZoomed = false;

        // Annotation keys reach processAnnotationKey only after registration; other key presses
        // are otherwise ignored here.
        if (annotationKeysRegistered)
            processAnnotationKey(keyEvent);
    }

    /**
     *	Shows the trial message on the centre of the image.
     */
    @Override
    public final void showTrial()
    {
        if (jiUtil.isTrial(parentId))
            loadTrialLogo();
        else
            trialPicAdded = false;
        // Runs whether or not this is a trial, so a logo already flagged as bad is logged again on
        // each call.
        showAnnoyingTrialMessage();

        repaint();
    }

    private void loadTrialLogo()
    {
        // Guarded so the resource is loaded at most once per instance.
        if (!trialPicAdded)
        {
            try
            {
                if (trialImage == null)
                {
                    trialImage = jiRepository.loadImageResource(12, this, "trial.gif", "trial.v1", this, parentId);

                    if (trialImage != null)
                    {
                        trialPicWidth = trialImage.getWidth(null);
                        trialPicHeight = trialImage.getHeight(null);
                    }
                }
            }
            catch (final Exception _Err)
	        {
    	        jiLogManager.handleException(parentId, _Err);
	        }

            // whether the above worked or not, retry is not needed.
            trialPicAdded = true;

            //if trial.gif resource cant be found or opened
            if (trialImage == null)
                jiUtil.trialDodgy = true;

            //if trial.gif isnt a proper gif
            if ((trialPicWidth <= 0) || (trialPicHeight <= 0))
            {
                // Image.getWidth(null) and getHeight(null) return -1 while the size is not yet
                // known, so a logo that is still loading is also flagged here; when loading failed
                // both values stay 0 and land here too.
                jiUtil.trialDodgy = true;
                jiLogManager.logText(parentId, "trial.v1 is empty or corrupt! (" + trialPicWidth + ", " + trialPicHeight + ')');
            }
        }
    }

    private final void showAnnoyingTrialMessage()
    {
        if (jiUtil.trialDodgy)
        {
            jiLogManager.logText(parentId, "Valid trial.v1 not found, informing user.");
        }
    }

    @Override
    public void setEnhanceToolsVisible(boolean booVisible)
    {
    }

    /**
     * @param booAllowEdit boolean
     */
    @Override
    public final void setAnnotateEditAllowed(boolean booAllowEdit)
    {
        allowEditAnnotate = booAllowEdit;
    }

    /**
     * @return boolean
     */
    @Override
    public final boolean isAnnotateEditAllowed()
    {
        // Editing needs all three at once: this instance's flag, the ALLOW_ANNOTATE setting and an
        // available annotation licence; the setter alone cannot enable it.
        return (allowEditAnnotate && jiConfig.isSet(jiConfig.ALLOW_ANNOTATE, parentId) && jiUtil2.isAnnotLicAvailable(parentId));
    }

    /**
     * context.setANnotToolsVisible event handler.
     */
    @Override
    public void setAnnotToolsVisible(boolean booVisible)
    {
        // Thumbnails keep their annotation tool setting; only a real change on a full view is
        // stored.
        if ((annotTool != booVisible) && !thumbnail)
        {
            annotTool = booVisible;
        }
    }

    @Override
    public void setImageToolsVisible(boolean booVisible)
    {
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isImageToolsVisible()
    {
        return imageTools;
    }

    /**
     * @return boolean
     */
    public boolean isEnhanceToolVisible()
    {
        return enhanceTool;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isAnnotToolsVisible()
    {
        return annotTool;
    }

    /**
     * @param strDescription java.lang.String
     */
    @Override
    public void setDescription(String strDescription)
    {
        description = strDescription;
    }

    /**
     * @return java.lang.String
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the description followed by the page number, or null if there is no description.
     */
    @Override
    public final String getPageDescription()
    {
        // getPage() is zero based, so page index 0 is shown as 1, for example "desc, " +
        // strRes(271) + " 1". An empty or null description gives null.
        if (!jiUtil.isEmpty(getDescription()))
            return (getDescription() + ", " + strRes(271) + ' ' + (getPage() + 1));

        return null;
    }

    /**
     * @param enhanceDuringPrinting boolean
     */
    @Override
    public void setAllowEnhanceDuringPrinting(boolean enhanceDuringPrinting)
    {
        allowEnhanceDuringPrinting = enhanceDuringPrinting;
    }

    /**
     * @param isThumbnail boolean
     */
    @Override
    public void setThumbnail(boolean isThumbnail)
    {
        if (thumbnail != isThumbnail)
        {
            thumbnail = isThumbnail;

            // Keeps the header's and the annotation processor's thumbnail flags in step with this
            // one; either may still be null before a page is loaded.
            if (imageHeader != null)
                imageHeader.thumbnail = thumbnail;

            if (annotationProcessor != null)
                annotationProcessor.setThumbnail(isThumbnail);
        }
    }

    @Override
    public boolean isThumbnail()
    {
        return thumbnail;
    }

    @Override
    public void setViewMode(int mode)
    {
        if (viewMode != mode)
        {
            // Any real mode change drops the annotations copy; setting the same mode again leaves
            // it in place.
            clearAnnotationsCopy();

            // Checks the old mode before it is overwritten below; moving away from mode 5 or 6
            // raises justChangedMode, and the flag is never cleared here.
            if ((viewMode == 5) || (viewMode == 6))
                justChangedMode = true;

            viewMode = mode;
        }
    }

    @Override
    public int getViewMode()
    {
        return viewMode;
    }

    /**
     * Enable/disable imagehandler's processing of its logic to generate images from chunks.
     * @param isGenerateImageEnabled boolean
     */
    @Override
    public final void setGenerateEnabled(boolean isGenerateImageEnabled)
    {
        generaterEnabled = isGenerateImageEnabled;

        // The temporary image is released before drawing is disabled; drawEnabled always follows
        // the generate flag, so enabling generation also re-enables drawing.
        if (!isGenerateImageEnabled)
            flushTempImageInternal();

        drawEnabled = isGenerateImageEnabled;
    }

    /**
     * is Image generation enabled.
     * @return boolean
     */
    @Override
    public final boolean isGenerateEnabled()
    {
        return generaterEnabled;
    }

    /**
     * @return java.awt.Image
     */
    @Override
    public final Image getTempImage()
    {
        // Returns the wrapper's current image, which is null after a flush.
        return tempImage.getTempImage();
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isTempImageNull()
    {
        return isTempImageNull(true);
    }

    /**
     * @param isGenerateImage boolean
     * @return boolean
     */
    @Override
    public boolean isTempImageNull(boolean isGenerateImage)
    {
        // tempImage is final and set at construction, so this branch is always taken; the
        // isGenerateImage argument does not affect the result.
        if (tempImage != null)
            return (tempImage.getTempImage() == null);

        return true;
    }

    /**
     * flush the temporary image and dispose of it.
     */
    @Override
    public void flushTempImageInternal()
    {
        if (!isTempImageNull())
        {
            // release the graphics resources held by the image
            jiGraphicsUtils.releaseImage(tempImage.getTempImage());
            tempImage.clearTempImage();
        }
    }

    /**
     * flush the temporary image and dispose of it.
     */
    @Override
    public void flushTempImage()
    {
        flushTempImageInternal();
        // -1 marks that no grabbed image is held once the temporary image has been flushed.
        grabbedImageId = -1;
        // The wrapper's own flush runs last, after the internal flush and the id reset.
        tempImage.flushTempImage(false);
    }

    /**
     * create the shared caches if they do not exist yet.
     */
    private void initialiseCache(Object caller)
    {
        // The RGB and document caches are static and shared by every instance; the first instance
        // to get here fixes the RGB limit from its own parentId's CACHE_RGB_LIMIT. fileCache is
        // per instance.
        if (rgbManagedCache == null)
        {
            rgbManagedCache = new jiCacheManagedFilenames(parentId);
            rgbManagedCache.setCacheLimit(jiDocumentConfig.getLong(parentId, jiDocumentConfig.CACHE_RGB_LIMIT));
        }

        if (documents == null)
            documents = new jiCacheObject<>(parentId);

        if (fileCache == null)
            fileCache = jiCacheFile.getCacheFile(parentId);
    }

    /**
     * Returns the imageHeader of a current page.
     * @return jiImageHeader
     */
    @Override
    public final jiImageHeader getImageHeader()
    {
        return imageHeader;
    }

    /**
     * Returns the current filename of the file loaded.
     * @return java.lang.String
     */
    @Override
    public final String getFilename()
    {
        // Concatenation means a null filename comes back as the text "null"; this method never
        // returns null.
        return ("" + filename);
    }

    @Override
    public final void releaseImageResources()
    {
        // getCenterPoint is called while the temporary image still exists, before it is flushed.
        getCenterPoint();
        flushTempImage();
    }

    /**
     *  flag this imageHandler as stopping.
     */
    @Override
    public final void setStopping(boolean doIt)
    {
        stopping = doIt;
    }

    /**
     * Attempt to set scroll position according to our bitmap's current viewport.
     */
    private final void revertScroll()
    {
        // Recentres only after a first draw with a header present, and only when neither
        // keepScrollPercent nor a disabled revertScrollEnabled asks to hold the current position.
        if ((imageHeader != null) && (imageDrawnOnce) && (!keepScrollPercent) && (revertScrollEnabled))
            recenterDocument();
    }

    @Override
    public final void setDrawingEnabled(boolean doDrawing)
    {
        drawEnabled = doDrawing;
    }

    /**
     * Set the current open document.
     * @param newDoc jiFileRead
     */
    @Override
    public final void setCurrentOpenDoc(jiFileRead newDoc)
    {
        strCurrentOpenDoc = newDoc;
    }

    @Override
    public final void setPrintProcessor(boolean isPrinting)
    {
        printProcessor = isPrinting;
    }

    /**
     * Set whether this image is fully printed.
     * @param isPrinting boolean
     */
    @Override
    public final void setFullPrint(boolean isPrinting)
    {
        fullPrint = isPrinting;
    }

    @Override
    public final boolean isFullPrint()
    {
        return fullPrint;
    }

    /**
     *  set the document RGB cache size.
     */
    private final void setRGBCacheLimit(long limit)
    {
        // rgbManagedCache stays null until initialiseCache has run, so this and getRGBCacheLimit
        // must only be called after it.
        rgbManagedCache.setCacheLimit(limit);
    }

    /**
     *  get the document RGB cache size.
     */
    private final long getRGBCacheLimit()
    {
        return rgbManagedCache.getCacheLimit();
    }

	/**
	 * Takes a jiViewState and applies it to the current states.
	 * Note this will NOT reset the image or anything, just set the states.
	 * @param state
	 */
	@Override
	public final void setStates(jiViewState state) {
		// Sets the states only; no redraw and no saving of annotations.
		setStates(state, false);
	}

	/**
	 * Takes a jiViewState and applies it to the current states.
	 *
	 * If refreshImage is true, the image will be refreshed, but the current
	 * drawing data will not be cleared.
	 *
	 * @param state
	 * @param refreshImage
	 */
	@Override
	public final void setStates(jiViewState state, boolean refreshImage)
	{
		// A non-null state is copied, so later changes to the caller's object do not reach this
		// handler; null clears existing states and does nothing when there are none.
		if (state != null)
            states = new jiViewState(state);
		else if (states != null)
            clearStates();

        // Refresh the image
        if (refreshImage)
        {
            pixelScroll = true;

            // With maintainHighlight set, the old highlight is cleared before the redraw, so it is
            // not carried into the refreshed image.
            if (maintainHighlight)
                clearAreaHighlight();

            // Annotations are saved before the redraw, so pending edits are not lost when the
            // image is rebuilt.
            saveAnnotation(false, false);
            // Must be set before redraw so the redraw applies the scroll position again.
            setScrollValue = true;
            // Redraws with both arguments true after the states above have been applied.
            redraw(true, true);
        }
    }

    @Override
    public final jiViewState getStates()
    {
        return states;
    }

}
