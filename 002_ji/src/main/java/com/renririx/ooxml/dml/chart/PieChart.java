/*
 * Reads a pie chart element: takes the optional firstSliceAng value, then hands the pie element
 * and plot area to the shared Chart parsing.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * Holds information about a pie chart
 * 
 */
public class PieChart extends Chart {
	
	/**
	 * Null when the pie element has no firstSliceAng child.
	 */
	private Integer firstSliceAngle;

	public PieChart(XmlElement pie, XmlElement plotArea, Context context) {
		super(context);
		parse(pie, plotArea);
	}

	protected void parse(XmlElement pieElement, XmlElement plotAreaElement) {
		XmlElement faNode = pieElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "firstSliceAng");
		if (faNode != null)
			firstSliceAngle = new Integer(faNode.getAttribute(null, "val", true));
		// Shared chart parsing runs after the angle and uses the context stored by the Chart
		// constructor.
		super.parse(pieElement, plotAreaElement, context);
	}

	public Integer getFirstSliceAngle() {
		return firstSliceAngle;
	}

	public void setFirstSliceAngle(Integer firstSliceAngle) {
		this.firstSliceAngle = firstSliceAngle;
	}

}
