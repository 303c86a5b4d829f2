/*
 * Builds a border from one WordprocessingML border element, reading its sz, color, val and space
 * attributes. Any attribute that is absent leaves the matching inherited field unchanged.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.xml.XmlElement;

public class WmlBorder extends Border
{
	//wml border have style!
	public WmlBorder(XmlElement elem)
	{
		if (elem.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sz"))
		{
			// Border sz is given in eighths of a point, so sz="12" gives a size of 1.5.
			size=elem.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sz",0.0F)/8;
		}
		if (elem.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "color"))
		{
			color=ColorManager.convertFromString(elem.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "color",false));
		}
		if (elem.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
		{
			String tmp=elem.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val",false);
			// The edge is set from the element's local name, and only when val is present. A name
			// other than these six leaves location unchanged.
			if (elem.getLocalName().equals("top"))
				location=2;
			else if (elem.getLocalName().equals("right"))
				location=1;
			else if (elem.getLocalName().equals("left"))
				location=0;
			else if (elem.getLocalName().equals("bottom"))
				location=3;
			else if (elem.getLocalName().equals("insideH"))
				location=5;
			else if (elem.getLocalName().equals("insideV"))
				location=6;
			

			// A val not listed here, for example "nil" or "thick", leaves style unchanged.
			if (tmp.equals("single"))		style=0;
			else if (tmp.equals("dashed"))	style=1;
			else if (tmp.equals("dotted"))	style=2;
			else if (tmp.equals("double"))	style=4;
			else if (tmp.equals("outset"))	style=6;
			

		}
		if (elem.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "space"))
		{
			space=elem.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "space",0);
		}
	}
}
