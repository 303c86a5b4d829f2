/*
 * Builds the model of a bdo element: the constructor checks the element name, copies class, id,
 * dir and style into the inherited fields, then calls BuildStyle. getInlineAttributes turns the
 * dir value into a bdoDirection entry.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Bdo extends HtmlTag {

	public Bdo(XmlElement _xmlElement, ParserContext parserContext) throws Exception {
		// Any element whose local name is not bdo, in any case, makes the constructor throw.
		if(_xmlElement.getLocalName().equalsIgnoreCase("bdo"))
		{
			setParserContext(parserContext);
			setXmlElement(_xmlElement);
			setTagName(_xmlElement.getLocalName());
			
			parseAttributes();
		
			BuildStyle();
			
			
			
		}
		else
		{
			throw new Exception("HTML Render : This is not Unordered List Tag");
		}
	}

	private void parseAttributes() {
		ArrayList<String> attributes = getXmlElement().getAllAttributes();
		
		for(String key: attributes)
		{
			if (key.equalsIgnoreCase("class"))
			{
				set_class(getXmlElement().getAttribute(null, key, true));
			}
			else if(key.equalsIgnoreCase("id"))
			{
				setId(getXmlElement().getAttribute(null, key, true));
				
			}
			else if(key.equalsIgnoreCase("dir"))
			{
				setDir(getXmlElement().getAttribute(null, key, true));
				
			}
			else if(key.equalsIgnoreCase("style"))
			{
				setInline(getXmlElement().getAttribute(null, key, true));
				
			}
			
		
		}
	}
	
	@Override
	public String getInlineAttributes() {
		getParserContext().getLogger().log(1, "get inline attributes is started");
		String inline="";
		// The result comes from dir alone, without super.getInlineAttributes(): dir="RTL" gives
		// "bdoDirection:right;", "ltr" gives "bdoDirection:left;", and any other or missing value
		// gives an empty string.
		if(getDir() != null && !getDir().isEmpty())
		{
			if( getDir().equalsIgnoreCase("rtl"))
			{
				inline = "bdoDirection:right;";
			}
			else if (getDir().equalsIgnoreCase("ltr") )
			{
				inline = "bdoDirection:left;";
			}
		}
		return inline.trim();
	}

}
