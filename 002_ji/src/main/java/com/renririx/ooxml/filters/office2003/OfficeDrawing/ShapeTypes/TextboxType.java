package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/** The text box preset (type 202): a rectangle whose whole area holds text. */
public class TextboxType extends ShapeType
{
    public TextboxType()
    {
        TypeCode = 202;
        Path = "m,l,21600r21600,l21600,xe";
        // Text may use the whole shape, with no inset from the edges.
        TextboxRectangle = "0,0,21600,21600";
    }
}
