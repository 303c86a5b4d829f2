/*
 * Decodes a packed color value into an AWT Color. ByteUtils.GetBytes splits it into four bytes:
 * the first three give red, green and blue, and bit 0x08 of the fourth selects a scheme palette
 * entry instead, looked up through the context's PptSchemeColors.
 */
package com.renririx.ooxml.ppt;

import com.renririx.util.ByteUtils;

import java.awt.Color;

public class PptColor {
    protected Color color;

    public PptColor(int argb, PptContext context) {
        color = new Color(255, 255, 255);
        byte[] bytes = ByteUtils.GetBytes(argb);
        boolean fInvertPaletteColor = ((0x01 & bytes[3]) != 0);
        boolean fInvertTintShade = ((0x02 & bytes[3]) != 0);
        boolean fFrozenColor = ((0x04 & bytes[3]) != 0);
        boolean fPaletteColor = ((0x08 & bytes[3]) != 0);
        boolean fPaletteRGB = ((0x10 & bytes[3]) != 0);
        int red = 0;
        int green = 0;
        int blue = 0;

        red = bytes[0];
        // Java bytes are signed, so -1 becomes 255.
        if (red < 0)
            red = 256 + red;
        green = bytes[1];
        if (green < 0)
            green = 256 + green;
        blue = bytes[2];
        if (blue < 0)
            blue = 256 + blue;
        
        if (fPaletteColor)
        {
            color=context.getSchemeColors().getColor(red);
        }
        else
            color = new Color(red, green, blue);
    }

    public Color getColor() {
        return color;
    }
}
