package ji.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class jiHexCharacterDecoderTest
{
	@Test
	public void cyrillicLeadByteFormsOneEntity() throws Exception
	{
		jiHexCharacterDecoder decoder = new jiHexCharacterDecoder(true);
		decoder.setInputCharset("UTF-8");
		// D0 is an incomplete UTF-8 lead byte, so nothing is returned yet. With B6 it forms
		// U+0436, which is 1078 in decimal.
		assertNull(decoder.decode("D0".getBytes("US-ASCII")));
		assertEquals("&#1078;", new String(decoder.decode("B6".getBytes("US-ASCII")), "US-ASCII"));
	}
}
