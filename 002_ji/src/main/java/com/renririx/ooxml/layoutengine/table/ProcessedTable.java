/*
 * Holds the laid-out result of a table block and turns its per-cell border records into drawable
 * elements. Cell border data is stored row by row in cellBorders, and rowEndY gives each row's
 * bottom Y in the same order; getBorderData relies on that pairing to pick the rows that cover a Y
 * range. getBorderElements draws such a range shifted into place. The horizontal-cut methods find
 * the cells that a cut at a given Y passes through, then redraw a strip of their top or bottom at
 * another Y. Border lines go on layer 5 and shading rectangles on layer 4.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.layoutengine.ProcessedBlockContent;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ProcessedTable extends ProcessedBlockContent{

    /**
     * Text line groups produced for the table; the getter and setter hand over this same list
     * object, with no copy.
     */
    protected ArrayList<TableLinesPacket> tableLinesPackets = new ArrayList<TableLinesPacket>();
    protected Rectangle2D.Float tableRectangle = new Rectangle2D.Float();
    protected boolean isFloating = false;
    /**
     * Untyped list of rows, each an ArrayList of TableCellBorderData; row i here must line up with
     * entry i of rowEndY for getBorderData to pick the right cells.
     */
    protected ArrayList cellBorders = new ArrayList();
    /**
     * Float bottom Y of each row, in row order; getBorderData scans it from the front and stops at
     * the first row reaching toY, so the values are expected to ascend.
     */
    protected ArrayList rowEndY = new ArrayList();


    public ProcessedTable()
    {
        // Type code 2 marks this block content as a table for code that reads the inherited type
        // field.
        type = 2;

    }

    public ArrayList<TableLinesPacket> getTableLinesPackets() {
        return tableLinesPackets;
    }

    /**
     * Collects every cell's clipped border lines and shading rectangle for the rows covering
     * p_startY to p_endY. Each element is then shifted by localX horizontally and absY vertically,
     * which turns table-local coordinates into drawing coordinates. Elements are appended cell by
     * cell, with the lines before the shading.
     */
    public ArrayList<Element> getBorderElements(float p_startY, float p_endY, float localX, float absY)
    {
        ArrayList<Element> lines = new ArrayList<Element>();
        ArrayList<TableCellBorderData> brrderDatas = getBorderData(p_startY, p_endY);
        TableCellBorderData data;

        for(int cellIndex = 0; cellIndex < brrderDatas.size(); cellIndex++)
        {
            data = brrderDatas.get(cellIndex);
            ArrayList Borders =  data.getBorderLineElements(p_startY, p_endY);
            for(int lineIndex = 0; lineIndex < Borders.size(); lineIndex++)
            {
                Element element = (Element)Borders.get(lineIndex);
                LineElement line = (LineElement)element;
                // The cast assumes every item from getBorderLineElements is a LineElement, whose
                // offset methods move the whole line.
                line.offsetX(localX);
                line.offsetY(absY);
                // Layer 5 puts borders above the layer-4 shading added below, so fills are kept
                // under the lines.
                element.setLayerType(5);
                lines.add(element);
            }

            Element rect = data.getShadingRectElement(p_startY, p_endY);
            if(rect != null)
            {
                // Shading is moved by editing its rectangle in place, because it is a plain
                // element rather than a LineElement.
                rect.getRect().y += absY;
                rect.getRect().x += localX;
                rect.setLayerType(4);
                lines.add(rect);

            }
        }
        return lines;
    }

    /**
     * Get required border data for dawing border elements, only return the borders of the rows
     * that cover the Y range fromY to toY; -1 leaves that side open
     */
    public ArrayList<TableCellBorderData> getBorderData(float fromY, float toY)
    {
        // startRow becomes the last row ending at or before fromY, and endRow becomes the first
        // row ending at or after toY. For rowEndY of 10, 20 and 30, with fromY 15 and toY 25,
        // startRow is 0 and endRow is 2, so cells from all three rows are returned.
        int startRow = 0;
        // With no rows, endRow is -1 and the copy loop below does nothing, so the result is an
        // empty list; a toY of -1 keeps the last row.
        int endRow = this.rowEndY.size() - 1;
        float tmpY;
        for(int rowIndex = 0; rowIndex < this.rowEndY.size(); rowIndex++)
        {
            tmpY = ((Float)this.rowEndY.get(rowIndex)).floatValue();
            if(fromY != -1 && tmpY <= fromY)
            {
                startRow = rowIndex;
            }

            if(toY != -1 && toY <= tmpY)
            {
                endRow = rowIndex;
                // Stopping here also fixes startRow, so rows after the one that reaches toY can
                // never move it.
                break;
            }
        }
        ArrayList<TableCellBorderData> borderDatas = new ArrayList<TableCellBorderData>();
        for(int rowIndex = startRow; rowIndex <= endRow; rowIndex++)
        {
            for (int cellIndex = 0; cellIndex < ((ArrayList)this.cellBorders.get(rowIndex)).size(); cellIndex++)
            {
                borderDatas.add((TableCellBorderData)((ArrayList)this.cellBorders.get(rowIndex)).get(cellIndex));
            }
        }
        return borderDatas;
    }

    /**
     * Returns the cells from every row whose span (startY exclusive, endY inclusive) contains p_Y,
     * that is, each cell that a horizontal cut at p_Y passes through or ends at.
     */
    ArrayList<TableCellBorderData> getHorizontalCutBorderData(float p_Y)
    {
        TableCellBorderData data;
        float startY;
        float endY;
        ArrayList<TableCellBorderData> borderDatas = new ArrayList<TableCellBorderData>();
        for(int rowIndex = 0; rowIndex < this.cellBorders.size(); rowIndex++)
        {
            ArrayList row = (ArrayList)this.cellBorders.get(rowIndex);
            for(int cellIndex = 0; cellIndex < row.size(); cellIndex++)
            {
                data = (TableCellBorderData)row.get(cellIndex);
                startY = data.getStartY();
                endY = data.getEndY();
                if(startY < p_Y && p_Y <= endY)
                {
                    borderDatas.add(data);
                }
            }
        }
        return borderDatas;
    }

    /**
     * Largest total top inset (cell top margin plus half the top border) among the cells cut at
     * p_Y, or 0 when no cell straddles it; it sets the height of the top strip drawn below.
     */
    public float getHorizontalCutTopBorderLength(float p_Y)
    {
        float TopLength = 0;
        ArrayList<TableCellBorderData> borderDatas = getHorizontalCutBorderData(p_Y);
        TableCellBorderData BorderData;
        for(int i = 0; i < borderDatas.size(); i++)
        {
            BorderData = borderDatas.get(i);
            if(TopLength < BorderData.getTotalMarginTop())
                TopLength = BorderData.getTotalMarginTop();
        }
        return TopLength;
    }

    /**
     * Same as the top length, but using each cut cell's total bottom inset.
     */
    public float getHorizontalCutBottomBorderLength(float p_Y)
    {
        float BottomLength = 0;
        ArrayList<TableCellBorderData> borderDatas = getHorizontalCutBorderData(p_Y);
        TableCellBorderData BorderData;
        for(int i = 0; i < borderDatas.size(); i++)
        {
            BorderData = borderDatas.get(i);
            if(BottomLength < BorderData.getTotalMarginBottom())
                BottomLength = BorderData.getTotalMarginBottom();
        }
        return BottomLength;
    }

    /**
     * For each cell cut at cutY, takes the strip from the cell's top down to its top plus the
     * largest top inset. The strip is moved by drawY minus the cell's start, so its top lands at
     * drawY; for example, a cell starting at 200 with drawY 50 is moved by -150. No X offset is
     * applied here.
     */
    public ArrayList<Element> getHorizontalCutTopBorderElements(float cutY, float drawY)
    {
        ArrayList<Element> lines = new ArrayList<Element>();
        float topLength = getHorizontalCutTopBorderLength(cutY);
        ArrayList<TableCellBorderData> brrderDatas = getHorizontalCutBorderData(cutY);
        TableCellBorderData data;

        for(int cellIndex = 0; cellIndex < brrderDatas.size(); cellIndex++)
        {
            data = brrderDatas.get(cellIndex);

            float startY = data.getStartY();
            float endY = startY + topLength;
            float moveY = drawY - startY;
            // The range starts at the cell's own start, which passes the p_startY <= startY test
            // in getBorderLineElements, so the top border line is included.
            ArrayList Borders =  data.getBorderLineElements(startY, endY);
            for(int lineIndex = 0; lineIndex < Borders.size(); lineIndex++)
            {
                Element element = (Element)Borders.get(lineIndex);
                LineElement line = (LineElement)element;
                line.offsetY(moveY);
                element.setLayerType(5);
                lines.add(element);
            }

            Element rect = data.getShadingRectElement(startY, endY);
            if(rect != null)
            {
                rect.getRect().y += moveY;
                rect.setLayerType(4);
                lines.add(rect);

            }
        }
        return lines;
    }

    /**
     * Mirror of the top version: the strip runs from the cell's end minus bottomLength up to its
     * end. It is moved by drawY minus endY, so the cell's bottom edge lands at drawY. bottomLength
     * is supplied by the caller rather than computed here.
     */
    public ArrayList<Element> getHorizontalCutBottomBorderElements(float cutY, float drawY, float bottomLength)
    {
        ArrayList<Element> lines = new ArrayList<Element>();
        ArrayList<TableCellBorderData> brrderDatas = getHorizontalCutBorderData(cutY);
        TableCellBorderData data;

        for(int cellIndex = 0; cellIndex < brrderDatas.size(); cellIndex++)
        {
            data = brrderDatas.get(cellIndex);
            float endY = data.getEndY();
            float moveY = drawY - endY;
            float startY = endY - bottomLength;
            // The range end equals the cell's end, and the bottom border is drawn only when the
            // range reaches the cell's end, so the bottom line is kept.
            ArrayList Borders =  data.getBorderLineElements(startY, endY);
            for(int lineIndex = 0; lineIndex < Borders.size(); lineIndex++)
            {
                Element element = (Element)Borders.get(lineIndex);
                LineElement line = (LineElement)element;
                line.offsetY(moveY);
                element.setLayerType(5);
                lines.add(element);
            }

            Element rect = data.getShadingRectElement(startY, endY);
            if(rect != null)
            {
                rect.getRect().y += moveY;
                rect.setLayerType(4);
                lines.add(rect);

            }
        }
        return lines;
    }

    public void setTableLinesPackets(ArrayList<TableLinesPacket> tableLinesPackets) {
        this.tableLinesPackets = tableLinesPackets;
    }

    public Rectangle2D.Float getTableRectangle() {
        return tableRectangle;
    }

    public void setTableRectangle(Rectangle2D.Float tableRectangle) {
        this.tableRectangle = tableRectangle;
    }

    public boolean isFloating() {
        return isFloating;
    }

    public void setFloating(boolean floating) {
        isFloating = floating;
    }

    public ArrayList getCellBorders() {
        return cellBorders;
    }


}
