/*
 * Models an h6 element in the same way as the h5 model. The constructor accepts only h6, reads
 * class, id, dir, style and align, and passes the tag to the style manager. It then flags a new
 * paragraph and clears the current one. The inherited HtmlTag.process handles the children and,
 * since createNewParagraph is true, clears the current paragraph again once they are done.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Heading6 extends HtmlTag {

	/*Attributes start */

	private String align;
	
	
	/*End of Attributes */
	
	/* Static Attributes*/	
	
	public final static String TAG_ATTRIBUTE_Align = "align";

	public Heading6(XmlElement element, ParserContext parserContext) throws Exception {
		if (element.getLocalName().equalsIgnoreCase("h6")) {
			setParserContext(parserContext);
			setXmlElement(element);
			super.setTagName(element.getLocalName());
			// Parsing must come before BuildStyle, because the style manager is handed this tag
			// with its attribute fields set.
			parseAttributes();
			super.BuildStyle();
			
			/* We need a new paragraph for h6 */
			createNewParagraph = true;
			
			super.clearCurrentParagraph();
		} else
			throw new Exception("HTML Render : This is not Heading6 Tag ");
	}

	@SuppressWarnings("unchecked")
	private void parseAttributes() {
		ArrayList<String> attributeList = super.getXmlElement()
				.getAllAttributes();
		for (String att_name : attributeList) {
			if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_CLASS))
				super
						.set_class(super.getXmlElement().getAttribute(null,
								att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_ID))
				super.setId(super.getXmlElement().getAttribute(null, att_name,
						true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_DIRECTION))
				super.setDir(super.getXmlElement().getAttribute(null, att_name,
						true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_STYLE))
				super
						.setInline(super.getXmlElement().getAttribute(null,
								att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_Align))
				this.setAlign(super.getXmlElement().getAttribute(null,
						att_name, true));
		}

	}
	
	@Override
	public String getInlineAttributes() {
		// Alignment is added only for left, right, center or justify, lower-cased. align="JUSTIFY"
		// with no dir gives " text-align:justify;", and align="top" adds nothing.
		String inlineStyle = super.getInlineAttributes();
		if (align != null && !align.isEmpty()
				&& (align.equalsIgnoreCase("left")
						|| align.equalsIgnoreCase("right")
						|| align.equalsIgnoreCase("center") || align
						.equalsIgnoreCase("justify")))
			inlineStyle += " text-align:" + align.toLowerCase() + ";";
		return inlineStyle;

	}
	
	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}


}
