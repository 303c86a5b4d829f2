package ji.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Bit-reversed reads through a swap reader.
 */
public class AbstractSwapReaderTest
{
	@Test
	public void reversesOnlyTheBytesRead() throws Exception
	{
		ByteSwapReader reader = new ByteSwapReader(new byte[] { 0x01, 0x03, 0x07 }, 2);

		byte[] buf = { 0x11, 0, 0, 0x22 };
		assertEquals(2, reader.read(buf, 1, 2));
		assertArrayEquals(new byte[] { 0x11, (byte) 0x80, (byte) 0xC0, 0x22 }, buf);

		// the last byte of the data fills only the start of the buffer
		byte[] rest = { 0, 0x33 };
		assertEquals(1, reader.read(rest));
		assertArrayEquals(new byte[] { (byte) 0xE0, 0x33 }, rest);
	}
}
