package ji.io;

import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ji.document.datasource.ByteBufferRandomAccessStreamHelper;
import ji.document.datasource.CacheLifecycleHandler;

/**
 * Reading cached data to its end.
 */
public class jiFileReadOnlyByteBufferTest
{
	@Test(expected = EOFException.class)
	public void readByteAtTheEndThrows() throws Exception
	{
		CacheLifecycleHandler handler = jiTemporaryFileCreatorImpl.getNullConfig().getCacheHandler("test", "tmp", 10, true);
		new ByteBufferRandomAccessStreamHelper(handler.getByteBufferProvider(), true, false)
				.write("ab".getBytes(StandardCharsets.US_ASCII), 0, 2);

		jiFileReadOnlyByteBuffer file = new jiFileReadOnlyByteBuffer("test", false, handler);
		assertEquals('a', file.readByte());
		assertEquals('b', file.readByte());
		file.readByte();
	}
}
