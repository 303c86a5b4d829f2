package com.renririx.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathTest
{
	@Test
	public void fileNameLeavesOutTheSeparator()
	{
		assertEquals("b.txt", Path.GetFileName("a\\b.txt"));
	}
}
