package com.fenrevia.pdf.acroforms.xfa.shadings;

import org.jpedal.color.PdfPaint;

/**
 * XFA radial fill round the centre of the box, out to the circle through its corners. type 0
 * goes from the start colour at the centre to the end colour at the edge; type 1 the other way.
 */
class RadialShadeContext extends XFAShadeContext {

    private final int type;

    RadialShadeContext(final float[] values, final int type, final PdfPaint sCol, final PdfPaint eCol) {
        super(values, sCol, eCol);
        this.type = type;
    }

    @Override
    protected int colorAt(final double u, final double v) {
        final double cx = values[0] + values[2] / 2.0;
        final double cy = values[1] + values[3] / 2.0;
        // The radius is half the diagonal, so a 6 by 8 box gives 5 and its corners reach t 1.
        final double radius = Math.hypot(values[2] / 2.0, values[3] / 2.0);
        final double t = radius == 0 ? 0 : Math.hypot(u - cx, v - cy) / radius;
        // Type 1 reverses the blend; any other type runs from the centre outwards.
        return mix(type == 1 ? 1 - t : t);
    }
}
