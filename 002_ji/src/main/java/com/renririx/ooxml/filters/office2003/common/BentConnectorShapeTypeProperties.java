/*
 * Sets up a curved connector shape on a 21600-unit square, using VML curve segments through points
 * derived from adjust value #0.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.vml.ShapeType;

public class BentConnectorShapeTypeProperties extends ShapeType
{
	public BentConnectorShapeTypeProperties()
	{
		equations.add("mid #0 0");
		equations.add("val #0");
		equations.add("mid #0 21600");
		path = "m,c@0,0@1,5400@1,10800@1,16200@2,21600,21600,21600e";
		setCoordSizeHeight(21600);
		setCoordSizeWidth(21600);
	}
}
