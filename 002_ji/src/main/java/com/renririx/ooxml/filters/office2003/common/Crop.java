package com.renririx.ooxml.filters.office2003.common;

import java.awt.geom.Rectangle2D;

/**
 * Crop offsets are stored scaled so that 100000 means the full side; CropMapper fills them in.
 */
public class Crop {

	
	private double cropLeft;
	private double cropRight;
	private double cropTop;
	private double cropBottom;
	
	/**
	 * @return the cropLeft
	 */
	public double getCropLeft() {
		return cropLeft;
	}
	/**
	 * @param cropLeft the cropLeft to set
	 */
	public void setCropLeft(double cropLeft) {
		this.cropLeft = cropLeft;
	}
	/**
	 * @return the cropRight
	 */
	public double getCropRight() {
		return cropRight;
	}
	/**
	 * @param cropRight the cropRight to set
	 */
	public void setCropRight(double cropRight) {
		this.cropRight = cropRight;
	}
	/**
	 * @return the cropTop
	 */
	public double getCropTop() {
		return cropTop;
	}
	/**
	 * @param cropTop the cropTop to set
	 */
	public void setCropTop(double cropTop) {
		this.cropTop = cropTop;
	}
	/**
	 * @return the cropBottom
	 */
	public double getCropBottom() {
		return cropBottom;
	}
	/**
	 * @param cropBottom the cropBottom to set
	 */
	public void setCropBottom(double cropBottom) {
		this.cropBottom = cropBottom;
	}
	
	
	/**
	 * Each offset is divided by 100000, so 50000 becomes 0.5. The rectangle carries the four
	 * offsets, not a real x, y, width and height; the right and bottom offsets sit in the width
	 * and height slots.
	 */
	public Rectangle2D.Float getCropRect()
	{
		return 	new Rectangle2D.Float((float)getCropLeft()/100000f,(float)getCropTop()/100000f,(float)getCropRight()/100000f,(float)getCropBottom()/100000f);
	}
}
