/*
 * Describes one border: where it sits, its line style, width, spacing and colour. copy merges
 * another border's settings into this one. equals compares two borders field by field and treats a
 * missing colour as matching any colour. The unset markers are -1 for location, STYLE_SINGLE for
 * style, zero for size and space, and null for colour.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;

public class Border {

    public static final int LOCATION_LEFT = 0;
    public static final int LOCATION_RIGHT = 1;
    public static final int LOCATION_TOP = 2;
    public static final int LOCATION_BOTTOM = 3;
    public static final int LOCATION_BETWEEN = 4;
    public static final int LOCATION_INSIDE_H = 5;
    public static final int LOCATION_INSIDE_V = 6;
    public static final int LOCATION_BOTTOM_LEFT_TO_TOP_RIGHT = 7;
    public static final int LOCATION_TOP_LEFT_TO_BOTTOM_RIGHT = 8;

    /**
     * LineElement draws single, dash, dotted and outset with their own strokes and draws nothing
     * for nil.
     */
    public static final int STYLE_SINGLE = 0;
    public static final int STYLE_DASH = 1;
    public static final int STYLE_DOTTED = 2;
    public static final int STYLE_NIL = 3;
    public static final int STYLE_DOUBLE = 4;
    public static final int STYLE_OUTSET = 6;

    protected int location = -1;
    protected int style = STYLE_SINGLE;
    protected float size = 0;
    protected int space = 0;
    protected Color color = null;

    public Border() {
    }

    public Border(int location, float size, Color color, int style, int space) {
        this.location = location;
        this.size = size;
        this.color = color;
        this.style = style;
        this.space = space;
    }

    /**
     * A field is taken from border only when border's value differs from its unset marker. With
     * overwrite false, only fields still at their own marker are filled. Because STYLE_SINGLE
     * doubles as unset, a single-style source never replaces another style. For example, this
     * {size 0, style DASH} copying {size 2, style SINGLE} with overwrite false ends with size 2
     * and style DASH.
     */
    public void copy(Border border, boolean overwrite) {

        if (border.location != -1) {
            if (overwrite || this.location == -1) {
                this.location = border.location;
            }
        }

        if (border.style != STYLE_SINGLE) {
            if (overwrite || this.style == STYLE_SINGLE) {
                this.style = border.style;
            }
        }

        if (border.size != 0) {
            if (overwrite || this.size == 0) {
                this.size = border.size;
            }
        }

        if (border.space != 0) {
            if (overwrite || this.space == 0) {
                this.space = border.space;
            }
        }

        if (border.color != null) {
            if (overwrite || this.color == null) {
                this.color = border.color;
            }
        }
    }

    public int getLocation() {
        return location;
    }

    public int getStyle() {
        return style;
    }

    public float getSize() {
        return size;
    }

    public int getSpace() {
        return space;
    }

    public Color getColor() {
        return color;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setSpace(int space) {
        this.space = space;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Colours are compared only when both are non-null, so a border with no colour equals one with
     * any colour if every other field matches. This method overloads Object.equals rather than
     * overriding it, so code calling equals(Object) uses identity.
     */
    public boolean equals(Border border) {
        if (border==null) {
            return false;
        }
        if (border.color != null && this.color != null) {
            if (!this.color.equals(border.color)) {
                return false;
            }
        }
        if (location != border.location) {
            return false;
        }
        if (size != border.size) {
            return false;
        }
        if (space != border.space) {
            return false;
        }
        if (style != border.style) {
            return false;
        }
        return true;
    }
}
