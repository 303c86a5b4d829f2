/*
 * Holds the default and per-level paragraph properties of a list style, keyed by levels 1 to 9.
 * parse starts each entry from a clone of the parent style's entry, if there is one. The defPPr
 * and lvl1pPr to lvl9pPr elements then refine it, so a child style overrides its parent level by
 * level.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class StyleManager implements Cloneable{

	private ParagraphProperties defParagraphProperties=null;
	private HashMap paragraphStyles=new HashMap();
	
	////////////////////////////////////////////////
	public StyleManager(XmlElement styleElement, Context context, HashMap colorMap){
		//
		parse(styleElement,context,null,colorMap);
	}
	
	public StyleManager(StyleManager parentStyle, XmlElement styleElement, Context context, HashMap colorMap){
		//
		parse(styleElement,context,parentStyle,colorMap);
	}
	
	private void parse(XmlElement styleElement, Context context, StyleManager parentStyle, HashMap colorMap){
		// With no element only a log entry is written; nothing is inherited from the parent, so
		// every level reads as null.
		if(styleElement==null){
			if(context!=null){
				context.getLogger().log(1,"dml.StyleManager parse(XmlElement,Context): xmlElement is null");
			}
			return;
		}
		//
		XmlElement el=null, defPpr=null;
		// 
		if(parentStyle!=null && parentStyle.getDefaultParagraphProperties()!=null)
			defParagraphProperties=(ParagraphProperties)parentStyle.getDefaultParagraphProperties().clone();
		defPpr=styleElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "defPPr");
		if(defPpr!=null){
			if(defParagraphProperties==null)
				defParagraphProperties=new ParagraphProperties(0);
			defParagraphProperties.parse(defPpr, context, this, colorMap);
		}
		// A level is stored when the parent had one or the element has one; a level element with
		// no parent entry starts from ParagraphProperties(i-1), so lvl1pPr gets 0.
		for(int i=1;i<10;i++){
			ParagraphProperties props=null;
			//
			if(parentStyle!=null && parentStyle.getLevelProperties(i)!=null)
				props=(ParagraphProperties)parentStyle.getLevelProperties(i).clone();
			//
			el=styleElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lvl"+i+"pPr");
			if(el!=null){
				if(props==null)
					props=new ParagraphProperties(i-1);
				props.parse(el,context,this,colorMap);
				// A list level that reports 0 beyond level 1 is moved to match its slot, so
				// lvl3pPr becomes 2.
				if(props.getListNumberingLevel()!=null && props.getListNumberingLevel().getNumberingLevel()==0 && i>1){
					props.setNumberingLevel(i-1);
					props.getListNumberingLevel().setNumberingLevel(i-1);
				}
			}
			if(props!=null)
				paragraphStyles.put(new Integer(i),props);
		}
	}
	
	
	////////////////////////////////////////////////
	public ParagraphProperties getDefaultParagraphProperties(){
		return defParagraphProperties;
	}
	
	public ParagraphProperties getLevelProperties(int level){
		return (ParagraphProperties)paragraphStyles.get(new Integer(level));
	}
	
	public Object clone(){
		StyleManager styleManager=null;
		try{
			styleManager=(StyleManager)super.clone();
			if(defParagraphProperties!=null)
				styleManager.defParagraphProperties=(ParagraphProperties)defParagraphProperties.clone();
			// HashMap.clone copies the map but not its ParagraphProperties values, so the copy
			// shares them with this style.
			if(paragraphStyles!=null)
				styleManager.paragraphStyles=(HashMap)paragraphStyles.clone();
		}catch(CloneNotSupportedException cnse){}
		return styleManager;
	}
	
}
