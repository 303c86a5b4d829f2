/*
 * Builds a VML shape type from a binary preset shape definition. Ovals and lines come back as an
 * empty ShapeType, while every other preset gets its adjustment values, path, formulas, a fixed
 * coordinate size, a text box and an id taken from its type code.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.LineType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.OvalType;
import com.renririx.ooxml.vml.ShapeType;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.util.ArrayList;

public class ShapeTypeMapper {
    // /<summary>
    // / Translation between shapetype spec. and internal shape type class
    // /</summary>
    public static ShapeType mapShape (com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType shapeType,
            Context context) {
        ShapeType shape = new ShapeType ();

        if (shapeType instanceof OvalType) {
            // ovals are returned unmapped
        } else if (shapeType instanceof LineType) {
            // lines are returned unmapped
        } else {
            // Adjustment values and path are copied only when present; formulas are copied element
            // by element into a new list, so an empty list sets no equations.
            if (shapeType.AdjustmentValues != null) {
                shape.addAdjValues (shapeType.AdjustmentValues);
            }
            if (shapeType.Path != null) {
                shape.setPath (shapeType.Path);
            }

            if (shapeType.Formulas != null && shapeType.Formulas.size () > 0) {
                ArrayList mapFormulas = new ArrayList ();
                for (int i = 0; i < shapeType.Formulas.size (); i++) {
                    mapFormulas.add ((String) shapeType.Formulas.get (i));
                }

                shape.setEquations (mapFormulas);
            }

            // Every mapped preset gets the same 21600 by 21600 coordinate space, whatever its
            // path.
            shape.setCoordSizeHeight (21600);
            shape.setCoordSizeWidth (21600);
            shape.setTextBoxProperties (new TextBoxProperties (context));
            if (shapeType.TextboxRectangle != null && shapeType.TextboxRectangle.split (",").length == 4) {
                String coordStr = "";

                for (int i = 0; i < shapeType.TextboxRectangle.split (",").length; i++) {
                    float coord = -1;
                    if (shapeType.TextboxRectangle.split (",")[i].indexOf ('@') > -1) {
                        i = shapeType.TextboxRectangle.split (",").length;
                    } else {
                        coord = Float.parseFloat (shapeType.TextboxRectangle.split (",")[i]);
                    }
                    coordStr = coordStr + coord / 62f + ",";
                }
                coordStr.substring (0, coordStr.length () - 1);
            }
            // The id is the decimal text of the type code; the oval and line branches set no id.
            shape.setId ("" + shapeType.getTypeCode ());
        }
        
        
        return shape;
    }
    
    /**
     * Resolves the numeric code to its preset through ShapeType.GetShapeType and maps that.
     */
    public static ShapeType mapShape(int shapeTypeCode, Context context) {
        return mapShape(com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType.GetShapeType(shapeTypeCode),
                context);
    }
}
