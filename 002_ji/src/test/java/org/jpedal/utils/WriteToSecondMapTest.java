package org.jpedal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WriteToSecondMapTest
{
	private static WriteToSecondMap<String, String> overOriginal()
	{
		Map<String, String> original = new HashMap<String, String>();
		original.put("a", "x");
		original.put("b", "x");
		// Writes go to a second map over the original; both keys start with the same value.
		return new WriteToSecondMap<String, String>(original);
	}

	@Test
	public void everyKeyCountsOnce()
	{
		WriteToSecondMap<String, String> map = overOriginal();
		// both keys hold "x"
		assertEquals(2, map.values().size());
		map.put("a", "y");
		// A key overwritten from the original must not count twice.
		assertEquals(2, map.size());
		assertEquals(2, map.entrySet().size());
	}

	@Test
	public void clearDropsAddedEntries()
	{
		WriteToSecondMap<String, String> map = overOriginal();
		map.put("c", "z");
		map.clear();
		assertTrue(map.isEmpty());
		// Clearing removes the original keys as well as the added ones.
		assertEquals(0, map.size());
	}

	@Test
	public void containsValueSeesEveryOriginalKey()
	{
		WriteToSecondMap<String, String> map = overOriginal();
		map.remove("a");
		// "b" still holds x after "a" is removed.
		assertTrue(map.containsValue("x"));
		map = overOriginal();
		map.put("a", "y");
		map.put("b", "y");
		// Both original keys are overwritten, so x must no longer be seen.
		assertFalse(map.containsValue("x"));
	}
}
