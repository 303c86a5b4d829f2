package ji.annotate;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.util.CommonUtil;
import ji.util.jiUtil;
import valritor.logging.jiLogManager;

/**
 *  jiAnnotate draws the annotation items of a page and decides
 *  which of them are displayable
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "ClassicForLoop", "ClassWithoutLogger"})
public class jiAnnotate
{
    /** set while drawing an item whose line is transparent (server side only) */
    public boolean lineIsTransparent = false;
    /** true if the current user is an administrator */
    private final boolean userAdmin;
    // Used with userAdmin for the edit rights check in isDisplayAnnotations.
    private final String userId;
    // Passed to every color translation together with invert.
    private int fadePercent;
    private boolean invert;

    /** header of the containing image */
    private jiImageHeader ih;

    // When null, items the user cannot edit and that are not movable-only are not displayed.
    private final jiImageHandler myParent;

    // Added to the item screen bounds after the clip offset.
    private long scrolledX;
    private long scrolledY;

    // Identifies this object when an exception is logged.
    private final String parentId;


    /**
     * the final call at drawing the polygon of an annotation item
     *
     * @param parentFrame     the graphics object to draw on
     * @param inPoly          polygon to draw
     * @param item            annotation item to be drawn
     * @param doClose         close the polygon
     * @param fill            fill the polygon
     * @param bsoData         parse helper supplying colors and background
     * @param outLineWidth    width of the line
     * @param regionMode      region mode flag
     * @param resultBounds    receives the final bounding region
     * @param borderColor     color used instead of the item colors when set
     * @param borderLineWidth line width used instead of outLineWidth when positive
     * @param vectorShade     draw as shaded vector
     * @param splitDraw       selects which shaded display model is used
     * @return final polygon
     * @throws Exception
     */
    protected final jiPolygon drawFinalPolygon(final jiGraphicsObject parentFrame,
                                         jiPolygon inPoly,
                                         final jiAnnotationItem item,
                                         final boolean doClose,
                                         final boolean fill,
                                         final jiAnnotationParseHelper bsoData,
                                         int outLineWidth,
                                         final boolean regionMode,
                                         jiRectangle resultBounds,
                                         final Color borderColor,
                                         final int borderLineWidth,
                                         final boolean vectorShade,
                                         final boolean splitDraw)
        throws Exception
    {
        final boolean isDrawing = parentFrame.isGraphicsDraw();
        final boolean splitFill = vectorShade && splitDraw;  // controls which shaded display model is used
        final boolean splitEven = vectorShade && !splitDraw; // controls which shaded display model is used
        // False only in the split fill model (vectorShade with splitDraw). With no shading, or in
        // the split even model, the segment outlines are always filled.
        final boolean fillAlways = !(vectorShade && !splitEven);
        final boolean isRuler = item.getDrawType() == 7;
        final jiPolygon inPolygon = new jiPolygon(inPoly);
        jiPolygon fillPoly = new jiPolygon();
        final jiPolygon edgePoly = new jiPolygon();
        Rectangle polyBounds = inPolygon.getBounds();
        final jiPolygon bsoPolygon = new jiPolygon();  // collects all points for the resulting bounds

        int lineWidth = outLineWidth;
        boolean useAlpha = vectorShade || item.isTransparent();
        // Dithered printing fills with the dither fill color, and neither alpha nor the fade is
        // used.
        final boolean needsErase = isDitheredPrinting(item, parentFrame);

        Color annotColor = translateFillColor(item, vectorShade, bsoData, fadePercent, invert);
        Color edgeColor = translateColor(item, vectorShade, bsoData, fadePercent, invert);
        Color vectorColor = null;                   // solid color used instead of the item colors
        if (borderColor != null)
            vectorColor = jiAnnotationDefaultUtils.translateColorShade(borderColor, useAlpha, fadePercent, invert);

        // Transparent lines apply only on the server. Each call resets the flag.
        if (item.isLineTransparent() && CommonUtil.isServer())
            lineIsTransparent = true;
        else
            lineIsTransparent = false;

        // A transparent line on an opaque filled item stays transparent only for draw type 5,
        // which is then filled with alpha. Other types lose the transparent line.
        if (lineIsTransparent && item.isFilled() && !item.isTransparent()) {
            if (item.getDrawType() != 5)
                lineIsTransparent = false;
            if (item.getDrawType() == 5)
                useAlpha = true;
        }

        // temporarily draw unfilled, line-less drawings with a thin black line;
        // the original width and color are restored when finished
        int restoreWhat = 0;
        Color restoreColor = null;
        int restoreWidth = 0;
        // Changed before the width check below. Because of this, such drawings take the outlined
        // path rather than the fill-only one. Rulers are left as they are.
        if (item.isDrawing() && !isRuler && (vectorShade || ((item.getFillColor() == null) && (item.getLineWidth() <= 0)))) {
            restoreColor = item.getColor();
            restoreWidth = item.getLineWidth();
            restoreWhat = 1;
            item.setLineWidth(1);
            item.setColor(Color.black);
        }

        // A positive border width replaces the line width passed in. The check below also treats
        // any border width of 1 or more as a visible line.
        if (borderLineWidth > 0) {
            lineWidth = borderLineWidth;
        }

        // The fill is drawn before the outline, so the outline stays on top.
        if (fill && isDrawing) {
            if (needsErase) {
                parentFrame.setColor(jiUtil.getDitherInFillColor());
            }
            else {
                if (useAlpha)
                    setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);
                else {
                    Color chosenColor = vectorColor;
                    if (chosenColor == null)
                        chosenColor = annotColor;
                    parentFrame.setColor(chosenColor);
                }
            }

            parentFrame.fillPolygon(inPolygon);

            // Ends the fade started for the alpha fill, so the outline is not faded with the fill
            // color.
            if (!needsErase && useAlpha) {
                parentFrame.clearFadeToBlack();
            }
        }

        if (isDrawing) {
            final Color chosenBorder = vectorColor == null ? edgeColor : vectorColor;

            // The fade set here stays active while the outline is drawn in chosenBorder. It is
            // cleared only at the end of the method.
            if (lineIsTransparent)
                setAnnotationTransparentColor(parentFrame, bsoData, edgeColor, vectorColor);

            parentFrame.setColor(chosenBorder);
        }

        jiPolygon finalPolygon;
        // No visible line: the final polygon is the input, and each node maps to itself for
        // selection.
        if (item.getLineWidth() <= 0 && borderLineWidth < 1) {
            // no line at all, just a fill
            finalPolygon = inPolygon.getCopy();
            final int pointCount = inPolygon.getNumPoints();
            for (int node = 0; node < pointCount; node++) {
                item.addSelectionMapping(node, node);
            }
        }

        else if (lineWidth <= 2) {
            if (isDrawing) {
                if (doClose)
                    parentFrame.drawPolygon(inPolygon);
                else
                    parentFrame.drawPolyline(inPolygon.xpoints, inPolygon.ypoints, inPolygon.getNumPoints());
            }

            finalPolygon = inPolygon.getCopy();
            final int pointCount = inPolygon.getNumPoints();
            for (int node = 0; node < pointCount; node++) {
                item.addSelectionMapping(node, node);
            }
        }

        else {
            //
            // wide lines: build the outline of every segment
            //
            final int max_lines = inPolygon.getNumPoints();
            final int[] x = inPolygon.xpoints;
            final int[] y = inPolygon.ypoints;

            int currentX;
            int currentY;
            int nextX;
            int nextY;
            int skip1X;
            int skip1Y;

            // Half of the line width, e.g. 2.5 for a width of 5, offset to each side of a node.
            final double halfWidth = (double) lineWidth / 2.0;

            if (max_lines < 2) {
                // just a single point
                finalPolygon = inPolygon.getCopy();
                final int pointCount = inPolygon.getNumPoints();
                for (int node = 0; node < pointCount; node++) {
                    item.addSelectionMapping(node, node);
                }
            }

            else if (max_lines < 3) {
                // single line
                finalPolygon = new jiPolygon();
                final int startX = x[0];
                final int startY = y[0];
                final int endX = x[1];
                final int endY = y[1];
                item.addSelectionMapping(0, 0);
                item.addSelectionMapping(1, 1);
                finalPolygon.addPoint(startX, startY);
                finalPolygon.addPoint(endX, endY);

                final jiPolygon linePoly = convertLineCoordinatesToPolygon(ih, item, inPolygon, lineWidth);

                // Reorders the corners of the line rectangle and repeats the first corner to close
                // it.
                fillPoly = new jiPolygon();
                fillPoly.addPoint(linePoly.getPoint(1));
                fillPoly.addPoint(linePoly.getPoint(0));
                fillPoly.addPoint(linePoly.getPoint(3));
                fillPoly.addPoint(linePoly.getPoint(2));
                fillPoly.addPoint(linePoly.getPoint(1));

                edgePoly.addPoint(linePoly.getPoint(0));
                edgePoly.addPoint(linePoly.getPoint(3));
                edgePoly.addPoint(linePoly.getPoint(2));
                edgePoly.addPoint(linePoly.getPoint(1));

                if (isDrawing) {
                    if (useAlpha && !needsErase) {
                        // The split fill model draws only the centre line here.
                        if (!fillAlways) {
                            parentFrame.drawPolyline(finalPolygon.xpoints, finalPolygon.ypoints, finalPolygon.npoints);
                        }
                        else {
                            final Color currentColor = parentFrame.getColor();
                            setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);
                            parentFrame.fillPolygon(fillPoly);
                            parentFrame.clearFadeToBlack();
                            parentFrame.setColor(currentColor);
                            parentFrame.drawPolygon(fillPoly);
                        }
                    }
                    else if (fillAlways) {
                        parentFrame.fillPolygon(fillPoly);
                    }
                }
            }

            else {
                jiPolygon leftPolyList = null;     // left outline, only used for the split even model
                jiPolygon rightPolyList = null;    // must match leftPolyList
                jiPoint    lastLeftPoint = null;
                jiPoint    lastRightPoint = null;

                if (splitEven && isDrawing) {
                    leftPolyList = new jiPolygon();
                    rightPolyList = new jiPolygon();
                }

                // An open line starts from its last node, and the wrap-around below ends it at
                // node 0.
                finalPolygon = new jiPolygon();
                if (!item.isCloseLoop()) {
                    // an open line starts from its last node
                    finalPolygon.addPoint(x[max_lines - 1], y[max_lines - 1]);
                }

                for (int lineCurrent = 0; lineCurrent < max_lines; lineCurrent++) {     // moves on nodes
                    try {
                        currentX = x[lineCurrent];
                        currentY = y[lineCurrent];

                        // Neighbours wrap around. For the last node the next point is node 0 and
                        // the look-ahead is node 1, which closes a loop.
                        if (lineCurrent + 1 < max_lines) {
                            nextX = x[lineCurrent + 1];
                            nextY = y[lineCurrent + 1];
                        }
                        else {
                            nextX = x[0];       // last point and first point
                            nextY = y[0];
                        }

                        if (lineCurrent + 2 < max_lines) {  // look ahead
                            skip1X = x[lineCurrent + 2];
                            skip1Y = y[lineCurrent + 2];
                        }
                        else if (lineCurrent + 1 < max_lines) {
                            skip1X = x[0];
                            skip1Y = y[0];
                            // An open line stops at the second to last node. It ends the final
                            // polygon with node 0, which mirrors the last node placed first.
                            if (!doClose) {
                                item.addSelectionMapping(max_lines - 1, 0);
                                item.addSelectionMapping(0, max_lines - 1);
                                item.addSelectionMapping(lineCurrent, finalPolygon.getNumPoints() - 1);
                                finalPolygon.addPoint(skip1X, skip1Y);
                                break;
                            }
                        }
                        else {
                            skip1X = x[1];
                            skip1Y = y[1];
                        }

                        final int diffX = currentX - nextX;     // first segment
                        final int diffY = currentY - nextY;

                        final int distance = (int) Math.sqrt((diffX * diffX) + (diffY * diffY));

                        final int diffX1 = nextX - skip1X;      // second segment
                        final int diffY1 = nextY - skip1Y;

                        final int distance1 = (int) Math.sqrt((diffX1 * diffX1) + (diffY1 * diffY1));

                        // Distances are truncated to whole pixels. A node whose segment or
                        // look-ahead segment is shorter than one pixel adds no outline and no
                        // final point.
                        if ((distance != 0.0) && (distance1 != 0.0)) {
                            // asin only covers -PI/2..PI/2, so a segment running toward larger x
                            // is mirrored. The result is then turned by a quarter and wrapped into
                            // 0..2*PI. For (10,0) to (0,0): asin 0, no mirror, result PI/2.
                            double currentSlope1 = Math.asin((double) diffY / (double) distance);
                            if (currentX < nextX)
                            {
                                currentSlope1 = Math.PI - currentSlope1;
                            }

                            currentSlope1 += (Math.PI / 2.0);
                            if (currentSlope1 < 0.0)
                            {
                                currentSlope1 += (Math.PI * 2.0);
                            }

                            double currentSlope2 = -(Math.asin((double) diffY1 / (double) distance1) - (Math.PI / 2.0));
                            if (skip1X < nextX)
                            {
                                currentSlope2 = ((Math.PI * 2.0) - currentSlope2);
                            }

                            // 2*PI is added before averaging and then wrapped, so that two angles
                            // on either side of zero still average to a direction between them.
                            double avgSlope = (currentSlope1 + currentSlope2 + (Math.PI * 2)) / 2.0;
                            if (avgSlope > Math.PI * 2.0)
                                avgSlope -= (Math.PI * 2.0);

                            double perpSlope1 = currentSlope1 + (Math.PI / 2.0);
                            if (perpSlope1 > Math.PI * 2.0) {
                                perpSlope1 -= (Math.PI * 2.0);
                            }

                            double oppositeSlope = avgSlope + Math.PI;
                            if (oppositeSlope > Math.PI * 2.0) {
                                oppositeSlope -= (Math.PI * 2.0);
                            }

                            final double avgSlope3 = oppositeSlope - perpSlope1;

                            final double perpSlope = avgSlope - (Math.PI / 2.0);
                            final double oldSlope = (Math.PI * 2.0) - currentSlope1;

                            // Offset of halfWidth to either side of the node. The cast truncates
                            // toward zero. For a horizontal segment from (10,0) to (0,0) with
                            // width 5, oldSlope is 3*PI/2, so deltaLY is -2 and the edges land at
                            // (10,2) and (10,-2).
                            final int deltaLX = (int) (halfWidth * Math.cos(oldSlope));
                            final int deltaLY = (int) (halfWidth * Math.sin(oldSlope));

                            final jiPoint leftCenter1 = new jiPoint(currentX + deltaLX, currentY - deltaLY);
                            final jiPoint rightCenter1 = new jiPoint(currentX - deltaLX, currentY + deltaLY);

                            final double nextSlope = (Math.PI * 2.0) - currentSlope2 + (Math.PI / 2.0);
                            final int deltaRX = (int) (halfWidth * Math.sin(nextSlope));
                            final int deltaRY = (int) (halfWidth * Math.cos(nextSlope));

                            // The second segment's offsets are applied at skip1, the far end of
                            // the next segment, not at its shared node.
                            final jiPoint leftCenter2 = new jiPoint(skip1X + deltaRX, skip1Y + deltaRY);
                            final jiPoint rightCenter2 = new jiPoint(skip1X - deltaRX, skip1Y - deltaRY);

                            // Miter length of the joint. It grows without limit as cos(avgSlope3)
                            // nears zero: a width of 6 gives -6 at a cosine of 0.5, but -12 at
                            // 0.25. That is why it is clamped below.
                            double fadeAmt1 = -(lineWidth / (2.0 * Math.cos(avgSlope3)));
                            double fadeAmt2 = fadeAmt1;

                            // Turn between the two segments in degrees. Within plus or minus 4
                            // degrees the joint counts as straight, so no miter is computed.
                            final double angleDegrees = (360.0 * (currentSlope1 - currentSlope2)) / (Math.PI * 2.0);

                            fillPoly = new jiPolygon();

                            if ((angleDegrees <= 4.0) && (angleDegrees >= -4.0))
                            {
                                // nearly straight joint: shift the segment edges
                                final jiPoint newLeftCenter = new jiPoint(leftCenter1.x + (nextX - currentX), leftCenter1.y + (nextY - currentY));
                                final jiPoint newRightCenter = new jiPoint(rightCenter1.x + (nextX - currentX), rightCenter1.y + (nextY - currentY));

                                if (item.isCloseLoop()) {
                                    if (finalPolygon.getNumPoints() > 0)
                                        item.addSelectionMapping(lineCurrent, finalPolygon.getNumPoints() - 1);
                                    else
                                        item.addSelectionMapping(lineCurrent, max_lines - 1);
                                }
                                finalPolygon.addPoint(newLeftCenter);

                                fillPoly.addPoint(leftCenter1);
                                fillPoly.addPoint(newLeftCenter);
                                fillPoly.addPoint(newRightCenter);
                                fillPoly.addPoint(rightCenter1);

                                edgePoly.addPoint(leftCenter1);
                                edgePoly.addPoint(newLeftCenter);
                                edgePoly.addPoint(newRightCenter);
                                edgePoly.addPoint(rightCenter1);

                                if (isDrawing && fillAlways) {
                                    parentFrame.fillPolygon(fillPoly);
                                }

                                fillPoly = new jiPolygon();
                                fillPoly.addPoint(leftCenter2);
                                fillPoly.addPoint(newLeftCenter);
                                fillPoly.addPoint(newRightCenter);
                                fillPoly.addPoint(rightCenter2);

                                edgePoly.addPoint(leftCenter2);
                                edgePoly.addPoint(newLeftCenter);
                                edgePoly.addPoint(newRightCenter);
                                edgePoly.addPoint(rightCenter2);

                                if (isDrawing && fillAlways) {
                                    parentFrame.fillPolygon(fillPoly);
                                }
                            }
                            else {
                                // limit the miter length to the line width
                                if ((angleDegrees > 180.0) | (angleDegrees < 0.0)) {
                                    if (fadeAmt1 < 0.0) {
                                        fadeAmt1 = Math.max(fadeAmt1, -lineWidth);
                                    }
                                    else {
                                        fadeAmt1 = Math.min(fadeAmt1, lineWidth);
                                    }
                                }
                                else {
                                    if (fadeAmt2 < 0.0) {
                                        fadeAmt2 = Math.max(fadeAmt2, -lineWidth);
                                    }
                                    else {
                                        fadeAmt2 = Math.min(fadeAmt2, lineWidth);
                                    }
                                }

                                final jiPoint leftJoint = new jiPoint((int) (nextX + fadeAmt1 * Math.cos(perpSlope)), (int) (nextY + fadeAmt1 * Math.sin(perpSlope)));
                                final jiPoint rightJoint = new jiPoint((int) (nextX - fadeAmt2 * Math.cos(perpSlope)), (int) (nextY - fadeAmt2 * Math.sin(perpSlope)));

                                fillPoly.addPoint(leftCenter1);
                                fillPoly.addPoint(leftJoint);
                                fillPoly.addPoint(rightCenter2);
                                // Split even model only: the left outline is collected once. Each
                                // new corner is cut at its intersection with the previous edge, so
                                // inside corners do not fold back.
                                if (leftPolyList != null) {
                                    if (leftPolyList.npoints == 0) {
                                        leftPolyList.addPoint(leftCenter1);
                                        leftPolyList.addPoint(leftJoint);
                                        leftPolyList.addPoint(rightCenter2);
                                    }
                                    else {
                                        // must do inside corner logic
                                        jiPoint leftLine1 = lastLeftPoint;
                                        jiPoint leftLine2 = leftPolyList.getPoint(leftPolyList.npoints - 1);

                                        // After a corner without intersection there is no pending
                                        // point. The last two collected points then form the
                                        // previous edge.
                                        if (lastLeftPoint == null) {
                                            leftLine1 = leftLine2;
                                            leftLine2 = leftPolyList.getPoint(leftPolyList.npoints - 2);
                                        }

                                        final jiPoint newPoint = getIntersection(leftLine1,
                                                leftLine2,
                                                leftJoint,
                                                rightCenter2);
                                        if (newPoint != null) {
                                            leftPolyList.addPoint(newPoint);
                                            lastLeftPoint = rightCenter2;
                                        }
                                        else {
                                            leftPolyList.addPoint(rightCenter2);    // don't create inside corner
                                            lastLeftPoint = null;
                                        }
                                    }
                                }

                                fillPoly.addPoint(leftCenter2);
                                fillPoly.addPoint(rightJoint);
                                fillPoly.addPoint(rightCenter1);
                                if (rightPolyList != null) {
                                    if (rightPolyList.npoints == 0) {
                                        rightPolyList.addPoint(rightCenter1);
                                        rightPolyList.addPoint(rightJoint);
                                        rightPolyList.addPoint(leftCenter2);
                                    }
                                    else {
                                        // must do inside corner logic
                                        jiPoint rightLine1 = lastRightPoint;
                                        jiPoint rightLine2 = rightPolyList.getPoint(rightPolyList.npoints - 1);

                                        if (lastRightPoint == null) {
                                            rightLine1 = rightLine2;
                                            rightLine2 = rightPolyList.getPoint(rightPolyList.npoints - 2);
                                        }

                                        final jiPoint newPoint = getIntersection(rightLine1,
                                                rightLine2,
                                                rightJoint,
                                                leftCenter2);
                                        if (newPoint != null) {
                                            rightPolyList.addPoint(newPoint);
                                            lastRightPoint = leftCenter2;
                                        }
                                        else {
                                            rightPolyList.addPoint(leftCenter2);    // don't create inside corner
                                            lastRightPoint = null;
                                        }
                                    }
                                }

                                edgePoly.addPoint(leftCenter1);
                                edgePoly.addPoint(leftJoint);
                                edgePoly.addPoint(rightCenter2);

                                edgePoly.addPoint(leftCenter2);
                                edgePoly.addPoint(rightJoint);
                                edgePoly.addPoint(rightCenter1);

                                if (item.isCloseLoop()) {
                                    if (finalPolygon.getNumPoints() > 0)
                                        item.addSelectionMapping(lineCurrent, finalPolygon.getNumPoints() - 1);
                                    else
                                        item.addSelectionMapping(lineCurrent, max_lines - 1);
                                }
                                else if (finalPolygon.getNumPoints() > 1)
                                    item.addSelectionMapping(lineCurrent, lineCurrent);

                                // Only the joint on the outer side of the turn goes into the final
                                // polygon.
                                if ((angleDegrees <= 0.0) && (angleDegrees >= -180.0) || (angleDegrees >= 270.0))
                                    finalPolygon.addPoint(rightJoint);
                                else
                                    finalPolygon.addPoint(leftJoint);

                                // Per-segment fills are skipped in the split even model, since the
                                // joined outline is filled once after the loop.
                                if (isDrawing && fillAlways && (!vectorShade || !splitEven)) {
                                    parentFrame.fillPolygon(fillPoly);
                                }
                            }
                        }   // if both segments have a length
                    }
                    catch (final Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                }   // for each node of the polygon

                if (isDrawing && vectorShade) {
                    if (splitEven) {
                        // join the left outline with the reversed right outline
                        final jiPolygon bothEdges = new jiPolygon();
                        // The point that ended the last intersected edge is still pending and is
                        // appended here, unless it is already the last point.
                        if ((lastLeftPoint != null) && (!lastLeftPoint.equals(leftPolyList.getPoint(leftPolyList.npoints - 1)))) {
                            leftPolyList.addPoint(lastLeftPoint);
                        }
                        if ((lastRightPoint != null) && (!lastRightPoint.equals(rightPolyList.getPoint(rightPolyList.npoints - 1)))) {
                            rightPolyList.addPoint(lastRightPoint);
                        }
                        bothEdges.addPoly(leftPolyList);
                        // The right outline is appended in reverse, so both outlines form one
                        // closed ring.
                        for (int place = rightPolyList.npoints - 1; place >= 0; place--) {
                            bothEdges.addPoint(rightPolyList.getPoint(place));
                        }
                        final Color currentColor = parentFrame.getColor();
                        setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);

                        parentFrame.fillPolygon(bothEdges);
                        parentFrame.clearFadeToBlack();
                        parentFrame.setColor(currentColor);
                        parentFrame.drawPolygon(bothEdges);
                    }

                    else if (splitFill) {
                        if (fill) {
                            if (needsErase) {
                                parentFrame.setColor(jiUtil.getDitherInFillColor());
                            }
                            else {
                                if (useAlpha) {
                                    setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);
                                }
                                else {
                                    Color chosenColor = vectorColor;
                                    if (chosenColor == null)
                                        chosenColor = annotColor;
                                    parentFrame.setColor(chosenColor);
                                }
                            }

                            parentFrame.fillPolygon(finalPolygon);

                            if (!needsErase && useAlpha) {
                                parentFrame.clearFadeToBlack();
                            }
                        }
                        final Color chosenBorder = vectorColor == null ? edgeColor : vectorColor;
                        parentFrame.setColor(chosenBorder);
                        if (doClose) {
                            parentFrame.drawPolygon(finalPolygon);
                        }
                        else {
                            // open line: start with the last point, end with the first one
                            final Polygon shiftedLines = new jiPolygon();
                            shiftedLines.addPoint(finalPolygon.xpoints[finalPolygon.npoints - 1],
                                    finalPolygon.ypoints[finalPolygon.npoints - 1]);
                            for (int place = 1; place < finalPolygon.npoints - 1; place++) {
                                shiftedLines.addPoint(finalPolygon.xpoints[place],
                                        finalPolygon.ypoints[place]);
                            }
                            shiftedLines.addPoint(finalPolygon.xpoints[0], finalPolygon.ypoints[0]);
                            parentFrame.drawPolyline(shiftedLines.xpoints, shiftedLines.ypoints, shiftedLines.npoints);
                        }
                    }
                }
            }

            // For wide lines the item box comes from the outline points instead of the input
            // polygon.
            polyBounds = edgePoly.getBounds();
        }

        // For a multi-node line, fillPoly holds only the last segment drawn. The edge and input
        // points still cover the whole line.
        for (int newPoints = 0; newPoints < fillPoly.getNumPoints(); newPoints++) {
            bsoPolygon.addPoint(fillPoly.getPoint(newPoints));
        }

        for (int newPoints = 0; newPoints < edgePoly.getNumPoints(); newPoints++) {
            bsoPolygon.addPoint(edgePoly.getPoint(newPoints));
        }

        for (int newPoints = 0; newPoints < inPolygon.getNumPoints(); newPoints++) {
            bsoPolygon.addPoint(inPolygon.getPoint(newPoints));
        }

        final jiPolygon workPolyForBounds = new jiPolygon(bsoPolygon);
        final jiPolygon workPolyForText = new jiPolygon(fillPoly);

        // Bounds already in resultBounds are merged in only when they are non-empty. A zero width
        // or height counts as no previous bounds.
        if (resultBounds.width > 0 && resultBounds.height > 0) {
            workPolyForBounds.addPoint((int) resultBounds.x,
                    (int) resultBounds.y);
            workPolyForBounds.addPoint((int) resultBounds.x + (int) resultBounds.width,
                    (int) resultBounds.y + (int) resultBounds.height);
        }

        final Rectangle polyResultBounds = workPolyForBounds.getBounds();
        resultBounds.x = polyResultBounds.x;
        resultBounds.y = polyResultBounds.y;
        resultBounds.width = polyResultBounds.width;
        resultBounds.height = polyResultBounds.height;

        // Thin lines get one pixel of padding on every side: (10,10,20,5) becomes (9,9,22,7).
        if (lineWidth <= 2) {
            resultBounds.x -= 1;
            resultBounds.y -= 1;
            resultBounds.width += 2;
            resultBounds.height += 2;
        }

        // Screen bounds are recorded only when drawing onto an image.
        if (parentFrame.isImage())
            setItemScreenBounds(item, parentFrame.getGraphics(), resultBounds.x, resultBounds.y, resultBounds.width, resultBounds.height);

        // The stored bounding box uses the outline or input bounds, without the padding and merged
        // bounds given to resultBounds.
        final jiRectangle bsoRectangle = new jiRectangle(polyBounds);
        item.setBoundingBox(bsoRectangle);

        // Undoes the temporary width and color set at the start. This happens only when the method
        // returns normally.
        if (restoreWhat != 0) {
            item.setLineWidth(restoreWidth);
            item.setColor(restoreColor);
        }

        // Ends the fade left active for a transparent line.
        if (lineIsTransparent)
            parentFrame.clearFadeToBlack();

        return finalPolygon;
    } // FinalPolygon


    // Sets the color for a faded draw. A vector color is drawn solid and starts no fade. Otherwise
    // the base is the annotation color on an image, or the background brightened twice elsewhere,
    // faded toward the annotation color. The caller ends the fade with clearFadeToBlack.
    private void setAnnotationTransparentColor(final jiGraphicsObject parentFrame,
                                               final jiAnnotationParseHelper bsoData,
                                               final Color annotColor,
                                               final Color vectorColor) {
        if (vectorColor != null) {
            parentFrame.setColor(vectorColor);
        }
        else {
            if (parentFrame.isImage()) {
                parentFrame.setColor(annotColor);
            }
            else {
                final Color backColor = bsoData.getBackground();
                parentFrame.setColor(backColor.brighter().brighter());
            }
            parentFrame.setFadeToBlack(annotColor);
        }
    }


    // Converts drawing bounds to screen coordinates and stores them on the item.
    private void setItemScreenBounds(final jiAnnotationItem item,
                                     final Graphics bsoG,
                                     final long bsoLeft,
                                     final long bsoTop,
                                     final long bsoWidth,
                                     final long bsoHeight)
    {
        final jiRectangle boundingRect = new jiRectangle(bsoLeft, bsoTop, bsoWidth, bsoHeight);

        // Graphics.getClipBounds returns null when no clip is set, so a clip is required here.
        final Rectangle clipInfo = bsoG.getClipBounds();
        int clipX = clipInfo.x;
        int clipY = clipInfo.y;

        // only a negative clip origin is used, otherwise -1
        if (clipX >= 0)
            clipX = -1;

        if (clipY >= 0)
            clipY = -1;

        // move the bounds to screen coordinates
        boundingRect.x = boundingRect.x - clipX + scrolledX;
        boundingRect.y = boundingRect.y - clipY + scrolledY;

        item.setItemScreenBounds(boundingRect.x,
                boundingRect.y,
                boundingRect.width,
                boundingRect.height);
    } // setItemScreenBounds

    /**
     * checks whether any annotation of the given page can be displayed (or printed)
     *
     * @param annotations   annotations to check
     * @param pageNumber    page to check
     * @param forPrinting   check the print rights instead of the display rights
     * @param checkAdmin    admin flag passed to the rights check
     * @param checkUser     user passed to the rights check
     * @param anyType       accept annotations that are not of a drawable type
     * @return true if at least one annotation qualifies
     */
    public final boolean hasSomeDisplayableAnnotations(final jiAnnotations annotations,
                                                       final int pageNumber,
                                                       final boolean forPrinting,
                                                       final boolean checkAdmin,
                                                       final String checkUser,
                                                       final boolean anyType) {
        // An empty collection gives false. The first annotation that qualifies ends the search.
        final int count = annotations.getCount();
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                final jiAnnotationItem annotation = (jiAnnotationItem) annotations.getAnnotationAt(index);
                // The page number is passed to getPageNumber and the result compared with it. Each
                // item must also pass the print or display rights and isDisplayAnnotations.
                if (annotation.getPageNumber(pageNumber) == pageNumber
                        && (forPrinting ? annotation.isCanPrint(checkUser, checkAdmin) : annotation.isCanDisplay(checkUser, checkAdmin))
                        && isDisplayAnnotations(annotation)) {
                    // Without anyType, only drawable types count.
                    if (anyType) {
                        return true;
                    }
                    if (annotation.isDrawableType()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    // Decides whether an item is shown under the current user, handler and hide settings.
    public final boolean isDisplayAnnotations(final jiAnnotationItem item) {
        // Items the user cannot edit and that are not movable-only are hidden without a handler.
        // They are shown regardless of the hide setting unless hiding all annotations is allowed.
        if (!item.isCanEdit(userId, userAdmin) && !item.isMovableOnly()) {
            if (myParent == null) {
                return false;
            }
            if (!isAllowHideAllAnnots()) {
                return true;
            }
        }
        // Burn mode shows every item that reaches this point, whatever the hide setting.
        if (myParent != null && myParent.isBurnMode()) {
            return true;
        }
        return !isHideAnnotations();
    }

}
