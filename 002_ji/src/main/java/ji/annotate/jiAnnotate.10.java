package ji.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiDimension;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocumentConfig;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiAnnotate {

	// VARIABLES: 
	private final boolean userAdmin;
	private final String userId;
	private jiRectangle visRect; 
	private boolean selectedResize = false;
	private jiDimension totalArea; 
	/**
	 * Static, so a change affects every instance. The per-call sizes derived from it are stored in
	 * instance fields on each draw.
	 */
	private static int activePointSize = 10; 
	private final jiImageHandler myParent;
	private static int dashLength = 3;
	private static int dashSpace = 2;
	private int oldX = -1;
	private int oldY = -1;

	// CONTROL:
	// This flag allows temporary suspension of drawing along graphics lines.
	private final AtomicBoolean allowGraphics = new AtomicBoolean(true);

	private int pointDiff;
	private int pointSize2;
	private int pointDiff2;
	private int lastFocusStyle;
	private int sizingRectWidth;
	private final String parentId;
	private boolean toolActivated;
	private final AtomicBoolean drawingBoundingPoints = new AtomicBoolean();
	
	 
	protected final jiRectangle drawBoundingPointsAction(jiGraphicsObject g, jiAnnotationItem item, jiPolygon poly1, Component parent, jiAnnotationParseHelper parseHelper,
			int totalAreaWidth, jiPolygon origPoly, boolean selResize, jiStatusListener statusListener, boolean dataModeOff, boolean fadingPending){
		
		boolean graphicsDrawFlag = g.isGraphicsDraw();

		Rectangle oldClip = null;
		jiRectangle resizeRect = null;
		
		if  (g.isImage()){
			return null; 
		}

		boolean transparencyFlag = g.hasTransparency();
		Color fadeToBlackColor = null;

		// Only flags that were actually set are put back in the finally. Transparency is restored
		// only if it was on before this call.
		if (graphicsDrawFlag){
			// When drawing graphics, strip the fadeToBlack and transparency flags;
			// both are restored at the end.
			fadeToBlackColor = g.getFadeToBlackColor();
			if (fadeToBlackColor != null){
				g.clearFadeToBlack();
			}
			g.setTransparency(false);
		}

		try { 
			if (poly1 != null && totalArea != null){
				// Reentrancy guard: a call that arrives while another is drawing skips all the
				// bounds work and returns null. The fade and transparency settings are still
				// restored by the outer finally.
				if (drawingBoundingPoints.compareAndSet(false, true)){
					try {

						boolean actd; 

						if (item.isAllowBoundingPoints()){ 						
							actd = true;
						}
						else {
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
								jiLogManager.logText(parentId, "ann actd=false");
							}
							actd = false; 
						}

						item.setBoundingPoly1(poly1);
						item.setBoundingPoly2(origPoly);

						// Clip to the visible rectangle, or to the item's own clip if none is set
						if (dataModeOff){
							if (visRect != null  ){
								// Each save is guarded so that oldClip keeps the first clip seen
								// in this call.
								if (oldClip == null) 
									oldClip = g.getClipBounds();
								g.setClip(visRect.getRect());
							}
						} else {
							Rectangle r = item.getClip(visRect);
							// The item clip applies only when no clip is set yet, so it never
							// narrows an existing clip.
							if (r != null && g.getClipBounds() == null){ 
								if (oldClip == null){
									oldClip = g.getClipBounds();
								}
								g.setClip(r);
							}
						}


						if (actd && g.getClipBounds() != null){
							// Define big clip for drawing bounding rect
							if (oldClip == null) 
								oldClip = g.getClipBounds();
							g.setClip((int) visRect.x, (int) visRect.y, (int) visRect.width, (int) visRect.height);
						}

						final int numPoly1Points = poly1.getNumPoints();

						// Minima start at the total area size and maxima at 0, so any point inside
						// the area tightens them.
						int minx = (int) totalArea.width;
						int miny = (int) totalArea.height;
						int maxx = 0;
						int maxy = 0;

						if (actd){
							item.setBoundingPointsShowing(actd);
						}

						// Without anchor points, bounds come from the raw vertices and selection
						// areas are cleared. With anchor points, bounds are reset here and rebuilt
						// below from each padded point square.
						if(getDisplayAnchorPoints(item, userId, userAdmin, parseHelper) == false ){

							// Bounds from the polygon points alone
							for (int idx = 0; idx < numPoly1Points; idx++){

								jiPoint aPoint = poly1.getPoint(idx);
								minx = Math.min(minx, (int) aPoint.x);
								miny = Math.min(miny, (int) aPoint.y);
								maxx = Math.max(maxx, (int) aPoint.x);
								maxy = Math.max(maxy, (int) aPoint.y);

							}

							item.clearSelectionMappings();
							item.resetSelectionAreas();

						} else {
							minx = (int) totalArea.width;
							miny = (int) totalArea.height;
							maxx = 0;
							maxy = 0;
						}

						final int numPoints = poly1.getNumPoints();
						// Worked sizes with the default activePointSize 10: pointSize 12,
						// pointDiff 6, pointSize2 10, pointDiff2 5. Squares drawn are 10 wide, and
						// hit areas are 12 wide around each point.
						int pointSize = activePointSize;
						pointSize += 2;
						pointDiff = pointSize / 2;
						pointSize2 = pointSize - 2;
						pointDiff2 = pointSize2 / 2;
						final int selectedArea = item.getSelectedArea();
						if (selectedArea < 0){
							selectedResize = false;
						}

						// Selection areas are re-added below in polygon order, the same index that
						// selectedArea is compared with.
						item.resetSelectionAreas();
						if (graphicsDrawFlag){
							g.setColor(Color.yellow);
						}

						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
							jiLogManager.logText(parentId, "ann anch 1");
						}

						if (getDisplayAnchorPoints(item, userId, userAdmin, parseHelper) == true ){

							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
								jiLogManager.logText(parentId, "ann anch 2");
							}

							if (graphicsDrawFlag){

								// Draw anchor points
								for (int idx = 0; idx < numPoints; idx++){

									final jiPoint onePoint = poly1.getPoint(idx);

									// A dragged point uses the item colour, or red when that
									// colour is null or yellow, so it stands out from the yellow
									// fill.
									if (selectedArea == idx && myParent.isMouseDown()){
										// Highlight the point being dragged
										Color c = item.getColor();

										if (c != null){
											if (c.equals(Color.yellow)){
												c = Color.red;
											}
										} else {
											c = Color.red;
										}
										g.setColor(c);

									} else {
										g.setColor(Color.yellow);
									}

									// Fill in small square
									if (actd){
										g.fillRect((int) (onePoint.x - pointDiff2), (int) (onePoint.y - pointDiff2), pointSize2, pointSize2);
									}

									g.setColor(Color.black);

									// Short horizontal mark in the middle
									if (actd){
										g.drawLine((int) (onePoint.x - 1), (int) (onePoint.y), (int) (onePoint.x + 1), (int) (onePoint.y));
									}
								}
							}
						}

						if (graphicsDrawFlag){
							g.setColor(Color.black);
						}

						int offset = 1;
						boolean includeBounds = true;

						if(getDisplayAnchorPoints(item, userId, userAdmin, parseHelper) == true ){

							// Outline the anchor points and record their selection areas
							for (int idx = 0; idx < numPoints; idx++){

								final jiPoint onePoint = poly1.getPoint(idx);

								if (graphicsDrawFlag){
									if (actd){
										// With offset 1 this draws one outline. A larger offset
										// draws nested squares, each inset by one pixel.
										for (int i = 0; i < offset; i ++){

											g.drawRect((int) (onePoint.x - pointDiff2 + i), (int) (onePoint.y - pointDiff2 + i),
													pointSize2 - (2 * i), 
													pointSize2 - (2 * i));
										}
									}
								}

								// store surrounding rectangle for onePoint
								item.addSelectionPoint(onePoint.x - pointDiff, onePoint.y - pointDiff, pointSize, pointSize);

								minx = Math.min(minx, (int) (onePoint.x  - pointDiff));
								miny = Math.min(miny, (int) (onePoint.y - pointDiff));
								maxx = Math.max(maxx, (int) (onePoint.x + pointDiff));
								maxy = Math.max(maxy, (int) (onePoint.y + pointDiff));

							}
						}

						// Include the item's maximum bounds
						jiRectangle r2 = item.getMaxBounds(); 

						if (r2 != null){
							minx = Math.min(minx, (int) r2.x);
							miny = Math.min(miny, (int) r2.y);
							maxx = Math.max(maxx, (int) r2.x);
							maxy = Math.max(maxy, (int) r2.y);
						}

						// Types 7, 8 and 9 do not merge the bounding box here. A box with zero
						// width or height suppresses the dashed rectangle entirely.
						if (item.getType() != 9 && item.getType() != 8 && item.getType() != 7){
							jiRectangle bigRect = item.getBoundingBox();

							if (bigRect != null){
								if (bigRect.width == 0 || bigRect.height == 0){
									includeBounds = false;
								} else {
									minx = Math.min(minx, (int) bigRect.x);
									miny = Math.min(miny, (int) bigRect.y);
									maxx = Math.max(maxx, (int) (bigRect.x + bigRect.width));
									maxy = Math.max(maxy, (int) (bigRect.y + bigRect.height));
								}
							}
						}

						final boolean resizePointShow = getDisplayResizePoint(item, userId, userAdmin, parseHelper); 

						// Draw resize rectangle
						if (selResize && resizePointShow){ 

							// Draw the rect just beyond maxx, maxy
							resizeRect = new jiRectangle(maxx + 1, maxy + 1, pointDiff2 * 2, pointDiff2 * 2);
							sizingRectWidth = pointDiff2 * 2;

							if (graphicsDrawFlag){

								if (selectedResize){
									g.setColor(Color.white);
								} else {
									g.setColor(Color.pink);
								}

								// Fill in small square
								if (actd){
									g.fillRect((int) resizeRect.x, (int) resizeRect.y, (int) resizeRect.width, (int) resizeRect.height);
								}

								g.setColor(Color.black);

								if (actd){
									// Draw the rectangle for the resize box
									g.drawRect((int) resizeRect.x, (int) resizeRect.y, (int) resizeRect.width, (int) resizeRect.height);

									int arrlen = 2; // arrow length

									// Arrow horizontal
									g.drawLine(maxx + 1 + pointDiff2 - arrlen, maxy + 1 + pointDiff2, maxx + 1 + pointDiff2 + arrlen, maxy + 1 + pointDiff2);
									// Arrow vertical
									g.drawLine(maxx + 1 + pointDiff2, maxy + 1 + pointDiff2 - arrlen, maxx + 1 + pointDiff2, maxy + 1 + pointDiff2 + arrlen);
								}
							}
						}

						// Receives selResize even when the resize point is hidden.
						item.setSizingRect(selResize); 

						r2 = new jiRectangle(minx, miny, (maxx - minx), (maxy - miny));  

						// Makes the extents inclusive: minx 10 and maxx 20 give width 11.
						r2.width++;
						r2.height++;

						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
							jiLogManager.logText(parentId, "ann dr 1");	
						}


						if (includeBounds){

							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
								jiLogManager.logText(parentId, "ann dr 2");	
							}

							if (item.getType() == 7){
								if (item.isAllowTextRubberband()){

									if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
										jiLogManager.logText(parentId, "ann dr 3");	
									}


									if (actd){
										if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
											jiLogManager.logText(parentId, "ann dr 4");	
										}

										drawDashedRect(g, r2, Color.gray, parent, dashSpace);
									}
								}
							} else {
								if (actd){
									drawDashedRect(g, r2, Color.gray, parent, dashSpace);
								}
							}

						}

						// Grow the rectangle to cover the anchor points and the original polygon
						r2.x = r2.x - (pointDiff);
						r2.y = r2.y - (pointDiff);
						r2.width = (r2.width + 1 + 3*pointDiff);
						r2.height = (r2.height + 1 + 3*pointDiff);

						if (origPoly != null){
							Rectangle oldBBox = origPoly.getBounds();

							// Only the left and top edges move out to the old polygon. Width and
							// height are raised to at least the old size.
							if (oldBBox.x < r2.x){
								r2.width = (r2.width + (r2.x - oldBBox.x));
								r2.x = oldBBox.x;
							}

							if (oldBBox.y < r2.y){
								r2.height = (r2.height + (r2.y - oldBBox.y));
								r2.y = oldBBox.y;
							}

							r2.width = Math.max(r2.width, oldBBox.width);
							r2.height = Math.max(r2.height, oldBBox.height);
						}

						// One more pixel of margin on every side.
						r2.x -= 1 ;
						r2.y -= 1;
						r2.width += 2;
						r2.height += 2; 

						jiRectangle bbox = item.getBoundingBox();
						if (bbox != null && (bbox.width > 0L) && (bbox.height > 0L)){
							// Merge with the item's bounding box
							jiPolygon p1 = new jiPolygon();
							// The union is taken as the bounds of the four corners of both
							// rectangles.
							p1.addPoint((int) bbox.x, (int) bbox.y); 
							p1.addPoint((int) (bbox.x + bbox.width), (int) (bbox.y + bbox.height)); 

							p1.addPoint((int) r2.x, (int) r2.y);
							p1.addPoint((int) (r2.x + r2.width), (int) (r2.y + r2.height)); 

							r2 = new jiRectangle(p1.getBounds());
						}	

						item.setActiveBoundingBox(r2); 

					} catch (Exception e){
						jiLogManager.handleException(parentId, e);
					} finally {
						// Cleared even when drawing throws. The exception is only logged, so the
						// caller gets whatever resizeRect held at that point, possibly null.
						drawingBoundingPoints.set(false);
					}
				}

				// The saved clip is restored only when one was recorded and bounding points were
				// drawn.
				if (oldClip != null){
					try { 
						g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
					}
					catch (Exception e){
						jiLogManager.handleException(parentId, e);
					}
				}
			}
		}
		finally {
			if (fadeToBlackColor != null){
				g.setFadeToBlack(fadeToBlackColor);
			}
			if (transparencyFlag){
				g.setTransparency(transparencyFlag);
			}
		}
		return resizeRect;
	}

	private final void drawBoundingRectAction(jiGraphicsObject g, jiAnnotationItem item, Component parent,
			boolean gotFocus, jiStatusListener statusListener, int focusStyle){
		// Control the drawing of the border/box when text gains focus
		if (g.isImage()){
			return;
		}

		// Style bit 4 is drawn on every call and ignores the focus-shown state. Bits 1 and 2 are
		// drawn only when focus changes.
		if ( (focusStyle & 4) > 0){
			drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle, 4);
		} else {

			if (gotFocus){

				if (!item.isFocusShown()){
					lastFocusStyle = focusStyle;

					// Runs before setFocusShown(true), so style 1 sees "not shown" and draws. On
					// focus loss it sees "shown" and repaints instead.
					drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle);
					
					item.setFocusShown(true);
				}
			} else {

				if (item.isFocusShown()){
					// Removal uses the style saved on gain, so the same pieces drawn earlier are
					// erased.
					drawFocusRect(g, item, parent, gotFocus, statusListener, lastFocusStyle);
					item.setFocusShown(false);
				}
			}
		}
	}

	private final void drawFocusRect(jiGraphicsObject g, jiAnnotationItem item, Component parent, boolean gotFocus, jiStatusListener statusListener, int focusStyle){
		drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle, 1);
		drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle, 2);
	}

	private final void drawFocusRect(jiGraphicsObject g, jiAnnotationItem item, Component parent, boolean gotFocus, jiStatusListener statusListener, int focusStyle, int specFocusStyle){
		
		if (item.isNowVisible()  == false){
			return;
		}

		if (item.isAllowBoundingPoints() != true){
			return;
		}

		jiGraphicsObject g2 = g.create();
		Graphics g2d = g2.getGraphics();

		Color c = Color.white;

		jiRectangle localRect = item.getItemScreenBounds();

		// Masks to a single style bit. When that bit is absent the value is 0 and nothing is
		// drawn.
		switch (focusStyle & specFocusStyle){

		case 1: {
			// Gray dashed rectangle around the item, or repaint the area to remove it
			int gap = 1;
			int width = 1;
			localRect = new jiRectangle(localRect.getRect());
			localRect.x = (localRect.x - gap - width);
			localRect.y = (localRect.y - gap - width);
			localRect.width += (2 * (gap + width));
			localRect.height += (2 * (gap + width));

			g2.clearFadeToBlack(); 
			g2.setColor(Color.gray);

			if (item.isFocusShown() == false){

				drawDashedRect(g2, localRect, Color.gray, parent, dashSpace);

			} else {

				// Paint back the pieces inside the localRect:
				Rectangle origClip = g2.getClipBounds();	
				g2.setClip(localRect.getRect());	

				// Erasing repaints the draw zone inside the widened rectangle, with the clip
				// limiting the repaint to that area.
				myParent.getDrawZone().paint(g2d); 

				g2.setClip(origClip);
				item.setSelectionDrawn(false);

			}
			break;
		}

		case 2: {
			g2.setFadeToBlack(Color.black); 

			// Corner brackets around the item; small items get a larger outset.
			int length = 12;
			int width = 4;
			
			int outsetDistance = 5; // movement from edges of text rect to nearest corner.  
			// With length 12 and width 4 this is 36. A 20-pixel-wide item gives (36-20)/4 = 4, so
			// the outset stays 5; a 0-wide item gives 9.
			int rBuff1 = 2 * width + 2 * length + 4;

			if (localRect.width < rBuff1){
				outsetDistance = (int) Math.max(outsetDistance, (rBuff1 - localRect.width) / 4);
			}

			if (localRect.height < rBuff1){
				outsetDistance = (int) Math.max(outsetDistance, (rBuff1 - localRect.height) / 4);
			}

			Rectangle r2 = new Rectangle(localRect.getRect());

			r2.x = r2.x - outsetDistance - width;
			r2.y = r2.y - outsetDistance - width;

			r2.width =  1 + r2.width + 2 * (outsetDistance + width);
			r2.height = 1 + r2.height + 2 * (outsetDistance + width); 

			g2d.setColor(c);

			// Top left horizontal
			g2d.fillRect(r2.x , r2.y , length, width); 

			// Bottom left horizontal
			g2d.fillRect(r2.x , r2.y + r2.height - width, length, width);

			// Top right horizontal
			g2d.fillRect(r2.x + r2.width - length , r2.y, length, width);

			// Bottom right horizontal
			g2d.fillRect(r2.x + r2.width - length , r2.y + r2.height - width, length, width);

			// Left top vertical
			g2d.fillRect(r2.x, r2.y + width, width, length - width); 

			// Right top vertical
			g2d.fillRect(r2.x + r2.width - width , r2.y + width, width, length - width);

			// Left bottom vertical
			g2d.fillRect(r2.x, r2.y + r2.height - length, width, length - width); 

			// Right bottom vertical
			g2d.fillRect(r2.x + r2.width - width, r2.y + r2.height - length, width, length - width);

			g2.clearFadeToBlack();
			break;
		}

		case 4: {
			// Blue rectangle around the item, or repaint the area to remove it
			int gap = 1;
			int width = 4;
			localRect = new jiRectangle(localRect.getRect());
			localRect.x = (localRect.x - width - gap);
			localRect.y = (localRect.y - width - gap);
			localRect.width += (2 * (width + gap));
			localRect.height += (2 * (width + gap));

			g2.clearFadeToBlack();
			g2.setColor(Color.blue);

			// Drawn solid, because dashSpace is 0. When the selection is not drawn, the area is
			// repainted instead.
			if (item.isSelectionDrawn()){

				drawDashedRect(g2, localRect, Color.blue, parent, 0);

			} else {

				Rectangle origClip = g2.getClipBounds();	
				g2.setClip(localRect.getRect());	

				myParent.getDrawZone().paint(g2d);

				g2.setClip(origClip);
				item.setSelectionDrawn(false);
			}
			break;
		}

		default:
			break;
		}
	}

	private boolean isRTL() {
		if (myParent != null && myParent.getParentDocument() != null)
			return myParent.getParentDocument().isSet(jiDocumentConfig.RTL_GUI);
		else
			return false; 
	}
	
	/**
	 * A null item never allows font selection. Any one of the three conditions allows it.
	 */
	private boolean isAllowFontSelection(jiAnnotationItem currentItem) {
		if (currentItem == null)
			return false; 
		
		if (currentItem.isNewFont())
			return true; 
	
		if (currentItem.isViewoneBitmap()){
			return true;
		}
	
		if (myParent != null && myParent.getParentDocument() != null && myParent.getParentDocument().isSet(jiDocumentConfig.ALLOW_MIGRATE_FONT)){
			return true;
		}
		return false; 
	}
	
	public final void endSelectedAnnotation()
	{
		toolActivated = false;
		selectedResize = false;
		// -1 marks that no previous mouse position is recorded.
		oldX = -1;
		oldY = -1;
	}

	// Draws a dashed line; a dashSpace of 0 or less draws a solid line.
	private void drawDashedLine (jiGraphicsObject g, long x1, long y1, long x2, long y2, Color c, Component parent, int dashSpace){

		if (allowGraphics.get())
			g.setColor(c);

		if (dashSpace > 0){

			// The dash period is dashLength+dashSpace, 5 by default. A 20-pixel horizontal span
			// gives count 4, xinc 5 and xline 3.
			int count = Math.max(( int) ((x2 - x1) / (dashLength + dashSpace)), (int) ((y2 - y1) / (dashLength + dashSpace)));

			// Get co-ordinates for lines
			final double xinc = ((double) x2 - x1) / count;
			// Negative increments clamp to 0, so the axis with no span stays fixed.
			final double xline = Math.max(xinc - dashSpace, 0);
			final double yinc = ((double) y2 - y1) / count;
			final double yline = Math.max(yinc - dashSpace, 0);

			double currentX = x1;
			double currentY = y1;
			double nextX = currentX;
			double nextY = currentY;

			for (int i = 0; i < count; i++){

				nextX = currentX + xline;
				nextY = currentY + yline;

				if (allowGraphics.get())
					g.drawLine((int) currentX, (int) currentY, (int) nextX, (int) nextY);

				currentX += xinc;    
				currentY += yinc;
			}

			// Adds a final dash reaching the end point, since the loop's last dash can stop short
			// of it.
			if (!g.isImage() && allowGraphics.get()){
				g.drawLine( (int) (x2 - xline), (int) y1, (int) x2, (int) y1);
				g.drawLine( (int) x2, (int) (y2 - yline), (int) x2, (int) y2);
			}
		}
		else
			g.drawLine( (int) x1, (int) y1, (int) x2, (int) y2);
	}

	private void drawDashedRect(jiGraphicsObject g, jiRectangle r, Color c, Component parent, int dashSpace){
		if (c == null)
			c = Color.gray;

		if (dashSpace > 0){
			drawDashedLine(g, r.x, r.y, r.x + r.width, r.y, c, parent, dashSpace);
			drawDashedLine(g, r.x + r.width, r.y, r.x + r.width, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y + r.height, r.x + r.width, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y, r.x, r.y + r.height, c, parent, dashSpace);
		} else{
			drawDashedLine(g, r.x, r.y, r.x + r.width, r.y, c, parent, dashSpace);
			drawDashedLine(g, r.x + r.width, r.y + 1, r.x + r.width, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y + r.height, r.x + r.width - 1, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y + 1, r.x, r.y + r.height, c, parent, dashSpace);

		}
	}

	/**
	 * Listener failures are logged and not passed on to the caller.
	 */
	public void fireAnnotationUpdated(jiAnnotationItem dynamicDetectItem) {
		try {
			myParent.fireAnnotationUpdated(dynamicDetectItem);
		} catch (Exception e){
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Bit 1 of originMask mirrors against the image width: width 100 and value 30 give 70.
	 */
	private final int adjustedX(jiImageHeader header, int y, int originMask) {
		if ((originMask & 1) > 0){
			return header.getWidth() - y;
		} else {
			return y;
		}
	}


	/**
	 * Bit 2 of originMask mirrors against the image height in the same way.
	 */
	private final int adjustedY(jiImageHeader header, int x, int originMask) {
		if ((originMask & 2) > 0){
			return header.getHeight() - x;
		} else { 
			return x; 
		}
	}
}
