/*
 * Models a strong element by handing it and the parser context to the HtmlTag constructor.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

public class Strong extends HtmlTag{
	
	public Strong(XmlElement strong,ParserContext obj) throws Exception{
	
		super(strong, obj);
		
	}
}
