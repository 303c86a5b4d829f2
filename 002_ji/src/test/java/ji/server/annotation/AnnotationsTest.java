package ji.server.annotation;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Saving annotations over stored ones, merged and overwritten.
 */
public class AnnotationsTest
{
	private static Annotations parse(String text) throws Exception
	{
		return AnnotationParser.getAnnotations(text.getBytes(StandardCharsets.UTF_8), "UTF-8", null);
	}

	@Test
	public void mergedSaveKeepsAnnotationsWithoutAPage() throws Exception
	{
		String stored = "[RECTANGLE]\r\nPAGE = 1\r\nX = 1\r\n\r\n[TEXT]\r\nX = 5\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The new OVAL and NOTE are saved over the stored RECTANGLE and TEXT. TEXT and NOTE have
		// no PAGE, and both must survive the merge.
		parse("[OVAL]\r\nPAGE = 2\r\nX = 2\r\n\r\n[NOTE]\r\nX = 9\r\n").saveAnnotations(out,
				new ByteArrayInputStream(stored.getBytes(StandardCharsets.UTF_8)), "UTF-8", "UTF-8", true, null);
		String saved = out.toString("UTF-8");
		for (String type : new String[] { "[RECTANGLE]", "[OVAL]", "[TEXT]", "[NOTE]" })
			assertTrue(type + " in " + saved, saved.contains(type));
	}

	@Test
	public void removalPlaceholderLeavesTheOtherAnnotationsOfItsPage() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The REMOVE placeholder names page 1, yet the RECTANGLE saved with it on that page stays.
		// Only the placeholder itself is left out.
		parse("[REMOVE]\r\nPAGE = 1\r\n\r\n[RECTANGLE]\r\nPAGE = 1\r\nX = 1\r\n").saveAnnotations(out, "UTF-8", "UTF-8",
				null);
		String saved = out.toString("UTF-8");
		assertTrue(saved, saved.contains("[RECTANGLE]") && saved.contains("X = 1") && !saved.contains("[REMOVE]"));
	}
}
