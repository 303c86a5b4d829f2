package com.ibm.dv.extension.daejartf;

/**
 * Limits on rtf content.
 */
public class GalranixRTFLimits {
	/**
	 * Hex 0x5FFE equals 24574.
	 */
	public static final int maxLength = 0x5FFE;	 // 24574
	
}
