package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

import java.util.ArrayList;

/**
 * A preset shape of the binary drawing format (MSOSPT): its type code and its VML definition
 * (path, formulas, adjustment values, handles, text box rectangle, connector locations) in a
 * 21600 by 21600 coordinate space.
 */
public class ShapeType
{
    public int TypeCode;
    public boolean ShapeConcentricFill;
    public int Joins;
    public String Path;
    public ArrayList Formulas;
    public String AdjustmentValues;
    public String ConnectorLocations;
    public String TextboxRectangle;
    public ArrayList Handles;
    /**
     * Presets are filled and stroked unless a subclass turns one off, as the line and picture
     * frame types do.
     */
    public boolean Filled = true;
    public boolean Stroked = true;

    public int getTypeCode()
    {
        return TypeCode;
    }

    /** The preset shape for a type code, or null for a code without a definition here. */
    public static ShapeType GetShapeType(int typeCode)
    {
        // A new instance is returned on each call, so callers may change its fields without
        // touching other shapes.
        switch (typeCode)
        {
            case 1: return new RectangleType();
            case 2: return new RoundedRectangleType();
            case 3: return new OvalType();
            case 4: return new DiamondType();
            case 20: return new LineType();
            case 32: return new StraightConnectorType();
            case 61: return new WedgeRectCalloutType();
            case 75: return new PictureFrameType();
            case 202: return new TextboxType();
            default: return null;
        }
    }

    static ArrayList formulas(String[] list)
    {
        ArrayList f = new ArrayList();
        for (int i = 0; i < list.length; i++)
            f.add(list[i]);
        return f;
    }

    static class RectangleType extends ShapeType
    {
        RectangleType()
        {
            TypeCode = 1;
            // A closed path over the full 21600 square, with connectors at the middle of each
            // side.
            Path = "m,l,21600r21600,l21600,xe";
            ConnectorLocations = "10800,0;0,10800;10800,21600;21600,10800";
        }
    }

    static class RoundedRectangleType extends ShapeType
    {
        RoundedRectangleType()
        {
            TypeCode = 2;
            // #0 is the corner radius as a share of the shorter side
            AdjustmentValues = "3600";
            Path = "m@0,qx0@0l0@2qy@0,21600l@1,21600qx21600@2l21600@0qy@1,xe";
            // @3 is @0 times 0.2929. With the default 3600 that is about 1054, the text box inset.
            Formulas = formulas(new String[] { "val #0", "sum width 0 #0", "sum height 0 #0", "prod @0 2929 10000",
                "sum width 0 @3", "sum height 0 @3" });
            TextboxRectangle = "@3,@3,@4,@5";
        }
    }

    static class DiamondType extends ShapeType
    {
        DiamondType()
        {
            TypeCode = 4;
            Path = "m10800,l,10800,10800,21600,21600,10800xe";
            TextboxRectangle = "5400,5400,16200,16200";
            ConnectorLocations = "10800,0;0,10800;10800,21600;21600,10800";
        }
    }

    static class StraightConnectorType extends ShapeType
    {
        StraightConnectorType()
        {
            TypeCode = 32;
            Path = "m,l21600,21600e";
            Filled = false;
        }
    }
}
