/*
 * Parses the cleaned markup into an XML tree and sets a StyleManager built from the root's style
 * children on the shared ParserContext, or null when there are none. build later hands the root to
 * an Html tag, whose process call walks the document.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.model.htmltags.Html;
import com.renririx.xml.XmlElement;

import java.io.InputStream;

public class StoryBuilder {

	private XmlElement html;
	private ParserContext parserContext;

	@Override
	public void finalize() throws Throwable {
	}

	public StoryBuilder(InputStream is, ParserContext parserContext) throws Exception {
		if (is == null || parserContext == null)
			throw new NullPointerException("HTML RENDER : xmlStream or ParserContext is empty");
		this.parserContext = parserContext;
		XmlElement node = XmlElement.getRootElement(is);
		StyleManager styleManager = null;
		XmlElement[] styleNodes = node.getChildren(null, "style");
		if (styleNodes != null && styleNodes.length > 0) {
			styleManager = new StyleManager(styleNodes, this.parserContext);
		}
		// Set even when null, so a manager set earlier on the context does not carry over.
		parserContext.setStyleManager(styleManager);
		this.html = node;
	}

	public void build() throws Exception {
		Html htmlTag = new Html(html, parserContext);
		htmlTag.process();
	}	
}
