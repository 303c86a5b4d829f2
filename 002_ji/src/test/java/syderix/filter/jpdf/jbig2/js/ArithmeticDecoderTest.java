package syderix.filter.jpdf.jbig2.js;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArithmeticDecoderTest
{
	@Test
	public void decodesPastTheLastByteOfTheArray()
	{
		int[] contexts = new int[1];
		int ones = 0;
		// A single byte of data, of which 64 bits are read, most of them past its end.
		ArithmeticDecoder decoder = new ArithmeticDecoder(new short[] { 0x00 }, 0, 1);
		for (int i = 0; i < 64; i++)
			ones += decoder.readBit(contexts, 0);
		// ends like a stream followed by 0xFF bytes
		ArithmeticDecoder padded = new ArithmeticDecoder(new short[] { 0x00, 0xFF, 0xFF }, 0, 1);
		int paddedOnes = 0;
		contexts[0] = 0;
		for (int i = 0; i < 64; i++)
			paddedOnes += padded.readBit(contexts, 0);
		assertEquals(paddedOnes, ones);
	}
}
