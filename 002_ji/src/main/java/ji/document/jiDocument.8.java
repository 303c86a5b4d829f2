package ji.document;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import ji.annotate.jiAnnotationItemDefaults;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.jiWorksheetFilter;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiDocument extends jiPanel
        implements ActionListener,
        jiPageListener,
        jiStatusListener,
        jiDisplayListener,
        jiClipListener,
        jiJavaScriptListener,
        jiCleanUp, ItemListener, jiDispatchListener,
        jiDocumentListener,
        jiUpdatePanel,
        jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

    protected final jiDocHandler document;

    private jiDocumentToolbarsConfig documentToolbars;

    private boolean jbInitInProgress;

    private boolean searchOptionsCaseSensitivity;
    private boolean searchOptionsWholeWord;
    private boolean searchOptionsMultiple;

    private boolean userAction;

    private int numSelected;

    private boolean defaultPrintDoc = true;

    private boolean transformAllPages;

    private boolean adjustAvailable = true;

    String parentId;

    private boolean oldClearOnPage;

    private boolean buttonPressed;

    final FindData currentFindData = new FindData();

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

        private AnnotationActionEvent(Object source, int id, String command,
                jiAnnotationItemDefaults appDefaults) {
            super(source, id, command);
            this.annDefaults = appDefaults;
        }

        private jiAnnotationItemDefaults getAnnotationDefaults() {
            return annDefaults;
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
            setScale(2);
            // Views 5 and 6 are the thumbnail and two-page views set further down. A fit or scale
            // change from either returns to the single-page view 0 so the new scale is visible.
            if (getView() == 5 || getView() == 6) {
                setViewMode(0);
            }

        } else if (jsButtonID.equals("ftow")) {
            setScaleMode(1);
            if (getView() == 5 || getView() == 6) {
                setViewMode(0);
            }

        } else if (jsButtonID.equals("ftoh")) {
            setScaleMode(0);
            if (getView() == 5 || getView() == 6) {
                setViewMode(0);
            }

        } else if (jsButtonID.equals("thumbsimages")) {
            setThumbsDisplayMode(0);
        } else if (jsButtonID.equals("thumbstext")) {
            setThumbsDisplayMode(1);
        } else if (jsButtonID.equals("thumbsearch")) {
            setThumbsDisplayMode(4);
        } else if (jsButtonID.equals("thumbattach")) {
            setThumbsDisplayMode(5);
        } else if (jsButtonID.equals("thumbsdocimages")) {
            setThumbsDisplayMode(2);
        } else if (jsButtonID.equals("thumbsdoctext")) {
            setThumbsDisplayMode(3);
        } else if (jsButtonID.equals("thumbsswitch")) {
            // Toggles between images (0) and text (1). Any other thumbnail mode, such as search or
            // attachments, goes back to images.
            if (getThumbsDisplayMode() == 0) {
                setThumbsDisplayMode(1);
            } else {
                setThumbsDisplayMode(0);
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
            setViewMode(0);
        } else if (jsButtonID.equals("page")) {
            setDisplaySelected(false);
            setViewMode(0);
        } else if (jsButtonID.equals("thumbs")) {
            // View modes 1–4 place thumbnails left, top, right or bottom, 5 shows thumbnails only
            // and 6 shows two pages. Ctrl (bit 2), or a configured right click, limits the view to
            // the selected pages.
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(5);
        } else if (jsButtonID.equals("twopage")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(6);
        } else if (jsButtonID.equals("thumbsleft")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(1);
        } else if (jsButtonID.equals("thumbstop")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(2);
        } else if (jsButtonID.equals("thumbsright")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(3);
        } else if (jsButtonID.equals("thumbsbottom")) {
            final boolean rightClick = ((clickCount & 8) > 0 || (clickCount & 4) > 0);
            final boolean ctrlDown = ((clickCount & 2) > 0);
            final boolean selection = ctrlDown || (rightClick && jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS, parentId));
            setDisplaySelected(selection);
            setViewMode(4);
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
}
