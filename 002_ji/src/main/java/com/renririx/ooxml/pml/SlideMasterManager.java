/*
 * Caches SlideMaster objects keyed by the file name after the last slash, building each one on its
 * first request. Every layout whose relationship names the same master file name receives the same
 * instance.
 */
package com.renririx.ooxml.pml;

import java.util.HashMap;

public class SlideMasterManager
{
    protected HashMap<String,SlideMaster> masterMap = null;

	public SlideMasterManager()
	{
	    masterMap = new HashMap<String,SlideMaster>();
	}
	
	public SlideTemplate getSlideMaster(String masterPath,PmlContext context)
	{
		if(masterPath == null || masterPath.trim().equals(""))
		{
			if(context != null)
				context.getLogger().log(1,"SlideMasterManager  getSlideMaster(String,Context) : string path is null or empty");
			
			return null;
		}
		
		String master = masterPath;
		
		int pos = master.lastIndexOf("/");
		if(pos > -1)
		    master = master.substring(pos + 1);

		SlideMaster m = masterMap.get(master);
		
		if(m == null)
		{
		    m = new SlideMaster(masterPath,context);
		    masterMap.put(master, m);
		}
		
		return m;
	}
}
