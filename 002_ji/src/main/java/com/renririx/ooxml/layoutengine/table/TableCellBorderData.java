/*
 * Records one table cell's position, borders and shading so they can be drawn for any vertical
 * slice of the cell. The constructor fixes the cell's start Y, x, width and its combined top and
 * bottom insets. The end Y stays -1 until setEndY is called, so it must be set before drawing.
 * getShadingRectElement and getBorderLineElements both clip a requested Y range to the cell,
 * treating -1 as an open side. They return geometry in the same table-local coordinates the cell
 * was built with.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.fixedmodel.basicshapes.RectangleElement;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableCellProperties;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class TableCellBorderData implements Comparable
{
    private TableCellBorders borders;
    private Color shade;
    private float startY;
    private float endY;
    private float realHeight;
    private float width;
    private float x;
    private int rowEnd;

    /**
     * Top inset: the cell top margin (0 when unset as -1) plus half the top border width; for
     * example, margin 2 and a 1.5 border give 2.75.
     */
    private float totalMarginTop = -1;
    private float totalMarginBottom = -1;

    public TableCellBorderData(TableCellProperties cellProperties, float startY, float realHeight, float x, float width, int rowEnd)
    {
        this.borders = cellProperties.getCellBorders();
        this.shade = cellProperties.getShadingFill();
        this.startY = startY;
        // Stays -1 until setEndY; while it is -1, the overlap tests below reject every range that
        // starts at or above -1.
        this.endY = -1;
        this.realHeight = realHeight;
        this.x = x;
        this.width = width;
        this.rowEnd = rowEnd;

        // half of the top (2) and bottom (3) border widths is added to the cell margins
        totalMarginTop = cellProperties.getMarginTop();
        if(totalMarginTop == -1)
            totalMarginTop = 0;
        totalMarginTop += getBorderSize(2) / 2;

        totalMarginBottom = cellProperties.getMarginBottom();
        if(totalMarginBottom == -1)
            totalMarginBottom = 0;
        totalMarginBottom += getBorderSize(3) / 2;
    }

    /**
     * Border width for a location code, with -1 (no border) read as 0.
     */
    private float getBorderSize(int location)
    {
        float size = 0;
        float marginBeforeBody = 0;

        float borderSize = this.borders.getBorderSize(location);
        if(borderSize != -1)
            size = borderSize;
        
        return size;
    }

    /**
     * Returns 0 only for the same instance and 1 otherwise, so a TreeSet keeps every distinct
     * instance and places each new one after those already present.
     */
    public int compareTo(Object o)
    {
        if(this == o)
            return 0;
        return 1;
    }
    
    /**
     * Builds a fill rectangle over the part of the cell inside p_startY to p_endY, or returns null
     * when there is no shading or no overlap. For a cell spanning 100 to 150 and a range of 120 to
     * -1, the open end becomes 150, so the rectangle starts at 120 with height 30.
     */
    public RectangleElement getShadingRectElement(float p_startY, float p_endY)
    {
        if(this.shade == null || shade.equals("auto"))
            return null;
        float startY = p_startY;
        float endY = p_endY;
        if(startY == -1)
            startY = this.startY;
        if(endY == -1)
            endY = this.endY;

        // Touching edges do not count as overlap: a range that ends exactly at the cell's start
        // yields nothing.
        if(endY <= this.startY || this.endY <= startY)
            return null;
        
        if(startY < this.startY)
            startY = this.startY;
        if(this.endY < endY)
            endY = this.endY;

        float height = endY - startY;
        Color color = this.shade;
        Rectangle2D.Float rect = new Rectangle2D.Float(x, startY, width, height);
        return new RectangleElement(rect, color);
    }

    /**
     * Return Line Elements for the border Regions Restricted to the Y Time frame p_startY, p_endY
     * All the border lines will return. But they will return Clip to the time frame
     * p_startY inclusive and p_endY exclusive; -1 leaves that side open
     */
    public ArrayList<LineElement> getBorderLineElements(float p_startY, float p_endY)
    {
        ArrayList<LineElement> lines = new ArrayList<LineElement>();
        if(this.borders.getBorders() == null)
            return lines;

        float startY = p_startY;
        float endY = p_endY;
        // An open side takes the cell's own edge, and both sides are then clamped to the cell so
        // vertical lines stay within it.
        if(startY == -1)
            startY = this.startY;
        if(endY == -1)
            endY = this.endY;

        if(endY <= this.startY || this.endY <= startY)
            return lines;

        if(startY < this.startY)
            startY = this.startY;
        if(this.endY < endY)
            endY = this.endY;
       
        Color color;
        color = Color.BLACK;

        LineElement line = null;

        for(int borderIndex = 0; borderIndex < this.borders.getBorders().size(); borderIndex++)
        {
            Border border = this.borders.getBorders().get(borderIndex);
            // Borders of zero or negative width are not drawn.
            if(border.getSize()<= 0)
                continue;
            color = border.getColor();

            // The top edge is drawn only when the requested range starts at or before the cell's
            // top, and an open -1 start qualifies. A slice from the middle of a split cell
            // therefore gets no top line. The test uses the raw p_startY, not the clamped value.
            if(border.getLocation() == 2 && p_startY <= this.startY)
            {
                line = new LineElement(null, color, new Point2D.Float(x, this.startY), new Point2D.Float(x + width, this.startY), border.getSize(), border.getStyle());
            }
            else if (border.getLocation() == 3 && (p_endY == -1 || this.endY <= p_endY))
            {
                // The bottom edge is drawn at the cell's real end, and only when the range is open
                // at the end or reaches that end.
                line = new LineElement(null, color, new Point2D.Float(x, this.endY), new Point2D.Float(x + width, this.endY), border.getSize(), border.getStyle());
            }
            else if(border.getLocation() == 0)
            {
                // Left (0) and right (1) edges run only over the clamped range, so each slice of a
                // split cell gets its own piece of the side lines.
                line = new LineElement(null, color, new Point2D.Float(x, startY), new Point2D.Float(x, endY), border.getSize(), border.getStyle());
            }
            else if(border.getLocation() == 1)
            {
                line = new LineElement(null, color, new Point2D.Float(x + width, startY), new Point2D.Float(x + width, endY), border.getSize(), border.getStyle());
            }
            else if(border.getLocation() == 5)
            {
                // Location 5 yields both horizontal edges, each under the same condition as the
                // separate top and bottom cases, and adds them itself.
                if(p_startY <= this.startY)
                {
                    line = new LineElement(null, color, new Point2D.Float(x, this.startY), new Point2D.Float(x + width, this.startY), border.getSize(), border.getStyle());
                    lines.add(line);
                }
                if (p_endY == -1 || this.endY <= p_endY)
                {
                    line = new LineElement(null, color, new Point2D.Float(x, endY), new Point2D.Float(x + width, endY), border.getSize(), border.getStyle());
                    lines.add(line);
                }
                continue;
            }
            else if(border.getLocation() == 6)
            {
                // Location 6 yields both side edges over the clamped range.
                line = new LineElement(null, color, new Point2D.Float(x, startY), new Point2D.Float(x, endY), border.getSize(), border.getStyle());
                lines.add(line);
                line = new LineElement(null, color, new Point2D.Float(x + width, startY), new Point2D.Float(x + width, endY), border.getSize(), border.getStyle());
                lines.add(line);
                continue;
            }

            if(line!= null)
                lines.add(line);
        }

        return lines;
    }

    public TableCellBorders getBorders() {
        return borders;
    }

    public Color getShade() {
        return shade;
    }

    public float getStartY() {
        return startY;
    }

    public float getRealHeight() {
        return realHeight;
    }

    public float getX() {
        return x;
    }

    public float getWidth() {
        return width;
    }

    public float getEndY() {
        return endY;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }

    public int getRowEnd() {
        return rowEnd;
    }



    public float getTotalMarginTop() {
        return totalMarginTop;
    }

    public float getTotalMarginBottom() {
        return totalMarginBottom;
    }
}
