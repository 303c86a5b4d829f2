package ji.image;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.graphic.jiGraphicsObject;
import ji.graphic.jiGraphicsUtils;
import ji.io.jiFile;
import ji.render.jiImage;
import ji.render.jiRender;
import ji.render.jiRenderFile;
import ji.render.jiRenderSettings;
import ji.util.jiGrabContext;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Panel that draws the current page image with its annotations, on screen, into a jiImage or to a
 * printer, and tracks which keys it registered for annotation handling.
 */
public class jiImageHandler extends jiPanel implements
                                                    AdjustmentListener,
                                                    jiStatusListener,
                                                    ActionListener,
                                                    jiDispatchListener,
                                                    jiJavaScriptFirer,
                                                    ji.image.api.jiImageHandler,
                                                    ImageGetter {

    private jiImageHeader imageHeader;
    protected final Rectangle displayBounds = new Rectangle();
    private int page;

    private final jiRectangle lastRenderedPageRectangle = new jiRectangle();
    private final jiRectangle lastRenderedPageBounds = new jiRectangle();

    public boolean keepImageData;
    private boolean overlayAnnotsOnly;
    protected Rectangle visRect;
    private Rectangle displayArea;
    private final ImageWrapper tempImage = new ImageWrapper();
    private jiRender renderer;
    private final jiRenderSettings renderSettings = new jiRenderSettings();
    private jiDIBRead readOnlyDIB;
    private final jiDocument parent;
    private boolean printing;
    private double printerImageRatio = 1;
    private jiRectangle printArea = new jiRectangle(0L, 0L, 0L, 0L);
    private boolean annotationKeysRegistered;
    private boolean cachePrintedPage;
    private jiFile printedCachedFile;
    private int printedPageWidth, printedPageHeight;
    private boolean drawingAnnotTool;
    private boolean combineImages;
    private boolean printingBitStream = true;
    private jiDimension pageSize;
    private boolean renderHihRes;
    private final Object renderPageLock = new Object();
    private int printHeaderHeight;
    private long lngAutoResWidth, lngAutoResHeight;
    protected jiAnnotate annotationProcessor;
    private jiAnnotations annotations;
    private Set<Integer> registeredKeys;
    jiRamLineInts tempIntLines;
    jiRamLineBytes tempByteLines;
    private Color imageBackColor = Color.WHITE;
    private boolean userAdmin;
    private boolean printTransformed;
    private String userId;
    public boolean workaroundForDodgyPrinterDrivers = true;

    /**
     * Draws the requested part of the page under renderPageLock and retries up to three times on
     * errors. When overlaying annotations at a printer ratio below 1, it scales all page geometry
     * and restores it afterwards. It releases the offscreen image, and the line buffers unless
     * keepImageData is set.
     */
    private void drawImageAreaAction(
            Graphics gr,
            Rectangle visiblePartToDraw,
            boolean forPrinting,
            boolean printRendered,
            boolean printJBigEncoded) {
        jiImage img = tempImage.workingRender.getImage();
        Image offImg = null;
        // Attempts are limited to three. Success and interruption both set this to zero to end the
        // loop.
        int retryCount = 3;
        // An empty intersection makes the size check below skip drawing entirely.
        Rectangle areaToDraw = visRect.intersection(visiblePartToDraw);
        // These copies are taken before any printer scaling, so the outer finally can put back the
        // exact unscaled geometry.
        Rectangle prevDisplayBounds = new Rectangle(displayBounds);
        Rectangle prevVisRect = new Rectangle(visRect);
        jiRectangle prevPrintArea = new jiRectangle(printArea);
        jiDimension prevPageSize = new jiDimension(pageSize);
        long prevAutoResWidth = this.lngAutoResWidth;
        long prevAutoResHeight = this.lngAutoResHeight;
        int drawWidth = 0;
        boolean scaledForPrinter = false;

        // Rendering is serialised because the geometry fields below are changed in place while a
        // draw is in progress.
        synchronized (renderPageLock) {
            // Printing and drawing into a jiImage use the whole requested area instead of clipping
            // it to the visible rectangle.
            if (printing || gr instanceof jiImage)
                areaToDraw = new Rectangle(visiblePartToDraw);
            if (areaToDraw.width > 0 && areaToDraw.height > 0) {
                try {
                    while (retryCount > 0 && areaToDraw.width > 0 && areaToDraw.height > 0) {

                        try {
                            boolean pageCombined = false;
                            boolean bitStream = false;
                            Rectangle imageArea = new Rectangle(areaToDraw);

                            // a page rendered sideways swaps width and height
                            if (renderHihRes) {
                                int iRot = getFullImageRotation();
                                if (iRot == 90 || iRot == 270) {
                                    imageArea.width = areaToDraw.height;
                                    imageArea.height = areaToDraw.width;
                                }
                            }

                            offImg = null;
                            boolean partiallyDrawn = false;
                            renderSettings.setBitSream(bitStream);
                            if (renderer != null)
                                renderer.setRenderSettings(renderSettings);

                            // scale all page geometry down to the printer resolution; restored in the outer finally
                            if (overlayAnnotsOnly && printerImageRatio < 1.0) {
                                saveAnnotationPageRects();

                                // Each coordinate is truncated separately toward zero. For
                                // example, at a ratio of 0.5, x = 301 becomes 150 and width = 3
                                // becomes 1.
                                areaToDraw.x = (int) (areaToDraw.x * printerImageRatio);
                                areaToDraw.y = (int) (areaToDraw.y * printerImageRatio);
                                areaToDraw.width = (int) (areaToDraw.width * printerImageRatio);
                                areaToDraw.height = (int) (areaToDraw.height * printerImageRatio);

                                imageArea.x = (int) (imageArea.x * printerImageRatio);
                                imageArea.y = (int) (imageArea.y * printerImageRatio);
                                imageArea.width = (int) (imageArea.width * printerImageRatio);
                                imageArea.height = (int) (imageArea.height * printerImageRatio);

                                printArea.x = (int) (printArea.x * printerImageRatio);
                                printArea.y = (int) (printArea.y * printerImageRatio);
                                printArea.width = (int) (printArea.width * printerImageRatio);
                                printArea.height = (int) (printArea.height * printerImageRatio);

                                displayBounds.x = (int) (displayBounds.x * printerImageRatio);
                                displayBounds.y = (int) (displayBounds.y * printerImageRatio);
                                displayBounds.width = (int) (displayBounds.width * printerImageRatio);
                                displayBounds.height = (int) (displayBounds.height * printerImageRatio);

                                visRect.x = (int) (visRect.x * printerImageRatio);
                                visRect.y = (int) (visRect.y * printerImageRatio);
                                visRect.width = (int) (visRect.width * printerImageRatio);
                                visRect.height = (int) (visRect.height * printerImageRatio);

                                this.lngAutoResWidth = (int) (this.lngAutoResWidth * printerImageRatio);
                                this.lngAutoResHeight = (int) (this.lngAutoResHeight * printerImageRatio);

                                lastRenderedPageRectangle.x = (int) (lastRenderedPageRectangle.x * printerImageRatio);
                                lastRenderedPageRectangle.y = (int) (lastRenderedPageRectangle.y * printerImageRatio);
                                lastRenderedPageRectangle.width = (int) (lastRenderedPageRectangle.width * printerImageRatio);
                                lastRenderedPageRectangle.height = (int) (lastRenderedPageRectangle.height * printerImageRatio);

                                lastRenderedPageBounds.x = (int) (lastRenderedPageBounds.x * printerImageRatio);
                                lastRenderedPageBounds.y = (int) (lastRenderedPageBounds.y * printerImageRatio);
                                lastRenderedPageBounds.width = (int) (lastRenderedPageBounds.width * printerImageRatio);
                                lastRenderedPageBounds.height = (int) (lastRenderedPageBounds.height * printerImageRatio);

                                // Display parameters are recomputed from the scaled fields. The
                                // same pair of calls runs again after the restore in the finally.
                                setIPHints();
                                getDisplayParameters();
                                scaledForPrinter = true;
                            }

                            // When drawing into a jiImage on screen, the area is shifted by the
                            // image's own offset. For example, getX() = 10, visRect.x = 50 and
                            // displayBounds.x = 20 move x = 0 to 40. With getX() = -5 and
                            // displayBounds.x = 20, x grows by 25.
                            if (gr instanceof jiImage && !printing) {
                                Rectangle area2 = new Rectangle(areaToDraw);
                                jiImage aTransImg = (jiImage) gr;
                                if (aTransImg.getX() > 0) {
                                    area2.x += aTransImg.getX() + (visRect.x - displayBounds.x);
                                    area2.y += aTransImg.getY() + (visRect.y - displayBounds.y);
                                } else {
                                    area2.x -= aTransImg.getX() - displayBounds.x;
                                    area2.y -= aTransImg.getY() - displayBounds.y;
                                }
                                renderImage(area2, area2, displayArea);
                            } else {
                                renderImage(areaToDraw, areaToDraw, displayArea);
                            }

                            // A failure while applying colour or grayscale settings is logged and
                            // does not abort the draw.
                            try {
                                renderSettings.setCombine(combineImages);
                                renderSettings.setBackColor(imageBackColor);
                                renderSettings.setForeColor(getImageForeColorForThisImage());
                                renderSettings.setGrayscale(isImageGrayscale());
                                if (renderer != null)
                                    renderer.setRenderSettings(renderSettings);
                            } catch (Throwable t) {
                                jiLogManager.handleException(parentId, t);
                            }

                            // Images of 8 bits or less that are not combined use byte lines. All
                            // others use int lines.
                            if (!bitStream) {
                                if (imageHeader.pixelDepth <= 8 && !combineImages) {
                                    if (!(isPrinting() & pageCombined & combineImages) && offImg == null) {
                                        boolean directDraw = !(gr instanceof jiImage);
                                        offImg = createImage(img, -imageArea.x + displayBounds.x, -imageArea.y + displayBounds.y,
                                                imageArea.width, imageArea.height,
                                                renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()),
                                                tempByteLines, directDraw, null);
                                    }
                                } else {
                                    boolean directDraw = !(gr instanceof jiImage);
                                    if (offImg == null) {
                                        offImg = createImage(img, -imageArea.x + displayBounds.x, -imageArea.y + displayBounds.y,
                                                imageArea.width, imageArea.height,
                                                renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()),
                                                tempIntLines, directDraw, null);
                                    }
                                }
                            }

                            if (!bitStream && !img.isDrawDone() && partiallyDrawn) {
                                if (printing)
                                    return;
                                boolean redrawAsBitStream = true;
                                if (!isSettingsDefault() && (parent.isPrintWithUserSettings() || printTransformed))
                                    redrawAsBitStream = false;
                                if (redrawAsBitStream) {
                                    printingBitStream = true;
                                    renderSettings.setBitSream(true);
                                    if (renderer != null)
                                        renderer.setRenderSettings(renderSettings);
                                    renderImage(areaToDraw, areaToDraw, displayArea);
                                    offImg = null;
                                }
                            }

                            jiRectangle drawArea = new jiRectangle(printArea);
                            if (offImg != null || pageCombined) {
                                if (pageCombined)
                                    drawArea.height = Math.max(drawArea.height, imageArea.height);

                                // On screen, a transparent image is drawn over a background fill
                                // so that earlier contents of the area do not show through.
                                if (imageHeader.imageIsTransparent && !isPrinting() && gr != null) {
                                    gr.setColor(getBackground());
                                    gr.fillRect(areaToDraw.x, areaToDraw.y, imageArea.width, imageArea.height);
                                }

                                if (isPrinting()) {
                                    jiRectangle printRect = new jiRectangle(printArea);
                                    if (pageCombined) {
                                        int imageType = 0;
                                        if (offImg != null) {
                                            if (offImg.getSource() instanceof jiRenderFile)
                                                imageType = 0;
                                            else if (img.createdImagePixelDepth() >= 24)
                                                imageType = 1;
                                        }
                                    } else {
                                        // printRect is a copy of printArea, so this draws a single
                                        // white point at the print origin, and the image below is
                                        // shifted 2 pixels right.
                                        if (workaroundForDodgyPrinterDrivers && gr != null) {
                                            gr.setColor(Color.white);
                                            gr.drawLine((int) printRect.x, (int) printRect.y, (int) printArea.x, (int) printArea.y);
                                        }
                                        drawWidth = (int) drawArea.width;
                                        int drawHeight = (int) drawArea.height;
                                        if (gr != null)
                                            gr.drawImage(offImg,
                                                    (int) printRect.x + (workaroundForDodgyPrinterDrivers ? 2 : 0),
                                                    (int) printRect.y + printHeaderHeight, drawWidth, drawHeight, null);
                                    }
                                } else {
                                    drawWidth = img.getWidth();
                                    img.getHeight();
                                    if (gr != null)
                                        jiGraphicsObject.drawImageBanded(gr, areaToDraw, offImg, parentId);
                                }
                            }

                            // copy the drawn page into the print cache file in bands of at most 1M pixels
                            if (cachePrintedPage && (offImg != null && drawWidth > 0)) {
                                try {
                                    int width = img.getWidth();
                                    int height = img.getHeight();
                                    // Progress is shown only for pages above 5242880 bytes at four
                                    // bytes per pixel. For example, 1200 x 1200 x 4 = 5,760,000
                                    // bytes reports progress, while 1000 x 1000 does not.
                                    int totalBytes = width * height * 4;
                                    // Worked example: width 2000 and height 3000 give 1048576 /
                                    // 2000 = 524 lines per band, so a buffer of 1,048,000 ints and
                                    // a last band of 3000 - 5 * 524 = 380 lines. A row wider than
                                    // 1048576 pixels still gets one line per band, and a short
                                    // page gets a single band.
                                    int linesPerBand = Math.min(Math.max(1048576 / width, 1), height);
                                    int[] pixels = new int[width * linesPerBand];
                                    int y = 0;
                                    while (y < height) {
                                        // The last band is shortened here. The buffer keeps its
                                        // full size, and only linesPerBand * width ints are
                                        // written for that band.
                                        if (y + linesPerBand > height)
                                            linesPerBand = height - y;
                                        jiGrabContext grabContext = jiPixelGrabberToDIB.startGrab(offImg, parentId, false);
                                        jiPixelGrabberToDIB.grabPixels(parentId, offImg, grabContext, 0, y, width, linesPerBand, width, pixels);
                                        jiPixelGrabberToDIB.endGrab(offImg, grabContext);
                                        printedCachedFile.write(pixels, 0, linesPerBand * width);
                                        y += linesPerBand;
                                        if (totalBytes > 5242880)
                                            showPercent(100 * y / height);
                                    }
                                    printedPageWidth = width;
                                    // The height accumulates while the width is overwritten, so
                                    // consecutive pages are stacked one below another in the same
                                    // cache file.
                                    printedPageHeight += height;
                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            retryCount = 0;
                        } catch (InterruptedException e) {
                            retryCount = 0;//no retry, let stop
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            // The decrement happens before the sleep, so the 100 ms pause only
                            // happens when another attempt remains. Every failure is logged.
                            if (--retryCount > 0)
                                jiBaseUtil.sleep(100, 74, parentId);
                            jiLogManager.handleException(parentId, e);
                        } finally {
                            drawingAnnotTool = false;
                            if (tempImage.isDrawing())
                                tempImage.clearDrawing();
                        }

                    }//while retryCount

                } finally {
                    // The annotation rectangles are restored first, then the geometry snapshots,
                    // and only then are the hints and display parameters recomputed from the
                    // unscaled values.
                    if (scaledForPrinter) {
                        restoreAnnotationPageRects();
                        setDisplayBounds(prevDisplayBounds);
                        visRect = new Rectangle(prevVisRect);
                        printArea = new jiRectangle(prevPrintArea);
                        pageSize = new jiDimension(prevPageSize);
                        this.lngAutoResWidth = prevAutoResWidth;
                        this.lngAutoResHeight = prevAutoResHeight;
                        setIPHints();
                        getDisplayParameters();
                    }
                    // The offscreen image is released whether the draw succeeded or not.
                    if (offImg != null) {
                        jiGraphicsUtils.releaseImage(offImg);
                        offImg = null;
                    }

                    // With keepImageData set, the line buffers survive for the next draw.
                    // Otherwise they are released and nulled.
                    if (!keepImageData) {
                        if (tempByteLines != null) {
                            tempByteLines.releaseResources(8);
                            tempByteLines = null;
                        }

                        if (tempIntLines != null) {
                            tempIntLines.releaseResources();
                            tempIntLines = null;
                        }
                    }

                }
            }
        }
    }

    @Override
    public final jiRectangle getPrintArea() {
        return printArea;
    }

    /**
     * An error is logged and reported as no blankout.
     */
    private final boolean isPageHasBlankout() {
        boolean blankoutOnPage = false;
        try {
            final jiAnnotations annots = this.getAnnotations();
            if (annots != null)
                blankoutOnPage = annots.hasBlankout(page);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return blankoutOnPage;
    }

    /**
     * This checks the current page with print rules while printing. An error is logged and
     * reported as no annotations.
     */
    private final boolean isPageHasAnnotations() {
        boolean annotationsOnPage = false;
        try {
            final jiAnnotations annots = this.getAnnotations();
            if (annots != null)
                annotationsOnPage = hasSomeAnnotations(annots, page, isPrinting(), userAdmin, userId, parent, parent.getCurrentDoc());
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return annotationsOnPage;
    }

    @Override
    public final boolean hasSomeAnnotations() {
        return this.hasSomeAnnotations(isPrinting(), page);
    }

    @Override
    public final boolean hasSomeAnnotationsOnPage(int page) {
        return this.hasSomeAnnotations(isPrinting(), page);
    }

    private final boolean hasSomeAnnotations(final boolean forPrint, final int pageNumber) {
        boolean annotationsOnPage = false;
        try {
            final jiAnnotations annots = this.getAnnotations();
            if (annots != null)
                annotationsOnPage = hasSomeAnnotations(annots, pageNumber, forPrint, userAdmin, userId, parent, parent.getCurrentDoc());
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return annotationsOnPage;
    }

    /**
     * Returns true at the first item on the page that the user may print, when forPrint is set, or
     * may display and that has coordinates. Otherwise it falls back to the cached check.
     * parseHelper must be a jiDocument, and every item must be a jiAnnotationItem.
     */
    public static boolean hasSomeAnnotations(
            jiAnnotations annots,
            int pageNumber,
            boolean forPrint,
            boolean userAdmin,
            String userId,
            jiAnnotationParseHelper parseHelper,
            Object cacheHelper
    ) {
        for (int p = 0, sz = annots.size(); p < sz; p++) {
            jiAnnotationItem ai = (jiAnnotationItem) annots.getAnnotationAt(p);
            if (ai.getPageNumber(pageNumber) == pageNumber) {
                if (forPrint) {
                    if (ai.isCanPrint(userId, userAdmin))
                        return true;
                } else {
                    // an annotation left at the -100 placeholder position has no coordinates yet
                    boolean parseCoords = true;
                    jiPolygon polygon = ai.getPolygon();
                    // Polygon items need at least one point. Items of type 8 and items without a
                    // polygon are judged by origin and size instead.
                    if (polygon != null && ai.getType() != 8)
                        parseCoords = !(polygon.xpoints[0] == -100 &&
                                polygon.ypoints[0] == -100);
                    else
                        parseCoords = !(ai.getOriginalX() == -100L &&
                                ai.getOriginalY() == -100L &&
                                ai.getWidth() == 0L && ai.getHeight() == 0L);

                    if (parseCoords && ai.isCanDisplay(userId, userAdmin))
                        return true;
                }
            }
        }

        // This is reached only when no listed item qualified.
        Object document = cacheHelper;
        return jiAnnotateUtils.hasSomeAnnotationsCached(pageNumber, parseHelper.getParentId(), jiUtil.getJVMInstanceId(parseHelper.getParentId()), document, (jiDocument) parseHelper);
    }

    @Override
    public final boolean hasSomeDisplayableAnnotations(boolean forPrint) {
        return this.hasSomeDisplayableAnnotations(forPrint, true);
    }

    /**
     * The annotation processor is created on first use. Any exception yields false without
     * logging.
     */
    @Override
    public final boolean hasSomeDisplayableAnnotations(boolean forPrint, boolean wantBlankout) {
        boolean result = false;
        try {
            final jiAnnotations annots = this.getAnnotations();
            if (annots != null) {
                if (this.annotationProcessor == null)
                    this.initAnnotationProcessor();
                result = this.annotationProcessor.hasSomeDisplayableAnnotations(annots, this.page, forPrint, userAdmin, userId, wantBlankout);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * This does nothing until registerAnnotationKeys has created the set. The set ignores
     * duplicates, but the interest is registered again on every call.
     */
    private final void registerAnnotationKey(int keyCode) {
        if (registeredKeys != null) {
            registeredKeys.add(keyCode);
            jiUtil.registerInterest(keyCode, this);
        }
    }

    /**
     * Only the first matching entry is removed. The interest is unregistered even when the key was
     * not in the set.
     */
    private final void unregisterAnnotationKey(int keyCode) {
        if (registeredKeys != null) {
            Iterator it = registeredKeys.iterator();
            while (it.hasNext()) {
                Integer keyCodeObj = (Integer) it.next();
                if (keyCodeObj != null && keyCodeObj.intValue() == keyCode) {
                    it.remove();
                    break;
                }
            }
            jiUtil.unregisterInterest(keyCode, this);
        }
    }

    /**
     * Registers the arrow keys and the numeric keypad plus and minus keys.
     */
    private final void registerAnnotationKeys() {
        if (registeredKeys == null)
            registeredKeys = new HashSet<Integer>();
        registerAnnotationKey(KeyEvent.VK_UP);
        registerAnnotationKey(KeyEvent.VK_DOWN);
        registerAnnotationKey(KeyEvent.VK_LEFT);
        registerAnnotationKey(KeyEvent.VK_RIGHT);
        registerAnnotationKey(KeyEvent.VK_ADD);
        registerAnnotationKey(KeyEvent.VK_SUBTRACT);
        annotationKeysRegistered = true;
    }

    /**
     * The set is nulled, so single-key registration stays inert until registerAnnotationKeys runs
     * again. The flag is cleared even when nothing was registered.
     */
    private final void unregisterAnnotationKeys() {
        if (registeredKeys != null) {
            unregisterAnnotationKey(KeyEvent.VK_UP);
            unregisterAnnotationKey(KeyEvent.VK_DOWN);
            unregisterAnnotationKey(KeyEvent.VK_LEFT);
            unregisterAnnotationKey(KeyEvent.VK_RIGHT);
            unregisterAnnotationKey(KeyEvent.VK_ADD);
            unregisterAnnotationKey(KeyEvent.VK_SUBTRACT);
            registeredKeys.clear();
            registeredKeys = null;
        }
        annotationKeysRegistered = false;
    }

}
