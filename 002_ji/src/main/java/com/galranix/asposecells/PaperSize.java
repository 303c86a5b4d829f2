package com.galranix.asposecells;

/**
 * One paper size of the paper table: its name, Aspose Cells paper-size code, and width (the
 * shorter side) and length in inches.
 */
public class PaperSize {

	/**
	 * This is a plain holder: the name starts null and the numbers start at 0 until set.
	 */
	private String name;
	private int asposeCode;
	/**
	 * Width and length are in inches.
	 */
	private double width;
	private double length;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAsposeCode() {
		return asposeCode;
	}

	public void setAsposeCode(int asposeCode) {
		this.asposeCode = asposeCode;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}
}
