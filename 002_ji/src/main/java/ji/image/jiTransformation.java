/*
 * Holds the rotation, invert, flip, brightness, contrast and luminance settings for an image as
 * public mutable fields.
 */
package ji.image;

public class jiTransformation {

	/**
	 * Shared default: rotation 0, no invert, flip 0, and 256 for brightness, contrast and
	 * luminance; since its fields are public, callers can use getCopy to get a separate instance
	 * with the same values.
	 */
	public static final jiTransformation DEFAULT_TRANSFORMATION;
	
	static {
		DEFAULT_TRANSFORMATION = new jiTransformation(0, false, 0, 256, 256, 256);
	}
	public int rotation;
	public boolean invert;
	public int flip;
	public int brightness;
	public int contrast;
	public int luminance;
	
	public jiTransformation(int rotation, boolean invert, int flip, int brightness, int contrast, int luminance) {
		this.rotation = rotation;
		this.invert = invert;
		this.flip = flip;
		this.brightness = brightness;
		this.contrast = contrast;
		this.luminance = luminance;
	}
	
	public jiTransformation getCopy() {
		return new jiTransformation(rotation, invert, flip, brightness, contrast, luminance);
	}

	@Override
	public String toString() {
		return "jiTransformation [rotation=" + rotation + ", invert=" + invert + ", flip=" + flip + ", brightness=" + brightness + ", contrast="
				+ contrast + ", luminance=" + luminance + "]";
	}
}
