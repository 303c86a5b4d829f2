package ji.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiParameterMapTest
{
	@Test
	public void toStringListsANonStringValue()
	{
		jiParameterMap map = new jiParameterMap();
		map.put("count", Integer.valueOf(3));
		assertEquals("\n\t\tcount [3]", map.toString());
	}
}
