package ji.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiGraphicsObject;
import ji.util.jiConfig;
import ji.util.jiSystemInfoUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements
AdjustmentListener,
jiStatusListener,
ActionListener,
jiDispatchListener,
jiJavaScriptFirer,
ji.image.api.jiImageHandler,
ImageGetter
{
  private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

  private static final Cursor cursorCross = new Cursor(Cursor.CROSSHAIR_CURSOR);

  private static Cursor oldCursor;

  private boolean allowReinstateMag;

  private boolean magDrawable;

  private boolean enabled = true;

  private boolean docVisible;

  private jiViewState states;

  private jiImageHeader imageHeader;

  protected final Rectangle displayBounds = new Rectangle();

  private int page;

  private boolean dragging;

  /**
   * Set while displayImageAction is drawing, so concurrent or reentrant paints are dropped rather
   * than queued.
   */
  private final AtomicBoolean processingDisplayImage = new AtomicBoolean(false);

  private ImageStub imageStub;

  private final jiBorder imageBorder = new jiBorder();

  private boolean forceRegen = true;

  private boolean clearImageArea = true;

  private boolean magOutline;

  private boolean magVisible;

  private boolean absoluteScroll;

  private boolean pixelScroll;

  private boolean clearStatesEnabled = true;

  private String imageStatus;

  private boolean drawImage;

  private boolean setScrollValue = true;

  /**
   * Indicates that the mouse is down but we are dragging an Annotation rather than the image.
   */
  private boolean draggingAnnotation;

  private jiThread magUpThread;

  /**
   * The magUpThread reference is cleared in finally, so a new magnifier update can start even
   * after this one threw.
   */
  private class jiUpdateMagThread2 implements Runnable
  {
    public void run()
    {
      try
      {
        updateMagnifierNow();
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }
      finally
      {
        magUpThread = null;
      }
    }
  }

  protected Rectangle visRect;

  private Rectangle displayArea;

  private final AtomicBoolean imageComplete = new AtomicBoolean(false);

  private boolean imageDrawnOnce;

  /**
   * Is there a big image painted ? (might be blank)
   */
  private boolean imageDrawn;

  private boolean repaintAfterAdjust;

  /**
   * Synchronized list, because other threads may add or clear areas while a paint iterates it.
   */
  private final List<Rectangle> selectionAreas = Collections.synchronizedList(new ArrayList<Rectangle>());

  /**
   * The in-memory image before being painted onto the display.
   */
  private final ImageWrapper tempImage = new ImageWrapper();

  private Rectangle areaHighlight;

  private boolean allowHighLightInPaint = true;

  private boolean scrolling;

  private boolean keepScrollPercent;

  private boolean pageChanged;

  private boolean drawActualImage = true;

  private boolean drawOK = true;

  private final jiDocument parent;

  private boolean printing;

  private boolean thumbnail;

  private boolean netCacheAborted;

  private boolean drawEnabled = true;

  private Point lastMagPoint;

  /**
   * Temporary worker handlers are excluded from performance logging.
   */
  private final boolean tempWorker;

  private boolean progressRendered;

  /**
   * Indicates that display mode has just changed
   */
  private boolean justChangedMode;

  private boolean canRepaintImage;

  private boolean sustainAnnotationSelection;

  private boolean doShowHighlight = true;

  /**
   * Tells image handler to show annotations on display update
   */
  private boolean forceAnnotPositions;

  private final jiDrawZone drawZone;

  private boolean maintainHighlight;

  /**
   * Fires the 'opened' JavaScript event on the next paint.
   */
  private boolean fireOpenedEventOnPaint;

  private boolean pageWasChanged;

  private final ClearImage clearImage = new ClearImage();

  /**
   * Paints the cached page image into g, or starts a render when no usable cache exists. It does
   * nothing while the network cache is aborted or a render is in progress. When no Graphics is
   * given, or the document is hidden or printing, it skips drawing.
   */
  private final void displayImageAction(final Graphics g, final boolean forceImplText)
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
    {
      jiLogManager.logText(parentId, "displayimageAction");
    }
    if (null != g)
    {
      final Rectangle clipBounds = g.getClipBounds();
      if (null != clipBounds)
      {
        final Dimension iDim = drawZone.getSize();
        // If the draw zone is larger than the clip in either direction, drawImage is switched on.
        // For example, an 800x600 zone with an 800x50 clip sets it true.
        if (null != iDim)
          if ((iDim.width > clipBounds.width
              || iDim.height > clipBounds.height) && !drawImage)
          {
            drawImage = true;
          }
      }
    }
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
    {
      jiLogManager.logText(parentId, thumbnail + ":DisplayImage1");
    }
    if (!netCacheAborted)
    {
      if (!isGenerating())
      {
        // Only one caller at a time gets past here. A paint that arrives while another is still
        // inside returns at once and draws nothing. The flag is released in the finally block
        // below, so an exception cannot leave it stuck.
        if (!processingDisplayImage.compareAndSet(false, true))
        {
          return;
        }
        try
        {
          if (jiLogManager.monitorWaitLoops && 100 <= 0)
          {
            jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
            jiUtil.showTrace();
          }

          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
          {
            jiLogManager.logText(parentId, thumbnail + ":DisplayImage2");
          }
          if (docVisible && g != null && !isPrinting())
          {
            if (drawEnabled)
            {
              try
              {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                {
                  jiLogManager.logText(parentId, thumbnail + ":DisplayImage3");
                }
                hideAnnotationHighlight();
                if (!isThumbnail())
                {
                  imageStub.setBounds(displayBounds);
                  imageBorder.setXY(displayBounds.x, displayBounds.y);
                }

                if (imageStatus == null)
                {
                  if (clearImageArea)
                  {
                    if (jiConfig.isSet(jiConfig.CLEAR_ON_PAGECHANGE, parentId))
                    {
                      clearImage(g);
                    }
                  }
                }
                // Clearing the area on a page change happens on one paint only, until
                // clearImageArea is set again.
                clearImageArea = false;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                {
                  jiLogManager.logText(parentId, thumbnail + ":DisplayImage4/" + drawImage);
                }
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                {
                  jiLogManager.logText(parentId, thumbnail + ":DisplayImage5/" + forceRegen);
                }
                // forceRegen is used up on one paint. Flushing the cached image sends the code
                // below into the render branch. The annotation positions are then refreshed once
                // the image is drawn.
                if (forceRegen)
                {
                  forceRegen = false;
                  flushTempImage();
                  forceAnnotPositions = true;
                }
                boolean docDrawn = false;
                boolean hiLightShown = false;
                if (imageStatus == null && isVisible() && !pageChanged)
                {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                  {
                    jiLogManager
                        .logText(parentId, thumbnail + ":DisplayImage6/" + imageComplete);
                  }
                  if (imageComplete.get() && drawImage)
                  {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                    {
                      jiLogManager.logText(
                                           parentId,
                                           thumbnail
                                               + ":DisplayImage7/"
                                               + tempImage.getTempImage()
                                               + ":"
                                               + imageComplete
                                               + ":"
                                               + drawImage);
                    }
                    // With no cached image, the full render is held back while the paint covers
                    // exactly the draw zone during an image drag, a scroll or an annotation drag.
                    // In that case the area worker draws instead, unless canRepaintImage is set.
                    if (isTempImageNull())
                    {
                      boolean doComplete = true;
                      try
                      {
                        final Rectangle r = drawZone.getBounds();
                        final Rectangle r1 = g.getClipBounds();
                        if (null != r && null != r1)
                        {

                          if (!r.equals(r1))
                          {
                            if (!dragging && !scrolling && !draggingAnnotation)
                            {
                            }
                          }
                          else
                          {
                            if (dragging || scrolling || draggingAnnotation)
                            {
                              doComplete = false;
                              if (!canRepaintImage)
                              {
                                drawImageAreaWorker(g, displayBounds, true);
                              }
                            }
                          }
                        }
                      }
                      catch (final Exception e)
                      {
                        jiLogManager.handleException(parentId, e);
                      }
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                      {
                        jiLogManager.logText(parentId, thumbnail
                            + ":DisplayImage7.1/"
                            + doComplete
                            + "/"
                            + canRepaintImage
                            + "");
                      }
                      // A render starts only when not scrolling. canRepaintImage can force one
                      // despite a drag, and it is cleared right after, so it works for one paint
                      // only.
                      if ((!scrolling)
                          && (doComplete || canRepaintImage))
                      {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                        {
                          jiLogManager.logText(parentId, thumbnail
                              + ":DisplayImage7.2");
                        }

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                        {
                          jiLogManager.logText(parentId, "displayimage");
                        }
                        startRender();
                      }
                      else
                      {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                        {
                          jiLogManager.logText(parentId, "displayimage NO");
                        }
                      }
                      canRepaintImage = false;
                    }
                    else
                    {

                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                      {
                        jiLogManager.logText(parentId, thumbnail
                            + ":DisplayImage7a.1");
                      }
                      final Image ti = tempImage.getTempImage();
                      {

                        int iw = -1;
                        int ih = -1;
                        if (null != ti)
                        {
                          iw = ti.getWidth(null);
                          ih = ti.getHeight(null);
                        }
                        // A cached image whose size no longer matches visRect is discarded and
                        // re-rendered. For example, a 640x480 cache with an 800x600 visRect is
                        // flushed. -1 stands for a missing image or an unknown size, so that case
                        // also re-renders. visRect must be non-null here.
                        if (iw == -1 || ih == -1 || iw != visRect.width
                            || ih != visRect.height)
                        {
                          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                          {
                            jiLogManager.logText(parentId, thumbnail
                                + ":DisplayImage7a.2");
                          }

                          flushTempImageInternal();
                          clearImageAreaTimer(g);
                          startRender();
                        }
                        else
                        {

                          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                          {
                            jiLogManager.logText(parentId, thumbnail
                                + ":DisplayImage7a.3");
                          }
                        }
                      }
                    }
                    if (!isTempImageNull()
                        && drawImage
                        && imageStatus == null)
                    {
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                      {
                        jiLogManager
                            .logText(parentId, thumbnail
                                + ":DisplayImage7.3 "
                                + isTempImageNull()
                                + ":"
                                + drawImage
                                + ":"
                                + imageStatus
                                + ":"
                                + isRendererAborted());
                      }
                      getDisplayParameters();
                      // The cursor reset is one-shot. Both flags go back to their defaults right
                      // after, so later paints leave the cursor alone.
                      if (absoluteScroll || !clearStatesEnabled)
                      {
                        if (isSelect())
                        {
                          setCursor(cursorCross);
                        }
                        else
                        {
                          setCursor(cursorDefault);
                        }
                        oldCursor = null;
                      }
                      absoluteScroll = false;
                      clearStatesEnabled = true;
                      // The saved view state is applied before being discarded. setScrollValue is
                      // forced true so setScrollPositions uses it. clearStates then runs its full
                      // body, because absoluteScroll and clearStatesEnabled were just reset, and
                      // may set setScrollValue back to false.
                      if (states != null)
                      {
                        setScrollValue = true;
                        states = null;
                        pixelScroll = false;
                        setScrollPositions();
                        clearStates();
                      }
                      repaintAfterAdjust = false;
                      if (drawActualImage && drawOK)
                      {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                        {
                          jiLogManager.logText(parentId, thumbnail + ":Draw "
                              + tempImage.getTempImage());
                        }
                        if (!jiUtil.isDodgyInstallation(false, parentId))
                        {
                          if (jiUtil2.TEST_BLANK)
                          {
                            jiUtil2.displayBlankTest(page, tempImage.getTempImage(),
                                                     parentId, parent);
                          }
                          // The clip is removed so the banded draw covers the whole visRect, not
                          // just the region this repaint asked for.
                          g.setClip(null);
                          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                          {
                            jiLogManager.logText(parentId, thumbnail
                                + ":"
                                + " actual Draw 1 "
                                + tempImage.getTempImage());
                          }
                          clearIfTransparent(g, false);

                          jiGraphicsObject.drawImageBanded(g,
                                                           visRect,
                                                           tempImage.getTempImage(),
                                                           parentId);
                          fireDisplayUpdate(new jiDisplayEvent(this, 70, page));
                        }
                        else
                        {
                          jiLogManager
                              .logText(parentId,
                                       "Blocking image display until valid trial.v1 found.");
                        }
                        // No border is drawn for thumbnails or on Mac OS X.
                        if (!isThumbnail()
                            && (!isTempImageNull() || progressRendered)
                            && drawActualImage
                            && !jiSystemInfoUtil.isMacOSX(parentId))
                        {
                          imageBorder.drawBorder(parentId,
                                                 imageStub.getSize(),
                                                 imageStub.getBackground(),
                                                 g);
                        }
                        docDrawn = true;
                        if (allowReinstateMag)
                        {
                          clearMagImageWhileRender();
                          magDrawable = true;
                        }
                        clearSelectionList();
                        showSelectedAnnotations(false);
                      }
                      justChangedMode = false;
                      // g must be a Graphics2D. Otherwise the cast throws, and the exception is
                      // handled by the surrounding catch.
                      plotSelectionAreas((Graphics2D) g);

                      imageDrawn = true;
                      if (forceAnnotPositions)
                      {
                        forceAnnotPositions = false;
                        setAnnotationPositions();
                      }
                      imageDrawnOnce = true;
                      showPercent(0);
                      if (docDrawn)
                      {
                        fireDisplayUpdate(new jiDisplayEvent(this, 50, page));
                        if (sustainAnnotationSelection && pageWasChanged && jiConfig.isSet(jiConfig.SUSTAIN_ANNOT_SELECTION_ACROSS_PAGES, parentId))
                        {
                          fireDisplayUpdate(new jiDisplayEvent(this, 42, page));
                        }
                        // pageWasChanged is cleared only after an actual draw. If the draw is
                        // skipped, the page-change event can still fire on a later paint.
                        pageWasChanged = false;
                      }
                      // The 'opened' event fires on the first paint that draws, and never again
                      // until the flag is set.
                      if (fireOpenedEventOnPaint)
                      {
                        fireOpenedEventOnPaint = false;
                        fireJSEvent(5, "opened: " + imageHeader.filename);
                      }
                      checkAnnotationThumbUpdate();

                      jiUtil.lastOperation = System.currentTimeMillis();
                      if (allowHighLightInPaint && maintainHighlight
                          && !isTempImageNull() && drawActualImage)
                      {
                        getMaintainedHighlight();
                        if (doShowHighlight)
                        {
                          hiLightShown = true;
                        }
                      }

                    }
                    else
                    {

                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                      {
                        jiLogManager.logText(parentId, thumbnail
                            + ":DisplayImage7.4 "
                            + isTempImageNull()
                            + ":"
                            + drawImage
                            + ":"
                            + imageStatus + ":" + isRendererAborted());
                      }
                    }
                  }
                  else
                  {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                    {
                      jiLogManager.logText(parentId, thumbnail
                          + ":DisplayImage7.5/"
                          + tempImage.getTempImage()
                          + ":"
                          + imageComplete
                          + ":"
                          + drawImage);
                    }
                  }
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                  {
                    jiLogManager.logText(parentId, thumbnail
                        + ":DisplayImage8/"
                        + tempImage.getTempImage());
                  }
                  // If the image is complete but drawImage is off, it is switched on and a repaint
                  // is queued, so a further paint pass draws the image.
                  if (imageComplete.get())
                  {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                    {
                      jiLogManager.logText(parentId, thumbnail
                          + ":DisplayImage8.1/"
                          + tempImage.getTempImage());
                    }
                    if (!drawImage)
                    {

                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
                      {
                        jiLogManager.logText(parentId, thumbnail
                            + ":DisplayImage8.2/"
                            + tempImage.getTempImage());
                      }
                      drawImage = true;
                      repaint();
                    }
                    if (hiLightShown && areaHighlight != null)
                    {
                      showAreaHighlight(areaHighlight.x, areaHighlight.y,
                                        areaHighlight.width,
                                        areaHighlight.height, false, true);
                    }
                    // The magnifier is refreshed on its own thread, so painting does not wait on
                    // it.
                    if (!magOutline && magVisible)
                    {
                      updateMagnifierInThread();
                    }
                  }
                }
                // A pending status is shown once and then cleared, and the tools are re-enabled to
                // match the enabled flag.
                if (imageStatus != null)
                {
                  showStatus(imageStatus);
                  imageStatus = null;
                  enableTools(enabled);
                }
              }
              catch (final Exception e)
              {
                jiLogManager.handleException(parentId, e);
              }
            }
          }
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
          {
            jiLogManager.logText(parentId, thumbnail
                + ":DisplayImage9/"
                + tempImage.getTempImage());
          }
        }
        finally
        {
          // Runs on every exit from the guarded section, including exceptions.
          processingDisplayImage.set(false);
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
        {
          jiLogManager.logText(parentId, thumbnail
              + ":DisplayImage10/"
              + tempImage.getTempImage());
        }
      }
    }
  }

  /**
   * Fills each selection rectangle in the text selection colour. It uses a copy of g, so the
   * translate, scale, rotate and colour never reach the caller's Graphics. The copy is disposed of
   * even if drawing fails.
   */
  private void plotSelectionAreas(final Graphics2D g)
  {
    if (null != selectionAreas)
    {
      // Iterating a Collections.synchronizedList needs the list's own lock held, or another thread
      // changing it can break the loop.
      synchronized (selectionAreas)
      {
        if (selectionAreas.size() > 0)
        {
          final Color c = parent.getColor(jiDocumentConfig.TEXT_SELECTION_COLOR);
          Graphics2D g2 = null;
          try
          {
            g2 = (Graphics2D) g.create();

            g2.setColor(c);
            g2.translate(displayArea.x, displayArea.y);

            // The rectangle units are multiplied by this ratio times the scale factor. For
            // example, equal resolutions and a scale factor of 1.5 give dif = 1.5, so a
            // 10-unit-wide rectangle covers 15 pixels.
            double dif = (imageHeader.getXResolution() / imageHeader.xOrigResolution);
            dif *= getScaleFactor();

            g2.scale(dif, dif);
            // Degrees are converted to radians, so 90 becomes π/2. The turn is about the centre of
            // the rendered image.
            g2.rotate(getFullImageRotation() / 180.0 * Math.PI,
                      imageHeader.renderWidth / 2,
                      imageHeader.renderHeight / 2);
            for (final Rectangle r : selectionAreas)
            {
              g2.fillRect(r.x, r.y, r.width, r.height);
            }
          }
          finally
          {
            if (null != g2)
            {
              g2.dispose();
            }
          }
        }
      }
    }
  }

  /**
   * Temporary workers and printing are left out, so only on-screen handlers record performance.
   */
  public final boolean isPerformanceLogging()
  {
    return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE) && !tempWorker && !printing;
  }

  /**
   * At most one magnifier thread is started. Further requests are ignored until the running one
   * finishes and clears magUpThread.
   */
  public void updateMagnifierInThread()
  {
    if (magUpThread == null)
      magUpThread = jiThreadFactory.createAndStart(parentId, new jiUpdateMagThread2());
  }

  /**
   * Only updates when the magnifier is visible and no outline is shown, using the last recorded
   * magnifier point. Errors are printed, not rethrown.
   */
  private final void updateMagnifierNow()
  {
    try
    {
      if (magVisible && !showMagOutline())
      {
        updateMagnifier(lastMagPoint);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void setDrawActualImage(final boolean drawActualImage)
  {
    this.drawActualImage = drawActualImage;
  }

  /**
   * Does nothing while absolute scrolling is active or clearing is disabled. The scroll percentage
   * is kept only when the parent uses absolute XY states.
   */
  private final void clearStates()
  {
    if (!absoluteScroll && clearStatesEnabled)
    {
      states = null;
      if (!parent.isAbsoluteXYStates())
      {
        keepScrollPercent = false;
        setScrollValue = false;
      }
      else
      {
        setScrollValue = true;
      }
      pixelScroll = false;
    }
  }

  /**
   * These overloads pass a null Graphics and false where the argument is omitted.
   */
  private final void displayLabel()
  {
    displayLabel(null, false);
  }

  private final void displayLabel(final boolean value)
  {
    displayLabel(null, value);
  }

  private final void displayLabel(final Graphics g1)
  {
    displayLabel(g1, false);
  }
}
