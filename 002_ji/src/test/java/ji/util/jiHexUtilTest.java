package ji.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiHexUtilTest
{
	@Test
	public void twoBytesPerItemDecode() throws Exception
	{
		// With two bytes per item, 0041 gives A and 0042 gives B.
		assertEquals("AB", jiHexUtil.decodeHex("00410042", 2));
	}
}
