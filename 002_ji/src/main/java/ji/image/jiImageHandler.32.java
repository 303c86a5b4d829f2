package ji.image;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.awt.jiPoint;
import ji.awt.jiRectangle;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiPageEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel
   implements AdjustmentListener, jiStatusListener, ActionListener,
              jiDispatchListener, jiJavaScriptFirer,
              ji.image.api.jiImageHandler, ImageGetter {

    /** Runs an annotation's hyperlink action on its own thread. */
    private class jiHyperThread implements Runnable {
        jiAnnotationItem item = null;

        public jiHyperThread(jiAnnotationItem editedItem) {
            item = editedItem;
        }

        /**
         * Exceptions are logged under parentId instead of escaping the thread. item is cleared in
         * finally, so the finished runnable no longer holds the annotation.
         */
        public void run () {
            try {
                activateHyperlinkAction(item);
            }
            catch (Exception e) {
                jiLogManager.handleException(parentId, e);
                return;
            }
            finally {
                item = null;
            }
        }
    }

    private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

    /**
     * Static, so every handler instance shares it. It is set to null whenever the default cursor
     * is applied.
     */
    private static Cursor oldCursor = null;

    private jiImageHeader imageHeader;
    protected final Rectangle displayBounds = new Rectangle();

    private int page;

    private boolean dragging;

    private Point dragPointAbs;
    private boolean verticalBar;

    private boolean horizontalBar;
    private int scrollbarWidth = 18;
    private Point mousePressedPoint = new Point();

    private boolean drawImage;

    private boolean copyingAreaCLip;
    private boolean draggingAnnotation;
    private boolean vScrollAdded;
    private boolean nScrollAdded;
    private boolean doClipAreaCopy;
    private boolean doClipTextAreaCopy;
    private boolean doClipTextLinesCopy;
    protected Rectangle visRect;
    private Rectangle displayArea;
    private Point oldMouseDragPoint;
    private boolean repaintAfterAdjust;
    /**
     * Lookup tables indexed by image coordinate. The 180 degree case of getRotatedDisplayPoint
     * adds the stored value to the rectangle's origin.
     */
    private int[] translateIXtoDX;

    private int[] translateIYtoDY;

    private Rectangle areaHighlight;
    private boolean scrolling;
    private String filename;
    private jiAnnotationItem annotationInDraw;
    public jiImageAnnotate ia;
    private boolean skipMouseRelease;
    private boolean draggingSelectedAnnotation;
    private jiAnnotationItem draggingSelectedAnnotationItem;
    private final jiDocument parent;
    private boolean printing;
    private double printReduction;
    private boolean hideNextRenderProgress;
    private boolean numVis;

    private boolean tempVis;

    private int draggingSelDisplayAmountX;

    private int draggingSelDisplayAmountY;

    private boolean mouseDown;

    private boolean mouseDownAbsolute;

    private boolean canDrag = true;
    private boolean drawingAnnotation;

    private boolean printWholePage;

    private boolean doneDragRepaint;

    private boolean justSavedAnnotation;

    protected jiAnnotate annotationProcessor;
    private boolean mouseInside;
    private boolean userAdmin;
    private String userId;

    private long renderTime, sourceLength;
    private String serverVersion, serverUserVersion, serverError;
    private long decompTime;
    private boolean mouseIsDragging;

    public final Point getImagePoint(final int x, final int y,
            final Rectangle rect) {

        final Point point = new Point(0, 0);

        if ((imageHeader != null) && (rect != null)) {
            point.x = translateDXtoIX(x - rect.x);
            point.y = translateDYtoIY(y - rect.y);
            // Force the point to be within the image
            point.x = Math.max(point.x, 0);
            point.y = Math.max(point.y, 0);
            // The upper bound is inclusive, so a point on the far edge maps to the image width
            // rather than width minus one. With no image header or rect the result is (0,0), the
            // same as a real top-left hit.
            point.x = Math.min(point.x, (int) getImageWidth());
            point.y = Math.min(point.y, (int) getImageHeight());
        } // End if (imageHeader != null)
        return (point);
    }

    /**
     * Get an unrotated Image rectangle
     *
     * @param inRect the rectangle to unrotate
     * @param accountForScrollBars whether the current scroll bars should be used
     */
    public final Rectangle getUnrotatedImageRect(Rectangle inRect,
            boolean accountForScrollBars) {
        Rectangle rect = null;
        Point point1 = null;
        Point point2 = null;

        rect = new Rectangle(inRect);
        if (accountForScrollBars) {
            this.getDisplayParameters();
            // Account for the scroll bars
            if (rect.x + rect.width >= visRect.width - scrollbarWidth) {
                // Width and height are both trimmed under the one right-edge test above. Example:
                // a visible width of 800 and a scrollbarWidth of 18 give a threshold of 782, so a
                // rect at x 700 that is 90 wide becomes 72 wide.
                if (this.verticalBar && this.vScrollAdded) {
                    rect.width -= scrollbarWidth;
                }
                if (this.horizontalBar && this.nScrollAdded) {
                    rect.height -= scrollbarWidth;
                }
            }
        }

        // Each case picks the two corners that become top-left and bottom-right once unrotated.
        // The absolute differences below keep width and height non-negative. Only 0, 90, 180 and
        // 270 are handled; any other value leaves point1 null.
        switch (this.getFullImageRotation()) {
        case 0:
            point1 = this.getUnrotatedImagePoint(rect.x, rect.y);
            point2 = this.getUnrotatedImagePoint(rect.x + rect.width,
                                                   rect.y + rect.height);
            break;

        case 90:
            point1 = this.getUnrotatedImagePoint(rect.x + rect.width, rect.y);
            point2 = this.getUnrotatedImagePoint(rect.x, rect.y + rect.height);
            break;

        case 180:
            point1 = this.getUnrotatedImagePoint(rect.x + rect.width, rect.y
                                                   + rect.height);
            point2 = this.getUnrotatedImagePoint(rect.x, rect.y);
            break;

        case 270:
            point1 = this.getUnrotatedImagePoint(rect.x, rect.y + rect.height);
            point2 = this.getUnrotatedImagePoint(rect.x + rect.width, rect.y);
            break;
        }

        rect = new Rectangle(point1.x, point1.y, Math.abs(point2.x - point1.x),
                             Math.abs(point2.y - point1.y));

        return (rect);
    }

    /**
     * Get the display area
     * @return a Rectangle
     */
    public final Rectangle getDisplayArea() {
        return this.displayArea;
    }

    /**
     * Get an unrotated Image Point from a Display Point
     *
     * @param x the x coord
     * @param y the y coord
     * @return the point
     */
    public final Point getUnrotatedImagePoint(int x, int y) {
        this.getDisplayParameters();
        return (this.getUnrotatedImagePoint(x, y, this.displayArea));
    }

    /** Get an unrotated Image Point */
    private final Point getUnrotatedImagePoint(int x, int y, Rectangle r) {
        return getUnrotatedImagePoint(x, y, new jiRectangle(r));
    }

    /** Get an unrotated Image Point */
    private final Point getUnrotatedImagePoint(int x, int y, jiRectangle r) {

        Point imgPoint = new Point(0, 0);

        if ((imageHeader == null) || (r == null)) {
            return (imgPoint);
        }

        jiPoint rotatedPoint = new jiPoint();

        long distFromLeft = x - r.x;
        long distFromTop = y - r.y;

        // The larger of the rendered size and the header size is used, so the clamp below never
        // cuts off a point the render covers.
        int imgHeight = Math.max(imageHeader.renderHeight, (int) this.getImageHeight());
        int imgWidth = Math.max(imageHeader.renderWidth, (int) this.getImageWidth());

        // Adjust for printing
        if (this.isPrinting() && printWholePage && printReduction > 0) {
            // The compound assignment truncates the scaled size back to int, so 1001 at a
            // reduction of 0.5 becomes 500.
            imgHeight *= printReduction;
            imgWidth *= printReduction;
        }

        switch (this.getFullImageRotation()) {
        case 0:
            imgPoint.x = translateDXtoIX(distFromLeft);
            imgPoint.y = translateDYtoIY(distFromTop);
            break;

        // At 90 degrees the display height spans the image width, so display y feeds image x.
        // Example: r is 400 wide and 600 high, the image is 1200 by 800, and the point is 100 from
        // the left and 300 from the top. Then x = 300*1200/600 = 600 and y = (400-100)*800/400 =
        // 600.
        case 90:
            rotatedPoint.x = distFromTop;
            rotatedPoint.y = r.width - distFromLeft;
            imgPoint.x = (int) (rotatedPoint.x * imgWidth / r.height);
            imgPoint.y = (int) (rotatedPoint.y * imgHeight / r.width);
            break;

        case 180:
            imgPoint.x = translateDXtoIX(r.width - distFromLeft);
            imgPoint.y = translateDYtoIY(r.height - distFromTop);
            break;

        case 270:
            rotatedPoint.x = r.height - distFromTop + 1;
            rotatedPoint.y = distFromLeft;
            imgPoint.x = (int) (rotatedPoint.x * imgWidth / r.height);
            imgPoint.y = (int) (rotatedPoint.y * imgHeight / r.width);
            break;
        }

        // Force the point to be within the image
        imgPoint.x = Math.max(imgPoint.x, 0);
        imgPoint.y = Math.max(imgPoint.y, 0);
        imgPoint.x = Math.min(imgPoint.x, imgWidth);
        imgPoint.y = Math.min(imgPoint.y, imgHeight);

        return (imgPoint);
    }


    public final long getSourceLength() {
        return sourceLength;
    }

    public final String getServerVersion() {
        return serverVersion;
    }

    public final String getServerUserVersion() {
        return serverUserVersion;
    }

    public final String getServerError() {
        return serverError;
    }

    public final long getRenderTime() {
        return renderTime;
    }

    public final long getDecompressionTime() {
        return decompTime;
    }

    public final Point getRotatedImagePoint(int x, int y) {
        return (getRotatedImagePoint(x, y, displayBounds));
    }

    /** Gets the rotated image point for a display point within the given rectangle */
    private final Point getRotatedImagePoint(int x, int y, Rectangle r) {
        return getRotatedImagePoint(x, y, new jiRectangle(r));
    }

    /** Gets the rotated image point for a display point within the given rectangle */
    private final Point getRotatedImagePoint(int x, int y, jiRectangle r) {

        final jiPoint point = new jiPoint(0L, 0L);

        if ((imageHeader == null) || (r == null)) {
            return (point.getPoint());
        }

        // Distances are held in long, so the products in the 90 and 270 cases cannot overflow int.
        final long distFromLeft = x - r.x;
        final long distFromTop = y - r.y;

        switch (getFullImageRotation()) {
        case 0:
            point.x = translateDXtoIX(distFromLeft);
            point.y = translateDYtoIY(distFromTop);
            point.x = Math.min(point.x, getImageWidth());
            point.y = Math.min(point.y, Math.max(getImageHeight(),
                                                   imageHeader.renderHeight));
            break;

        // The divisor is one less than the extent, so the last display pixel maps to the full
        // image size. A rectangle one pixel high or wide makes the divisor zero and throws
        // ArithmeticException. Example: r.height 601, image width 1200 and distFromTop 300 give
        // 300*1200/600 = 600.
        case 90:
            point.y = (distFromTop
                         * (long) getImageWidth()) / (r.height - 1);
            point.x = (distFromLeft
                         * (long) getImageHeight()) / (r.width - 1);
            point.x = Math.min(point.x, getImageHeight());
            point.y = Math.min(point.y, getImageWidth());
            break;

        case 180:
            point.x = translateDXtoIX(distFromLeft);
            point.y = translateDYtoIY(distFromTop);
            point.x = Math.min(point.x, getImageWidth());
            point.y = Math.min(point.y, getImageHeight());
            break;

        case 270:
            // As in the 90 degree case, y is scaled by the image width and x by the image height.
            point.y = (distFromTop
                         * (long) getImageWidth()) / (r.height - 1);
            point.x = (distFromLeft * (long) getImageHeight())
                / (r.width - 1);
            point.x = Math.min(point.x, getImageHeight());
            point.y = Math.min(point.y, getImageWidth());
            break;
        }

        // Only the lower bound is shared; the upper bounds are set per rotation above.
        point.x = Math.max(point.x, 0L);
        point.y = Math.max(point.y, 0L);

        return (point.getPoint());
    }

    /**
     * Return the translated rotated image point from the display point
     *
     * @param x the x coord of the display point
     * @param y the y coord of the display point
     * @return the point taking rotation into account
     */
    public final Point getRotatedDisplayPoint(int x, int y) {
        this.getDisplayParameters();
        return (this.getRotatedDisplayPoint(x, y, new jiRectangle(this.displayArea)));
    }

    /**
     * Returns a point on the display corresponding to the given image point.
     * You must pass in a Rectangle that represents the dimensions the image
     * is currently being displayed as.
     *
     *  @param imageX the x component of the showing image
     *  @param imageY the y component of the showing image
     *  @param rect the rectangle the image is being drawn to
     *  @return on-screen image point
     */
    public final Point getRotatedDisplayPoint(final long imageX, final long imageY, final jiRectangle rect) {

        long pointX = 0;
        long pointY = 0;

        // for rotating the points
        if (imageHeader != null && rect != null) {
            switch (getFullImageRotation()) {
                case 0:
                    // Products are formed in long before dividing, so large images do not overflow
                    // int. Example: rect.x 10, rect.width 500, renderWidth 1000 and imageX 400
                    // give 10 + 400*500/1000 = 210. A renderWidth or renderHeight of 0 throws
                    // ArithmeticException.
                    pointX = rect.x + (imageX * rect.width) / imageHeader.renderWidth;
                    pointY = rect.y + (imageY * rect.height) / imageHeader.renderHeight;
                    break;
                case 90:
                    pointX = rect.x + (rect.width - (imageY * rect.width) / imageHeader.renderHeight);
                    pointY = rect.y + (imageX * rect.height) / getImageWidth();
                    break;
                case 180:
                    // The lookup tables are indexed from the far edge of the image. An imageX
                    // above renderWidth or an imageY above renderHeight gives a negative index and
                    // throws ArrayIndexOutOfBoundsException.
                    pointX = rect.x + translateIXtoDX[(int)(imageHeader.renderWidth - imageX)];
                    pointY = rect.y + translateIYtoDY[(int)(imageHeader.renderHeight - imageY)];
                    break;
                case 270:
                    pointX = rect.x + (imageY * rect.width) / imageHeader.renderHeight;
                    pointY = rect.y + (rect.height - (imageX * rect.height) / imageHeader.renderWidth);
                    break;
            }
        }

        // Results are narrowed to int only at the end. With no header or rect the point is (0,0).
        return new Point((int)pointX, (int)pointY);
    }

    /**
     * Gets the width and height of this image.
     *
     * @return Dimesion of this image, or the dimension zero (0, 0) if there
     * is no image header
     */
    public final Dimension getImageSize() {

        // Returns 0 by 0 when there is no image header.
        if (imageHeader != null) {
            return (new Dimension((int) getImageWidth(),
                                  (int) getImageHeight()));
        }

        return (new Dimension(0, 0));
    }

    /**
     * Translates a drawn rectangle into image coordinates.
     *
     * @param rect rectangle to translate from drawn coodinates to image
     * coodinates.
     * @param distFromOrigin origin of the drawing, subtracted from the
     * rectangle's position
     * @return drawn image coodinates translated into image coordinates, or a
     * Rectangle (0, 0, 0, 0) if there is no image header or rect is null
     */
    public final Rectangle getImageRect(Rectangle rect,
                                        Rectangle distFromOrigin) {

        final Rectangle result = new Rectangle(0, 0, 0, 0);

        if ((imageHeader != null) && (rect != null)) {
            // distFromOrigin is read only here and must not be null once a header and rect exist.
            // Offsets left of or above the origin are clamped to 0.
            int x = Math.max(rect.x - distFromOrigin.x, 0);
            int y = Math.max(rect.y - distFromOrigin.y, 0);
            int width = Math.max(rect.width, 0);
            int height = Math.max(rect.height, 0);

            result.x = translateDXtoIX(x);
            result.y = translateDYtoIY(y);
            // Width and height are the difference of the two translated edges, so the far edge of
            // the result matches the translated far edge exactly.
            result.width = translateDXtoIX(x + width) - result.x;
            result.height = translateDYtoIY(y + height) - result.y;
        } // End if ((imageHeader != null) && (rect != null))
        return (result);
    }

    /**
     *
     * @param event A MouseEvent
     */
    public final void mouseClicked(final MouseEvent event) {

        if (filename == null) {
            return;
        }

        dragging = false;
        // In magnifier mode without follow-mouse, a click only moves the magnifier.
        if (!parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE) &&
                isMagnifier()) {
            updateMagnifier(event.getPoint());
            return;
        }

        if (drawingAnnotation && !isPrinting() && !isGenerating() && !(annotationInDraw == null)) {
            draggingAnnotation = false;
            final Point srcPoint = event.getPoint();
            final Point point1 = getUnrotatedImagePoint(srcPoint.x, srcPoint.y,
                                                         displayBounds);
            // The copy is taken before the click reaches the annotation processor, so
            // drawBehindAnnotation gets the annotation as it was before the click.
            final jiAnnotationItem temp = (jiAnnotationItem) annotationInDraw.getCopy(
                    parent);
            if (annotationProcessor.drawAnnotationClicked(imageHeader,getFullImageFlip(),
                               point1.x, point1.y, annotationInDraw,
                               event.getClickCount(), getFullImageRotation(), isInvert(), parent,
                               this)) {
                ia.drawBehindAnnotation(getDrawZoneGraphics(),
                               temp);
                drawAnnotationInDrawSynch();
            }

        } else {
            if (!isPrinting() && !isGenerating() && !(getAnnotations() == null) &&
                !printing) {
                clickAnnotation(event, event.getPoint(), event.getClickCount());
            }
        }
    }

    public final void setMouseInside(final boolean inside) {
        mouseInside = inside;
    }

    /**
     *
     * @param event A MouseEvent
     */
    public final void mouseEntered(final MouseEvent event) {}

    /** mouseReleased
     *  @param event A MouseEvent
     */
    public final void mouseReleased(final MouseEvent event) {

        // hold a copy to be used for drawing any annotation
        jiAnnotationItem temp = annotationInDraw;
        boolean didDrag = mouseIsDragging;
        oldMouseDragPoint = null;
        mouseIsDragging = false;

        // The drag fields above are reset even when no file is loaded.
        if (filename == null) {
            return;
        }

        // dragging is cleared only for the showDraggingBars call, so the bars are drawn in their
        // non-dragging state. It is then restored for the branches below.
        final boolean oldDragging = dragging;
        dragging = false;
        doneDragRepaint = false;

        showDraggingBars();

        dragging = oldDragging;

        // In magnifier mode without follow-mouse, a release only stores the magnifier preferences.
        if (!parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE) &&
                isMagnifier()) {
            updateMagPrefs();
            return;
        }
        mouseDownAbsolute = false;


        if (draggingSelectedAnnotation) {

            if (draggingSelDisplayAmountX != 0 || draggingSelDisplayAmountY != 0) {

                // The drag is converted by its absolute size because getImagePoint clamps negative
                // results to 0, and the sign is put back just below. A drag of -30 display pixels
                // is converted as +30 and then negated.
                Point dragUnrotatedAmount = getImagePoint(displayBounds.x + Math.abs(draggingSelDisplayAmountX),
                        displayBounds.y + Math.abs(draggingSelDisplayAmountY), displayBounds);

                if (draggingSelDisplayAmountX < 0) {
                    dragUnrotatedAmount.x = -dragUnrotatedAmount.x;
                }

                if (draggingSelDisplayAmountY < 0) {
                    dragUnrotatedAmount.y = -dragUnrotatedAmount.y;
                }



                // depending on rotation, bump the annotation
                switch(getFullImageRotation()) {
                    // Each rotation maps the display drag onto different image axes. Any rotation
                    // other than 90, 180 or 270 is treated as unrotated.
                    case 0 :
                    default :
                        bumpSelectedAnnotations(-dragUnrotatedAmount.x, -dragUnrotatedAmount.y, false);
                        break;


                    case 90 :
                        bumpSelectedAnnotations(-dragUnrotatedAmount.y, dragUnrotatedAmount.x, false);
                        break;

                    case 180 :
                        bumpSelectedAnnotations(dragUnrotatedAmount.x, dragUnrotatedAmount.y, false);
                        break;

                    case 270 :
                        bumpSelectedAnnotations(dragUnrotatedAmount.y, -dragUnrotatedAmount.x, false);
                        break;

                }

                saveAnnotationsForPage(page);

            }
            draggingSelDisplayAmountX = 0;
            draggingSelDisplayAmountY = 0;

            draggingSelectedAnnotation = false;
            draggingSelectedAnnotationItem = null;
            redraw(false);

            updateThumb(getPage());
            saveAnnotationsForPage(page);

            // Returning here means no selection, hyperlink or area handling runs for a release
            // that ends an annotation drag.
            return;

        }


        final int displayDistToDrag = getDeltaXY(event);

        // Assure we erase this aspect of dragging
        dragPointAbs = null;

        if (isPrinting()) return;

        // BUTTON2_MASK and BUTTON3_MASK share their bits with ALT_MASK and META_MASK. This is
        // therefore true for the middle or right button, and also when Alt or Meta is held.
        final boolean pressedCtrl = ((event.getModifiers() & MouseEvent.BUTTON2_MASK) > 0) ||
                                    ((event.getModifiers() & MouseEvent.BUTTON3_MASK) > 0);

        if (pressedCtrl && drawingAnnotation) {
            // do not do anything
            return;
        }

        repaintAfterAdjust = false;
        draggingAnnotation = false;
        // Despite its name, this flag is set from the Ctrl modifier, and it feeds the copy choice
        // passed to zoomAreaAction.
        final boolean pressedShift = (event.getModifiers() & MouseEvent.CTRL_MASK) > 0;

        if (drawingAnnotation && !isPrinting() && !isGenerating()) {
            drawAnnotationOnMouseReleased(event,  temp);
        }

        mouseDown = false;
        if (numVis) {
            numVis = false;
            displayLabel(true);
        }

        if (tempVis) {
            tempVis = false;
            displayTemporaryLabel(getDrawZoneGraphics(), true);
        }

        showPageStatus(parent.getPageProposedOrViewing());

        if (pressedCtrl) {
            return;
        }

        if (!isSelect() && !drawingAnnotation) {
            try {
                if (jiUtil2.isAnnotLicAvailable(parentId)) {
                    Point point = event.getPoint();
                    // A press and release within one pixel on both axes counts as a click, not a
                    // drag.
                    if ((Math.abs(mousePressedPoint.x - point.x) < 2) && (Math.abs(mousePressedPoint.y - point.y) < 2)) {//NO-DRAG
                        jiAnnotationItem item = mouseHoveredAnnotation(point, true, true);
                        if (item != null) {
                            boolean doHyperlink = true;
                            // Ctrl or Shift suppresses the hyperlink, so the click falls through
                            // to selection and the page events below.
                            if ((event.getModifiers() & MouseEvent.CTRL_MASK) > 0)
                                doHyperlink = false;
                            if ((event.getModifiers() & MouseEvent.SHIFT_MASK) > 0)
                                doHyperlink = false;

                            if (doHyperlink && canActivateHyperlink(item, point)) {
                                if (!isSelect()) {
                                    setCursor(cursorDefault);
                                    oldCursor = null;
                                }
                                boolean approvedClickCount = true;
                                // check the click count needed to activate the hyperlink
                                if (isAnnotationEditor()) {
                                    // The annotation editor always needs a double click. Otherwise
                                    // the click count configured for parentId is required.
                                    if (event.getClickCount() != 2) approvedClickCount = false;
                                } else {
                                    if (event.getClickCount() != jiUtil2.getAnnotClickCount(parentId)) approvedClickCount = false;
                                }

                                if (approvedClickCount) {
                                    activateHyperlink(item);
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failing hyperlink check is logged, and the release then carries on as an
                // ordinary one.
                jiLogManager.handleException(parentId, e);
            }
        }



        // Selection happens only for a release with no drag distance, and not straight after an
        // annotation was saved.
        if (!drawingAnnotation && displayDistToDrag == 0 && !justSavedAnnotation) {
            selectAnnotation(event);
        }

        // The flag skips exactly one release and is cleared as it is consumed.
        if (skipMouseRelease) {
            skipMouseRelease = false;
            return;
        }

        if (((event.getModifiers() & MouseEvent.SHIFT_MASK) > 0) && areaHighlight == null) {
            firePageChanged(new jiPageEvent(event.getSource(), 6,
                        getPage(), 0));
            displayLabel(true);

        } else if (((event.getModifiers() & MouseEvent.CTRL_MASK) > 0) && areaHighlight == null) {
            firePageChanged(new jiPageEvent(event.getSource(), 5,
                        getPage(), 0));

            displayLabel(getDrawZoneGraphics(), true);

        } else if (isSelect() && !(isText() && isTextLimited())) {
            // The JavaScript area event is fired for zoom when zoom is not sticky, otherwise for
            // crop when crop is not sticky. When both are sticky, none is fired here.
            if (!parent.isSet(
                    jiDocumentConfig.AREA_ZOOM_STICKY)) {
                fireJSAreaEndAreaSelect(isAreaAction(1));
            } else if (!parent.isSet(jiDocumentConfig.AREA_CROP_STICKY)) {
                fireJSAreaEndAreaSelect(isAreaAction(2));
            }


            if (areaHighlight != null && isAreaAction(1)) {
                zoomAreaAction(true, pressedShift || doClipAreaCopy || doClipTextAreaCopy
                        || doClipTextLinesCopy, true);

            } else if (areaHighlight != null && isAreaAction(3)) {
                endAreaRectAction(event, 1);

            }


            if (!parent.isSet(
                    jiDocumentConfig.AREA_ZOOM_STICKY) && !copyingAreaCLip)
                fireAreaEndAreaSelect(isAreaAction(1));
            else if (!parent.isSet(jiDocumentConfig.AREA_CROP_STICKY))
                fireAreaEndAreaSelect(isAreaAction(2));
            else
                clearAreaHighlight();


        } else if (dragging) {
            if (!justSavedAnnotation) {
                dragging = false;
                scrolling = false;
                showDraggingBars();

                drawImage = true;

                // Repaint if they dragged in a distance
                if (displayDistToDrag > 0) {
                    // Only a drag that moved triggers a fresh render, and the temporary image is
                    // flushed before the repaint.
                    flushTempImage();
                    hideNextRenderProgress = true;
                    repaintAfterLast();
                    displayLabel(true);
                } else {
                    displayLabel(true);
                }
            }
            else {
                displayLabel(true);
            }
        }


        // No default cursor is set if an annotation was in draw when this release began.
        if (!isSelect() && !(temp != null)) {
            setCursor(cursorDefault);
            oldCursor = null;
        }
        justSavedAnnotation = false;
        canDrag = true;

        // Clipboard copy flags are reset only when a highlight exists, no clip copy is in progress
        // and no area copy was requested.
        if (!copyingAreaCLip && areaHighlight != null) {
            if (!doClipAreaCopy) {
                doClipAreaCopy = false;
                doClipTextAreaCopy = false;

                if (doClipTextLinesCopy) {
                    clearTextHighlight();
                    doClipTextLinesCopy = false;
                }

            }
        }
        drawTrialLogo();
    }

    public final boolean isMouseDown() {
        return mouseDown;
    }

    public final void setMouseDown(final boolean mouseDwn) {
        mouseDown = false;
    }

    /**
     * Checks whether the hyperlink of the given annotation may be activated
     */
    private final boolean canActivateHyperlink(jiAnnotationItem item, Point imgPoint) {
        boolean ok = false;

        // All conditions must hold: the licence is available, select mode is off, the user may
        // activate the hyperlink, its type is 0 or more, and the annotation is currently
        // displayed.
        if (jiUtil2.isAnnotLicAvailable(parentId) && !isSelect()) {
            if (item != null) {
                if (item.hasHyperlink() &&
                    item.isCanActivate(userId, userAdmin) &&
                    item.isCanHaveHyperlink(parent) &&
                    item.getHyperlinkObject().getType() >= 0) {

                    ok = true;

                    if (!annotationProcessor.isDisplayAnnotations(item)) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * The caller returns before the action finishes, and failures are logged on the new thread.
     */
    private final void activateHyperlink(jiAnnotationItem item) {
        // run the hyperlink action on its own thread
        jiThreadFactory.createAndStart(parentId, new jiHyperThread(item));
    }

    /**
     *  De-selects the given annotation if it is selected
     *
     *  @param annotation the annotation to be de-selected
     */
    private final void clearSelectedAnnotation(jiAnnotationItem annotation) {
        // Does nothing for an unselected annotation. All selections are cleared before this one is
        // unflagged, and annotation must not be null.
        if (annotation.isSelected()) {
            clearSelectedAnnotations(true);
            annotation.setSelected(false);
            fireJSEvent(new jiJavaScriptEvent(this, 29, getPage(), annotation.getLabel(), 0));
            showSelectedAnnotations(true);
        }
    }

}
