/*
 * Describes shape type 61 as a VML-style record by filling the inherited fields in the
 * constructor: a path, an ordered formula list, default adjust values, connection sites and one
 * drag handle. The path and the sites read formula results as @n, and each formula reads the
 * adjust values #0 and #1 or earlier results, so the formulas must keep the order in which they
 * are added.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class WedgeRectCalloutType extends ShapeType{
    public WedgeRectCalloutType()
    {
        TypeCode = 61;
        ShapeConcentricFill = false;
        Joins = 0;
        Path = "m,l0@8@12@24,0@9,,21600@6,21600@15@27@7,21600,21600,21600,21600@9@18@30,21600@8,21600,0@7,0@21@33@6,xe";
        Formulas = new java.util.ArrayList();
        // In VML, sum a b c is a + b - c, so with the default #0 of 1350 this first result @0 is
        // 9450.
        Formulas.add(new String("sum 10800 0 #0"));
        Formulas.add(new String("sum 10800 0 #1"));
        Formulas.add(new String("sum #0 0 #1"));
        Formulas.add(new String("sum @0 @1 0"));
        Formulas.add(new String("sum 21600 0 #0"));
        Formulas.add(new String("sum 21600 0 #1"));
        // if v a b yields a when v is positive, else b; with @0 at 9450 this gives 3600, while @1
        // (10800 - 25920 = -15120) picks the second value below.
        Formulas.add(new String("if @0 3600 12600"));
        Formulas.add(new String("if @0 9000 18000"));
        Formulas.add(new String("if @1 3600 12600"));
        Formulas.add(new String("if @1 9000 18000"));
        Formulas.add(new String("if @2 0 #0"));
        Formulas.add(new String("if @3 @10 0"));
        Formulas.add(new String("if #0 0 @11"));
        Formulas.add(new String("if @2 @6 #0"));
        Formulas.add(new String("if @3 @6 @13"));
        Formulas.add(new String("if @5 @6 @14"));
        Formulas.add(new String("if @2 #0 21600"));
        Formulas.add(new String("if @3 21600 @16"));
        Formulas.add(new String("if @4 21600 @17"));
        Formulas.add(new String("if @2 #0 @6"));
        Formulas.add(new String("if @3 @19 @6"));
        Formulas.add(new String("if #1 @6 @20"));
        Formulas.add(new String("if @2 @8 #1"));
        Formulas.add(new String("if @3 @22 @8"));
        Formulas.add(new String("if #0 @8 @23"));
        Formulas.add(new String("if @2 21600 #1"));
        Formulas.add(new String("if @3 21600 @25"));
        Formulas.add(new String("if @5 21600 @26"));
        Formulas.add(new String("if @2 #1 @8"));
        Formulas.add(new String("if @3 @8 @28"));
        Formulas.add(new String("if @4 @8 @29"));
        Formulas.add(new String("if @2 #1 0"));
        Formulas.add(new String("if @3 @31 0"));
        Formulas.add(new String("if #1 0 @32"));
        Formulas.add(new String("val #0"));
        Formulas.add(new String("val #1"));
        // The defaults are #0 = 1350 and #1 = 25920, so the second one lies past the 21600 edge.
        AdjustmentValues = "1350,25920";
        // These are the four edge midpoints plus @34,@35, which copy #0 and #1, so the last site
        // moves with the handle.
        ConnectorLocations = "10800,0;0,10800;10800,21600;21600,10800;@34,@35";
        Handles = new java.util.ArrayList();
        Handle handle = new Handle();
        handle.position = "#0,#1";
        Handles.add(handle);
    }

}
