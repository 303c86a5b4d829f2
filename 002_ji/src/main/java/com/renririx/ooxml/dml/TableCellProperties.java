/*
 * Holds the DrawingML-specific properties of a table cell on top of the flow-model cell
 * properties: text anchor, centering, horizontal overflow, text direction, row and grid spans,
 * merge flags, margins in points, shading and borders. parse reads these from a tcPr element, with
 * fill handled by ShapeProperties. copyProperties layers one property set onto another. It treats
 * each default value as "unset", so a style's values can fill the gaps without replacing explicit
 * settings unless asked to. Border lists are built with numeric locations that copyBorders and
 * getBorder use as the match key.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class TableCellProperties extends com.renririx.ooxml.flowmodel.TableCellProperties {

    /**
     * Anchor codes; TOP is the value copyProperties treats as unset.
     */
    public final static int TEXT_ANCHOR_BOTTOM = 1;
    public final static int TEXT_ANCHOR_CENTER = 2;
    public final static int TEXT_ANCHOR_DISTRIBUTED = 3;
    public final static int TEXT_ANCHOR_JUSTIFICED = 4;
    public final static int TEXT_ANCHOR_TOP = 5;        //default

    /**
     * CLIP is the value copyProperties treats as unset.
     */
    public final static int TEXT_HORIZONTAL_CLIP = 1;       //default
    public final static int TEXT_HORIZONTAL_OVERFLOW = 2;


    /**
     * Each text direction has its own value, so the int alone tells them apart.
     */
    public final static int TEXT_DIRECTION_VERTICAL = 3;
    public  final static int TEXT_DIRECTION_EAST_ASIAN = 2;
    public final static int TEXT_DIRECTION_HORIZONTAL = 1;      //default
    public final static int TEXT_DIRECTION_VERTICAL_270 = 4;

    /**
     * Merge flags are false when absent; copyProperties only ever turns them from false to true.
     */
    protected boolean vMerg = false;
    protected boolean hMerg = false;
    /**
     * -1 means no span. Table.computeWidths only acts on values above -1.
     */
    protected int rowSpan = -1;
    protected int gridSpan = -1;
    /**
     * A parsed value only replaces this default when the attribute holds one of the five known
     * codes.
     */
    private int anchor = TEXT_ANCHOR_TOP;
    private boolean anchorCtr = false;
    private int horizontalOverFlow = TEXT_HORIZONTAL_CLIP;
    private int textDirection = TEXT_DIRECTION_HORIZONTAL;

    public TableCellProperties() {
        super();
    }

    public TableCellProperties(XmlElement xmlElement, Context context, HashMap colorMap) {
        super();
        parse(xmlElement, context, colorMap);
    }

    /**
     * Reads fill, anchor, centering, overflow, text direction, margins and borders from a tcPr
     * element. It returns false, and leaves the defaults in place, only when the element is null.
     */
    public boolean parse(XmlElement xmlElement, Context context, HashMap colorMap) {
        if (xmlElement == null) {
            if (context != null) {
                context.getLogger().log(1, "dml.TableCellProperties." + //NOI18N
                        "java parse(XmlElement ,Context ) : XmlElement Is null");//NOI18N
            }
            return false;
        }
        String idenifier = "";
        // ShapeProperties is reused here to decode the fill children of tcPr.
        ShapeProperties shapeProps = new ShapeProperties(context, 1, null);
        shapeProps.parse(xmlElement);
        // Only a solid fill sets a shading color. Pattern and gradient fills leave shadingFill as
        // it was.
        if (shapeProps.getFillStyle() != null && shapeProps.getFillStyle().isFilled()) {
            if (shapeProps.getFillStyle().getFillType() == FillStyle.FILL_TYPE_SOLID) {
                shadingFill = ((SolidFill) shapeProps.getFillStyle()).getFillColor();
            } else if (shapeProps.getFillStyle().getFillType() == FillStyle.FILL_TYPE_PATTERN || shapeProps.getFillStyle().getFillType() == FillStyle.FILL_TYPE_GRADIENT) {
                // TODO get average color of gradient fill
            }
        } else {
            // No fill, or an unfilled style, gives null, which stands for automatic shading.
            shadingFill = null;//by default shading fill is automatic;
        }

        // Example: anchor="ctr" gives 2. An unknown value such as "x" leaves the anchor at its
        // current value.
        if (xmlElement.hasAttribute(null, "anchor")) {//NOI18N
            idenifier = xmlElement.getAttribute(null, "anchor", false);//NOI18N
            if (idenifier.equals("b")) {
                anchor = TEXT_ANCHOR_BOTTOM;
            } else if (idenifier.equals("ctr")) {
                anchor = TEXT_ANCHOR_CENTER;
            } else if (idenifier.equals("dist")) {
                anchor = TEXT_ANCHOR_DISTRIBUTED;
            } else if (idenifier.equals("just")) {
                anchor = TEXT_ANCHOR_JUSTIFICED;
            } else if (idenifier.equals("t")) {
                anchor = TEXT_ANCHOR_TOP;
            }
        }
        // anchorCtr is read only when present, so an absent attribute keeps the current value.
        if (xmlElement.hasAttribute(null, "anchorCtr")) {
            anchorCtr = xmlElement.getBooleanAttribute(null, "anchorCtr", false);
        }
        // Only "clip" and "overflow" are recognised; any other value keeps the current setting.
        if (xmlElement.hasAttribute(null, "horzOverflow")) {
            idenifier = xmlElement.getAttribute(null, "horzOverflow", false);
            if (idenifier.equals("clip")) {
                horizontalOverFlow = TEXT_HORIZONTAL_CLIP;
            } else if (idenifier.equals("overflow")) {
                horizontalOverFlow = TEXT_HORIZONTAL_OVERFLOW;
            }
        }
        // Four vert values are mapped; any other rotation value leaves textDirection unchanged.
        if (xmlElement.hasAttribute(null, "vert")) {
            idenifier = xmlElement.getAttribute(null, "vert", false);

            if (idenifier.equals("horz")) {
                textDirection = TEXT_DIRECTION_HORIZONTAL;
            } else if (idenifier.equals("vert")) {
                textDirection = TEXT_DIRECTION_VERTICAL;
            } else if (idenifier.equals("eaVert")) {
                textDirection = TEXT_DIRECTION_EAST_ASIAN;// rotate 90
            } else if (idenifier.equals("vert270")) {
                textDirection = TEXT_DIRECTION_VERTICAL_270;//rotate 270
            }
        }
        //TODO:: other rotation may be add
        marginTop = (xmlElement.getFloatAttribute(null, "marT", 45720f) / 12700f);
        marginBottom = (xmlElement.getFloatAttribute(null, "marB", 45720f) / 12700f);
        marginLeft = (xmlElement.getFloatAttribute(null, "marL", 91440f) / 12700f);
        marginRight = (xmlElement.getFloatAttribute(null, "marR", 91440f) / 12700f);


        // cellBorders is replaced only when at least one border line was found; otherwise it keeps
        // what it held before.
        ArrayList<com.renririx.ooxml.flowmodel.Border> border = this.parseBorders(xmlElement, context);
        if (border.size() > 0) {
            cellBorders = new TableCellBorders(border);
        }
        return true;
    }

    /**
     * Builds one Border per line child that is present, each tagged with a location code. Absent
     * children add nothing, so the list may be empty.
     */
    public ArrayList<com.renririx.ooxml.flowmodel.Border> parseBorders(XmlElement xmlElement, Context context) {
        if (xmlElement == null && context != null) {
            context.getLogger().log(1, "dml.TableCellProperties." + //NOI18N
                    "java parse(XmlElement ,Context ) : XmlElement Is null");//NOI18N
        }

        ArrayList<com.renririx.ooxml.flowmodel.Border> result = new ArrayList<>();
        XmlElement xmlElm = null;
        /*find bottom boder*/
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnB");
        if (xmlElm != null) {
            Border tblCellBorder = new Border(xmlElm, context);
            // Location codes used here: bottom 3, top 2, left 0 and right 1.
            tblCellBorder.setLocation(3);
            result.add(tblCellBorder);
        }
        /*find top border*/
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnT");
        if (xmlElm != null) {
            Border tblCellBorder = new Border(xmlElm, context);
           tblCellBorder.setLocation(2);
            result.add(tblCellBorder);
        }
        /*find left border*/
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnL");
        if (xmlElm != null) {
            Border tblCellBorder = new Border(xmlElm, context);
            tblCellBorder.setLocation(0);
            result.add(tblCellBorder);
        }
        /*find right border*/
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnR");
        if (xmlElm != null) {
            Border tblCellBorder = new Border(xmlElm, context);
            tblCellBorder.setLocation(1);
            result.add(tblCellBorder);
        }
        /*find bottom to Top border*/
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnBlToTr");
        if (xmlElm != null) {
            Border tblCellBorder = new Border(xmlElm, context);
            tblCellBorder.setLocation(7);
            result.add(tblCellBorder);
        }

        // The diagonal from top-left to bottom-right gets location 8.
        xmlElm = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnTlToBr");
        if (xmlElm != null) {
            Border tblCellBorder = new Border(xmlElm, context);
            tblCellBorder.setLocation(8);
            result.add(tblCellBorder);

        }
        return result;
    }

    /**
     * Copies each field from cellProps only when cellProps holds a non-default value, and only if
     * override is true or this field is still at its default. A null source does nothing. The base
     * class fields are handled first by super.copyProperties.
     */
    public void copyProperties(TableCellProperties cellProps, boolean override) {
        if (cellProps == null) {
            return;
        }
        super.copyProperties(cellProps, override);

        // Example: source rowSpan 2 and this rowSpan -1 give 2. If this already has 3, it stays 3
        // unless override is true.
        if (cellProps.rowSpan != -1 && (override || this.rowSpan == -1)) {
            rowSpan = cellProps.rowSpan;
        }

        if (cellProps.gridSpan != -1 && (override || this.gridSpan == -1)) {
            gridSpan = cellProps.gridSpan;
        }

        // A false source flag never copies, so the merge and centering flags can be set this way
        // but never cleared.
        if (cellProps.vMerg && (override || !this.vMerg)) {
            vMerg = cellProps.vMerg;
        }

        if (cellProps.hMerg && (override || !this.hMerg)) {
            hMerg = cellProps.hMerg;
        }

        if (cellProps.anchorCtr && (override || !this.anchorCtr)) {
            anchorCtr = cellProps.anchorCtr;
        }

        // Example: source CENTER (2) onto this TOP (5) gives 2. This BOTTOM (1) stays 1 without
        // override.
        if (cellProps.anchor != TEXT_ANCHOR_TOP && (override || this.anchor == TEXT_ANCHOR_TOP)) {
            anchor = cellProps.anchor;
        }

        if (cellProps.horizontalOverFlow != TEXT_HORIZONTAL_CLIP && (override || this.horizontalOverFlow == TEXT_HORIZONTAL_CLIP)) {
            horizontalOverFlow = cellProps.horizontalOverFlow;
        }


        if (cellProps.textDirection != TEXT_DIRECTION_HORIZONTAL && (override || this.textDirection == TEXT_DIRECTION_HORIZONTAL)) {
            textDirection = cellProps.textDirection;
        }


        // For margins, -1 is the unset marker. Margins filled in by parse are never -1, because
        // parse applies the 3.6 and 7.2 pt defaults.
        if (cellProps.marginTop != -1f && (override || this.marginTop == -1f)) {
            marginTop = cellProps.marginTop;
        }
        if (cellProps.marginBottom != -1f && (override || this.marginBottom == -1f)) {
            marginBottom = cellProps.marginBottom;
        }
        if (cellProps.marginLeft != -1f && (override || this.marginLeft == -1f)) {
            marginLeft = cellProps.marginLeft;
        }
        if (cellProps.marginRight != -1f && (override || this.marginRight == -1f)) {
            marginRight = cellProps.marginRight;
        }

    }

    /**
     * The first list is the one that changes. For each border in the second list, its location is
     * looked up in the first. A missing location gets the border object itself added. An existing
     * one has the other border copied into it, but only when override is true. A null list does
     * nothing.
     */
    public void copyBorders(ArrayList<com.renririx.ooxml.flowmodel.Border> sourceBorder, ArrayList<com.renririx.ooxml.flowmodel.Border> targetBorder, boolean override) {
        if (sourceBorder == null || targetBorder == null) {
            return;
        }
        for (int i = 0; i < targetBorder.size(); i++) {
            com.renririx.ooxml.flowmodel.Border border = targetBorder.get(i);
            com.renririx.ooxml.flowmodel.Border border2Copy = getBorder(sourceBorder, border.getLocation());
            if (border2Copy == null) {
                // The same Border instance is now held by both lists.
                sourceBorder.add(border);
            } else if (override) {//if border already exist and override is true
                border2Copy.copy(border, override);
            }
        }
    }

    /**
     * Linear search that returns the first border with that location code, or null if none
     * matches.
     */
    private com.renririx.ooxml.flowmodel.Border getBorder(ArrayList<com.renririx.ooxml.flowmodel.Border> sourceBorder, int location) {

        //search in source vector
        for (int i = 0; i < sourceBorder.size(); i++) {
            com.renririx.ooxml.flowmodel.Border border = sourceBorder.get(i);
            if (border.getLocation() == location) {
                return border;
            }
        }
        return null;
    }

    public boolean isvMerg() {
        return vMerg;
    }

    public void setvMerg(boolean vMerg) {
        this.vMerg = vMerg;
    }

    public boolean ishMerg() {
        return hMerg;
    }

    public void sethMerg(boolean hMerg) {
        this.hMerg = hMerg;
    }

    /**
     * Gets the anchor
     * @return Returns a int
     */
    public int getAnchor() {
        return anchor;
    }


    /**
     * Sets the anchor
     * @param anchor The anchor to set
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }


    /**
     * Gets the anchorCtr
     * @return Returns a boolean
     */
    public boolean isAnchorCtr() {
        return anchorCtr;
    }


    /**
     * Sets the anchorCtr
     * @param anchorCtr The anchorCtr to set
     */
    public void setAnchorCtr(boolean anchorCtr) {
        this.anchorCtr = anchorCtr;
    }


    /**
     * Gets the horizontalOverFlow
     * @return Returns a int
     */
    public int getHorizontalOverFlow() {
        return horizontalOverFlow;
    }


    /**
     * Sets the horizontalOverFlow
     * @param horizontalOverFlow The horizontalOverFlow to set
     */
    public void setHorizontalOverFlow(int horizontalOverFlow) {
        this.horizontalOverFlow = horizontalOverFlow;
    }

    /**
     * Gets the marginTop
     * @return Returns a float
     */
    @Override
    public float getMarginTop() {
        return marginTop;
    }


    /**
     * Sets the marginTop
     * @param marginTop The marginTop to set
     */
    @Override
    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }


    /**
     * Gets the marginBottom
     * @return Returns a float
     */
    @Override
    public float getMarginBottom() {
        return marginBottom;
    }


    /**
     * Sets the marginBottom
     * @param marginBottom The marginBottom to set
     */
    @Override
    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }


    /**
     * Gets the marginLeft
     * @return Returns a float
     */
    @Override
    public float getMarginLeft() {
        return marginLeft;
    }


    /**
     * Sets the marginLeft
     * @param marginLeft The marginLeft to set
     */
    @Override
    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }


    /**
     * Gets the marginRight
     * @return Returns a float
     */
    @Override
    public float getMarginRight() {
        return marginRight;
    }


    /**
     * Sets the marginRight
     * @param marginRight The marginRight to set
     */
    @Override
    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }


    /**
     * Gets the textDirection
     * @return Returns a int
     */
    public int getTextDirection() {
        // Returns one of the four TEXT_DIRECTION codes; HORIZONTAL is the value copyProperties
        // treats as unset.
        return textDirection;
    }


    /**
     * Sets the textDirection
     * @param textDirection The textDirection to set
     */
    public void setTextDirection(int textDirection) {
        this.textDirection = textDirection;
    }

    /**
     * Returns the rowSpan.
     * @return int
     */
    public int getRowSpan() {
        // -1 when the tc element had no rowSpan attribute.
        return rowSpan;
    }

    /**
     * Sets the rowSpan.
     * @param rowSpan The rowSpan to set
     */
    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    /**
     * Returns the gridSpan.
     * @return int
     */
    public int getGridSpan() {
        // -1 when absent; Table.computeWidths removes gridSpan-1 following cells for any value
        // above -1.
        return gridSpan;
    }

    /**
     * Sets the gridSpan.
     * @param gridSpan The gridSpan to set
     */
    public void setGridSpan(int gridSpan) {
        this.gridSpan = gridSpan;
    }

}
