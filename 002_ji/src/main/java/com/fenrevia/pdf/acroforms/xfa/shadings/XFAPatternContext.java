package com.fenrevia.pdf.acroforms.xfa.shadings;

import org.jpedal.color.PdfPaint;

/**
 * XFA pattern fill: lines of the end colour, 1pt wide every 5pt, over the start colour. Types:
 * 2 cross hatch, 3 cross diagonal, 4 diagonal left, 5 diagonal right, 6 horizontal, 7 vertical.
 */
class XFAPatternContext extends XFAShadeContext {

    private static final double SPACING = 5, LINE = 1;

    private final int patternType;

    XFAPatternContext(final float[] values, final int patternType, final PdfPaint sCol, final PdfPaint eCol) {
        super(values, sCol, eCol);
        this.patternType = patternType;
    }

    private static boolean onLine(final double d) {
        // In Java, % keeps the sign of the dividend, so -1 % 5 is -1. Adding SPACING maps it to 4,
        // which keeps lines evenly spaced on both sides of the box origin.
        final double m = d % SPACING;
        return (m < 0 ? m + SPACING : m) < LINE;
    }

    @Override
    protected int colorAt(final double u, final double v) {
        // Lines are counted from the box's corner, so the first one lies on its edge.
        final double du = u - values[0];
        final double dv = v - values[1];
        final boolean line;
        switch (patternType) {
            case 2:
                line = onLine(du) || onLine(dv);
                break;
            case 3:
                // du + dv and du - dv each stay constant along one of the two diagonals.
                line = onLine(du + dv) || onLine(du - dv);
                break;
            case 4:
                line = onLine(du + dv);
                break;
            case 5:
                line = onLine(du - dv);
                break;
            case 6:
                line = onLine(dv);
                break;
            // Type 7, and any unknown type, draws vertical lines.
            default:
                line = onLine(du);
                break;
        }
        return mix(line ? 1 : 0);
    }
}
