package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/** The line preset (type 20): from the top left to the bottom right of its box. */
public class LineType extends ShapeType
{
    public LineType()
    {
        TypeCode = 20;
        Path = "m,l21600,21600e";
        // Not filled, since a line encloses no area; it is still stroked.
        Filled = false;
    }
}
