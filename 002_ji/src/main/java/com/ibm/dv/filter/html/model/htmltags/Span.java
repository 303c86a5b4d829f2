package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

/**
 * The <Code> Span </Code> class is responsible for building the Object Model of
 * a span tag present in the HTML document
 * 
 */
public class Span extends HtmlTag {
	/**
	 * Constructor which builds the Object Model for the Span tag present in
	 * the HTML document
	 * 
	 * @param underline
	 *            Span tag instance
	 * @throws Exception
	 * @see ParserContext
	 * 
	 */

	public Span(XmlElement underline, ParserContext obj) throws Exception {
		// Attribute parsing and child handling are inherited from HtmlTag.
		super(underline, obj);
		
	}

}
