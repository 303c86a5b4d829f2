package ji.document;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.image.jiViewState;
import ji.io.jiFileUtils;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.util.jiFindResultItem;
import ji.util.jiUtil;
import ji.util.jiUtil2;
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

import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener,
        jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener,
        jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

    private jiDocumentConfig config;

    protected final jiDocHandler document;

    boolean docIsNewWindow;

    private String keepAlive;

    private int keepAliveTime;

    private jiThread keepAliveThread;

    private boolean showPrintStatus = true;

    private boolean userAction;

    private int numSelected;

    private boolean docLoaded;

    private boolean closed = true;

    private jiViewState savedStates;

    private boolean checkAreaZoom = true;

    private boolean checkAreaCrop = true;

    private boolean[] selectedPages;

    private boolean[] selectedPagesCopy;

    private int numSelectedCopy;

    private Object currentlyOpeningDoc;

    private jiViewState states;

    private AtomicBoolean settingInvert = new AtomicBoolean();

    private boolean settingInvertValue;

    private URL helpURL;

    private String helpTarget = "_blank";

    String parentId;

    private int[] defaultPageRotations;

    /**
     * The vector of find results.
     */
    private final Vector<jiFindResultItem> findResults = new Vector<jiFindResultItem>();

    /**
     * Index of the selected find result, -1 when none is selected.
     */
    int findResultSelection = -1;

    private boolean xyStates;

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
                return (jiFindResultItem) findResults.elementAt(resultIndex);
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
        if (states == null || states.view == 5 || states.view == 6 || states.rotation == -1) {
            return document.getRotation();
        } else {
            return states.rotation;
        }
    }

    @Override
    public final int getFullPageFullImageRotation() {
        if (states == null || states.view == 5 || states.view == 6 || states.rotation == -1) {
            return document.getFullPageFullImageRotation();
        } else {
            return states.rotation;
        }
    }

    @Override
    public final int getFullPageFullImageFlip() {
        // Same rule as getRotation, but the flip field decides whether the handler's value is
        // used.
        if (states == null || states.view == 5 || states.view == 6 || states.flip == -1) {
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
            return this.states.view == 5 || this.states.view == 6 ? this.document == null ? false : this.document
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
        int typeOfAbort = 4;

        if ("complete".equalsIgnoreCase(message)) {
            typeOfAbort = 1;
        } else if ("user abort".equalsIgnoreCase(message)) {
            typeOfAbort = 2;
        } else if ("system abort".equalsIgnoreCase(message)) {
            typeOfAbort = 3;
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
}
