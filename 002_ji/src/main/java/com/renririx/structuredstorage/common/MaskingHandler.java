package com.renririx.structuredstorage.common;

import com.renririx.util.StringUtils;

/**
* Contains static methods used to mask a path string in a OLE container.
* Masking - replacing all percentages by the string '%0025' and replacing all backslashes
* by the string '%005c'. 
*/
public final class MaskingHandler
{
	/**
	* Masks a path string in a OLE container.
	* Masking - replacing all percentages by the string '%0025' and replacing all backslashes
	* by the string '%005c'. 
	* @param value is the string to mask.
	* @return the masked string.
	*/
	public static String Mask(String value)
	{
	        // "%" must be masked first. Otherwise the "%" inserted by "%005c" would turn into
	        // "%0025005c". "a\b%" gives "a%005cb%0025".
	        value = StringUtils.replaceAll(value, "%", "%0025");
	        value = StringUtils.replaceAll(value, "\\", "%005c");
	        return value;
	}
}
