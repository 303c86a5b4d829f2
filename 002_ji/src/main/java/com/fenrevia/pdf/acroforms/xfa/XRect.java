package com.fenrevia.pdf.acroforms.xfa;

/**
 * A rectangle in XFA page space, in points: x and y from the top left, w and h its size. The move
 * methods shift it in place.
 */
public class XRect {

    /**
     * All default to 0; the two-argument constructor leaves w and h at 0. y changes only through
     * moveFromY, and w never after construction.
     */
    private double x, y, w, h;

    public XRect() {
    }

    public XRect(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public XRect(final double x, final double y, final double w, final double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }

    public void setX(final double x) {
        this.x = x;
    }

    public void setH(final double h) {
        this.h = h;
    }

    /**
     * Shifts the rectangle right by dx (left when negative).
     */
    public void moveFromX(final double dx) {
        x += dx;
    }

    /**
     * Shifts the rectangle down by dy (up when negative).
     */
    public void moveFromY(final double dy) {
        // y grows downwards from the top edge: y = 50 moved by -10 gives 40.
        y += dy;
    }

    @Override
    public String toString() {
        return "XRect{x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + '}';
    }
}
