package ji.image;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.editmode.EditMode;
import ji.filter.output.ImageGetter;
import ji.graphic.jiGraphicsUtils;
import ji.render.jiImage;
import ji.render.jiRender;
import ji.render.jiRenderContext;
import ji.render.jiRenderSettings;
import ji.util.jiConfig;
import ji.util.jiTimeUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.util.jiUtilSimple;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    private jiThread magThread;
    private int magFactor = 3;
    private boolean magDrawable;
    private boolean enhanceTool = true;
    private boolean annotTool = true;
    private boolean magUpdateEnabled;
    private jiImageHeader imageHeader;
    protected final Rectangle displayBounds = new Rectangle();
    private final RenderedChecksum lastRenderedChecksum = new RenderedChecksum();
    private int page;
    private int rotation, flip;
    private boolean forceRenderFileCaching;
    private Image oldMagAreaImage;
    private Point oldMagAreaPoint;
    private boolean drawingMag;
    private Rectangle magArea = new Rectangle(0, 0, 0, 0);
    // for printing purposes
    private boolean printProcessor;
    private Rectangle displayArea;
    private boolean usePrintBrightness;
    private jiRender renderer;
    private final jiRenderSettings renderSettings = new jiRenderSettings();
    private jiDIBRead readOnlyDIB;
    private boolean fillingDibLocally;
    private final jiDocument parent;
    private boolean imageTools = true;
    private boolean printing; // rendering to printer?
    private boolean updatingMagImage; // avoid recursive image updating
    private boolean thumbnail; // I am thumbnail?
    private boolean allowEnhanceDuringPrinting;
    private boolean combineImages; // combine bytes and ints to draw img
    private final boolean tempWorker;
    private boolean tempSaveWorker;
    private int myEnhanceState = 0;
    private int brightness = -1, contrast = -1, luminance = -1; // Cached view vars
    protected jiAnnotate annotationProcessor;
    /**
     * Keyed by page number; setPageTransformationRotation files pages below 1 under key 1.
     */
    private final Map<Integer, jiTransformation> pageTransformations = new ConcurrentHashMap<Integer, jiTransformation>(); // one per page
    private jiAnnotations annotations;
    private boolean copyingImage; // Are we copying image?
    private boolean clipCopy;
    jiRamLineInts tempIntLines; // Memory friendly holder of raster image
    jiRamLineBytes tempByteLines;
    private String userId;
    private boolean autoEnhanceStateEnabled = true;


    /**
     * Blocks until the magnifier thread has gone. Clearing magUpdateEnabled first is what asks
     * that thread to stop.
     */
    private final void stopMagUpdates()
    {
        try
        {
            if (magThread != null)
            {
                magUpdateEnabled = false;
                if (jiLogManager.monitorWaitLoops)
                {
                    jiLogManager.logText(parentId, thumbnail + ":Waiting G1...");
                }
                // The loop ends only when magThread becomes null, and nothing here sets it to
                // null, so the caller blocks, polling every 100 ms, until the magnifier thread
                // clears the field itself.
                while (magThread != null)
                {
                    jiBaseUtil.sleep(100, 99, parentId);
                }
                if (jiLogManager.monitorWaitLoops)
                {
                    jiLogManager.logText(parentId, thumbnail + ":Waiting G2...");
                }
            }
        } catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }


    /**
     * Renders the magnified region around magArea and paints it into the draw zone. The
     * updatingMagImage flag stops re-entry; a null image or a re-entrant call does nothing.
     */
    private final void updateMagnifierImage(jiImage image)
    {
        Image img = null;
        int areaWidth, areaHeight;
        jiRenderContext mR = null;
        boolean magSaved = false;

        if (!updatingMagImage && image != null)
        {
            updatingMagImage = true;
            try
            {
                setUseAnnotationCopy(true);
                // Renders only while the mouse is inside, or whenever the magnifier is not set to
                // follow the mouse.
                if (isMouseInside() || !parent.isSet((jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE)))
                {
                    // Annotation scales and rectangles are switched to magnified values for the
                    // render and put back in the finally block below.
                    if (annotationProcessor != null)
                    {
                        annotationProcessor.saveScales(new jiRectangle(magArea));
                    }
                    saveAnnotationRects();
                    magSaved = true;
                    areaWidth = displayArea.width * magFactor;
                    areaHeight = displayArea.height * magFactor;
                    Rectangle rV = new Rectangle(0, 0, areaWidth, areaHeight);
                    // minus the difference in window size.
                    Rectangle magAreaInWindow = new Rectangle(Math.max(magArea.x - displayArea.x, 0), Math.max(magArea.y - displayArea.y, 0), magArea.width, magArea.height);
                    // Worked example: displayArea at (10,10) sized 100x80 with magFactor 3 gives
                    // rV 300x240; a 60x60 magArea at (40,30) lies at (30,20) in the window and
                    // scales to (90,60,180,180).
                    Rectangle rr = new Rectangle(magAreaInWindow.x * magFactor, magAreaInWindow.y * magFactor, magAreaInWindow.width * magFactor, magAreaInWindow.height * magFactor);
                    // adjust to center
                    rr.x = rr.x + rr.width / 2 - magArea.width / 2;
                    rr.y = rr.y + rr.height / 2 - magArea.height / 2;
                    // adjust for area size
                    rr.width = Math.min(rr.width, magArea.width);
                    rr.height = Math.min(rr.height, magArea.height);
                    // The 1-pixel inset here leaves the lens border uncovered, turning the 60x60
                    // example into 58x58 at (151,121); the drawImage offset of +1 further down
                    // must stay in step with it.
                    rr.x++;
                    rr.y++;
                    rr.width -= 2;   // -2 for border lines
                    rr.height -= 2;
                    int fir = getFullImageRotation();
                    int width = rV.width, height = rV.height;
                    // The render context takes pre-rotation dimensions, so at 90 or 270 degrees
                    // the magnified width and height are swapped before the context is built.
                    if (fir == 90 || fir == 270)
                    {
                        width = rV.height;   // width and height are for pre-rotation situation
                        height = rV.width;
                    }
                    mR = new jiRenderContext(
                            parent.getDefaultTransformation(),
                            usePrintBrightness
                                    ? 0
                                    : brightness, contrast,
                            luminance,
                            imageHeader,
                            imageHeader.pixelDepth,
                            width,
                            height,
                            isEnhance(),
                            myEnhanceState,
                            isInvert(),
                            fir,
                            getFullImageFlip(),
                            null,  // DIB
                            printing,
                            thumbnail,
                            copyingImage,
                            autoEnhanceStateEnabled,
                            allowEnhanceDuringPrinting,
                            isSecureBlankout()
                    );
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                    {
                        jiLogManager.logText(parentId, "jiImageHandler width=" + getSize().width + ", areaWidth=" + width);
                    }
                    renderer = new jiRender(parentId, mR, renderSettings);
                    try
                    {
                        // drawingMag is true only for the render itself; the finally resets it
                        // even when rendering throws.
                        drawingMag = true;
                        // Depths above 8 bits render into int lines. With combineImages both line
                        // buffers are allocated, but only the int lines are rendered and turned
                        // into the image.
                        if (imageHeader.pixelDepth > 8)
                        {
                            tempIntLines = new jiRamLineInts(
                                    rr.height, rr.width,
                                    jiUtil.getLineBytesTrigger(printing, clipCopy,
                                            tempWorker, parentId)
                                    , parentId, printing,
                                    imageHeader.pixelDepth,
                                    forceRenderFileCaching);
                            renderImageNow(readOnlyDIB, rotatedROI(rr, rV), tempIntLines,
                                    renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()),
                                    rr, null);
                            img = createImage(image, rr.x, rr.y, rr.width, rr.height,
                                    renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()), tempIntLines, true, null);
                        } else if (combineImages)
                        {
                            tempIntLines = new jiRamLineInts(
                                    rr.height, rr.width,
                                    jiUtil.getLineBytesTrigger(printing, clipCopy,
                                            tempWorker, parentId)
                                    , parentId, printing,
                                    imageHeader.pixelDepth,
                                    forceRenderFileCaching);
                            tempByteLines = new jiRamLineBytes(
                                    rr.height, rr.width,
                                    jiUtil.getLineBytesTrigger(printing, clipCopy,
                                            tempWorker, parentId)
                                    , parentId, printing,
                                    imageHeader.pixelDepth,
                                    forceRenderFileCaching);
                            renderImageNow(readOnlyDIB, rotatedROI(rr, rV), tempIntLines,
                                    renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()),
                                    rr, null);
                            Image ii = createImage(image, rr.x, rr.y, rr.width, rr.height,
                                    renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()), tempIntLines, true, null);
                            img = ii;
                        } else
                        {
                            tempByteLines = new jiRamLineBytes(
                                    rr.height, rr.width,
                                    jiUtil.getLineBytesTrigger(printing, clipCopy,
                                            tempWorker, parentId)
                                    , parentId, printing,
                                    imageHeader.pixelDepth,
                                    forceRenderFileCaching);
                            renderImageNow(readOnlyDIB, rotatedROI(rr, rV), tempByteLines,
                                    renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()),
                                    rr, null);
                            img = createImage(image, rr.x, rr.y, rr.width, rr.height,
                                    renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()), tempByteLines, true, null);
                        }
                    } finally
                    {
                        drawingMag = false;
                    }
                    try
                    {
                        Graphics g = getDrawZoneGraphics();
                        // Inset by one pixel on each side so the lens cannot paint over the
                        // display border.
                        g.setClip(new Rectangle(displayBounds.x + 1, displayBounds.y + 1,
                                displayBounds.width - 2, displayBounds.height - 2)); // prevent bleeding out of display area
                        // Transparent images would let the previous pixels show through, so the
                        // lens area is filled with the background first.
                        if (imageHeader.imageIsTransparent)
                        {
                            // blank the space
                            g.setColor(getBackground());
                            g.fillRect(magArea.x, magArea.y, magArea.width, magArea.height);
                        }
                        /* draw the moved-away part */
                        if (oldMagAreaImage != null && magDrawable && oldMagAreaPoint != null)
                        {
                            int w = oldMagAreaImage.getWidth(null);
                            int h = oldMagAreaImage.getHeight(null);
                            Graphics g2 = getDrawZoneGraphics();
                            // Moving down exposes the band from the old top edge to the new one;
                            // otherwise the exposed band lies below the new bottom edge.
                            if (magArea.y > oldMagAreaPoint.y)
                            {
                                g2.setClip(oldMagAreaPoint.x, oldMagAreaPoint.y, w, magArea.y - oldMagAreaPoint.y); // x, y, width, height
                                g2.drawImage(oldMagAreaImage, oldMagAreaPoint.x, oldMagAreaPoint.y, null);
                            } else
                            {
                                g2.setClip(oldMagAreaPoint.x, oldMagAreaPoint.y + magArea.height - (oldMagAreaPoint.y - magArea.y),
                                        w, displayBounds.height);
                                g2.drawImage(oldMagAreaImage, oldMagAreaPoint.x, oldMagAreaPoint.y, null);
                            }
                            // Same rule horizontally: moving right exposes the band left of the
                            // new lens, otherwise the band to its right.
                            if (magArea.x > oldMagAreaPoint.x)
                            {
                                g2.setClip(oldMagAreaPoint.x, oldMagAreaPoint.y, magArea.x - oldMagAreaPoint.x, h);
                                g2.drawImage(oldMagAreaImage, oldMagAreaPoint.x, oldMagAreaPoint.y, null);
                            } else
                            {
                                g2.setClip(oldMagAreaPoint.x + magArea.width - (oldMagAreaPoint.x - magArea.x), oldMagAreaPoint.y,
                                        displayBounds.width, h);
                                g2.drawImage(oldMagAreaImage, oldMagAreaPoint.x, oldMagAreaPoint.y, null);
                            }
                            // The snapshot is released and cleared so the same strips are not
                            // repainted on the next update.
                            jiGraphicsUtils.releaseImage(oldMagAreaImage);
                            oldMagAreaImage = null;
                        }
                        g.drawImage(img, magArea.x + 1, magArea.y + 1, null); // paint the new mag area
                    } catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                    }
                    setIPHints();
                    // The line buffers are dropped only after a successful draw; if an exception
                    // is thrown above, they keep their values.
                    tempIntLines = null;
                    tempByteLines = null;
                }
            } catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            } finally
            {
                try
                {
                    // Rectangles are restored only if they were saved, while scales are restored
                    // whenever a processor exists. updatingMagImage is cleared last so no new
                    // update starts during the restore.
                    if (magSaved)
                    {
                        restoreAnnotationRects();
                    }
                    if (annotationProcessor != null)
                    {
                        annotationProcessor.restoreScales();
                        setAnnotationPositions();
                    }
                    setUseAnnotationCopy(false);
                } catch (Exception ignor)
                {
                    jiLogManager.handleException(parentId, ignor);
                }
                updatingMagImage = false;
            }
        }
    }


    public long getLastRenderedImageChecksum()
    {
        // Readers and writers must lock the same lastRenderedChecksum object to get a consistent
        // value.
        synchronized (lastRenderedChecksum)
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
            {
                jiLogManager.logText(parentId, ": asked for " + lastRenderedChecksum);
            }
            return lastRenderedChecksum.lastRenderedChecksum;
        }
    }


    private void initCurrentPageTransformation()
    {
        initPageTransformation(parent.getPage());
    }


    private jiTransformation getCurrentPageTransformation()
    {
        return getPageTransformation(parent.getPage());
    }


    public jiTransformation getPageTransformation(int page)
    {
        // Pages below 1 get the document default transformation, which is never stored in the
        // per-page map.
        if (page < 1)
        {
            return parent.getDefaultTransformation();
        }
        jiTransformation transformation = pageTransformations.get(page);
        // the key may be missing even if it has been set up in the constructor
        if (transformation == null && !parent.isSet((jiConfig.INTEGRATED_USER_TRANSFORMS)))
        {
            initPageTransformation(page);
        }
        return pageTransformations.get(page);
    }


    public final void setFillingDibFlag(boolean fillingDibLocally)
    {
        this.fillingDibLocally = fillingDibLocally;
    }


    private void setUserRotation(int rotation)
    {
        this.rotation = rotation;
    }


    /*
     * return view rotation, if any - For FileNet, we deal with that separately.
      * @return 90/180/270/0 clockwise
      */
    private int getUserRotation(int page)
    {
        // Thumbnails that show documents report no user rotation, whatever the page transformation
        // holds.
        if (isThumbnail() && getParentDocument().isDisplayDocsInThumbs())
        {
            return 0;
        }

        if (page < 1)
        {
            page = 1;
        }
        return getPageTransformationRotation(page, true);
    }


    /**
     * Get fileNet page rotation annotation relative to default rotation defined by file format
     * - see getFullImageRotation()
     *
     * @param page   page number; -1 is treated as 1
     * @param create should we create the annotation.
     * @return fileNET page rotation annotation
     */
    public final jiAnnotationItem getFileNetPageRotationAnnotation(int page, boolean create)
    {
        if (page == -1)
        {
            page = 1;
        }

        // A thumbnail first asks the parent document for its full-page rotation annotation and
        // falls back to its own annotations only if that gives null.
        if (isThumbnail())
        {
            jiAnnotationItem annotationItem = getParentDocument().getFullPageRotationAnnotation(page, create);
            if (annotationItem != null)
            {
                return annotationItem;
            }
        }

        if (getParentDocument().isDocOpened())
        {
            jiAnnotations annotations = getAnnotations(page);
            if (annotations != null)
            {
                int k = annotations.getCount();
                for (int i = 0; i < k; i++)
                {
                    jiAnnotationItem ai = (jiAnnotationItem) annotations.getAnnotationAt(i);

                    // Only an annotation of type 16 that also flags itself as a page rotation
                    // annotation counts.
                    if (ai.getType() == 16 && ai.isPageRotationAnnotation())
                    {
                        return ai;
                    }
                }
                // Creation happens only when the document is open and this page already has an
                // annotations object; otherwise the result is null even with create set.
                if (create)
                {
                    initAnnotationProcessor();
                    return annotationProcessor.createPageRotationAnnotation(this.parent, page, getAnnotations());
                }
            }
        }
        return null;
    }


    /**
     * return final rotation the user has set plus imageHeader rotation and filterdefinedRotation
     *
     * @return rotation in degrees clockwise
     */
    public int getFullImageRotation()
    {
        return getFullImageRotationForPage(getPage());
    }


    /**
     * The result sums the user rotation, the FileNet original rotation (when FileNet rotation
     * saving is on and an annotation exists) and the filter-defined rotation, then normalizes the
     * total.
     */
    public int getFullImageRotationForPage(int page)
    {
        int r = getUserRotation(page), pg = this.page;
        if (pg < 1)
        {
            pg = 1;
        }
        if (parent.isFileNET() && parent.isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION))
        {
            jiAnnotationItem ai = getFileNetPageRotationAnnotation(pg, false);
            if (ai != null)
            {
                r = ai.getOriginalRotation() + r;
            }
        }

        r += getFilterDefinedRotation();
        return jiUtilSimple.normalizeRotation(r);
    }


    /**
     * @return an extra rotation defined by filter-definedImageHeader.
     */
    private int getFilterDefinedRotation()
    {
        int rotation = 0;

        // Filter rotation applies only when the document allows it, user transforms are not
        // integrated, this is not a temporary save worker, and the header carries no
        // annotationRotationOffset. A null header rotation counts as 0.
        if (parent.isUseFilterDefinedRotation(printProcessor))
        {
            if (!parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS))
            {
                if (!tempSaveWorker)
                {
                    jiImageHeader header = getImageHeaderForPageTransformation(page);
                    if (header != null && header.annotationRotationOffset == null)
                    {
                        rotation += header.rotation == null ? 0 : header.rotation.getDegrees();
                    }
                }
            }
        }
        return rotation;
    }


    protected jiImageHeader getImageHeaderForPageTransformation(int page)
    {
        return getImageHeader(page);
    }


    // for a page < 1 the transformation is stored under page 1
    private final void setPageTransformationRotation(int page, int rot)
    {   //Set the absoluteRotation value
        if (parent.isFileNET() && parent.isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION))
        {
            // In FileNet mode thumbnails neither store the rotation nor fire an update.
            if (!isThumbnail())
            {
                // Only a non-zero rotation may create the annotation; a zero rotation updates an
                // existing one or does nothing.
                boolean isFromConsole = (rot != 0);
                jiAnnotationItem ai = getFileNetPageRotationAnnotation(page, isFromConsole);
                if (ai != null)
                {
                    // The stored rotation is relative to the original one: original 90 plus rot
                    // 180 stores the normalized 270.
                    ai.setRotation(jiUtilSimple.normalizeRotation(ai.getOriginalRotation() + rot));
                    // The modified date and user are stamped only when the rotation actually
                    // differs.
                    if (ai.hasPageRotationChanged())
                    {
                        ai.setModifiedDate(jiTimeUtil.getNow(), userId);
                    }
                }
                this.fireDisplayUpdate(new jiDisplayEvent(this, 75, this.page));
            }
        } else
        {
            jiTransformation t;
            initPageTransformation(page);
            int pg = page;
            // A page below 1 replaces the page-1 entry with a fresh copy of the default, so the
            // rotation never changes the shared default transformation.
            if (page < 1)
            {
                pg = 1;
                t = parent.getDefaultTransformation().getCopy();
                pageTransformations.put(pg, t);
            } else
            {
                t = getPageTransformation(page);
            }
            // With no transformation for the page, the rotation is dropped silently.
            if (t != null)
            {
                t.rotation = rot;
            }
        }
    }

    public final void setPageRotationAnnotation(jiAnnotationItem ai)
    {
        if (parent.isFileNET() && parent.isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION) && !isThumbnail())
        {
            boolean isFromConsole = (rotation != 0);
            jiAnnotationItem ain = getFileNetPageRotationAnnotation(ai.getPageNumber(-1), isFromConsole);
            // Skips the update when the lookup returns the very item passed in, so an annotation
            // is never copied onto itself.
            if (ain != null && ain != ai)
            {
                ain.updatePageRotationAnnotation(ai);
                this.fireDisplayUpdate(new jiDisplayEvent(this, 75, this.page));
            }
        }
    }

    // return degrees normalized
    protected int getPageTransformationRotation(int page, boolean normalize)
    {

        if (parent.isFileNET() && parent.isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION))
        {
            jiAnnotationItem ai = getFileNetPageRotationAnnotation(page, false);
            if (ai != null)
            {
                int rotation = ai.getRotation();
                // Subtracting the original rotation leaves only the part the user added: stored
                // 270 with original 90 gives 180.
                if (normalize)
                {
                    rotation -= ai.getOriginalRotation();
                }
                return jiUtilSimple.normalizeRotation(rotation);
            } else
            {
                return 0;
            }
        }
        initPageTransformation(page);
        jiTransformation t = getPageTransformation(page);
        if (t != null)
        {
            return t.rotation;
        }
        // -1 means no transformation exists for the page; it is not a rotation angle.
        return -1;
    }


    private void setUserFlip(int flip)
    {
        this.flip = flip;
    }


    /*
     * return view flip, if any
      */
    private int getUserFlip(int page)
    {
        // Thumbnails, except temporary workers, take the flip from the parent document rather than
        // from this handler.
        if (isThumbnail() && !tempWorker)
        {
            return getParentDocument().getFlipTransformation(page);
        } else
        {
            return flip;
        }
    }


    /**
     * return final flip the user has set combined with the filter defined flip
     *
     * @return flip bits (1 horizontal, 2 vertical)
     */
    public int getFullImageFlip()
    {
        return getFullImageFlipForPage(getPage());
    }


    public int getFullImageFlipForPage(int page)
    {
        int pg = page;
        if (pg < 1)
        {
            pg = 1;
        }
        int flp, ffl, pff, aff, apf;
        flp = getPageTransformationFlip(page);
        ffl = getFilterDefinedFlip(page);
        pff = flp & 1; // horizontal flips
        aff = ffl & 1;
        apf = flp & 2; // vertical flips
        // Each flip bit ends up set when exactly one of the page flip and the filter flip sets it,
        // so two flips on the same axis cancel. Example: page flip 3 and filter flip 1 give 2,
        // because the horizontal flips cancel and the vertical one stays.
        if ((pff & aff) == 0)
        {
            pff |= aff;
        } else
        {
            pff = 0;
        }
        if ((apf & (ffl & 2)) == 0)
        {
            apf |= (ffl & 2);
        } else
        {
            apf = 0;
        }
        return pff + apf;
    }


    public static final boolean isFullImageFlipHorizontal(jiImageHandler handler)
    {
        return handler.isFullImageFlipHorizontal();
    }


    public static final boolean isFullImageFlipVertical(jiImageHandler handler)
    {
        return handler.isFullImageFlipVertical();
    }


    private final boolean isFullImageFlipHorizontal()
    {
        return (getFullImageFlip() & 1) > 0;
    }


    private boolean isFullImageFlipVertical()
    {
        return (getFullImageFlip() & 2) > 0;
    }


    private int getFilterDefinedFlip(int page)
    {
        int flip = 0;

        // Filter flip counts only without integrated user transforms and outside temporary save
        // workers; a null header gives 0.
        if (!parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS))
        {
            if (!tempSaveWorker)
            {
                jiImageHeader header = getImageHeaderForPageTransformation(page);
                if (header != null)
                {
                    flip = header.flip;
                }
            }
        }
        return flip;
    }


    protected final int getPageTransformationFlip(int page)
    {
        initPageTransformation(page);
        jiTransformation t = getPageTransformation(page);
        if (t != null)
        {
            return t.flip;
        }
        // -1 means no transformation exists for the page.
        return -1;
    }


    private final void setPageTransformationFlip(int page, int flip)
    {
        initPageTransformation(page);
        jiTransformation t = getPageTransformation(page);
        // With no transformation for the page, the flip is dropped silently.
        if (t != null)
        {
            t.flip = flip;
        }
    }


    /**
     * Is a certain command button or other control to be shown or not in the status bar
     *
     * @param command the name of the control
     * @return true if this control is desired to be shown.
     */
    final boolean isShowingStatusBarButton(String command)
    {
        // A null command throws NullPointerException. The first five buttons also need imageTools,
        // and any unknown command is shown.
        if (command.equals("info"))
        {
            return imageTools && jiConfig.isSet((jiConfig.SHOW_INFO), parentId);
        } else if (command.equals("pixeldepth"))
        {
            return imageTools && jiConfig.isSet((jiConfig.SHOW_DEPTH), parentId);
        } else if (command.equals("resolution"))
        {
            return imageTools && jiConfig.isSet((jiConfig.SHOW_RESOLUTION), parentId);
        } else if (command.equals("enhance"))
        {
            return imageTools && enhanceTool;
        } else if (command.equals("attachview"))
        {
            return imageTools && parent.isDisplayAttachmentsAllowed();
        } else if (command.equals("annot"))
        {
            // annot and burnannot exclude each other: burnannot appears only in REDACT edit mode
            // and annot only outside it.
            return annotTool && jiUtil2.isAnnotateAllowed(parentId) && parent.getEditMode() != EditMode.REDACT;
        } else if (command.equals("burnannot"))
        {
            return jiUtil2.isAnnotateAllowed(parentId) && parent.getEditMode() == EditMode.REDACT;
        } else
        {
            return true;
        }
    }


    private jiAnnotations initAnnotationsObject(jiAnnotations theseAnnotations)
    {
        // A null argument keeps the current annotations, creating an empty set only if there are
        // none. A non-null one replaces them with a copy bound to this handler.
        if (theseAnnotations == null)
        {
            if (this.annotations == null)
            {
                this.annotations = new jiAnnotations(parentId);
            }
        } else
        {
            this.annotations = (jiAnnotations) theseAnnotations.getCopy(parent, this);
        }
        return this.annotations;
    }


}
