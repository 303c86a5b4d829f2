package ji.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CharacterEncodingTest
{
	@Test
	public void utf32LittleEndianMarkIsFound() throws Exception
	{
		// FF FE 00 00 marks UTF-32LE. Its first two bytes alone would mark UTF-16LE, so the longer
		// mark must win.
		byte[] data = { (byte) 0xFF, (byte) 0xFE, 0, 0, 'A', 0, 0, 0 };
		assertEquals("UTF-32LE", CharacterEncoding.getByteEncoding(new ByteArrayInputStream(data)));
	}
}
