// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

public class Color
{
    private final int argb;

    private Color(int argb)
    {
        this.argb = argb;
    }

    public static Color getTransparent()
    {
        return new Color(0x00FFFFFF);
    }

    public static Color getRed()
    {
        return new Color(0xFFFF0000);
    }

    public static Color getGreen()
    {
        return new Color(0xFF008000);
    }

    public static Color getBlue()
    {
        return new Color(0xFF0000FF);
    }

    public int toArgb()
    {
        return argb;
    }
}
