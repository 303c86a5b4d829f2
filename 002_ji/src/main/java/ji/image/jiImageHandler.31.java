package ji.image;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import ji.awt.jiDimension;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.render.jiRender;
import ji.render.jiRenderContext;
import ji.render.jiRenderSettings;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Provides rendering and display handling for images 
 */
public class jiImageHandler extends jiPanel
        implements AdjustmentListener, jiStatusListener, ActionListener,
        jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

    private int scale = 2;                          // scaling mode (2 = best fit)

    private jiFilter fileFilter;                    // file filter for image
    private jiImageHeader imageHeader;              // core image header information
    protected final Rectangle displayBounds =
            new Rectangle();       // overall drawing area for image
    private Dimension windowSize = new Dimension(0, 0);             // overall window size
    private double zoom = 1.0;                      // zoom num% to be applied to image (or 1.0)
    private int page;                             // current page
    private double centerXr, centerYr;              // relative center position of the view
    private final Dimension imageSides =
            new Dimension(0, 0);           // sides of image, for calculating first fit
    private ImageStub imageStub;                    // this identifies how the image will be drawn
    private final jiBorder imageBorder =
            new jiBorder();              // border around the display area
    private boolean verticalBar;                    // vertical scrolling enabled for a doc
    private boolean allowRepaint = true;            // allow painting during operations
    private boolean horizontalBar;                  // horizontal scrolling enabled for a doc
    private int scrollbarWidth = 18;          //  system scrollbar size
    private boolean scrollBars = true;               //  got scrollbars?
    private boolean printingVisibleBands;          // Set if printing visible defect bands on image
    private jiStatusListener statusListener; // receives render progress
    private boolean setScrollValue = true; // sets the scrollbar value if true
    private boolean vScrollAdded; // Vertical scroll has been added
    private boolean hScrollAdded; // Horizontal scroll has been added
    private boolean vScrollNeeded; // Vertical scroll is needed
    private boolean hScrollNeeded; // Horizontal scroll is needed
    protected Rectangle visRect; // Visible rectangle to caculate scroll positions
    private Rectangle displayArea; // Rectangle to render image in
    private Rectangle displayRect; // Area of the component
    private Rectangle imageRect; // Visible part of the image
    private int[] translateIXtoDX;    //  translation table for screen
    private int[] translateIYtoDY;
    private int oldTranslationWidth; // If screen has changed, we need to update 
    private int oldTranslationHeight;  //  translation tables on next draw
    private boolean usePrintBrightness;  //  if brightness must be overridden for printing
    private double maxZoom = 1.0;  // Maximum zoom value this image allows
    private double minZoom;  // Minimum zoom value this image allows
    private int maxWidth;  // Maximum window size this image allows
    private int maxHeight;
    private jiRender renderer;  // Renderer
    private final jiRenderSettings renderSettings =
            new jiRenderSettings(); // Current settings for renderer
    private jiDIBRead readOnlyDIB; // Current DIB for the image - a read-only object
    // Parent document
    private final jiDocument parent;
    private boolean printing;
    private boolean thumbnail;
    private double printReduction;
    private boolean allowEnhanceDuringPrinting;
    private boolean showRenderProgress = true;
    private boolean hideNextRenderProgress;
    private boolean progressRendered;
    private boolean stopBoundsRecursion;
    private boolean annotImageOverlay;
    private int myEnhanceState; // The state of the render's enhance flag
    private String saveError; // Set if an error occurs during save
    private boolean renderHihRes;
    private jiDimension renderRes;
    private boolean printWholePage;
    private int transMin;
    private boolean copyingImage; // Copying image to clipboard
    private boolean renderThumbAsFull;
    private boolean secureBlankout;
    private boolean autoEnhanceStateEnabled = true;
    private boolean renderAlpha = true;

    private void setRenderAlpha(boolean renderAlpha) {
        this.renderAlpha = renderAlpha;
    }

    private void setBurnPageStatus(jiClientBurnerListener burnListener, String message, int jobNo,
                                   int docNums, int totalDocs, int addPages) {
        if (burnListener != null) {
            burnListener.updateClient(message, jobNo, docNums, totalDocs, addPages);
        }
    }

    /**
     * Retrieve last error
     *
     * @return the save error
     */
    public final String getSaveError() {
        return saveError;
    }

    /**
     * To check if file save is permitted
     *
     * @return True or false
     */

    public final boolean isSave() {
        boolean lsave = false;

        // This setting permits saving before any header or filter check.
        if (parent.isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF)) {
            return true;
        }
        try {
            if (imageHeader != null && isTIFCompatible()) {
                if (fileFilter != null)
                    lsave = fileFilter.isSave();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch

        return lsave;
    } // isSave()

    /**
     * To check if file format is TIF compatible
     *
     * @return True or False
     */

    public final boolean isTIFCompatible() {
        boolean retVar = false;
        try {
            if (imageHeader != null) {
                retVar = imageHeader.isTIFF();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch
        return retVar;
    }

    /************** Scrollbars Implementation             ****************/

    /**
     * Scroll bars are not added by this handler.
     */
    private void addScrollBars() {
    }

    /**
     * Reset the scroll bar requirement flags.
     */

    private void checkScrollBars() {
        vScrollNeeded = false;
        hScrollNeeded = false;
    }

    @Override
    public Component add(Component comp) {
        Component retVar = super.add(comp);
        if (imageStub instanceof Component) {
            // Whenever another component is added, the image stub is moved to the end of the child
            // list. In AWT the last child sits at the bottom of the z-order, so new components
            // stay above the image. This happens only while the stub is a child of this panel.
            if ((comp != imageStub) && (((Component) imageStub).getParent() == this)) {
                super.add(((Component) imageStub), -1);
            }
        }
        return retVar;
    }

    @Override
    public Component add(Component comp, int ind) {
        Component retVar = super.add(comp, ind);
        if (imageStub instanceof Component) {
            if ((comp != imageStub) && (((Component) imageStub).getParent() == this)) {
                super.add(((Component) imageStub), -1);
            }
        }
        return retVar;
    }

    /**
     * @return the page
     */
    public final int getPage() {
        return page;
    }

    /***********************************  Display Bounds   ***************************************/

    /**
     * Retrieve bounds fitted to the window height
     */

    private final Rectangle getFToHBounds(boolean activeOnly) {
        Rectangle bounds = new Rectangle(displayBounds);
        getSizes();
        try {
            if (imageSides.height > 0) {

                // Window size - image size
                bounds.height = windowSize.height;
                // If we have a maximum window size, constrain 
                if (maxHeight > 0)
                    bounds.height = Math.min(bounds.height, maxHeight);
                // Width keeps the image's aspect ratio using integer division. An image 1000 wide
                // and 2000 high in an 800-high window gives a width of 400.
                bounds.width = (imageSides.width * bounds.height) / imageSides.height;

                if (activeOnly) {
                    // The image is centred horizontally on screen. When printing or copying to the
                    // clipboard it starts at the left edge instead.
                    if ((!(isPrinting())) && (!(copyingImage)))
                        bounds.x = (windowSize.width - bounds.width) / 2;
                    else
                        bounds.x = 0;
                    bounds.y = 0;

                    if ((bounds.width < windowSize.width) && (!(isPrinting()))) {
                        bounds.x = Math.max((windowSize.width - bounds.width) / 2, 0);
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch
        return bounds;
    }

    /**
     * Retrieve bounds fitted to the window width
     */

    private final Rectangle getFToWBounds(boolean activeOnly) {

        Rectangle bounds = new Rectangle(displayBounds);
        getSizes();
        try {
            // Leave room for the vertical scroll bar
            if ((verticalBar) && (scrollBars) && (!(isPrinting())) && (!(copyingImage)) && (!(thumbnail))) {
                // This reduces the shared windowSize field itself, so later reads of windowSize in
                // this call see the narrower width.
                windowSize.width -= scrollbarWidth;
            }
            if (imageSides.width > 0) {
                // Window size - image size
                bounds.width = windowSize.width;
                // If we have a maximum window size, constrain 
                if (maxWidth > 0)
                    bounds.width = Math.min(bounds.width, maxWidth);
                // Height keeps the image's aspect ratio. An image 1000 wide and 2000 high fitted
                // to a 500 width gives a height of 1000.
                bounds.height = (imageSides.height * bounds.width) / imageSides.width;

                if (activeOnly) {
                    // On screen the image is offset by one pixel. When printing or copying it
                    // starts at 0.
                    if ((!(printing)) && (!(copyingImage)))
                        bounds.x = 1;
                    else
                        bounds.x = 0;
                    bounds.y = 0;

                    int hs = 0;

                    if ((bounds.height < windowSize.height) && (!(isPrinting()))) {
                        bounds.y = Math.max(((windowSize.height - bounds.height - hs) / 2), 0);
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch

        return bounds;
    }

    /**
     * Retrieve bounds to largest fit
     */

    private final Rectangle getBFBounds(boolean activeOnly) {
        Rectangle bounds = new Rectangle(displayBounds);
        try {
            getSizes();
            try {
                if (imageSides.width > 0) {

                    // Fit to height is tried first. Fit to width is used only if that result
                    // overflows the window in either direction.
                    bounds = getFToHBounds(activeOnly);
                    if ((bounds.width > windowSize.width) ||
                            (bounds.height > windowSize.height)) {
                        bounds = getFToWBounds(activeOnly);
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            } // try-catch
        } finally {
            allowRepaint = true;
        }
        return bounds;
    }

    /**
     * Retrieve bounds at zoom zoomAmt
     */

    private final Rectangle getZBounds(double zoomAmt) {
        Rectangle bounds = new Rectangle(displayBounds);
        getSizes();
        try {
            if (imageSides.width > 0) {
                // Zoomed size is rounded. A zoom of 0.5 on a 1000x2000 image gives 500x1000.
                bounds.width = (int) (Math.round(zoomAmt * imageSides.width));
                bounds.height = (int) (Math.round(zoomAmt * imageSides.height));

                // The image is centred only along an axis where it is smaller than the window.
                // Otherwise the x and y copied from displayBounds are kept, so the scroll position
                // carries over.
                if (bounds.width < windowSize.width) {
                    bounds.x = (windowSize.width - bounds.width) / 2;
                }
                int bs = 0;
                if (bounds.height < windowSize.height) {
                    bounds.y = (windowSize.height - bounds.height - bs) / 2;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch
        return bounds;
    }

    /**
     * Overall function to set Image bounds, sets displayBounds
     */

    private final void setImageBounds(boolean partialOK) {
        // 0 = fit to height, 1 = fit to width, 2 = best fit, 10 = keep bounds, others = zoom
        if (scale == 0) {
            displayBounds.setBounds(getFToHBounds(partialOK));
        } else if (scale == 1) {
            displayBounds.setBounds(getFToWBounds(partialOK));
        } else if (scale == 2) {
            displayBounds.setBounds(getBFBounds(partialOK));
        } else if (scale != 10) {
            zoom = getZoomBounds(zoom);
            displayBounds.setBounds(getZBounds(zoom));
        }

        // A full fit that leaves the image smaller than the window is recomputed once with
        // partialOK set, which centres it. stopBoundsRecursion keeps the nested call from
        // recursing again and is cleared in finally, even on an exception.
        if (!partialOK) {
            if ((!stopBoundsRecursion) && (isImageSmaller())) {
                try {
                    stopBoundsRecursion = true;
                    setImageBounds(true);
                } finally {
                    stopBoundsRecursion = false;
                }
            }

        }

        //    Adjust bounds by one to avoid 1-pixel vertical scroll bar for text files
        if (imageHeader != null) {
            if (isText() && isTextLimited()) {
                setScrollVisibility();
                if ((verticalBar) && (!horizontalBar) && (!isThumbnail())) {
                    int rot = getFullImageRotation();
                    // For 90 or 270 degrees the header's width runs vertically on screen, so it
                    // supplies the height.
                    if ((rot == 90) || (rot == 270))
                        displayBounds.height = imageHeader.getWidth() + scrollbarWidth - 1;
                    else
                        displayBounds.height = imageHeader.getHeight() + scrollbarWidth - 1;
                }
            }
            // Text bounds grow by 2 pixels when either scroll bar is shown, otherwise by 1.
            if ((isText()) && (isTextLimited()) && (!isThumbnail())) {
                if (((verticalBar) || (horizontalBar))) {
                    displayBounds.width += 2;
                    displayBounds.height += 2;
                } else {
                    displayBounds.width++;
                    displayBounds.height++;
                }
            }
        }

        setAnnotationPositions();
    }

    /**
     * Check whether the displayed image is smaller than the window
     */

    private final boolean isImageSmaller() {
        boolean ret = false;
        try {
            getSizes();
            if ((displayBounds.width > 0) && (displayBounds.height > 0)) {
                // A 2-pixel margin is allowed. A scroll bar's width is subtracted only when that
                // bar is both needed and already added.
                int wid = windowSize.width - 2;
                if ((verticalBar) && (vScrollAdded)) {
                    wid -= scrollbarWidth;
                }
                if (displayBounds.width < wid)

                    ret = true;
                wid = windowSize.height - 2;
                if ((horizontalBar) && (hScrollAdded)) {
                    wid -= scrollbarWidth;
                }
                if (displayBounds.height < wid)
                    ret = true;
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch
        return ret;
    }

    /**
     * Adjust the zoom amount so that if maxZoom > 1.0 then it uses that value
     * as a maximum
     */
    private final double getZoomBounds(double dind) {
        // maxZoom caps the zoom only when it exceeds 1.0, and minZoom is always the floor. With
        // maxZoom 3 and minZoom 0, a request of 5 gives 3 and a request of 0.5 is kept.
        double dnew = dind;
        if (maxZoom > 1.0)
            dnew = Math.min(dnew, maxZoom);
        return Math.max(dnew, minZoom);
    }

    /**
     * Set the display bounds
     *
     * @param bounds the image is expected to be drawn in this Rectangle
     */

    public final void setDisplayBounds(Rectangle bounds) {
        displayBounds.setBounds(bounds);
    }

    /**
     * Get displayBounds
     */

    public final Rectangle getDisplayBounds() {
        return displayBounds;
    }

    /**
     * Calculate the display bounds
     *
     * @param partialOK use fitted values
     */

    public final void setDisplayBounds(boolean partialOK) {
        if (imageHeader != null) {
            setRenderSize();
            // This local windowSize hides the field of the same name and holds the raw component
            // size.
            Dimension windowSize = getSize();            
            if ((windowSize.width != 0) && (windowSize.height != 0)) {
                int rotate = getFullImageRotation();
                // Rotated case: rendered width and height swap on screen, so maxWidth comes from
                // the render height and maxHeight from the render width.
                if ((rotate != 0) && (rotate != 180)) {
                    // Rotated: render width and height are swapped
                    maxZoom =
                        1.2 * Math.min(((windowSize.width * (double) windowSize.width) / (5.0 * (double) getRenderWidth())),
                    ((windowSize.height * (double) windowSize.height) / (5.0 * (double) getRenderHeight())));
                    // The maximum window size is updated only for a positive zoom limit. Otherwise
                    // the earlier limits remain.
                    if (maxZoom > 0.0) {
                        maxWidth = (int) (maxZoom * getRenderHeight());
                        maxHeight = (int) (maxZoom * getRenderWidth());
                    }
                    minZoom = 0.0;
                } else {
                    // Upright case: maxZoom = 1.2 * min(75 * windowWidth / renderWidth, 75 *
                    // windowHeight / renderHeight). For an 800x600 window and a 1600x1200 render
                    // both ratios are 37.5, so maxZoom is 45 and maxWidth is 72000.
                    maxZoom =
                        1.2 * Math.min(((75.0 * windowSize.width) / (getRenderWidth())),
                                ((75.0 * windowSize.height) / (getRenderHeight())));
                    if (maxZoom > 0.0) {
                        maxWidth = (int) (maxZoom * getRenderWidth());
                        maxHeight = (int) (maxZoom * getRenderHeight());
                    }
                    minZoom = 0.0;
                }
            }
        }
        // The bars are cleared and the bounds set twice. The first pass sizes the image with no
        // bars, setScrollVisibility decides which bars that size needs, and the second pass sizes
        // it again with those bars counted.
        verticalBar = (false);
        horizontalBar = (false);
        setImageBounds(partialOK);
        setScrollVisibility();
        setImageBounds(partialOK);

        // Translation tables depend on the final displayBounds, so they are built only after both
        // passes.
        setTranslationTables();
        if (partialOK)
            setScrollValue = true;
    }

    public void setIPHints() {
        setIPHints(false);
    }

    private void setIPHints(boolean forceReenhance) {
        if (displayArea != null && imageHeader != null) {
            int renderH = (int) displayArea.width;
            int renderV = (int) displayArea.height;
            boolean renderE = isEnhance();
            if (isPrinting()) {
                if (parent.isSet(jiDocumentConfig.FAST_ALIAS)) {
                    renderE = false; // never enhance docs for aliasing
                }
            }
            // A high-resolution render uses renderRes in place of the display area size.
            if (renderHihRes) {
                renderH = (int) renderRes.width;
                renderV = (int) renderRes.height;
            }
            // Progress is reported only on the first render, not for thumbnails, and not when
            // progress is hidden or visible bands are being printed.
            jiStatusListener orl = statusListener;
            if (progressRendered)
                orl = null;
            if (thumbnail)
                orl = null;
            // This holds only for a thumbnail that is neither rendered as full size nor overlaid
            // with annotations.
            boolean usele = (!(renderThumbAsFull)) && (thumbnail) &&
                    (!(annotImageOverlay));
            int rotate = getFullImageRotation();
            if (!showRenderProgress || hideNextRenderProgress || printingVisibleBands) {
                // Set the listener to null for no progress to be shown
                orl = null;
            }
            // Width and height are swapped for 90 and 270 degrees so that the renderer receives
            // sizes in image orientation.
            if ((rotate == 90) || (rotate == 270)) {
                int tp = renderH;
                renderH = renderV;
                renderV = tp;
            }

            // In some cases, the actual DIB can be off from the 
            //  object header width and depth.  This allows us to get back to 
            //  square
            if (thumbnail) {
                if ((readOnlyDIB != null) && (readOnlyDIB.getWidth() != imageHeader.width)) {
                    imageHeader.width = readOnlyDIB.getWidth();
                    imageHeader.height = readOnlyDIB.getHeight();
                    imageHeader.renderHeight = imageHeader.height;
                    imageHeader.renderWidth = imageHeader.width;
                }
            }

            // Print brightness overrides the user brightness with 0. A new renderer replaces the
            // previous one on every call.
            jiRenderContext context = new jiRenderContext(parent.getDefaultTransformation(),
                    (usePrintBrightness) ? 0 : getBrightness(), getContrast(), getLuminance(),
                    imageHeader, imageHeader.pixelDepth, renderH, renderV, renderE,
                    myEnhanceState, isInvert(), rotate, getFullImageFlip(), orl, 
                    printing, usele, copyingImage, autoEnhanceStateEnabled, 
                    allowEnhanceDuringPrinting, isSecureBlankout());
            renderer = new jiRender(parentId, context, 
                     renderSettings, parent.getDocumentConfig());

        }
    }

    /**
     * @param autoEnhanceStateEnabled the autoEnhanceStateEnabled to set
     */
    public final void setAutoEnhanceStateEnabled(boolean autoEnhanceStateEnabled) {
        this.autoEnhanceStateEnabled = autoEnhanceStateEnabled;
    }

    /**
     * @param secureBlankout the secureBlankout to set
     */
    protected void setSecureBlankout(boolean secureBlankout) {
        this.secureBlankout = secureBlankout;
    }

    /**
     * @return true if this page is blank out or in SB_Secure mode
     */
    protected boolean isSecureBlankout() {
        return secureBlankout || isPageHasBlankout();
    }

    /**
     * Populate translation tables to convert image coords to display coords
     */

    private void setTranslationTables() {
        // The tables are rebuilt only when the display size changes. The old size is recorded
        // before the try, so a rebuild that throws is not retried until the size changes again.
        if ((oldTranslationWidth != displayBounds.width) ||
                (oldTranslationHeight != displayBounds.height)) {
            oldTranslationWidth = displayBounds.width;
            oldTranslationHeight = displayBounds.height;
            try {
                if ((imageHeader != null) && (displayBounds != null) &&
                        (displayBounds.width > 0) && (displayBounds.height > 0)) {
                    // Both tables are dropped before they are rebuilt. If getDisplayParameters or
                    // allocation throws, they stay null rather than holding entries for the old
                    // size.
                    translateIXtoDX = null;
                    translateIYtoDY = null;
                    getDisplayParameters();
                    long imageX = getImageWidth();
                    long imageY = getImageHeight();
                    // One entry per image pixel, so the table length follows the image size, not
                    // the display size.
                    translateIYtoDY = new int[(int) imageY];
                    translateIXtoDX = new int[(int) imageX];
                    for (int yc = 0; yc < imageY; yc++) {
                        // The product is computed in long so that a large image coordinate times
                        // the display height cannot overflow int. With an image 2000 high and a
                        // display 500 high, row 3 maps to 0 and row 1999 maps to 499.
                        translateIYtoDY[yc] = (int) ((long) yc * displayArea.height / imageY);
                        // Clamps to the last display row so that a lookup never lands outside the
                        // display area.
                        if (translateIYtoDY[yc] >= displayArea.height)
                            translateIYtoDY[yc] = displayArea.height - 1;
                    }
                    for (int xc = 0; xc < imageX; xc++) {
                        translateIXtoDX[xc] = (int) ((long) xc * displayArea.width / imageX);
                        if (translateIXtoDX[xc] >= displayArea.width)
                            translateIXtoDX[xc] = displayArea.width - 1;
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            } // try-catch
        }
    }

    /**
     * Return rendered pixel Y coord to image displayed pixel. Rendered and
     * header sizes are currently required as they can be different to the
     * image's displayed amount.
     *
     * @param displayY raw value (not pre-mulitpled)
     * @return y value in image
     */

    private final int translateDYtoIY(long displayY) {
        int result = 0;
        if (imageHeader != null && displayArea != null) {
            // The result is capped at renderHeight minus transMin. With renderHeight 2000 and a
            // display height of 500, display row 250 maps to 1000.
            result = Math.min((int) (displayY * imageHeader.renderHeight / displayArea.height),
                    imageHeader.renderHeight - transMin);
        }

        return result;
    }

    /**
     * Return rendered pixel X coord to image displayed pixel. Rendered and
     * header sizes are currently required as they can be different to the
     * image's displayed amount.
     *
     * @param displayX raw value (not pre-mulitpled)
     * @return x value in image
     */

    private final int translateDXtoIX(long displayX) {
        int result = 0;
        if (imageHeader != null && displayArea != null) {
            // The result is capped at renderWidth minus transMin. The long parameter keeps the
            // product from overflowing int.
            result = Math.min((int) (displayX * imageHeader.renderWidth / displayArea.width), imageHeader.renderWidth -
                    transMin);
        }
        return result;
    }

    /**
     * Retrieve the center of the document, based on scroll positions
     */

    private final void getCenterPoint() {
        // The view centre is stored as a fraction of the display area in unrotated image terms, so
        // it survives rotation and zoom changes. recenterDocument applies the inverse mapping.
        if (displayBounds.width > 0) {
            Point point = new Point();
            getDisplayParameters();
            // Retrieve window center
            int windowX = getWindowSize().width;
            int windowY = getWindowSize().height;
            // Retrieve scrollable half
            point.x = (windowX / 2) - displayBounds.x;
            point.y = (windowY / 2) - displayBounds.y;

            //  Store rotationally-dependents offsets
            switch (getFullImageRotation()) {
                case 0:
                    centerXr = point.x / (double) displayArea.width;
                    centerYr = point.y / (double) displayArea.height;
                    break;
                case 90:
                    centerXr = point.y / (double) displayArea.height;
                    centerYr = (displayArea.width - point.x) / (double) displayArea.width;
                    break;
                case 180:
                    centerXr = (displayArea.width - point.x) / (double) displayArea.width;
                    centerYr = (displayArea.height - point.y) / (double) displayArea.height;
                    break;
                case 270:
                    centerYr = point.x / (double) displayArea.width;
                    centerXr = (displayArea.height - point.y) / (double) displayArea.height;
                    break;
            }
        }
    }

    /**
     * Recenter document to display rendering patterns
     */

    private final void recenterDocument() {
        try {
            if ((displayBounds == null) || (translateIXtoDX == null) ||
                    (translateIYtoDY == null)) {
                return;
            }
            int windowX = getWindowSize().width;
            int windowY = getWindowSize().height;
            // Recentring is done only when the image fills the window to within 2 pixels in both
            // directions. A smaller image is positioned by the fit code instead.
            if ((displayBounds.width >= windowX - 2) &&
                    (displayBounds.height >= windowY - 2)) {
                setScrollValue = true;
                setScrollPositions();
                getDisplayParameters();
                setScrollVisibility();
                // The bounds are recomputed first, then only x and y are overwritten, so the
                // stored centre lands in the middle of the window at the new size.
                setDisplayBounds(false);
                switch (getFullImageRotation()) {
                    case 0:
                        displayBounds.x =
                                (windowX / 2) - (int) (centerXr * displayArea.width);
                        displayBounds.y =
                                (windowY / 2) - (int) (centerYr * displayArea.height);
                        break;
                    case 90:
                        displayBounds.x =
                                (windowX / 2) - (int) ((1.0 - centerYr) * displayArea.width);
                        displayBounds.y =
                                (windowY / 2) - (int) (centerXr * displayArea.height);
                        break;
                    case 180:
                        displayBounds.x =
                                (windowX / 2) - (int) ((1.0 - centerXr) * displayArea.width);
                        displayBounds.y =
                                (windowY / 2) - (int) ((1.0 - centerYr) * displayArea.height);
                        break;
                    case 270:
                        displayBounds.x =
                                (windowX / 2) - (int) (centerYr * displayArea.width);
                        displayBounds.y =
                                (windowY / 2) - (int) ((1.0 - centerXr) * displayArea.height);
                        break;
                }


                setScrollVisibility();

                setScrollValue = true;

                setScrollPositions();

                checkScrollBounds();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } // try-catch
    }

    private void checkScrollBounds() {
    }

    /**
     * returns the drawing point for the image point
     * 
     * @param pt point in image
     * @param displayRect the display rect
     * @return the drawing point
     */
    public final java.awt.Point getDisplayPoint(java.awt.Point pt,
            Rectangle displayRect) {
        java.awt.Point retVar = new java.awt.Point(0, 0);
        if (imageHeader != null && displayBounds != null) {
                // pt must lie within the image's width and height, as the translation tables have
                // one entry per image pixel. The offset comes from the displayRect argument, not
                // the field.
                retVar.x = displayRect.x + translateIXtoDX[pt.x];
                retVar.y = displayRect.y + translateIYtoDY[pt.y];
        }
        return retVar;
    }

    /**
     * {@inheritDoc }
     */
    public final java.awt.Rectangle getVisRect() {
        return visRect;
    }

    public final double getXRes() {
        if (imageHeader != null) {
            return imageHeader.getXResolution();
        } else {
            return 1.0;
        }
    }

    public final double getYRes() {
        if (imageHeader != null) {
            return imageHeader.getYResolution();
        } else {
            return 1.0;
        }
    }

    /**
     * {@inheritDoc }
     */
    public final void setPrintReduction(double printReduc) {
        printReduction = printReduc;
    }

    /**
     * Set display area if displaying
     */
    public final void getDisplayParameters() {
        int rotate = getFullImageRotation();
        // When printing a whole page, the rendered size is used instead of the window fit, with
        // width and height swapped for 90 and 270 degrees. A printReduction of 0 or less leaves it
        // unscaled.
        if (isPrinting() && printWholePage) {
            if ((rotate == 90) || (rotate == 270)) {
                displayBounds.height = imageHeader.renderWidth;
                displayBounds.width = imageHeader.renderHeight;
            } else {
                displayBounds.width = imageHeader.renderWidth;
                displayBounds.height = imageHeader.renderHeight;
            }
            if (printReduction > 0) {
                displayBounds.width = (int) (printReduction * displayBounds.width);
                displayBounds.height = (int) (printReduction * displayBounds.height);
            }
            displayArea = new Rectangle(displayBounds);
            displayRect = new Rectangle(0, 0, displayBounds.width, displayBounds.height);
            visRect = new Rectangle(displayRect);
            imageRect = getImageRect(visRect, displayArea);
        } else {

            // Thumbnails do not move the image stub or its border.
            if (!(isThumbnail())) {
                if (imageStub instanceof Component) {
                    jiUtil2.setControlBounds((Component) imageStub, displayBounds);
                } else
                    imageStub.setBounds(displayBounds);
                imageBorder.setXY(displayBounds.x, displayBounds.y);
            }

            displayArea = new Rectangle(displayBounds);
            // Limited text is shown at the header's natural size rather than the fitted bounds.
            if ((isText()) && (isTextLimited()) && (!(isThumbnail()))) {
                if ((rotate == 0) || (rotate == 180)) {
                    displayArea.width = imageHeader.getWidth();
                    displayArea.height = imageHeader.getHeight();
                } else {
                    displayArea.width = imageHeader.getHeight();
                    displayArea.height = imageHeader.getWidth();
                }
            }

            // Forced to at least 1x1 so that the display-to-image translations never divide by
            // zero.
            if ((displayArea.width < 1) || (displayArea.height < 1)) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                    jiLogManager.logText(parentId, "Invalid calculated display area: " + displayArea);
                displayArea.width = Math.max(displayArea.width, 1);
                displayArea.height = Math.max(displayArea.height, 1);
            }
            displayRect = new Rectangle(0, 0, getSize().width, getSize().height);
            visRect = calculateVisRect();
            imageRect = getImageRect(visRect, displayArea);
        }
    }

    /**
     * {@inheritDoc }
     */
    public Rectangle calculateVisRect() {
        return new Rectangle(0, 0, getSize().width, getSize().height).intersection(displayArea);
    }

    /**
     * Return the size of the component
     * @return the size, or 1x1 if unavailable
     */
    @Override
    public Dimension getSize() {
        try {
            Dimension ret = super.getSize();
            if (ret != null) {
                return ret;
            }
            // Falls back to 1x1 so callers never receive null.
            return new Dimension(1, 1);
        } catch (Exception e) {
            return new Dimension(1, 1);
        }
    }

    /**
     * Retrieve the current window size, minus the scroll bars if displayed
     */
    public Dimension getWindowSize() {
        Dimension win = getSize();
        if (scrollBars) {
            // Scroll bar width is subtracted only when a bar is both needed and added, and only
            // when scroll bars are enabled.
            if (horizontalBar && hScrollAdded) {
                win.width -= scrollbarWidth;
            }
            if (verticalBar && vScrollAdded) {
                win.height -= scrollbarWidth;
            }
        }
        return win;
    }

    /**
     * {@inheritDoc }
     */
    public final java.awt.Point getImagePoint(int px, int py) {
        return getImagePoint(px, py, displayRect);
    }

}
