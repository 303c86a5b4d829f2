package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * DrawingML table properties (a:tblPr): the table style id and which parts of the style apply
 * (first and last row and column, banded rows and columns), plus right-to-left order.
 */
public class TableProperties extends com.renririx.ooxml.flowmodel.TableProperties
{
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private String style;
    private boolean firstRow;
    private boolean firstCol;
    private boolean lastRow;
    private boolean lastCol;
    private boolean bandRow;
    private boolean bandCol;

    public TableProperties()
    {
    }

    /**
     * A null element leaves every flag false and no style, just as the empty constructor does.
     */
    public TableProperties(XmlElement tblPr, Context context)
    {
        if (tblPr == null)
            return;
        // Each absent attribute counts as false.
        firstRow = tblPr.getBooleanAttribute(null, "firstRow", false);
        firstCol = tblPr.getBooleanAttribute(null, "firstCol", false);
        lastRow = tblPr.getBooleanAttribute(null, "lastRow", false);
        lastCol = tblPr.getBooleanAttribute(null, "lastCol", false);
        bandRow = tblPr.getBooleanAttribute(null, "bandRow", false);
        bandCol = tblPr.getBooleanAttribute(null, "bandCol", false);
        // Bidi is set only when rtl is true; otherwise the inherited value stays.
        if (tblPr.getBooleanAttribute(null, "rtl", false))
            setBidi(1);
        XmlElement styleId = tblPr.getChild(A, "tableStyleId");
        if (styleId != null)
        {
            String id = styleId.getText(true);
            // An empty tableStyleId is ignored, so getStyle returns null rather than an empty
            // string.
            if (id.length() > 0)
                style = id;
        }
    }

    /** The table style id (a GUID in braces), or null when the table names none. */
    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public boolean isFirstRow()
    {
        return firstRow;
    }

    public void setFirstRow(boolean firstRow)
    {
        this.firstRow = firstRow;
    }

    public boolean isFirstCol()
    {
        return firstCol;
    }

    public void setFirstCol(boolean firstCol)
    {
        this.firstCol = firstCol;
    }

    public boolean isLastRow()
    {
        return lastRow;
    }

    public void setLastRow(boolean lastRow)
    {
        this.lastRow = lastRow;
    }

    public boolean isLastCol()
    {
        return lastCol;
    }

    public void setLastCol(boolean lastCol)
    {
        this.lastCol = lastCol;
    }

    public boolean isBandRow()
    {
        return bandRow;
    }

    public void setBandRow(boolean bandRow)
    {
        this.bandRow = bandRow;
    }

    public boolean isBandCol()
    {
        return bandCol;
    }

    public void setBandCol(boolean bandCol)
    {
        this.bandCol = bandCol;
    }
}
