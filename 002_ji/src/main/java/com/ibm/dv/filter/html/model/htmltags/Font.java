/*
 * Builds the model of a font element: the constructor checks the element name, reads class, id,
 * dir and style into inherited fields and color, face and size into its own, then calls
 * BuildStyle. getInlineAttributes appends CSS-like entries for those three attributes to the
 * inherited inline string, mapping numeric sizes onto named font sizes.
 */
package com.ibm.dv.filter.html.model.htmltags;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Font extends HtmlTag {
	
	
	public static final String TAG_ATTRIBUTE_COLOR="color";
	public static final String TAG_ATTRIBUTE_FACE="face";
	public static final String TAG_ATTRIBUTE_SIZE="size";
	private String color;
	private String face;
	private String size;
	
	public Font(XmlElement _xmlElement, ParserContext parserContext) throws Exception
	{	
		// Any element not named font, ignoring case, makes the constructor throw.
		if(_xmlElement.getLocalName().equalsIgnoreCase("font"))
		{
			setParserContext(parserContext);
			setXmlElement(_xmlElement);
			setTagName(_xmlElement.getLocalName());
			
			parseAttributes();
			
			
			BuildStyle();
		}
		else
		{
			throw new Exception("HTML RENDERER : This is not Font Tag");
		}
		
		
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	private void parseAttributes() {
		ArrayList<String> attributes = getXmlElement().getAllAttributes();
		
		for(String key: attributes)
		{
			
			if (key.equalsIgnoreCase("class"))
			{
				this.set_class(getXmlElement().getAttribute(null, key, true));
			}
			else if(key.equalsIgnoreCase("id"))
			{
				this.setId(getXmlElement().getAttribute(null, key, true));
				
			}
			else if(key.equalsIgnoreCase("dir"))
			{
				this.setDir(getXmlElement().getAttribute(null, key, true));
				
			}
			else if(key.equalsIgnoreCase("style"))
			{
				this.setInline(getXmlElement().getAttribute(null, key, true));
				
			}
			else if(key.equalsIgnoreCase(TAG_ATTRIBUTE_COLOR ))
			{
				this.setColor(getXmlElement().getAttribute(null, key, true));
				
			}
			else if(key.equalsIgnoreCase(TAG_ATTRIBUTE_FACE))
			{
				this.setFace(getXmlElement().getAttribute(null, key, true));
				
			}
			else if ( key.equalsIgnoreCase(TAG_ATTRIBUTE_SIZE))
			{
				this.setSize(getXmlElement().getAttribute(null, key, true));
			}
		
		}
	}
	
	@Override
	public String getInlineAttributes() {
		String inlineAttributesValue = super.getInlineAttributes();
		// Color and face are lowercased and appended when non-empty: color="Red" with face="Arial"
		// adds "color:red;font-family:arial;".
		if(color != null && !color.isEmpty())
		{
			inlineAttributesValue+= "color" + ":" + color.toLowerCase()+ ";";
		}
		if(face != null && !face.isEmpty())
		{
			inlineAttributesValue+= "font-family" + ":" + face.toLowerCase()+ ";";
		}
		if(size != null && !size.isEmpty())
		{
			String size1 = size.toLowerCase();
			
			// Only an all-digit size takes the numeric path; "+2" or "12px" fail the match and are
			// appended after lowercasing, for example "font-size :12px;".
			if(Pattern.matches("\\d+", size))
			{
			// A digit string too long for an int makes Integer.parseInt throw
			// NumberFormatException.
			int numericValue= Integer.parseInt(size1);
					// Sizes 1 to 6 map to x-small through xx-large, so size="3" adds "font-size
					// :medium;"; every size entry has a space before the colon.
					switch(numericValue)
					{
						case 1:
							inlineAttributesValue+= "font-size" + " :" + "x-small"+ ";";
							break;
							
						case 2:
							inlineAttributesValue+= "font-size" + " :" + "small" + ";";
							break;
						
						case 3:
							inlineAttributesValue+= "font-size" + " :" + "medium" + ";";
							break;
						
						case 4:
							inlineAttributesValue+= "font-size" + " :" + "large" + ";";
							break;
						
						case 5:
							inlineAttributesValue+= "font-size" + " :" + "x-large" + ";";
							break;
							
						case 6:
							inlineAttributesValue+= "font-size" + " :" + "xx-large" + ";";
							break;
							
						default:
							// Sizes 7 and above become 300%; 0 reaches the default branch but
							// fails this test, so it adds nothing.
							if(numericValue >=7)
							{
									inlineAttributesValue+= "font-size" + " :300%;";
							}
							break;
					
					}
			}
			else
			{
				inlineAttributesValue+= "font-size" + " :" + size1 + ";";
			}
		}
		
		
		return inlineAttributesValue;
	}
	

	
}
