/*
 * Models an hr element as a drawn rule rather than a container. The constructor accepts only hr,
 * reads the common attributes plus align, noshade, size and width, and registers the tag with the
 * style manager. getInlineAttributes turns those extra attributes into a style string. process
 * ignores the element's children, sets the current paragraph to null on both sides of the rule
 * added through ContentGenerator, and ends by removing the tag style.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class HorizontalLine extends HtmlTag {

	/* Local Attributes */
	private String align;
	private String noshade;
	private String size;
	private String width;

	/* Static Attributes */
	public final static String TAG_ATTRIBUTE_ALIGN = "align";
	public final static String TAG_ATTRIBUTE_NOSHADE = "noshade";
	public final static String TAG_ATTRIBUTE_SIZE = "size";
	public final static String TAG_ATTRIBUTE_WIDTH = "width";

	public HorizontalLine(XmlElement element, ParserContext parserContext)
			throws Exception {
		if (element.getLocalName().equalsIgnoreCase("hr")) {
			setParserContext(parserContext);
			setXmlElement(element);
			super.setTagName(element.getLocalName());
			parseAttributes();
			// createNewParagraph is left false. The current paragraph is instead cleared here and
			// twice more in process.
			super.BuildStyle();
			//  No need to create a new paragraph
			super.clearCurrentParagraph();
		} else
			throw new Exception(
					"HTML RENDERER : This is not Hotrizontal Line Tag");
	}

	// ************* getter and setters***************
	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getNoshade() {
		return noshade;
	}

	public void setNoshade(String noshade) {
		this.noshade = noshade;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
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
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN))
				this.setAlign(super.getXmlElement().getAttribute(null,
						att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_NOSHADE))
				this.setNoshade(super.getXmlElement().getAttribute(null,
						att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_SIZE))
				this.setSize(super.getXmlElement()
						.getAttribute(null, att_name, true));
			else if (att_name.equalsIgnoreCase(TAG_ATTRIBUTE_WIDTH))
				this.setWidth(super.getXmlElement().getAttribute(null,
						att_name, true));
		}

	}
	
	
	@Override
	public String getInlineAttributes() {
		String inlineStyle = super.getInlineAttributes();
		if (align != null && !align.isEmpty()
				&& (align.equalsIgnoreCase("left")
						|| align.equalsIgnoreCase("right")
						|| align.equalsIgnoreCase("center") || align
						.equalsIgnoreCase("justify")))
			inlineStyle += " text-align:" + align.toLowerCase() + ";";
		// A value ending in a digit is taken as pixels: size="3" gives "height:3px;", while
		// size="50%" gives "height:50%;" unchanged.
		if (size != null && !size.isEmpty()) {
			if (Character.isDigit(size.charAt(size.length()-1)))
				inlineStyle += "height:" + size.toLowerCase()+"px;";
			else
				inlineStyle += "height:" + size.toLowerCase()+";";
		}
		// Width follows the same rule: width="200" gives "width:200px;", and width="80%" gives
		// "width:80%;".
		if (width != null && !width.isEmpty()) {
			if (Character.isDigit(width.charAt(width.length()-1)))
				inlineStyle += "width:" + width.toLowerCase()+"px;";
			else
				inlineStyle += "width:" + width.toLowerCase()+";";
		}
		// noshade is copied through as a "noshade:" entry whatever its value, so noshade="noshade"
		// gives "noshade:noshade;".
		if (noshade != null && !noshade.isEmpty())
			inlineStyle += "noshade:" + noshade.toLowerCase() + ";";
		// Pieces are appended in a fixed order. With no dir, align="left" size="2" width="50%"
		// yields " text-align:left;height:2px;width:50%;" with a leading space, since only the
		// base result is trimmed.
		return inlineStyle;
	}

	@Override
	public void process() throws Exception {
		// The children of hr are not visited, because this override replaces the base tree walk.
		super.clearCurrentParagraph();
		ContentGenerator writerHelper = new ContentGenerator(getParserContext());
		writerHelper.addHorizontalLine();
		super.clearCurrentParagraph();
		
		/* Clear the inline style */
		super.getParserContext().getStyleManager().removeHtmlTagStyle();
	}
}
