package com.ibm.dv.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Re-encoding message text as the e-mail view does: text around a replacement character or a
 * byte that is not valid in the input charset is kept whole.
 */
public class CharsetConverterStreamTest
{
	private static String convert(byte[] input) throws Exception
	{
		CharsetConverterStream in = new CharsetConverterStream(new ByteArrayInputStream(input), StandardCharsets.UTF_8,
				StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read())
		{
			out.write(c);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void textAfterAReplacementCharacterIsKept() throws Exception
	{
		assertEquals("Price: \uFFFD 20, total \u20AC 30", convert("Price: \uFFFD 20, total \u20AC 30".getBytes(StandardCharsets.UTF_8)));
		byte[] invalid = { 'a', 'b', (byte) 0xFF, 'c', 'd' };
		assertEquals("ab\uFFFDcd", convert(invalid));
	}
}
