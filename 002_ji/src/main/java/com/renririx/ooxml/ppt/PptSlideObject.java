package com.renririx.ooxml.ppt;

import java.awt.geom.Rectangle2D;

/**
 * Something placed on a binary-format slide, with its rectangle on the slide in points: type 1 is
 * a PptShape, type 2 a PptTable.
 */
public class PptSlideObject
{
    protected int type;
    /**
     * Null until setRect is called; the constructor sets only the type.
     */
    protected Rectangle2D.Float rect;

    public PptSlideObject(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public Rectangle2D.Float getRect()
    {
        return rect;
    }

    public void setRect(Rectangle2D.Float rect)
    {
        this.rect = rect;
    }
}
