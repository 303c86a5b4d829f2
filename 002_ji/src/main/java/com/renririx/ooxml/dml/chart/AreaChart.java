/*
 * Builds an area chart model: the constructor passes the context to Chart, then parse reads the
 * optional grouping and hands the rest to Chart's parse.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class AreaChart extends Chart {

    private String grouping;

    public AreaChart(XmlElement chartSpace, XmlElement chart, Context context) {
        super(context);
        parse(chartSpace, chart);
    }

    protected void parse(XmlElement chartSpace, XmlElement chart) {
        // Grouping is looked up directly under the first argument. A missing element leaves the
        // field null, and the code is lowercased before Grouping maps it.
        XmlElement grouping = chartSpace.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "grouping");
        if (grouping != null)
            this.grouping = Grouping.getGrouping(grouping.getAttribute(null, "val", true).toLowerCase());
        super.parse(chartSpace, chart, this.context);
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }
}
