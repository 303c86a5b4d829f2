/*
 * Parses a connector shape element by taking its nvCxnSpPr and spPr children and passing them,
 * with its style child, to the shared ShapeTemplate parse as a connection type; the constructor
 * then records whether the shape sits in a group.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class ConnectionShape extends ShapeTemplate {

	public ConnectionShape(XmlElement shape, Context context, boolean inGroup) {
		parse(shape, context);
		this.inGroup=inGroup;
	}

	public boolean parse(XmlElement shape, Context context) {

		if (shape == null) {

			this.context.getLogger().log(1,"ConnectionShape.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
			return false;
		}
		XmlElement cNvCxnSpPr;
		XmlElement spPr;

		cNvCxnSpPr = shape.getChild(null, "nvCxnSpPr");
		spPr = shape.getChild(null, "spPr");
		// Both children are required; style may be absent and is passed on as whatever getChild
		// returns.
		if (cNvCxnSpPr == null || spPr == null)
			return false;

		super.parse(spPr, cNvCxnSpPr, shape.getChild(null, "style"),
				ShapeProperties.TYPE_CONNECTION, context);
		return true;
	}
	
}
