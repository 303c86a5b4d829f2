/*
 * Builds the model of a body element: after checking the element name it reads class, id, dir,
 * style and link attributes, calls BuildStyle, copies any background colour from the resulting
 * style into the rendering context as the document background, then sets createNewParagraph and
 * calls clearCurrentParagraph. The constructor throws for any element not named body, ignoring
 * case.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.model.style.Length;
import com.ibm.dv.filter.html.model.style.Style;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;

public class Body extends HtmlTag {
	public static final String TAG_ATTRIBUTE_LINK = "link";

	private String link;

	public Body(XmlElement _xmlElement, ParserContext parserContext)
			throws Exception {
		if (_xmlElement.getLocalName().equalsIgnoreCase("body")) {
			setParserContext(parserContext);
			setXmlElement(_xmlElement);
			setTagName(_xmlElement.getLocalName());

			parseAttributes();

			BuildStyle();

			Style bodyStyle = new Style();
			// Reads the style at the top of the context's style stack, so this must come after
			// BuildStyle; a null background leaves the document background as it was.
			bodyStyle = getParserContext().getStyleLifo().peek().get_style();
			Color backGround = bodyStyle.getBackgroundColor();
			Length topMargin = bodyStyle.getMarginTop();
			Length bottomMargin = bodyStyle.getMarginBottom();
			
			if(backGround != null)
				getParserContext().getRenderingContext().setDocBackgroundColor(backGround);
			
			createNewParagraph = true;
			this.clearCurrentParagraph();
			

		} else {
			throw new Exception("HTML Render : This is not body Tag ");
		}
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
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

			} else if (key.equalsIgnoreCase(TAG_ATTRIBUTE_LINK)) {
				setLink(getXmlElement().getAttribute(null, key, true));
				// The link is also put in the shared parser context, where
				// Anchor.getInlineAttributes reads it and, when non-empty, appends a lowercase
				// color entry for links.
				getParserContext().setLink(getXmlElement().getAttribute(null, key, true));
			}

		}
	}
}
