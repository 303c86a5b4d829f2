package ji.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHeader;
import ji.util.CommonUtil;
import ji.v1event.jiStatusListener;

/**
 * Draws annotation items on a graphics object and tracks the state shared between drawing calls,
 * such as rotation, visible area and the line transparency flag.
 */
public class jiAnnotate
{

    /**
     * Set by each low-level oval draw and read afterwards by its caller to clear the fade, so it
     * holds the value from the most recent draw.
     */
    public boolean lineIsTransparent = false;

    private jiRectangle burnTileArea;

    private boolean printOrCopyVisible;
    private boolean thumbnail;

    private int noteBorderWidth = 4;
    private int fadePercent;
    private int rotation;
    private jiRectangle visRect;
    private jiRectangle subVisRect;
    private boolean invert;
    private boolean printing;

    private boolean useOldScale;

    /**
     * Check whether any portion of the specified shape is visible.
     */
    private final boolean isShapeVisible(jiRectangle shapeVisBounds, jiAnnotationItem item, jiGraphicsObject go, jiImageHeader imageHeader)
    {
    	boolean visible;
    	try {

	    	if (!isDisplayAnnotations(item)) {
	    		return false;
	    	}

	    	if (printOrCopyVisible) {
	    		return true;
	    	}

	    	if (printing) {
	    		return true;
	    	}
	    	// Only held true while the screen bounds are computed; the finally block resets it on
	    	// every exit path, including the early returns above.
	    	useOldScale = true;
	        jiRectangle lineBounds = getItemScreenBounds(item, false, false, imageHeader);

	        if (lineBounds != null)
	        {
	        	// widen the bounds by the line width or the note border
	        	int expand = 0;
	        	// Draw type 5 widens by 20 plus twice the line width, e.g. line width 3 gives 26
	        	// pixels on each side.
	        	if (item.getDrawType() == 5) {
	        		expand = 20 + 2 * item.getLineWidth();
	        	}
	        	// Type 8 replaces any earlier value with the note border allowance: with the
	        	// default border of 4 this is 9 pixels.
	        	if (item.getType() == 8) {
	        		expand = noteBorderWidth * 2 + 1;
	        	}

	        	lineBounds.x -= expand;
	        	lineBounds.y -= expand;
	        	lineBounds.width += 2 * expand;
	        	lineBounds.height += 2 * expand;

	        	if (!go.isImage()) {
	        		Rectangle clip = go.getClipBounds();
	        		if (clip != null) {
	        			// A clip with zero width and zero height is ignored rather than treated as
	        			// an empty visible area.
	        			if (clip.width > 0 || clip.height > 0) {
	        				lineBounds = lineBounds.intersection(new jiRectangle(clip));
	        			}
	        		}
	        	}

	            // check if any portion of the bound box is visible.

	            jiRectangle tempRect;

	        	if (burnTileArea != null) {
	        		// Burn tiles use their own origin, so only the tile size matters here.
	        		tempRect = new jiRectangle(0L, 0L, burnTileArea.width, burnTileArea.height);
	        		tempRect = tempRect.intersection(lineBounds);
	        	}
	        	else if (subVisRect != null) {
		            tempRect = subVisRect;
		            tempRect =  tempRect.intersection(lineBounds);
	        	}
	        	else {
		            tempRect = visRect;
		            tempRect =  tempRect.intersection(lineBounds);
	        	}

	            visible = (tempRect.width > 0) && (tempRect.height > 0);
	        }
	        else {
	        	// Items whose screen bounds cannot be found are treated as visible so they are
	        	// still drawn.
	        	visible = true;
	        }
    	} finally {
    		useOldScale = false;
    	}
    	return visible;
    }

    /**
     * Builds a full ellipse when both angles are equal, otherwise an arc, and returns a diamond
     * through the midpoints of its bounding box.
     */
    private final jiPolygon drawOval(jiGraphicsObject drawGr, int xPrm, int yPrm, int widthPrm, int heightPrm, int size, jiAnnotationItem item, jiAnnotationParseHelper helper, jiStatusListener listener, double angle1Arg, double angle2Arg, boolean dimArg) throws Exception {
    	boolean isGraphicsDraw = drawGr.isGraphicsDraw();
    	jiPolygon polygon = new jiPolygon();
    	int x = xPrm;
    	int y = yPrm;
    	int width = widthPrm;
    	int height = heightPrm;
        int n;
    	boolean dim = dimArg;
    	boolean isFilled = (dimArg || item.isTransparent());
        Color color = translateColor(item, dim, helper, fadePercent, invert);
        Color fillColor = translateFillColor(item, dim, helper, fadePercent, invert);

        // Transparent lines only apply on the server.
        lineIsTransparent = item.isLineTransparent() && CommonUtil.isServer();

        if (lineIsTransparent) {
        	// A filled, non-transparent item is drawn with a solid line and no dimming.
        	if (item.isFilled() &&
        		!item.isTransparent()) {
        		lineIsTransparent = false;
        		dim = false;
        		isFilled = false;
        	}
        }

        // Shifting the origin by size/2 here is undone by adding half to each point below, so the
        // centre stays put while both radii grow by size/2; e.g. size 6 adds 3.
        if (size > 1) {
            x -= size / 2;
            y -= size / 2;
            width += size / 2;
            height += size / 2;
        }

        int radius = Math.max(width, height);
        // About one point per 3 pixels of circumference, kept between 2 and 360; radius 30 gives
        // 62 points, radius 200 is capped at 360.
        n = Math.max((int)(2 * Math.PI * radius / 3), 2);
        n = Math.min(n, 360);

        // do not use Oval because we need control over the end points of the shape.
        jiPolygon oval = new jiPolygon();
        int half = size / 2;

        jiPolygon shape = new jiPolygon();
        if (angle1Arg == angle2Arg) {
	        for(int i=0;i<n;i++){
	            double ang = i*2*Math.PI/n;
	            int sy = y+half+(int)(height*Math.sin(ang));
	            int sx = x+half+(int)(width*Math.cos(ang));
	            oval.addPoint(sx, sy);
	            shape.addPoint(sx, sy);
	        }
        } else {
        	double angle1;
        	double angle2;
        	// Angle 2 is wrapped down by a full turn so the sweep angle1 - angle2 is always
        	// positive.
        	if (angle2Arg > angle1Arg) {
        		angle1 = angle1Arg;
        		angle2 = (angle2Arg-2 * Math.PI);  // Counter Clockwise - subtract to angle 1
        	} else {
        		angle1 = angle1Arg;
        		angle2 = angle2Arg;  // Counter Clockwise - subtract to angle 1
        	}
        	double divisor = 2 * Math.PI;
            // One point per degree of sweep; e.g. angle1 = pi/2 and angle2 = pi wraps to -pi, a
            // sweep of 3pi/2, giving 270 points.
            n = (int)(360 * (angle1 - angle2 ) / divisor);

    		int oldSX = -100;
    		int oldSY = -100;
            for(int i=0;i<n;i++){
            	double phi = i * (angle1 - angle2) / n;
    			phi = angle1 - phi;
				phi = -Math.PI + phi;

	            int sy = y+half+(int)(height*Math.sin(phi));
	            int sx = x+half+(int)(width*Math.cos(phi));
            	// Consecutive points that round to the same pixel are dropped.
            	if (sx == oldSX && sy == oldSY) {
            		// squash
            		continue;
            	}
	            // Points on or left of or above the zero axis are left out of the arc.
	            if (sx > 0 && sy > 0) {
		            oval.addPoint(sx, sy);
	            }
	            oldSX = sx;
	            oldSY = sy;

            }
        }

        if (isGraphicsDraw) {
	        if (lineIsTransparent) {
	        	setAnnotationTransparentColor(drawGr, helper, color, null);
	        }
	        drawGr.setColor(color);
        }

	    // For thick full ovals the outer loop and the inner loop at radius minus size form one
	    // polygon whose fill paints the border ring.
	    if (size > 2 && angle1Arg == angle2Arg) {
    		if (item.isFilled() && !dim) {
    			// OK - first fill the interior and then override with a border
    			jiPolygon ovalInner = new jiPolygon();
		        // The inner fill reaches halfway into the border so the ring drawn afterwards
		        // covers its edge.
		        int innerHeight = height - (size/2);
		        int innerWidth = width - (size/2);
		        for(int i=0;i<n;i++){
		            double ang = i*2*Math.PI/n;
		            int sy = y+half+(int)(innerHeight*Math.sin(ang));
		            int sx = x+half+(int)(innerWidth*Math.cos(ang));
		            ovalInner.addPoint(sx, sy);
		            shape.addPoint(sx, sy);
		        }
	    		if (isGraphicsDraw) {
			        if (isFilled) {
			        	setAnnotationTransparentColor(drawGr, helper, fillColor, null);
			        }
			        else {
			        	drawGr.setColor(fillColor);
			        }
			        drawGr.fillPolygon(ovalInner);
			        drawGr.clearFadeToBlack();
			        if (lineIsTransparent) {
			        	setAnnotationTransparentColor(drawGr, helper, color, null);
			        }
			        drawGr.setColor(color);
	    		}
    		}
    		// inner edge of the border ring, appended after the outer edge
	        int ringHeight = height - size;
	        int ringWidth = width - size;
	        for(int i=0;i<n;i++){
	            double ang = i*2*Math.PI/n;
	            int sy = y+half+(int)(ringHeight*Math.sin(ang));
	            int sx = x+half+(int)(ringWidth*Math.cos(ang));
	            oval.addPoint(sx, sy);
	        }
    		if (dim && isFilled) {
    			if (isGraphicsDraw) {
    				if (item.isFilled()) {
    					setAnnotationTransparentColor(drawGr, helper, fillColor, null);
    					drawGr.fillPolygon(shape);
    					drawGr.clearFadeToBlack();
    					drawGr.setColor(color);
    				}
    				drawGr.drawPolygon(shape);
    			}
    		} else {
	    		if (isGraphicsDraw) {
	        		drawGr.fillPolygon(oval);
	    		}

    			int left = x + size/2 + width - size;
        		int top = y - 2 + size/2;
        		if (isGraphicsDraw) {
        			// Covers the two rows next to angle zero, where the outer loop joins the inner
        			// loop.
        			drawGr.fillRect(left, top, size - 1, 2);
        		}
    		}
    		item.setBoundingBox(new jiRectangle(oval.getBoundingBox()));
	    }
	    else {
	    	if (item.isFilled() && angle1Arg == angle2Arg && isGraphicsDraw) {
		        if (isFilled) {
		        	setAnnotationTransparentColor(drawGr, helper, fillColor, null);
		        }
		        else {
		        	drawGr.setColor(fillColor);
		        }
		        drawGr.fillPolygon(oval);
		        drawGr.clearFadeToBlack();
		        drawGr.setColor(color);
	    	}
    		if (isGraphicsDraw) {
    			if (angle1Arg != angle2Arg) {
    				// Arcs are open, so they are drawn as a polyline instead of a closed polygon.
    				drawGr.drawPolyline(oval.getXPoints(), oval.getYPoints(), oval.getNumPoints());
    			}
    			else {
    				drawGr.drawPolygon(oval);
    			}
    		}
    		item.setBoundingBox(new jiRectangle(oval.getBoundingBox()));
	    }

    	// bounding rect for width and height using points on a diamond.

    	Rectangle perim = oval.getBounds();

        polygon.addPoint(perim.x + perim.width/2, perim.y);
        polygon.addPoint(perim.x + perim.width, perim.y + perim.height/2);
        polygon.addPoint(perim.x, perim.y + perim.height/2);
        polygon.addPoint(perim.x + perim.width/2, perim.y + perim.height);

        if (drawGr.isImage()) {
        	Rectangle imageBounds = polygon.getBounds();
        	setItemScreenBounds(item, drawGr.getGraphics(), imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
        }
        return polygon;

    }

    private final void drawOval(jiImageHeader imageHeader, jiGraphicsObject drawGr, jiAnnotationItem item, jiAnnotationParseHelper helper, jiStatusListener listener, boolean backgroundPaint, boolean dimArg) throws Exception {
        jiPoint point = item.getXY();

        jiPoint scaledPoint = scaledPoint(item.getXY(), item, imageHeader);
        jiPoint scrolledPoint = scrolledPoint(scaledPoint, drawGr);

        long width = item.getRadiusW();
        long height = item.getRadiusH();

        long scaledWidth = scaledLength(width, item, imageHeader);
        long scaledHeight = scaledLength(height, item, imageHeader);

        // At 90 or 270 degrees of rotation the horizontal and vertical radii swap on screen.
        if (rotation == 90 || rotation == 270) {
        	scaledWidth = scaledLength(height, item, imageHeader);
        	scaledHeight = scaledLength(width, item, imageHeader);
        }

        jiRectangle shapeVisBounds = new jiRectangle(point.x - width, point.y - height, width * 2, height * 2);

        if (!isShapeVisible(shapeVisBounds, item, drawGr, imageHeader) )
        {
            item.setNowVisible(false);
        }
        else {
	        // Thumbnail drawing does not mark the item visible.
	        if (!thumbnail) {
	        	item.setNowVisible(true);
	        }
	        int lineWidth = scaledLineSize(item, imageHeader, helper);

	        // Equal start and end angles request a full oval.
	        drawOval(drawGr,
	        					(int)scrolledPoint.x,
	        					(int)scrolledPoint.y,
	        					(int)scaledWidth, (int)scaledHeight,
	        					lineWidth,
	        					item,
	        					helper,
	        					listener,
	        					0.0, 0.0, dimArg);
        }

        if (lineIsTransparent) {
            drawGr.clearFadeToBlack();
    	}
   }

    private static final boolean getDisplayAnchorPoints(jiAnnotationItem item, String userName, boolean viewerIsEditing, jiAnnotationParseHelper helper) {
        boolean v = true;
        if (item.isMovableOnly() || item.isHideActivePoints()) {
        	v = false;
        }
        else if (!jiAnnotationParser.isAnnotationEditable(item, userName, viewerIsEditing, helper)) {
        	v = false;
        }
        return v;
    }

    /**
     * Unlike anchor points, the resize point is still shown when active points are hidden.
     */
    private static final boolean getDisplayResizePoint(jiAnnotationItem item, String userName, boolean viewerIsEditing, jiAnnotationParseHelper helper) {
    	boolean v = true;

    	if (item.isMovableOnly()) {
    		// can't resize an item that is movableOnly
    		v = false;
    	}
        else if (!jiAnnotationParser.isAnnotationEditable(item, userName, viewerIsEditing, helper)) {
        	v = false;
        }

    	return v;
    }

    protected final jiRectangle drawBoundingPointsAction(jiGraphicsObject io,
    		jiAnnotationItem item, jiPolygon res, Component comp, jiAnnotationParseHelper
    		helper, int scale,
            jiStatusListener listener)
    {
        return drawBoundingPointsAction(io, item, res, comp, helper, scale, null, true, listener,
        		false, false);
    }
}
