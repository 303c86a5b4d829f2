package ji.streamer.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ji.logging.jiLogger;

/**
 * Writing a resource through the output stream provider of the cache base class.
 */
public class AbstractResourceHandlerTest
{
	/**
	 * Discards every message so the tests print nothing.
	 */
	private static final jiLogger LOGGER = new jiLogger()
	{
		@Override
		public void log(String s)
		{
		}

		@Override
		public void log(String s, Throwable throwable)
		{
		}
	};

	/** A store in a map; the first put fails when failFirstPut is set. */
	private static class MapHandler extends AbstractResourceHandler
	{
		private final Map<Key, Value> store = new HashMap<Key, Value>();
		private boolean failFirstPut;

		MapHandler(String docId, boolean failFirstPut)
		{
			super(docId, LOGGER);
			this.failFirstPut = failFirstPut;
		}

		@Override
		protected Value get(Key key)
		{
			return store.get(key);
		}

		@Override
		protected void put(Key key, Value value) throws IOException
		{
			// Only the first put fails, and the flag is cleared before throwing, so the next
			// writer's store succeeds.
			if (failFirstPut)
			{
				failFirstPut = false;
				throw new IOException("store failed");
			}
			store.put(key, value);
		}

		@Override
		protected void remove(Key key)
		{
			store.remove(key);
		}

		@Override
		protected void removeAll()
		{
			store.clear();
		}
	}

	private static void write(OutputStreamProvider provider) throws IOException
	{
		provider.setMimeType("text/plain");
		try (OutputStream os = provider.get())
		{
			os.write(new byte[] { 1, 2, 3 });
		}
	}

	/** Gets a provider for the key on another thread, as a second writer would. */
	private static void assertSecondWriterGetsIn(final AbstractResourceHandler handler, final ResourceKey resKey)
			throws InterruptedException
	{
		final OutputStreamProvider[] second = new OutputStreamProvider[1];
		Thread writer = new Thread()
		{
			@Override
			public void run()
			{
				second[0] = handler.getOutputStreamProvider(resKey, LOGGER);
			}
		};
		// A daemon thread still blocked on the lock cannot keep the JVM running after the join
		// gives up at 5 seconds.
		writer.setDaemon(true);
		writer.start();
		writer.join(5000);
		assertFalse("the second writer is still waiting for the lock", writer.isAlive());
		assertNotNull(second[0]);
	}

	@Test
	public void aResourceRemovedWhileBeingWrittenCanBeFinishedAndWrittenAgain() throws Exception
	{
		// The writing map is static and shared by every handler, so a unique document id keeps the
		// tests from seeing each other's keys.
		String docId = "removed-" + System.nanoTime();
		MapHandler handler = new MapHandler(docId, false);
		ResourceKey resKey = new DocumentResourceKey(0);
		OutputStreamProvider provider = handler.getOutputStreamProvider(resKey, LOGGER);
		write(provider);
		// The resource is removed while its writer still holds the key; finishing afterwards must
		// still release it.
		handler.remove(resKey);
		provider.finished(false);
		assertSecondWriterGetsIn(handler, resKey);
	}

	@Test
	public void aFinishedWriteLeavesNothingInTheWritingMap() throws Exception
	{
		String docId = "finished-" + System.nanoTime();
		MapHandler handler = new MapHandler(docId, false);
		ResourceKey resKey = new DocumentResourceKey(0);
		OutputStreamProvider provider = handler.getOutputStreamProvider(resKey, LOGGER);
		write(provider);
		provider.finished(false);
		assertNotNull(handler.getDocumentSource(resKey));
		// Built from the same resource key and document id the handler uses for its own entry.
		assertFalse(AbstractResourceHandler.WRITING.containsKey(new Key(resKey, docId)));
	}

	@Test
	public void aFailedStoreReleasesTheKeyForTheNextWriter() throws Exception
	{
		String docId = "failed-" + System.nanoTime();
		MapHandler handler = new MapHandler(docId, true);
		ResourceKey resKey = new DocumentResourceKey(0);
		OutputStreamProvider provider = handler.getOutputStreamProvider(resKey, LOGGER);
		write(provider);
		try
		{
			provider.finished(false);
			fail("the store failure is not reported");
		}
		catch (IOException expected)
		{
		}
		assertSecondWriterGetsIn(handler, resKey);
	}
}
