package ji.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ji.document.datasource.ByteBufferRandomAccessStreamHelper;
import ji.nio.ByteBufferProvider;

/**
 * Data cached in memory.
 */
public class TemporaryCacheHandlerTest
{
	@Test
	public void dataReadFromTheStartIsNotEmpty() throws Exception
	{
		TemporaryCacheHandler handler = (TemporaryCacheHandler) jiTemporaryFileCreatorImpl.getNullConfig()
				.getCacheHandler("test", "tmp", 10, true);
		ByteBufferProvider provider = handler.getByteBufferProvider();
		new ByteBufferRandomAccessStreamHelper(provider, true, false).write("abc".getBytes(StandardCharsets.US_ASCII), 0, 3);

		// a reader asks for the data from its start
		assertEquals('a', provider.getBufferForByte(0).get(0));
		assertFalse(provider.isEmpty());
	}
}
