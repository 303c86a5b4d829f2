package ji.server.burner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ji.annotate.api.jiAnnotations;
import ji.document.jiBurnHelper;
import ji.v1event.jiStatusListener;

/**
 * The burn specification of a redaction request turned into the annotation text lines that the
 * burner parses.
 */
public class jiSimpleXMLAnnotationParserTest
{
	/** Keeps what the parser hands on to the burner. */
	private static class Burner implements jiBurnHelper
	{
		List<String> lines;
		int offset = -99;

		@Override
		public void setAnnotationsSource(String source)
		{
		}

		@Override
		public void addStatusListener(jiStatusListener listener)
		{
		}

		@Override
		public void removeStatusListener(jiStatusListener listener)
		{
		}

		@Override
		public jiAnnotations parseAnnotationLines(String[] lines, int offset, jiStatusListener statusListener)
		{
			this.lines = Arrays.asList(lines);
			this.offset = offset;
			return null;
		}
	}

	private static String spec(String version)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><burnspec version=\"" + version + "\"><annotations>"
				+ "<page number=\"1\" CRC32checksumFile=\"12345\"/>"
				+ "<annotation type=\"RECTANGLE\" page=\"1\" X=\"10\" Y=\"20\" FILLED=\"1\"/>"
				+ "<annotation type=\"TEXT\" page=\"2\" X=\"5\" TEXT=\"other page\"/>"
				+ "<annotation type=\"LINE\" page=\"1\" X=\"30\" TEXT=\"caf\u00e9\"/>"
				+ "</annotations></burnspec>";
	}

	/** The lines of one annotation, from its [TYPE] header up to the blank line. */
	private static List<String> section(List<String> lines, String type)
	{
		int start = lines.indexOf("[" + type + "]");
		return new ArrayList<>(lines.subList(start, start + lines.subList(start, lines.size()).indexOf("") + 1));
	}

	@Test
	public void annotationsOfTheRequestedPageBecomeTextLinesForTheBurner() throws Exception
	{
		Burner burner = new Burner();
		jiSimpleXMLAnnotationParser parser = new jiSimpleXMLAnnotationParser(burner, null);
		parser.parseAnnotations(1, spec("1.3"));

		assertEquals(1, burner.offset);
		assertEquals(Arrays.asList("[RECTANGLE]", "[LINE]"),
				Arrays.asList(burner.lines.get(0), burner.lines.get(6)));
		List<String> rect = section(burner.lines, "RECTANGLE");
		assertEquals(6, rect.size());
		assertTrue(rect.toString(), rect.containsAll(Arrays.asList("page=1", "X=10", "Y=20", "FILLED=1")));
		List<String> line = section(burner.lines, "LINE");
		assertTrue(line.toString(), line.containsAll(Arrays.asList("page=1", "X=30", "TEXT=caf\u00e9")));
		assertEquals(11, burner.lines.size());
		assertEquals(12345L, parser.getCRC32Checksum(1));
	}

	@Test
	public void annotationsOfSpecsBeforeVersion12AreReversed() throws Exception
	{
		Burner burner = new Burner();
		new jiSimpleXMLAnnotationParser(burner, null).parseAnnotations(-1, spec("1.1"));

		List<String> headers = new ArrayList<>();
		for (String l : burner.lines)
			if (l.startsWith("["))
				headers.add(l);
		assertEquals(Arrays.asList("[LINE]", "[TEXT]", "[RECTANGLE]"), headers);
	}
}
