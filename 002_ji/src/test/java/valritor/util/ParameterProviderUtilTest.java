package valritor.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class ParameterProviderUtilTest
{
	@Test
	public void missingNameGivesTheDefault()
	{
		// An empty map, so every name is absent.
		jiParameterProvider provider = ParameterProviderUtil.create(new HashMap<String, String>());
		assertEquals("fallback", provider.getParameterWithDefault("absent", "fallback"));
	}
}
