package ji.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class JSONCreatorTest
{
	public static class Note
	{
		/**
		 * The text is: say "hi"\ with quotes and a trailing backslash.
		 */
		public String getText() { return "say \"hi\"\\"; }
	}

	public static class Tags
	{
		public ArrayList getTags() { return new ArrayList(Collections.singletonList("a\"b")); }
	}

	public static class Config
	{
		public HashMap getConfig() { return new HashMap(Collections.singletonMap("name", "x")); }
	}

	@Test
	public void stringValuesAreEscaped()
	{
		// The expected JSON is {"text":"say \"hi\"\\"}, with every quote and backslash escaped.
		assertEquals("{\"text\":\"say \\\"hi\\\"\\\\\"}",
				new JSONCreator(new Note(), null, new Class[] { String.class }).createJSON(true));
		assertEquals("{\"tags\": [\"a\\\"b\"]}",
				new JSONCreator(new Tags(), new Class[] { ArrayList.class }, new Class[] { String.class }).createJSON(true));
	}

	@Test
	public void mapStringValuesAreQuoted()
	{
		String json = new JSONCreator(new Config(), new Class[] { HashMap.class }, new Class[] { String.class }).createJSON(true);
		// The map's string value must appear quoted; only this pair is checked.
		assertTrue(json, json.contains("\"name\":\"x\""));
	}
}
