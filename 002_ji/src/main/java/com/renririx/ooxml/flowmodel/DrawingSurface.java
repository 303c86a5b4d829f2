/*
 * Pairs an outer and an inner rectangle for a drawing area. Both are kept by reference, so changes
 * made through the returned rectangles reach every holder of this surface.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.geom.Rectangle2D;

public class DrawingSurface {

    private Rectangle2D.Float outerRect;
    private Rectangle2D.Float innerRect;

    public DrawingSurface(Rectangle2D.Float outerRect, Rectangle2D.Float innerRect) {
        this.outerRect = outerRect;
        this.innerRect = innerRect;
    }

    public Rectangle2D.Float getOuterRect() {
        return outerRect;
    }

    public Rectangle2D.Float getInnerRect() {
        return innerRect;
    }
}
