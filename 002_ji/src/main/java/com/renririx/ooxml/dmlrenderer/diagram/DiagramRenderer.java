/*
 * Draws a diagram as a gray frame around its rectangle followed by its shapes, each rendered
 * through ShapeRenderer with geometry first and then text. Before drawing, every shape gets an
 * order of node order times 100 plus z-order offset times 100, less 1 when the offset is nonzero,
 * and the list is then sorted.
 */
package com.renririx.ooxml.dmlrenderer.diagram;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.Shape;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.diagram.Diagram;
import com.renririx.ooxml.dmlrenderer.ShapeRenderer;
import com.renririx.ooxml.fixedmodel.Page;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

public class DiagramRenderer {
    static Graphics2D g2d;
    public static int renderDiagram(Graphics2D g2, RenderingContext renderingContext, Diagram diagram, Rectangle2D bounds, Page page) {
        g2.setColor(Color.gray);
        g2.drawRect((int) diagram.getRect().getX(), (int) diagram.getRect().getY(), (int) diagram.getRect().getWidth(), (int) diagram.getRect().getHeight());
        
        ArrayList shapes = diagram.getShapes();

        for (int i = 0; i < shapes.size(); i++) {
            
            Shape shape = (Shape) shapes.get(i);
            // Example: node order 2 with offset 1 gives 200 + 99 = 299; with offset 0 it gives
            // 200.
            int temp = shape.getNodeOrder() * 100;
            int zOrder = shape.getZOrderOffset() * 100;
            if (zOrder!=0)
            {
                zOrder -= 1;
            }
            shape.setShapeOrder(temp + zOrder);
        }
        // The sort uses Shape's own comparison, run only after every shape order has been set.
        Collections.sort(shapes);
        for (int i = 0; i < shapes.size(); i++) {
           
            Shape shape = (Shape) shapes.get(i);
            ShapeProperties sp = shape.getShapeProperties();
            ShapeRenderer sr = new ShapeRenderer(sp, shape.isGrouped());
            // Hidden geometry skips render, but the shape's text is still drawn below.
            if (!shape.isHideGeometry()) {
                sr.render(g2, renderingContext);
            }
            sr.renderText(g2, renderingContext, page, shape.getTextElements(false, false));
        }
        return 0;
    }
}
