package ji.image;

import static ji.document.jiDocumentConfig.WAIT_FOR_SIGNAL_FIRST_RENDER;
import static valritor.logging.jiLogManager.handleException;
import static valritor.logging.jiLogManager.hasAnyTraceParametersSet;
import static valritor.logging.jiLogManager.isTrace;
import static valritor.logging.jiLogManager.logText;
import static valritor.logging.jiLogManager.showAppletSynchronize;
import static valritor.logging.jiLogManager.showClose;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager.TraceParameter;

/**
 * Displays image pages and generates their bitmaps (DIBs), either directly or on a worker thread.
 */
public class jiImageHandler extends jiPanel implements
        AdjustmentListener,
        jiStatusListener,
        ActionListener,
        jiDispatchListener,
        jiJavaScriptFirer,
        ji.image.api.jiImageHandler,
        ImageGetter {
    private int scale = 2;
    private boolean allowReinstateMag;
    private jiViewState states;
    private jiImageHeader imageHeader;
    protected final Rectangle displayBounds = new Rectangle();
    private int page;
    private boolean noAbort;
    private ImageStub imageStub;
    private jiScrollbar vScroll;
    private jiScrollbar hScroll;
    private boolean verticalBar;
    private boolean horizontalBar;
    private boolean clearImageArea = true;
    private boolean noErrorFile;
    private boolean absoluteScroll;
    private boolean pixelScroll;
    private boolean drawImage;
    String documentFilename;
    private boolean enabled = true;
    private boolean renderUpdates = true;
    protected Rectangle visRect;
    private final ImageWrapper tempImage = new ImageWrapper();

    private boolean revertScrollEnabled = true;
    private boolean generaterEnabled = true;
    private boolean keepScrollPercent;
    /**
     * -1 means no stored scroll percent.
     */
    private int hScrollPercent = -1;
    private int vScrollPercent = -1;
    private jiDIBRead readOnlyDIB;
    private DibWorkerThread asyncDibWorker = new DibWorkerThread();
    private boolean aborting;
    private boolean abortingDIB;
    private boolean drawActualImage = true;
    private boolean lastPageDiffAspect;
    /**
     * Atomic because the worker thread and the calling thread both read and write it.
     */
    private final AtomicBoolean generatingDib = new AtomicBoolean(false);
    final private jiDocument parent;
    private String printedFilename;
    private boolean generateEnabled = true;
    private boolean thumbnail;
    private boolean netCacheAborted;
    private boolean drawEnabled = true;
    private boolean waitingForAnnotations;
    private boolean stopping;
    private int browserPrint;
    private boolean firstGenerate = true;
    private boolean settingScrollPercents;
    private Throwable getOpenError;
    private Object backgroundImage;
    private Object[] backgroundImages;

    /**
     * Runnable handed to the DIB worker. It sets IS_DIB_THREAD before doRun and asks doRun to keep
     * the worker thread.
     */
    private class jiImageHandlerPageWrapper implements Runnable {
        int pageNumber;

        private jiImageHandlerPageWrapper(final int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public final void run() {
            IS_DIB_THREAD.set(true);
            doRun(pageNumber, true);
        }
    }

    @Override
    public final void generate(final boolean force) {
        // The page is read once at entry. The worker and ensureCorrectReadOnlyDib use this value.
        final int page = getPage();
        // When the document waits for its first-render signal, nothing is generated and no state
        // is changed.
        if (this.parent != null &&
            this.parent.isSet(WAIT_FOR_SIGNAL_FIRST_RENDER) &&
            this.parent.isWaitingForRenderSignal()) {
            return;
        }
        boolean async = false;
        boolean generate = false;

        if (this.waitingForAnnotations) {
            return;
        }

        if (this.stopping) {
            this.drawActualImage = true;
            return;
        }

        // settingScrollPercents is true only while setScrollPercents runs. A generate arriving
        // then is dropped and leaves drawActualImage set.
        if (this.settingScrollPercents) {
            this.drawActualImage = true;
            return;
        }

        try {
            if (this.browserPrint > 0) {
                async = false;
            }
            if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                              this.thumbnail + "/Gen1");
            }
            if (null != this.imageHeader && this.generateEnabled && this.generaterEnabled && this.drawEnabled) {
                try {
                    setNotAborted();
                    if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                                      this.thumbnail + ":Gen2");
                    }
                    if (isTrace(TraceParameter.TRACE_PAINT)) {
                        logText(this.parentId, this.thumbnail + ":Gen4");
                    }
                    // The isGenerating guard keeps a second generation from starting while one is
                    // in progress.
                    if (null != this.imageHeader && !isGenerating()) {
                        if (isTrace(TraceParameter.TRACE_PAINT)) {
                            logText(this.parentId, this.thumbnail + ":Gen5");
                        }

                        setIPHints();
                        setImageBounds(false);
                        if (this.firstGenerate) {
                            setScrollPercents();
                            this.firstGenerate = false;
                        }
                        getDisplayParameters();
                        generate = true;
                    }
                    if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                                      this.thumbnail + ":Gen6");
                    }
                    if (generate) {
                        if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                                          this.thumbnail + ":Gen7");
                        }
                        // The finally below clears this flag on every path, including right after
                        // a worker thread has been started.
                        setGenerating(true);
                        initGeneration();
                        setImageComplete(false);
                        if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                                          this.thumbnail + ":Gen8/" +
                                                                          this.tempImage.getTempImage());
                        }
                        if (async) {
                            waitForDIB();
                            waitForSettingPage();
                            ensureCorrectReadOnlyDib(page);
                        }

                        // Without a read-only DIB, async work goes to a worker thread. Otherwise
                        // the DIB is built on the calling thread from the page field and
                        // completion is marked here.
                        if (null == this.readOnlyDIB && async) {
                            try {
                                this.asyncDibWorker.startThread(new jiImageHandlerPageWrapper(page),
                                                                this.parentId);
                            } catch (Exception ex) {
                                handleException(this.parentId,
                                                ex);
                            }
                        } else {
                            generateDib(this.page);
                            if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                                              this.thumbnail + ":Gen10");
                            }
                            showPageStatus(this.parent.getPageProposedOrViewing());
                            enableTools(this.enabled);
                            this.drawImage = true;
                            setImageComplete(true);
                            this.clearImageArea = false;
                            setGenerating(false);
                        }
                        repaint();
                        this.allowReinstateMag = true;
                    }
                } finally {
                    if (isTrace(TraceParameter.TRACE_PAINT)) {
                        logText(this.parentId, this.thumbnail + ":Gen13");
                    }
                    setGenerating(false);
                }
            }
        } finally {
            if (isTrace(TraceParameter.TRACE_PAINT)) {
                logText(this.parentId, this.thumbnail + ":Gen14");
            }
        }
    } // generate

    private final void setScrollPercents() {
        try {
            if (this.keepScrollPercent) {
                this.settingScrollPercents = true;
                // Bounds are computed with true and the scroll positions are set before any offset
                // is derived, so displayBounds and the bar maxima used below already reflect this
                // page.
                setImageBounds(true);
                setScrollPositions();

                if (null != this.states) {
                    if (this.pixelScroll) {
                        // states hold image pixels that are scaled to display pixels and pulled
                        // back 5 pixels. For example, xPercent 500, display width 2000 and image
                        // width 1000 give -5 + 1000 = 995, so x becomes -995. imageHeader is not
                        // null-checked here; generate reaches this only with a header.
                        final int xOffset = (int) (-5d + (this.states.xPercent * this.displayBounds.width)
                                                        / this.imageHeader.getWidth());
                        final int yOffset = (int) (-5d + (this.states.yPercent * this.displayBounds.height)
                                                        / this.imageHeader.getHeight());
                        this.displayBounds.x = Math.round(-xOffset);
                        this.displayBounds.y = Math.round(-yOffset);
                    } else {
                        if (this.parent.isAbsoluteXYStates() || this.absoluteScroll) {
                            if (this.absoluteScroll) {
                                final int xOffset = (int) (-5d + (this.states.xPercent * this.displayBounds.width)
                                                                / this.imageHeader.getWidth());
                                final int yOffset = (int) (-5d + (this.states.yPercent * this.displayBounds.height)
                                                                / this.imageHeader.getHeight());
                                this.displayBounds.x = Math.round(-xOffset);
                                this.displayBounds.y = Math.round(-yOffset);
                            } else {
                                // In this branch the state value is a display coordinate that is
                                // centred in the visible area. For example, xPercent 800 and
                                // visRect width 600 give x = -800 + 300 = -500. The half width
                                // uses integer division.
                                this.displayBounds.x = (int) Math.round(-this.states.xPercent + (this.visRect.width / 2));
                                this.displayBounds.y = (int) Math.round(-this.states.yPercent + (this.visRect.height / 2));
                            }
                        } else {
                            // Plain percent of the display size. For example, xPercent 25 with
                            // width 2000 gives 500.
                            this.displayBounds.x = (int) Math.round((this.states.xPercent * this.displayBounds.width) / 100d);
                            this.displayBounds.y = (int) Math.round((this.states.yPercent * this.displayBounds.height) / 100d);
                        }
                    }
                    checkScrollBounds();
                } else {
                    if (this.vScrollPercent >= 0 && this.verticalBar) {
                        // A percent of -1 means unset. For example, 50 percent of a maximum of
                        // 3000 gives y = -1500.
                        this.displayBounds.y = (int) Math.round(-(this.vScrollPercent * (double) this.vScroll.getMaximum())
                                                                / 100d);
                    }
                    if (this.hScrollPercent >= 0 && this.horizontalBar) {
                        this.displayBounds.x = (int) Math.round(-(this.hScrollPercent * (double) this.hScroll.getMaximum())
                                                                / 100d);
                    }
                }
                setScrollPositions();
                setScrollVisibility();
                // firstGenerate is still true here because generate clears it only after this
                // method returns, so the stored bar percents are applied only on the first
                // generation and only when there are no view states.
                if (this.firstGenerate && null == this.states) {
                    setVScroll(this.vScrollPercent);
                    setHScroll(this.hScrollPercent);
                }
                // After the adjusted pass above, bounds are recomputed with false for normal
                // drawing.
                setIPHints();
                setImageBounds(false);
            }
        } catch (Exception ex) {
            handleException(this.parentId,
                            ex);
        } finally {
            // Cleared on every exit. Exceptions are logged, not rethrown.
            this.settingScrollPercents = false;
        }
    } //end setScrollPercents

    @Override
    public final void initGeneration() {
        if (this.stopping) {
            return;
        }
        enableTools(false);
        if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                          this.thumbnail + ":IG1");
        }
        // Running render and DIB work are aborted before the image is reset and the translation
        // tables are rebuilt.
        abortRender();
        abortDIB();
        // lastPageDiffAspect is consumed by every generation: it disables scroll reverting once,
        // then is reset below.
        if (this.lastPageDiffAspect || this.keepScrollPercent) {
            this.revertScrollEnabled = false;
        } else {
            this.revertScrollEnabled = true;
        }
        validateAction(false);
        this.lastPageDiffAspect = false;
        // Thumbnails keep their own stub bounds.
        if (!isThumbnail()) {
            this.imageStub.setBounds(this.displayBounds);
        }
        showPageStatus(this.parent.getPageProposedOrViewing());
        showPercent(0);
        resetImage();
        if (this.imageHeader != null) {
            this.imageHeader.filename = this.documentFilename;
        } else {
            // A missing header is reported only when some tracing is enabled. Otherwise it is
            // silently skipped.
            if (hasAnyTraceParametersSet() || isTrace(TraceParameter.TRACE_EXCEPTION)) {
                //Only do this if someone is actually looking...
                handleException(this.parentId, new Exception("imageHeader is null when setting filename"));
            }
        }
        setTranslationTables();
        getDisplayParameters();
        setIPHints();
    } // initGeneration

    /**
     * Generates the DIB of the given page while holding the async DIB lock. If generation fails and the
     * error text does not mention null, the page is set again and generated anew.
     */
    @Override
    public final void doRun(int pageNumber,
                            boolean keepThread) {
        boolean regenerate = false;
        try {
            try {
                if (!this.aborting) {
                    if (isTrace(TraceParameter.TRACE_SYNCHRONIZED)) {
                        logText(this.parentId,
                                "IH: doRun synchronizing");
                    }
                    synchronized (getAsyncDIBLock()) {
                        if (isTrace(TraceParameter.TRACE_SYNCHRONIZED)) {
                            logText(this.parentId,
                                    "IH: doRun synchronized");
                        }
                        // aborting is checked again after the lock is taken, because an abort can
                        // be requested while this thread waits for it.
                        if (!this.aborting) {
                            try {
                                generateDib(pageNumber);
                            } finally {
                                setGenerating(false);
                            }
                        }
                        if (isTrace(TraceParameter.TRACE_SYNCHRONIZED)) {
                            logText(this.parentId,
                                    "IH: doRun end synchronized");
                        }
                    }
                }
            } catch (Throwable ex) {
                handleException(this.parentId,
                                ex);
                boolean processError = true;
                if (this.parent != null &&
                    (this.parent.isShuttingDown() || this.parent.isClosing())) {
                    // Errors are not processed while shutting down
                    processError = false;
                }

                if (processError) {
                    if (!this.aborting && !this.netCacheAborted) {
                        try {
                            // A failure whose text contains "null" in any case, such as a
                            // NullPointerException, is never retried. Any other failure sets the
                            // page again and regenerates unless noErrorFile is set.
                            if (ex.toString().toLowerCase().indexOf("null") < 0) {
                                if (!this.noErrorFile) {
                                    this.getOpenError = ex;
                                    // The page is cleared to -1 and the DIB closed before setPage,
                                    // so the same page number is set again from a cleared state.
                                    // getOpenError holds the failure only for this span and is
                                    // always cleared in the finally below.
                                    final int page = this.page;
                                    this.page = -1;
                                    closeDIB();
                                    setPage(page,
                                            this.scale);
                                    // The flag is read again after setPage. If it is now set, the
                                    // error is logged instead of regenerating.
                                    if (this.noErrorFile) {
                                        handleException(this.parentId,
                                                        ex);
                                    } else {
                                        regenerate = true;
                                    }
                                } else {
                                    handleException(this.parentId,
                                                    ex);
                                }
                            }
                        } catch (Exception ex2) {
                            handleException(this.parentId,
                                            ex2);
                        } finally {
                            this.getOpenError = null;
                        }
                        if (isTrace(TraceParameter.TRACE)) {
                            ex.printStackTrace();
                        }
                        enableTools(this.enabled);
                    }
                }
            }
        } finally {
            // The worker slot is released before any regeneration, and generate(true) below runs
            // outside the async DIB lock.
            this.asyncDibWorker.clearThread(keepThread);
            if (isTrace(TraceParameter.TRACE) ||
                showAppletSynchronize ||
                showClose ||
                isTrace(TraceParameter.TRACE_SYNCHRONIZED)) {
                logText(this.parentId, "do run complete");
            }
        }
        try {
            if (regenerate) {
                generate(true);
            }
        } catch (Exception ex) {
            handleException(this.parentId,
                            ex);
        } finally {
            if (isTrace(TraceParameter.TRACE) ||
                showAppletSynchronize ||
                showClose ||
                isTrace(TraceParameter.TRACE_SYNCHRONIZED)) {
                logText(this.parentId, "do run generate complete");
            }
        }
    } // doRun

    @Override
    public final boolean isGeneratingDib() {
        return this.generatingDib.get();
    }

    @Override
    public final void setGeneratingDib(boolean generatingDib) {
        this.generatingDib.set(generatingDib);
    }

    /**
     * Acts only when a worker thread exists, no DIB abort is already running and nothing is
     * printing. Returns true if any wait reports an abort.
     */
    private final boolean abortDIB() {
        boolean aborted = false;
        try {
            if (this.asyncDibWorker.getCurrentThreadCount() > 0) {
                if (!this.abortingDIB) {
                    if (!isPrinting()) {
                        if (isTrace(TraceParameter.TRACE_PAINT)) {logText(this.parentId,
                                                                          this.thumbnail + ":AbortDIB");
                        }
                        try {
                            // With noAbort the abortingDIB flag is not raised, but the waits still
                            // run.
                            if (!this.noAbort) {
                                this.abortingDIB = true;
                            }
                            aborted |= waitForDIB();
                            aborted |= waitForAsync();
                            if (this.renderUpdates) {
                                showStatus("");
                            }
                        } finally {
                            // Runs even if a wait throws, so the worker thread is cleared and
                            // abortingDIB is always reset.
                            this.asyncDibWorker.clearThread(false);
                            this.abortingDIB = false;
                        }
                        aborted |= waitForRenderThread();
                    }
                }
            }
        } catch (Exception ex) {
            handleException(this.parentId,
                            ex);
        }
        return aborted;
    } // abortDIB

    private final boolean waitForAsync() {
        boolean result = false;
        try {
            // While stopping, the wait is skipped. Exceptions are logged and give false.
            if (!isStopping()) {
                result = this.asyncDibWorker.waitForAsync(this);
            }
        } catch (Exception ex) {
            handleException(this.parentId,
                            ex);
        }
        return result;
    }

    @Override
    public final void setPrintedFilename(String printedFilename) {
        this.printedFilename = printedFilename;
    }

    /**
     * A single background image serves every page. Otherwise the array entry is used when the
     * array length is at least pageNumber. Null is returned when neither applies.
     */
    protected Object getPageBackgroundImage(final int pageNumber) {
        if (this.backgroundImage != null) {
            return this.backgroundImage;
        }
        if (this.backgroundImages != null &&
            this.backgroundImages.length >= pageNumber) {
            return this.backgroundImages[getPage0base(pageNumber)];
        }
        return null;
    }
}
