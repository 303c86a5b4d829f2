package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.HashMap;

/**
 * this class represents a run. a run is a region of text
 */
public class Run extends com.renririx.ooxml.flowmodel.Run
{
    /** constructor */
    public Run() 
    {
    }
    /**
     * constructor with influence font, color, etc...
     * @param orgProperties source RunProperties as a pattern
     * @param ascii source ascii font name
     * @param color source text color
     */
    public Run(RunProperties orgProperties, String ascii, Color color)
    {
        // The copy keeps this run from sharing mutable properties with the pattern.
        props = new RunProperties();
        if(orgProperties != null)
            props.copyProperties(orgProperties,true);
        if(ascii != null)
            props.setAsciiFontName(ascii);
        if(color != null)
            props.setColor(color);
    }
    
    /**
     * parse inElement and initialize Run class
     * @param inElement source XmlElement
     * @param context 
     * @param styles 
     */
    public void parse(XmlElement inElement,Context context, HashMap<String, String> styles) 
    {
        if(inElement == null)
        {
            return;
        }
        
        XmlElement runProperties = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "rPr");
        if (runProperties != null)
            ((RunProperties)props).parse(runProperties, context,styles);
        // now the text
        XmlElement textElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "t");
        if(textElement != null && textElement.getText(false) != null)
        {
            String ascii = "null";
            if(props.getAsciiFontName() != null)
            	ascii = props.getAsciiFontName().toLowerCase();
            // Text in fonts whose names start with symbol or wingdings is moved into the private
            // use area.
            if(!ascii.equals(null) && (ascii.startsWith("symbol") || ascii.startsWith("wingdings")))
            {
            		// map symbol font characters into the private use area
            		String convertedText = "";
            		int code;
                    String uniString;
            		String text = textElement.getText(false); 
            		for(int i = 0; i < text.length(); i++)
            		{
            			code = text.charAt(i);
            			// Only characters with no bits in 0xF000 are shifted. For example, 0x41
            			// becomes 0xF041, while 0xF041 stays as it is.
            			if((code & 0xF000) == 0)
                        {
            				code = (code + 0xF000);
                        }
            			char []tmpChar = new char[1]; 
            			tmpChar[0] = (char)code;
            			uniString = new String (tmpChar);
            			convertedText += uniString;
            		}
               
                // Type 1 is used here for plain text content, the same as for the unconverted
                // branch.
                content.add(new RunContent(RunContent.TYPE_TEXT_STRING, convertedText));
            }
            else
            {
                content.add(new RunContent(RunContent.TYPE_TEXT_STRING, textElement.getText(false)));
            }
        }
    }
}
