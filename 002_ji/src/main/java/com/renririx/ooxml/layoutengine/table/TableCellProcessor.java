/*
 * Lays out the content of one table cell inside its rectangle, after removing the margins and half
 * the top and bottom border widths, and records how much vertical space those insets take. process
 * hands the story to StroyProcessor in cell mode, with the inner rectangle and a height limit.
 * getBorderHeight is only meaningful after process has run.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableCellProperties;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;

import java.awt.geom.Rectangle2D;

public class TableCellProcessor {

    protected Story story;
    protected Rectangle2D.Float cellRectangle;
    protected TableCellProperties cellProperties;
    private float maxInlineHeight;
    protected RenderingContext renderingContext;
    /**
     * Sum of the top and bottom insets, set by process; it stays 0 until then.
     */
    protected float borderHeight = 0;

    public TableCellProcessor(TableCell story, Rectangle2D.Float cellRectangle, float maxInlineHeight, RenderingContext renderingContext)
    {
        this.story = story;
        this.cellRectangle = cellRectangle;
        this.cellProperties = story.getProps();
        this.maxInlineHeight = maxInlineHeight;
        this.renderingContext = renderingContext;
    }

    public ProcessedStory process()
    {
        Rectangle2D.Float innerRectangle, rectForNewArea;
        DrawingSurface drawingSurface;
        StroyProcessor processor;


        float marginLeft = cellProperties.getMarginLeft();
        // An unset (-1) side margin defaults to 5.76, while unset top and bottom margins below
        // default to 0.
        if(marginLeft == -1)
            marginLeft = 5.76f;

        float marginTop = cellProperties.getMarginTop();
        if(marginTop == -1)
            marginTop = 0;

        float marginRight = cellProperties.getMarginRight();
        if(marginRight == -1)
            marginRight = 5.76f;

        float marginBottom = cellProperties.getMarginBottom();
        if(marginBottom == -1)
            marginBottom = 0;

        // half of the top (2) and bottom (3) border widths
        float marginTopBf = getBorderSize(2) / 2;
        float marginBottomBf = getBorderSize(3) / 2;


        innerRectangle = LayoutUtils.deflateRect(this.cellRectangle, marginLeft, marginRight,
                marginTop + marginTopBf, marginBottom + marginBottomBf);
        rectForNewArea = null;
        drawingSurface = new DrawingSurface(this.cellRectangle, innerRectangle);
        // The content height limit is maxInlineHeight minus the vertical insets. For example, 100
        // with no margins, a 2 top border and a 1 bottom border gives 100 - 1.5 = 98.5.
        float allowedHeight = maxInlineHeight - (marginTop + marginTopBf + marginBottom + marginBottomBf);
        processor = new StroyProcessor(this.story , innerRectangle, drawingSurface, ParagraphProcessor.MODE_CELL, -1, allowedHeight, renderingContext);
        ProcessedStory cellStory = processor.process();
        borderHeight = marginTop + marginTopBf + marginBottom + marginBottomBf;
        // The reported height includes floating content, so the cell is measured with it.
        cellStory.setHeight(cellStory.getHeightWithFloating());
        return cellStory;
    }

    /**
     * Border width for a location code, with -1 read as 0.
     */
    private float getBorderSize(int location)
    {
        float size = 0;
        float marginBeforeBody = 0;

        float borderSize = this.cellProperties.getCellBorders().getBorderSize(location);
        if(borderSize != -1)
            size = borderSize;

        return size;
    }

    public float getBorderHeight() {
        return borderHeight;
    }
}
