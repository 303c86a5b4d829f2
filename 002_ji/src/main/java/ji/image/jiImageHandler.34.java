package ji.image;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiTextExtractableFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel
    implements AdjustmentListener, jiStatusListener,
        ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,
        ImageGetter {

    private int scale = 2;
    private static final Cursor cursorHand =
            new Cursor(Cursor.HAND_CURSOR);
    /**
     * Static, so one value is shared by every handler instance.
     */
    private static Cursor oldCursor;

    private boolean docVisible;
    private jiFilter fileFilter;
    /** display bounds of image */
    protected final Rectangle displayBounds = new Rectangle();
    private int page;
    private boolean dragging;
    /** drag point relative to drawZone - for image drag */
    private Point dragPoint = new Point(0, 0);
    private Point dragPointAbs;
    private Point areaPoint = new Point(0, 0);
    private boolean draggingEnabled = true;
    private jiScrollbar vScroll;
    private jiScrollbar hScroll;
    private boolean verticalBar;
    private boolean horizontalBar;
    private Point mousePressedPoint = new Point();
    private boolean clearImageArea = true;
    private boolean magOutline;
    private boolean drawImage;
    private boolean enabled = true;
    /**
     * Atomic so the completion flag can be read safely from threads other than the one that sets
     * it.
     */
    private final AtomicBoolean imageComplete = new AtomicBoolean(false);
    private boolean imageDrawn;
    private Point oldMouseDragPoint;
    private boolean repaintAfterAdjust;
    private boolean selectingAnnotation;
    private int selectedAreaAction = 0;

    private Rectangle areaHighlight;

    private String filename;

    private jiAnnotationItem annotationInDraw;

    private int maxWidth;
    private int maxHeight;

    private int lastNoneZoomScale;
    private boolean clipCopied;

    private boolean areaWasZoomed;

    private boolean draggingSelectedAnnotation;

    private final jiDocument parent;
    private boolean thumbnail;

    private boolean hideNextRenderProgress;

    private int draggingSelDisplayAmountX;
    private int draggingSelDisplayAmountY;

    private boolean mouseDown;
    private boolean mouseDownAbsolute;
    private boolean canDrag = true;
    private boolean drawingAnnotation;
    private int drawingAnnotationType = -1;

    private class jiTransform {

        int type = 0;
        int rotation = 0;
        int relativeRotation = 0;
        int flip = 0;
        boolean invert = false;
        int width = 0;
        int height = 0;
        boolean setToDefaults = true;

        public jiTransform() {

        }

        /**
         * setToDefaults is not copied, so the copy keeps its initial value of true.
         */
        public jiTransform(final jiTransform t) {
            this.type = t.type;
            this.rotation = t.rotation;
            this.flip = t.flip;
            this.invert = t.invert;
            this.width = t.width;
            this.height = t.height;
            this.relativeRotation = t.relativeRotation;
        }
    }

    private jiTransform currentTransform = new jiTransform();
    /**
     * Holds the states that preceded each applied transform; the last entry is the state just
     * before currentTransform.
     */
    private final List<jiTransform> appliedTransforms = new ArrayList<jiTransform>();

    private boolean justSavedAnnotation;
    protected jiAnnotate annotationProcessor;
    private boolean mouseInside;
    private final jiDrawZone drawZone;
    private boolean maintainHighlight;
    private boolean scrollDragging;
    private boolean canSelectAnnotation = true;
    private boolean enablePageSelect = true;

    private final String getTransformDescription(final jiTransform t) {
        String op = "";

        try {
            final String resize = strRes(420);
            final String rotate = strRes(421);
            final String flip = strRes(422);
            final String mirror = strRes(423);
            final String invert = strRes(424);

            switch (t.type) {
                case 1: // rotate
                    // A relative rotation of -90 is shown as 270; other values are shown as
                    // stored.
                    if (t.relativeRotation == -90) {
                        op = rotate + " " + 270;
                    } else {
                        op = rotate + " " + t.relativeRotation;
                    }
                    break;
                case 2: // flip
                    op = flip;
                    break;
                case 3: // mirror
                    op = mirror;
                    break;
                case 4: // resize
                    op = resize + " ";
                    int width = t.width;
                    int height = t.height;
                    // For a quarter turn the stored size is swapped so the text gives the
                    // displayed size, e.g. 800x600 at rotation 90 reads "600 800 ", with a
                    // trailing space.
                    switch (t.rotation) {
                        case 90:
                            width = t.height;
                            height = t.width;
                            break;
                        case 270:
                            width = t.height;
                            height = t.width;
                            break;
                    }
                    op += width + " ";
                    op += height + " ";
                    break;
                case 5: // invert
                    op = invert;
                    break;
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }

        return op;
    }

    @Override
    public final String getUndoHelp() {
        String help = "";

        // An empty string is returned when nothing can be undone or the current type is not 1 to
        // 5.
        if (this.appliedTransforms.size() > 0) {
            switch (this.currentTransform.type) {
                case 1:
                    help = "110";
                    break;
                case 2:
                    help = "112";
                    break;
                case 3:
                    help = "111";
                    break;
                case 4:
                    help = "109";
                    break;
                case 5:
                    help = "113";
                    break;
            }
        }

        return help;
    }

    @Override
    public final void undo() {
        if (this.appliedTransforms.size() > 0) {
            final int transform = this.currentTransform.type;
            final int count = this.appliedTransforms.size() - 1;

            // Copy the transform being undone before currentTransform is replaced, so the status
            // message below describes the operation that was removed rather than the one restored.
            final jiTransform op = new jiTransform(this.currentTransform);

            // The last applied entry becomes the current state again, and the list shrinks by one,
            // so repeated undo walks back one transform at a time until the list is empty.
            this.currentTransform = this.appliedTransforms.get(count);
            this.appliedTransforms.remove(count);

            // Only rotate, flip and mirror are reapplied here; resize and invert take effect only
            // through the translation tables, hints and image reset that follow.
            switch (transform) {
                case 1:
                    setUserRotation(this.currentTransform.rotation);
                    break;
                case 2:
                    setUserFlip(this.currentTransform.flip);
                    break;
                case 3:
                    setUserFlip(this.currentTransform.flip);
                    break;
            }

            fireDisplayUpdate(new
                    jiDisplayEvent(this,
                    15,
                    this.page));

            fireJSEvent(2, strRes(425)
                    + ":" + this.getTransformDescription(op));

            this.sendTransformation();
            this.setTranslationTables();
            this.setIPHints();
            this.resetImage();
            this.drawImage = true;
            this.clearImageArea = false;

            flushTempImage();

            // Set to -1 first so the stored scale never equals the value passed to setScale.
            scale = -1;
            setScale(this.lastNoneZoomScale);
        }
    }

    private final boolean highlightOK() {
        boolean ok;

        try {
            // Both sides must exceed 20 pixels. A max width or height of zero or less means no
            // limit, otherwise the side is clamped, e.g. 300x40 with maxWidth 200 becomes 200x40.
            if ((this.areaHighlight.width > 20) && (this.areaHighlight.height > 20)) {

                double newWidth = this.areaHighlight.width;
                double newHeight = this.areaHighlight.height;

                if (this.maxWidth > 0) {
                    newWidth = Math.min(newWidth, this.maxWidth);
                }

                if (this.maxHeight > 0) {
                    newHeight = Math.min(newHeight, this.maxHeight);
                }

                final Rectangle highlight = new Rectangle(this.areaHighlight.x,
                        this.areaHighlight.y,
                        (int) newWidth,
                        (int) newHeight);

                if ((highlight.width > 0) && (highlight.height > 0)) {
                    final boolean getScale = true;
                    final Rectangle unrotatedHighlight = getUnrotatedImageRect(highlight, getScale);

                    // The clamped rectangle must still have area after mapping back to unrotated
                    // image coordinates.
                    ok = ((unrotatedHighlight.width > 0)
                            && (unrotatedHighlight.height > 0));
                } else {
                    ok = false;
                }
            } else {
                // no area to make transformations with
                ok = false;
            }
        } catch (final Exception e) {
            // Any exception, including one from a null areaHighlight, makes the highlight count as
            // usable.
            ok = true;
        }

        return ok;
    }

    private final void startAreaRectAction(final MouseEvent event) {
        final Point displayPoint = event.getPoint();
        final Point unrotatedPoint =
                getUnrotatedImagePoint(this.areaPoint.x,
                this.areaPoint.y,
                this.displayBounds);

        setDragRectangleOrigin(unrotatedPoint);

        showStatus("O (" + unrotatedPoint.x + ", "
                + unrotatedPoint.y + ")...");

        this.parent.fireJSEvent(event.getSource(),
                69,
                "draggingRectangle",
                getPage(),
                getNumPages(),
                displayPoint.x,
                displayPoint.y);
    }

    private void dragAreaRectAction(final MouseEvent event) {
        final Point displayPoint = event.getPoint();
        final Point rectOrigin = getDragRectangleOrigin();
        final Point unrotatedPoint =
                getUnrotatedImagePoint(displayPoint.x,
                displayPoint.y, this.displayBounds);
        // Width and height are negative when the pointer is above or left of the origin.
        final int width = unrotatedPoint.x - rectOrigin.x;
        final int height = unrotatedPoint.y - rectOrigin.y;

        setDragRectangle(width, height);

        showStatus(" O (" + rectOrigin.x + ", "
                + rectOrigin.y + "), P ("
                + unrotatedPoint.x + ", "
                + unrotatedPoint.y + ") = Rect("
                + getDragRectangle().width + ", "
                + getDragRectangle().height + ")...");

        this.parent.fireJSEvent(event.getSource(),
                70,
                "draggingRectangle",
                getPage(),
                getNumPages(),
                displayPoint.x,
                displayPoint.y);
    }

    public final void endAreaRectAction(final MouseEvent event, final int button) {

        clearAreaHighlight();

        this.clearAll();

        try {
            // && binds tighter than ||: fire when dragging and no event is given, or when not
            // dragging and the event is a release. A null event while not dragging throws inside
            // the condition, the exception is swallowed, and nothing fires.
            if (isDragging() && (event == null)
                    || (!isDragging() && (event.getID() == MouseEvent.MOUSE_RELEASED))) {
                fireJSAreaEndAreaDragRect(isAreaAction(3),
                        event,
                        button);
            }
        } catch (final NullPointerException e) {
        }
    }

    @Override
    public final void endAreaRectActionUser(final int button) {
        // Fires only while a drag is in progress; the event has the document as source and zero
        // coordinates.
        if (isDragging()) {
            setDragRectangleEndStatus(button);

            this.parent.fireJSEvent(this.parent,
                    71,
                    "draggingRectangleEnd",
                    getPage(),
                    getNumPages(),
                    0,
                    0);
        }
    }

    @Override
    public final void mouseExited(final MouseEvent e) {
        this.mouseInside = false;

        displayLabel();

        // The status text is kept while dragging so the drag message stays visible.
        if (!this.dragging) {
            showStatus("");
        }

        if (this.parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE)) {
            try {
                if (this.magOutline) {
                    hideMagOutline();
                }
            } catch (final Exception exception) {
                jiLogManager.handleException(this.parentId, exception);
            }
        }

        hideAnnotationHighlight();
    }

    private final void requestIHFocus() {
        requestFocus();
    }

    @Override
    public final void requestFocus2() {
        try {
            // Focus goes to the draw zone, not to this panel, and only when focus handling is
            // enabled.
            if (jiUtil2.focusEnabled()) {
                jiUtil2.requestFocus(this.drawZone);
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    private final void drawAnnotationOnMouseReleased(final MouseEvent e,
            final jiAnnotationItem ai) {
    }

    private final void drawAnnotationOnMousePressed(final MouseEvent e,
            final jiAnnotationItem ai, final int drawingAnnoType) {
    }

    private final void convertDrawToActiveAnnotation(final Point p) {
        try {
            // Nothing is ended while printing or generating. Otherwise the drawing state is fully
            // reset after ending the annotation.
            if (this.drawingAnnotation && !isPrinting() && !isGenerating()) {
                // need to end existing annotation
                this.annotationProcessor.endAnnotation();
                clearSelectionList();
                this.annotationInDraw = null;
                this.drawingAnnotationType = -1;
                this.drawingAnnotation = false;
                unregisterAnnotationKeys();
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    @Override
    public final void mousePressed(final MouseEvent event) {
        // Presses are ignored while disabled or when no file is loaded.
        if (!this.enabled) {
            return;
        } else if (this.filename == null) {
            return;
        }

        this.oldMouseDragPoint = null;
        this.canSelectAnnotation = true;

        this.dragging = false;

        // HIDE highlight
        hideAnnotationHighlight();

        // resetting this for next drag
        draggingSelDisplayAmountX = 0;
        draggingSelDisplayAmountY = 0;

        // With a magnifier that does not follow the mouse, a press only moves the magnifier.
        if (!this.parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE)
                && isMagnifier()) {
            updateMagnifier(event.getPoint());
        } else {
            this.clipCopied = false;

            this.areaWasZoomed = false;

            if (this.maintainHighlight) {
                clearAreaHighlight();
            }

            this.mouseDownAbsolute = true;

            int index = 0;
            boolean back = true;

            this.mousePressedPoint = event.getPoint();

            // The press point is recorded before this early return, so it is current even during
            // printing.
            if (isPrinting()) {
                return;
            }

            final Point p = event.getPoint();
            this.repaintAfterAdjust = false;

            boolean add = true;
            // middle or right button held
            final boolean otherButton = ((event.getModifiers() & MouseEvent.BUTTON2_MASK) > 0)
                    || ((event.getModifiers() & MouseEvent.BUTTON3_MASK) > 0);

            jiAnnotationItem item = null;
            this.canDrag = true;

            if (this.docVisible) {
                if (otherButton && this.drawingAnnotation) {
                    return;
                }

                if (item == null) {
                    item = mouseHoveredAnnotation(p, true, true);
                }

                if (index != 0) {
                    back = false;
                }
            }

            // Middle and right presses end here, since back becomes false only when index is
            // non-zero.
            if (back && otherButton) {
                return;
            }

            if (!this.drawingAnnotation) {
                this.justSavedAnnotation = false;
            }

            requestIHFocus();

            if (this.docVisible) {
                if (!jiAnnotate.isShowRedactToolTip(this.parent, item)) {
                    hideLabels(false);
                }

                // Snapshot of the drawing state, used by the drag check below.
                final boolean drawingAnnotation = this.drawingAnnotation;

                if (this.drawingAnnotation && !isPrinting() && !isGenerating()) {
                    drawAnnotationOnMousePressed(event, this.annotationInDraw, this.drawingAnnotationType);
                } else if ((this.selectingAnnotation || otherButton) && add && !this.drawingAnnotation) {
                    if (false) {
                        this.enablePageSelect = false;
                    }
                    if (false) {
                        cancelDialog(false);
                    }
                }

                this.hideNextRenderProgress = false;

                this.mouseDown = true;

                if (!this.drawingAnnotation) {
                    if (isAreaAction() && this.imageComplete.get()
                            && (!isText() || !isTextLimited())) {
                        int clicks = 0;

                        // see if already have rubber band or not
                        if (this.areaHighlight != null) {
                            // if have drag rectangle then end it and clear selection
                            clearAreaHighlight();

                            fireAreaEndAreaSelect(isAreaAction());
                        } else {
                            this.areaPoint = event.getPoint();
                        }

                        if (isAreaAction(3)) {
                            startAreaRectAction(event);
                        }
                    } else if (this.draggingEnabled && this.imageComplete.get() && this.canDrag && !drawingAnnotation) {
                        // setup dragging
                        if ((this.verticalBar) || (this.horizontalBar)) {
                            if (this.imageDrawn && (this.annotationInDraw == null)) {

                                final int max = getDeltaXY(event);

                                showStatus(strRes(341) + "...");
                                this.dragPoint = event.getPoint();

                                this.dragging = true;
                                setCursor(cursorHand);
                                oldCursor = null;

                                showDraggingBars();
                                // Rendering is aborted only when the pointer moved since the last
                                // recorded point, and the first call always yields 0.
                                if (max > 0) {
                                    abortRender();
                                }
                            }
                        }
                    } else if (isSelect() && (!isText() || !isTextLimited())) {
                        this.selectedAreaAction = 0;
                    }
                }
            }
        }
    }

    private final void showDraggingBars() {
        try {
            // Acts only when the drag state changed, and thumbnails never switch their bars to
            // drag mode.
            if (this.scrollDragging != this.dragging) {
                if (!this.thumbnail) {
                    this.scrollDragging = this.dragging;

                    if (this.vScroll != null) {
                        this.vScroll.setDragging(this.scrollDragging);
                    }
                    if (this.hScroll != null) {
                        this.hScroll.setDragging(this.scrollDragging);
                    }

                }
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    private final int getDeltaXY(final MouseEvent e) {
        int max = 0;

        try {
            final Point point = e.getPoint();

            // Returns the larger of the x and y distances, e.g. from (10,10) to (13,17) it is 7.
            // The current point is always stored for the next call.
            if (this.dragPointAbs != null) {
                max = Math.max(Math.abs(point.x - this.dragPointAbs.x),
                        Math.abs(point.y - this.dragPointAbs.y));
            } else {
                max = 0;
            }

            this.dragPointAbs = e.getPoint();

        } catch (final Exception f) {
            jiLogManager.handleException(this.parentId, f);
        }

        return max;
    }

    @Override
    public final boolean isDraggingSelectedAnnotation() {
        return this.draggingSelectedAnnotation;
    }

    
    public boolean isTextSelectionLineModeAvailable() {
        // Requires both the configuration flag and a filter that can extract text.
        return jiDocumentConfig.isSet(this.parentId, 
                jiDocumentConfig.TEXT_SELECTION_LINE_MODE)
                && (this.fileFilter 
                    instanceof jiTextExtractableFilter);
    }
}
