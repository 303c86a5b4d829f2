/*
 * Fills its rectangle with a solid colour when drawn. A null fill colour leaves the Graphics2D
 * colour unchanged, so the fill uses whatever colour was set last. A null rectangle draws nothing.
 */
package com.renririx.ooxml.fixedmodel.basicshapes;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class RectangleElement extends Element {

    protected Color fillColor = null;

    public RectangleElement(Rectangle2D.Float rect, Color fillColor) {
        super(rect);
        this.fillColor = fillColor;

    }

    @Override
    public void render(Graphics2D g2d, RenderingContext context, Page page) {
        if (fillColor != null) {
            g2d.setColor(fillColor);
        }
        if (rect != null) {
            g2d.fill(rect);
        }
    }
}
