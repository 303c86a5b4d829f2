/*
 * Builds the model of an h3 element: the constructor checks the name, reads class, id, dir, style
 * and align attributes, calls BuildStyle, then sets createNewParagraph and calls
 * clearCurrentParagraph. getInlineAttributes adds a text-align entry for a recognised align value
 * to the inherited inline string.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Heading3 extends HtmlTag {

	private String align;
	public static final String TAG_ATTRIBUTE_Align = "align";

	public Heading3(XmlElement _xmlElement, ParserContext parserContext)
			throws Exception {
		// Only an element named h3, in any case, is accepted; an h4 element, for example, makes
		// the constructor throw.
		if (_xmlElement.getLocalName().equalsIgnoreCase("h3")) {
			setParserContext(parserContext);
			setXmlElement(_xmlElement);
			setTagName(_xmlElement.getLocalName());

			parseAttributes();
			BuildStyle();
			createNewParagraph = true;
			this.clearCurrentParagraph();

		} else {
			throw new Exception("HTML Render : This is not Heading3 Tag ");
		}
	}

	private void parseAttributes() {
		ArrayList<String> attributes = getXmlElement().getAllAttributes();

		// Attribute names are matched ignoring case, and any attribute not listed here is ignored.
		for (String key : attributes) {
			if (key.equalsIgnoreCase("class")) {
				this.set_class(getXmlElement().getAttribute(null, key, true));
			} else if (key.equalsIgnoreCase("id")) {
				this.setId(getXmlElement().getAttribute(null, key, true));

			} else if (key.equalsIgnoreCase("dir")) {
				this.setDir(getXmlElement().getAttribute(null, key, true));

			} else if (key.equalsIgnoreCase("style")) {
				this.setInline(getXmlElement().getAttribute(null, key, true));

			} else if (key.equalsIgnoreCase(TAG_ATTRIBUTE_Align)) {
				this.setAlign(getXmlElement().getAttribute(null, key, true));
			}

		}
	}

	@Override
	public String getInlineAttributes() {
		String inline = super.getInlineAttributes();
		// align="LEFT" appends " text-align:left;"; values outside center, justify, left and right
		// leave the inherited string unchanged.
		if (align != null && !align.isEmpty()) {
			if (align.equalsIgnoreCase("center")
					|| align.equalsIgnoreCase("justify")
					|| align.equalsIgnoreCase("left")
					|| align.equalsIgnoreCase("right")) {
				inline += " text-align:"
						+ align.toLowerCase() + ";";
			}

		}

		return inline;
	}
	public String getAlign()
	{
		return align;
	}
	public void setAlign(String alignValue)
	{
		align = alignValue;
	}

}
