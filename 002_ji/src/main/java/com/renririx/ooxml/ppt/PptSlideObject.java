package com.renririx.ooxml.ppt;

/**
 * Something placed on a binary-format slide: type 1 is a PptShape, type 2 a PptTable.
 */
public class PptSlideObject
{
    protected int type;

    public PptSlideObject(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
