/*
 * Parses a line chart: it reads the grouping, then hands the chart element and the plot area to
 * Chart.parse for the shared parts.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * Line Chart
 * 
 */

public class LineChart extends Chart {
	private String grouping;

	/**
	 * Grouping value (one of the Grouping constants)
	 * 
	 */
	public String getGrouping() {
		return grouping;
	}

	public void setGrouping(String grouping) {
		this.grouping = grouping;
	}

	public LineChart(XmlElement xe_ch, XmlElement xe_plotArea, Context context) {
		super(context);
		parse(xe_ch, xe_plotArea);
	}

	protected void parse(XmlElement asDocument, XmlElement xe_plotArea1) {
		XmlElement xe = null;
		xe = asDocument.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"grouping");
		if (xe != null) {
			// The value is lowercased before lookup, so "percentStacked" becomes "percentstacked";
			// an unknown value leaves grouping null.
			grouping = Grouping
					.getGrouping(xe.getAttribute(null, "val", true).toLowerCase());
		}
		// Runs after the grouping is read and passes the inherited context.
		super.parse(asDocument, xe_plotArea1,this.context);
	}

}
