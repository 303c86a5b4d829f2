/*
 * Models a p element. The constructor checks the tag, reads class, id, dir, style and align,
 * builds the style and sets createNewParagraph. getInlineAttributes adds the align value to the
 * base inline style as a CSS text-align rule.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

/**
 * The <Code> Paragraph </Code> class is responsible for building the Object Model of
 * a paragraph tag present in the HTML document
 * 
 */
public class Paragraph extends HtmlTag {
	/**
	 * Raw align attribute; only getInlineAttributes interprets it.
	 */
	private String align;
	/**
	 * Tag attributes
	 */
	public static final String TAG_ATTRIBUTE_ALIGN = "align";

	public Paragraph(XmlElement para, ParserContext obj) throws Exception {
		// The name check ignores case; any other element throws.
		if (para.getLocalName().equalsIgnoreCase("p")) {
			setParserContext(obj);
			setXmlElement(para);
			setTagName(para.getLocalName());
			parseAttributes();
			BuildStyle();
			createNewParagraph = true;
			clearCurrentParagraph();
		} else {
			throw new Exception("HTML RENDERER : This is not Paragraph Tag");
		}
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	/**
	 * Only these five attributes are kept; others on the tag are skipped.
	 */
	private void parseAttributes() {
		ArrayList<String> attribute_set = getXmlElement().getAllAttributes();
		String value;
		for (String attr : attribute_set) {
			if (attr.equalsIgnoreCase("class")) {
				value = getXmlElement().getAttribute(null, attr, true);
				set_class(value);
			} else if (attr.equalsIgnoreCase("id")) {
				value = getXmlElement().getAttribute(null, attr, true);
				setId(value);
			} else if (attr.equalsIgnoreCase("dir")) {
				value = getXmlElement().getAttribute(null, attr, true);
				setDir(value);
			} else if (attr.equalsIgnoreCase("style")) {
				value = getXmlElement().getAttribute(null, attr, true);
				setInline(value);
			} else if (attr.equalsIgnoreCase(TAG_ATTRIBUTE_ALIGN)) {
				value = getXmlElement().getAttribute(null, attr, true);
				setAlign(value);
			}
		}
	}

	@Override
	public String getInlineAttributes() {
		String inline_graph_prop = super.getInlineAttributes();
		// Only left, right, center and justify, in any case, are added in lower case:
		// align="Center" with a base of "color:red;" gives "color:red; text-align:center;". Other
		// values add nothing.
		if (align != null && !align.isEmpty()
				&& (align.equalsIgnoreCase("left") || align.equalsIgnoreCase("right")
						|| align.equalsIgnoreCase("center") || align.equalsIgnoreCase("justify"))) {
			inline_graph_prop += " text-align:" + align.toLowerCase() + ";";
		}
		return inline_graph_prop;
	}
}
