package com.renririx.ooxml.layoutengine.text;

/**
 * A free horizontal stretch of a text line, from startX to endX, between floating objects.
 */
public class LineSegment
{
    private double startX;
    private double endX;

    /**
     * The free width is endX - startX.
     */
    public LineSegment(double startX, double endX)
    {
        this.startX = startX;
        this.endX = endX;
    }

    public double getStartX()
    {
        return startX;
    }

    public void setStartX(double startX)
    {
        this.startX = startX;
    }

    public double getEndX()
    {
        return endX;
    }

    public void setEndX(double endX)
    {
        this.endX = endX;
    }
}
