package com.renririx.ooxml.wml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;

/**
 * A w:shd element of a paragraph (kind 1), run (kind 2) or table cell (kind 3), reduced to the one
 * colour that fills the area: the fill, with the pattern colour laid over it by the pattern's share.
 */
public class Shading
{
    public static final int KIND_PARAGRAPH = 1;
    public static final int KIND_RUN = 2;
    public static final int KIND_TABLE_CELL = 3;

    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private Context context;
    private int kind;
    private Color color;

    public Shading(Context context, int kind)
    {
        this.context = context;
        this.kind = kind;
    }

    public int getKind()
    {
        return kind;
    }

    /** The resulting colour, or null when the element sets none (nil, or clear with an automatic fill). */
    public Color getColor()
    {
        return color;
    }

    /**
     * Recomputes from scratch, so a null element or a val of nil leaves the colour null. When the
     * share is above 0, a missing pattern colour counts as black and a missing fill as white.
     * Example: pct25, black on white, gives 255 * 0.75 = 191.25, rounded to 191 per channel.
     */
    public void parse(XmlElement shd)
    {
        color = null;
        if (shd == null)
            return;
        String val = shd.getAttribute(W, "val", true);
        if (val == null || val.equals("nil"))
            return;
        Color fill = readColor(shd, "fill", "themeFill");
        Color pattern = readColor(shd, "color", "themeColor");
        float share = patternShare(val);
        // At a share of 0 or below (clear, pct0), the fill stands alone, so an automatic fill
        // gives null.
        if (share <= 0f)
        {
            color = fill;
            return;
        }
        if (pattern == null)
            pattern = Color.black;
        if (fill == null)
            fill = Color.white;
        color = new Color(mix(pattern.getRed(), fill.getRed(), share), mix(pattern.getGreen(), fill.getGreen(), share), mix(pattern.getBlue(), fill.getBlue(), share));
    }

    private Color readColor(XmlElement shd, String attr, String themeAttr)
    {
        // A theme colour wins over the plain attribute, but only when a theme manager is reachable
        // and resolves the name; otherwise the plain attribute is read.
        if (shd.hasAttribute(W, themeAttr) && context != null)
        {
            ThemeManager tm = context.getThemeManager();
            if (tm != null)
            {
                Color c = tm.getColor(shd.getAttribute(W, themeAttr, true));
                if (c != null)
                    return c;
            }
        }
        String value = shd.getAttribute(W, attr, true);
        // Empty and auto both mean no colour. The caller then decides whether that becomes null,
        // black or white.
        if (value == null || value.length() == 0 || value.equals("auto"))
            return null;
        return ColorManager.convertFromString(value);
    }

    /** The share of the pattern colour: 0 for clear, 1 for solid, N/100 for pctN, one half for the rest. */
    private static float patternShare(String val)
    {
        if (val.equals("clear"))
            return 0f;
        if (val.equals("solid"))
            return 1f;
        if (val.startsWith("pct"))
        {
            try
            {
                // pct12 gives 0.12. A suffix that is not a number falls back to one half.
                return Integer.parseInt(val.substring(3)) / 100f;
            }
            catch (NumberFormatException e)
            {
                return 0.5f;
            }
        }
        return 0.5f;
    }

    private static int mix(int fore, int back, float share)
    {
        // The blend is clamped to 0..255, so a share above 1 from a large pctN still gives a valid
        // channel.
        return Math.max(0, Math.min(255, Math.round(fore * share + back * (1 - share))));
    }
}
