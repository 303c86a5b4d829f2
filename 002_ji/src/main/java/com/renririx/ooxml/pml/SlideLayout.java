/*
 * Loads one slide layout part. It finds the layout's master through the layout's relationships and
 * sets up the layout's colour map. It then lets SlideTemplate.parse copy the master's shapes and
 * background and read the layout's own shape tree.
 */
package com.renririx.ooxml.pml;

import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class SlideLayout extends SlideTemplate
{
    public SlideLayout(String layoutPath,PmlContext context)
    {
        String relPath = "";
		String fileName = "";
		
		// A blank path or a null context ends construction early, leaving the type unset and
		// nothing parsed.
		if(layoutPath == null || layoutPath.trim().equals(""))
		{
			if(context != null)
				context.getLogger().log(1,"SlideLayout  contstructor(String,Context) : string path is null or empty");
			
			return;
		}
		
		if(context == null)
		    return;
		
		setType(SlideTemplate.TYPE_SLIDE_LAYOUT);
		
		int pos = layoutPath.lastIndexOf("/");
		
		// The relationships part sits in a _rels folder beside the layout, so
		// "ppt/slideLayouts/slideLayout2.xml" gives
		// "ppt/slideLayouts/_rels/slideLayout2.xml.rels". A bare "slideLayout2.xml" is first
		// placed under ppt/slideLayouts/ and gives the same paths.
		if(pos > -1)
		{
			relPath = layoutPath.substring(0, pos + 1) + "_rels/" + layoutPath.substring(pos + 1) + ".rels";
			
			fileName = layoutPath.substring(pos + 1);
		}
		else
		{
			relPath = "ppt/slideLayouts/_rels/" + layoutPath + ".rels";
			
			fileName = layoutPath;
			
			layoutPath = "ppt/slideLayouts/" + layoutPath;
		}
		
		rm = new RelationshipManager(context.getPackageReader(),relPath);
		
		if(rm != null)
		{
			Relationship[] relArray = rm.getValues();
			
			// Only the first slideMaster relationship is used, and the master comes from the
			// shared SlideMasterManager cache. This has to happen before the colour map and
			// super.parse, because both read slideTemplate.
			for(int i = 0; i < relArray.length; i++)
			{
				if(relArray[i].getType().equals(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster"))
				{
					slideTemplate = context.getMasterManager().getSlideMaster(relArray[i].getTarget(),context);
					break;
				}
			}
		}
		
		XmlElement parent = XmlElement.getRootElement(context.getPackageReader().getInputStream(layoutPath));
		
		if(parent == null)
		    return;
		
		context.getLogger().log(1,"Parseing Slide Layout :" + fileName + "    Started");
		
		XmlElement clrMapOvr = parent.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","clrMapOvr");
		
		if(clrMapOvr != null)
		{
			// masterClrMapping copies the master's map into a new HashMap, while
			// overrideClrMapping builds a fresh one. Without clrMapOvr, colorMap stays null.
			if(clrMapOvr.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "masterClrMapping") != null)
				colorMap = new HashMap<String,String>(slideTemplate.getColorMap());
			else
			{
				XmlElement overrideClrMapping = clrMapOvr.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","overrideClrMapping");
				
				if(overrideClrMapping != null)
				    parseColorMap(overrideClrMapping);
			}
		}
		
		super.parse(parent, context);
		
		context.getLogger().log(1,"Parseing Slide Layout :" + fileName + "    Ended");
    }
}
