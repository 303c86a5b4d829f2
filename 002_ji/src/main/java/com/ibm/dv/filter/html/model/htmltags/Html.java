/*
 * Root html element. The HtmlTag constructor and process do all the work, flagging it as a block.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

public class Html extends HtmlTag {
	public Html(XmlElement element, ParserContext parserContext)
			throws Exception {
		super(element, parserContext);
	}
}
