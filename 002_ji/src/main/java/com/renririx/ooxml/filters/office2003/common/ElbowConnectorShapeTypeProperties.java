/*
 * Builds an elbow connector: the path goes right to x = #0, down, then right to 21600,21600.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.vml.ShapeType;

public class ElbowConnectorShapeTypeProperties extends ShapeType
{
	public ElbowConnectorShapeTypeProperties()
	{
		equations.add("val #0");
		path = "m,l@0,0@0,21600,21600,21600e";
		setCoordSizeHeight(21600);
		setCoordSizeWidth(21600);
	}
}
