/*
 * Models a td or th cell. Construction parses attributes, builds style and resets paragraph state,
 * and process asks a ContentGenerator to open the cell before the inherited process handles the
 * cell's content. Presentation attributes are kept as strings, except colspan and rowspan, which
 * are stored as ints. getInlineAttributes converts them into CSS-like declarations added to the
 * inherited inline string.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class TableCell extends HtmlTag {

	private String align = null;
	/**
	 * Both spans stay -1 when their attribute is absent.
	 */
	private int colspan = -1;
	private int rowspan = -1;
	private String bgColor = null;
	private String vAlign = null;
	private String width = null;
	private String height = null;

	public static final String TAG_ATTRIBUTE_ALIGN = "align";
	public static final String TAG_ATTRIBUTE_COLSPAN = "colspan";
	public static final String TAG_ATTRIBUTE_ROWSPAN = "rowspan";
	public static final String TAG_ATTRIBUTE_BGCOLOR = "bgcolor";
	public static final String TAG_ATTRIBUTE_VALIGN = "valign";
	public static final String TAG_ATTRIBUTE_WIDTH = "width";
	public static final String TAG_ATTRIBUTE_HEIGHT = "height";

	public static final String ATTACHMENTS_CELL_ID = "attachmentsCell";

	/**
	 * Accepts td and th case-insensitively and throws for anything else. The inherited paragraph
	 * flag is set and the current paragraph cleared after BuildStyle, before any content is
	 * processed.
	 */
	public TableCell(XmlElement tag, ParserContext parserContext) throws Exception {
		if (tag.getLocalName().equalsIgnoreCase("td") || tag.getLocalName().equalsIgnoreCase("th")) {
			setParserContext(parserContext);
			setXmlElement(tag);
			setTagName(tag.getLocalName());
			parseAttributes();
			BuildStyle();
			createNewParagraph = true;
			clearCurrentParagraph();
		} else {
			throw new Exception("HTML Render : This is not td Tag ");
		}

	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public int getColspan() {
		return colspan;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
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

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * colspan and rowspan go straight through Integer.parseInt, so a value such as "2x" throws
	 * NumberFormatException out of the constructor instead of falling back to -1 as Table's border
	 * does.
	 */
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
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_COLSPAN))
				colspan = Integer.parseInt(getXmlElement().getAttribute(null, attr, true));
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_ROWSPAN))
				rowspan = Integer.parseInt(getXmlElement().getAttribute(null, attr, true));
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_BGCOLOR))
				bgColor = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_VALIGN))
				vAlign = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_WIDTH))
				width = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_HEIGHT))
				height = getXmlElement().getAttribute(null, attr, true);

		}
	}

	/**
	 * An accepted align produces two declarations, so "Center" adds "
	 * align:center;text-align:center;". vertical-align is copied for any non-empty valign without
	 * checking its value. Width and height get "px" when their last character is a digit: height
	 * "40" becomes "height:40px;", while "50%" is kept as "height:50%;". The empty checks keep
	 * charAt in range.
	 */
	public String getInlineAttributes() {
		String inline = super.getInlineAttributes();
		if ((align != null) && !align.isEmpty()) {
			if ((align.equalsIgnoreCase("left")) || (align.equalsIgnoreCase("right")) || (align.equalsIgnoreCase("center")) || (align.equalsIgnoreCase("justify"))) {
				inline = inline + (" " + "align" + ":" + align.toLowerCase() + ";");
				inline = inline + ("text-align" + ":" + align.toLowerCase() + ";");
			}
		}
		if ((bgColor != null) && !bgColor.isEmpty()) {
			inline = inline + (" " + "background-color" + ":" + bgColor.toLowerCase() + ";");
		}
		if ((vAlign != null) && !vAlign.isEmpty()) {
			inline = inline + (" " + "vertical-align" + ":" + vAlign.toLowerCase() + ";");
		}
		if ((width != null) && !width.isEmpty()) {
			if (Character.isDigit(width.charAt(width.length() - 1)))
				inline = inline + ("width" + ":" + width.toLowerCase() + "px;");
			else {
				inline = inline + ("width" + ":" + width.toLowerCase() + ";");
			}
		}
		if ((height != null) && !height.isEmpty()) {
			if (Character.isDigit(height.charAt(height.length() - 1)))
				inline = inline + ("height" + ":" + height.toLowerCase() + "px;");
			else
				inline = inline + ("height" + ":" + height.toLowerCase() + ";");
		}
		return inline;
	}

	/**
	 * The cell is opened through the generator before the inherited process runs on the cell's
	 * content.
	 */
	public void process() throws Exception {
		ContentGenerator generator = new ContentGenerator(this.getParserContext());
		generator.buildTableCell(this);
		super.process();
	}

}
