/*
 * Records how an image is shown (view, scale, zoom, orientation, position as percentages and tone
 * settings) as plain public fields.
 */
package ji.image;

public class jiViewState {

	public int view;
	public int scale;
	public double zoom;
	public int flip;
	public int rotation;
	public boolean invert;

	public double xPercent;
	public double yPercent;
	
	public int brightness;
	public int contrast;
	public int luminance;

	public jiViewState() {} 

	/**
	 * Copy constructor that takes every field from src.
	 */
	public jiViewState(jiViewState src) {
		view = src.view;
		scale = src.scale;
		flip = src.flip;
		rotation = src.rotation;
		invert = src.invert;
		zoom = src.zoom;
		xPercent = src.xPercent;
		yPercent = src.yPercent;
		brightness = src.brightness;
		contrast = src.contrast;
		luminance = src.luminance;
	} 
}
