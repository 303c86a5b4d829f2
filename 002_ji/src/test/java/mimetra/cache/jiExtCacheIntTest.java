package mimetra.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiExtCacheIntTest
{
	@Test
	public void setDataToZeroClearsFileAfterWindowMoved() throws Exception
	{
		// The global limit is saved and restored in finally, as the cache may change it.
		int limit = jiExtCache.cache_limit;
		// 100 ints in a file, seen through a window of 10
		jiExtCacheInt cache = new jiExtCacheInt(10, 10, true, 40, "jiExtCacheIntTest");
		try
		{
			for (int i = 0; i < 10; i++)
				cache.cacheData[i] = i + 1;
			// Marked changed so moving the window writes these ten values to the file.
			cache.dataChanged = true;
			cache.reset(10);
			cache.setDataToZero();
			// Back at the start, the cleared file must read zero, not the values written before.
			cache.reset(0);
			assertEquals(0, cache.cacheData[0]);
		}
		finally
		{
			cache.releaseResources();
			jiExtCache.cache_limit = limit;
		}
	}
}
