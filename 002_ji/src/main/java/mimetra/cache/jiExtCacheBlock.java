package mimetra.cache;

/**
 * A two-dimensional block of values (nx by ny, stored line by line) kept in a {@link jiExtCache}.
 * Window moves are aligned to the start of a data line.
 */
public abstract class jiExtCacheBlock
{
	/** Whether the data may go to a file when large. */
	protected boolean cachingEnabled = true;
	/** The number of values in one line. */
	protected int dataLineWidth;
	protected int nx;
	protected int ny;
	protected String parentId;

	public jiExtCacheBlock()
	{
		// Without dimensions a line still holds one value.
		dataLineWidth = 1;
	}

	public jiExtCacheBlock(int nx, int ny, String parentId)
	{
		this.nx = nx;
		this.ny = ny;
		this.parentId = parentId;
		// The line width is at least 1, even when nx is 0 or negative.
		this.dataLineWidth = nx > 0 ? nx : 1;
	}

	public final int getWidth()
	{
		return nx;
	}

	public final int getHeight()
	{
		return ny;
	}

	/** The number of values held. */
	public abstract int getSize();

	public void releaseResources()
	{
		// Only the dimensions are reset; getWidth and getHeight return 0 afterwards.
		nx = 0;
		ny = 0;
	}
}
