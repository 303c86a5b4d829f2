/*
 * Models a tbody element, which only groups rows. It keeps the class, id, dir and style attributes
 * and ignores all others, and its process hands each direct tr child to a new TableRow in document
 * order.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class TableBody extends HtmlTag {

	public TableBody(XmlElement tag, ParserContext parserContext) throws Exception {
		if (tag.getLocalName().equalsIgnoreCase("tbody")) {
			setParserContext(parserContext);
			setXmlElement(tag);
			setTagName(tag.getLocalName());
			parseAttributes();
			BuildStyle();
		} else {
			throw new Exception("HTML Render : This is not tbody Tag ");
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
		}
	}

	/**
	 * No ContentGenerator call is made here, so the rows go into the table that the enclosing
	 * Table opened before processing its children. Children other than tr are skipped, and the
	 * style removal runs after the last row.
	 */
	public void process() throws Exception {
		XmlElement[] childTags = getXmlElement().getDirectChildren(null, null);
		for (XmlElement child : childTags)
			if (child.getLocalName().equalsIgnoreCase("tr"))
				new TableRow(child, getParserContext()).process();
		getParserContext().getStyleManager().removeHtmlTagStyle();
	}

}
