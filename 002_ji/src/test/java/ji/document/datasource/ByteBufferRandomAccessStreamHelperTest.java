package ji.document.datasource;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import ji.nio.SingleByteArrayByteBufferProvider;

/**
 * Reading a window of a document held in memory, as getInputStream(offset, length) hands it out.
 */
public class ByteBufferRandomAccessStreamHelperTest
{
	private static final byte[] BYTES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	private static ByteBufferRandomAccessStreamHelper window()
	{
		// bytes 3, 4 and 5
		return new ByteBufferRandomAccessStreamHelper(new SingleByteArrayByteBufferProvider(BYTES, null), 3, 3L,
				false, false);
	}

	@Test
	public void windowIsReadToItsEnd() throws Exception
	{
		ByteBufferRandomAccessStreamHelper single = window();
		assertEquals(3, single.read());
		assertEquals(4, single.read());
		assertEquals(5, single.read());
		assertEquals(-1, single.read());

		// a copy loop that stops on a negative count, bounded here in case it never does
		ByteBufferRandomAccessStreamHelper chunked = window();
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		byte[] buffer = new byte[2];
		int n = 0;
		for (int reads = 0; reads < 10 && (n = chunked.read(buffer, 0, buffer.length)) >= 0; reads++)
		{
			copy.write(buffer, 0, n);
		}
		assertEquals(-1, n);
		assertEquals("[3, 4, 5]", java.util.Arrays.toString(copy.toByteArray()));
	}

	@Test
	public void seekingToTheFilePointerStaysPut() throws Exception
	{
		ByteBufferRandomAccessStreamHelper helper = window();
		assertEquals(3, helper.read());
		helper.seek(helper.getFilePointer());
		assertEquals(4, helper.read());
	}
}
