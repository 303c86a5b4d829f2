/*
 * Splits one line's rectangle into the horizontal spans left free by wrapping rectangles. The
 * constructor runs process at once, so the line starts as the only free piece and each wrapping
 * rectangle in turn cuts every current piece. getLineSegments then returns the x extents of the
 * pieces that are at least a given width.
 */
package com.renririx.ooxml.layoutengine.text;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class SegmentDetector {

    private Rectangle2D lineRect;

    private ArrayList<Rectangle2D> wrappingRects;

    private ArrayList<Rectangle2D> availableRects = new ArrayList<Rectangle2D>();

    private double wrapLimit;

    public SegmentDetector(Rectangle2D rect, ArrayList<Rectangle2D> rectList, double limitY) {
        lineRect = rect;
        wrappingRects = rectList;

        wrapLimit = limitY;

        process();
    }

    public ArrayList<LineSegment> getLineSegments(float minLineSegLength) {
        ArrayList<LineSegment> segList = new ArrayList<LineSegment>();

        for (int i = 0; i < availableRects.size(); i++) {
            Rectangle2D rect = availableRects.get(i);

            // With a minimum of 150, free pieces 200 and 100 wide give only the first segment.
            if (minLineSegLength <= (rect.getMaxX() - rect.getMinX()))
                segList.add(new LineSegment(rect.getMinX(), rect.getMaxX()));
        }
        return segList;
    }

    private void process() {
        availableRects.add(lineRect);

        for (int i = 0; i < wrappingRects.size(); i++) {
            processAllAvailablesRectsWithWrappingRect(wrappingRects.get(i));
        }
    }

    private void processAllAvailablesRectsWithWrappingRect(Rectangle2D wrappingRect) {

        // Built fresh so that cutting does not disturb the list being iterated; it replaces
        // availableRects only after every piece has been cut.
        ArrayList<Rectangle2D> newAvailableRects = new ArrayList<Rectangle2D>();

        for (int i = 0; i < availableRects.size(); i++) {
            ArrayList<Rectangle2D> singleRectList = processAvailableRectWithWrappingRect(availableRects.get(i), wrappingRect);

            newAvailableRects.addAll(singleRectList);
        }

        availableRects = newAvailableRects;
    }

    private ArrayList<Rectangle2D> processAvailableRectWithWrappingRect(Rectangle2D line, Rectangle2D wrapper) {
        ArrayList<Rectangle2D> list = new ArrayList<Rectangle2D>();

        // A piece whose bottom edge lies past a positive wrapLimit is kept whole; a limit of zero
        // or less turns this check off.
        if (0 < wrapLimit && wrapLimit < line.getMaxY()) {
            list.add(line);
            return list;
        }

        // A piece that the wrapper fully covers is dropped.
        if (wrapper.contains(line)) {
            return list;
        }

        if (!line.intersects(wrapper)) {
            list.add(line);
            return list;
        }

        // Keeps what lies left and right of the overlap at the piece's full height: a line from x
        // 0 to 500 cut by a wrapper from 200 to 300 leaves 0–200 and 300–500.
        Rectangle2D intersectRect = line.createIntersection(wrapper);

        if (line.getMinX() < intersectRect.getMinX()) {
            list.add(new Rectangle2D.Double(line.getMinX(), line.getMinY(), intersectRect.getMinX() - line.getMinX(), line.getHeight()));
        }

        if (intersectRect.getMaxX() < line.getMaxX()) {
            list.add(new Rectangle2D.Double(intersectRect.getMaxX(), line.getMinY(), line.getMaxX() - intersectRect.getMaxX(), line.getHeight()));
        }

        return list;
    }

}
