/*
 * Models a tr element. It stores align, bgcolor and valign alongside the common class, id, dir and
 * style attributes. process opens a row through a ContentGenerator, processes each td or th child
 * as a TableCell and then finalizes the row. getInlineAttributes turns the stored values into
 * CSS-like declarations in the same way TableCell does for these attributes.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class TableRow extends HtmlTag {

	private String align = null;
	private String bgColor = null;
	private String vAlign = null;
	
	public static final String TAG_ATTRIBUTE_ALIGN = "align";
	public static final String TAG_ATTRIBUTE_BGCOLOR = "bgcolor";
	public static final String TAG_ATTRIBUTE_VALIGN = "valign";

	

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getValign() {
		return vAlign;
	}

	public void setValign(String valign) {
		this.vAlign = valign;
	}

	/**
	 * The tag name check is case-insensitive, and a non-tr element throws before any state is set.
	 */
	public TableRow(XmlElement tag, ParserContext parserContext) throws Exception {
		if (tag.getLocalName().equalsIgnoreCase("tr")) {
			setParserContext(parserContext);
			setXmlElement(tag);
			setTagName(tag.getLocalName());
			parseAttributes();
			BuildStyle();
		} else {
			throw new Exception("HTML Render : This is not tr Tag ");
		}
	}

	private void parseAttributes() {
		XmlElement xmlElement = getXmlElement();
		ArrayList<String> al = xmlElement.getAllAttributes();
		for (String attr : al) {
			if (attr.equalsIgnoreCase("class"))
				set_class(getXmlElement().getAttribute(null, attr, true));
			else if (attr.equalsIgnoreCase("id"))
				setId(getXmlElement().getAttribute(null, attr, true));
			else if (attr.equalsIgnoreCase("dir"))
				setDir(getXmlElement().getAttribute(null, attr, true));
			else if (attr.equalsIgnoreCase("style"))
				setInline(getXmlElement().getAttribute(null, attr, true));
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN))
				align = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_BGCOLOR))
				bgColor = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_VALIGN))
				vAlign = getXmlElement().getAttribute(null, attr, true);

		}
	}

	
	
	/**
	 * align is emitted only for left, right, center or justify, as both align and text-align, so
	 * "RIGHT" adds " align:right;text-align:right;". bgcolor and valign are lower-cased and copied
	 * without checking.
	 */
	public String getInlineAttributes() {
		String inline = super.getInlineAttributes();
		if ((align != null) && !align.isEmpty())
		{
			if((align.equalsIgnoreCase("left")) || (align.equalsIgnoreCase("right")) || (align.equalsIgnoreCase("center")) || (align.equalsIgnoreCase("justify"))  )
				{
					inline = inline + " " + "align" + ":" + align.toLowerCase() + ";";
					inline = inline + "text-align" + ":" + align.toLowerCase() + ";";
				}
		}
		if ((bgColor != null) && !bgColor.isEmpty()){
			inline = inline + " " + "background-color" + ":" + bgColor.toLowerCase() + ";";
		}
		if((vAlign != null) && !vAlign.isEmpty()){
			inline = inline +  " "+ "vertical-align" + ":" + vAlign.toLowerCase() + ";";
		}
		return inline;
	}

	/**
	 * A row with no element children emits nothing: buildTableRow, finalizeTableRow and the style
	 * removal are all skipped. A row whose only child is not a cell, such as a lone span, is still
	 * opened and finalized but holds no cells.
	 */
	public void process() throws Exception {
		ContentGenerator generator = new ContentGenerator(this.getParserContext());
		XmlElement[] childRows = getXmlElement().getDirectChildren(null, null);
		if (childRows.length != 0) {
			generator.buildTableRow(this);
			for (XmlElement child : childRows) {
				if ((child.getLocalName().equalsIgnoreCase("td")) || (child.getLocalName().equalsIgnoreCase("th")))
					new TableCell(child, getParserContext()).process();
			}
			generator.finalizeTableRow();
			getParserContext().getStyleManager().removeHtmlTagStyle();
		}
	}

}
