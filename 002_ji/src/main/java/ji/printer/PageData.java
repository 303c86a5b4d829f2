/*
 * An immutable holder that pairs a page's width and height with its image header; the values are
 * set once in the constructor and are only read after that.
 */
package ji.printer;

import ji.image.jiImageHeader;

public class PageData
{
	private final long width;
	private final long height;
	private final jiImageHeader imageHeader;

	public PageData(long width, long height, jiImageHeader imageHeader)
	{
		this.width = width;
		this.height = height;
		this.imageHeader = imageHeader;
	}

	public long getWidth()
	{
		return width;
	}

	public long getHeight()
	{
		return height;
	}

	public jiImageHeader getImageHeader()
	{
		return imageHeader;
	}
}
