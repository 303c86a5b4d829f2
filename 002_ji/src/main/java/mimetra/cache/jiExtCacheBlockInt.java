/*
 * Int counterpart of the float block, backed by jiExtCacheInt. It adds chunked bulk transfer: when
 * a range does not fit the loaded window, setValues and both getValues walk it one full window at
 * a time and call reset between chunks. getVLine also comes in a form that takes a precomputed
 * start index. The same offset arithmetic, reload rules and dataChanged marking apply as for
 * single values.
 */
package mimetra.cache;

import valritor.logging.jiLogManager;

public class jiExtCacheBlockInt extends jiExtCacheBlock
{
	private jiExtCacheInt cache;

	public jiExtCacheBlockInt(int nx, int ny, String parentId)
	{
		// Uses a window limit of 512000.
		this(nx, ny, 512000, parentId);
	}

	public jiExtCacheBlockInt(int nx, int ny, int cacheLimit, String parentId)
	{
		super(nx, ny, parentId);

		cache = new jiExtCacheInt(nx, ny, cachingEnabled, cacheLimit, parentId);
	}

	/** Returns size of buffer (cache) used to update the data stored
	 * in the cache file serving this {@link jiExtCacheBlock}.
	 */
	public int getCacheSize() {
		// Reports the window length held by the cache, not the number of values in the grid.
		return this.cache.getCacheSize();
	}

	/** Closes the file holding the block. */
	public void closeCacheFile() {
		try {
			cache.closeCacheFile();
		}
		catch(Exception ex) {
			// Close failures are logged, not thrown.
			jiLogManager.handleException("", ex);
		}
	}	

	public final void setDataToZero()
	{
		cache.setDataToZero();
	}
	
	/** @see jiExtCacheInt#getDataSize() */
	public final int getSize()
	{
		return (cache == null ? 0 : cache.getDataSize());
	}

	public final void setValue(int value, int index)
	{
		try
		{
			cache.cacheData[index - cache.offset] = value;
		}
		catch (Exception ex)
		{
			// The first retry reloads from the start of index's line. If that window still misses
			// index, the second reload starts at index itself.
			cache.reset(index - index % dataLineWidth);
			try
			{
				cache.cacheData[index - cache.offset] = value;
			}
			catch (Exception ex1)
			{
				cache.reset(index);
				cache.cacheData[index - cache.offset] = value;
			}
		}
		cache.dataChanged = true;
	}

	public final void setValues(int value[], int index)
	{
		int l = value.length;
		int pos = 0, m = index;

		// Only the end test applies with caching off.
		if ((cachingEnabled && !cache.isIndexValid(m)) || !cache.isIndexValid(m + value.length))
		{
			int n = m;
			// With a zero dataLineWidth the modulo would throw ArithmeticException, so the reload
			// starts at m unchanged.
			if (dataLineWidth != 0)
				n = m - m % dataLineWidth;
			cache.reset(n);

			// Trace with a 1000-value window and 2500 values: two passes copy 1000 each while l
			// goes 2500, 1500, 500 and pos reaches 2000, and the copy after the loop moves the
			// last 500.
			while (l > cache.cacheData.length)
			{
				System.arraycopy(value, pos, cache.cacheData, m - cache.offset, cache.cacheData.length);
				// The full chunk is marked changed before reset moves the window past it.
				cache.dataChanged = true;
				m += cache.cacheData.length;
				l = l - cache.cacheData.length;
				pos += cache.cacheData.length;
				cache.reset(m);
			}
		}
		System.arraycopy(value, pos, cache.cacheData, m - cache.offset, l);
		cache.dataChanged = true;
	}

	public final int getValue(int index)
		throws IndexOutOfBoundsException
	{
		try
		{
			return cache.cacheData[index - cache.offset];
		}
		catch (Exception ex)
		{
			cache.reset(index - index % dataLineWidth);
			return cache.cacheData[index - cache.offset];
		}
	}

	public final int[] getValues(int index, int len)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int value[] = new int[len];
		// pos is the write position in the result and m the absolute read index. Both advance
		// together by one window per loop pass.
		int pos = 0, l = len, m = index;

		if (cachingEnabled && (!cache.isIndexValid(m) || !cache.isIndexValid(m+len)))
		{
			cache.reset(m - m % dataLineWidth);

			while (l > cache.cacheData.length)
			{
				System.arraycopy(cache.cacheData, m - cache.offset, value, pos, cache.cacheData.length);
				m += cache.cacheData.length;
				l -= cache.cacheData.length;
				pos += cache.cacheData.length;
				cache.reset(m);
			}
		}
		System.arraycopy(cache.cacheData, m - cache.offset, value, pos, l);
		return(value);
	}

	/**
	 * Fills the caller's buffer from position 0, so the buffer needs at least len slots. Nothing
	 * is allocated, so one buffer can serve repeated reads.
	 */
	public final void getValues(int index, int len, int[] buffer)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int pos = 0, l = len, m = index;

		if (cachingEnabled && (!cache.isIndexValid(index) ||
			!cache.isIndexValid(index + len)))
		{
			cache.reset(m - m % dataLineWidth);

			while (l > cache.cacheData.length)
			{
				System.arraycopy(cache.cacheData, m - cache.offset, buffer, pos, cache.cacheData.length);
				m += cache.cacheData.length;
				l -= cache.cacheData.length;
				pos += cache.cacheData.length;
				cache.reset(m);
			}
		}
		System.arraycopy(cache.cacheData, m - cache.offset, buffer, pos, l);
	}

	public final int[] getHLine(int i, int j, int xsize, int ysize)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int y = i*ysize;
		// The row starts at y = i*ysize, and xsize values are copied from column j.
		int[] v = new int[xsize];
		if(cachingEnabled && (!cache.isIndexValid(y)
		|| !cache.isIndexValid(y+xsize+j)))
			cache.reset(y);
		// The source position adds j once, as the check and setHLine do.
		System.arraycopy(cache.cacheData, y + j - cache.offset, v, 0, v.length);
		return(v);
	}

	public final int[][] getVLine(int i, int j, int xsize, int ysize,
					                       int zsize) throws IndexOutOfBoundsException
	{
		// Column m of v reads zsize consecutive values from i*ysize + j + m*ysize.
		int x = i*ysize + j;
		int[][] v = new int[zsize][xsize];

		// load in cache if necessary
		for (int m=0; m < xsize; m++)
		{
			for(int k=0; k < zsize; k++)
			{
				if (cachingEnabled && !cache.isIndexValid(x + k))
					cache.reset(x);
				v[k][m] = cache.cacheData[x + k - cache.offset];
			}
			x += ysize;
		}
		return v;
	}


	/**
	 * Same walk as the other getVLine, but the caller supplies the start index instead of i and j.
	 */
	public final int[][] getVLine(int index, int xsize, int ysize,
    	                                  int zsize) throws IndexOutOfBoundsException

	{
		int x = index;
		int[][] v = new int[zsize][xsize];

		// load in cache if necessary
		for (int m=0; m < xsize; m++)
		{
			for(int k=0; k < zsize; k++)
			{
				// A per-element check: a miss restarts the window at the current run's start.
				if (cachingEnabled && !cache.isIndexValid(x + k))
					cache.reset(x);
				v[k][m] = cache.cacheData[x + k - cache.offset];
			}
			x += ysize;
		}
		return(v);
	}

	/** Releases the cache held by this block. */

	public void releaseResources()
	{
		if(cache != null)
		{
			cache.releaseResources();
			cache = null;
		}
		super.releaseResources();
	}

	public final void setHLine(int i, int j, int value[], int ysize)
		throws IndexOutOfBoundsException
	{
		// load in cache if necessary
		int y = i*ysize;
		int xsize = value.length;
		if(cachingEnabled
		&& (!cache.isIndexValid(y) || !cache.isIndexValid(y+xsize+j)))
			cache.reset(y);
		System.arraycopy(value, 0, cache.cacheData, y+j-cache.offset, value.length);
		cache.dataChanged = true;
	}

	public final void setVLine(int i, int j, int value[][], int ysize)
		throws IndexOutOfBoundsException
	{
		int x = i*ysize + j;
		int zsize = value.length;
		// value must hold at least one row; its first row sets the number of columns.
		int xsize = value[0].length;
		for(int m=0; m < xsize; m++)
		{
			// load in cache if necessary
			if (cachingEnabled
			&& (!cache.isIndexValid(x) || !cache.isIndexValid(x+zsize)))
				cache.reset(x);
			for(int k=0; k < zsize; k++)
			{
				cache.cacheData[x + k - cache.offset] = value[k][m];
			}
			// Marked after each column, once its values are in the window.
			cache.dataChanged = true;
			x += ysize;
		}
	}

	final public String getParentId()
	{
		return(this.cache.getParentId());
	}

}  // class jiExtCacheBlockInt
