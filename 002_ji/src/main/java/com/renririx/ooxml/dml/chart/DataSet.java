/*
 * Reads one chart series element into what a renderer needs: its numeric points, display name,
 * fill, outline and label colors, marker settings, data label flags, and per-point explosion and
 * fill overrides. All reading happens once in the constructor through parse. parse walks the child
 * elements in a fixed order and hands spPr and txPr blocks to ShapeProperties and TextProperties
 * for color extraction. Per-point fills go through SolidFill with the context's theme manager,
 * plus the current slide's color map when rendering a presentation. The getters then return the
 * stored values, and compareTo sorts series by idx.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * DataSets (with ids) of a chart
 * 
 */
public class DataSet implements Comparable {
    /**
     * Holds one entry for each pt element under val/numRef/numCache, in document order.
     */
    private ArrayList<CategoryValue> categoryValues = new ArrayList<CategoryValue>();
    /**
     * Null when the series has no explosion element.
     */
    private Integer Explosion;
    /**
     * Maps a point index to its explosion value, filled from dPt elements; a dPt that lacks an
     * explosion records 0.
     */
    private Map<Integer, Integer> slicesExplosion = new HashMap<Integer, Integer>();
    /**
     * Maps a point index to the fill color taken from each dPt that has spPr.
     */
    private HashMap<Integer, Color> dataPointColors = new HashMap<Integer, Color>();
    private Color outlineColor;
    private Color dataSetColor;
    private Color dataLabelColor;
    /**
     * Stays 0 when idx is absent.
     */
    private int dataSetId;
    private String dataSetName;
    private int dataSetOrder;
    // show the marker
    private int drawMarker = -1;
    private String markerSymbol = null;
    private int markerSize = 0;
    // show values
    private int showValues = -1;
    // show percentages
    private int showPercentages = -1;
    private String formatCode = null;
    /**
     * Passed to ShapeProperties, TextProperties and SolidFill, and cast to PmlContext in
     * presentation mode.
     */
    private Context context = null;

    /**
     * The context is stored before parse runs, because parse hands it to the property readers.
     */
    public DataSet(XmlElement asDocument, Context context) {
        this.context = context;
        parse(asDocument);
    }

    private void parse(XmlElement asDocument) {
        XmlElement sNode = asDocument;

        XmlElement no = sNode.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart", "idx");

        if (no != null) {
            // Integer.valueOf throws a NumberFormatException if val is not a base-10 integer.
            dataSetId = Integer.valueOf(no.getAttribute(null, "val", true));
        }
        no = sNode.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "order");
        if (no != null) {
            dataSetOrder = Integer.valueOf(no.getAttribute(null, "val", true));
        }

        // Values are read only through val, numRef and numCache; if any step is missing, no
        // becomes null and the rest is skipped.
        no = sNode.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart", "val");
        if (no != null) {
            no = no.getChild(
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "numRef");
        }
        if (no != null) {
            no = no.getChild(
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "numCache");

            if (no != null) {
                XmlElement fc = no.getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "formatCode");
                if (fc != null) {
                    formatCode = fc.getText(true);
                }

                // Only direct pt children are taken, and each one becomes a CategoryValue.
                XmlElement[] childs = no.getDirectChildren(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "pt");
                if (childs.length > 0) {
                    for (int i = 0; i < childs.length; i++) {
                        CategoryValue cv = new CategoryValue(childs[i]);
                        categoryValues.add(cv);
                    } // end i loop
                }
            }
        }

        // Name lookup has three routes. tx/strRef/strCache gives the v text of the first pt. A tx
        // with no strRef gives tx/v directly. With no tx at all the name is "Series" plus idx+1,
        // so idx 0 becomes "Series1".
        no = sNode.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
        if (no != null) {
            no = no.getChild(
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "strRef");
        }

        XmlElement smCache = null;
        XmlElement pt = null;
        if (no != null) {
            smCache = no.getChild(
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "strCache");
            if (smCache != null) {
                pt = smCache.getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "pt");
            }
            // Only the first pt is used; if strCache or its pt is missing, the name stays null and
            // no fallback is applied.
            if (pt != null) {
                dataSetName = pt.getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "v").getText(true);
            }
        } else if (sNode.getChild(
                "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx") != null) {
            dataSetName = sNode.getChild(
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "tx").getChild(
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "v").getText(true);
        } else {
            dataSetName = "Series" + (dataSetId + 1);
        }

        no = sNode
                .getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "explosion");
        if (no != null) {
            // Kept as the parsed Integer; new Integer(String) throws a NumberFormatException on
            // non-numeric text.
            Explosion = new Integer(no.getAttribute(null, "val", true));
        }

        no = sNode
                .getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "spPr");

        // Built even when spPr is absent, so ShapeProperties then receives null.
        ShapeProperties shapeProperties = new ShapeProperties(no, context);
        outlineColor = shapeProperties.getLineColor();
        dataSetColor = shapeProperties.getFillColor();

        no = sNode
                .getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "marker");
        if (no != null) {
            // Set before the symbol check, so a marker element with no symbol still counts as
            // shown.
            drawMarker = 1; // 'show the marker
            XmlElement symbol = no
                    .getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "symbol");
            XmlElement size = no
                    .getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "size");

            if (symbol != null) {
                markerSymbol = symbol.getAttribute(null, "val", true);
            }

            if ("none".equals(markerSymbol)) {
                drawMarker = 0;
                // 'do not show the marker
            }

            if (size != null) {
                // The size falls back to 0 when the attribute is missing.
                markerSize = size.getIntAttribute(null, "val", 0);
            }
        }

        // data labels
        no = sNode
                .getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "dLbls");
        if (no != null) {
            XmlElement txPRNode = no
                    .getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "txPr");
            // txPr may be null here and is passed on as it is.
            TextProperties textProperties = new TextProperties(
                    txPRNode, context);
            dataLabelColor = textProperties.getFontColor();

            XmlElement sv = no
                    .getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "showVal");
            if (sv != null) {
                if (sv.getBooleanAttribute(null, "val", false))
                    showValues = 1;
                else
                    showValues = 0;
            }

            // Read after showVal, so delete overrides it. delete also sets percentages, which
            // showPercent below may override again. For example, showVal 1, delete 1 and
            // showPercent 1 give showValues 0 and showPercentages 1.
            XmlElement dv = no
                    .getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "delete");
            if (dv != null) {
                if (dv.getBooleanAttribute(null, "val", false)) {
                    showValues = 0;
                    showPercentages = 0;
                } else {
                    showValues = 1;
                    showPercentages = 1;
                }
            }

            XmlElement sp = no
                    .getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "showPercent");
            if (sp != null) {
                if (sp.getBooleanAttribute(null, "val", false))
                    showPercentages = 1;
                else
                    showPercentages = 0;
            }

        }

        XmlElement[] nodes = null;
        nodes = sNode
                .getChildren(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "dPt");
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                // These defaults apply when a dPt has no idx or explosion. Several dPt elements
                // without idx all land on key 0, and the last one wins.
                Integer idx = new Integer(0);
                Integer eps = new Integer(0);

                XmlElement xd = nodes[i];
                no = xd.getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "idx");
                if (no != null) {
                    idx = new Integer(no.getAttribute(null, "val", true));
                }

                // explosion
                no = xd.getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "explosion");
                if (no != null) {
                    eps = new Integer(no.getAttribute(null, "val", true));
                }
                // Recorded for every dPt, not only exploded ones.
                slicesExplosion.put(idx, eps);

                no = xd.getChild(
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "spPr");
                if (no != null) {
                    no = no.getChild(
                            "http://schemas.openxmlformats.org/drawingml/2006/main",
                            "solidFill");

                        // Stays null outside presentation mode, so SolidFill then resolves colors
                        // without a slide color map.
                        HashMap<String, String> colorMap = null;

                        // mode 2: presentation rendering, use the slide's color map
                        if (context.getRenderingContext().getMode() == RenderingContext.MODE_PML) {
                            // The cast relies on the context being a PmlContext whenever the
                            // rendering mode is MODE_PML.
                            PmlContext pmlContext = (PmlContext) context;
                            colorMap = pmlContext.getCurrentSlide().getColorMap();
                        }

                        // Built even when spPr has no solidFill child; no is null in that case.
                        SolidFill solidFill = new SolidFill(no, context.getThemeManager(), colorMap);
                    dataPointColors.put(idx, solidFill.getFillColor());
                }
            }
        }
    }

    /**
     * Sorts ascending by dataSetId and compares rather than subtracts, so extreme ids cannot
     * overflow. An argument that is not a DataSet throws a ClassCastException.
     */
    public int compareTo(Object ds) {
        if (this.getDataSetId() > ((DataSet) ds).getDataSetId())
            return 1;
        else if (this.getDataSetId() < ((DataSet) ds).getDataSetId())
            return -1;
        else
            return 0;

    }

    /**
     * Returns the live map, so changes made by callers affect this series.
     */
    public HashMap<Integer, Color> getDataPointColors() {
        return dataPointColors;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    /**
     * Returns -1, 0 or 1, as described at the field.
     */
    public int drawMarker() {
        return drawMarker;
    }

    public int showValues() {
        return showValues;
    }

    public String getMarkerSymbol() {
        return markerSymbol;
    }

    public int getMarkerSize() {
        return markerSize;
    }

    public Integer getExplosion() {
        return Explosion;
    }

    public Map<Integer, Integer> getSlicesExplosion() {
        return slicesExplosion;
    }

    public Color getColor() {
        return dataSetColor;
    }

    public int getDataSetId() {
        return dataSetId;
    }

    public String getDataSetName() {
        return this.dataSetName;
    }

    public int getDataSetOrder() {
        return dataSetOrder;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<CategoryValue> getCategoryValues() {
        return categoryValues;
    }



    public int showPercentages() {
        return showPercentages;
    }

    public String getFormatCode() {
        return formatCode;
    }

    public Color getDataLabelColor() {
        return dataLabelColor;
    }

}
