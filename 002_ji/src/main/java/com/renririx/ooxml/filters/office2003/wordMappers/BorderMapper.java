package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.filters.office2003.word.BorderCode;
import com.renririx.ooxml.flowmodel.Border;

/**
 * The Class BorderMapper.
 */
public class BorderMapper {
	
	/**
	 * Map.
	 * 
	 * @param borderCode the border code
	 * @param location the location
	 * @param border the border
	 */
	public static void map(BorderCode borderCode, int location, Border border) {
		
		// A nil border code leaves the border untouched, so the caller's defaults stay in place.
		if (borderCode.fNil)
			return;
		border.setStyle(DocUtil.getBorderType(borderCode.brcType));
		border.setColor(ColorManager.convertInteger2RRGGBB(borderCode.cv));
		// The source width and spacing are divided by 8; the space is truncated to an int, so 20
		// becomes 2, while the width keeps the fraction, so 20 becomes 2.5.
		border.setSpace((int) (borderCode.dptSpace / 8.0F));
		border.setSize(borderCode.dptLineWidth / 8.0F);
		border.setLocation(location);
	}

}
