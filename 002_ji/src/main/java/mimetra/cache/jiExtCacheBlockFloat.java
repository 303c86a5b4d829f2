/*
 * Gives single-value, bulk, row and column access to a float grid whose values sit in a
 * jiExtCacheFloat window that may be backed by a file. Each access turns an absolute index into a
 * window position by subtracting cache.offset. When that position falls outside cacheData, the
 * window is moved with cache.reset, either after an array exception or after an isIndexValid
 * check, and every write then sets cache.dataChanged. releaseResources drops the cache, so it must
 * be the last call made on the block.
 */
package mimetra.cache;

import valritor.logging.jiLogManager;

public class jiExtCacheBlockFloat extends jiExtCacheBlock
{
	private jiExtCacheFloat cache;

	/**
	 * Leaves cache null, so getSize reports 0.
	 */
	public jiExtCacheBlockFloat()
	{
		super();
	}

	public jiExtCacheBlockFloat(int nx, int ny, String parentId)
	{
		// Uses a window limit of 512000.
		this(nx, ny, 512000, parentId);
	}

	public jiExtCacheBlockFloat(int nx, int ny, int cacheLimit, String parentId)
	{
		super(nx, ny, parentId);

		// cachingEnabled is passed on, so the cache decides whether a file backs the data.
		cache = new jiExtCacheFloat(nx, ny, cachingEnabled, cacheLimit, parentId);
	}

	/** @see jiExtCacheInt#getDataSize() */
	public final int getSize()
	{
		return (cache == null ? 0 : cache.getDataSize());
	}

	public final void setDataToZero()
	{
		cache.setDataToZero();
	}

	public final void setValue(float value, int index)
		throws IndexOutOfBoundsException
	{
		try
		{
			cache.cacheData[index - cache.offset] = value;
		}
		catch(Exception ex)
		{
			// An index outside the window shows up as an exception. The window is reloaded from
			// the start of the line holding index (dataLineWidth 100 and index 257 give 200), and
			// the write is tried once more.
			cache.reset(index - index % dataLineWidth);
			cache.cacheData[index - cache.offset] = value;
		}
		cache.dataChanged = true;
	}

	public final void setValues(float value[], int index)
	{
		// The end test runs even with caching off.
		if ((cachingEnabled && !cache.isIndexValid(index)) || !cache.isIndexValid(index + value.length))
		{
			int cacheIndex = 0;
			if (index > 0)
				cacheIndex = index - index % dataLineWidth;
			cache.reset(cacheIndex);
		}

		int l = value.length;
		// Clips the copy to the room left after index: with offset 0, a 1000-value window, index
		// 900 and 250 values, l becomes 100 and the remaining 150 values are not written.
		if (index - cache.offset + l > cache.cacheData.length)
			l = cache.cacheData.length - (index - cache.offset);
		System.arraycopy(value, 0, cache.cacheData, index - cache.offset, l);

		cache.dataChanged = true;
	}

	public final float getValue(int index)
		throws IndexOutOfBoundsException
	{
		try
		{
			return cache.cacheData[index - cache.offset];
		}
		catch(Exception ex)
		{
			cache.reset(index - index % dataLineWidth);
			return cache.cacheData[index - cache.offset];
		}
	}

	public final float[] getValues(int index, int len)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		if (cachingEnabled && (!cache.isIndexValid(index) || !cache.isIndexValid(index + len)))
			cache.reset(index - index % dataLineWidth);

		// The result can be shorter than len: with offset 0, cacheSize 1000, index 950 and len
		// 100, it holds 50 values.
		if (index - cache.offset + len > cache.cacheSize)
			len = cache.cacheSize - (index - cache.offset);
		float[] value = new float[len];
		System.arraycopy(cache.cacheData, index - cache.offset, value, 0, len);
		return(value);
	}

	public final float[] getHLine(int i, int j, int xsize, int ysize)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int y = i*ysize;
		// The row starts at y = i*ysize, and xsize values are read from column j of that row.
		float[] v = new float[xsize];
		if(cachingEnabled && (!cache.isIndexValid(y)
		|| !cache.isIndexValid(y + xsize + j)))
			cache.reset(y);
		// The source position adds j once, as the check and setHLine do.
		System.arraycopy(cache.cacheData, y + j - cache.offset, v, 0, v.length);
		return(v);
	}

	public final float[][] getVLine(int i, int j, int xsize, int ysize,
					                       int zsize) throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int x = i*ysize + j;
		// Column m of v holds zsize consecutive values starting at i*ysize + j + m*ysize. With
		// ysize 10, i 2 and j 3, the first run starts at 23 and the next at 33.
		float[][] v = new float[zsize][xsize];
		for (int m=0; m < xsize; m++)
		{
			for(int k=0; k < zsize; k++)
			{
				// The check runs per element, so a reload can happen mid-run, and reset(x)
				// restarts the window at the run's start.
				if (cachingEnabled && !cache.isIndexValid(x + k))
					cache.reset(x);
				v[k][m] = cache.cacheData[x + k - cache.offset];
			}
			x += ysize;
		}
		return(v);
	}

	public final void setHLine(int i, int j, float value[], int ysize)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int y = i*ysize;
		int xsize = value.length;
		if(cachingEnabled
		&& (!cache.isIndexValid(y) || !cache.isIndexValid(y + xsize+j)))
			cache.reset(y);
		System.arraycopy(value, 0, cache.cacheData, y+j-cache.offset, value.length);
		cache.dataChanged = true;
	}

	public final void setVLine(int i, int j, float value[][], int ysize)
		throws IndexOutOfBoundsException
	{
		int x = i*ysize + j;
		int zsize = value.length;
		int xsize = value[0].length;
		// Each step writes value[k][m] for every k into zsize consecutive slots, then moves x one
		// row of ysize on.
		for(int m=0; m < xsize; m++)
		{
			// load in cache if necessary
			if (cachingEnabled
			&& (!cache.isIndexValid(x) || !cache.isIndexValid(x + zsize)))
				cache.reset(x);
			for(int k=0; k < zsize; k++)
			{
				cache.cacheData[x + k - cache.offset] = value[k][m];
			}
			cache.dataChanged = true;
			x += ysize;
		}
	}

	/** Closes the file holding the block. */
	final public void closeCacheFile()
	{
		try
		{
			cache.closeCacheFile();
		}
		catch(Exception ex)
		{
			// Failures are logged rather than thrown.
			jiLogManager.handleException("", ex);
		}
	}

	final public String getParentId()
	{
		return(cache.getParentId());
	}

	public final void releaseResources()
	{
		if (cache != null)
		{
			cache.releaseResources();
			cache = null;
		}
		super.releaseResources();
	}
}
