package com.renririx.ooxml.wml;

import com.renririx.ooxml.vml.Picture;

/**
 * A section's watermark: its text, text size, font and rotation, and the VML picture that draws it.
 */
public class Watermark
{
    /**
     * All fields start as null or 0 until a setter runs. Nothing here ties the text, size and font
     * to the picture.
     */
    private String text;
    private int textSize;
    private String font;
    private Picture picture;
    /**
     * The rotation is kept as given, with no unit conversion or range check.
     */
    private double rotation;

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getTextSize()
    {
        return textSize;
    }

    public void setTextSize(int textSize)
    {
        this.textSize = textSize;
    }

    public String getFont()
    {
        return font;
    }

    public void setFont(String font)
    {
        this.font = font;
    }

    public Picture getPicture()
    {
        return picture;
    }

    public void setPicture(Picture picture)
    {
        this.picture = picture;
    }

    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }
}
