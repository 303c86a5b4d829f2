package com.fenrevia.image.psd;

/**
 * The layer mask of a PSD layer record: its rectangle (top, left, bottom, right), default colour
 * and flags.
 */
class LayerMask {
	public int[] bbox;
	public int defaultColor;
	public int flags;
}
