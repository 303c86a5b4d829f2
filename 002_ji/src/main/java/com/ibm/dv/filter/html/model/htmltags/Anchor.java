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
		// The color is added only when the link that Body stored in the parser context equals
		// TAG_ATTRIBUTE_LINK, ignoring case.
		if (getParserContext().getLink() != null
				&& !getParserContext().getLink().isEmpty()
				&& getParserContext().getLink()
						.equalsIgnoreCase(Body.TAG_ATTRIBUTE_LINK)) {
			inline += "color" + ":"
					+ getParserContext().getLink().toLowerCase() + ";";
		}
		return inline;
	}
	}
