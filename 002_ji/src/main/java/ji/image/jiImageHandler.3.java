package ji.image;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.io.jiFileRead;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiClipEvent;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener,
        jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

    /**
     * scale of the view
     */
    private int scale = 2;

    /**
     * cursor displayed on selecting text
     */
    private final static Cursor cursorText = new Cursor(Cursor.TEXT_CURSOR);

    /**
     * default cursor
     */
    private final static Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

    /**
     * cross hairs on drag highlight rectangle size
     */
    private final static Cursor cursorCross = new Cursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * stores current cursor
     */
    private static Cursor oldCursor;

    /**
     * the rasterfile
     */
    private jiFileRead ras;

    /**
     * set of actionlisteners for this imagehandler
     */
    private Set<ActionListener> actionListeners;

    /**
     * location and size of the file (in pixels) in Graphics
     */
    protected final Rectangle displayBounds = new Rectangle();

    /**
     * center point, reset when the scale is not 3
     */
    private double centerXr, centerYr;

    /**
     * list of listeners for pageEvents to this imagehandler
     */
    private Set<jiPageListener> jiPageListeners;

    /**
     * clear the whole image area
     */
    private boolean clearImageArea = true;

    private boolean copyingAreaCLip;

    private boolean setScrollValue = true;

    private boolean doClipAreaCopy;

    private boolean doClipTextAreaCopy;

    private boolean doClipTextLinesCopy;

    /**
     * visible rectangle, used for highlighting
     */
    protected Rectangle visRect;

    /**
     * The list is synchronized because selection areas are shared with painting.
     */
    private final List<Rectangle> selectionAreas = Collections.synchronizedList(new ArrayList<>());

    private final ImageWrapper tempImage = new ImageWrapper();

    /**
     * set to no action as default
     */
    private int selectedAreaAction = 0;

    /**
     * holds a rectangle used for Highlighting/Cropping
     */
    private Dimension dragRectangle = new Dimension(0, 0);

    /**
     * origin of the dragrectangle
     */
    private Point dragRectangleOrigin = new Point(0, 0);

    /**
     * holds the status number on completion of an area selection
     */
    private int dragRectangleEndStatus = 4;

    /**
     * currently highlighted area
     */
    private Rectangle areaHighlight;

    /**
     * last highlighted area
     */
    private Rectangle lastAreaHighlight;

    /**
     * did we repaint the highlight rectangle?
     */
    private boolean highlightDrawn;

    /**
     * offscreen image of the highlight area
     */
    private Image highlightOffscreen;

    /**
     * last scale set other than 3
     */
    private int lastNoneZoomScale;

    /**
     * Indicates if Crop was done
     */
    private boolean clipCopied;

    /**
     * Indicates if document was zoomed to a selected area
     */
    private boolean areaWasZoomed;

    /**
     * Set to true on every scale change.
     */
    private boolean lastPageDiffAspect;

    /**
     * source of the current file
     */
    private LocalDocumentSource localFilename;

    /**
     * show page scrolling field
     */
    private boolean showNumScroll = true;

    /**
     * the parent jiDocument
     */
    private final jiDocument parent;

    private boolean thumbnail;

    private boolean usingDefaultCursor;

    private final jiDrawZone drawZone;

    private boolean maintainHighlight;

    private jiDispatcher eventDispatcher;

    /**
     * set the scale to use; scale 3 recenters the document on the center point
     *
     * @param inScale the scale
     */
    @Override
    public final void setScale(int inScale) {
        // Everything down to the repaint runs only when the scale actually changes. The display
        // bounds after this block are reapplied on every call, so calling with the current scale
        // still refreshes them.
        if (scale != inScale) {
            if (maintainHighlight) {
                clearAreaHighlight();
            }
            // Annotations are saved and the temporary image is flushed while the old scale is
            // still in effect, before the scale field is overwritten.
            saveAnnotation(false, false);
            flushTempImage();

            clearIfTransparent();
            scale = inScale;
            // Only scales other than 3 are remembered here, so after switching to 3 this still
            // holds the scale in use before it.
            if (scale != 3) {
                lastNoneZoomScale = scale;
            }

            setScrollValue = true;

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                jiLogManager.logText(parentId, thumbnail + ":SS1");
            }

            // Any running render is aborted before the display bounds are recomputed for the new
            // scale.
            abortRender();

            // For scale 3, getCenterPoint runs before setDisplayBounds, so the center is taken
            // from the view as it stood before the change. The document is recentred only after
            // the scroll positions are set.
            if (scale == 3) {
                getCenterPoint();
                setDisplayBounds(false);
                setScrollValue = true;

                setScrollPositions();

                recenterDocument();

            } else {
                // The stored center is zeroed for every scale other than 3. It is only meaningful
                // while scale 3 is active.
                centerXr = 0;
                centerYr = 0;
                setDisplayBounds(true);
                setScrollPositions();
            }

            flushTempImage();
            lastPageDiffAspect = true;
            // This runs after the bounds are recomputed, because it reads displayBounds.
            clearIfSmall();
            repaint();
        }

        // Scale 3 sets the display bounds with false and every other scale with true, matching the
        // two branches above.
        if (scale == 3) {
            setDisplayBounds(false);
        } else {
            setDisplayBounds(true);
        }
    }

    /**
     * show the page number entry an up/down scroll
     *
     * @param visible do we show this?
     */
    @Override
    public void setPageScrollVisible(boolean visible) {
        showNumScroll = visible;
        setScrollPositions();
    }

    /**
     * Is the page scroll visible
     *
     * @return is the scroll visible?
     */
    @Override
    public boolean isPageScrollVisible() {
        return showNumScroll;
    }

    /**
     * temporary close ras then reopening later
     *
     * @throws Exception any exception preventing a close (IO?)
     */
    @Override
    public void temporarilyCloseRas() throws Exception {
        // Does nothing when no file is open.
        if (ras != null) {
            ras.temporarilyClose();
        }
    }

    /**
     * reopen an ras file
     *
     * @throws Exception any exception preventing an open (IO?)
     */
    @Override
    public void reopenRas() throws Exception {
        // Reopens only a file that was temporarily closed, so calling it on an open file has no
        // effect.
        if (ras != null && ras.isTemporarilyClosed()) {
            ras.reopen();
        }
    }

    /**
     * check if this is the current ras file
     *
     * @param ra the source name to check
     * @return is this the current RasFile?
     */
    @Override
    public boolean isRasFile(String ra) {
        if ((localFilename == null) || (ra == null) || (ras == null)) {
            return false;
        }

        // Returns false when no file is open or either name is missing. Otherwise the comparison
        // is left to the document source.
        return localFilename.isSameSource(ra);
    }

    /**
     * clear the whole area when the display is offset
     */
    private final void clearIfSmall() {
        // The whole area is cleared only when the image is offset by more than 5 pixels on either
        // axis. For example, x = 6 clears the area, while x = 5 with y = 0 does not.
        if ((displayBounds.x > 5) || (displayBounds.y > 5)) {
            clearImageArea = true;
            clearAll(getDrawZoneGraphics());
        }
    }

    /**
     * remove a jiPageListener
     *
     * @param a jiPageListener to remove from this jiImageHandler's listeners
     */
    @Override
    public final void removejiPageListener(jiPageListener a) {
        if ((jiPageListeners != null) && (jiPageListeners.contains(a))) {
            jiPageListeners.remove(a);
        }
    }

    /**
     * handles events taken from the event dispatcher queue
     *
     * @param inJiEvent the jiDispatchEvent to fire here
     */
    @Override
    public final void dispatchEvent(final jiDispatchEvent inJiEvent) {
        final Object obj = inJiEvent.getObject();

        // Display events are routed by id. Ids 54 and 56 paint onto the draw zone's graphics,
        // restricted to the event's clip when it has one. Id 55 repaints the event rectangle
        // immediately. Id 42 and all other ids go to the display update handlers.
        if (obj instanceof jiDisplayEvent) {
            final jiDisplayEvent dE = (jiDisplayEvent) obj;

            switch (dE.getId()) {
                case 42:
                    fireDisplayUpdate((jiDisplayEvent) obj);
                    break;

                case 54:
                    final Graphics g = drawZone.getGraphics();
                    final Rectangle clip = dE.getClip();

                    if (clip != null) {
                        g.setClip(clip);
                    }

                    paintComponentNowAction(g);
                    break;

                case 55:
                    final Rectangle inRect = (dE.getRect()).getRect();
                    drawZone.paintImmediatelyAction(inRect.x, inRect.y, inRect.width, inRect.height);
                    break;

                case 56:
                    final Graphics g1 = drawZone.getGraphics();
                    final Rectangle clip1 = dE.getClip();

                    if (clip1 != null) {
                        g1.setClip(clip1);
                    }

                    // The event's first parameter is passed as given and also negated, so the two
                    // flags are always opposite.
                    drawZone.doPaintAction2(g1, dE.getParam1(), !dE.getParam1());
                    break;
                default:
                    fireDisplayUpdateAction(dE);
                    break;
            }
        } else if (obj instanceof jiStatusEvent) {
            processStatusHandlerEvent((jiStatusEvent) inJiEvent.getObject());
        } else if (obj instanceof jiDisplayEvent) {
            fireDisplayUpdateAction((jiDisplayEvent) inJiEvent.getObject());
        } else if (obj instanceof jiClipEvent) {
            fireClipUpdateAction((jiClipEvent) inJiEvent.getObject());
        } else if (obj instanceof jiPageEvent) {
            firePageChangedAction((jiPageEvent) inJiEvent.getObject());
        } else if (obj instanceof ActionEvent) {
            fireActionPerformedAction((ActionEvent) inJiEvent.getObject());
        } else if (obj instanceof jiJavaScriptEvent) {
            fireJSEventAction((jiJavaScriptEvent) inJiEvent.getObject());
        }

        // Key events are checked outside the chain above, so they always reach the annotation key
        // queue.
        if (obj instanceof KeyEvent) {
            processAnnotationKeyQueue((KeyEvent) obj);
        }
    }

    /**
     * add a jiPageListener
     *
     * @param a jiPageListener to add to this jiImageHandler's listeners
     */
    @Override
    public final void addjiPageListener(jiPageListener a) {
        // The listener set is created on the first add. Being a set, it ignores duplicates and
        // notifies listeners in no defined order.
        if (jiPageListeners == null) {
            jiPageListeners = new HashSet<>(2);
        }

        if (!jiPageListeners.contains(a)) {
            jiPageListeners.add(a);
        }
    }

    /**
     * fire a jiPageEvent
     * @param e a jiPageEvent to action
     */
    protected final void firePageChanged(final jiPageEvent e) {

        // queue on the event dispatcher
        if (jiUtil.isDispatchHandlerEnabled(parent)) {
            if (eventDispatcher != null) {
                eventDispatcher.addToQueue(new jiDispatchEvent(this, e, false));
            }
        }

        // fire directly
        else {
            firePageChangedAction(e);
        }
    }

    /**
     * fire a jiPageEvent handling
     * @param e a jiPageEvent to action
     */
    private final void firePageChangedAction(final jiPageEvent e) {
        // Page listeners are not notified while printing, and get nothing before the first
        // listener is added.
        if ((jiPageListeners != null) && !isPrinting()) {
            for (final jiPageListener listener : jiPageListeners) {
                listener.pageChanged(e);
            }
        }
    }

    /**
     * remove an ActionListener
     * @param a listener to remove
     */
    @Override
    public final void removeActionListener(ActionListener a) {
        if ((actionListeners != null) && (actionListeners.contains(a))) {
            actionListeners.remove(a);
        }
    }

    /**
     * add an ActionListener
     * @param a listener to add
     */
    @Override
    public final void addActionListener(ActionListener a) {
        if (actionListeners == null) {
            actionListeners = new HashSet<>(2);
        }

        if (!actionListeners.contains(a)) {
            actionListeners.add(a);
        }
    }

    /**
     * fire an actionEvent
     * @param a actionEvent to perform
     */
    protected final void fireActionPerformed(final ActionEvent a) {
        // queue on the event dispatcher
        if (jiUtil.isDispatchHandlerEnabled(parent)) {
            // As with page events, this event is dropped when dispatching is enabled but no
            // dispatcher is set.
            if (eventDispatcher != null) {
                eventDispatcher.addToQueue(new jiDispatchEvent(this, a, false));
            }
        } // fire directly
        else {
            fireActionPerformedAction(a);
        }
    }

    /**
     * fire an actionEvent handling
     * @param a actionEvent to perform
     */
    private final void fireActionPerformedAction(final ActionEvent a) {
        // Action listeners are notified in the set's iteration order, which is not defined.
        if (actionListeners != null) {
            for (ActionListener action : actionListeners) {
                action.actionPerformed(a);
            }
        }
    }

    /**
     * return scale of the drawing
     *
     * @return int scaling value
     */
    @Override
    public final int getScale() {
        return scale;
    }

    /**
     * set the cursor of the draw zone; the default cursor is only set when no
     * area action or area action 3 is selected
     *
     * @param curs the cursor to set
     */
    @Override
    public void setCursor(final Cursor curs) {
        // The runnable is run at once on the calling thread. A null cursor is ignored, and
        // exceptions are logged, not thrown.
        new Runnable() {
            @Override
            public void run() {
                try {
                    if (curs != null) {
                        // The default cursor is applied only when no area action or action 3 is
                        // selected, so a selection cursor is not replaced mid-selection. Any other
                        // cursor is always applied.
                        if (curs.equals(cursorDefault)) {
                            if (!isAreaAction() || isAreaAction(3)) {
                                drawZone.setCursor(curs);
                                usingDefaultCursor = true;
                            }
                        } else {
                            drawZone.setCursor(curs);
                            usingDefaultCursor = false;
                        }
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            }
        }.run();
    }

    /**
     * convenience method for returning string resource values
     *
     * @param msgId the string id to find
     * @return the given string
     */
    private String strRes(int msgId) {
        return jiMsg.strRes(msgId, parentId);
    }

    /**
     * see if the given area action is selected
     *
     * @param action the action required
     * @return {@code true} = yes? {@code false} = no
     */
    @Override
    public final boolean isAreaAction(int action) {
        return selectedAreaAction == action;
    }

    /**
     * see if any area action is selected
     *
     * @return {@code true} = yes? {@code false} = no
     */
    public final boolean isAreaAction() {
        return selectedAreaAction != 0;
    }

    /**
     * select or end an area action
     *
     * @param set select the action?
     * @param action intended action
     */
    @Override
    public final void setAreaAction(boolean set, int action) {
        boolean ok = false;

        // Action 1 clears a kept highlight and saves the annotation whether it is being set or
        // ended.
        if (action == 1) {
            if (maintainHighlight) {
                clearAreaHighlight();
            }

            saveAnnotation(false);
        }

        if (set) {
            // Action 1 needs AREA_ZOOM_ENABLED and action 2 needs AREA_CROP_ENABLED. Action 3 is
            // always accepted. Any other action, or set = false, ends the current selection.
            if ((action == 1) && parent.isSet(jiDocumentConfig.AREA_ZOOM_ENABLED)) {
                ok = true;
                endAnnotationSelection(true);

                // Status 535 is shown when any clip copy mode applies; line-text copy counts only
                // with clip library options. Otherwise status 342 is shown.
                if (!doClipAreaCopy && !doClipTextAreaCopy &&
                        (!doClipTextLinesCopy || !parent.isClipLibraryOptions())) {
                    showStatus(strRes(342) + "...");
                } else {
                    showStatus(strRes(535) + "...");
                }
            } else if ((action == 2) && parent.isSet(jiDocumentConfig.AREA_CROP_ENABLED)) {
                ok = true;
                showStatus(strRes(343) + "...");
            } else if (action == 3) {
                ok = true;
                showStatus("...");
            }
        }

        if (ok) {
            selectedAreaAction = action;

            // Action 3 keeps the current cursor. Other actions use the text cursor only in line
            // copy mode when line selection is available, else the crosshair.
            if (action != 3) {
                if ((doClipTextLinesCopy) && isTextSelectionLineModeAvailable()) {
                    setCursor(cursorText);
                } else {
                    setCursor(cursorCross);
                }
            }
        } else {
            // The end event gets true only when a set was requested for the action already
            // selected.
            fireAreaEndAreaSelect(set && (action == selectedAreaAction));
            selectedAreaAction = 0;
            areaHighlight = null;

            // The action is reset before the cursor call, so the default cursor passes the area
            // action check and is applied.
            setCursor(cursorDefault);
        }

        // The stored cursor is cleared on every path, whether the action was accepted or ended.
        oldCursor = null;
    }

    /**
     * returns the drag rectangle origin point
     *
     * @return position of a (possibly invalid) drag rectangle
     */
    @Override
    public Point getDragRectangleOrigin() {
        return dragRectangleOrigin;
    }

    /**
     * sets the drag rectangle origin point
     *
     * @param newDrO position of a (possibly invalid) drag rectangle
     */
    @Override
    public void setDragRectangleOrigin(Point newDrO) {
        dragRectangleOrigin = newDrO;
    }

    /**
     * return the most recent completed area dragRectangle
     *
     * @return the most recent completed area dragRectangle
     */
    @Override
    public Dimension getDragRectangle() {
        return dragRectangle;
    }

    /**
     * set the most recent completed area dragRectangle
     *
     * @param w width of area
     * @param h height of area
     */
    @Override
    public void setDragRectangle(int w, int h) {
        dragRectangle = new Dimension(w, h);
    }

    /**
     * returns number for status that is displayed when drag rectangle ends
     *
     * @return the last drag rectangle indicator
     */
    @Override
    public int getDragRectangleEndStatus() {
        return dragRectangleEndStatus;
    }

    /**
     * sets number for status that is displayed when drag rectangle ends
     *
     * @param status the drag rectangle indicator
     */
    public void setDragRectangleEndStatus(int status) {
        dragRectangleEndStatus = status;
    }

    /**
     * get flag if last area/clip copied
     *
     * @return if area/clip was copied on last area copy selection
     */
    @Override
    public boolean isClipCopied() {
        return clipCopied;
    }

    /**
     * get flag if last action was document zoomed to an area
     *
     * @return document was zoomed to an area
     */
    @Override
    public boolean isAreaZoomed() {
        return areaWasZoomed;
    }

    /**
     * is there an area highlighted?
     *
     * @return is there an area highlighted Rectangle?
     */
    @Override
    public boolean isHighlighted() {
        return areaHighlight != null;
    }

    /**
     * delete old area highlight rectangle
     *
     */
    private void clearAreaHighlight() {
        // While an area copy is in progress, the highlight is kept.
        if (!copyingAreaCLip) {
            hideAreaHighlight();
            areaHighlight = null;
        }
    }

    /**
     * clear selected area highlighted after completing action
     */
    private void clearTextHighlight() {
        if (!copyingAreaCLip) {
            clearAreaHighlight();
            // Action 0 is never accepted, so this always ends any current area action.
            setAreaAction(false, 0);

            // This holds the list's own lock, the same one its methods use.
            synchronized (selectionAreas) {
                selectionAreas.clear();
            }

            repaint();
        }
    }

    /**
     * flag to indicate area copying done
     */
    @Override
    public final void setClipCopyDone() {
        // The copy flag is cleared first so the following clear is not skipped.
        copyingAreaCLip = false;
        clearAreaHighlight();
    }

    /**
     * hides the area highlight
     */
    private void hideAreaHighlight() {
        hideAreaHighlight(false);
    }

    /**
     * restores the image under the last drawn highlight
     *
     * @param separate only clear the parts of the last highlight outside the current one
     */
    private void hideAreaHighlight(boolean separate) {
        try {
            if ((areaHighlight != null) && !isPrinting()) {
                Graphics g = getDrawZoneGraphics();

                if (g != null) {
                    try {
                        if (highlightDrawn) {
                            Rectangle oldClip = g.getClipBounds();

                            // Without offscreen XOR, the clip is set to the last highlight, or to
                            // the current one if none is recorded. The +1 keeps the right and
                            // bottom edges at x + width and y + height inside the clip.
                            if (!jiConfig.isOffscreenXOR()) {
                                if (lastAreaHighlight != null) {
                                    g.setClip(lastAreaHighlight.x, lastAreaHighlight.y,
                                            lastAreaHighlight.width + 1, lastAreaHighlight.height + 1);
                                } else {
                                    g.setClip(areaHighlight.x, areaHighlight.y,
                                            areaHighlight.width + 1, areaHighlight.height + 1);
                                }

                                g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                g.setClip(oldClip);
                            } else if (lastAreaHighlight != null) {
                                // need 1 pixel buffer at each side
                                Rectangle buffRect = new Rectangle(
                                        lastAreaHighlight.x - 1, lastAreaHighlight.y - 1,
                                        lastAreaHighlight.width + 2, lastAreaHighlight.height + 2);

                                // With separate set, the two highlights are separated when one
                                // lies entirely beside, above or below the other; touching edges
                                // count as separated. In that case the whole last highlight is
                                // restored. Otherwise only the strip the highlight lost by
                                // shrinking is restored.
                                if (separate) {
                                    boolean separated = false;

                                    if (areaHighlight.x + areaHighlight.width <= lastAreaHighlight.x) {
                                        separated = true;
                                    }

                                    if (lastAreaHighlight.x + lastAreaHighlight.width <= areaHighlight.x) {
                                        separated = true;
                                    }

                                    if (areaHighlight.y + areaHighlight.height <= lastAreaHighlight.y) {
                                        separated = true;
                                    }

                                    if (lastAreaHighlight.y + lastAreaHighlight.height <= areaHighlight.y) {
                                        separated = true;
                                    }

                                    if (separated) {
                                        g.setClip(lastAreaHighlight.x, lastAreaHighlight.y,
                                                lastAreaHighlight.width + 1, lastAreaHighlight.height + 1);

                                        if (!isTempImageNull()) {
                                            g.setColor(getBackground());
                                            g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                            g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                        } else {
                                            drawImageArea(g, lastAreaHighlight, true);
                                        }

                                    } else {
                                        // clear horizontal
                                        if (areaHighlight.width < lastAreaHighlight.width) {
                                            // The lost strip has width sW. For example, a last
                                            // width of 100 and a current width of 60 give sW = 40.
                                            // With the same left edge, the strip starts at x + 60;
                                            // otherwise it starts at the old left edge. Growing
                                            // needs no restore here.
                                            int sW = lastAreaHighlight.width - areaHighlight.width;

                                            if (lastAreaHighlight.x == areaHighlight.x) {
                                                g.setClip(lastAreaHighlight.x + lastAreaHighlight.width - sW, lastAreaHighlight.y, sW + 1, lastAreaHighlight.height + 1);

                                                // With a temporary image, the visible rectangle is
                                                // filled with the background first, so parts the
                                                // image leaves uncovered don't keep the old
                                                // highlight. Without one, the area is redrawn from
                                                // the document.
                                                if (!isTempImageNull()) {
                                                    g.setColor(getBackground());
                                                    g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                                    g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                                } else {
                                                    drawImageArea(g, buffRect, true);
                                                }
                                            } else {
                                                g.setClip(lastAreaHighlight.x, lastAreaHighlight.y, sW + 1, lastAreaHighlight.height + 1);

                                                if (!isTempImageNull()) {
                                                    g.setColor(getBackground());
                                                    g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                                    g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                                } else {
                                                    drawImageArea(g, buffRect, true);
                                                }
                                            }
                                        }

                                        // clear vertical
                                        if (areaHighlight.height < lastAreaHighlight.height) {
                                            int sH = lastAreaHighlight.height - areaHighlight.height;

                                            if (lastAreaHighlight.y == areaHighlight.y) {
                                                g.setClip(lastAreaHighlight.x, lastAreaHighlight.y + lastAreaHighlight.height - sH, lastAreaHighlight.width + 1, sH);

                                                if (!isTempImageNull()) {
                                                    g.setColor(getBackground());
                                                    g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                                    g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                                } else {
                                                    drawImageArea(g, buffRect, true);
                                                }
                                            } else {
                                                g.setClip(lastAreaHighlight.x, lastAreaHighlight.y, lastAreaHighlight.width + 1, sH + 1);

                                                if (!isTempImageNull()) {
                                                    g.setColor(getBackground());
                                                    g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                                    g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                                } else {
                                                    drawImageArea(g, buffRect, true);
                                                }
                                            }
                                        }
                                    }

                                    g.setClip(oldClip);

                                } else {
                                    g.setClip(lastAreaHighlight.x, lastAreaHighlight.y,
                                            lastAreaHighlight.width + 1, lastAreaHighlight.height + 1);

                                    if (!isTempImageNull()) {
                                        g.setColor(getBackground());
                                        g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                        g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                    } else {
                                        drawImageArea(g, buffRect, true);
                                    }

                                    g.setClip(oldClip);
                                }

                            } else {
                                g.setClip(areaHighlight.x, areaHighlight.y,
                                        areaHighlight.width + 1, areaHighlight.height + 1);

                                if (!isTempImageNull()) {
                                    g.setColor(getBackground());
                                    g.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
                                    g.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
                                } else {
                                    drawImageArea(g, areaHighlight, true);
                                }

                                g.setClip(oldClip);
                            }

                            // remove old highlight
                            highlightDrawn = false;
                            lastAreaHighlight = null;

                            if (highlightOffscreen != null) {
                                highlightOffscreen.flush();
                                highlightOffscreen = null;
                            }
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                }

                // This is cleared whenever a highlight exists and nothing is printing, even when
                // no graphics could be obtained.
                maintainHighlight = false;
            }
        } catch (Throwable t) {
            jiLogManager.handleException(parentId, t);
        }
    }

    @Override
    public void showAreaHighlight() {
        if (areaHighlight != null) {
            // Redraws the current highlight with separate off, so any previous highlight is
            // restored whole.
            showAreaHighlight(areaHighlight.x, areaHighlight.y, areaHighlight.width, areaHighlight.height, false);
        }
    }

    /**
     * shows new area selection
     *
     * @param x x of the area
     * @param y y of the area
     * @param width width of the area
     * @param height height of the area
     * @param separate passed on to the full showAreaHighlight
     */
    private void showAreaHighlight(int x, int y, int width, int height, boolean separate) {
        // The separate flag is passed on, with the extra argument always false.
        showAreaHighlight(x, y, width, height, separate, false);
    }

}
