/*
 * Adds nothing to HtmlTag: the constructor hands the element and parser context to the superclass
 * constructor unchanged.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

public class BlockQoute extends HtmlTag {

	public BlockQoute( XmlElement currentElement, ParserContext parserContext)
			throws Exception {
		super(currentElement, parserContext);
	}


}
