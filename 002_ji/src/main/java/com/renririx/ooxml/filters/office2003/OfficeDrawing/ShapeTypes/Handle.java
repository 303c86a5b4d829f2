package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/** A handle of a preset shape: the adjustment values it moves, as "#0,#1", and its limits. */
public class Handle
{
    /**
     * Each field stays null unless set; none has a default value.
     */
    public String position;
    public String xrange;
    public String yrange;
    public String switchHandle;
    public String polar;
    public String radiusrange;
}
