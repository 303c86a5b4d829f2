/*
 * Loads a slide master part. It builds the master's relationship manager, reads clrMap into the
 * colour map, and builds title, body and other text style managers from txStyles. It then calls
 * SlideTemplate.parse for the background and shapes. The constructor sets no parent template, so
 * that parse copies nothing from above.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.dml.StyleManager;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

public class SlideMaster extends SlideTemplate
{
	private StyleManager titleStyles;
	private StyleManager bodyStyles;
	private StyleManager otherStyles;
	
	public SlideMaster(String masterPath,PmlContext context)
	{
		String relPath = "";
		String fileName = "";
		
		if(masterPath == null || masterPath.trim().equals(""))
		{
			if(context != null)
				context.getLogger().log(1,"SlideMaster  contstructor(String,Context) : string path is null or empty");
			
			return;
		}
		
		if(context == null)
		    return;
		
		setType(SlideTemplate.TYPE_SLIDE_MASTER);
		
		// Uses the same path rule as layouts: "ppt/slideMasters/slideMaster1.xml" gives
		// "ppt/slideMasters/_rels/slideMaster1.xml.rels", and a bare name is first placed under
		// ppt/slideMasters/.
		int pos = masterPath.lastIndexOf("/");
		
		if(pos > -1)
		{
			relPath = masterPath.substring(0, pos + 1) + "_rels/" + masterPath.substring(pos + 1) + ".rels";
			
			fileName = masterPath.substring(pos + 1);
		}
		else
		{
			relPath = "ppt/slideMasters/_rels/" + masterPath + ".rels";
			
			fileName = masterPath;
			
			masterPath = "ppt/slideMasters/" + masterPath;
		}
		
		rm = new RelationshipManager(context.getPackageReader(),relPath);		

		XmlElement parent = XmlElement.getRootElement(context.getPackageReader().getInputStream(masterPath));
		
		if(parent == null)
		    return;
		
		context.getLogger().log(1,"Parseing Slide Master :" + fileName + "    Started");
		
		// The colour map is parsed before the text styles because each StyleManager is handed
		// colorMap.
		XmlElement clrMap = parent.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","clrMap");
		
		if(clrMap != null)
		    parseColorMap(clrMap);

		XmlElement txStyles = parent.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","txStyles");

		if(txStyles != null)
		{
			XmlElement titleStyle = txStyles.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","titleStyle");
			
			if(titleStyle != null)
				titleStyles = new StyleManager(null,titleStyle,context,colorMap);

			XmlElement bodyStyle = txStyles.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","bodyStyle");

			if(bodyStyle != null)
				bodyStyles = new StyleManager(null,bodyStyle,context,colorMap);

			XmlElement otherStyle = txStyles.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","otherStyle");
			
			// Only the other-style manager gets the context's default text styles as its first
			// argument; title and body pass null.
			if(otherStyle != null)
				otherStyles = new StyleManager(context.getDefaultTextStyles(),otherStyle,context,colorMap);
		}

		super.parse(parent, context);
		
		context.getLogger().log(1,"Parseing Slide Master :" + fileName + " Ended");
	}
	
	/**
	 * Each call returns a clone of the stored manager rather than the stored instance, and any
	 * type other than the three TEXT_STYLE values returns null.
	 */
	@Override
	public StyleManager getTextStyles(int type)
	{
		switch(type)
		{
			case TEXT_STYLE_TITLE:
				return (StyleManager)titleStyles.clone();
			case TEXT_STYLE_BODY:
				return (StyleManager)bodyStyles.clone();
			case TEXT_STYLE_OTHER:
				return (StyleManager)otherStyles.clone();
		}
		
		return null;
	}
}
