/*
 * Reads the horizontal alignment out of a list of drawing option entries and turns the numeric
 * code into a style word of "left", "center" or "right".
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;

import java.util.ArrayList;

public class HorizontalAlignMapper {
	
	public static String getHorizontalAlignFromOptions(ArrayList options){
		
		String style = null;
		
		// Scans every entry, so if several carry the property the last one wins; null comes back
		// when none does.
		for(int i=0; i < options.size(); i++){
			
			OptionEntry entry = (OptionEntry)options.get(i);
			
			int propertyIndex = entry.pid;
			
			switch (propertyIndex) {
			// Horizontal Position	
			case 0x38F:
				{
					/// <summary>Specifies a left alignment.</summary>
					int lleft    = 1;
					/// <summary>Specifies a center alignment.</summary>
					int lcenter  = 2;
					/// <summary>Specifies a right alignment.</summary>
					int lright   = 3;
				
					
					// Codes other than 1, 2 or 3 leave the style unchanged, so an entry with value
					// 5 after one with value 2 still yields "center".
					int xAlign = (int)entry.op	; 
					
					if(xAlign == lleft)
					{
						style = "left";
					}
					else if(xAlign == lcenter)
					{
						style = "center";
					}
					else if(xAlign == lright)
					{
						style = "right";
					}
				}
				
				break;
				
			}
		}
		
		
		return style;
	}
}
