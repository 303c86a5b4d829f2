package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/** The picture frame preset (type 75): a rectangle filled by its picture, drawn without a line. */
public class PictureFrameType extends ShapeType
{
    public PictureFrameType()
    {
        TypeCode = 75;
        Path = "m@4@5l@4@11@9@11@9@5xe";
        // Each formula refers to earlier results by @n, so the order of this list must be kept.
        Formulas = formulas(new String[] { "if lineDrawn pixelLineWidth 0", "sum @0 1 0", "sum 0 0 @1", "prod @2 1 2",
            "prod @3 21600 pixelWidth", "prod @3 21600 pixelHeight", "sum @0 0 1", "prod @6 1 2", "prod @7 21600 pixelWidth",
            "sum @8 21600 0", "prod @7 21600 pixelHeight", "sum @10 21600 0" });
        Stroked = false;
    }
}
