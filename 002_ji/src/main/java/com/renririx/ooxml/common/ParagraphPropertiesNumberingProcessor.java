package com.renririx.ooxml.common;

import com.renririx.ooxml.wml.ListManager;
import com.renririx.ooxml.wml.ParagraphStyle;
import com.renririx.ooxml.wml.StyleManager;
import com.renririx.ooxml.wml.WmlParagraphProperties;

public class ParagraphPropertiesNumberingProcessor
{
	/**
	 * Fills pp in place; each copyProperties(..., false) only fills values pp lacks, so earlier
	 * sources win: direct numbering, then style numbering, then the style, then the default style,
	 * then document defaults.
	 */
	public static WmlParagraphProperties ProcessParagraphProperties( WmlParagraphProperties pp ,ListManager numberingManager , StyleManager styleManager , WmlParagraphProperties npp)
	{

		// pp is completed in place from list numbering, style and document defaults; the returned object stays empty
		WmlParagraphProperties retPP = new WmlParagraphProperties();
		WmlParagraphProperties styleLevelPP = null;

		//merge the list numbering properties of the direct numbering into pp
		int numberingLevel = pp.getNumberingLevel();
		String listId = pp.getNumberingId();
		String directListId = listId;
		if(numberingLevel!=-1 && listId!=null)
		{
			pp.copyProperties( numberingManager.getParagraphProperties( listId , numberingLevel) , false );
		}

		String styleName=pp.getStyle();

		if(styleName!=null)
		{
			ParagraphStyle style=styleManager.getParagraphStyle(styleName);

			if(style!=null)
			{
				styleLevelPP = style.getParagraphProperties();
				//merge the list numbering properties of the style numbering into pp
				numberingLevel = styleLevelPP.getNumberingLevel();
				listId = styleLevelPP.getNumberingId();

				if(numberingLevel!=-1 && listId!=null)
					pp.copyProperties( numberingManager.getParagraphProperties( listId , numberingLevel) , false );

				//merge the style paragraph properties into pp
				pp.copyProperties( styleLevelPP , false );
//               a missing or "0" numberingId means that numbering was overriden by empty list 
				String styleLevelNumberingID = styleLevelPP.getNumberingId();
    			// Only applies when the style names a list; an absent or "0" numbering id in pp
    			// clears numbering, otherwise the direct list id is kept and the style's list id is used only without one.
    			if(styleLevelNumberingID!=null)
				{
					if((pp.getNumberingId()==null) || (pp.getNumberingId()!=null &&  pp.getNumberingId().equals("0")))
					{
						pp.setNumberingId(null);
					}
					else	
						pp.setNumberingId(directListId!=null ? directListId : styleLevelNumberingID);
				}
				// the style numbering level overrides the direct one when set
				int styleLevelNumberingLevelValue = styleLevelPP.getNumberingLevel();
    			if(styleLevelNumberingLevelValue!=-1)
				{
					pp.setNumberingLevel(styleLevelNumberingLevelValue);
				}


			}
		}

		// The default paragraph style is used only when no named style was found and npp is null.
		if((styleLevelPP==null) && (npp==null) )
		{
			ParagraphStyle defStyle=null;
    		defStyle=styleManager.getDefaultParagraphStyle();
			WmlParagraphProperties defStylePrs=defStyle.getParagraphProperties();
	 		pp.copyProperties( defStylePrs , false ) ;

		}

    	if(styleManager.getDocDefaultParagraphProperties()!=null)
    		pp.copyProperties( styleManager.getDocDefaultParagraphProperties() , false );

 		return retPP;
	}
}
