/*
 * Models a sup element by handing it and the parser context to HtmlTag.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

public class SuperScript extends HtmlTag {

	public SuperScript(XmlElement super_script, ParserContext obj) throws Exception {
		super(super_script,obj);

	}
}
