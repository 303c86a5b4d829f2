package com.renririx.ooxml.vml;

/**
 * The CSS-like settings of a VML shape's style attribute, in points: position (1 static,
 * 2 absolute), offsets, size, margins, wrapping distances, rotation in degrees, flip ("x", "y" or
 * both), z-index, wrap and layer type, and the mso-position alignments (-1 when unset).
 */
public class StyleProperties
{
    /**
     * Every length defaults to 0 points, so an unset value and an explicit 0 look the same.
     */
    private float left = 0;
    private float top = 0;
    private float width = 0;
    private float height = 0;
    private float marginLeft = 0;
    private float marginRight = 0;
    private float marginTop = 0;
    private float marginBottom = 0;
    private float distanceLeft = 0;
    private float distanceRight = 0;
    private float distanceTop = 0;
    private float distanceBottom = 0;
    /**
     * Degrees, 0 when the style has no rotation.
     */
    private double rotation = 0;
    /**
     * Never null: an empty string means no flip, and setFlip turns null into "".
     */
    private String flip = "";
    /**
     * position, wrapType and layerType stay 0 when not set, which is neither static (1) nor
     * absolute (2).
     */
    private int position = 0;
    private int wrapType = 0;
    private int layerType = 0;
    private float zIndex = 0;
    /**
     * The four mso-position alignments use -1 for unset, unlike the other fields, whose unset
     * value is 0.
     */
    private int hAlign = -1;
    private int hAlignRel = -1;
    private int vAlign = -1;
    private int vAlignRel = -1;
    /**
     * Kept as the raw strings from the style, null when absent.
     */
    private String visability = null;
    private String textVerticalAlignment = null;

    public float getLeft()
    {
        return left;
    }

    public void setLeft(float left)
    {
        this.left = left;
    }

    public float getTop()
    {
        return top;
    }

    public void setTop(float top)
    {
        this.top = top;
    }

    public float getWidth()
    {
        return width;
    }

    public void setWidth(float width)
    {
        this.width = width;
    }

    public float getHeight()
    {
        return height;
    }

    public void setHeight(float height)
    {
        this.height = height;
    }

    public float getMarginLeft()
    {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft)
    {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight()
    {
        return marginRight;
    }

    public void setMarginRight(float marginRight)
    {
        this.marginRight = marginRight;
    }

    public float getMarginTop()
    {
        return marginTop;
    }

    public void setMarginTop(float marginTop)
    {
        this.marginTop = marginTop;
    }

    public float getMarginBottom()
    {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom)
    {
        this.marginBottom = marginBottom;
    }

    public float getDistanceLeft()
    {
        return distanceLeft;
    }

    public void setDistanceLeft(float distanceLeft)
    {
        this.distanceLeft = distanceLeft;
    }

    public float getDistanceRight()
    {
        return distanceRight;
    }

    public void setDistanceRight(float distanceRight)
    {
        this.distanceRight = distanceRight;
    }

    public float getDistanceTop()
    {
        return distanceTop;
    }

    public void setDistanceTop(float distanceTop)
    {
        this.distanceTop = distanceTop;
    }

    public float getDistanceBottom()
    {
        return distanceBottom;
    }

    public void setDistanceBottom(float distanceBottom)
    {
        this.distanceBottom = distanceBottom;
    }

    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }

    public String getFlip()
    {
        return flip;
    }

    public void setFlip(String flip)
    {
        // With null mapped to "", callers can test getFlip().indexOf("x") without a null check.
        this.flip = (flip == null) ? "" : flip;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getWrapType()
    {
        return wrapType;
    }

    public void setWrapType(int wrapType)
    {
        this.wrapType = wrapType;
    }

    public int getLayerType()
    {
        return layerType;
    }

    public void setLayerType(int layerType)
    {
        this.layerType = layerType;
    }

    public float getzIndex()
    {
        return zIndex;
    }

    public void setzIndex(float zIndex)
    {
        this.zIndex = zIndex;
    }

    public int gethAlign()
    {
        return hAlign;
    }

    public void sethAlign(int hAlign)
    {
        this.hAlign = hAlign;
    }

    public int gethAlignRel()
    {
        return hAlignRel;
    }

    public void sethAlignRel(int hAlignRel)
    {
        this.hAlignRel = hAlignRel;
    }

    public int getvAlign()
    {
        return vAlign;
    }

    public void setvAlign(int vAlign)
    {
        this.vAlign = vAlign;
    }

    public int getvAlignRel()
    {
        return vAlignRel;
    }

    public void setvAlignRel(int vAlignRel)
    {
        this.vAlignRel = vAlignRel;
    }

    public String getVisability()
    {
        return visability;
    }

    public void setVisability(String visability)
    {
        this.visability = visability;
    }

    public String getTextVerticalAlignment()
    {
        return textVerticalAlignment;
    }

    public void setTextVerticalAlignment(String textVerticalAlignment)
    {
        this.textVerticalAlignment = textVerticalAlignment;
    }
}
