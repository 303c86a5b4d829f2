package com.ibm.dv.extension.daejartf;

/**
 * Version of the RTF decoder module, whose presence the decoder's install check looks for: the
 * internal build number, held in this package as GalranixRTFLimits.maxLength.
 */
public class jiv2 {
	/**
	 * The number comes from GalranixRTFLimits.maxLength, so the two always agree.
	 */
	public static final int b = GalranixRTFLimits.maxLength;
}
