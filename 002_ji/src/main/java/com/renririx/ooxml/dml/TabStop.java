/*
 * Reads one DrawingML tab stop: algn r gives type 3, ctr gives 2, and l or any other value gives
 * 1. pos is divided by 12700, so 914400 gives 72; without pos the constructor's default position
 * stays.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

public class TabStop extends com.renririx.ooxml.flowmodel.TabStop {
	
	
	public TabStop(XmlElement xmlElement, float defTabStop){
		pos=defTabStop;
		parse(xmlElement);
	}
	
	private void parse(XmlElement xmlElement){
		if(xmlElement==null) return;
		type=1;
		if(xmlElement.hasAttribute(null, "algn")){
			String align="";
			align=xmlElement.getAttribute(null,"algn",false);
			if(align.compareToIgnoreCase("r")==0)
				type=3;
			else if(align.compareToIgnoreCase("ctr")==0)
				type=2;
			else if(align.compareToIgnoreCase("l")==0)
				type=1;
		}
		if(xmlElement.hasAttribute(null, "pos"))
			pos=xmlElement.getFloatAttribute(null, "pos", 0)/12700f;
	}

}
