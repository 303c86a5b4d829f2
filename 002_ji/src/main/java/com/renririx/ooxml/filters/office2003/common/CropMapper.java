/*
 * Reads the four crop options from drawing shape options into a Crop, converting each 16.16
 * fixed-point fraction to a value where 100000 means the whole size.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;

public class CropMapper {
	
	/**
	 * Option ids looked up in the shape options map.
	 */
	public static final int cropFromTop = 0x100;
	public static final int cropFromBottom = 0x101;
	public static final int cropFromLeft = 0x102;
	public static final int cropFromRight = 0x103;
	
	public static Crop getCropFromShapeOptions(ShapeOptions options)
	{
		Crop crop = new Crop();
		// A result of -1 means the option is absent, so that side stays 0.
		if (OfficeUtil.getOptionValue(cropFromTop,options)!=-1)
		{
			// For example, 0x8000 (32768) becomes 32768 * 100000 / 65536 = 50000, which
			// Crop.getCropRect turns into 0.5.
			crop.setCropTop((OfficeUtil.getOptionValue(cropFromTop,options)*100000d)/(double)(0x10000));
		}
		if (OfficeUtil.getOptionValue(cropFromBottom,options)!=-1)
		{
			crop.setCropBottom((OfficeUtil.getOptionValue(cropFromBottom,options)*100000d)/(double)(0x10000));
		}
		if (OfficeUtil.getOptionValue(cropFromLeft,options)!=-1)
		{
			crop.setCropLeft((OfficeUtil.getOptionValue(cropFromLeft,options)*100000d)/(double)(0x10000));
		}
		if (OfficeUtil.getOptionValue(cropFromRight,options)!=-1)
		{
			crop.setCropRight((OfficeUtil.getOptionValue(cropFromRight,options)*100000d)/(double)(0x10000));
		}
		// Null means no side is cropped, so callers must check for null.
		if (crop.getCropBottom()==0&&crop.getCropLeft()==0&&crop.getCropRight()==0&&crop.getCropTop()==0)
			return null;
		return crop;
	}
}
