package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/** The ellipse preset (type 3). */
public class OvalType extends ShapeType
{
    public OvalType()
    {
        TypeCode = 3;
        Path = "m10800,qx,10800,10800,21600,21600,10800,10800,xe";
        // The text box is inset by 3163 on each side: 21600 - 3163 = 18437.
        TextboxRectangle = "3163,3163,18437,18437";
        ConnectorLocations = "10800,0;3163,3163;0,10800;3163,18437;10800,21600;18437,18437;21600,10800;18437,3163";
    }
}
