package ji.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reading a stream composed of several arrays.
 */
public class ComposedByteArrayInputStreamTest
{
	@Test
	public void readsAcrossAllArrays() throws Exception
	{
		ComposedByteArrayInputStream in = new ComposedByteArrayInputStream(new byte[] { 1, 2 }, new byte[0], new byte[] { 3 });
		assertEquals(1, in.read());
		assertEquals(2, in.read());
		assertEquals(3, in.read());
		assertEquals(-1, in.read());

		in = new ComposedByteArrayInputStream(new byte[] { 1, 2 }, new byte[] { 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
	}
}
