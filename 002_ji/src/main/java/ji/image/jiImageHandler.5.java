package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiDimension;
import ji.awt.jiThread;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiScrollbar;
import ji.render.jiRender;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Panel that shows a document page image with vertical, horizontal and page scrollbars, handles
 * zoom and scroll events, and provides bounded waits for rendering and DIB work.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    /**
     * Current scale mode (2 = best fit).
     */
    private int scale = 2;

    /**
     * Percentage by which zoomOut reduces the zoom.
     */
    private double zoomRateOut = 25.0;

    private jiImageHeader imageHeader;
    /**
     * Area the image is displayed in.
     */
    protected final Rectangle displayBounds = new Rectangle();
    /**
     * Size of the jiImageHandler.
     */
    private Dimension windowSize = new Dimension(0, 0);
    /**
     * Size of the image.
     */
    private final Dimension imageSides = new Dimension(0, 0);
    private boolean dragging;
    private boolean zooming;
    /**
     * Set while areas are redrawn that must not be aborted.
     */
    private boolean noAbort;
    private ImageStub imageStub;
    private final jiBorder imageBorder = new jiBorder();
    /**
     * Holds vertical position of image.
     */
    private jiScrollbar vScroll;
    /**
     * Holds horizontal position of image.
     */
    private jiScrollbar hScroll;
    /**
     * Page number scrollbar.
     */
    private jiScrollbar nScroll;
    /**
     * Vertical scrollbar is active when true.
     */
    private boolean verticalBar;
    /**
     * Drawing annotations allowed.
     */
    private boolean allowAnnotRedraw = true;
    /**
     * Horizontal scrollbar is active when true.
     */
    private boolean horizontalBar;
    private int scrollbarWidth = 18;
    private boolean scrollBars = true;
    private boolean adjustmentEnabled = true;
    private boolean painting;
    private boolean magVisible;
    private boolean drawImage;
    private boolean setScrollValue = true;
    private boolean draggingAnnotation;
    private Rectangle displayArea;
    private boolean repaintAfterAdjust;

    private final ImageWrapper tempImage = new ImageWrapper();
    private boolean validateEnabled = true;
    private boolean scrolling;
    private boolean keepScrollPercent;

    private jiRender renderer;
    private volatile jiThread renderThread = null;

    private final jiDocument parent;

    private boolean printing;
    private boolean updatingMagImage;
    private boolean thumbnail;

    /**
     * When true, the waiting loops stop.
     */
    private boolean netCacheAborted;
    private boolean hideNextRenderProgress;
    private boolean trialPicAdded;
    private Image trialImage;
    private AtomicBoolean trialVis = new AtomicBoolean();
    private boolean numVis;
    private boolean imageDrawingClipped;
    private boolean settingScrollPercents;
    private Rectangle labelArea;
    private jiDimension renderRes;
    private boolean useRendered;
    private boolean canRepaintImage;
    private boolean sustainAnnotationSelection;
    protected boolean closing; //All waiting must cease
    private boolean doneDragRepaint;

    private boolean forceAnnotPositions;

    private boolean fillingDIBInProgress;
    private boolean maintainHighlight;

    /**
     * Zooms out by zoomRateOut percent, snapping to best fit when configured and close enough.
     *
     * @return true if the zoom was changed.
     */
    @Override
    public final boolean zoomOut()
    {
        boolean retVal = false;

        // The zooming flag keeps a second zoomOut from running while one is in progress; the
        // finally block clears it and re-enables annotation redraw even when an exception is
        // caught.
        if (!zooming)
        {
            try
            {
                allowAnnotRedraw = false;

                if (maintainHighlight)
                    clearAreaHighlight();

                saveAnnotation(false);

                zooming = true;

                // Pending DIB generation, async work and rendering are awaited first so the sizes
                // read next reflect their results.
                waitForGenerateDIBAndRender();

                getSizes();

                if (imageSides.width > 0)
                {
                    try
                    {
                        getSizes();

                        setScrollValue = true;

                        int doBF = 0;
                        retVal = true;
                        // Scale 3 is used for an explicit zoom; it is switched to 2 only when
                        // snapping to best fit.
                        scale = 3;

                        double currentWidth = displayBounds.width;
                        // Fit zoom is the new display width over the image width. With zoomRateOut
                        // 25 the factor is 100 / 125 = 0.8, so a 1000 px display of a 2000 px wide
                        // image gives 0.8 * 1000 / 2000 = 0.4. The width check above keeps the
                        // divisor from being zero.
                        double fitZoom = 100.0 / (100.0 + zoomRateOut) * currentWidth / imageSides.width;

                        if (jiConfig.isSet(jiConfig.SNAP_BEST_FIT_ON_ZOOM, parentId))
                        {
                            Rectangle bfRect = getBFBounds(true);
                            double bestFactor = 100.0 / (100.0 + zoomRateOut);
                            // Snap to best fit when the new width is within 5% of it
                            if (Math.abs(displayBounds.width * bestFactor - bfRect.width) < bfRect.width / 20.0)
                            {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                                    jiLogManager.logText(parentId, thumbnail + ":Adjusting zoomOut to snap to best-fit.");
                                doBF = 1;
                            }
                        }

                        if (doBF != 0)
                        {
                            retVal = true;
                            scale = 2;
                            setImageBounds(true);
                        }
                        else
                            setZoom(fitZoom);
                    }
                    catch (Exception exe)
                    {
                        jiLogManager.handleException(parentId, exe);
                    }
                }

                // resetImage runs only when the zoom path was entered; with no image width nothing
                // is reset and false is returned.
                if (retVal)
                    resetImage();
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
            finally
            {
                zooming = false;
                allowAnnotRedraw = true;
            }
        }
        return retVal;
    }

    private final void waitForGenerateDIBAndRender()
    {
        waitForDIB();
        waitForAsync();
        waitForRender();
    }

    private void clearIfTransparent()
    {
        clearIfTransparent(getDrawZoneGraphics(), true);
    }

    private void clearIfTransparent(Graphics g2, boolean drawing)
    {
        try
        {

            // When called for a non-drawing purpose the painting state is ignored, so the clear
            // can happen even during paint.
            boolean checkPainting = painting;

            if (drawing == false)
                checkPainting = false;

            // Clears only for a transparent image outside painting and printing, so
            // non-transparent images are drawn over without a clear.
            if (imageHeader != null && !checkPainting && !isPrinting() && imageHeader.imageIsTransparent &&
                    g2 != null)
                clearAll(g2);
        }
        catch (Exception exe)
        {
            jiLogManager.handleException(parentId, exe);
        }
    }


    private final void getSizes()
    {
        // Component.getSize returns a new Dimension, so the printing fallback below can write into
        // windowSize without resizing the panel.
        windowSize = getSize();

        if (imageHeader != null)
        {
            int useRotation = getFullImageRotation();

            {
                setRenderSize();
                // Only 0 and 180 keep the render orientation; every other rotation swaps the
                // sides, so an 800 x 600 render at 90 gives imageSides 600 x 800.
                if (useRotation == 0 || useRotation == 180)
                {
                    imageSides.width = getRenderWidth();
                    imageSides.height = getRenderHeight();
                }
                else
                {
                    imageSides.width = getRenderHeight();
                    imageSides.height = getRenderWidth();
                }
            }
        }


        // for printing, when there is no window size use the render or image size

        if (printing)
        {
            int rotate = getFullImageRotation();
            // With no window size during printing, the render resolution is used first and the
            // image sides only when that is missing or zero.
            if (windowSize.width == 0 || windowSize.height == 0)
            {
                {
                    if (renderRes != null && renderRes.width != 0 && renderRes.height != 0)
                    {
                        windowSize.width = (int) renderRes.width;
                        windowSize.height = (int) renderRes.height;
                    }

                    if ((windowSize.width == 0 || windowSize.height == 0) && imageSides != null && imageSides.width != 0 &&
                            imageSides.height != 0)
                    {
                        // Push the values through with the rotate value
                        if (rotate == 0 || rotate == 180)
                        {
                            windowSize.width = imageSides.width;
                            windowSize.height = imageSides.height;
                        }
                        else
                        {
                            windowSize.width = imageSides.height;
                            windowSize.height = imageSides.width;
                        }


                    }
                }
            }
        }
    }

    @Override
    public final void setUseRendered(boolean val)
    {
        useRendered = val;
    }


    @Override
    public final void setBackground(Color newBack)
    {
        try
        {
            super.setBackground(newBack);

            jiUtil2.setMyBackground(this, newBack);

            if (vScroll != null)
                vScroll.setBackground(newBack);
            if (hScroll != null)
                hScroll.setBackground(newBack);
            if (nScroll != null)
                nScroll.setBackground(newBack);
            if (imageStub != null)
                imageStub.setBackground(newBack);

            repaint();
        }
        catch (Exception exe)
        {
            jiLogManager.handleException(parentId, exe);
        }
    }

    @Override
    public final void validate()
    {
        validateAction(false);
    }

private final void validateAction(boolean bestFit)
{
    // Annotation redraw stays off for the whole validation and is restored in finally even if
    // validation throws.
    allowAnnotRedraw = false;

    try
    {
        if (validateEnabled)
        {
            saveAnnotation(false);

            // && binds tighter than ||, so printing always forces best fit, and otherwise best fit
            // needs both bestFit and keepScrollPercent false. validate() passes false, so from
            // there only printing forces it.
            setDisplayBounds(isPrinting() || bestFit && keepScrollPercent == false);

            checkScrollBounds();

            repaint();

            displayTrial(null);
            displayLabel();
        }
    } finally
    {
        allowAnnotRedraw = true;
    }
}

    @Override
    public final void setScrollbars(boolean val)
    {
        scrollBars = val;
    }


    @Override
    public final boolean isScrollbars()
    {
        return scrollBars;
    }



    @Override
    public final void startScrollLink()
    {
        scrolling = true;
    }


    @Override
    public final void repaintAfterLast()
    {
        try
        {
            repaintAfterAdjust = false;
            doneDragRepaint = false;
            forceAnnotPositions = true;

            drawImage = true;

            scrolling = false;

            hideNextRenderProgress = true;
            drawTrialLogo();

            if (numVis)
            {
                numVis = false;
                displayLabel();
            }

            canRepaintImage = true;

            setAnnotationPositions();

            showSelectedAnnotations(true);

            if (magVisible || imageDrawingClipped)
                repaint();
        }
        catch (Exception exe)
        {
            jiLogManager.handleException(parentId, exe);
        }
    }

    @Override
    public final void adjustmentValueChanged(AdjustmentEvent event)
    {
        // Events raised while scroll percents are being set are ignored so they cannot feed back
        // into scrolling.
        if (settingScrollPercents)
            return;

        if (event.getValue() == 601 && maintainHighlight)
            clearAreaHighlight();

        if (event.getSource().equals(nScroll))
        {
            try
            {

                int page = nScroll.getValue();

                // While the page bar is being dragged only the status shows the page under the
                // thumb; the page itself changes on release, and the status then shows the
                // parent's proposed or viewing page.
                if (event.getValueIsAdjusting() == false)
                {
                    parent.setPage(page);
                    showPageStatus(parent.getPageProposedOrViewing());
                }
                else
                {
                    showPageStatus(page);
                }
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
        }
        else if (adjustmentEnabled)
        {
            hideMagOutline();
            // Both scrollbars' events are compared with the vertical bar's last adjustment value.
            if (event.getValue() == vScroll.getLastAdjustment())
            {
                repaintAfterLast();
            }
            else
            {
                hideLabels();

                int newX = 0;
                int offsetY = 0;

                // An inactive bar contributes an offset of 0.
                if (horizontalBar)
                    newX = displayBounds.x + hScroll.getValue();

                if (verticalBar)
                    offsetY = displayBounds.y + vScroll.getValue();

                // Runs only on the first event of a scroll sequence, because scrolling is set true
                // just below and is cleared again by repaintAfterLast.
                if (scrolling == false && imageDrawingClipped)
                {
                    repaint();
                }


                scrolling = true;


                if (newX != 0 || offsetY != 0)
                    hideLabels();


                // When the image actually moved, the current annotation is saved and kept
                // selected, or ended, depending on sustainAnnotationSelection.
                if (scrollImage(newX, offsetY))
                {
                    if (sustainAnnotationSelection)
                        saveAnnotation(true);
                    else
                        endAnnotation();
                }


                if (repaintAfterAdjust)
                    repaintAfterLast();
            }
        }
    }


    private final void hideLabels()
    {
        hideLabels(true);
    }

    private final void hideLabels(boolean waitUntilEnd)
    {
        clearSelectedAnnotations(true);
        hideLabel();
        hideTrial();
        hideTempraryLabel();
    }

    private boolean hideTrial()
    {
        boolean done = false;
        try
        {
            waitForRender();

            if (trialVis.get() == false && jiUtil.isTrial(parentId) && trialPicAdded)
            {
                setNotAborted();

                // Always clear whole trial zone to nullify highlight backgrounds
                Rectangle trialArea = new Rectangle(0, 0, getSize().width, getSize().height);

                // The trial area starts at the origin and covers the trial image plus the
                // scrollbar width and 4 px across and 2 px down; a 100 x 40 image with an 18 px
                // bar clears 122 x 42.
                trialArea.width = trialImage.getWidth(null) + scrollbarWidth + 2 + 2;
                trialArea.height = trialImage.getHeight(null) + 2;
                trialArea.x = 0;
                trialArea.y = 0;

                Graphics g = getDrawZoneGraphics();
                g.setColor(getBackground());
                fillRect(g, trialArea.x, trialArea.y, trialArea.width, trialArea.height);

                // Only the part of the cleared zone that overlaps the image is redrawn; the rest
                // stays background colour.
                Rectangle drawRect = trialArea.intersection(displayArea);

                try
                {
                    // Keeps drawImageArea from being aborted while the cleared zone is redrawn;
                    // the finally block always resets it.
                    noAbort = true; // we always want to do this
                    if (drawRect.width > 0 && drawRect.height > 0)
                        drawImageArea(g, drawRect, true);
                }
                catch (Exception e)
                {
                    jiLogManager.handleException(parentId, e);
                }
                finally
                {
                    noAbort = false;
                }
                // Setting the flag makes the check above fail, so this clearing runs once until
                // trialVis is reset.
                trialVis.set(true);
                done = true;
            }
        }
        catch (Exception exe)
        {
            jiLogManager.handleException(parentId, exe);
        }

        waitForRender();
        return done;
    }


    private boolean hideLabel()
    {
        boolean did = false;
        if (labelArea != null)
        {
            try
            {
                waitForRender();
                Graphics offg = getDrawZoneGraphics();
                // Runs only while the number label is hidden and image drawing is on.
                if (offg != null && !numVis && drawImage)
                {
                    setNotAborted();

                    // Clear the label zone with a small margin around it
                    Rectangle labelAreaExp = new Rectangle(labelArea);
                    // The cleared area extends the label by 1 px left and top, 5 px right and 4 px
                    // below, so a label at (10, 20, 50, 12) clears (9, 19, 56, 17).
                    labelAreaExp.x--;
                    labelAreaExp.y--;
                    labelAreaExp.width += 6;
                    labelAreaExp.height += 5;

                    offg.setColor(getBackground());
                    fillRect(offg, labelAreaExp.x, labelAreaExp.y, labelAreaExp.width,
                            labelAreaExp.height);

                    Rectangle drawRect = labelAreaExp.intersection(displayArea);

                    try
                    {
                        noAbort = true; // we always want to do this
                        if (drawRect.width > 0 && drawRect.height > 0)
                            drawImageArea(offg, drawRect, true);
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                    }
                    finally
                    {
                        noAbort = false;
                    }


                    // Thumbnails skip re-placing the stub and redrawing the border.
                    if (isThumbnail() == false)
                    {
                        imageStub.setBounds(displayBounds);
                        imageBorder.setXY(displayBounds.x, displayBounds.y);
                        imageBorder.drawBorder(parentId, imageStub.getSize(), imageStub.getBackground(), offg);
                    }
                    // Clearing labelArea and setting numVis makes later calls do nothing until a
                    // label area is set again.
                    labelArea = null;
                    numVis = true;
                }
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
        }
        waitForRender();
        return did;
    }


    /**
     * Polling interval in milliseconds, shorter while the user drags or scrolls. A loop cap of 10
     * waits at most 100 to 250 ms, 50 waits 0.5 to 1.25 s, and 100 waits 1 to 2.5 s.
     */
    private final int getWaitTime()
    {
        return (dragging || scrolling || draggingAnnotation) ? 10 : 25;
    }


    @Override
    public final void waitForRender()
    {
        waitForRenderOld();
    }

    /**
     * Waits a limited time for the temporary image to finish drawing, then for rendering.
     */
    @Override
    public final void waitForRenderOld()
    {
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                if (tempImage.isDrawing())
                {
                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting A1...");

                    int loops = 10;
                    int loopWait = getWaitTime();

                    if (tempImage.isDrawing())
                        showBusyCursor();

                    while (tempImage.isDrawing() && loops > 0 && !netCacheAborted && !closing)
                    {
                        jiBaseUtil.sleep(loopWait, 63, parentId);
                        loops--;
                    }

                    if (jiLogManager.monitorWaitLoops && loops <= 0)
                    {
                        jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
                        jiUtil.showTrace();
                    }
                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting A2...");

                }
            } catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
            finally
            {
                // The cursor is restored in every case, including when no busy cursor was shown.
                restoreCursor();
            }
        }

        // Runs even when the guard above skips the bounded wait; waitForRendering applies the same
        // guard itself.
        waitForRendering();
    }


    /**
     * Called to wait until finished updating the mag image.
     */
    private final void waitForMagImage()
    {
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                if (updatingMagImage)
                {
                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting MI1...");

                    int loops = 10;
                    int loopWait = getWaitTime();
                    while (updatingMagImage && loops > 0 && !netCacheAborted)
                    {
                        jiBaseUtil.sleep(loopWait, 64, parentId);
                        loops--;
                    }

                    if (jiLogManager.monitorWaitLoops && loops <= 0)
                    {
                        jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
                        jiUtil.showTrace();
                    }
                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting MI2...");
                }
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
        }
    }


    /**
     * Called to wait until dibbing is finished.
     */
    private final void waitForDibbing()
    {
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                int loops = 100;
                int loopWait = getWaitTime();

                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waiting dibbing 1...");


                // The busy cursor appears only if dibbing is under way; the loop still checks
                // again on each pass.
                if (isDibbing())
                    showBusyCursor();

                while (isDibbing() && loops > 0 && !netCacheAborted && !closing)
                {
                    jiBaseUtil.sleep(loopWait, 65, parentId);
                    loops--;
                }

                if (jiLogManager.monitorWaitLoops && loops <= 0)
                {
                    jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
                    jiUtil.showTrace();
                }

                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waited dibbing 1.");
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
            finally
            {
                restoreCursor();

            }
        }
    }


    /**
     * Called to wait until finished filling buffer with image data.
     */
    private final void waitForFillingDIB()
    {
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                int loops = 100;
                int loopWait = getWaitTime();

                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waiting filldib 1...");


                if (fillingDIBInProgress)
                    showBusyCursor();

                while (fillingDIBInProgress && loops > 0 && !netCacheAborted && !closing)
                {
                    jiBaseUtil.sleep(loopWait, 65, parentId);
                    loops--;
                }

                if (jiLogManager.monitorWaitLoops && loops <= 0)
                {
                    jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
                    jiUtil.showTrace();
                }

                if (jiLogManager.monitorWaitLoops)
                    jiLogManager.logText(parentId, thumbnail + ":Waited filldib 1.");
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
            finally
            {
                restoreCursor();

            }
        }
    }

    protected final void waitForRendering()
    {
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                if (tempImage.renderStarted)
                {
                    int loops = 100;
                    int loopWait = getWaitTime();

                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting 1...");

                    if (tempImage.renderStarted)
                        showBusyCursor();

                    while (tempImage.renderStarted && loops > 0 && !netCacheAborted && !closing)
                    {
                        jiBaseUtil.sleep(loopWait, 65, parentId);
                        loops--;
                    }

                    if (jiLogManager.monitorWaitLoops && loops <= 0)
                    {
                        jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
                        jiUtil.showTrace();
                    }
                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waited 1.");
                }
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
            finally
            {
                restoreCursor();

            }
        }
    }


    @Override
    public final boolean isRenderBusy()
    {
        boolean busy = false;
        try
        {
            if (renderer != null)
                busy = renderer.isWorking();
        }
        catch (Exception exe)
        {
            jiLogManager.handleException(parentId, exe);
        }
        // Busy if either the renderer reports work or the render thread is still alive; an
        // exception from the renderer is logged and the thread check still runs.
        if (renderThread != null && renderThread.isAlive())
            busy = true;
        return busy;
    }


    /**
     * Return true if waiting done.
     */
    @Override
    public final boolean waitForRenderThread()
    {
        boolean did = false;
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                if (isRenderBusy())
                {
                    showBusyCursor();

                    int loops = 50;
                    int loopWait = getWaitTime();

                    if (jiLogManager.monitorWaitLoops ||
                            jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                        jiLogManager.logText(parentId, thumbnail + ":Waiting 2...");

                    while (isRenderBusy() && loops > 0 && !netCacheAborted && !closing)
                    {
                        // did becomes true only if at least one sleep happened, so false means the
                        // renderer was already idle or waiting is disabled.
                        did = true;
                        jiBaseUtil.sleep(loopWait, 66, parentId);
                        loops--;
                    }

                    if ((jiLogManager.monitorWaitLoops ||
                            jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) &&
                            loops <= 0)
                        jiLogManager.logText(parentId, thumbnail + ":Wait expired.");

                    if (jiLogManager.monitorWaitLoops ||
                            jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                        jiLogManager.logText(parentId, thumbnail + ":Waited 2.");
                }
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
            finally
            {
                restoreCursor();

            }
        }
        return did;
    }


    @Override
    public final boolean isGenerateBusy()
    {
        // Busy while the parent fills the DIB or this handler is generating one.
        return parent.isFillingDib() || isGeneratingDib();
    }


    /**
     * Return true if waiting done.
     */
    private final boolean waitForGenerateThread()
    {
        boolean did = false;
        if (!thumbnail && !isStopping() && !netCacheAborted)
        {
            try
            {
                if (isGenerateBusy())
                {
                    int loops = 50;
                    int loopWait = getWaitTime();

                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waiting a2...");

                    while (isGenerateBusy() && loops > 0 && !netCacheAborted)
                    {
                        // did becomes true only if at least one sleep happened.
                        did = true;
                        jiBaseUtil.sleep(loopWait, 67, parentId);
                        loops--;
                    }

                    if (jiLogManager.monitorWaitLoops && loops <= 0)
                    {
                        jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
                        jiUtil.showTrace();
                    }

                    if (jiLogManager.monitorWaitLoops)
                        jiLogManager.logText(parentId, thumbnail + ":Waited 2.");
                }
            }
            catch (Exception exe)
            {
                jiLogManager.handleException(parentId, exe);
            }
        }
        return did;
    }

}
