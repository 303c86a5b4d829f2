package com.fenrevia.image.psd;

/**
 * An image resource block of a PSD file: its id, name, padded length and data offset.
 */
class ImageResource {
	public int id;
	public String name;
	public int len;
	public int offset;
}
