/*
 * Builds the model of a div element: the constructor checks the name, reads class, id, dir, style
 * and align, calls BuildStyle, then sets the paragraph flag and clears the current paragraph.
 * getInlineAttributes extends the inherited inline string with a text-align entry taken from
 * align.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Div extends HtmlTag {
	private String align;
	public static final String TAG_ATTRIBUTE_Align = "align";

	public Div(XmlElement _xmlElement, ParserContext parserContext)
			throws Exception {
		// The name test ignores case, so DIV is accepted; any other element throws.
		if (_xmlElement.getLocalName().equalsIgnoreCase("div")) {
			setParserContext(parserContext);
			setXmlElement(_xmlElement);
			setTagName(_xmlElement.getLocalName());

			parseAttributes();
			BuildStyle();
			// Like Body and the heading tags, sets createNewParagraph before clearCurrentParagraph
			// runs; Bdo and Font do neither.
			createNewParagraph = true;
			this.clearCurrentParagraph();

		} else {
			throw new Exception("HTML Render : This is not div Tag ");
		}
	}

	private void parseAttributes() {
		ArrayList<String> attributes = getXmlElement().getAllAttributes();

		for (String key : attributes) {
			if (key.equalsIgnoreCase("class")) {
				set_class(getXmlElement().getAttribute(null, key, true));
			} else if (key.equalsIgnoreCase("id")) {
				setId(getXmlElement().getAttribute(null, key, true));

			} else if (key.equalsIgnoreCase("dir")) {
				setDir(getXmlElement().getAttribute(null, key, true));

			} else if (key.equalsIgnoreCase("style")) {
				setInline(getXmlElement().getAttribute(null, key, true));
			}

			else if (key.equalsIgnoreCase(TAG_ATTRIBUTE_Align)) {
				setAlign(getXmlElement().getAttribute(null, key, true));
			}

		}
	}

	@Override
	public String getInlineAttributes() {
		String inline = super.getInlineAttributes();
		// Only center, justify, left and right are accepted, in any case, and are written
		// lowercase with a leading space: align="Center" appends " text-align:center;", while
		// align="middle" adds nothing.
		if (align != null && !align.isEmpty()) {
			if (align.equalsIgnoreCase("center")
					|| align.equalsIgnoreCase("justify")
					|| align.equalsIgnoreCase("left")
					|| align.equalsIgnoreCase("right")) {
				inline += " text-align:"
						+ align.toLowerCase() + ";";
				if(align.equalsIgnoreCase("rtl"))
				{
					inline += "bdoDirection:right;";
				}
				else if (align.equalsIgnoreCase("ltr") )
				{
					inline += "bdoDirection:left;";
				}
			}

		}
		return inline;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}


}
