/*
 * Models an HTML table element. The constructor checks the tag name, reads the attributes into
 * fields and then builds style. process opens the table through a ContentGenerator, processes each
 * direct tr or tbody child and then finalizes the table. Reading a style attribute can also widen
 * the page width held in the shared ParserContext, so constructing a Table alone can change layout
 * state that later elements see. getInlineAttributes turns the stored HTML presentation attributes
 * into CSS-like declarations appended to the inherited inline string.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.common.Utility;
import com.ibm.dv.filter.html.core.ContentGenerator;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Table extends HtmlTag {

	private String align = null;
	private String bgColor = null;
	/**
	 * Stays -1 when no border attribute is present or its value has no leading digits.
	 */
	private int border = -1;
	private String cellPadding = null;
	private String cellSpacing = null;
	private String width = null;
	private float forcedWidth = -1;
	public static final String TAG_ATTRIBUTE_ALIGN = "align";
	public static final String TAG_ATTRIBUTE_BGCOLOR = "bgcolor";
	public static final String TAG_ATTRIBUTE_BORDER = "border";
	public static final String TAG_ATTRIBUTE_CELL_PADDING = "cellpadding";
	public static final String TAG_ATTRIBUTE_CELL_SPACING = "cellspacing";
	public static final String TAG_ATTRIBUTE_WIDTH = "width";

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

	public int getBorder() {
		return border;
	}

	public void setBorder(int border) {
		this.border = border;
	}

	public String getCellPadding() {
		return cellPadding;
	}

	public void setCellPadding(String cellPadding) {
		this.cellPadding = cellPadding;
	}

	public String getCellSpacing() {
		return cellSpacing;
	}

	public void setCellSpacing(String cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public float getForcedWidth() {
		return forcedWidth;
	}

	public void setForcedWidth(float forcedWidth) {
		this.forcedWidth = forcedWidth;
	}

	/**
	 * The tag name is matched case-insensitively, and any other element throws. Attributes are
	 * parsed before BuildStyle runs, so the fields and inline style are already set when it is
	 * called.
	 */
	public Table(XmlElement tag, ParserContext parserContext) throws Exception {
		if (tag.getLocalName().equalsIgnoreCase("table")) {
			setParserContext(parserContext);
			setXmlElement(tag);
			setTagName(tag.getLocalName());
			parseAttributes();
			BuildStyle();
		} else {
			throw new Exception("HTML Render : This is not table Tag ");
		}
	}

	private float sanitizeWidth(float forcedWidth) {
		return forcedWidth + Utility.convertInToPt(1f);
	}

	/**
	 * Scans the semicolon-separated declarations for a segment containing "width", which also
	 * matches names such as max-width. If a segment's number is larger than the page width plus
	 * the sanitizeWidth margin, the page width becomes that number plus the same margin and
	 * scanning stops. Units are stripped, not converted: "width: 800px; height: 20px" yields 800,
	 * and if 800 exceeds pageWidth plus the margin, the page width is set to 800 plus the margin.
	 */
	private void adjustParserWidth(String style) {
		String[] splitStyle = style.split(";");
		for (String s : splitStyle) {
			if (s.contains("width")) {
				String[] parts = s.split(":");
				// A segment with no colon, such as a bare "width", has no value to read.
				if (parts.length < 2)
					continue;
				String number = parts[1].replaceAll("[^0-9.]", "");
				// non-numeric widths such as "auto" carry no size to adjust to
				if (number.isEmpty())
					continue;
				float width = Float.parseFloat(number);
				if (width > sanitizeWidth(getParserContext().getPageWidth())) {
					getParserContext().setPageWidth(sanitizeWidth(width));
					return;
				}

			}
			
		}
	}
	
	/**
	 * Attribute names are compared case-insensitively, and unrecognised attributes are ignored.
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
			{
				String s = getXmlElement().getAttribute(null, attr, true);
				setInline(s);
				adjustParserWidth(s);
			}
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN))
				align = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_BGCOLOR))
				bgColor = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_BORDER)) {
				// Keeps only the leading digits, so "2px" gives 2; a value without them leaves the border unset
				String number = getXmlElement().getAttribute(null, attr, true).trim().replaceAll("^(\\d+).*$", "$1");
				try {
					border = Integer.parseInt(number);
				} catch (NumberFormatException e) {
					border = -1;
				}
			}
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_CELL_PADDING))
				cellPadding = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_CELL_SPACING))
				cellSpacing = getXmlElement().getAttribute(null, attr, true);
			else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_WIDTH))
				width = getXmlElement().getAttribute(null, attr, true);

		}
	}

	/**
	 * Appends to the inherited inline string and lower-cases each value. align is emitted only for
	 * left, right, center or justify. For cellpadding, cellspacing and width, a value ending in a
	 * digit gets "px" added: cellpadding "4" gives " cellPadding:4px;", while "4%" stays "
	 * cellPadding:4%;". The empty checks come first, which keeps charAt(length - 1) in range.
	 */
	public String getInlineAttributes() {
		String inline = super.getInlineAttributes();
		if ((align != null) && (!align.isEmpty())) {
			if ((align.equalsIgnoreCase("left")) || (align.equalsIgnoreCase("right")) || (align.equalsIgnoreCase("center")) || (align.equalsIgnoreCase("justify"))) {
				inline = inline + (" " + "align" + ":" + align.toLowerCase() + ";");
			}

		}

		if ((bgColor != null) && (!bgColor.isEmpty())) {
			inline = inline + (" " + "background-color" + ":" + bgColor.toLowerCase() + ";");
		}

		if ((cellPadding != null) && (!cellPadding.isEmpty())) {
			if (Character.isDigit(cellPadding.charAt(cellPadding.length() - 1)))
				inline = inline + (" " + "cellPadding" + ":" + cellPadding.toLowerCase() + "px;");
			else {
				inline = inline + (" " + "cellPadding" + ":" + cellPadding.toLowerCase() + ";");
			}
		}

		if ((cellSpacing != null) && (!cellSpacing.isEmpty())) {
			if (Character.isDigit(cellSpacing.charAt(cellSpacing.length() - 1)))
				inline = inline + (" " + "cellSpacing" + ":" + cellSpacing.toLowerCase() + "px;");
			else {
				inline = inline + (" " + "cellSpacing" + ":" + cellSpacing.toLowerCase() + ";");
			}
		}

		// Unlike the other declarations, width is appended without a leading space, so width "100"
		// adds "width:100px;".
		if ((width != null) && (!width.isEmpty())) {
			if (Character.isDigit(width.charAt(width.length() - 1)))
				inline = inline + ("width" + ":" + width.toLowerCase() + "px;");
			else {
				inline = inline + ("width" + ":" + width.toLowerCase() + ";");
			}
		}

		return inline;
	}

	/**
	 * Only direct tr and tbody children are processed, in document order, and any other child
	 * element, such as thead or caption, is skipped. finalizeTable and the style removal run only
	 * after every row has been handled.
	 */
	public void process() throws Exception {
		ContentGenerator generator = new ContentGenerator(this.getParserContext());
		generator.buildTable(this);
		XmlElement[] childTags = getXmlElement().getDirectChildren(null, null);
		for (XmlElement child : childTags) {
			if (child.getLocalName().equalsIgnoreCase("tr"))
				new TableRow(child, getParserContext()).process();
			else if (child.getLocalName().equalsIgnoreCase("tbody"))
				new TableBody(child, getParserContext()).process();
		}
		generator.finalizeTable(this);
		getParserContext().getStyleManager().removeHtmlTagStyle();
	}

}
