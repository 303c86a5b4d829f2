package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * DrawingML border built from a line element, taking its location from the element's local name.
 */
public class Border extends com.renririx.ooxml.flowmodel.Border {
	public Border(XmlElement lineProperties,Context context) {
		parse(lineProperties,context);
	}

	public Border() {

	}

	/**
	 * Parses a border line element. Its a:ln or a:lnRef child is used when
	 * present, otherwise the element itself is read as the line.
	 * 
	 * @param lineProperties
	 *            the border element
	 * @return true if successful
	 */
	private boolean parse(XmlElement lineProperties,Context lc) {

		if (lineProperties == null)
			return false;

		XmlElement ln = null;
		XmlElement lineN = null;

		// border location from the element name
		if (lineProperties.getLocalName().equals("top")) {
			// Location codes are left 0, right 1, top 2, bottom 3, bottom-left to top-right 7,
			// top-left to bottom-right 8; other names leave location unchanged.
			location = 2;
		} else if (lineProperties.getLocalName().equals("right")) {
			location = 1;
		} else if (lineProperties.getLocalName().equals("left")) {
			location = 0;
		} else if (lineProperties.getLocalName().equals("bottom")) {
			location = 3;
		} else if (lineProperties.getLocalName().equals("lnBlToTr")) {
			location = 7;
		} else if (lineProperties.getLocalName().equals("lnTlToBr")) {
			location = 8;
		}
		
		LineStyle line = null;
		if ((ln = lineProperties.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "ln")) != null) {
			// Reassigned so the color lookup and prstDash search below read the line element
			// itself rather than its parent.
			lineProperties = ln;// use the ln child
			line=new LineStyle(lineProperties);
		} else if ((lineN = lineProperties.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "lnRef")) != null) {
			lineProperties = lineN;// use the lnRef child
			line=new LineStyle(lineProperties);
		} else{
			line=new LineStyle(lineProperties);// its already ln
	}
		// An unstroked line clears the color and sets width 0 with style 3.
		if (!line.isStroked()) {
			this.color=null;
			size=0;
			style=3;
		} else {
			size=line.getLineWidth();
			if (line.getStrokeColor() != null) {
				this.color= line.getStrokeColor();

			} else {
				// With no direct stroke color, a scheme color is resolved through the theme, which
				// needs a non-null context; otherwise the color keeps its earlier value.
				line.parseSolidColor(lineProperties);
				if(line.getSchemeColor()!= null&&lc!=null){
					this.color=(lc.getThemeManager().getColor(line.getSchemeColor()));
				}
				
			}
			// <lineProperties> is now the actual line element
			XmlElement dash = lineProperties.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",
					"prstDash");
			if (dash != null) {
				// Only dash and dot are mapped; every other preset value becomes solid (0).
				if (dash.hasAttribute(null,"val")) {
					String ds=dash.getAttribute(null, "val",true);
					if(ds.equals("dash"))
						style=1;
					else if(ds.equals("dot"))
						style=2;
					else
						style=0;//solid
				}
			}
		}
		return true;
	}

}
