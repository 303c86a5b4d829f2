package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * The transform of a graphic frame (p:xfrm): offset and extent, converted from EMU to points.
 */
public class GraphicFrameProperties
{
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    /**
     * 12700 EMU make one point, so 914400 EMU (one inch) become 72 points.
     */
    private static final float EMU_PER_POINT = 12700f;

    private float left;
    private float top;
    private float width;
    private float height;

    /** Reads a:off and a:ext of the xfrm element; returns false when there is none. */
    public boolean parseFrameTransform(XmlElement xfrm, Context context)
    {
        if (xfrm == null)
        {
            if (context != null && context.getLogger() != null)
                context.getLogger().log(1, "GraphicFrameProperties parseFrameTransform(XmlElement,Context) : XmlElement is null");
            return false;
        }
        // A missing a:off or a:ext leaves that pair at its earlier value, which is 0 for a new
        // object. A missing attribute gives 0.
        XmlElement off = xfrm.getChild(A, "off");
        if (off != null)
        {
            left = off.getLongAttribute(null, "x", 0) / EMU_PER_POINT;
            top = off.getLongAttribute(null, "y", 0) / EMU_PER_POINT;
        }
        XmlElement ext = xfrm.getChild(A, "ext");
        if (ext != null)
        {
            width = ext.getLongAttribute(null, "cx", 0) / EMU_PER_POINT;
            height = ext.getLongAttribute(null, "cy", 0) / EMU_PER_POINT;
        }
        return true;
    }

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
}
