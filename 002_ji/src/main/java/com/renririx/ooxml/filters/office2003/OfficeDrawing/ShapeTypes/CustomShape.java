package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/** A shape drawn by its own geometry (type 0), with a path built from its vertices and segments. */
public class CustomShape extends ShapeType
{
    public CustomShape()
    {
        TypeCode = 0;
    }

    /**
     * Path is taken as given; formulas and handles stay null.
     */
    public CustomShape(String path)
    {
        TypeCode = 0;
        Path = path;
    }
}
