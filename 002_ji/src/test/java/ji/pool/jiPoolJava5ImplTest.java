package ji.pool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiPoolJava5ImplTest
{
	/**
	 * A factory for a pool that starts with no items and allows at most one.
	 */
	private static final jiPoolItemFactory EMPTY = new jiPoolItemFactory()
	{
		public int getInitialCount() { return 0; }
		public int getMaxCount() { return 1; }
		public long getExpiryTime() { return 60000; }
		public jiPoolItem createItem() { return null; }
		public boolean isOpenDocumentsInParallel() { return false; }
		public long getCorrectDocumentWaitTime() { return 100; }
		public long getAnyDocumentWaitTime() { return 100; }
		public long getCorrectPageWaitTime() { return 100; }
		public jiPoolItemDefaults getDefaults() { return null; }
		public int getMaxEntryCountPerDoc() { return 1; }
	};

	@Test
	public void aPoolCanBeMadeAfterAShutdownThatDoesNotWait()
	{
		jiPoolJava5Impl first = new jiPoolJava5Impl("jiPoolJava5ImplTest", EMPTY);
		// A shutdown that does not wait; a second pool under the same id must still be
		// constructible after it.
		jiPoolJava5Impl.destroy(false);
		jiPoolJava5Impl second = null;
		try
		{
			second = new jiPoolJava5Impl("jiPoolJava5ImplTest", EMPTY);
			assertEquals(0, second.getNumberOfEntries());
		}
		finally
		{
			// The second pool is null if its constructor threw.
			if (second != null)
				second.releaseResources();
			first.releaseResources();
			// destroy is static, so it runs last, after both pools have released their resources.
			jiPoolJava5Impl.destroy(true);
		}
	}
}
