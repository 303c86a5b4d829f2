package com.fenrevia.pdf.acroforms.xfa.shadings;

import org.jpedal.color.PdfPaint;

/**
 * XFA linear fill: the start colour blends into the end colour across the box. type gives the
 * direction: 0 to the right, 1 to the bottom, 2 to the left, 3 to the top. With extend 0 the
 * fill stops at the box; otherwise the end colours carry on beyond it.
 */
class LinearShadeContext extends XFAShadeContext {

    private final int type;
    private final int extend;

    LinearShadeContext(final float[] values, final int type, final int extend, final PdfPaint sCol, final PdfPaint eCol) {
        super(values, sCol, eCol);
        this.type = type;
        this.extend = extend;
    }

    @Override
    protected int colorAt(final double u, final double v) {
        final double bx = values[0], by = values[1], bw = values[2], bh = values[3];
        // With extend 0, a point outside the box is fully transparent (ARGB 0). Otherwise t falls
        // below 0 or above 1 there, and mix clamps it to the end colours.
        if (extend == 0 && (u < bx || u > bx + bw || v < by || v > by + bh)) {
            return 0;
        }
        final double t;
        switch (type) {
            case 1: // to the bottom: top of the box (y + h) is the start
                // With a box y of 100 and h of 50, v 150 gives t 0 and v 100 gives t 1. A zero
                // height paints the start colour everywhere.
                t = bh == 0 ? 0 : (by + bh - v) / bh;
                break;
            case 2: // to the left
                t = bw == 0 ? 0 : (bx + bw - u) / bw;
                break;
            case 3: // to the top
                t = bh == 0 ? 0 : (v - by) / bh;
                break;
            default: // to the right
                t = bw == 0 ? 0 : (u - bx) / bw;
                break;
        }
        return mix(t);
    }
}
