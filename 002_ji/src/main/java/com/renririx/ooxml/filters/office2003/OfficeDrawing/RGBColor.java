package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.awt.Color;

/**
 * A colour stored as a 32-bit value: red, green and blue in the low three bytes (red first, or
 * blue first when the order is 1), and alpha or flags in the top byte.
 */
public class RGBColor
{
    /** the order in which the colour bytes are stored */
    public static final int RED_FIRST = 0;
    public static final int BLUE_FIRST = 1;

    public int Red;
    public int Green;
    public int Blue;
    public int Alpha = 255;

    /**
     * Any order other than BLUE_FIRST reads red first. In that order 0x00336699 gives red 0x99 and
     * blue 0x33; BLUE_FIRST gives the reverse. Without hasAlpha, alpha stays 255 and the top byte
     * is ignored.
     */
    public RGBColor(int value, int order, boolean hasAlpha)
    {
        int b0 = value & 0xFF;
        int b1 = (value >> 8) & 0xFF;
        int b2 = (value >> 16) & 0xFF;
        if (order == BLUE_FIRST)
        {
            Blue = b0;
            Red = b2;
        }
        else
        {
            Red = b0;
            Blue = b2;
        }
        Green = b1;
        if (hasAlpha)
            Alpha = (value >> 24) & 0xFF;
    }

    public Color getColor()
    {
        return new Color(Red, Green, Blue, Alpha);
    }

    public String toString()
    {
        // Alpha is left out of the hex string.
        return String.format("%02X%02X%02X", Red, Green, Blue);
    }
}
