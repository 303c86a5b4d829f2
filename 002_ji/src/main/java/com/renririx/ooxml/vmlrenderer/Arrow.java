package com.renririx.ooxml.vmlrenderer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * The arrow heads drawn at the ends of lines: a filled triangle, an open (stick) head, a diamond
 * and an oval. Width and length are 0 (narrow, short), 1 (medium) or 2 (wide, long) and scale
 * with the line width.
 */
public enum Arrow
{
    SOLID, OPEN, DIAMOND, OVAL;

    /** head size in line widths for the narrow/short, medium and wide/long settings */
    private static final float[] FACTORS = { 2f, 3f, 5f };

    /**
     * Draws the head with its tip at (x, y), pointing in the direction angle (radians, in page
     * coordinates), with the graphics' current paint.
     */
    public void draw(Graphics2D g, float lineWidth, int widthIndex, int lengthIndex, double x, double y, double angle)
    {
        // Lines thinner than 1 point get heads sized as for 1. A 0.5 line with medium width
        // therefore gets a 3-point head.
        float base = Math.max(lineWidth, 1f);
        // Indexes outside 0 to 2 are clamped, so 7 gives the wide size and -1 the narrow one.
        float w = base * FACTORS[Math.max(0, Math.min(2, widthIndex))];
        float l = base * FACTORS[Math.max(0, Math.min(2, lengthIndex))];

        // The transform and stroke are restored in finally, so the caller's graphics state is
        // unchanged even if drawing fails.
        AffineTransform saved = g.getTransform();
        Stroke savedStroke = g.getStroke();
        try
        {
            g.translate(x, y);
            g.rotate(angle);
            GeneralPath p = new GeneralPath();
            switch (this)
            {
                case SOLID:
                    // The tip is at the origin with the base l behind it, so after rotation the
                    // head points along angle.
                    p.moveTo(0f, 0f);
                    p.lineTo(-l, -w / 2);
                    p.lineTo(-l, w / 2);
                    p.closePath();
                    g.fill(p);
                    break;
                case OPEN:
                    p.moveTo(-l, -w / 2);
                    p.lineTo(0f, 0f);
                    p.lineTo(-l, w / 2);
                    // The open head is stroked with the real line width, not the minimum of 1 used
                    // for sizing.
                    g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                    g.draw(p);
                    break;
                case DIAMOND:
                    // The diamond and the oval are centred on the end point rather than drawn
                    // behind it.
                    p.moveTo(l / 2, 0f);
                    p.lineTo(0f, w / 2);
                    p.lineTo(-l / 2, 0f);
                    p.lineTo(0f, -w / 2);
                    p.closePath();
                    g.fill(p);
                    break;
                case OVAL:
                    g.fill(new Ellipse2D.Float(-l / 2, -w / 2, l, w));
                    break;
            }
        }
        finally
        {
            g.setTransform(saved);
            g.setStroke(savedStroke);
        }
    }
}
