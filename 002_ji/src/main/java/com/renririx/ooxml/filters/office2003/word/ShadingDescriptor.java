package com.renririx.ooxml.filters.office2003.word;

import java.awt.Color;

/**
 * Shading (SHD80 of 2 bytes, or SHD of 10 bytes): foreground and background colours and the
 * pattern (ipat); getShadingColor gives the one colour that fills the area.
 */
public class ShadingDescriptor
{
    /**
     * Indexed by ico. Entry 0 is never used as a colour because ico() returns null for it.
     */
    private static final int[] ICO_RGB = { -1, 0x000000, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0xFFFF00, 0xFFFFFF,
        0x000080, 0x008080, 0x008000, 0x800080, 0x800000, 0x808000, 0x808080, 0xC0C0C0 };

    /** null for automatic */
    public Color cvFore;
    public Color cvBack;
    public int ipat;

    public ShadingDescriptor(byte[] bytes)
    {
        // Ten or more bytes are an SHD: two 4-byte colours, then a 2-byte ipat. Two to nine bytes
        // are an SHD80.
        if (bytes.length >= 10)
        {
            cvFore = colorRef(bytes, 0);
            cvBack = colorRef(bytes, 4);
            ipat = (bytes[8] & 0xFF) | ((bytes[9] & 0xFF) << 8);
        }
        else if (bytes.length >= 2)
        {
            // Bits 0-4 are the foreground ico, 5-9 the background ico, 10-15 ipat. For example,
            // 0x0421 gives black on black with ipat 1.
            int v = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
            cvFore = ico(v & 0x1F);
            cvBack = ico((v >> 5) & 0x1F);
            ipat = (v >> 10) & 0x3F;
        }
        else
            throw new wordException("Cannot parse the struct SHD, the length of the struct doesn't match");
    }

    private static Color colorRef(byte[] b, int p)
    {
        // fAuto is the top byte 0xFF
        if ((b[p + 3] & 0xFF) == 0xFF)
            return null;
        // Bytes run red, green, blue.
        return new Color(b[p] & 0xFF, b[p + 1] & 0xFF, b[p + 2] & 0xFF);
    }

    private static Color ico(int i)
    {
        // Zero and indexes beyond the table both mean automatic.
        if (i <= 0 || i >= ICO_RGB.length)
            return null;
        return new Color(ICO_RGB[i]);
    }

    /**
     * The colour of the shaded area: the background for a clear pattern, the foreground for a
     * solid one, and the two mixed by the pattern's percentage otherwise; null when nothing is
     * shaded.
     */
    public Color getShadingColor()
    {
        float percent;
        if (ipat == 0)
            percent = 0;
        else if (ipat == 1)
            percent = 100;
        else if (ipat >= 2 && ipat <= 13)
        {
            int[] p = { 5, 10, 20, 25, 30, 40, 50, 60, 70, 75, 80, 90 };
            percent = p[ipat - 2];
        }
        else if (ipat >= 35 && ipat <= 62)
        {
            // 28 entries for ipat 35 to 62, in order.
            float[] p = { 2.5f, 7.5f, 12.5f, 15f, 17.5f, 22.5f, 27.5f, 32.5f, 35f, 37.5f, 42.5f, 45f, 47.5f, 52.5f, 55f, 57.5f,
                62.5f, 65f, 67.5f, 72.5f, 77.5f, 82.5f, 85f, 87.5f, 92.5f, 95f, 97.5f, 97f };
            percent = p[ipat - 35];
        }
        else
            percent = 50;
        // A clear pattern returns the background even when it is automatic (null).
        if (percent == 0)
            return cvBack;
        // For mixing, an automatic foreground counts as black and an automatic background as
        // white.
        Color fore = cvFore == null ? Color.black : cvFore;
        Color back = cvBack == null ? Color.white : cvBack;
        if (percent >= 100)
            return fore;
        // For example, 25 percent black on white gives round(255 × 0.75) = 191 for each channel.
        float f = percent / 100f;
        return new Color(Math.round(fore.getRed() * f + back.getRed() * (1 - f)), Math.round(fore.getGreen() * f + back.getGreen() * (1 - f)),
            Math.round(fore.getBlue() * f + back.getBlue() * (1 - f)));
    }
}
