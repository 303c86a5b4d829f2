package ji.image;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.image.dib.jiDIBCache;
import ji.io.jiPrefs;
import ji.render.jiRender;
import ji.util.jiGrabContext;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler
            extends jiPanel
            implements AdjustmentListener,
                       jiStatusListener,
                       ActionListener,
                       jiDispatchListener,
                       jiJavaScriptFirer,
                       ji.image.api.jiImageHandler,
                       ImageGetter {

    /** cache of DIBs */
    public jiDIBCache dibCache;

    /** zoom rate when zooming with magnifier */
    private double zoomRateIn = 25;
    private double zoomRateOut = 25;

    /** default magnifier factor */
    private int magFactor = 3;

    /** true if the magnifier may be drawn */
    private boolean magDrawable = false;

    private jiImageHeader imageHeader;

    /** bounds of display - excludes magnifier label area (if applicable) */
    protected final Rectangle displayBounds = new Rectangle();

    /** current page */
    private int page;

    private boolean dragging;

    /** stub component used for the magnifier border size and colours */
    private jiPanel magStub;

    /** image drawn in magnifier area */
    private Image magAreaImage;

    /** old magnifier image */
    private Image oldMagAreaImage;

    /** position of magnifer area on screen at last update */
    private Point oldMagAreaPoint;

    /** border of magnifier */
    private final jiBorder magBorder = new jiBorder();

    /** screen position of magnifier area at last update */
    private final Point magAreaPoint = new Point(0,0);

    /** is magnifier outline currently on screen? */
    private boolean magOutline;

    /** is magnifier currently visible? */
    private boolean magVisible;

    /** image position under magnifier area center at last update */
    private final Point magPoint = new Point(0,0);

    /** internal width of magnifier area (before scaling) */
    private int magAreaInternalWidth = 50;

    /** internal height of magnifier area (before scaling) */
    private int magAreaInternalHeight = 50;

    /** actual width of magnifier area */
    private int magAreaWidth;

    /** actual height of magnifier area */
    private int magAreaHeight;

    /** preferences for this document ID */
    private jiPrefs prefs;

    /** true if magnifier window bounds have been set */
    private boolean magWindowBoundsSet;

    /** true if magnifier factor has been set this session */
    private boolean magFactorSet;

    /** bounds of magnifier window */
    private Rectangle magFrameBounds = new Rectangle(40,40,200,220);

    /** defines the area of the magnifier on screen on last redraw */
    private Rectangle magArea = new Rectangle(0,0,0,0);

    /** X offset in pixels of magnifier area (if moved off screen) on last redraw */
    private int magDrawOffsetX;

    /** Y offset in pixels of magnifier area (if moved off screen) on last redraw */
    private int magDrawOffsetY;

    /** currently visible AWT rectangle */
    protected Rectangle visRect;

    /** draw bounds excluding magnifier label area (if applicable) */
    private Rectangle displayArea;

    /** draw bounds including magnifier label area (if applicable) */
    private Rectangle displayRect;

    /** true if image has been drawn to temp image */
    private boolean imageDrawn;

    /** temporary buffer to hold full image */
    private final ImageWrapper tempImage = new ImageWrapper();

    private boolean scrolling;

    private jiRender renderer;

    private boolean drawOK = true;

    private final jiDocument parent;

    private boolean printing;

    /** are we just loading a thumbnail? */
    private boolean thumbnail;

    private boolean trialPicAdded;

    private int trialPicWidth;

    private int trialPicHeight;

    /** Previous position of mouse in field space for magnifier display */
    private Point lastMagPoint;

    private final boolean tempWorker;

    /** label area that may need redrawing */
    private Rectangle labelArea;

    private boolean settingMag;

    protected boolean closing;

    /** Set to true to maintain an area-select box on magnifier on/off */
    private boolean maintainHighlight;

    /** Min size of magnifier window */
    private static int minMagWindowWidth = 20;

    /** force reload of image page on the next setPage */
    private boolean forcePageReload;

    public final void increaseMagnifierWidth() {

        try {
            if (isMagnifier()) {

                int newWidth = magAreaWidth;
                int newHeight = magAreaHeight;

                hideMagOutline();

                // Growth is a whole percentage in integer arithmetic: with zoomRateIn 25, 50
                // becomes 50 * 125 / 100 = 62. The internal size is not clamped; only the screen
                // size has a floor.
                int internalWidth = magAreaInternalWidth * (100 + (int) zoomRateIn) / 100;
                int areaWidth = Math.max(magAreaWidth * (100 + (int) zoomRateIn) / 100, minMagWindowWidth);

                // The change is applied only while the area stays narrower than the visible
                // rectangle. Otherwise sizes are left alone, but the outline is still redrawn
                // below.
                if (areaWidth < visRect.width) {

                    magAreaInternalWidth = internalWidth;
                    magAreaWidth = areaWidth;
                    magArea.width = magAreaWidth;
                    magArea.height = magAreaHeight;

                    // Re-centres the area on its old centre. newWidth and newHeight hold the sizes
                    // from before the change. Example with a rate of 25: width 50 grows to 62 and
                    // x moves left by 6.
                    magArea.x -= (magAreaWidth - newWidth) / 2;
                    magArea.y -= (magAreaHeight - newHeight) / 2;

                    updateMagPrefs();
                }

                showMagOutline();
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    public final void decreaseMagnifierWidth() {

        try {
            if (isMagnifier()) {

                int newWidth = magAreaWidth;
                int newHeight = magAreaHeight;

                hideMagOutline();

                int internalWidth = magAreaInternalWidth * (100 - (int) zoomRateOut) / 100;
                int areaWidth = Math.max(magAreaWidth * (100 - (int) zoomRateOut) / 100, minMagWindowWidth);

                if (areaWidth < visRect.width) {

                    magAreaInternalWidth = internalWidth;
                    magAreaWidth = areaWidth;
                    magArea.width = magAreaWidth;
                    magArea.height = magAreaHeight;

                    // When shrinking the difference is negative, so x moves right. Example with a
                    // rate of 25: 50 becomes 37 and (37 - 50) / 2 truncates to -6, so x grows by
                    // 6.
                    magArea.x -= (magAreaWidth - newWidth) / 2;
                    magArea.y -= (magAreaHeight - newHeight) / 2;

                    updateMagPrefs();
                }

                showMagOutline();
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    public final void increaseMagnifierHeight() {

        try {
            if (isMagnifier()) {

                int newWidth = magAreaWidth;
                int newHeight = magAreaHeight;

                hideMagOutline();

                int internalHeight = magAreaInternalHeight * (100 + (int) zoomRateIn) / 100;
              // Height uses the same minimum as width.
              int areaHeight = Math.max(magAreaHeight * (100 + (int) zoomRateIn) / 100, minMagWindowWidth);

                if (areaHeight < visRect.height) {

                    magAreaInternalHeight = internalHeight;
                    magAreaHeight = areaHeight;
                    magArea.width = magAreaWidth;
                    magArea.height = magAreaHeight;

                    magArea.x -= (magAreaWidth - newWidth) / 2;
                    magArea.y -= (magAreaHeight - newHeight) / 2;

                    updateMagPrefs();
                }

                showMagOutline();
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    public final void decreaseMagnifierHeight() {

        try {
            if (isMagnifier()) {

                int newWidth = magAreaWidth;
                int newHeight = magAreaHeight;

                hideMagOutline();

                int internalHeight = magAreaInternalHeight * (100 - (int) zoomRateOut) / 100;
                int areaHeight = Math.max(magAreaHeight * (100 - (int) zoomRateOut) / 100, minMagWindowWidth);

                if (areaHeight < visRect.height) {

                    magAreaInternalHeight = internalHeight;
                    magAreaHeight = areaHeight;
                    magArea.width = magAreaWidth;
                    magArea.height = magAreaHeight;

                    magArea.x -= (magAreaWidth - newWidth) / 2;
                    magArea.y -= (magAreaHeight - newHeight) / 2;

                    updateMagPrefs();
                }

                showMagOutline();
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    /**
     * Clamps the rectangle in place to at least minMagWindowWidth and at most the screen size. The
     * minimum wins on a screen smaller than that.
     */
    private final void checkMagWindowSize(final Rectangle r) {

        r.width = Math.max(r.width, minMagWindowWidth);
        r.height = Math.max(r.height, minMagWindowWidth);

        final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        if (d.width < r.width) {
            r.width = Math.max(d.width, minMagWindowWidth);
        }

        if (d.height < r.height) {
            r.height = Math.max(d.height, minMagWindowWidth);
        }
    }

    public final void increaseMagnifierSize() {

        try {
            if (isMagnifier()) {

                int newWidth = magAreaWidth;
                int newHeight = magAreaHeight;

                hideMagOutline();

                int internalWidth = magAreaInternalWidth * (100 + (int) zoomRateIn) / 100;
                int internalHeight = magAreaInternalHeight * (100 + (int) zoomRateIn) / 100;

                int areaWidth = magAreaWidth * (100 + (int) zoomRateIn) / 100;
                int areaHeight = magAreaHeight * (100 + (int) zoomRateIn) / 100;

                // Both grown sizes must reach the minimum and both must fit inside visRect, so
                // neither dimension changes unless both can.
                if (areaWidth >= minMagWindowWidth && areaHeight >= minMagWindowWidth) {

                    areaWidth = Math.max(areaWidth, minMagWindowWidth);
                    areaHeight = Math.max(areaHeight, minMagWindowWidth);

                    internalWidth = Math.max(internalWidth, 1);
                    internalHeight = Math.max(internalHeight, 1);

                    if (areaWidth < visRect.width && areaHeight < visRect.height) {

                        magAreaWidth = areaWidth;
                        magAreaHeight = areaHeight;
                        magAreaInternalWidth = internalWidth;
                        magAreaInternalHeight = internalHeight;
                        magArea.width = magAreaWidth;
                        magArea.height = magAreaHeight;
                        magArea.x -= (magAreaWidth - newWidth) / 2;
                        magArea.y -= (magAreaHeight - newHeight) / 2;
                        updateMagPrefs();
                    }

                    showMagOutline();
                }
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    public final void decreaseMagnifierSize() {

        try {
            if (isMagnifier()) {

                int newWidth = magAreaWidth;
                int newHeight = magAreaHeight;

                hideMagOutline();

                // Shrinking divides by (100 + rate) instead of multiplying by (100 - rate), so one
                // decrease undoes one increase up to rounding: with a rate of 25, 50 grows to 62
                // and shrinks back to 49.
                int internalWidth = magAreaInternalWidth * 100 / (100 + (int) zoomRateOut);
                int internalHeight = magAreaInternalHeight * 100 / (100 + (int) zoomRateOut);

                int areaWidth = magAreaWidth * 100 / (100 + (int) zoomRateOut);
                int areaHeight = magAreaHeight * 100 / (100 + (int) zoomRateOut);

                // The minimum is tested before clamping, so a shrink that would go below
                // minMagWindowWidth is refused rather than clamped. No visRect check is needed
                // because the area only gets smaller.
                if (areaWidth >= minMagWindowWidth && areaHeight >= minMagWindowWidth) {

                    magAreaWidth = Math.max(areaWidth, minMagWindowWidth);
                    magAreaHeight = Math.max(areaHeight, minMagWindowWidth);

                    magAreaInternalWidth = Math.max(internalWidth, 1);
                    magAreaInternalHeight = Math.max(internalHeight, 1);

                    magArea.width = magAreaWidth;
                    magArea.height = magAreaHeight;
                    magArea.x -= (magAreaWidth - newWidth) / 2;
                    magArea.y -= (magAreaHeight - newHeight) / 2;

                    updateMagPrefs();
                }

                showMagOutline();
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    /**
     * set magnifier window bounds
     * @param r Rectangle
     * @param id Object
     */
    public final void setMagBounds(final Rectangle r,
                                   final Object id) {

        try {
            if (r != null) {

                // Copied, so later changes to the caller's rectangle do not move the window. A
                // null rectangle is ignored.
                magFrameBounds = new Rectangle(r);
                checkMagWindowSize(magFrameBounds);

                magWindowBoundsSet = true;
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    /**
     * return bounds of magnifier window
     * @param id Object
     * @return Rectangle
     */
    public final Rectangle getMagBounds(final Object id) {

        return new Rectangle(10, 10);
    }

    /**
     * get value of magnifier flag
     * @return boolean
     */
    public final boolean isMagnifier() {
        return magVisible;
    }

    /**
     * set value of magnifier flag
     * @param flag boolean
     * @param frameOpen boolean - not used
     */
    public final void setMagnifier(final boolean flag, boolean frameOpen) {

        // switch magnifier off first if it is already visible
        if (flag && magVisible) {
            setMagnifier(false, false);
        }

        setMagnifier(flag, 0);
    }

    /**
     *
     * @param flag boolean
     */
    private final void setMagnifier(final boolean flag,
                                    final int publish) {

        // Re-entry guard. The off branch calls releaseMagnifier, which calls back into this
        // method; while settingMag is true that inner call returns at once, so its only effect is
        // clearing lastMagPoint.
        if (settingMag) {
            return;
        }

        try {
            settingMag = true;

            final boolean oldMag = magVisible;

            // magVisible is set before the short-circuit and before the on branch, because
            // updateMagnifier and showMagOutline return early unless magVisible is true.
            magVisible = flag;

            // short-circuit - nothing changed.
            if (oldMag == flag) {
                return;
            }

            if (maintainHighlight) {
                clearAreaHighlight();
            }

            clearAnnotationsCopy();

            Point mousePoint = null;

            if (flag) {

                endAnnotationSelection(true);

                if (isTempImageNull()) {
                    repaint();
                }

                magAreaInternalWidth = prefs.getMagInternalWidth(50);
                magAreaInternalHeight = prefs.getMagInternalHeight(50);

                // The on-screen area is never smaller than the internal area read from prefs, nor
                // smaller than minMagWindowWidth.
                magAreaWidth = Math.max(magAreaWidth, magAreaInternalWidth);
                magAreaHeight = Math.max(magAreaHeight, magAreaInternalHeight);

                // Magnifier Factor
                if (!magFactorSet) {
                    magFactor = prefs.getMagFactor(magFactor);
                    magFactorSet = true;
                }

                // A factor below 2 is raised to 2, whatever prefs hold.
                magFactor = Math.max(magFactor, 2);

                // Magnifier Window Size
                magAreaWidth = Math.max(magAreaWidth, minMagWindowWidth);
                magAreaHeight = Math.max(magAreaHeight, minMagWindowWidth);

                // Magnifier Window Position (only when the magnifier doesn't follow the mouse)
                if (!parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE) && prefs != null) {

                    // The position is restored from prefs only when the magnifier does not follow
                    // the mouse; (-500,-500) is used when none is stored.
                    mousePoint = prefs.getMagPoint(new Point(-500,-500));

                    updateMagnifier(mousePoint);
                }

                fireDisplayUpdate(new jiDisplayEvent(this,
                                                     67,
                                                     page));
            } else {
                magDrawOffsetX = 0;
                magDrawOffsetY = 0;

                stopMagUpdates();

                hideMagOutline();

                fireDisplayUpdate(new jiDisplayEvent(this,
                                                     68,
                                                     page));

                if (publish != 0) {
                    // oldMag is always true here, since an unchanged flag returned earlier, so
                    // only publish decides whether this extra event fires.
                    if (oldMag) {
                        fireDisplayUpdate(new jiDisplayEvent(this,
                                                             9,
                                                             page));
                    }
                }

                releaseMagnifier(parent);
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        } finally {
            // Runs on every exit, including the short-circuit return and exceptions, so the guard
            // can never stay set.
            settingMag = false;
        }
    }

    /** cached reference to thread that updates magnifier prefs */
    private jiUpdateMagThread updateMagPrefsThread;

    /**
     * class to update magnifier prefs in a separate thread after a short delay
     */
    private class jiUpdateMagThread implements Runnable {

        public void run() {

            try {
                // The 500 ms delay batches many quick changes into one prefs save.
                jiBaseUtil.sleep(500, 98, parentId);  // sleep for half a second before updating, so each update won't cause prefs save
                updateMagPrefs();
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            } finally {
                // Cleared in finally, so a failed update still lets the next updateMagPrefsDelayed
                // start a new thread.
                updateMagPrefsThread = null;
            }
        }
    }

    /**
     * startup a thread to update the magnifier prefs, unless it is already running
     */
    private final void updateMagPrefsDelayed() {

        try {
            // At most one delayed update is pending; calls while it sleeps are absorbed by it.
            if (updateMagPrefsThread == null) {

                updateMagPrefsThread = new jiUpdateMagThread();

                jiThreadFactory.createAndStart(parentId, updateMagPrefsThread);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * update prefs with magnifier info
     */
    private final void updateMagPrefs() {

        // Thumbnails never write prefs. Sizes of zero or less are not stored, and the saved point
        // is null after releaseMagnifier.
        if (!isThumbnail()) {

            try {

                if (prefs != null) {

                    // Magnifier Factor
                    prefs.setMagFactor(magFactor);

                    // Magnifier Inner Width
                    if (magAreaInternalWidth > 0) {
                        prefs.setMagInternalWidth(magAreaInternalWidth);
                    }

                    // Magnifier Inner Height
                    if (magAreaInternalHeight > 0) {
                        prefs.setMagInternalHeight(magAreaInternalHeight);
                    }

                    prefs.setMagPoint(lastMagPoint);
                }

            } catch (Exception e) {
                jiLogManager.handleException(parentId,e);
            }
        }
    }

    /**
     * switch magnifier off and forget the last mouse position
     * @param id Object
     */
    private final void releaseMagnifier(final Object id) {

        try {

            setMagnifier(false, 0);

        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }

        // forget last mouse position
        lastMagPoint = null;
    }

    /**
     * make magnifier invisible
     */
    public final void hideMagnifier() {

        try {
            displayLabel();
        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    /**
     * make magnifier visible
     */
    public final void showMagnifier() {
    }

    /**
     * update screen position of magnifier area
     * @param newPoint Point
     */
    public final void updateMagnifier(final Point newPoint) {

        try {
            // No update while dragging or scrolling, with the magnifier off, or before a renderer
            // exists.
            if (dragging || scrolling || !magVisible || newPoint == null || renderer == null) {
                return;
            }

            if (displayArea == null) {
                return;
            }

            if (imageHeader == null) {
                return;
            }

            // Recorded before any drawing so updateMagPrefs saves this position even if the
            // outline is not shown.
            lastMagPoint = new Point(newPoint);

            waitForMagImage();

            // don't show magnifier outline if trial version and magnifier is over the trial picture
            boolean magOutline = true;

            // setup area to define magnifier input image
            magArea.x = newPoint.x - magAreaWidth / 2;
            magArea.y = newPoint.y - magAreaHeight / 2;
            magArea.width = magAreaWidth;
            magArea.height = magAreaHeight;
            magPoint.x = newPoint.x;
            magPoint.y = newPoint.y;

            if (jiUtil.isTrial(parentId)) {
                if (trialPicAdded) {
                    // Only the top-left corner of the area is tested against the trial picture
                    // rectangle.
                    if (new Rectangle(2, 2, 2 + trialPicWidth + 1, 2 + trialPicHeight + 1)
                            .contains(new Point(magArea.x, magArea.y))) {
                        magOutline = false;
                    }
                }
            }

            hideMagOutline(magOutline);

            if (magOutline) {
                showMagOutline();
            } else {

                // remember this flag - for whenever repaint window - so we can plaster over this area of magnifier...
                this.magArea.width = 0;
            }

        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * hide magnifier outline
     */
    private final void hideMagOutline() {
        hideMagOutline(false);
    }

    /**
     * hide the magnifier outline from the screen
     */
    private final void hideMagOutline(final boolean wholeArea) {

        try {
            // magnifier off - clear down selected annotations
            clearSelectedAnnotations(true);

            // magAreaImage holds the pixels grabbed from under the area when the outline was last
            // drawn. Without it there is nothing to restore.
            if (magAreaImage != null) {

                // clear down last Magnifier image
                final Graphics g = getDrawZoneGraphics();

                // clear down label area if it would otherwise be damaged by a magnifier move
                final int width = magAreaImage.getWidth(null);
                final int height = magAreaImage.getHeight(null);

                if (labelArea != null) {

                    final Rectangle overlap = new Rectangle(magAreaPoint.x, magAreaPoint.y, width, height).intersection(labelArea);

                    if (overlap != null && (overlap.width > 0 || overlap.height > 0)) {
                        displayLabel(g);
                    }
                }

                boolean drawMag = false;

                // Passing true skips drawing the saved pixels back. Only the plain
                // hideMagOutline() call restores them.
                if (!wholeArea) {
                    // just redraw area damaged when mag last drawn
                    drawMag = true;

                }

                oldMagAreaPoint = new Point(magAreaPoint.x, magAreaPoint.y);

                // For a transparent image the background is filled first, so transparent saved
                // pixels do not leave the old outline showing through.
                if (imageHeader.imageIsTransparent) {
                    g.setColor(getBackground());
                    g.fillRect(magAreaPoint.x, magAreaPoint.y, width, height);
                }

                // clear down last magnifier image even if damaged area is offscreen
                if (drawMag && magDrawable) {

                    g.drawImage(magAreaImage,
                                magAreaPoint.x,
                                magAreaPoint.y,
                                null);

                    clearMagImage();
                }

                // magnifier off and outline has been removed
                magOutline = false;
            }

            showSelectedAnnotations(true);

        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    /**
     * show magnifier outline
     * @return boolean - true if mag outline displayed
     */
    private final boolean showMagOutline() {

        boolean shown = false;

        try {

            if (dragging
                    || isTempImageNull()
                    || !magVisible
                    || renderer == null) {
                return shown;
            }

            if (displayArea == null) {
                return shown;
            }

            if (imageHeader == null) {
                return shown;
            }

            if (magArea.width <= 0) {
                return shown;
            }

            if (!magDrawable || !imageDrawn) {
                return shown;
            }

            // clear down selected annotations
            clearSelectedAnnotations(true);

            if (isTempImageNull() && !closing) {
                renderPage();
            }

            waitForRendering();

            getDisplayParameters();

            // Nothing is grabbed or drawn unless the area overlaps the display rectangle.
            if (magArea.intersects(displayRect)) {

                final Rectangle dispBounds = new Rectangle(displayBounds);
                final Rectangle oldMagArea = new Rectangle(magArea);

                // only area that intersects with displayed area can be grabbed
                // add 1 px border around area

                final Rectangle newMag = new Rectangle(dispBounds.x + 1,
                                                       dispBounds.y + 1,
                                                       dispBounds.width - 2,
                                                       dispBounds.height - 2);

                magArea = magArea.intersection(newMag);

                int hhOffset = 1;
                int hvOffset = 1;

                // A 1 px margin is grabbed around the area only when the last draw offset was
                // negative, or displayBounds.x is exactly 2 (for y, when displayBounds.y is 1 or
                // 2). In every other case the offset is 0.
                if (magDrawOffsetX >= 0) {

                    if (displayBounds.x <= 1) {
                        hhOffset = 0;

                    } else if (displayBounds.x > 2) {
                        hhOffset = 0;
                    }
                }

                if (magDrawOffsetY >= 0) {

                    if (displayBounds.y <= 0) {
                        hvOffset = 0;

                    } else if (displayBounds.y > 2) {
                        hvOffset = 0;
                    }
                }

                // extract magnifier image based on last Point and Dimension
                if (magArea.width > 0 && magArea.height > 0) {

                    final Graphics g = getDrawZoneGraphics();

                    // area relative to the origin of the visible rectangle

                    final Rectangle r = new Rectangle(magArea.x - hhOffset - visRect.x,
                                                      magArea.y - hvOffset - visRect.y,
                                                      magArea.width + 2 * hhOffset,
                                                      magArea.height + 2 * hvOffset);

                    final int[] pixels = new int[r.width * r.height];

                    final jiGrabContext grabContext = jiPixelGrabberToDIB.startGrab(tempImage.getTempImage(),
                                                                                    parentId,
                                                                                    imageHeader.imageIsTransparent);

                    jiPixelGrabberToDIB.grabPixels(parentId,
                                                   tempImage.getTempImage(),
                                                   grabContext,
                                                   r.x,
                                                   r.y,
                                                   r.width,
                                                   r.height,
                                                   r.width,
                                                   pixels);

                    jiPixelGrabberToDIB.endGrab(tempImage.getTempImage(), grabContext);

                    // The default RGB colour model reads the top byte as alpha, so opaque images
                    // get full alpha; otherwise grabbed pixels could show as transparent.
                    if (!imageHeader.imageIsTransparent) {
                        // ensure alpha channel is fully on

                        for (int i = 0; i < pixels.length; i++) {
                            pixels[i] = pixels[i] | (0xFF << 24);
                        }
                    }

                    final java.awt.image.MemoryImageSource memImgSrc = new MemoryImageSource(r.width,
                            r.height, ColorModel.getRGBdefault(), pixels, 0, r.width);

                    if (magAreaImage != null) {
                        oldMagAreaImage = magAreaImage;
                    }

                    magAreaImage = Toolkit.getDefaultToolkit().createImage(memImgSrc);

                    // How far clipping moved the area. Example: x -10 clipped to a displayBounds.x
                    // of 0 gives x 1 and an offset of 11.
                    magDrawOffsetX = magArea.x - oldMagArea.x;
                    magDrawOffsetY = magArea.y - oldMagArea.y;

                    // remember for mouse move when off screen
                    magAreaPoint.x = magArea.x - hhOffset;
                    magAreaPoint.y = magArea.y - hvOffset;

                    initMagStub();

                    magOutline = true;

                    updateMagnifier();

                    // The stub's bounds must be set before drawBorder, which takes its size from
                    // the stub.
                    magStub.setBounds(magArea);

                    magBorder.setXY(magArea.x, magArea.y);

                    magBorder.drawBorder(parentId,
                                         magStub.getSize(),
                                         magStub.getBackground(),
                                         g);

                    shown = true;
                }
            }

            showSelectedAnnotations(true);
        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }

        return shown;
    }

    /**
     * initialise magnifier stub component
     */
    private final void initMagStub() {

        // Created lazily and reused for every later draw.
        if (magStub == null) {
            magStub = new jiPanel(parentId);
        }
    }

    /**
     * set the pixel depth used for PDF pictures and reload a PDF page
     * valid values are 1, 8 and 24
     * @param pixelDepth int
     */
    public final void setPDFPixelDepth(final int pixelDepth) {

        try {
            // not applied while printing or for a temporary worker
            if (printing || tempWorker) {
                return;
            }

            // Clamped to 1..24, but only 1, 8 and 24 are stored. Other values are logged and the
            // stored depth is kept.
            int newPD = pixelDepth;

            if (newPD < 1) {
                newPD = 1;
            }

            if (newPD > 24) {
                newPD = 24;
            }

            switch (newPD) {
                case 1:
                case 8:
                case 24:

                    // set pref for pixel depth
                    prefs.setPDFPixelDepth(newPD);

                    break;

                default:
                    // unrecognised colour depth setting - log this but do nothing
                    jiLogManager.logText(parentId,
                                         this.thumbnail + ":PDF Pixel Depth '" + newPD + "' is invalid " +
                                         "(try 1, 8 or 24).");

                    break;
            }

            // The PDF page is reloaded whatever value was passed, including invalid ones.
            if (imageHeader != null && isPDF()) {
                clearDownDibAndReload();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }

    private final void clearDownDibAndReload() throws Exception {

        // clear down this image
        final int p = getPage();

        final int s = getScale();

        setImageComplete(false);

        // Makes setPage reload even though the page number is unchanged.
        forcePageReload = true;

        drawOK = false;

        resetImage();

        flushTempImage();

        closeDIB();

        // A temporary worker leaves the shared DIB cache alone.
        if (!isTempWorker()) {
            dibCache.emptyCache(parentId);
        }

        setPage(p, s);
    }

    /**
     * set force reload flag
     * @param force boolean
     */
    public final void setForcePageReload(final boolean force) {
        this.forcePageReload = force;
    }

    /**
     * force reload of page
     */
    public final void forcePageReload() {

        try {
            // Does nothing until an image header exists.
            if (imageHeader != null) {
                // force reload of image in setPage()
                forcePageReload = true;

                setPage(getPage(), getScale());
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId,e);
        }
    }
}
