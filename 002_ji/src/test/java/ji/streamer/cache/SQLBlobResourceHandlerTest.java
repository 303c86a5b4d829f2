package ji.streamer.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ji.logging.jiLogger;
import ji.secure.EncryptionFilterOutputStream;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiPropertyMap;

/**
 * The stream cache kept as blobs in PostgreSQL. Runs only when the system property
 * ji.test.jdbcUrl names a database (with ji.test.jdbcUser and ji.test.jdbcPassword).
 */
public class SQLBlobResourceHandlerTest
{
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

	private static void write(AbstractResourceHandler handler, ResourceKey key, String text, String mime)
			throws IOException
	{
		OutputStreamProvider out = handler.getOutputStreamProvider(key, LOGGER);
		out.setMimeType(mime);
		try (OutputStream os = out.get())
		{
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
		out.finished(false);
	}

	/** The bytes as the cache keeps them: through the same obfuscating stream the writer uses. */
	private static byte[] stored(String text) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream os = new EncryptionFilterOutputStream(bytes))
		{
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	public void storesReadsReplacesAndRemovesAResource() throws IOException
	{
		String url = System.getProperty("ji.test.jdbcUrl");
		// Skipped rather than failed when no database is configured.
		assumeTrue("ji.test.jdbcUrl not set", url != null && !url.isEmpty());
		jiPropertyMap props = new jiCaseInsensitivePropertyMap();
		props.setProperty("jdbcUrl", url);
		props.setProperty("jdbcDriver", "org.postgresql.Driver");
		if (System.getProperty("ji.test.jdbcUser") != null)
			props.setProperty("jdbcUser", System.getProperty("ji.test.jdbcUser"));
		if (System.getProperty("ji.test.jdbcPassword") != null)
			props.setProperty("jdbcPassword", System.getProperty("ji.test.jdbcPassword"));
		// A table per run, so runs never see each other's rows.
		props.setProperty("jdbcTableName", "ji_test_cache_" + System.nanoTime());

		String docId = "doc-" + System.nanoTime();
		SQLBlobResourceHandler handler = new SQLBlobResourceHandler(docId, null, props, LOGGER);
		// A second document in the same table; removing the first document's resource must leave
		// this one.
		SQLBlobResourceHandler other = new SQLBlobResourceHandler(docId + "-other", null, props, LOGGER);
		DocumentResourceKey resKey = new DocumentResourceKey(0);
		Key key = new Key(resKey, docId);
		try
		{
			write(handler, resKey, "first version", "text/plain");
			write(other, resKey, "other document", "text/plain");
			// read from the table itself, not from the in-memory map of recent values
			Value first = handler.get(key);
			assertArrayEquals(stored("first version"), first.bytes);
			assertEquals("text/plain", first.mimeType);

			// A longer text and a different MIME type, so the replacement must overwrite both the
			// bytes and the type.
			write(handler, resKey, "second, longer version", "application/octet-stream");
			Value second = handler.get(key);
			assertArrayEquals(stored("second, longer version"), second.bytes);
			assertEquals("application/octet-stream", second.mimeType);

			handler.remove(resKey);
			assertNull(handler.get(key));
			assertArrayEquals(stored("other document"),
					other.get(new Key(resKey, docId + "-other")).bytes);
		}
		finally
		{
			// Runs even when an assertion fails, so no rows are left behind.
			handler.removeAll();
			other.removeAll();
		}
	}
}
