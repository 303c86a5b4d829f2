package ji.image;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import ji.annotate.jiAnnotate;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.render.jiRender;
import ji.render.jiRenderSettings;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * A panel that renders image pages into line buffers. It tracks the last rendered area and
 * checksum, and it owns the annotation processor used on that image.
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

    private final RenderedChecksum lastRenderedChecksum = new RenderedChecksum();
    private final jiRectangle lastRenderedRectangle = new jiRectangle();
    protected final jiRectangle lastRenderedBounds = new jiRectangle();
    private boolean forceRenderFileCaching = false;

    private boolean overlayAnnotsOnly = false;
    private boolean aborted = false;

    private jiRender renderer;
    private final jiRenderSettings renderSettings = new jiRenderSettings();

    private boolean aborting = false;
    private final jiDocument parent;

    private boolean printing = false;
    private boolean thumbnail = false;
    private boolean netCacheAborted = false;
    private boolean printHiRes = false;

    private boolean stopping = false;
    private jiImageHeader[] combinePages;
    private boolean combineImages = false;

    private final boolean tempWorker;

    private boolean printVisibleOnly = false;

    protected jiAnnotate annotationProcessor;
    private jiAnnotate annotationProcessorOld;
    private boolean clipCopy = false;
    private boolean useAnnotationCopy = false;
    jiRamLineBytes tempByteLines;
    private String annotationEncoding;
    private boolean userAdmin;
    private String userId;

    /**
     * Renders source into dst in lines. It returns true only when the renderer finished without
     * aborting, and only then is the checksum saved. It returns false at once when the network
     * cache was aborted.
     */
    protected boolean renderImageNow(jiDIBRead source, Rectangle dst, jiRamLineBytes lines,
                                     ColorModel cm, Rectangle clip, ColorInfo colorInfo)
        throws Exception {

        boolean uc = false;
        if (netCacheAborted) {
            return uc;
        }

        try {
            // Returning true here tells the caller the image counts as drawn, so only annotations
            // get painted. lastRenderedRectangle and lastRenderedBounds keep their values from the
            // previous render.
            if (overlayAnnotsOnly) {
                //this is a signal to only do the annotations...
                return true;
            }

            renderer.resetChecksum();
            // Record the target area and scaled size before drawing. getScaleFactor reads
            // lastRenderedBounds, so these must be set even if the render later aborts.
            lastRenderedRectangle.x = dst.x;
            lastRenderedRectangle.y = dst.y;
            lastRenderedRectangle.width = dst.width;
            lastRenderedRectangle.height = dst.height;

            lastRenderedBounds.width = renderer.getScaleWidth();
            lastRenderedBounds.height = renderer.getScaleHeight();

            renderSettings.setInvert(isInvert());
            if (renderer != null) renderer.setRenderSettings(renderSettings);

            if (!lines.isUsingFile()) {
                renderer.renderImage(source, dst, lines.getBytes(), colorInfo);

            } else {
                // render in bands through a cached buffer and store each band in the file-backed lines
                boolean flipH = isFullImageFlipHorizontal();
                boolean flipV = isFullImageFlipVertical();
                int delta = 1;
                int startY = 0;

                int x = 0;
                int y = 0;

                Rectangle stripe = new Rectangle(dst);

                int rotation = getFullImageRotation();
                int scanline = lines.getLineWidth();
                int wind = (int) jiUtil.getBandBytesTrigger(printing, clipCopy, tempWorker, parentId);
                // Turn the byte budget into a band size in lines, clamped to at least 1 and at
                // most dst.height. For example, a trigger of 600000 with dst.height 1000 gives
                // bands of 600. A budget smaller than dst.height still gives bands of 1.
                wind = Math.min(Math.max(wind / dst.height, 1), dst.height);

                byte[] IP = getCachedByteBuffer(wind * scanline, scanline, 1);
                // The cached buffer can be smaller than requested, so shrink the band until one
                // band fits. For example, 300000 bytes at a scanline of 1000 allows at most 300
                // lines.
                wind = Math.min(wind, (int) Math.floor(IP.length / scanline));
                // At 90 and 270 degrees the bands are columns along x, and each column is stored
                // at line index x. At 0 and 180 the bands are rows stored at index y. The flip
                // settings decide whether stripes start at the far edge and walk backwards, so
                // each band lands at its rotated position.
                switch (rotation) {
                    case 90:
                        if (flipH) {
                            stripe.x += stripe.width - wind;
                            stripe.width = wind;
                            // Every band loop also ends when netCacheAborted is set, leaving later
                            // bands unwritten.
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesBytes(x, IP, scanline, wind);
                                x += wind;
                                stripe.x -= wind;
                                // Shrink the last band to what remains, so the stripe never
                                // reaches past the destination edge.
                                if (x + wind > dst.width + dst.x) {
                                    wind = dst.x + dst.width - x;
                                }
                            }
                        } else {
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesBytes(x, IP, scanline, wind);
                                x += wind;
                                stripe.x += wind;
                                if (x + wind > dst.width) {
                                    wind = dst.width - x;
                                }
                            }
                        }
                        break;
                    case 180:
                        if (flipV) {
                            stripe.height = wind;
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesBytes(y, IP, scanline, wind);
                                y += wind;
                                stripe.y += wind;
                                if (y + wind > dst.height + dst.y) {
                                    wind = dst.y + dst.height - y;
                                }
                            }
                        } else {
                            stripe.y += dst.height - wind;
                            stripe.height = wind;
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesBytes(y, IP, scanline, wind);
                                y += wind;
                                stripe.y -= wind;
                                if (y + wind > dst.height + dst.y) {
                                    wind = dst.y + dst.height - y;
                                }
                            }
                        }
                        break;
                    case 270:
                        if (flipH) {
                            stripe.width = wind;
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesBytes(x, IP, scanline, wind);
                                x += wind;
                                stripe.x += wind;
                                if (x + wind > dst.width) {
                                    wind = dst.width - x;
                                }
                            }
                        } else {
                            stripe.x += stripe.width - wind;
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesBytes(x, IP, scanline, wind);
                                x += wind;
                                stripe.x -= wind;
                                if (x + wind > dst.width + dst.x) {
                                    wind = dst.x + dst.width - x;
                                }
                            }
                        }
                        break;
                    default:
                        stripe.height = wind;
                        if (flipV) {
                            stripe.y += dst.height - wind;
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                stripe.y -= wind;
                                lines.setLinesBytes(y, IP, scanline, wind);
                                y += wind;
                                // When walking upwards, the last stripe would start above dst.y.
                                // Trim the band by the overshoot and pin the stripe to the top
                                // edge.
                                if (stripe.y < dst.y) {
                                    wind -= dst.y - stripe.y;
                                    stripe.y = dst.y;
                                }
                            }
                        } else {
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                stripe.y += wind;
                                lines.setLinesBytes(y, IP, scanline, wind);
                                y += wind;
                                if (y + wind > dst.height) {
                                    wind = dst.height - y;
                                }
                            }
                        }
                        break;
                }
            }

            // Pass on whether the renderer produced mono byte data, so later readers of these
            // lines interpret them correctly.
            lines.setByteDataMono(renderer.isRenderedByteDataMono());
            if (!renderer.isAborted()) {
                uc = true;
            }
        } finally {
            // The checksum is stored only after a full render. The early return for
            // overlayAnnotsOnly leaves uc false, so that path keeps the previous checksum. Writers
            // synchronize on lastRenderedChecksum, so readers that lock the same object see a
            // whole value.
            if (uc) {
                synchronized (lastRenderedChecksum) {
                    lastRenderedChecksum.lastRenderedChecksum = renderer.getChecksum();
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                jiLogManager.logText(parentId, "Set on render " + lastRenderedChecksum.lastRenderedChecksum);
            }
        }

        return uc;
    }

    /**
     * This is the int-pixel version of the byte renderer above, with the same return and checksum
     * rules. When lines are in memory and combineImages is set, the extra pages in combinePages
     * are also drawn.
     */
    protected boolean renderImageNow(jiDIBRead source, Rectangle dst, jiRamLineInts lines,
                                     ColorModel cm, Rectangle clip, ColorInfo colorInfo)
        throws Exception {
        boolean uc = false;
        if (netCacheAborted) {
            return uc;
        }

        try {
            if (overlayAnnotsOnly) {
                //this is a signal to only do the annotations...
                return true;
            }

            renderer.resetChecksum();
            lastRenderedRectangle.x = dst.x;
            lastRenderedRectangle.y = dst.y;
            lastRenderedRectangle.width = dst.width;
            lastRenderedRectangle.height = dst.height;

            lastRenderedBounds.width = renderer.getScaleWidth();
            lastRenderedBounds.height = renderer.getScaleHeight();

            renderSettings.setInvert(isInvert());
            renderer.setRenderSettings(renderSettings);

            int rotation = getFullImageRotation();

            if (!lines.isUsingFile()) {
                // The combine path first draws the source into a throwaway byte background. It
                // then fills bi with a solid colour and renders each extra page. The source is
                // drawn onto bi last.
                if (combineImages) {
                    int[] bi = lines.getInts();
                    byte[] background = new jiRamLineBytes(lines.getNumLines(), lines.getLineWidth(),
                        jiUtil.getLineBytesTrigger(printing, clipCopy, tempWorker, parentId),
                        parentId, printing, imageHeader.pixelDepth, forceRenderFileCaching).getBytes();
                    setIPHints();
                    renderer.renderImage(source, dst, background, colorInfo);

                    // Fill every pixel fully opaque: black when inverted, white otherwise. The
                    // 0xff high byte is the alpha in ARGB.
                    if (isInvert()) {
                        for (int p = 0; p < bi.length; p++) {
                            bi[p] = 0xff000000;
                        }
                    } else {
                        for (int p = 0; p < bi.length; p++) {
                            bi[p] = 0xffffffff;
                        }
                    }
                    for (int i = 0; i < combinePages.length; i++) {
                        // Pages that are null are skipped, and so are all pages once aborting,
                        // aborted or stopping is set. A page whose DIB cannot be obtained is
                        // skipped as well.
                        if (combinePages[i] != null && !aborting && !aborted && !stopping) {
                            jiDIBRead dib = getDib(i, getDibKey(i, combinePages[i]));
                            if (dib != null) {
                                // A failure on one page is logged and does not stop the remaining
                                // pages or the final source render.
                                try {
                                    renderer.renderImage(dib, dst, tempByteLines.getBytes(), colorInfo);
                                } catch (Exception e) {
                                    jiLogManager.handleException(parentId, e);
                                }
                            }
                        }
                    }
                    renderer.renderImage(source, dst, bi, colorInfo);
                } else {
                    renderer.renderImage(source, dst, lines.getInts(), colorInfo);
                }
            } else {
                // render in bands through a cached buffer and store each band in the file-backed lines
                boolean flipH = isFullImageFlipHorizontal();
                boolean flipV = isFullImageFlipVertical();
                int delta = 1;
                int startY = 0;

                int x = 0;
                int y = 0;

                Rectangle stripe = new Rectangle(dst);

                int scanline, wind;
                if (rotation == 90 || rotation == 270) {
                    scanline = lines.getLineWidth();
                    wind = (int) jiUtil.getBandBytesTrigger(printing, clipCopy, tempWorker, parentId);
                    // Ints are 4 bytes, so divide the byte budget by 4. Rotated images are banded
                    // by columns, so divide by the height and clamp to the width. For example,
                    // 4000000 / 4 / 1000 gives bands of 1000 columns, capped at dst.width.
                    wind = Math.min(Math.max(wind / 4 / dst.height, 1), dst.width);
                } else {
                    scanline = lines.getLineWidth();
                    wind = (int) jiUtil.getBandBytesTrigger(printing, clipCopy, tempWorker, parentId);
                    // Unrotated images are banded by rows. For example, 4000000 / 4 / 2000 gives
                    // 500 rows, capped at dst.height.
                    wind = Math.min(Math.max(wind / 4 / dst.width, 1), dst.height);
                }

                int[] IP = getCachedIntBuffer(wind * scanline, scanline, 2);

                wind = Math.min(wind, (int) Math.floor(IP.length / scanline));

                switch (rotation) {
                    case 90:
                        if (flipH) {
                            stripe.x += stripe.width - wind;
                            stripe.width = wind;
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesInts(x, IP, scanline, wind);
                                x += wind;
                                stripe.x -= wind;
                                if (x + wind > dst.width + dst.x) {
                                    wind = dst.x + dst.width - x;
                                }
                            }
                        } else {
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesInts(x, IP, scanline, wind);
                                x += wind;
                                stripe.x += wind;
                                if (x + wind > dst.width) {
                                    wind = dst.width - x;
                                }
                            }
                        }
                        break;
                    case 180:
                        if (flipV) {
                            stripe.height = wind;
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesInts(y, IP, scanline, wind);
                                y += wind;
                                stripe.y += wind;
                                if (y + wind > dst.height + dst.y) {
                                    wind = dst.y + dst.height - y;
                                }
                            }
                        } else {
                            stripe.y += dst.height - wind;
                            stripe.height = wind;
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesInts(y, IP, scanline, wind);
                                y += wind;
                                stripe.y -= wind;
                                if (y + wind > dst.height + dst.y) {
                                    wind = dst.y + dst.height - y;
                                }
                            }
                        }
                        break;
                    case 270:
                        if (flipH) {
                            stripe.width = wind;
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesInts(x, IP, scanline, wind);
                                x += wind;
                                stripe.x += wind;
                                if (x + wind > dst.width) {
                                    wind = dst.width - x;
                                }
                            }
                        } else {
                            stripe.x += stripe.width - wind;
                            stripe.width = wind;
                            while (x < dst.width && !netCacheAborted) {
                                stripe.width = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                lines.setLinesInts(x, IP, scanline, wind);
                                x += wind;
                                stripe.x -= wind;
                                if (x + wind > dst.width + dst.x) {
                                    wind = dst.x + dst.width - x;
                                }
                            }
                        }
                        break;
                    default:
                        stripe.height = wind;
                        if (flipV) {
                            stripe.y += dst.height - wind;
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                stripe.y -= wind;
                                lines.setLinesInts(y, IP, scanline, wind);
                                y += wind;
                                if (stripe.y < dst.y) {
                                    wind -= dst.y - stripe.y;
                                    stripe.y = dst.y;
                                }
                            }
                        } else {
                            while (y < dst.height && !netCacheAborted) {
                                stripe.height = wind;
                                renderer.renderImage(source, stripe, IP, colorInfo);
                                // Stop before storing a band the renderer abandoned. uc then stays
                                // false.
                                if (renderer.isAborted()) break;
                                stripe.y += wind;
                                lines.setLinesInts(y, IP, scanline, wind);
                                y += wind;
                                if (y + wind > dst.height) {
                                    wind = dst.height - y;
                                }
                            }
                        }
                        break;
                }
            }
            if (!renderer.isAborted()) uc = true;
        } finally {
            if (uc) {
                synchronized (lastRenderedChecksum) {
                    lastRenderedChecksum.lastRenderedChecksum = renderer.getChecksum();
                }
            }
        }
        return uc;
    }

    /**
     * Enabling swaps in a fresh annotation processor and keeps the current one in
     * annotationProcessorOld. Disabling releases the copy and restores the saved one, but only if
     * one was saved. Enable and disable must alternate, because enabling again replaces the saved
     * processor with the current copy. Nothing changes unless canAnnotateThisImage(false) allows
     * it, and exceptions are only logged.
     */
    private final void setUseAnnotationCopy(boolean use) {
        try {
            if (canAnnotateThisImage(false)) {
                useAnnotationCopy = use;
                if (useAnnotationCopy) {
                    jiAnnotate ann = null;
                    if (ann == null) {
                        ann = new jiAnnotate(parentId, this, parent.getInt(jiDocumentConfig.FILENET_SYSTEM), userAdmin, userId, forceRenderFileCaching, thumbnail, false);
                    }
                    annotationProcessorOld = annotationProcessor;
                    annotationProcessor = ann;
                    setAnnotationPositions();
                } else {
                    if (annotationProcessorOld != null) {
                        if( annotationProcessor != null) annotationProcessor.releaseResources();
                        annotationProcessor = annotationProcessorOld;
                        annotationProcessorOld = null;
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    private final void initAnnotationProcessor() {
        initAnnotationProcessor(true);
    }

    private final void initAnnotationProcessor(boolean setDims) {
        initAnnotationProcessor(setDims, false);
    }

    /**
     * forceAdminMode skips the canAnnotateThisImage check. An existing processor is reused and
     * never replaced here, but its encoding is set again on every call.
     */
    private final void initAnnotationProcessor(boolean setDims, boolean forceAdminMode) {
        try {
            if (forceAdminMode || canAnnotateThisImage(false)) {
                if (annotationProcessor == null) {
                    annotationProcessor = new jiAnnotate(parentId, this, parent.getInt(jiDocumentConfig.FILENET_SYSTEM), userAdmin, userId, forceRenderFileCaching, thumbnail, false);
                }
                annotationProcessor.setEncoding(annotationEncoding);
                if (setDims) {
                    // Positions are applied only when setDims is true. Callers that pass false
                    // must set them later.
                    setAnnotationPositions();
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * The ratio of the last rendered width to the header's render width. For example, 800 / 1600
     * gives 0.5. It is only meaningful after a render has set lastRenderedBounds. A renderWidth of
     * 0 yields Infinity or NaN rather than an exception.
     */
    protected double getScaleFactor() {
        double scaleFactor = 1;
        if (printing && printHiRes && printVisibleOnly) {
            scaleFactor = (double) lastRenderedBounds.width / (double) imageHeader.renderWidth;
        } else {
            scaleFactor = (double) lastRenderedBounds.width / (double) imageHeader.renderWidth;
        }
        return scaleFactor;
    }

    /**
     * Annotations on thumbnails fade to 50 percent when the config flag is set, except in view
     * mode 6. Everything else gets 0.
     */
    private final int getFadePercent() {
        if (thumbnail && getViewMode() != 6 && parent.isSet(jiDocumentConfig.ANNOTATIONS_FADE_COLOR_ON_THUMBNAILS)) {
            return 50;
        }
        return 0;
    }
}
