/*
 * Plain holder for one layer's fields: bounding box, channel map, blend and opacity settings, mask
 * and name. toString reads the first four bbox entries, so bbox must be set with at least four
 * values before it is called.
 */
package com.fenrevia.image.psd;

import java.util.HashMap;

class LayerRecord {
	public int bbox[];

	public int nChannel;
	public HashMap<Integer, Integer> channelInfo = new HashMap<>();
	public int blend;
	public int opacity;
	public int clipping;
	public int flags;
	public int filler;
	public int extraDataLen;


	public LayerMask layerMask;
	public int[] layerBlend;
	public String pascalString;

	@Override
	public String toString() {
		return "Rect:" + bbox[0] + ',' + bbox[1] + ',' + bbox[2] + ',' + bbox[3] +
				" nChannel:" + nChannel +
				" blend:" + blend +
				" opacity:" + opacity +
				" clipping:" + clipping +
				" flags:" + flags +
				" filler:" + filler +
				" extraDataLen:" + extraDataLen;
	}
}
