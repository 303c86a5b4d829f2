/*
 * Holds a line segment between two points, with a width, a colour and a border style, and draws it
 * with a stroke chosen from that style. Offsets set through offsetX and offsetY shift the drawn
 * line without changing the stored points. getRect moves the stored rectangle by the vertical
 * offset. The point objects are kept by reference, so the setters change the caller's points in
 * place.
 */
package com.renririx.ooxml.fixedmodel.basicshapes;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.Border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LineElement extends Element {

    protected Color color = null;
    private Point2D.Float point1 = null;
    private Point2D.Float point2 = null;
    private float size = 1;
    private int style = 0;
    private float offsetY = 0;
    private float offsetX = 0;
    /**
     * Part of offsetY already added to rect.y by getRect, so repeated calls do not add the same
     * offset twice.
     */
    private float appliedOffsetY = 0;

    public LineElement(Rectangle2D.Float rect, Color color, Point2D.Float point1, Point2D.Float point2, float size, int style) {
        super(rect);
        this.rect = rect;
        this.color = color;
        this.point1 = point1;
        this.point2 = point2;
        this.size = size;
        this.style = style;
        // With no rectangle given, the bounds come from the two points, and width or height can be
        // negative. For example, (10,20) to (4,20) gives x 10, width -6 and height 0.
        if (rect == null) {
            this.rect = new Rectangle2D.Float(point1.x, point1.y, point2.x - point1.x, point2.y - point1.y);
        }
    }

    public float getPoint1Y() {
        return point1.y;
    }

    public void setPoint1Y(float y) {
        point1.y = y;
    }

    public void setPoint1X(float x) {
        point1.x = x;
    }

    public float getPoint1X() {
        return point1.x;

    }

    public float getPoint2Y() {
        return point2.y;
    }

    public void setPoint2Y(float y) {
        point2.y = y;
    }

    public void setPoint2X(float x) {
        point2.x = x;
    }

    public float getPoint2X() {
        return point2.x;
    }

    @Override
    public void render(Graphics2D g2d, RenderingContext context, Page page) {

        // Lines thinner than 0.01, or with a missing point, draw nothing.
        if (size < 0.01 || point1 == null || point2 == null) {
            return;
        }

        if (style == Border.STYLE_NIL) {
            return;
        }
        // Offsets apply only to these copies, so the stored points stay as they were.
        Point2D.Float newPoint1 = new Point2D.Float(point1.x + offsetX, point1.y + offsetY);
        Point2D.Float newPoint2 = new Point2D.Float(point2.x + offsetX, point2.y + offsetY);

        // With no colour, the paint left on g2d by earlier drawing is used.
        if (color != null) {
            g2d.setPaint(color);
        }

        // A style without a branch below, such as double, keeps whatever stroke the Graphics2D
        // already has.
        if (style == Border.STYLE_SINGLE) {
            g2d.setStroke(new BasicStroke(size));
        }

        if (style == Border.STYLE_DASH) {
            // Dash and gap lengths are four times the width, so width 2 gives 8 on and 8 off,
            // starting at phase 1.5. Widths of 4.5 or more switch to square caps, a miter limit of
            // 10 and phase 10.5.
            float dash1[] = {size * 4.0f};
            BasicStroke stroke = new BasicStroke(size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dash1, 1.5f);
            if (size >= 4.5) {
                dash1 = new float[]{size * 4.0f};
                stroke = new BasicStroke(size, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash1, 10.5f);
            }
            g2d.setStroke(stroke);
        }

        if (style == Border.STYLE_DOTTED) {
            BasicStroke stroke;
            // The dot pattern scales with the width. Width 2 gives {0.1, 0.1, 2}, and width 0.5
            // falls to the next branch, giving about {0.038, 0.042, 1}.
            if (size > 1) {
                float dash1[] = {size / 20, size / 20, size};
                stroke = new BasicStroke(size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0.5f, dash1, 0.5f);
            } else if (size >= 0) {
                float dash1[] = {size / 13, size / 12, size * 2};
                stroke = new BasicStroke(size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0.5f, dash1, 0.5f);
            } else {
                float dash1[] = {size / 15, size / 15, size * 4};
                stroke = new BasicStroke(size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0.5f, dash1, 0.5f);
            }
            g2d.setStroke(stroke);
        }

        if (style == Border.STYLE_OUTSET) {
            g2d.setStroke(new BasicStroke(size));
        }
        g2d.draw(new Line2D.Float(newPoint1, newPoint2));
    }

    public float getSize() {
        return size;
    }

    public Color getColor() {
        return color;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Replaces any earlier vertical shift; both render and getRect read it.
     */
    public void offsetY(float offset) {
        offsetY = offset;
    }

    /**
     * The horizontal shift affects drawing only; getRect ignores it.
     */
    public void offsetX(float offset) {
        offsetX = offset;
    }

    // Applies the vertical offset to the stored rectangle once, adjusting only for any change since.
    @Override
    public Rectangle2D.Float getRect() {
        // Setting the offset to 5 and then to 8 adds 5 on the first call and 3 on the next.
        rect.y += offsetY - appliedOffsetY;
        appliedOffsetY = offsetY;
        return rect;
    }
}
