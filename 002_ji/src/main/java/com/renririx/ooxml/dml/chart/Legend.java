/*
 * Reads a chart legend element into its position, border, fill and font settings. The constructor
 * does all the parsing. legendPos selects a position constant. The spPr block goes through
 * ShapeProperties for border width, border color and fill. The txPr block goes through
 * TextProperties for font color and size.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.Color;

/**
 * Legend information of a chart
 */
public class Legend {
    /**
     * Put the legend at the bottom of the chart
     */
    public static final int POSITION_BOTTOM = 1;
    /**
     * Put the legend at the left side of the chart
     */
    public static final int POSITION_LEFT = 2;
    /**
     * Put the legend at the right side of the chart
     */
    public static final int POSITION_RIGHT = 3;
    /**
     * Put the legend at the top of the chart
     */
    public static final int POSITION_TOP = 4;
    /**
     * Put the legend at the top right of the chart
     */
    public static final int POSITION_TOP_RIGHT = 5;

    /**
     * Stays 0 when legendPos is missing or holds anything other than b, l, r, t or tr, and 0
     * matches none of the POSITION constants.
     */
    private int position;
    /**
     * Null when ShapeProperties finds no fill.
     */
    private Color fillColor = null;
    private float borderWidth = 0.0f;

    private Color borderColor;
    private int borderDashStyle;

    private Color fontColor;
    private float fontSize;

    private Context context = null;

    public Color getFillColor() {
        return fillColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public int getBorderDashStyle() {
        return borderDashStyle;
    }

    public Color getFontColor() {
        return fontColor;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getPosition() {
        return this.position;
    }


    public Legend(XmlElement asDocument, Context context) {
        this.context = context;

        String P = null;
        XmlElement xe = asDocument.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "legendPos");
        if (xe != null) {
            P = xe.getAttribute(null, "val", true);
        }
        // Matched ignoring case, so "B" and "b" both give POSITION_BOTTOM; a null P matches
        // nothing.
        if ("b".equalsIgnoreCase(P)) {
            position = POSITION_BOTTOM;
        } else if ("l".equalsIgnoreCase(P)) {
            position = POSITION_LEFT;
        } else if ("r".equalsIgnoreCase(P)) {
            position = POSITION_RIGHT;
        } else if ("t".equalsIgnoreCase(P)) {
            position = POSITION_TOP;
        } else if ("tr".equalsIgnoreCase(P)) {
            position = POSITION_TOP_RIGHT;
        }

        xe = asDocument.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "spPr");

        // Built even when spPr is absent, in which case null is passed.
        ShapeProperties shapeProperties = new ShapeProperties(xe, context);
        borderWidth = shapeProperties.getLineWidth();

        Color borderColor = shapeProperties.getLineColor();
        // A missing line color falls back to black, so after construction getBorderColor does not
        // return null.
        if (borderColor == null)
            borderColor = Color.black;
        this.borderColor = borderColor;

        this.fillColor = shapeProperties.getFillColor();

        xe = asDocument.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "txPr");

        // Also built when txPr is absent.
        TextProperties textProperties = new TextProperties(xe, context);
        fontColor = textProperties.getFontColor();
        fontSize = textProperties.getFontSize();

    }
}
