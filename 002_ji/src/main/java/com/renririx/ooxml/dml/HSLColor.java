package com.renririx.ooxml.dml;

import java.awt.Color;

/**
 * A colour in hue (degrees, 0 to 360), saturation and luminance (percent, 0 to 100), as DrawingML
 * hslClr and the lumMod and lumOff effects use them.
 */
public class HSLColor
{
    private float hue;
    private float saturation;
    private float luminance;
    private int alpha = 255;

    public HSLColor(float hue, float saturation, float luminance)
    {
        this.hue = hue;
        this.saturation = saturation;
        this.luminance = luminance;
    }

    /**
     * Alpha is taken from the colour. Pure red (255, 0, 0) gives hue 0, saturation 100 and
     * luminance 50.
     */
    public HSLColor(Color rgb)
    {
        alpha = rgb.getAlpha();
        float r = rgb.getRed() / 255f;
        float g = rgb.getGreen() / 255f;
        float b = rgb.getBlue() / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float h = 0;
        // Adding 360 before the modulo keeps the red sector's hue from going negative when blue
        // exceeds green. Grey has no hue and gets 0.
        if (max == min)
            h = 0;
        else if (max == r)
            h = ((60 * (g - b) / (max - min)) + 360) % 360;
        else if (max == g)
            h = (60 * (b - r) / (max - min)) + 120;
        else
            h = (60 * (r - g) / (max - min)) + 240;
        float l = (max + min) / 2;
        float s;
        if (max == min)
            s = 0;
        else if (l <= .5f)
            s = (max - min) / (max + min);
        else
            s = (max - min) / (2 - max - min);
        hue = h;
        saturation = s * 100;
        luminance = l * 100;
    }

    public float getHue()
    {
        return hue;
    }

    public float getSaturation()
    {
        return saturation;
    }

    public float getLuminance()
    {
        return luminance;
    }

    /** Sets the luminance (clamped to 0..100) and returns the resulting colour. */
    public Color adjustLuminance(float percent)
    {
        // This overwrites the object's luminance, so later getRGB calls also return the adjusted
        // colour.
        luminance = Math.max(0f, Math.min(100f, percent));
        return getRGB();
    }

    public Color getRGB()
    {
        // Hue is wrapped into 0..360 before scaling, so -30 reads as 330. Saturation and luminance
        // are clamped to 0..100.
        float h = ((hue % 360) + 360) % 360 / 360f;
        float s = Math.max(0f, Math.min(100f, saturation)) / 100f;
        float l = Math.max(0f, Math.min(100f, luminance)) / 100f;
        float q = (l < 0.5f) ? l * (1 + s) : (l + s) - (s * l);
        float p = 2 * l - q;
        // Each channel is clamped to 0..1 because Color's float constructor rejects values outside
        // that range.
        float r = Math.max(0, hueToRGB(p, q, h + (1.0f / 3.0f)));
        float g = Math.max(0, hueToRGB(p, q, h));
        float b = Math.max(0, hueToRGB(p, q, h - (1.0f / 3.0f)));
        return new Color(Math.min(r, 1.0f), Math.min(g, 1.0f), Math.min(b, 1.0f), alpha / 255f);
    }

    /**
     * h is wrapped once into 0..1. The result then depends on whether h falls in the rising, flat,
     * falling or low part of the hue circle.
     */
    private static float hueToRGB(float p, float q, float h)
    {
        if (h < 0)
            h += 1;
        if (h > 1)
            h -= 1;
        if (6 * h < 1)
            return p + ((q - p) * 6 * h);
        if (2 * h < 1)
            return q;
        if (3 * h < 2)
            return p + ((q - p) * 6 * ((2.0f / 3.0f) - h));
        return p;
    }
}
