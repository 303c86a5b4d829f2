/*
 * Holds the display settings of one chart axis, read from an axis element by parse. A subclass
 * must set context before calling parse, because parse passes context to TextProperties and
 * ShapeProperties. Those objects resolve font and line attributes from the axis's c:txPr and
 * c:spPr children, and from the c:spPr under c:majorGridlines. The field initializers act as
 * defaults. Parse overwrites only the fields whose source elements it reads, and the getters
 * expose the results.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.Color;

public class Axis {
    public final static int POSITION_TOP = 1;
    public final static int POSITION_BOTTOM = 2;
    public final static int POSITION_LEFT = 3;
    public final static int POSITION_RIGHT = 4;

    /**
     * Axis never assigns this itself; a subclass sets it before parse runs, as CategoryAxis does.
     */
    protected Context context;

    /**
     * Domain value of (c:majorGridlines)
     */
    protected boolean showMajorGridLines;

    /**
     * Domain value of (c:minorGridlines)
     */
    protected boolean showMinorGridLines;

    /**
     * Domain value of (c:axPos)
     */
    protected int position;

    /**
     * Line color of the major grid lines
     */
    protected Color majorGridLineColor;

    /**
     * Dash style of the major grid lines
     */
    protected int majorGridLineDashStyle = 6;

    /**
     * Line width of the major grid lines
     */
    protected float majorGridLineWidth = 0.75f;

    /**
     * Domain value of (c:delete)
     */
    protected boolean showAxis = true;

    /**
     * Font color from (c:txPr)
     */
    protected Color fontColor = Color.BLACK;

    /**
     * Domain value of (a:sz)
     */
    protected int fontSize = -1;

    /**
     * Axis Line Width
     */
    protected float axisLineWidth = 0.75f;

    /**
     * Axis Line Color
     */
    protected Color axisLineColor;

    /**
     * Domain value of (c:majorUnit)
     */
    protected float majorUnit;

    protected void parse(XmlElement axis) {

        XmlElement delete = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "delete");
        // Only an explicit true val hides the axis. A missing c:delete or a false val keeps the
        // default of true.
        if (delete != null && delete.getBooleanAttribute(null, "val", false))
            this.showAxis = false;

        // c:axPos must be present, or the chained call fails. The code is lowercased so "L" and
        // "l" both match. Any code other than l, r, b or t leaves position at 0, which matches no
        // POSITION constant.
        String axPos = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "axPos")
                .getAttribute(null, "val", true).toString().toLowerCase();
        if (axPos.equals("l"))
            this.position = Axis.POSITION_LEFT;
        else if (axPos.equals("r"))
            this.position = Axis.POSITION_RIGHT;

        else if (axPos.equals("b"))
            this.position = Axis.POSITION_BOTTOM;
        else if (axPos.equals("t"))
            this.position = Axis.POSITION_TOP;

        XmlElement txPr = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
        // Font color and size are always replaced with what TextProperties reports, so the BLACK
        // and -1 initial values do not survive parse.
        TextProperties textProperties = new TextProperties(txPr, this.context);
        this.fontColor = textProperties.getFontColor();
        this.fontSize = textProperties.getFontSize();

        XmlElement sppr = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        ShapeProperties shapeProperties = new ShapeProperties(sppr, this.context);
        this.axisLineWidth = shapeProperties.getLineWidth();
        Color lineColor = shapeProperties.getLineColor();
        // A null line color falls back to black, so the axis line color is non-null once parse
        // completes.
        this.axisLineColor = (lineColor == null ? Color.black : lineColor);

        XmlElement majorGridlines = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
                "majorGridlines");
        XmlElement minorGridlines = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
                "minorGridlines");

        // The presence of c:majorGridlines alone turns the lines on. Its own c:spPr then replaces
        // the default width, color and dash style.
        if (majorGridlines != null) {
            this.showMajorGridLines = true;

            sppr = majorGridlines.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
            shapeProperties = new ShapeProperties(sppr, this.context);
            this.majorGridLineWidth = shapeProperties.getLineWidth();
            this.majorGridLineColor = shapeProperties.getLineColor();
            this.majorGridLineDashStyle = shapeProperties.getDashStyle();
        }

        // Minor gridlines only record that they are present; no styling is read for them.
        if (minorGridlines != null) {
            this.showMinorGridLines = true;
        }

        XmlElement majorUnit = axis.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorUnit");
        // Without c:majorUnit the field stays 0. With val="20" it becomes 20.0f, and a val that is
        // not a number throws NumberFormatException.
        if (majorUnit != null) {
            this.majorUnit = Float.valueOf(majorUnit.getAttribute(null, "val", true));
        }

    }

    public boolean showMajorGridLines() {
        return showMajorGridLines;
    }

    /**
     * This is the only setter here; every other field changes only through parse.
     */
    public void setMajorGridLines(boolean showMajorGridLines) {
        this.showMajorGridLines = showMajorGridLines;
    }

    public boolean showMinorGridLines() {
        return showMinorGridLines;
    }

    public int getPosition() {
        return position;
    }

    public Color getMajorGridlineColor() {
        return majorGridLineColor;
    }

    public int getMajorGridLineDashStyle() {
        return majorGridLineDashStyle;
    }

    public float getMajorGridLineWidth() {
        return majorGridLineWidth;
    }

    public boolean showAxis() {
        return showAxis;
    }

    public int getFontSize() {
        return fontSize;
    }

    public Color getFontColor() {
        return fontColor;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public Color getAxisLineColor() {
        return axisLineColor;
    }

    public float getMajorUnit() {
        return majorUnit;
    }
}
