package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

/**
 * Adds nothing to HtmlTag except an optional color taken from the body's link attribute.
 */
public class Anchor extends HtmlTag {

	public Anchor( XmlElement currentElement,ParserContext parserContext ) throws Exception {
		super(currentElement,parserContext);
	
	}
	@Override
	public String getInlineAttributes() {
		String inline = super.getInlineAttributes();
		// The color is added only when Body stored a non-empty link value in the parser context.
		if (getParserContext().getLink() != null
				&& !getParserContext().getLink().isEmpty()) {
			inline += "color" + ":"
					+ getParserContext().getLink().toLowerCase() + ";";
		}
		return inline;
	}
	}
