package ji.document;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ji.annotate.filter.jiEditableSemiTransparentFilter;
import ji.annotate.jiAnnotationException;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.document.observer.jiDocumentObserver;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiRetrievalTextFrame;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.image.jiImageHeaderInterfaceExt;
import ji.image.jiTransformation;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.res.jiRepository;
import ji.util.jiUtil;
import ji.util.jiUtil2;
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
import ji.v1event.jiStatusListener;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public
class jiDocument
extends jiPanel
implements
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
jiLogger
{
    /**
     * Says which adjustment sliders apply; checkControlValues selects one by the current pixel
     * depth. A false flag means that control's value is never compared or sent to the document.
     */
    class jiAdjustControlsVisible
    {
        // default values
        int pixelLimit = 32;
        boolean brightness = true;
        boolean contrast = true;
        boolean luminance = true;

        public jiAdjustControlsVisible( int pixelLimit, boolean brightness, boolean contrast, boolean luminance )
        {
            this.pixelLimit = pixelLimit;
            this.brightness = brightness;
            this.contrast = contrast;
            this.luminance = luminance;
        }

        /**
         * Copies all four fields, so the copy can be changed without touching the source.
         */
        public jiAdjustControlsVisible( jiAdjustControlsVisible values )
        {
            pixelLimit = values.pixelLimit;
            brightness = values.brightness;
            contrast = values.contrast;
            luminance = values.luminance;
        }
    };

    private jiDocumentConfig config;
    protected final jiDocHandler document;
    boolean docIsNewWindow;
    private int retrievalTextCount = 100;
    private jiRetrievalTextFrame retrievalTextFrame;

    private boolean releasing;
    private boolean released;
    private AppletContext appletContext;
    private boolean releasedRes;
    protected Map<String, Color> annotationDefaultLineColors = new HashMap<>();
    protected Map<String, Color> annotationDefaultFillColors = new HashMap<>();
    private boolean adjustAvailable = true;
    private Entitlement lic;
    private boolean controlsReleased;

    jiAdjustTool adjustTool;


    private boolean testOpen;
    private int[] defaultPageRotations;
    String parentId;
    private boolean updatingImageParams;
    private Map<String, String[]> hiddenAnnotationContextButtons = new HashMap<>();
    private String saveURL;
    private int saveURLType = 0;
    private boolean saveButtonUsesURL;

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

    private boolean adjustToolsVisible;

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

    /**
     * Field initializers run in textual order, and adjustAvailable is declared and set above this
     * line, so this starts as true.
     */
    private boolean adjustVisible = adjustAvailable;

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

    private jiThread controlsThread;
    private jiControlsAdjustment controlsAdjustment;
    private boolean controlsThreadEnabled;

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

    private jiAdjustControlsVisible[] adjustControlsVisible;
    /**
     * -1 marks "no pending final value". showControlValues ignores negative values.
     */
    private int finalBrightness = -1;
    private int finalContrast = -1;
    private int finalLuminance = -1;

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

    private jiThread workingThread;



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
                    new jiWorkerThread(28));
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


    private jiEditableSemiTransparentFilter semiTransparentFilter;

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

    jiDispatcher eventDispatcher;
    jiDispatcher delayedEventDispatcher;
    jiDocAnnotation docAnnot;

    private List < KeyListener > keyListenersJava;

    private List < jiJavaScriptListener > jsListeners;
    private jiTransformation defaultTransformations;

    private Image renderedImage;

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


}
