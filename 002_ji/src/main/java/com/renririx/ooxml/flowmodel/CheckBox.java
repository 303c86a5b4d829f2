/*
 * Builds a checkbox graphic object holding its checked state, colour and shading. It is typed
 * TYPE_CHECKBOX, given a square object rectangle of the given size at the origin, and given fresh
 * properties that place it inline with the text.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

public class CheckBox extends GraphicObject {

    private boolean check = false;
    private Color color = null;
    private boolean shaded = false;

    public CheckBox(int size, boolean check, Color color, boolean shaded) {
        this.check = check;
        this.color = color;
        this.shaded = shaded;
        this.type = TYPE_CHECKBOX;
        this.objectRect = new Rectangle2D.Float(0, 0, size, size);
        this.props = new GraphicObjectProperties();
        props.setPosition(GraphicObjectProperties.POSITION_INLINE);
    }

    public boolean isChecked() {
        return check;
    }

    public Color getColor() {
        return color;
    }

    public boolean isShaded() {
        return shaded;
    }
}
