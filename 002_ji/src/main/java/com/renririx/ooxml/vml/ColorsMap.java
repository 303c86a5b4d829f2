package com.renririx.ooxml.vml;

import java.awt.Color;

/**
 * One stop of a VML gradient's colors attribute: a position and the colour there.
 */
public class ColorsMap
{
    private double position;
    private Color color;

    /**
     * Stored as given; the position is not range-checked.
     */
    public ColorsMap(double position, Color color)
    {
        this.position = position;
        this.color = color;
    }

    public double getPosition()
    {
        return position;
    }

    public Color getColor()
    {
        return color;
    }
}
