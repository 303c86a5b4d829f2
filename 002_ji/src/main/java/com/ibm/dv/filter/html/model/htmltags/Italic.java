package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

/**
 * The <Code> Italic </Code> class is responsible for building the Object Model of
 * a italic tag present in the HTML document
 * 
 */
public class Italic extends HtmlTag {
	
	/**
	 * Constructor which builds the Object Model for the Italic tag present in
	 * the HTML document
	 * 
	 * @param underline
	 *            Italic tag instance
	 * @throws Exception
	 * @see ParserContext
	 * 
	 */

	public Italic(XmlElement underline, ParserContext obj) throws Exception {
		// All attribute and child handling is inherited from HtmlTag.
		super(underline, obj);
		
	}

}
