/*
 * Reads a value axis: bounds from the scaling min and max, major and minor units, and the number
 * format code. The common axis data is then read through Axis.parse. The context and majorUnit
 * fields come from Axis. Elements that are absent leave the Java defaults: 0 for numbers and null
 * for the format code.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * Holds information about an axis that is bound to values
 * 
 */
public class ValueAxis extends Axis {

	/**
	 * Zero when there is no minorUnit element.
	 */
	private float minorUnit;
	/**
	 * Both bounds stay 0.0 when not given, so an explicit 0 looks the same as a missing one.
	 */
	private double maximum;
	private double minimum;
	private String codeFormat;

	public ValueAxis(XmlElement valueAxisNode, Context context) {
		this.context = context;
		XmlElement scaling = valueAxisNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "scaling");
		// Requires a scaling child; without one this line throws NullPointerException.
		if (scaling.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "min") != null)
			minimum = Double.valueOf(scaling.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "min")
					.getAttribute(null, "val", true)).doubleValue();
		if (scaling.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "max") != null)
			maximum = Double.valueOf(scaling.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "max")
					.getAttribute(null, "val", true)).doubleValue();
		if (valueAxisNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorUnit") != null) {
			XmlElement majorUnitNode = valueAxisNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
					"majorUnit");
			// Writes the majorUnit field that ValueAxis takes from Axis.
			majorUnit = Float.valueOf(majorUnitNode.getAttribute(null, "val", true));
		}
		if (valueAxisNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorUnit") != null) {
			XmlElement minorUnitNode = valueAxisNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
					"minorUnit");
			minorUnit = Float.valueOf(minorUnitNode.getAttribute(null, "val", true));
		}
		XmlElement numFmtNode = valueAxisNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numFmt");
		// Without a numFmt child, codeFormat stays null.
		if (numFmtNode != null)
			codeFormat = numFmtNode.getAttribute(null, "formatCode", true);
		// Axis parsing runs last, after the value-specific fields have been set.
		super.parse(valueAxisNode);
	}

	public String getCodeFormat() {
		return codeFormat;
	}

	public float getMinorUnit() {
		return minorUnit;
	}

	public double getMaximum() {
		return maximum;
	}

	public double getMinimum() {
		return minimum;
	}
	
}
