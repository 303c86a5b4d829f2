/*
 * Underline element with no behaviour of its own; construction is delegated wholly to HtmlTag.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

public class Underline extends HtmlTag {
	
	public Underline(XmlElement tag, ParserContext parserContext) throws Exception {
		super( tag, parserContext);
		
	}
	
	
	
 
}
