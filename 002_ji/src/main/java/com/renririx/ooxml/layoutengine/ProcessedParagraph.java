/*
 * Holds the layout result for one paragraph: its text lines, floating graphic objects, wrap
 * rectangles (with a separate list for tables), border properties, an id, and flags for a page
 * break and a forward reference. The type value 1 set in the constructor lets callers pick these
 * out of a list of processed block content and cast them, as LayoutUtils.getMaxLineWidth does.
 * Heights and widths are not stored but worked out on request from the current list of text lines.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.GraphicObject;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ProcessedParagraph extends ProcessedBlockContent {

    private ArrayList<GraphicObject> floatingElements = new ArrayList();
    private ArrayList<Rectangle2D> pargraphWrapRectangels = new ArrayList();
    private ArrayList<Rectangle2D> pargraphWrapRectangelsForTable = new ArrayList();
    private ArrayList<TextLine> textLines = new ArrayList();
    private boolean hasForwardReference = false;
    private boolean hasPageBreak = false;
    private int paragraphId;
    private BorderProperties borderProperties = null;

    public ProcessedParagraph() {
        type = 1;
    }

    /**
     * Setters store the given list itself, so later changes the caller makes to it show through
     * the getters.
     */
    public void setFloatingElements(ArrayList<GraphicObject> floatingElements) {
        this.floatingElements = floatingElements;
    }

    public void setTextLines(ArrayList<TextLine> textLines) {
        this.textLines = textLines;
    }

    public void setHasForwardReference(boolean hasForwardReference) {
        this.hasForwardReference = hasForwardReference;
    }

    public void setHasPageBreak(boolean hasPageBreak) {
        this.hasPageBreak = hasPageBreak;
    }

    public ArrayList<GraphicObject> getFloatingElements() {
        return floatingElements;
    }

    public ArrayList<Rectangle2D> getPargraphWrapRectangels() {
        return pargraphWrapRectangels;
    }

    public void setPargraphWrapRectangels(ArrayList<Rectangle2D> pargraphWrapRectangels) {
        this.pargraphWrapRectangels = pargraphWrapRectangels;
    }

    public ArrayList<TextLine> getTextLines() {
        for (int i = 0; i < textLines.size(); i++) {
            textLines.get(i).setId(i + 1);
        }
        return textLines;
    }

    public boolean getHasForwardReference() {
        return hasForwardReference;
    }

    public boolean getHasPageBreak() {
        return hasPageBreak;
    }

    public int getParagraphId() {
        return paragraphId;
    }

    public void setParagraphId(int paragraphId) {
        this.paragraphId = paragraphId;
    }

    /**
     * Plain sum of the line heights, 0 when there are no lines; floating elements are not added
     * in.
     */
    public float getTextLinesHeight() {
        float textLinesHeight = 0;
        for (int i = 0; i < textLines.size(); i++) {
            textLinesHeight += textLines.get(i).getLineHeight();
        }
        return textLinesHeight;
    }

    /**
     * Width of the widest single line, not a sum; 0 when there are no lines or every width is 0 or
     * less.
     */
    public float getWidth() {
        float currentwpidth = 0;
        float width = 0;
        for (int i = 0; i < textLines.size(); i++) {
            TextLine line = textLines.get(i);
            currentwpidth = line.getWidth();
            if (currentwpidth > width) {
                width = currentwpidth;
            }
        }
        return width;
    }

    public ArrayList<Rectangle2D> getPargraphWrapRectangelsForTable() {
        return pargraphWrapRectangelsForTable;
    }

    public void setPargraphWrapRectangelsForTable(ArrayList<Rectangle2D> pargraphWrapRectangelsForTable) {
        this.pargraphWrapRectangelsForTable = pargraphWrapRectangelsForTable;
    }

    public BorderProperties getBorderProperties() {
        return borderProperties;
    }

    public void setBorderProperties(BorderProperties borderProperties) {
        this.borderProperties = borderProperties;
    }
}
