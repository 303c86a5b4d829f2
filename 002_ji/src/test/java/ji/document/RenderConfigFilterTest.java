package ji.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Filtering the document settings of a role based redaction render.
 */
public class RenderConfigFilterTest
{
	@Test
	public void overridableSettingWithAnIndexKeepsItsValue() throws Exception
	{
		RenderConfigFilter filter = new RenderConfigFilter(Collections.singletonList("annotationStamp"), null, false,
				"RenderConfigFilterTest");
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("annotationStamp1", "first");
		configs.put("annotationStamp2", "second");
		// Keys come back lower-cased. Indexed keys are matched by their base name and kept under
		// their own index, and no bare annotationstamp key is added.
		Map<String, String> filtered = filter.getFilteredConfigs(configs);
		assertEquals("first", filtered.get("annotationstamp1"));
		assertEquals("second", filtered.get("annotationstamp2"));
		assertFalse(filtered.containsKey("annotationstamp"));
	}
}
