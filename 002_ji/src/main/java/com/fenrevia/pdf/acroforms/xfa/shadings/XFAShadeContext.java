package com.fenrevia.pdf.acroforms.xfa.shadings;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.PdfPaint;

/**
 * Paint context of an XFA fill over a box. values holds the box [x, y, w, h] in page space
 * (points, y up). setValues gives the device origin and scaling: a device pixel (dx, dy) is the
 * page point ((dx - x) / scaling, cropH - (dy - y) / scaling). Subclasses give the colour of each
 * page point.
 */
abstract class XFAShadeContext implements PaintContext {

    /**
     * The array is held as given, so later changes to it show in the fill.
     */
    protected final float[] values;
    protected final Color startColor, endColor;
    private int x, y, cropH;
    private float scaling = 1;

    XFAShadeContext(final float[] values, final PdfPaint sCol, final PdfPaint eCol) {
        this.values = values;
        // true makes Color read the top byte as alpha instead of making the colour opaque.
        this.startColor = new Color(sCol.getRGB(), true);
        this.endColor = new Color(eCol.getRGB(), true);
    }

    void setValues(final int x, final int y, final float scaling, final int cropH) {
        this.x = x;
        this.y = y;
        // Zero scaling is taken as 1, so getRaster never divides by zero.
        this.scaling = scaling == 0 ? 1 : scaling;
        this.cropH = cropH;
    }

    /**
     * The ARGB colour at page point (u, v).
     */
    protected abstract int colorAt(double u, double v);

    /**
     * The colour at fraction t (0..1) of the way from the start to the end colour.
     */
    protected int mix(final double t) {
        // t is clamped, so callers may pass values outside 0..1. With a start red of 0 and an end
        // red of 200, t 0.25 gives red 50.
        final double f = Math.max(0, Math.min(1, t));
        final int a = (int) Math.round(startColor.getAlpha() + (endColor.getAlpha() - startColor.getAlpha()) * f);
        final int r = (int) Math.round(startColor.getRed() + (endColor.getRed() - startColor.getRed()) * f);
        final int g = (int) Math.round(startColor.getGreen() + (endColor.getGreen() - startColor.getGreen()) * f);
        final int b = (int) Math.round(startColor.getBlue() + (endColor.getBlue() - startColor.getBlue()) * f);
        // The colour is packed as ARGB to match ColorModel.getRGBdefault.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(final int xStart, final int yStart, final int w, final int h) {
        final WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
        final int[] data = new int[w * h];
        for (int j = 0; j < h; j++) {
            // Device y grows downwards and page y upwards, hence cropH minus. With y 0, scaling 2
            // and cropH 800, device row 100 is page v 750.
            final double v = cropH - (yStart + j - y) / (double) scaling;
            for (int i = 0; i < w; i++) {
                // With x 0 and scaling 2, device column 100 is page u 50.
                final double u = (xStart + i - x) / (double) scaling;
                data[j * w + i] = colorAt(u, v);
            }
        }
        raster.setDataElements(0, 0, w, h, data);
        return raster;
    }
}
