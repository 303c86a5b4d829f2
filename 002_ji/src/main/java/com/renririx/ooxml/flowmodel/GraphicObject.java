/*
 * Base for objects placed in the flow, such as frames and checkboxes. It holds a type code from
 * the TYPE constants, the properties, the object rectangle and a flag for a fixed vertical
 * position. The type starts at -1 and props at null until a subclass or caller sets them. The
 * rectangle starts empty at the origin.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.geom.Rectangle2D;

public class GraphicObject {

    public static final int TYPE_DML = 1;
    public static final int TYPE_VML = 2;
    public static final int TYPE_FRAME = 3;
    public static final int TYPE_CHECKBOX = 4;
    public static final int TYPE_BASIC_RECT = 5;
    public static final int TYPE_IMAGE = 6;

    protected int type = -1;
    protected GraphicObjectProperties props = null;
    protected Rectangle2D.Float objectRect = new Rectangle2D.Float();
    protected boolean verticalPositionFixed = false;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public GraphicObjectProperties getProps() {
        return props;
    }

    public void setProps(GraphicObjectProperties props) {
        this.props = props;
    }

    public Rectangle2D.Float getObjectRect() {
        return objectRect;
    }

    public void setObjectRect(Rectangle2D.Float objectRect) {
        this.objectRect = objectRect;
    }

    public boolean isVerticalPositionFixed() {
        return verticalPositionFixed;
    }

    public void setVerticalPositionFixed(boolean verticalPositionFixed) {
        this.verticalPositionFixed = verticalPositionFixed;
    }
}
