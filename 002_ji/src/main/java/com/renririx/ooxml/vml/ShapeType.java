/*
 * Holds a VML shape template: the common properties, an id that shapes refer to, and an integer
 * type number. It then parses the path, the adjust values and the formulas in that order.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class ShapeType extends Shape {
	
	private String id = null;
	private int spt = 0;
	
	public ShapeType(){
		super();
	}
	
	public ShapeType(XmlElement element, Context context) {
		super();
		this.context = context;

		parseProperties(element, context);
		
		if (element.hasAttribute(null, "id")){
			this.id = element.getAttribute(null, "id", false);
		}
		
		if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "spt")){
			// Read from the office namespace; text that is not an integer throws
			// NumberFormatException.
			this.spt = Integer.parseInt(element.getAttribute("urn:schemas-microsoft-com:office:office", "spt", false));
		}
		
		parsePath(element);
		addAdjValues(this.adj);
		parseFormulas(element);
		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSpt() {
		return spt;
	}


	public void setSpt(int spt) {
		this.spt = spt;
	}
	
	

}
