package com.renririx.ooxml.filters.office2003.ppt;

/**
 * A text colour (ColorIndexStruct): red, green, blue and an index byte, 0 to 7 for a colour of
 * the slide's scheme; Index is negative (0xFE as a signed byte) for a direct RGB colour.
 */
public class ColorIndexStruct
{
    public int Red;
    public int Green;
    public int Blue;
    public int Index;

    public ColorIndexStruct(int value)
    {
        Red = value & 0xFF;
        Green = (value >> 8) & 0xFF;
        Blue = (value >> 16) & 0xFF;
        // Example: 0xFE0000FF gives red 255, green 0, blue 0 and Index -2.
        Index = (byte)((value >> 24) & 0xFF);
    }
}
