package ji.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiCacheManagedTest
{
	private static jiCacheManaged<String, Long, String> cache()
	{
		jiCacheManaged<String, Long, String> cache = new jiCacheManaged<String, Long, String>("test") {
			@Override
			public Long getWeight(Long obj, String errorHandle) {
				return obj;
			}

			@Override
			public boolean delete(Long obj, String errorHandle) {
				return true;
			}
		};
		cache.setCacheLimit(10);
		return cache;
	}

	@Test
	public void purgeKeepsTheWeightOfEntriesInUse()
	{
		jiCacheManaged<String, Long, String> cache = cache();
		cache.addFile(8L, "a", null, "test");
		cache.cachedFilenames.increaseObjectUsageAddingIfNeeded("a", null);
		cache.addFile(5L, "b", null, "test");
		assertEquals(13, cache.cacheSize.get());
	}
}
