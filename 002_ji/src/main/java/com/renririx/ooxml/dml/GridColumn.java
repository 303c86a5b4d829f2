/*
 * Builds a table grid column whose width in points comes from either twips or EMUs.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class GridColumn extends com.renririx.ooxml.flowmodel.GridColumn
{
	public GridColumn(Short width)
	{
		// Divides twentieths of a point: 1440 gives 72.
		super(width.shortValue()/20);
	}
	
	public GridColumn(XmlElement root, Context context)
	{
		super((float)-1.0);
		if(root != null)
			this.gridColWidth 	= root.getIntAttribute(null, "w", 0)/12700;
	}
		
}
