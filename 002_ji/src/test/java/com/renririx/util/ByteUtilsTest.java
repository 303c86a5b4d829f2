package com.renririx.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest
{
	@Test
	public void hashDumpShowsTheBytes()
	{
		assertEquals("0 0A FF", ByteUtils.GetHashDump(new byte[] { 0x0A, (byte) 0xFF }));
	}
}
