/*
 * Models a sub element by handing it and the parser context to HtmlTag.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

public class SubScript extends HtmlTag {
	public SubScript(XmlElement sub_script, ParserContext obj) throws Exception {
		super(sub_script,obj);
		
	}
}
