package ji.image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.List;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.annotate.jiHyperlink;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiRectangle;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.render.jiRender;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiPageEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Panel that shows one page image and keeps its scrolling, area zoom, zoom highlight, hyperlink
 * actions and transformation history in step with the parent document.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener,
        ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,
        ImageGetter {
    private int scale = 2;

    /**
     * Used to store the current parent view state such as rotation etc.
     * 
     */
    private jiViewState states;
    private jiImageHeader imageHeader;

    /**
     * Final and changed in place. x and y are the image offset inside the window and go negative
     * when scrolled; zoomAreaAction clamps them to the negated scrollbar range.
     */
    protected final Rectangle displayBounds = new Rectangle();

    private double zoom = 1.0;
    private int page;

    /** dragging flag */

    private boolean dragging;

    /** The scroll bar to enable the vertical scrolling */
    private jiScrollbar vScroll;

    /** The scroll bar to enable the horizontal scrolling */
    private jiScrollbar hScroll;

    private boolean forceRegen = true;

    /** The gap provided for the scroll bars */
    private int scrollbarWidth = 18;

    private boolean clearImageArea = true;

    private boolean absoluteScroll;

    private boolean clearStatesEnabled = true;

    private String imageStatus;

    private boolean drawImage;

    private boolean copyingAreaCLip;

    /**
     * scrollValue used to find out if a scroll value should be set in validate
     */
    private boolean setScrollValue = true;
    private Rectangle areaHighlight;
    private boolean revertScrollEnabled = true;

    /**
     * validate enabled flag which is used if the scrolling should be reinitialised
     */
    private boolean validateEnabled = true;

    private int maxWidth;

    private int maxHeight;

    private boolean keepScrollPercent;
    private jiRender renderer;
    private boolean areaWasZoomed;

    /*
     * indicates wheter the page on the screen is a modified or actual page which is the true size
     * of the image
     */
    private boolean drawActualImage = true;
    private final jiDocument parent;
    private String serviceTransformation;
    private boolean thumbnail;

    private boolean useRendered;

    private jiTransform currentTransform = new jiTransform();

    private final List<jiTransform> appliedTransforms = new ArrayList<jiTransform>();

    private boolean booNormalised;

    private boolean doShowHighlight = true;

    private jiAnnotations annotations;

    private final jiDrawZone drawZone;

    private boolean maintainHighlight;

    private Rectangle imageAreaZoomed;

    /**
     * -1 means no pending target. It is set when a temporary annotation lies on another page, so
     * the scroll waits for the page change.
     */
    private long moveToSelectedFindIdOnPageChange = -1;

    private final ClearImage clearImage = new ClearImage();

    /**
     * Polls every 200 ms and stops early once maintainHighlight turns false. The highlight is
     * cleared only if it is still maintained when time runs out. For example, 3 seconds gives 3000
     * ms, which is 15 sleeps.
     */
    private class jiZoomTimer implements Runnable {
        int seconds = 0;

        public jiZoomTimer(int seconds) {

            this.seconds = seconds * 1000;
        }

        @Override
        public void run() {
            try {
                while (maintainHighlight && seconds > 0) {
                    jiBaseUtil.sleep(200, 82, parentId);
                    seconds -= 200;
                }
                if (maintainHighlight) {
                    clearAreaHighlight();
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    /**
     * One entry of the transformation history. Type 4 is a width transform and entries with type
     * below 1 are dropped when normalising.
     */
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
         * setToDefaults is not copied, so a copy always starts with true.
         */
        public jiTransform(jiTransform part) {
            this.type = part.type;
            this.rotation = part.rotation;
            this.flip = part.flip;
            this.invert = part.invert;
            this.width = part.width;
            this.height = part.height;
            this.relativeRotation = part.relativeRotation;
        }

    }

    /**
     * Acts only with an annotation licence and a hyperlink. Type 0 jumps to a page, 1 moves to the
     * annotation with a matching label, 2 fires event 26 with "label:javascript", and 3 fires
     * event 27 with the formatted string.
     */
    private final void activateHyperlinkAction(jiAnnotationItem annot) {
        if (jiUtil2.isAnnotLicAvailable(parentId)) {
            if (annot.hasHyperlink()) {
                jiHyperlink hyperlink = new jiHyperlink(annot.getHyperlink(parent), parentId);
                if (hyperlink != null) {
                    switch (hyperlink.getType()) {
                    case 0:
                        // The target page must lie in 1..getNumPages() and differ from the current
                        // page, otherwise nothing happens. A failed page event is printed, not
                        // rethrown.
                        if (hyperlink.getPage() > 0 && hyperlink.getPage() <= getNumPages()
                                && hyperlink.getPage() != page) {
                            try {
                                clearSelectedAnnotation(annot);
                                firePageChanged(new jiPageEvent(drawZone,
                                        1, hyperlink.getPage(), 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 1:

                        if (!jiUtil.isEmpty(hyperlink.getLabel())) {
                            jiAnnotationItem selected = null;
                            try {
                                jiAnnotations annotations = getAnnotations();
                                if (annotations != null) {
                                    jiKeyEnumeration keys = annotations.getKeys();
                                    // The first case-insensitive label match wins and empty labels
                                    // are skipped. With no match nothing moves and the source
                                    // annotation stays selected.
                                    while (keys.hasMoreElements()) {
                                        jiAnnotationItem annotation = (jiAnnotationItem) annotations
                                                .getAnnotation(keys.nextElement());
                                        String label = annotation.getLabel();
                                        if (!jiUtil.isEmpty(label)) {
                                            try {
                                                if (label.toLowerCase().equals(
                                                        hyperlink.getLabel().toLowerCase())) {
                                                    selected = annotation;
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                jiLogManager.handleException(parentId, e);
                                            }
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                jiLogManager.handleException(parentId, e);
                            }
                            if (selected != null) {
                                clearSelectedAnnotation(annot);
                                moveToAnnotation(selected);
                            }
                        }
                        break;

                    case 2:
                        // Unlike types 0, 1 and 3, this does not clear the selected annotation.
                        fireDisplayUpdate(new jiDisplayEvent(this,
                                26, annot.getLabel() + ":"
                                        + hyperlink.getJavascript()));
                        break;

                    case 3:
                        clearSelectedAnnotation(annot);
                        fireDisplayUpdate(new jiDisplayEvent(this,
                                27, hyperlink.getFormattedString()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Needs a page number of 0 or more. Starts from a fresh view state with scale, flip, rotation
     * and the image adjustments at -1.
     */
    private final void moveToAnnotation(jiAnnotationItem selected) {
        if (selected != null && selected.getPageNumber(-1) >= 0) {

            // Set the default states
            states = new jiViewState();
            states.scale = -1;
            states.flip = -1;
            states.rotation = -1;
            states.brightness = -1;
            states.contrast = -1;
            states.luminance = -1;

            int annotPage = selected.getPageNumber(-1);

            // If the annotation has hyperlink settings, apply them
            jiPoint point;
            // Hyperlink settings go to the parent. clearStatesEnabled is turned off first so
            // processStates keeps them instead of resetting.
            if (selected.hasHyperlinkSettings(parent)) {
                parent.setStates(selected.getHyperlinkSettings());

                // Dont reset the states
                clearStatesEnabled = false;
                processStates(annotPage);
                keepScrollPercent = true;
            } else {

                // A temporary annotation on another page only records its id here; the scroll
                // target is worked out after the page change.
                if (selected.isTemporaryAnnotation(1)
                        && selected.getPageNumber(page) != page) {
                    moveToSelectedFindIdOnPageChange = selected.getTemporaryID();
                } else {
                    jiImageHeader header = getImageHeader();
                    point = selected.getXY();
                    if (header != null) {
                        // With a header, the coordinates are recomputed from the rendered page
                        // size and resolutions, replacing getXY().
                        point = selected.getTemporaryAnnotationCoordinatesXY(getRenderedPageSize(),
                                header.getXResolution(), header.getYResolution());
                    }
                    states.xPercent = point.x;
                    states.yPercent = point.y;

                    if (header != null) {
                        // Shifts the target back by a sixth of the render size so the annotation
                        // sits inward from the top-left corner, clamped at 0. For example,
                        // renderWidth 600 and x 50 give 50 - 100 = -50, which becomes 0.
                        states.xPercent -= (header.renderWidth / 6);
                        if (states.xPercent < 0) {
                            states.xPercent = 0;
                        }
                        states.yPercent -= (header.renderHeight / 6);
                        if (states.yPercent < 0) {
                            states.yPercent = 0;
                        }
                    }
                }

                absoluteScroll = true;
                keepScrollPercent = true;
            }
            dragging = false;
            showDraggingBars();
            showBusyCursor();

            /**
             * If the annotation is set to be on another page, fire the page event to the parent.
             */
            if (selected.getPageNumber(page) != page) {
                try {
                    firePageChanged(new jiPageEvent(drawZone, 1,
                            selected.getPageNumber(-1), 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                imageStatus = null;
                drawImage = true;
                clearImageArea = false;
                flushTempImage();
                forceRegen = true;
                repaint();
            }
        }
    }

    @Override
    public final void zoomImageArea(Rectangle imageArea, boolean gotoEnabled, int timeout) {

        try {
            waitForPage();

            if (imageArea != null && imageArea.x >= 0 && imageArea.y >= 0 && imageArea.width >= 0
                    && imageArea.height >= 0) {
                /** Refresh the geometry info in the imageHandler */
                getDisplayParameters();

                int imageX = imageArea.x;
                int imageY = imageArea.y;
                // Flip bit 1 mirrors x and bit 2 mirrors y. For example, width 1000, x 100 and
                // area width 200 give 1000 - 100 - 200 = 700.
                if ((getFlip() & 1) > 0) {
                    imageX = imageHeader.getWidth() - imageX - imageArea.width;
                }
                if ((getFlip() & 2) > 0) {
                    imageY = imageHeader.getHeight() - imageY - imageArea.height;
                }

                // The unflipped image rectangle is kept so getMaintainedHighlight can map it again
                // after the bounds change.
                imageAreaZoomed = new Rectangle(imageArea);

                jiRectangle rect = new jiRectangle(displayBounds);
                Point pt = getRotatedDisplayPoint(imageX, imageY, rect);
                Point pt1 = getRotatedDisplayPoint(imageX + imageArea.width, imageY, rect);
                Point pt2 = getRotatedDisplayPoint(imageX + imageArea.width, imageY
                        + imageArea.height, rect);
                Point pt3 = getRotatedDisplayPoint(imageX, imageY + imageArea.height, rect);

                // Rotation changes which corner lands top-left on screen, so each angle takes its
                // origin from a different corner. Sizes come from absolute differences.
                if (getFullImageRotation() == 90) {
                    areaHighlight = new Rectangle(pt2.x, pt.y, Math.abs(pt.x - pt2.x), Math.abs(pt1.y
                            - pt.y));

                } else if (getFullImageRotation() == 180) {
                    areaHighlight = new Rectangle(pt2.x, pt3.y, Math.abs(pt3.x - pt2.x), Math.abs(pt.y
                            - pt3.y));

                } else if (getFullImageRotation() == 270) {
                    areaHighlight = new Rectangle(pt1.x, pt1.y, Math.abs(pt2.x - pt1.x), Math.abs(pt3.y
                            - pt2.y));

                } else {
                    areaHighlight = new Rectangle(pt.x, pt.y, Math.abs(pt1.x - pt.x), Math.abs(pt2.y
                            - pt.y));
                }

                // The highlight is maintained only with gotoEnabled. With timeout 0 or less no
                // timer runs and it stays until cleared elsewhere.
                if (gotoEnabled) {
                    maintainHighlight = true;
                    if (timeout > 0) {
                        jiThreadFactory.createAndStart(parentId, new jiZoomTimer(timeout));
                    }
                }
                // Hides the box during the zoom. forceNorm false always takes the zoom branch.
                doShowHighlight = false;
                zoomAreaAction(false, false, false);
            } else {
                jiLogManager.logText(parentId, thumbnail + ":Invalid rectangle: " + imageArea);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final void setZoomAreaRect(int x, int y, int width, int height) {
        /** Define the rectangle to count as a zoom area. */
        areaHighlight = new Rectangle(x, y, width, height);
    }

    /**
     * Zoom the image area stored in the areaHighlight var.
     */
    @Override
    public final void zoomAreaAction(boolean reset, boolean paste, boolean forceNorm) {
        try {

            // Zooms when pasting, when the area exceeds 20x20, or when forceNorm is false. A small
            // forced area only clears the highlight on reset.
            if (paste || (areaHighlight.width > 20
                    && areaHighlight.height > 20) || !forceNorm) {
                // A paste with clip options fires event 41 with the page instead of zooming.
                // Without clip options a paste falls through to the zoom.
                if (paste && areaHighlight != null
                        && jiDocumentConfig.isSet(parentId, jiDocumentConfig.CLIP_OPTIONS)) {
                    copyingAreaCLip = true;
                    fireDisplayUpdate(new jiDisplayEvent(this, 41,
                            page));
                } else {

                    /**
                     * Stores the area highlight rectangle in the rect var.
                     */
                    Rectangle rect = new Rectangle(areaHighlight);

                    /**
                     * Windowsize is the actual size of the window. ratio stores the ratio of the
                     * window width over the width of the highlighted area
                     */
                    int windowWidth = this.getWindowSize().width;
                    int windowHeight = this.getWindowSize().height;

                    // Fits the width first and falls back to height if it overflows. With a window
                    // of 800x600 and rect 200x100, ratio 4 gives height 400, so it stays 4. With
                    // rect 200x300, height 1200 > 600, so the ratio becomes 2.
                    double ratio = (double) windowWidth / (double) rect.width;

                    int vHeight = (int) ((double) rect.height * ratio);

                    if (vHeight > windowHeight) {
                        ratio = (double) windowHeight / (double) rect.height;
                    }

                    // Truncated to whole pixels before any later check.
                    double normalistedWidth = (double) ((int) (displayBounds.width * ratio));
                    double normalistedHeight = (double) ((int) (displayBounds.height * ratio));

                    /**
                     * If the scaled image would be smaller than the window, fit it to the window
                     */
                    if (normalistedWidth < windowWidth) {
                        double angleRatio = (double) windowWidth / (double) displayBounds.width;

                        normalistedWidth = (double) ((int) (displayBounds.width * angleRatio));
                        normalistedHeight = (double) ((int) (displayBounds.height * angleRatio));

                    } else if (normalistedHeight < windowHeight) {
                        double angleRatio = (double) windowHeight / (double) displayBounds.height;

                        normalistedWidth = (double) ((int) (displayBounds.width * angleRatio));
                        normalistedHeight = (double) ((int) (displayBounds.height * angleRatio));
                    }

                    // The caps apply to each side independently, so they can change the aspect
                    // ratio.
                    if (maxWidth > 0) {
                        normalistedWidth = Math.min(normalistedWidth, maxWidth);
                    }

                    if (maxHeight > 0) {
                        normalistedHeight = Math.min(normalistedHeight, maxHeight);
                    }

                    /**
                     * The relative position of the zoom rectangle centre within the image
                     */
                    double relWidth = (double) (-displayBounds.x + (rect.x + (rect.width / 2)))
                            / (double) displayBounds.width;
                    double relHeight = (double) (-displayBounds.y + (rect.y + (rect.height / 2)))
                            / (double) displayBounds.height;

                    // Cleared only after rect and the fractions are taken, so they survive the
                    // reset.
                    if (reset) {
                        clearAreaHighlight();
                    }

                    /*
                     * If the image was rotated, the x Y and width height variables change.
                     */
                    double stateswidth = 0;

                    // The factor is measured along the width when x resolution >= y resolution,
                    // else along the height. At 90 or 270 degrees the other image side is used
                    // because the sides swap.
                    if (imageHeader.getXResolution() >= imageHeader.getYResolution()) {
                        int imageHeight = Math.max(imageHeader.renderHeight, (int) getImageHeight());

                        if (getFullImageRotation() == 0 || getFullImageRotation() == 180) {

                            /** The desired width/ image width */
                            stateswidth = normalistedWidth / (double) getImageWidth();
                        } else {
                            stateswidth = normalistedWidth / (double) imageHeight;
                        }
                    } else {
                        int imageWidth = Math.max(imageHeader.renderWidth, (int) getImageWidth());

                        if (getFullImageRotation() == 0 || getFullImageRotation() == 180) {
                            /** The desired width/ image width */
                            stateswidth = normalistedHeight / (double) getImageHeight();
                        } else {
                            stateswidth = normalistedHeight / (double) imageWidth;
                        }
                    }

                    // A factor of 0 or less leaves everything unchanged.
                    if (stateswidth > 0) {
                        int offSetX = 0;
                        int offSetY = 0;
                        areaWasZoomed = true;

                        // Clear the temp image graphics

                        flushTempImage();
                        clearIfTransparent();
                        // Scroll revert and validation stay off while the bounds are rewritten.
                        // They are turned back on only at the end of this block.
                        revertScrollEnabled = false;
                        validateEnabled = false;
                        setScrollValue = true;
                        clearImage(getDrawZoneGraphics());

                        /** Set the states */
                        zoom = stateswidth;
                        scale = 3;

                        /** Adjust the drawWidth/Height of the imageHandler to reflect the change */
                        if (displayBounds.x >= 0) {
                            // With scrollbarWidth 18 this is -1 + 9 = 8. offSetY always stays 0.
                            offSetX = -1 + (scrollbarWidth / 2);
                        } else {
                            if (displayBounds.x < 0) {
                                offSetX = 1;
                            }
                        }

                        displayBounds.width = (int) normalistedWidth;
                        displayBounds.height = (int) normalistedHeight;

                        // Puts the area centre at the window centre. Window 800, width 2000,
                        // fraction 0.5 and offset 8 give -8 + 400 - 1000 = -608.
                        displayBounds.x = -offSetX + windowWidth / 2
                                - (int) ((double) normalistedWidth * relWidth);
                        displayBounds.y = -offSetY + windowHeight / 2
                                - (int) ((double) normalistedHeight * relHeight);

                        /**
                         * Validate the logic for the display bounds
                         */
                        setScrollPositions();

                        // Clamped after setScrollPositions, since the scrollbar range depends on
                        // the new bounds.
                        if (displayBounds.x < -hScroll.getMaximum()) {
                            displayBounds.x = -hScroll.getMaximum();
                        }
                        if (displayBounds.x > -hScroll.getMinimum()) {
                            displayBounds.x = -hScroll.getMinimum();
                        }

                        if (displayBounds.y < -vScroll.getMaximum()) {
                            displayBounds.y = -vScroll.getMaximum();
                        }
                        if (displayBounds.y > -vScroll.getMinimum()) {
                            displayBounds.y = -vScroll.getMinimum();
                        }

                        getDisplayParameters();
                        resetImage();

                        drawImage = true;
                        clearImageArea = false;

                        flushTempImage();

                        // Force a regeneration and repaint

                        repaint();
                        drawActualImage = true;
                        generate(true);

                        // Dropping the rectangle lets getMaintainedHighlight rebuild it from
                        // imageAreaZoomed for the new bounds.
                        if (maintainHighlight && imageAreaZoomed != null) {
                            areaHighlight = null;
                        }
                        revertScrollEnabled = true;
                        validateEnabled = true;
                    }
                }
            } else {

                if (reset) {
                    clearAreaHighlight();
                }

            }

        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Rebuilds the screen highlight only when it is maintained, an image area is stored and no
     * highlight exists. It uses the same flip and rotation mapping as zoomImageArea.
     */
    private final void getMaintainedHighlight() {
        try {
            if (maintainHighlight && imageAreaZoomed != null && areaHighlight == null) {
                Rectangle imageArea = new Rectangle(imageAreaZoomed);

                int imageX = imageArea.x;
                int imageY = imageArea.y;
                if ((getFlip() & 1) > 0) {
                    imageX = imageHeader.getWidth() - imageX - imageArea.width;
                }
                if ((getFlip() & 2) > 0) {
                    imageY = imageHeader.getHeight() - imageY - imageArea.height;
                }

                jiRectangle rect = new jiRectangle(displayBounds);
                Point pt = getRotatedDisplayPoint(imageX, imageY, rect);
                Point pt1 = getRotatedDisplayPoint(imageX + imageArea.width, imageY, rect);
                Point pt2 = getRotatedDisplayPoint(imageX + imageArea.width, imageY
                        + imageArea.height, rect);
                Point pt3 = getRotatedDisplayPoint(imageX, imageY + imageArea.height, rect);

                int rot = getFullImageRotation();
                if (rot == 90) {
                    areaHighlight = new Rectangle(pt2.x, pt.y, Math.abs(pt.x - pt2.x), Math.abs(pt1.y
                            - pt.y));
                } else if (rot == 180) {
                    areaHighlight = new Rectangle(pt2.x, pt3.y, Math.abs(pt3.x - pt2.x), Math.abs(pt.y
                            - pt3.y));
                } else if (rot == 270) {
                    areaHighlight = new Rectangle(pt1.x, pt1.y, Math.abs(pt2.x - pt1.x), Math.abs(pt3.y
                            - pt2.y));
                } else {
                    areaHighlight = new Rectangle(pt.x, pt.y, Math.abs(pt1.x - pt.x), Math.abs(pt2.y
                            - pt.y));
                }

                doShowHighlight = true;

            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final int getRenderWidth() {
        // Order is renderer, then header render size, then header size. Returns 0 when none gives
        // a value. getRenderHeight follows the same order.
        int renderWidth = 0;
        if (renderWidth == 0 && renderer != null) {
            renderWidth = renderer.getRenderWidth();
        }
        if (renderWidth == 0 && imageHeader != null) {
            if (imageHeader.renderWidth != 0) {
                renderWidth = imageHeader.renderWidth;
            } else {
                renderWidth = imageHeader.getWidth();
            }
        }
        return renderWidth;
    }

    @Override
    public final int getRenderHeight() {
        int renderHeight = 0;
        if (renderer != null) {
            renderHeight = renderer.getRenderHeight();
        }
        if (renderHeight == 0 && imageHeader != null) {
            if (imageHeader.renderHeight != 0) {
                renderHeight = imageHeader.renderHeight;
            } else {
                renderHeight = imageHeader.getHeight();
            }
        }
        return renderHeight;
    }

    @Override
    public final long getImageHeight() {
        int imageHeight = 0;
        // useRendered returns the render size. Otherwise the renderer size is used, falling back
        // to the header.
        if (useRendered) {
            return getRenderHeight();
        } else {
            if (renderer != null) {
                imageHeight = renderer.getHeight();
            }
            if (imageHeight == 0 && imageHeader != null) {
                imageHeight = imageHeader.getHeight();
            }
            return imageHeight;
        }
    }

    @Override
    public final boolean isText() {
        boolean isText = false;
        if (imageHeader != null) {
            isText = imageHeader.isText;
        }
        return isText;
    }

    @Override
    public final boolean isTextLimited() {
        boolean isText = false;
        return isText;
    }

    /**
     * imageHeader must be set before this and getImageYResolution are called.
     */
    @Override
    public final double getImageXResolution() {
        return imageHeader.getXResolution();
    }

    @Override
    public final double getImageYResolution() {
        return imageHeader.getYResolution();
    }

    /**
     * Get the image width
     */
    @Override
    public final long getImageWidth() {

        int imageWidth = 0;
        if (useRendered) {
            return getRenderWidth();
        } else {
            if (renderer != null) {
                imageWidth = renderer.getWidth();
            }
            if (imageWidth == 0 && imageHeader != null) {
                imageWidth = imageHeader.getWidth();
            }
            return imageWidth;
        }

    }

    @Override
    public final boolean isUndo() {
        // Counts only applied transforms, not currentTransform.
        return appliedTransforms.size() > 0;
    }

    @Override
    public final void setServiceTransformation(String path) {
        serviceTransformation = path;
    }

    private final void sendTransformation() {
        try {
            if (serviceTransformation != null) {
                int parentSessionId = parentId;
                StringBuffer buff = new StringBuffer();
                buff.append(serviceTransformation);

                // The history is appended straight onto the path with no separator, so the path
                // has to end ready for a parameter.
                String params = "transform=" + getTransformationHistory();
                buff.append(params);
                jiUtil.issueHTTP(buff.toString(), this, this, true, parentSessionId, false);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Get the normalised transformation history as a ';' delimited string.
     * 
     */
    @Override
    public final String getTransformationHistory() {
        // Empty when nothing is applied, even if currentTransform is set. Every kept description
        // is followed by ';', including the last, as in "a;b;".
        StringBuffer buff = new StringBuffer();
        if (appliedTransforms.size() > 0) {

            /**
             * Create a temp list. Every normalisation could produce another area of influence so
             * keep running the normalisation until there are none;
             */
            booNormalised = false;
            // Only the first pass adds currentTransform, so it is included once. Each later pass
            // runs only if the last one skipped an entry, so the list shrinks and the loop ends.
            List<jiTransform> list = getNormalisedHistory(appliedTransforms, true);
            while (booNormalised) {
                list = getNormalisedHistory(list, false);
            }

            int size = list.size();

            if (size > 0) {

                for (int a = 0; a < size; a++) {
                    String text = getTransformDescription(list.get(a));

                    if (text.length() > 0) {
                        buff.append(text);
                        // Add the delimiter
                        buff.append(";");
                    }
                }
            }
        }
        return buff.toString();
    }

    /**
     * Goes through the history of actions applied. Of two consecutive width transforms the second
     * is skipped, and transforms without a type are dropped.
     * 
     * @param parts
     *            the parts to address
     * @param notify
     *            whether to include the current transform
     * @return the new History
     */
    private final List<jiTransform> getNormalisedHistory(List<jiTransform> parts, boolean notify) {
        // Set again only when an entry is skipped.
        booNormalised = false;
        // Make a copy to work upon

        List<jiTransform> list = new ArrayList<jiTransform>(parts);
        boolean remove = false;
        List<jiTransform> keeper = new ArrayList<jiTransform>(0);

        int size = parts.size();

        /**
         * Make sure the current transform has been included.
         */
        if (currentTransform != null && notify) {
            list.add(currentTransform);
        }
        size = list.size();

        if (size > 0) {
            boolean be = true;
            jiTransform part;
            if (size > 0) {
                for (int a = 0; a < size; a++) {

                    // Skips the second of two consecutive width transforms. Types 4,4,4 give 4,4
                    // after one pass and 4 after the next.
                    if (!be) {
                        be = true;
                        booNormalised = true;
                        continue;
                    }
                    remove = false;
                    // Test if this action is followed by another width action
                    be = true;
                    // Copies, so the result never shares objects with the input list or
                    // currentTransform.
                    part = new jiTransform(list.get(a));

                    if (part.type == 4 && a + 1 < (size)) {
                        if ((list.get(a + 1)).type == 4) {
                            be = false;
                        }
                    }

                    /**
                     * Now test if this would have an influence (no normalisation)
                     */
                    if (remove) {
                        // remove it
                        booNormalised = true;// Run again
                        a++;
                    } else {
                        // Entries with type below 1 are dropped without forcing another pass.
                        remove = part.type < 1;
                        if (!remove) {
                            /**
                             * If this could influence the process then add it to the keeper list
                             */
                            keeper.add(part);
                        }
                    }
                }
            }
        }
        return keeper;
    }

}
