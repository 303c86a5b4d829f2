package ji.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHeader;
import ji.util.CommonUtil;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Draws annotation items onto a graphics object. It keeps per-render state such as scale,
 * rotation, and the printing and thumbnail flags, and that state affects every item drawn.
 */
public class jiAnnotate
{
    private double scaleFactor;
    private int rotation;
    private boolean printing;
    /**
     * Starts at 4 and is reassigned to one sixth of the note width whenever a note is drawn.
     */
    private int noteBorderWidth = 4;
    private double scaledScale;
    private final String parentId;
    
    private final void drawPolygon(jiImageHeader iHeader,jiGraphicsObject go,
        jiAnnotationItem item,jiAnnotationParseHelper parseHelper,
        jiStatusListener duster,boolean dimmed)
                           throws Exception{
        int borderWidth = 0;
        int boxMarginSize = 0;

        jiPolygon areaPoly=scaledPolygon(item.getPolygon(),item,iHeader);
        if (item.getType() == 8) {
            // This returns before any visibility flag or bounding box is touched, so a skipped
            // callout keeps its previous state.
            if (item.textCallout && (CommonUtil.isServer() || thumbnail)){
                // Do not draw callouts when:
                // 1) On the web.
                // 2) In the thumbnail area.
                return;
            }
            // borderWidth captures noteBorderWidth before the note branches reassign the field, so
            // the pointer at the inverted-pointer step uses this earlier value.
            borderWidth = noteBorderWidth;
            boxMarginSize = noteBorderWidth;
            if (item.textCallout) {
                // Create a new rectangle for the polygon area.
                areaPoly = updateCalloutPolygon(iHeader,item);
            }
        }
        
        jiPolygon p = scrolledPolygon(areaPoly,go);
        jiRectangle box=new jiRectangle(p.getBounds());
        int hs = item.getLineWidth();
        // A line width above 1 replaces the note margin with five times the width. For example,
        // hs=3 gives a margin of 15, so the box grows by 30 plus noteBorderWidth/2 in each
        // dimension.
        if (hs>1) {
            boxMarginSize=hs*5;
        }
        
        // Grow the bounds by the margin before checking whether the shape is visible.
        box.x -= boxMarginSize;
        box.y -= boxMarginSize;
        box.width += 2*boxMarginSize + noteBorderWidth/2;
        box.height += 2*boxMarginSize + noteBorderWidth/2;
        if (isShapeVisible(box,item,go,iHeader))
        {
            // Thumbnail rendering never changes the item's visibility flag.
            if (!thumbnail) {
                item.setNowVisible(true);  // Set this annotation currently being displayed
            }
            
            // Draw the polygon (or oval)
            jiRectangle bb = new jiRectangle();
            boolean closeIt = item.isCloseLoop();
            int polyLineWidth = scaledLineSize(item,iHeader,parseHelper);
            // Only type 10 is drawn with isLine false.
            boolean isLine = item.getType() != 10;
            jiPolygon areaPolyDrawn=drawFinalPolygon(go,
                p,item,closeIt,item.isFilled(),parseHelper,polyLineWidth,
                false,bb,null,0,dimmed,isLine);

            // **** ANGLE *****
            double angleMeasurement = 0;

            // An angle needs exactly three points, with point2 as the vertex. Other point counts
            // skip the measurement entirely.
            if (item.isAngle() && p.getNumPoints() == 3) {
                // We will draw an oval that will intersect with the 2 points that make up the
                // vertex of this angle. This angle can be accessed through the item.
                jiPoint point1 = p.getPoint(0);
                jiPoint point2 = p.getPoint(1);
                jiPoint point3 = p.getPoint(2);
                // The arc diameter grows with the line width and scaledScale and is clamped to at
                // least 1. For example, width 3 and scaledScale 0.5 give 6 + 12.5, which rounds to
                // 19.
                int diameter = (int) Math.round(polyLineWidth * 2.0 + 25.0 * scaledScale);
                if (diameter < 1) {
                    diameter = 1;
                }
                double angleValue = 0.0;
                double angleValue1 = 0.0;
                try {
                    angleValue = getAngleOfLine(point1,point2,item);
                    angleValue1 = getAngleOfLine(point3,point2,item);
                    // Swapping the two line angles measures the other side of the vertex, so the
                    // result becomes 360 minus the unflipped value unless the two angles are
                    // equal.
                    if (item.isAngleFlip()) {
                        double holdAngleValue = angleValue;
                        angleValue = angleValue1;
                        angleValue1 = holdAngleValue;
                    }
                    // Both angles lie in [0, 2π). Shifting angleValue1 down by 2π keeps the
                    // difference non-negative. For example, angleValue=0 and angleValue1=π/2 give
                    // 3π/2, which is 270 degrees, while the swapped order gives 90 degrees.
                    if (angleValue1 > angleValue) {
                        angleMeasurement = angleValue - (angleValue1 - 2 * Math.PI);
                    } else {
                        angleMeasurement = angleValue - angleValue1;
                    }
                    angleMeasurement = 360.0 * angleMeasurement / (2 * Math.PI);
                    item.setAngleValue(angleMeasurement);
                } catch (Exception e ) {
                    jiLogManager.handleException(parentId,e);
                }
                // The oval starts from the two corners of the bounds filled by drawFinalPolygon,
                // so its bounds cover both the lines and the arc.
                jiPolygon angleDrawnOval = new jiPolygon();
                angleDrawnOval.addPoint(new jiPoint(bb.x, bb.y));
                angleDrawnOval.addPoint(new jiPoint(bb.x + bb.width, bb.y + bb.height));
                Rectangle polyBamp = areaPolyDrawn.getBounds();
                // The arc is drawn only when the drawn shape is larger than the diameter in both
                // directions. Otherwise bb keeps the bounds of the lines alone.
                if ((polyBamp.width > diameter) && (polyBamp.height > diameter)) {
                    angleDrawnOval.addPoly(drawOval(go, (int)point2.x, (int)point2.y, diameter, diameter,
                        polyLineWidth, item, parseHelper, duster, angleValue, angleValue1, dimmed));
                    bb = new jiRectangle(angleDrawnOval.getBounds());
                    if (polyLineWidth <= 2) {
                        bb.x -= 1;
                        bb.y -= 1;
                        bb.width += 2;
                        bb.height += 2;
                    }
                }
            }

            // For the Sticky or Note annotation item draw the inverted rectangle
            // get the color for the box
            if (item.getType() == 8){
                // the note polygon is drawn, because it is partially used in the drawNoteString
                // routine.  It also contains a bit of a border around the note text itself.
                // that is where the border will be drawn.
                jiPolygon csArea = new jiPolygon(areaPolyDrawn);
                int smallLineWidth;
                Color c;
                if (item.isNoteRectangular()){
                    // RECTANGULAR NOTE
                    smallLineWidth = scaledLineSize(item,iHeader,parseHelper);
                    jiPolygon rectangle;
                    rectangle=item.getPolygon();
                    if (item.textCallout) {
                        // Create a new rectangle for the polygon area.
                        rectangle = updateCalloutPolygon(iHeader,item);
                    }
                    c = getFillColor(item,dimmed,parseHelper).darker();
                    Color c1= Color.black;

                    // add the shadowed rectangle.
                    noteBorderWidth = rectangle.getBounds().width / 6;
                    // draw a shadow sort of box behind the filled note.
                    jiPolygon recShadow;
                    recShadow=item.getPolygon().getCopy();
                    if (item.textCallout) {
                        // Reset this for callout box processing
                        recShadow = updateCalloutPolygon(iHeader,item);
                    }
                    recShadow.translate(noteBorderWidth/2, noteBorderWidth/2);
                    jiPolygon recShadowPoints = new jiPolygon();
                    // Points 1 to 3 are read, so the note polygon needs at least four points.
                    jiPoint rspoint1 = recShadow.getPoint(1);
                    jiPoint rspoint2 = recShadow.getPoint(2);
                    jiPoint rspoint3 = recShadow.getPoint(3);
                    // move the points out towards the area rectangle
                    recShadowPoints.addPoint((int)rspoint1.x, (int)rspoint1.y + noteBorderWidth/2);
                    recShadowPoints.addPoint((int)rspoint2.x, (int)rspoint2.y);
                    recShadowPoints.addPoint((int)rspoint3.x + noteBorderWidth/2, (int)rspoint3.y);
                    int lw = (int) scaledLength(noteBorderWidth,item,iHeader);
                    int linewidth = 1 + lw;
                    // now draw the polygon with the area rectangle, but exclude
                    // the filling of it.
                    jiRectangle trash = new jiRectangle();  // ignored here
                    jiPolygon test;
                    jiPolygon recShadowDrawn;
                    // The callout polygon from updateCalloutPolygon has already passed through
                    // scaledPoint, so it is only scrolled here. Scaling it again would apply the
                    // scale twice.
                    if (item.textCallout) {
                        test = scrolledPolygon(recShadowPoints,go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,dimmed);
                    } else {
                        test = scrolledPolygon(scaledPolygon(recShadowPoints,item,iHeader),go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,dimmed);
                    }

                    csArea.addPoly(recShadowDrawn);
                    // draw the note with border
                    jiRectangle bigRect = new jiRectangle();
                    drawFinalPolygon(go,
                        p,item,item.isCloseLoop(),item.isFilled(),parseHelper,
                        scaledLineSize(item,iHeader,parseHelper),false, bigRect,
                        null,0,dimmed,dimmed);
                    drawFinalPolygon(go,
                        areaPolyDrawn,item,true,false,parseHelper,smallLineWidth,
                        false, new jiRectangle(),c,1,dimmed,dimmed);
                } else {
                    // NON-RECTANGULAR NOTE
                    // This is done in many parts. First, we draw the inverted
                    // polygon, then a stepped rectangle. This is the area rectangle
                    // for the note.
                    smallLineWidth = scaledLineSize(item,iHeader,parseHelper);
                    jiPoint rp1,rp2;
                    jiPolygon rectangle;
                    rectangle=item.getPolygon();
                    if (item.textCallout) {
                        // Create a new rectangle for the polygon area.
                        rectangle = updateCalloutPolygon(iHeader,item);
                    }
                    rp1=rectangle.getPoint(2);
                    rp2=rectangle.getPoint(3);


                    c = getFillColor(item,dimmed,parseHelper).darker();
                    // Unlike the rectangular branch, a dimmed note passes a null shadow color
                    // here.
                    Color c1 = dimmed ? null : Color.black;

                    // add the shadowed rectangle.
                    noteBorderWidth = rectangle.getBounds().width / 6;
                    // draw a shadow sort of box behind the filled note.
                    jiPolygon recShadow;
                    recShadow=item.getPolygon().getCopy();
                    if (item.textCallout) {
                        // Reset this for callout box processing
                        recShadow = updateCalloutPolygon(iHeader,item);
                    }
                    recShadow.translate(noteBorderWidth/2, noteBorderWidth/2);
                    jiPolygon recShadowPoints = new jiPolygon();
                    // Points 1 to 4 are read, so the note polygon needs at least five points.
                    jiPoint rspoint1 = recShadow.getPoint(1);
                    jiPoint rspoint2 = recShadow.getPoint(2);
                    jiPoint rspoint3 = recShadow.getPoint(3);
                    jiPoint rspoint4 = recShadow.getPoint(4);
                    // move the points out towards the area rectangle
                    recShadowPoints.addPoint((int)rspoint1.x, (int)rspoint1.y + noteBorderWidth/2);
                    recShadowPoints.addPoint((int)rspoint2.x, (int)rspoint2.y - noteBorderWidth/2);
                    recShadowPoints.addPoint((int)rspoint3.x - noteBorderWidth/2, (int)rspoint3.y);
                    recShadowPoints.addPoint((int)rspoint4.x + noteBorderWidth/2, (int)rspoint4.y);
                    int lw = (int) scaledLength(noteBorderWidth,item,iHeader);
                    int linewidth = 1 + lw;
                    // now draw the polygon with the area rectangle, but exclude
                    // the filling of it.
                    jiRectangle trash = new jiRectangle();  // ignored here
                    jiPolygon test;
                    jiPolygon recShadowDrawn;
                    if (item.textCallout) {
                        test = scrolledPolygon(recShadowPoints,go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,false);
                    } else {
                        test = scrolledPolygon(scaledPolygon(recShadowPoints,item,iHeader),go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,false);
                    }

                    csArea.addPoly(recShadowDrawn);
                    // draw the note itself
                    jiRectangle bigRect = new jiRectangle();
                    csArea.addPoly(drawFinalPolygon(go,
                        p,item,item.isCloseLoop(),item.isFilled(),parseHelper,
                        scaledLineSize(item,iHeader,parseHelper),false, bigRect,
                        null,0,dimmed,dimmed));
                    // We use the note points to build the shape of the inverted pointer.
                    jiPolygon rectNote=item.getPolygon().getCopy();
                    if (item.textCallout) {
                        // Reset this for callout box processing
                        rectNote = updateCalloutPolygon(iHeader,item);
                    }
                    jiPoint rn1 = rectNote.getPoint(2);
                    jiPoint rn2 = rectNote.getPoint(3);
                    jiPolygon invertedPointer = new jiPolygon();
                    // Add the position points for the pointer
                    invertedPointer.addPoint(new jiPoint(rp2.x,rp1.y + borderWidth / 2));
                    invertedPointer.addPoint((int)rn2.x, (int)rn1.y);
                    invertedPointer.addPoint(rn1);
                    invertedPointer.addPoint(rn2);
                    jiRectangle expanded = new jiRectangle();
                    jiPolygon pointerClipped;
                    if (item.textCallout) {
                        pointerClipped=drawFinalPolygon(go,
                            scrolledPolygon(invertedPointer,go),item,false,true,parseHelper,smallLineWidth,
                            false, expanded,
                            c,0,dimmed,dimmed);
                    } else {
                        pointerClipped=drawFinalPolygon(go,
                            scrolledPolygon(scaledPolygon(invertedPointer,item,iHeader),go),item,false,true,
                            parseHelper,smallLineWidth,
                            false, expanded,
                            c,0,dimmed,dimmed);
                    }
                    csArea.addPoly(pointerClipped);

                    // Draw the area rectangle
                    csArea.addPoly(drawFinalPolygon(go,
                        areaPolyDrawn,item,true,false,parseHelper,smallLineWidth,
                        false, new jiRectangle(),c,1,dimmed,dimmed));
                }

                // After a note is drawn, both the bounding box and the area handed to
                // drawNoteString become the union of the pieces collected in csArea.
                areaPolyDrawn=new jiPolygon(csArea.getBounds());
                bb=new jiRectangle(csArea.getBounds());
            }

            // Make item record knows where its bounding box is so in future
            // calculate displayed areas properly.
            item.setBoundingBox(bb);


            try {
                if (item.getType() == 8 && !item.PDFAnnot){
                    textAnnotation.drawNoteString(go,item,
                        scaleFactor,iHeader,parseHelper.getComponent(),this,
                        visRect, areaPolyDrawn,noteBorderWidth,printing,
                        rotation);
                }

            } catch (Exception e) {
                jiLogManager.handleException(parentId,e);
            }

        }else if (generatingPage &&
            !thumbnail){
            item.setNowVisible(false);     // Set this annotation currently not being displayed
        }
    }
 
    private jiPolygon updateCalloutPolygon(jiImageHeader iHeader,jiAnnotationItem item){
        Dimension prevPolySize=item.getOriginalPageSize();
        
        // Maps the original position onto the current image proportionally. For example, x=100 on
        // a 1000-wide original page becomes 200 on a 2000-wide image, before scaledPoint applies
        // the view scale.
        jiPoint tpoint=scaledPoint(item.getOriginalX()*iHeader.getWidth()/prevPolySize.width,item.getOriginalY()*iHeader.getHeight()/prevPolySize.height,item,iHeader);
            
        return new jiPolygon(item.getNotePolygonAction(tpoint.x,tpoint.y,item.getWidth(),item.getHeight()));
    }

    /**
     * Returns the direction from point1 toward point2 in radians, always in [0, 2π). For example,
     * (0,0) to (10,0) gives 0, (10,0) to (0,0) gives π, and (0,0) to (0,10) gives π/2. Equal x
     * values are handled separately so atan never divides by zero.
     */
    private final double getAngleOfLine(jiPoint point1,jiPoint point2,jiAnnotationItem item){
        double angle = 0;
        if ((point1.x - point2.x) != 0)
        {
            angle = Math.atan( (double) (point1.y - point2.y) / (double) (point1.x - point2.x) );
        }
        else
        {
            // Use the y values to determine slope (90 degrees or 270 degrees)
            if (point1.y > point2.y)
                angle = -Math.PI / 2.0;
            else
                angle = Math.PI / 2.0;
        }
        // Check for 3rd or 4th quadrant
        if (point1.x > point2.x)
            angle = angle + Math.PI;

        // Check for 4th quadrant
        else if (point1.y > point2.y)
            angle = angle + 2 * Math.PI;
        return angle;
    }

    /**
     * Determines whether a dithered print is to be created.
     */
    private boolean isDitheredPrinting(jiAnnotationItem anItem, jiGraphicsObject gObj){
        boolean returnValue = false;

        // This is true only when printing a type 8 item on a graphics object with a printing bit
        // level of 1.
        if (printing){
            if (anItem.getType() == 8){
                if (gObj.getPrintingBitLevel() == 1){
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }
    /**
     * True if this is a thumbnail annotation
     */
    private boolean thumbnail;
    
    
    private boolean generatingPage;
    private jiRectangle visRect;
    private final jiAnnotateText textAnnotation;

}
