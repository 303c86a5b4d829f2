package ji.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ji.streamer.servlet.SizeUnitByte;
import ji.streamer.servlet.SizeUnitTime;
import ji.util.jiNameValue;

/**
 * The rules by which the servlets read numbers, times and sizes from their configuration
 * (keys are lower case there).
 */
public class jiPropertyUtilTest
{
	private static Map<String, Object> config(String... keyValues)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@Test
	public void timesAreMillisecondsRaisedToTheMinimum()
	{
		Map<String, Object> map = config("a", "1.5h", "b", "30", "d", "1s", "e", "soon", "f.test", "1ms");
		assertEquals(5400000L, jiPropertyUtil.getTime(map, "A", SizeUnitTime.SECONDS, "10s", "5s", null));
		// a plain number is in the default unit
		assertEquals(30000L, jiPropertyUtil.getTime(map, "b", SizeUnitTime.SECONDS, "10s", "5s", null));
		assertEquals(5000L, jiPropertyUtil.getTime(map, "d", SizeUnitTime.SECONDS, "10s", "5s", null));
		assertEquals(10000L, jiPropertyUtil.getTime(map, "e", SizeUnitTime.SECONDS, "10s", "5s", null));
		assertEquals(10000L, jiPropertyUtil.getTime(map, "missing", SizeUnitTime.SECONDS, "10s", "5s", null));
		// a test value is taken as it is
		assertEquals(1L, jiPropertyUtil.getTime(map, "f", SizeUnitTime.SECONDS, "10s", "5s", null));
	}

	@Test
	public void plainNumberIsInTheDefaultUnitWithANumericDefault()
	{
		Map<String, Object> map = config("a", "5");
		assertEquals(300000L, jiPropertyUtil.getTime(map, "a", 1, SizeUnitTime.MINUTES, -1, null));
	}

	@Test
	public void sizesAreBytesRaisedToTheMinimum()
	{
		Map<String, Object> map = config("a", "2mb", "b", "3", "c", "1kib", "d", "lots");
		assertEquals(2000000L, jiPropertyUtil.getSize(map, "a", SizeUnitByte.KILO_BYTES, "64", "1", null));
		assertEquals(3000L, jiPropertyUtil.getSize(map, "b", SizeUnitByte.KILO_BYTES, "64", "1", null));
		assertEquals(2000L, jiPropertyUtil.getSize(map, "c", SizeUnitByte.KILO_BYTES, "64", "2", null));
		assertEquals(64000L, jiPropertyUtil.getSize(map, "d", SizeUnitByte.KILO_BYTES, "64", "1", null));
		assertEquals(64000L, jiPropertyUtil.getSize(map, "missing", SizeUnitByte.KILO_BYTES, "64", "1", null));
	}

	@Test
	public void numbersBelowTheMinimumOrInvalidGiveTheDefault()
	{
		Map<String, Object> map = config("a", "7", "b", "2", "c", "x7");
		map.put("d", new String[] { "9", "1" });
		assertEquals(7, jiPropertyUtil.getInt(map, "A", 5, null, 3, null));
		assertEquals(7, jiPropertyUtil.getInt(map, "a", 5, null, 7, null));
		assertEquals(5, jiPropertyUtil.getInt(map, "b", 5, null, 3, null));
		assertEquals(5, jiPropertyUtil.getInt(map, "c", 5, null, 3, null));
		assertEquals(5, jiPropertyUtil.getInt(map, "missing", 5, null, 3, null));
		assertEquals(9, jiPropertyUtil.getInt(map, "d", 5, null, 3, null));
	}

	@Test
	public void keyFallsBackToShorterNames()
	{
		Map<String, Object> map = config("c", "short", "b.c", "middle");
		assertEquals("middle", jiPropertyUtil.getStringWithFallback(map, "a.b.c", null, "."));
		assertEquals("short", jiPropertyUtil.getStringWithFallback(map, "x.c", null, "."));
		assertEquals("none", jiPropertyUtil.getStringWithFallback(map, "a.d", "none", "."));
	}

	@Test
	public void keyFallsBackToTheLastNameDespiteADefault()
	{
		Map<String, Object> map = config("c", "short");
		assertEquals("short", jiPropertyUtil.getStringWithFallback(map, "a.b.c", "none", "."));
	}

	@Test
	public void queryParametersAndPairedValues()
	{
		Map<String, String> query = jiPropertyUtil.processEncodedQueryParameters("a=1&b&c=&&=x&a=2", null);
		assertEquals(3, query.size());
		assertEquals("2", query.get("a"));
		assertEquals("", query.get("b"));
		assertEquals("", query.get("c"));

		Map<String, Object> map = config("name", "n0", "value", "v0", "name1", "n1", "value1", "v1", "name3", "n3", "value3", "v3");
		List<jiNameValue> pairs = jiPropertyUtil.getPairedValues(map, "name", "value");
		assertEquals(2, pairs.size());
		assertEquals("n1", pairs.get(1).getName());
		assertEquals("v1", pairs.get(1).getValue());
		map.put("name2", "n2");
		try
		{
			jiPropertyUtil.getPairedValues(map, "name", "value");
			fail("a name without its value must be refused");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
