package ji.image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.TextRectangle;
import ji.filter.jiFilter;
import ji.filter.jiTextExtractableFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel
implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer,
           ji.image.api.jiImageHandler, ImageGetter
{
	private jiFilter fileFilter;
	private jiImageHeader imageHeader;
	protected final Rectangle displayBounds = new Rectangle();
	private int page;

	private boolean dragging;

	private Point dragPoint = new Point(0,0), areaPoint = new Point(0,0);

	// last move offset
	private final Point lastPoint = new Point(0,0);

	private boolean draggingEnabled = true;

	private jiScrollbar vScroll;
	private jiScrollbar hScroll;
	private boolean verticalBar;
	private boolean horizontalBar;

	private int scrollbarWidth = 18;

	private boolean processingMouse;
	private boolean allowEditAnnotate = false;

	private boolean setScrollValue=true;

	private boolean draggingAnnotation;

	/** false while this view is disabled */
	private boolean enabled = true;

	private boolean doClipAreaCopy = false;
	private boolean doClipTextAreaCopy = false;
	private boolean doClipTextLinesCopy = false;

	protected Rectangle visRect;

	private Point oldMouseDragPoint;
	private final List<Rectangle> selectionAreas = Collections.synchronizedList(new ArrayList<Rectangle>());
	private Rectangle areaHighlight;

	/** annotation currently being drawn */
	private jiAnnotationItem annotationInDraw;

	public jiImageAnnotate ia;

	private boolean skipMouseRelease;

	//MOVE ANNOTATIONS
	private boolean draggingSelectedAnnotation;
	private jiAnnotationItem draggingSelectedAnnotationItem;
	
	private final jiDocument parent;

	private boolean thumbnail;

	private boolean imageDrawingClipped;

	private boolean drawingAnnotation;

	private int numSelectedAnnotations;

	private boolean doneDragRepaint;

	/** handles drawing of annotations while dragging */
	protected jiAnnotate annotationProcessor;

	private jiAnnotations annotations;

	private jiAnnotationItem focusShownAnnotation;
	private long selectedFindId = -1;

	private boolean userAdmin;
	private String userId;

	private boolean mouseIsDragging;

	/********************************************************************
	 @param x		the x offset
	 @param y		the y offset
	 @param force	move even if the offset repeats the last one reversed
	 @return		true if the image was scrolled
	 ********************************************************************/
	@Override
	public final boolean moveImage(int x, int y, boolean force) {
		// A disabled view never scrolls; it reports false so callers know nothing moved.
		if(!enabled) return false;
		boolean retVal = false;
		try {
			synchronized(getPaintLock()) {
				int dx=0, dy=0;

				// An axis without a scrollbar cannot scroll, so its offset is dropped before the
				// zero check below.
				if (!horizontalBar) {
					x = 0;
				}
				if (!verticalBar) {
					y = 0;
				}

				if(x==0 && y==0)
					return retVal;

				// Rendering has to finish and the annotation copy has to be dropped before the
				// image shifts, or they would be drawn at stale offsets.
				waitForRendering();

				clearAnnotationsCopy();

				if(!doneDragRepaint && imageDrawingClipped)
					repaint();
				doneDragRepaint = true;

				// A move that exactly reverses the previous one is skipped unless forced. This
				// stops back-and-forth jitter when drag events alternate.
				if ((lastPoint.x != -x) || (lastPoint.y != -y) || force) {

					// Scrolling happens only once a nonzero offset has been recorded. A move made
					// while lastPoint is (0,0) just records its offset.
					if (lastPoint.x!=0 || lastPoint.y!=0) {
						boolean doit = false;
						setScrollValue = true;
						if (x!=0) {
							// displayBounds.x is the negated scroll position, so the target is
							// clamped to the scrollbar range. Example: x=-100, offset -50, max 120
							// gives newX -120, offset -20 and dx 20.
							int newX = displayBounds.x + x;
							int scrollX = -newX;
							if (scrollX < hScroll.getMinimum()) {
								newX = -hScroll.getMinimum();
								x = newX - displayBounds.x;
							}
							if (scrollX > hScroll.getMaximum()) {
								newX = -hScroll.getMaximum();
								x = newX - displayBounds.x;
							}
							if (displayBounds.x != newX) {
								dx = -x;
								doit = true;
							}
						}
						if (y!=0) {
							int newY = displayBounds.y + y;
							int scrollY = -newY;
							if (scrollY < vScroll.getMinimum()) {
								newY = -vScroll.getMinimum();
								y = newY - displayBounds.y;
							}
							if (scrollY > vScroll.getMaximum()) {
								newY = -vScroll.getMaximum();
								y = newY - displayBounds.y;
							}
							if (displayBounds.y != newY) {
								dy = -y;
								doit = true;
							}
						}
						// Only one scroll and one scrollbar sync are done, even when both axes
						// move.
						if (doit) {
							retVal = scrollImage(dx, dy);
							setScrollPositions();
						}
					}

					// The clamped offset is stored, not the requested one, so the reversal check
					// compares real moves.
					lastPoint.x = x;
					lastPoint.y = y;
				}
			}
		}
		catch(Exception ex) { jiLogManager.handleException(parentId, ex); }
		// The border is redrawn outside the paint lock, and only when the view actually scrolled.
		if(retVal) {
			drawImageBorder(getDrawZoneGraphics());
		}
		return retVal;
	}

	private final void hideAnnotationHighlight() {
		try {
			// The field is cleared even if the focus was already hidden, but an exception while
			// drawing leaves it set.
			if (focusShownAnnotation != null) {
				if (focusShownAnnotation.isFocusShown()) {
					drawAnnotation(getDrawZoneGraphics(), focusShownAnnotation, true, false, false, true, false, 0);
				}
				focusShownAnnotation = null;
			}
		}
		catch (Exception e) { jiLogManager.handleException(parentId, e); }
	}

	private final void showAnnotationHighlight(jiAnnotationItem annotation, int sizeType) {
		if (jiUtil.isAllowAnnotationFocusRect()) {
			try {
				// Only one focused annotation is tracked, so the previous one is hidden before
				// another is drawn.
				if (annotation != null && !annotation.isFocusShown()) {
					hideAnnotationHighlight();
					drawAnnotation(getDrawZoneGraphics(), annotation, true, false, false, true, true, sizeType);
					if (annotation.isFocusShown()) {
						focusShownAnnotation = annotation;
					}
					// The tooltip is preferred, then the label. The status bar is left unchanged
					// when both are empty.
					String statusText = annotation.getToolTip();
					if (jiUtil.isEmpty(statusText)) {
						statusText = annotation.getLabel();
					}
					if (!jiUtil.isEmpty(statusText)) {
						showStatus(statusText);
					}
				}
			}
			catch (Exception e) { jiLogManager.handleException(parentId, e); }
		}
	}

	private final void showSelectedAnnotations(boolean doRepaint) {
		showSelectedAnnotations(doRepaint, false);
	}

	private final void showSelectedAnnotations(boolean doRepaint, boolean allowClipped) {
		clearSelectedAnnotations(doRepaint);
		if (jiUtil.isAllowAnnotationFocusRect()) {
			try {
				jiAnnotations annotations = getAnnotations();
				if (annotations != null) {
					jiKeyEnumeration annotationKeys = annotations.getKeys();
					int page = getPage();
					while (annotationKeys.hasMoreElements()) {
						jiAnnotationItem anno = (jiAnnotationItem) annotations.getAnnotation(annotationKeys.nextElement());
						if (anno != null) {
							// Only selected annotations on the current page get a highlight.
							// getPageNumber is given the page being compared.
							if ((anno.getPageNumber(page) == page) && anno.isSelected()) {
								anno.setSelectionDrawn(true);
								showAnnotationHighlight(anno, 4 /*small*/);
							}
						}
					}
				}
			}
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}



	private final boolean deleteSelectedAnnotations() {
		boolean retval = false;
		if ((numSelectedAnnotations > 0) && allowEditAnnotate) {
			try {
				jiAnnotations annotations = getAnnotations();
				if (annotations != null) {
					boolean deletingAnnotations = true;
					Vector<String> labels = new Vector<String>();
					// The enumeration restarts after every delete because deleting changes the
					// collection being enumerated. The loop ends after a full pass deletes
					// nothing.
					while (deletingAnnotations) {
						deletingAnnotations = false;
						jiKeyEnumeration annotationKeys = annotations.getKeys();
						while (annotationKeys.hasMoreElements()) {
							jiAnnotationItem anno = (jiAnnotationItem) annotations.getAnnotation(annotationKeys.nextElement());
							if ((anno.isSelected()) && (anno.getPageNumber(getPage()) == getPage())
									&& jiAnnotationParser.isAnnotationDeletable(anno, userId, userAdmin, parent)
									&& anno.isCanDisplay(userId, userAdmin)) {
								labels.add(anno.getLabel());
								clearSelectedAnnotations(true);
								deleteAnnotation(anno, false, false);
								deletingAnnotations = true;
								retval = true;
								break;
							}
						}
					}
					// Event 67 fires even when nothing was deleted. The label list is attached
					// only when it is non-empty.
					jiJavaScriptEvent jsEvent = new jiJavaScriptEvent(this, 67, getPage(), "annotation[s] deleted", 0);
					if (labels.size() > 0) {
						// A copy is passed because labels is cleared right after firing.
						jsEvent.addParameter("annotationLabels", new Vector<String>(labels));
					}
					fireJSEvent(jsEvent);
					labels.clear();
				}
			}
			catch (Exception ex) {
				jiLogManager.handleException(parentId, ex);
			}
			// The page is saved even if an exception stopped the deletes part way.
			saveAnnotationsForPage(page);
		}
		return retval;
	}

	private final boolean bumpSelectedAnnotations(int bumpX, int bumpY, boolean perform) {
		boolean retval = false;
		if ((numSelectedAnnotations > 0) && (allowEditAnnotate ||
				jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_MOVE, parentId))) {
			try {
				jiAnnotations annotations = getAnnotations();
				if (annotations != null) {
					jiKeyEnumeration annotationKeys = annotations.getKeys();
					while (annotationKeys.hasMoreElements()) {
						jiAnnotationItem anno = (jiAnnotationItem) annotations.getAnnotation(annotationKeys.nextElement());
						if ((anno.isSelected()) && (anno.getPageNumber(getPage()) == getPage())
								&& jiAnnotationParser.isAnnotationEditable(anno, userId, userAdmin, parent)
								&& anno.isCanDisplay(userId, userAdmin)) {
							if (perform) {
								clearSelectedAnnotations(true);
							}
							jiPoint xy = anno.getXY();
							jiPolygon polygon = anno.getPolygon();
							// For polygons the bounding box origin is used as the reference point,
							// before and after the move.
							if (polygon != null) {
								Rectangle r = polygon.getBoundingBox();
								xy.x = r.x;
								xy.y = r.y;
							}
							
							// The display position before the move is kept so the cached screen
							// bounds can be shifted, not recomputed.
							Point p = getRotatedDisplayPoint((int) xy.x, (int) xy.y);
							moveAnnotation(anno, bumpX, bumpY, 0, 0, anno.isCanEdit(userId, userAdmin) && allowEditAnnotate);
							if (perform) {
								xy = anno.getXY();
								polygon = anno.getPolygon();
								if (polygon != null) {
									Rectangle r = polygon.getBoundingBox();
									xy.x = r.x;
									xy.y = r.y;
								}
								
								Point p2 = getRotatedDisplayPoint((int) xy.x, (int) xy.y);
								
								jiRectangle rect = anno.getItemScreenBounds();
								
								// The display delta is negated per flipped axis, so the cached
								// screen rectangle follows the annotation on a flipped image.
								int dx = p2.x - p.x;
								int dy = p2.y - p.y;
								if (isFullImageFlipHorizontal()) {
									dx = -dx;
								}
								if (isFullImageFlipVertical()) {
									dy = -dy;
								}
								rect.x += dx;
								rect.y += dy;
								anno.setItemScreenBounds(rect.x, rect.y, rect.width, rect.height);
							}
							retval = true;
						}
					}
				}
			}
			catch (Exception ex) {
				jiLogManager.handleException(parentId, ex);
			}
		}
		return retval;
	}

	/**
	 * The counter is only increased. Callers must zero numSelectedAnnotations first or the counts
	 * add up.
	 */
	private final void countSelectedAnnotations() {
		try {
			jiAnnotations annotations = getAnnotations();
			if (annotations != null) {
				jiKeyEnumeration annotationKeys = annotations.getKeys();
				while (annotationKeys.hasMoreElements()) {
					jiAnnotationItem anno = (jiAnnotationItem) annotations.getAnnotation(annotationKeys.nextElement());
					if (anno != null) {
						if (anno.isSelected()) {
							numSelectedAnnotations++;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private final void clearSelectedFind() {
		try {
			selectedFindId = -1;
			if (parent != null) {
				parent.clearNextFindResult();
			}
		}
		catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}
	
	private final void deselectAnnotations() {
		// This is ignored while a selected annotation is being dragged, so the drag keeps its
		// selection.
		if(draggingSelectedAnnotation == false) {
			clearSelectedAnnotations(true);
			clearSelectedFind();

			if (jiUtil.isAllowAnnotationFocusRect()) {
				try {
					jiAnnotations annotations = getAnnotations();
					if (annotations != null) {
						jiKeyEnumeration annotationKeys = annotations.getKeys();
						Vector<jiAnnotationItem> selected = new Vector<jiAnnotationItem>();
						while (annotationKeys.hasMoreElements()) {
							jiAnnotationItem anno = (jiAnnotationItem) annotations.getAnnotation(annotationKeys.nextElement());
							if (anno != null) {
								if (anno.isSelected()) {
									anno.setSelected(false);
									selected.addElement(anno);
								}
							}
						}
						// Events fire only after every selection is cleared, so listeners see a
						// fully deselected state.
						jiAnnotationItem.clearAllSelected();
						while (selected.size() > 0) {
							jiAnnotationItem anno = (jiAnnotationItem) selected.elementAt(0);
							fireJSEvent(new jiJavaScriptEvent(this, 29, getPage(), anno.getLabel(), 0));
							selected.removeElementAt(0);
						}
					}
				}
				catch (Exception ex) {
					jiLogManager.handleException(parentId, ex);
				}
			}
			// The counter is reset even when focus rectangles are not allowed.
			numSelectedAnnotations = 0;
		}
	}
	
	@Override
	public final String getSelectedAnnotations() {
		// Labels are joined with the configured delimiter. An empty string means nothing is
		// selected.
		String retval = "";
		try  {
			jiAnnotations annotations = getAnnotations();
			if (annotations != null) {
				jiKeyEnumeration annotationKeys = annotations.getKeys();
				while (annotationKeys.hasMoreElements()) {
					jiAnnotationItem anno = (jiAnnotationItem) annotations.getAnnotation(annotationKeys.nextElement());
					if (anno.isSelected()) {
						if (!jiUtil.isEmpty(retval)) {
							retval += jiDocumentConfig.getStr(parentId, jiDocumentConfig.DELIMITER);
						}
						retval += anno.getLabel();
					}
				}
			}
		}
		catch (Exception e) { jiLogManager.handleException(parentId, e); }
		return retval;
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		if(!enabled) return;

		mouseIsDragging = true;

		Point p = e.getPoint();

		// The last drag point is recorded before any early return.
		oldMouseDragPoint = p;

		if (!parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE) && isMagnifier()) {

			updateMagnifier(e.getPoint());
			return;
		}

		// alt or meta held
		boolean skipDragProcessing = (((e.getModifiers() & InputEvent.META_MASK)>0) || ((e.getModifiers() & InputEvent.ALT_MASK)>0));
		// With Alt or Meta held, a drag over an inactive annotation is ignored entirely.
		if (skipDragProcessing && jiUtil2.isAnnotateAllowed(parentId)) {
			jiAnnotationItem anno = mouseHoveredAnnotation(e.getPoint(), true, true);
			if (anno != null) {
				if (!getAnnotActive(anno)) {
					return;
				}
			}
		}

		if(	numSelectedAnnotations > 0	&&
			jiConfig.isSet(jiConfig.PRINTING_CANCEL_ON_CLOSE_BROWSER, parentId)) {

			jiAnnotationItem anno = null;

			// continue with the annotation being dragged, else take the one under the mouse
			if (draggingSelectedAnnotationItem != null)
				anno = draggingSelectedAnnotationItem;
			else
				anno = mouseHoveredAnnotation(e.getPoint(), true, true);
			
			boolean overAnnotation = false;
			
			// The drawable zone loses the scrollbar width on both axes only when both scrollbars
			// are visible.
			Rectangle drawZone = new Rectangle(visRect);
			if (vScroll.isVisible() && hScroll.isVisible()) {
				drawZone.width -= scrollbarWidth;
				drawZone.height -= scrollbarWidth;
			}

			if (drawZone.inside(p.x,p.y) && draggingSelectedAnnotation)
				overAnnotation = true;
			
			try {
				// if we have a selected annotation, and we're inside of visRect
				if (	((anno != null && drawZone.inside(p.x,p.y)) || overAnnotation) &&

						(jiAnnotationParser.isAnnotationEditable(anno, userId, userAdmin, parent) ||
								jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_MOVE, parentId))) {

					// The first drag event only arms the move. Later events bump by the change
					// since the previous event, measured in unrotated image coordinates.
					if(draggingSelectedAnnotation == false) {
						dragPoint = e.getPoint();
						draggingSelectedAnnotation = true;
						draggingSelectedAnnotationItem = anno;
					}
					else {
						//use for annotation edit move.
						Point pOrig = getUnrotatedImagePoint(p.x, p.y, displayBounds);
						Point pSaved = getUnrotatedImagePoint(dragPoint.x, dragPoint.y, displayBounds);

						int bumpX = pOrig.x - pSaved.x;
						int bumpY = pOrig.y - pSaved.y;
						// dragPoint is reset on each event so the bumps are incremental, not
						// cumulative from the press.
						dragPoint = e.getPoint();
						bumpSelectedAnnotations(bumpX, bumpY, true);
						showSelectedAnnotations(true, true);
					}
				}
			}
			catch (Exception ex) {
				jiLogManager.handleException(parentId, ex);
			}
		}

		try {
			getWaitTime();
			if (jiLogManager.monitorWaitLoops) {
				jiLogManager.logText(parentId, thumbnail + ":Waiting F1...");
			}
			jiUtil.lastMouseEvent = System.currentTimeMillis();

			processingMouse = true;

			hideMagOutline();
			
			if (drawingAnnotation && !isPrinting() && !isGenerating() && annotationInDraw != null) {

				if(!isAnnotationBusy()) {
					draggingAnnotation = true;

					// The release that ends an annotation draw must not be handled as a normal
					// click.
					skipMouseRelease = true;
					Point ctl = getUnrotatedImagePoint(p.x, p.y, displayBounds);
					// The copy is taken before the drag updates the item, so the old shape can be
					// erased behind it.
					jiAnnotationItem item2 = (jiAnnotationItem)
					annotationInDraw.getCopy(parent);
					if(annotationProcessor.drawAnnotationDrag(imageHeader, getFullImageFlip(), ctl.x, ctl.y, annotationInDraw, parent, this)) {

						ia.drawBehindAnnotation(getDrawZoneGraphics(), item2, null, 0);
						drawAnnotationInDrawSynch();
	
						updateRulerAngleTooltip(annotationInDraw);
					}
				}

			}
			else if (isAreaAction() && ( !isText() || !isTextLimited() ) ) {

				if (!skipDragProcessing) {

					draggingAnnotation = false;

					// The rectangle is normalised from the anchor to the mouse. Example: anchor
					// (50,40) and mouse (30,70) give x=30, y=40, w=20, h=30.
					int x=areaPoint.x, y=areaPoint.y, w=Math.abs(p.x-areaPoint.x), h=Math.abs(p.y-areaPoint.y);
					if(p.x < x) x = p.x;
					if(p.y < y) y = p.y;

					if(isAreaAction(1) && doClipTextLinesCopy && isTextSelectionLineModeAvailable()) {
						areaHighlight = displayBounds.intersection(new Rectangle(x, y, w, h));

						// Screen points become unscaled draw points, then original-resolution
						// image points. Example: scale 2, bounds x -100, anchor x 60 gives 80,
						// then 240 at a 300/100 resolution ratio.
						double scaleX = 1.0/getScaleFactor();
						int drawStartX = (int)((areaPoint.x+-displayBounds.x)*scaleX), drawStartY = (int)((areaPoint.y+-displayBounds.y)*scaleX);
						int drawEndX = (int)(Math.abs(p.x+-displayBounds.x)*scaleX), drawEndY = (int)(Math.abs(p.y+-displayBounds.y)*scaleX);

						int imageStartX = (int)(drawStartX*imageHeader.xOrigResolution/imageHeader.getXResolution()), imageStartY = (int)(drawStartY*imageHeader.yOrigResolution/imageHeader.getYResolution());
						int imageEndX = (int)(drawEndX*imageHeader.xOrigResolution/imageHeader.getXResolution()), imageEndY = (int)(drawEndY*imageHeader.yOrigResolution/imageHeader.getYResolution());
						

						synchronized(selectionAreas) {
							selectionAreas.clear();
							List<?> selectedRects = ((jiTextExtractableFilter)fileFilter).getTextRectanglesForSelection(imageHeader.validPage, imageStartX, imageStartY, imageEndX, imageEndY, false);
							Iterator<?> asIter = selectedRects.iterator();
							while(asIter.hasNext()) {
								TextRectangle tr = (TextRectangle) asIter.next();
								selectionAreas.add(tr.getRectangle());

								repaint();
							}
						}
					}
					else {
						showAreaHighlight(x, y, w, h, true);
					}
					
					// Show coordinates and width/height on status bar

					if (areaHighlight != null) {
						if (!highlightOK()) {
							showStatus("");
						}
						else if(isAreaAction(1)) {

							// This is true only when Shift and Ctrl are both held.
							boolean isShiftDown = (((e.getModifiers() & InputEvent.SHIFT_MASK)>0) && ((e.getModifiers() & InputEvent.CTRL_MASK)>0));

							if(!(doClipAreaCopy || doClipTextAreaCopy || isShiftDown) ||
								!parent.isClipLibraryOptions()) {

								showStatus(strRes(345)+"...");
							} else
								showStatus(strRes(536)+"...");
						}
						else if(isAreaAction(3)) {
							dragAreaRectAction(e);
						}
						else {
							Point ctl = e.getPoint();
							if (visRect != null) {
								Point ctlFull = getRotatedImagePoint(areaPoint.x, areaPoint.y, displayBounds);
								Point ctlRot = getRotatedImagePoint(ctl.x, ctl.y, displayBounds);
								// The status shows start and end in rotated image coordinates,
								// followed by the absolute extent.
								showStatus(strRes(346)+" ("+ctlFull.x+", "+ctlFull.y+") -> ("+ctlRot.x+", "+ctlRot.y+") = ("+
											Math.abs(ctlRot.x-ctlFull.x)+", "+Math.abs(ctlRot.y-ctlFull.y)+")...");
							}
						}
					}
				}
			}
			else if (dragging && draggingEnabled) {

				draggingAnnotation = false;

				// move the main image
				moveImage(p.x-dragPoint.x, p.y-dragPoint.y, false);
				dragPoint = e.getPoint();
			}
		}
		finally {
			// The flag is cleared even when drag handling throws.
			processingMouse = false;
		}
	}

	private final void updateRulerAngleTooltip(jiAnnotationItem ji) {
		try {
			if (ji != null) {
				// An item can be both an angle and a ruler, so both tooltips are refreshed from
				// its current value.
				if (ji.isAngle()) {
					ji.setAngleToolTip(ji.getAngleValue());
				}
				if (ji.isRuler()) {
					ji.setRulerToolTip(ji.getRulerValue());
				}
			}
		}
		catch (Exception ex) { jiLogManager.handleException(parentId, ex); }
	}

}
