package ji.document;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotations;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterVersion;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHandler;
import ji.image.jiViewState;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener,
        jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener,
        jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {
    protected final jiDocHandler document;

    private boolean settingPage;
    boolean docIsNewWindow;
    private boolean jbInitInProgress;
    private boolean clearedStates;
    private boolean docLoaded;
    private boolean docLoadingOK;
    private boolean thumbRendered;
    private boolean pageRendered;
    private boolean pageNowDrawn;
    private boolean pageLoaded;
    private boolean defaultSelectAnnotation;
    private boolean closing;

    /**
     * Starts true, so waitForSettingPage returns at once until closed is cleared.
     */
    private boolean closed = true;
    private boolean controlsThreadEnabled;
    private jiViewState states;
    private jiThread controlsThread;
    private boolean firstPaint = true;
    private jiAnnotate annotationProcessor;
    private boolean[] renderedPages;
    private boolean maintaintRestore = true;
    private jiAdjustControlsVisible[] adjustControlsVisible;
    protected jiAnnotations annotationCopy;
    jiDocAnnotation docAnnot;
    String parentId;
    private int lastPage;
    /**
     * -1 means no final value is pending. evaluateVisibleAdjusters resets each one to -1 once the
     * tool shows the document's value.
     */
    private int finalBrightness = -1;
    private int finalContrast = -1;
    private int finalLuminance = -1;
    private int firstThumbDisplayed;
    private int lastThumbDisplayed;
    jiDispatcher eventDispatcher;

    jiDispatcher delayedEventDispatcher;
    jiAdjustTool adjustTool;
    private boolean autoPaging;
    private boolean loopAutoPaging;
    private boolean autoPagingAlways;
    private boolean oldClearOnPage;
    private boolean closingAction;
    private jiAnnotations annotations;
    private long lastPageCountUpdate;
    private boolean updatingPageCount = false;

    /**
     * Each instance makes one paging step: it waits, then moves to the next page unless auto
     * paging has been stopped in the meantime.
     */
    class jiAutoPager implements Runnable {
        public void run() {
            try {

                jiBaseUtil.sleep(autoPagingMillisecs, 2873, parentId);
                // isAutoPaging is checked again after the sleep because paging may have been
                // switched off meanwhile.
                if (isAutoPaging()) {
                    // Clearing on page change is switched off while auto paging. The saved
                    // oldClearOnPage value is put back when event 70 finds paging has ended.
                    jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, false, parentId);
                    // Waits for any page change in progress to finish, so the next page is worked
                    // out from the settled page.
                    waitForSettingPage();
                    setPage(getPage() + 1);
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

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
         * Copies the four settings, so changes to the copy leave the source unchanged.
         */
        public jiAdjustControlsVisible(jiAdjustControlsVisible control) {
            this.pixelLimit = control.pixelLimit;
            this.brightness = control.brightness;
            this.contrast = control.contrast;
            this.luminance = control.luminance;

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
            if ((view == 5) || (view == 6)) {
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
                if (view == 0 || view == 6)
                    setView(1);
                setThumbsDisplayMode(5);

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

}
