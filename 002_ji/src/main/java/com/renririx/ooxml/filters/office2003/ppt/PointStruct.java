package com.renririx.ooxml.filters.office2003.ppt;

/**
 * A point or size of a presentation record, in master units (576 per inch).
 */
public class PointStruct
{
    /**
     * Coordinates are kept as read, with no conversion: 576 is one inch.
     */
    public int X;
    public int Y;

    public PointStruct(int x, int y)
    {
        X = x;
        Y = y;
    }
}
