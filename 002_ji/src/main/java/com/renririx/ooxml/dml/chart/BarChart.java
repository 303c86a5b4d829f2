/*
 * Builds a bar chart model. Parse reads the bar direction and grouping codes from the first
 * element, then hands both elements and the context to Chart's parse.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class BarChart extends Chart {

    private String direction;

    private String grouping;


    public BarChart(XmlElement chartSpace, XmlElement chart, Context context) {
        super(context);
        parse(chartSpace, chart);
    }

    protected void parse(XmlElement chartSpace, XmlElement chart) {
        // Both codes are lowercased before Direction and Grouping map them, and a missing element
        // leaves its field null.
        XmlElement barDir = chartSpace.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "barDir");
        if (barDir != null)
            this.direction = Direction.getDirection(barDir.getAttribute(null, "val", true).toString().toLowerCase());

        XmlElement grouping = chartSpace.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "grouping");
        if (grouping != null)
            this.grouping = Grouping.getGrouping(grouping.getAttribute(null, "val", true).toLowerCase());
        // Runs after the bar-specific fields are read. BarChart3D overrides this method, so during
        // BarChart's constructor a 3D chart does not reach this line.
        super.parse(chartSpace, chart, this.context);
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
