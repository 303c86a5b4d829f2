package ji.annotate;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.util.jiUnitConversion;
import ji.util.jiUtil;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Draws and edits annotations on an image.
 */
public class jiAnnotate
{
    private final jiImageHandler myParent;
    private final String parentId;
    private final int fnSystem;
    private double scaleFactor;
    private int drawingAnnotation = -1;
    private int drawingPoint = -1;
    private boolean newPointsOK = true;
    private boolean dragging;
    private boolean moving;
    private int oldX = -1, oldY = -1;
    private boolean drawingFreeHand;
    private static int minDelta = 2;
    private int dragCount;
    private jiPoint annotationStartingPoint;

    private boolean drawAnnotationNewPointAction(final jiImageHeader header, final int flip, final int x, final int y,
                                                 final jiAnnotationItem annotation, final int clickCount, final int rotation,
                                                 final boolean invert, final jiDocument document,
                                                 final jiStatusListener listener)
    {
        try
        {
            final boolean fileNET = document.isFileNET();
            annotation.setLoading(false);

            // clamp to the image, then convert to document coordinates
            final int clampedX = Math.min(x, getImageWidth(header));
            final int clampedY = Math.min(y, getImageHeight(header));
            final int startX = adjustedX(header, clampedX, flip);
            final int startY = adjustedY(header, clampedY, flip);

            annotation.setSaveable(true);
            //save off original x,y of where mouse click was placed
            annotation.setOriginalX(clampedX);
            annotation.setOriginalY(clampedY);

            boolean rotateWithView;
            // Outside FileNet, annotations always rotate with the view. Inside FileNet, a
            // per-system setting decides.
            if (fileNET)
            {
                rotateWithView = jiUtil.isFileNetRotateAnnotationsWithView(fnSystem, parentId);
            }
            else
            {
                rotateWithView = true; //rotate normally
            }

            switch (annotation.getDrawType())
            {
                case 1: //point

                    // Point, circle and line-type shapes take two clicks. The first sets
                    // drawingPoint to 1 and the second saves.
                    if (drawingPoint <= 0)
                    {
                        // A 1 x 1 rectangle is used so the point has a visible size from the first
                        // click.
                        annotation.setRectangle(startX, startY, 1, 1);
                        drawingPoint = 1;
                    }
                    else if (drawingPoint == 1)
                    {
                        saveMyParent();
                    }
                    break;
                case 2: //circle

                    if (drawingPoint <= 0)
                    {
                        annotation.setXY(startX, startY);
                        annotation.setRadiusWH(1, 1);//0,0 is invisible
                        drawingPoint = 1;
                    }
                    else if (drawingPoint == 1)
                    {
                        saveMyParent();
                    }
                    break;
                case 3:
                case 6: //polygon polylines
                    // A note is placed whole at the first click with a fixed size. It returns
                    // without touching drawingPoint, and mouse up ignores type 8.
                    if (annotation.getType() == 8) //note
                    {
                        int noteWidth;
                        int noteHeight;

                        if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET)
                            && document.isAllowXML())
                        {

                            noteWidth = jiUnitConversion.getPixelFromInches(
                                    jiUtil.getNoteWidthInches(),
                                    header.getXResolution());

                            noteHeight = jiUnitConversion.getPixelFromInches(
                                    jiUtil.getNoteWidthInches(),
                                    header.getXResolution());
                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.TIFF_1DPI_ALLOWED))
                            {
                                // With the low-resolution option on, notes on images under 100 dpi
                                // are scaled up by 100 / resolution. For example, at 50 dpi a
                                // 100-pixel note becomes 200. The compound assignment truncates
                                // the product back to int.
                                if (header.getXResolution() < 100.0)
                                {
                                    final double fac = 100.0 / header.getXResolution();
                                    noteWidth *= fac;
                                    noteHeight *= fac;
                                }

                            }
                        }
                        else
                        {
                            noteWidth = jiUtil.getNoteWidth();
                            noteHeight = jiUtil.getNoteHeight();
                        }

                        jiPolygon aPolygon = annotation.getNotePolygon(startX, startY, noteWidth, noteHeight);
                        annotation.setNewPolygon(aPolygon);

                        dragging = moving = false;

                        return true;
                    }
                    if (drawingPoint <= 0) //remember the 1st point
                    {
                        final jiPolygon poly = annotation.getPolygon();
                        final int npoints = poly.getNumPoints();
                        // A polygon with fewer than 2 points is replaced by two points at the
                        // click. The second point is the one that follows the mouse.
                        if (npoints < 2)
                        {
                            //let's get a polygon with 2 points as start
                            final jiPolygon polyLine = new jiPolygon();
                            polyLine.addPoint(new jiPoint(startX, startY));
                            polyLine.addPoint(new jiPoint(startX, startY));
                            annotation.setNewPolygon(new jiPolygon(polyLine));

                            drawingPoint = 1;
                        }
                        else if (npoints > 0)
                        {
                            final int[] x1 = poly.getXPoints();
                            final int[] y1 = poly.getYPoints();

                            //start the first two points at the click
                            x1[0] = startX;
                            y1[0] = startY;
                            x1[1] = startX;
                            y1[1] = startY;

                            annotation.setNewPolygon(new jiPolygon(x1, y1, npoints));

                            drawingPoint = 1;
                        }
                    }
                    else if (clickCount <= 1)
                    {//on 2nd or greater point for polygon
                        final jiPolygon poly = annotation.getPolygon();
                        final int npoints = poly.getNumPoints();
                        if (npoints > 0)
                        {
                            if (drawingFreeHand)
                            {
                                final int pointLimit = document.getInt(jiDocumentConfig.ANNOTATION_FREE_HAND_LIMIT);
                                // A limit of 0 or less means no limit. Once the limit is reached,
                                // further free-hand points are refused and the method returns
                                // false.
                                if (pointLimit > 0)
                                {
                                    if (npoints >= pointLimit)
                                        return false;
                                }

                            }

                            final int[] x1 = poly.getXPoints();
                            final int[] y1 = poly.getYPoints();

                            boolean goodEnd = false;

                            //a click near the first point closes the shape
                            final jiRectangle rect = new jiRectangle(x1[0] - 3,
                                                                     y1[0] - 3,
                                                                     6,
                                                                     6);

                            if (rect.contains(startX, startY))
                            {
                                if (!drawingFreeHand)
                                {
                                    saveMyParent();
                                    goodEnd = true;
                                }

                            }

                            if (!goodEnd)
                            {

                                final int shiftDelta = 2;
                                final int last = npoints - 1;

                                boolean dup = false;

                                // The last point is left out of the search, so only earlier
                                // vertices count as a repeat. Free-hand drawing skips the search
                                // entirely.
                                for (int i = 0; i < last && !drawingFreeHand; i++)
                                {


                                    if (new jiRectangle(x1[i] - shiftDelta, y1[i] - shiftDelta,
                                                        (shiftDelta * 2), (shiftDelta * 2)).contains(startX, startY))
                                    {
                                        dup = true;
                                        break;
                                    }
                                }
                                if (dup && !drawingFreeHand) //a click on an existing point ends the shape
                                {
                                    //remove the last point from polygon
                                    final jiPolygon particularPolygon = new jiPolygon(x1, y1, npoints - 1);
                                    annotation.setNewPolygon(particularPolygon);
                                    saveMyParent();
                                }
                                else
                                {
                                    boolean checkOK = true;

                                    if (drawingFreeHand)
                                    {
                                        final int deltaMinimum = 3;
                                        // Free-hand points are thinned in screen pixels: the image
                                        // distance is scaled by scaleFactor and the point is
                                        // dropped when both axes are under 3. For example, at
                                        // scaleFactor 0.5 a 5-pixel image move becomes 2 and is
                                        // ignored.
                                        final int deltaX = (int) (Math.abs(startX - x1[x1.length - 1]) * scaleFactor);
                                        final int deltaY = (int) (Math.abs(startY - y1[y1.length - 1]) * scaleFactor);

                                        if (deltaX < deltaMinimum && deltaY < deltaMinimum)
                                        {
                                            checkOK = false;
                                        }

                                    }

                                    if (checkOK)
                                    {
                                        // The angle tool is saved once it holds 3 points. The
                                        // ruler at 2 points only updates its tooltip and adds no
                                        // point, so it is not saved here.
                                        if (annotation.isAngle() && npoints == 3) //angle tool takes no more than 3 pts.
                                        {
                                            annotation.setAngleToolTip(annotation.getAngleValue());
                                            saveMyParent();
                                        }
                                        else if (annotation.isRuler() && npoints == 2)
                                        {
                                            annotation.setRulerToolTip(annotation.getRulerValue());
                                        }
                                        else
                                        {
                                            poly.addPoint(new jiPoint(startX, startY)); //append X,Y point
                                            annotation.setNewPolygon(new jiPolygon(poly));
                                            drawingPoint++;
                                        }

                                    }
                                }
                            }

                            // Free-hand returns true after every accepted or dropped point, so
                            // dragging and moving stay set while the stroke continues.
                            if (drawingFreeHand)
                            {
                                return true;
                            }

                        }
                    }
                    else
                    {
                        saveMyParent();
                    }

                    break;
                case 4:
                case 5:
                    if (drawingPoint <= 0)
                    {
                        annotation.setXY(startX, startY);        // set (x,y).
                        annotation.setXY2(startX, startY);       // set (x2,y2)
                        drawingPoint = 1;
                    }
                    else if (drawingPoint == 1)
                    {
                        saveMyParent();
                    }
                    break;
                case 7:
                    // Without rubber-band text, the first click places the text and turns off new
                    // points, and the next click hides the edit bar and saves.
                    if (annotation.isAllowTextRubberband())
                    {
                        if (drawingPoint <= 0)// create 1st point
                        {
                            annotation.setTextRectangle(new jiRectangle(startX, startY, 1, 1));
                            drawingPoint = 1;
                            annotation.setXY(startX, startY);

                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT))
                            {
                                if (annotation.getType() == 7) //text
                                {
                                    annotationStartingPoint = new jiPoint(startX, startY);
                                }
                            }

                            if (!fileNET)
                            {
                                if (rotateWithView)
                                {
                                    // Rotation is stored as the negative of the view rotation, so
                                    // the annotation turns back against the view. The positive
                                    // value goes to setTextRotation only for FileNet when it does
                                    // not rotate with the view and the text rotation option is
                                    // set.
                                    annotation.setRotation(-rotation);
                                }
                            }
                            else if (rotateWithView)
                            {
                                annotation.setRotation(-rotation);
                            }
                            else if (document.isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION))
                            {
                                annotation.setTextRotation(rotation);
                            }

                            annotation.setFlip(flip);
                            annotation.setInvert(invert);

                        }
                        else if (drawingPoint == 1)
                        {
                            jiPoint p = annotation.getXY();
                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT))
                            {
                                if (annotation.getType() == 7)
                                {
                                    // p may be annotationStartingPoint itself, so the corner
                                    // updates below also move the stored anchor.
                                    p = annotationStartingPoint;
                                }
                            }
                            // Width and height come from the distance to the anchor before the
                            // anchor is moved. For example, anchor (50,40) and release (30,70)
                            // give width 20, height 30 and corner (30,40).
                            final long x2 = Math.abs(startX - p.x);
                            final long y2 = Math.abs(startY - p.y);

                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT))
                            {
                                if (annotation.getType() == 7)
                                {
                                    // Which corner becomes the top-left depends on the view
                                    // rotation and on the flip stored at the first click, not only
                                    // on the current flip. Rotations other than 0, 90, 180 and 270
                                    // leave p unchanged.
                                    if (rotation == 0)
                                    {
                                        if (startX < p.x)
                                        {
                                            p.x = startX;
                                        }
                                        if (startY < p.y)
                                        {
                                            p.y = startY;
                                        }
                                    }
                                    else if (rotation == 90)
                                    {
                                        if (annotation.getFlip() == 3)
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                            if (startY < p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                        else if (flip == 2 && annotation.getFlip() == 2)
                                        {
                                            //do nothing

                                        }
                                        else
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                            if (startY > p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                    }
                                    else if (rotation == 180)
                                    {
                                        if (annotation.getFlip() == 2 || annotation.getFlip() == 3)
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                            if (startY < p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                        else
                                        {
                                            if (annotation.getFlip() == 1)
                                            {
                                                if (startX < p.x)
                                                {
                                                    p.x = startX;
                                                }
                                            }
                                            else
                                            {
                                                if (startX > p.x)
                                                {
                                                    p.x = startX;
                                                }
                                            }
                                            if (startY > p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                    }
                                    else if (rotation == 270)
                                    {
                                        if (annotation.getFlip() == 1 || annotation.getFlip() == 3)
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                        }
                                        else
                                        {
                                            if (startX > p.x)
                                                p.x = startX;
                                        }
                                        if (startY < p.y)
                                            p.y = startY;
                                    }

                                }
                                else
                                {
                                    if (startX < p.x)
                                    {
                                        p.x = startX;
                                    }
                                    if (startY < p.y)
                                    {
                                        p.y = startY;
                                    }
                                }
                            }
                            else
                            {
                                if (startX < p.x)
                                {
                                    p.x = startX;
                                }
                                if (startY < p.y)
                                {
                                    p.y = startY;
                                }
                            }

                            annotation.setTextRectangle(new jiRectangle(p.x, p.y, x2, y2));

                            // A value above 5 satisfies the dragCount > 5 test on mouse up.
                            dragCount = 6;

                            // A box under 20 pixels on either side is treated as a click rather
                            // than a drag.
                            if (x2 < 20 || y2 < 20)
                            {

                                boolean resetOnNextPaint = true;

                                if (annotation.getType() == 7)
                                {
                                    if (!document.isSet(jiDocumentConfig.REENABLE_TEXT_ANNOT_CLIPPING))
                                    {
                                        String text = annotation.getText();
                                        // With no real text, null, "" or " ", the small rectangle
                                        // is reset on the next paint instead of being enlarged.
                                        if (text == null || text.equals(" ") || text.equals(""))
                                        {
                                            //don't reset text rectangle
                                        }
                                        else
                                        {
                                            // With text present, each side below 20 is raised to
                                            // 20 independently, so a 5 x 40 box becomes 20 x 40.
                                            resetOnNextPaint = false;
                                            //enforce a minimum text box of 20 x 20
                                            if (annotation.textRubberBandHeight < 20L)
                                            {
                                                annotation.textRubberBandHeight = 20L;
                                                annotation.setTextRectangle
                                                        (new jiRectangle(annotation.getTextRectangle().x,
                                                                         annotation.getTextRectangle().y,
                                                                         annotation.getTextRectangle().width,
                                                                         20));
                                            }

                                            if (annotation.textRubberBandWidth < 20L)
                                            {
                                                annotation.textRubberBandWidth = 20L;
                                                annotation.setTextRectangle
                                                        (new jiRectangle(annotation.getTextRectangle().x,
                                                                         annotation.getTextRectangle().y,
                                                                         20,
                                                                         annotation.getTextRectangle().height));
                                            }

                                        }
                                    }
                                }

                                if (resetOnNextPaint)
                                {
                                    annotation.resetTextRectangleOnNextPaint();
                                }
                            }
                            else
                            {
                                // A box dragged out to at least 20 x 20 keeps its size, so
                                // auto-resize is turned off.
                                annotation.setAllowAutoResize(false);
                                annotation.setAutoResize(false);
                            }

                            // Once the text box is set, later clicks no longer create points.
                            newPointsOK = false; //turn off drawing
                            return true;
                        }

                    }
                    else if (newPointsOK)
                    {
                        annotation.setXY(startX, startY);

                        if (!fileNET)
                        {
                            if (rotateWithView)
                            {
                                annotation.setRotation(-rotation);
                            }
                        }
                        else if (rotateWithView)
                        {
                            annotation.setRotation(-rotation);
                        }
                        else if (document.isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION))
                        {
                            annotation.setTextRotation(rotation);
                        }

                        annotation.setFlip(flip);
                        annotation.setInvert(invert);
                        dragging = false;
                        moving = false;
                        newPointsOK = false;
                        return true;
                    }
                    else
                    {
                        hideEditBar();
                        saveMyParent();
                    }
                    break;
                case 9:
                    // The first click places the annotation and the second saves it. The display
                    // update is attempted once, and true is returned even if it throws.
                    if (newPointsOK)
                    {
                        annotation.setXY(startX, startY);

                        if (!fileNET)
                        {
                            if (rotateWithView)
                            {
                                annotation.setRotation(-rotation);
                            }
                        }
                        else if (rotateWithView)
                        {
                            annotation.setRotation(-rotation);
                        }
                        else if (document.isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION))
                        {
                            annotation.setTextRotation(rotation);
                        }

                        annotation.setFlip(flip);
                        annotation.setInvert(invert);
                        dragging = false;
                        moving = false;
                        newPointsOK = false;
                        try
                        {
                            myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 23, myParent.getPage()));
                            return true;
                        }
                        catch (final Exception e)
                        {
                            jiLogManager.handleException(parentId, e);
                            return true;
                        }
                    }
                    saveMyParent();
                    break;
                default:
                    break;
            }
            // These flags are reset only on the break path. Early returns keep their current
            // values.
            dragging = false;
            moving = false;
        }
        catch (final Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    // mouse up
    public boolean drawAnnotationUp(final jiImageHeader header,
                                    final int flip,
                                    final int x,
                                    final int y,
                                    final jiAnnotationItem annotation,
                                    final int rotation,
                                    final boolean invert,
                                    final jiDocument document,
                                    final jiStatusListener listener)
    {
        // A negative drawingAnnotation means nothing is being drawn, so mouse up is not consumed.
        if (drawingAnnotation < 0)
        {
            return false;
        }
        int clickCount = 1;
        annotation.setLoading(false);
        // Types 8 and 9 are finished on mouse down, so mouse up only swallows the event.
        if (annotation.getType() == 8) //note
        {
            return true;
        }
        if (annotation.getType() == 9)
        {
            return true;
        }

        // Rubber-band text is completed by the mouse-up position.
        if ((annotation.getType() == 7) && annotation.isAllowTextRubberband())
        {
            return drawAnnotationNewPoint(header, flip, x, y, annotation, clickCount, rotation, invert, document, listener);
        }
        if (drawingFreeHand)
        {
            // A clickCount of 2 passed on a free-hand mouse up ends the stroke rather than adding
            // a point.
            clickCount = 2; //finishes the free hand shape
        }
        // Only a drag longer than five counted steps turns mouse up into a point, so a plain click
        // does not add a second vertex.
        if (dragging && dragCount > 5)
        {
            return drawAnnotationNewPoint(header, flip, x, y, annotation, clickCount, rotation, invert, document, listener);
        }
        if (drawingFreeHand && moving)
        {
            return drawAnnotationNewPoint(header, flip, x, y, annotation, clickCount, rotation, invert, document, listener);
        }
        return false;
    }

    /**
     * Passes a clickCount of 1 so each free-hand sample is added as a point rather than ending the
     * shape.
     */
    public boolean drawFreeHandPoint(final jiImageHeader header, final int flip, final int x, final int y,
                                     final jiAnnotationItem annotation, final int rotation, final boolean invert,
                                     final jiDocument document, final jiStatusListener listener)
    {
        return drawAnnotationNewPoint(header, flip, x, y, annotation, 1, rotation, invert, document, listener);
    }

    /**
     * Determine whether movement between previous mouse point and current is more than minDelta pixels
     *
     * @param x1 Current Mouse Point X
     * @param y1 Current Mouse Point Y
     * @return true if movement more than minDelta pixels, otherwise false
     */
    private final boolean isDeltaOK(final int x1, final int y1)
    {
        // With no previous point, where oldX and oldY are still -1, the move counts as minDelta +
        // 1 and always passes.
        int dx = minDelta + 1;
        int dy = minDelta + 1;
        if (oldX >= 0)
        {
            dx = x1 - oldX;
        }
        if (oldY >= 0)
        {
            dy = y1 - oldY;
        }
        // A rejected move leaves the old point in place, so small moves add up. With minDelta 2
        // and old (10,10), (12,11) fails, then (13,10) passes and becomes the new old point.
        if (Math.abs(dx) <= minDelta && Math.abs(dy) <= minDelta)
        {
            return false;
        }
        oldX = x1;
        oldY = y1;
        return true;
    }

    /**
     * @param dx Movement in X
     * @param dy Movement in Y
     * @return true if movement in X or Y is more than minDelta pixels, otherwise false
     */
    public final boolean isDeltaValuesOK(final int dx, final int dy)
    {
        // Both axes must be within minDelta to fail. With minDelta 2, (2,-2) fails and (3,0)
        // passes.
        if (Math.abs(dx) <= minDelta && Math.abs(dy) <= minDelta)
        {
            return false;
        }
        return true;
    }
}
