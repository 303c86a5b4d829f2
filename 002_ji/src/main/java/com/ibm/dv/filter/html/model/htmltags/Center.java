package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

/**
 * Adds nothing to HtmlTag; the constructor passes the element and parser context straight to the
 * superclass.
 */
public class Center extends HtmlTag {

	public Center(XmlElement currentElement, ParserContext parserContext)
			throws Exception {
		super(currentElement, parserContext);
	}
}
