/*
 * Saves and restores the paint, stroke and transform of a Graphics2D, and holds per-object path
 * drawing settings.
 */
package com.renririx.ooxml.common;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class J2dObjectState {

	// save states
    public static Paint paint;
    public static Stroke stroke;
    public static AffineTransform transform;
    public static Shape clip;

    public GeneralPath   path;
    
    public int           bkMode;
    public int           windingRule;
    public int           meterLimit;

    public boolean       useCreatePen;
    public int           scaleMode;
    public AffineTransform   pathTransform;
    /**
     * The saved values are static, so all instances share one slot, and a second call overwrites
     * the first before any restore.
     */
    public static void  saveState(Graphics2D g2d) {
        paint = g2d.getPaint();
        stroke = g2d.getStroke();
        transform = g2d.getTransform();
    }
    
    /**
     * Expects an earlier saveState, because it reapplies whatever the static fields hold.
     */
    public static void restoreState(Graphics2D g2d)    {
        // restore the paint, stroke and transform saved by saveState
        g2d.setPaint(paint);
        g2d.setStroke(stroke);
        g2d.setTransform(transform);
    }
}
