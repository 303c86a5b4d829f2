package ji.document;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiUpdatePanel;
import ji.image.jiTransformation;
import ji.io.Entitlement;
import ji.io.EntitlementImpl;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.res.jiVersionText;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiLock;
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

/**
 * This is the view panel component for the image. It encapsulates the
 * jiDocHandler document object and the jiUpdatePanels.
 */

public class jiDocument extends jiPanel implements ActionListener, jiPageListener,
                                                   jiStatusListener, jiDisplayListener,
                                                   jiClipListener, jiJavaScriptListener,
                                                   jiCleanUp, ItemListener, jiDispatchListener,
                                                   jiDocumentListener,
                                                   jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback,
                                                   jiSearchListener, jiDocumentDS, jiFilterContext,
                                                   jiLogger
{

    private jiDocumentConfig config;
    protected final jiDocHandler document;
    private boolean initialisationComplete;
    private boolean viewButtons = true;
    boolean docIsNewWindow;
    private boolean jbInitInProgress;
    private boolean validatingComponents;
    private boolean keyIsPressed;
    private final jiLock keyLock;
    private boolean appletStoppedFinally;
    jiUpdatePanel progressInformation;
    private boolean initialised;
    private boolean docButtonsAvailable;
    private boolean validateComponentsEnabled = true;
    private boolean blockButtonAccess;
    private boolean doUnselectOnKeyRelease;
    private boolean closing;
    private boolean appletBorder = true;
    private boolean licensed;
    private String schemaResult;
    public static int numInstances;
    /**
     * startedOk holds the result of the first start(); startedFlag records that start() has run
     * and is reset by stop(true).
     */
    private final AtomicBoolean startedOk = new AtomicBoolean(false);
    private boolean started;
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);
    private boolean allowSysColor = true;
    private Entitlement lic;
    private boolean brightnessChanged;
    private boolean contrastChanged;
    private boolean luminanceChanged;
    private boolean processKeys = true;
    private boolean canPrintMono = true;
    private boolean rememberNoSave;
    private boolean emptyClipboardOnClosePreference = true;
    String parentId;
    private boolean doResetViewMode;
    private boolean appletStopped;
    jiAdjustTool adjustTool;
    /**
     * Shared by all instances; held during start and license loading.
     */
    protected static final Object LOCK;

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

}
