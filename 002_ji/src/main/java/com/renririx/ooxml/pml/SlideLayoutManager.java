/*
 * Caches SlideLayout objects keyed by the file name after the last slash. So
 * "ppt/slideLayouts/slideLayout1.xml" and "slideLayout1.xml" resolve to one instance, built from
 * whichever path was requested first.
 */
package com.renririx.ooxml.pml;

import java.util.HashMap;

public class SlideLayoutManager
{
    protected HashMap<String,SlideLayout> layoutMap = null;
	
	public SlideLayoutManager()
	{
	    layoutMap = new HashMap<String,SlideLayout>();
	}
	
	public SlideTemplate getSlideLayout(String layoutPath,PmlContext context)
	{
		if(layoutPath == null || layoutPath.trim().equals(""))
		{
			if(context != null)
				context.getLogger().log(1,"SlideLayoutManager  getSlideLayout(String,Context) : string path is null or empty");
			
			return null;
		}
		
		String layout = layoutPath;

		int pos = layout.lastIndexOf("/");
		if(pos > -1)
		    layout = layout.substring(pos + 1);

		SlideLayout slideLayout = layoutMap.get(layout);
		
		// The new layout is stored even if its constructor returned early, so later calls get that
		// same object.
		if(slideLayout == null)
		{
		    slideLayout = new SlideLayout(layoutPath,context);
		    layoutMap.put(layout, slideLayout);
		}
		
		return slideLayout;
	}
}
