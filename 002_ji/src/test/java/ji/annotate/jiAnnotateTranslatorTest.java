package ji.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ji.annotate.api.jiAnnotationItem;
import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.server.annotation.AnnotationParseHelper;
import ji.util.jiUtil;

/**
 * The annotation text format: text parsed into annotations and written back as text, the way the
 * server's annotation builders read and save it, then parsed again.
 */
public class jiAnnotateTranslatorTest
{
	private static final String PARENT_ID = "annotTranslatorTest";

	private static final jiLogger LOGGER = new jiLogger()
	{
		@Override
		public void log(String s)
		{
		}

		@Override
		public void log(String s, Throwable throwable)
		{
		}
	};

	private static jiAnnotationItem parseOne(AnnotationParseHelper helper, String text) throws Exception
	{
		jiAnnotate annotater = new jiAnnotate(PARENT_ID, 0, false, "tester", false);
		jiAnnotations parsed = annotater.parseAnnotationLines(helper, null, jiUtil.convertToLines(text), false, false,
				false, false);
		assertNotNull(helper.getAnnotationParseError() + " in:\n" + text, parsed);
		assertEquals(1, parsed.size());
		return parsed.getAnnotation(parsed.getKeys().nextElement());
	}

	/** Parses the text, writes it back, parses that and checks both agree with the values given. */
	private static void roundTrip(String text, int type, int page, long x, long y, long x2OrWidth, long y2OrHeight,
			String label, String annotationText) throws Exception
	{
		AnnotationParseHelper helper = new AnnotationParseHelper(PARENT_ID, jiDocumentConfig.getDocumentConfig(PARENT_ID),
				"tester", false, LOGGER);
		jiAnnotationItem first = parseOne(helper, text);
		jiAnnotations one = new jiAnnotations(PARENT_ID);
		one.addAnnotationInBulk(first);
		byte[] written = new jiAnnotateTranslator(helper, PARENT_ID).getTranslation(one, helper, false, null, "UTF-8",
				false, false, null, false, null, false);
		String writtenText = new String(written, StandardCharsets.UTF_8);
		jiAnnotationItem again = parseOne(helper, writtenText);
		for (jiAnnotationItem item : new jiAnnotationItem[] { first, again })
		{
			String where = writtenText;
			assertEquals(where, type, item.getType());
			assertEquals(where, page, item.getPageNumber(0));
			assertEquals(where, x, item.getX());
			assertEquals(where, y, item.getY());
			boolean line = type == jiAnnotationItem.LINE;
			assertEquals(where, x2OrWidth, line ? item.getX2() : item.getWidth());
			assertEquals(where, y2OrHeight, line ? item.getY2() : item.getHeight());
			assertEquals(where, label, item.getLabel());
			assertEquals(where, annotationText, item.getText());
		}
	}

	@Test
	public void lineKeepsTypePagePositionAndLabel() throws Exception
	{
		jiDocumentConfig.createNew(PARENT_ID, true);
		roundTrip("[LINE]\r\nPAGE = 3\r\nX1 = 10\r\nY1 = 20\r\nX2 = 110\r\nY2 = 220\r\nLABEL = l1\r\n",
				jiAnnotationItem.LINE, 3, 10, 20, 110, 220, "l1", null);
	}

	/** Parses the text into annotations, keyed by type; each type may occur once. */
	private static java.util.Map<Integer, jiAnnotationItem> parseByType(AnnotationParseHelper helper, String text)
			throws Exception
	{
		jiAnnotate annotater = new jiAnnotate(PARENT_ID, 0, false, "tester", false);
		jiAnnotations parsed = annotater.parseAnnotationLines(helper, null, jiUtil.convertToLines(text), false, false,
				false, false);
		assertNotNull(helper.getAnnotationParseError() + " in:\n" + text, parsed);
		java.util.Map<Integer, jiAnnotationItem> byType = new java.util.HashMap<Integer, jiAnnotationItem>();
		for (ji.awt.jiKeyEnumeration keys = parsed.getKeys(); keys.hasMoreElements();)
		{
			jiAnnotationItem item = parsed.getAnnotation(keys.nextElement());
			assertNull(text, byType.put(item.getType(), item));
		}
		return byType;
	}

	@Test
	public void rectangleTextAndLineKeepTheirOwnIdsTypesAndPlaces() throws Exception
	{
		jiDocumentConfig.createNew(PARENT_ID, true);
		AnnotationParseHelper helper = new AnnotationParseHelper(PARENT_ID, jiDocumentConfig.getDocumentConfig(PARENT_ID),
				"tester", false, LOGGER);
		String text = "[RECTANGLE]\r\nPAGE = 1\r\nX = 5\r\nY = 6\r\nWIDTH = 50\r\nHEIGHT = 60\r\nLABEL = r1\r\n"
				+ "[TEXT]\r\nPAGE = 1\r\nX = 30\r\nY = 40\r\nTEXT = hello\r\nFONTHEIGHT = 12\r\nLABEL = t1\r\n"
				+ "[LINE]\r\nPAGE = 2\r\nX1 = 10\r\nY1 = 20\r\nX2 = 110\r\nY2 = 220\r\nLABEL = l1\r\n";
		java.util.Map<Integer, jiAnnotationItem> first = parseByType(helper, text);
		assertEquals(3, first.size());
		jiAnnotations all = new jiAnnotations(PARENT_ID);
		for (jiAnnotationItem item : first.values())
		{
			all.addAnnotationInBulk(item);
		}
		assertEquals(3, all.size());
		String writtenText = new String(new jiAnnotateTranslator(helper, PARENT_ID).getTranslation(all, helper, false,
				null, "UTF-8", false, false, null, false, null, false), StandardCharsets.UTF_8);
		assertTrue(writtenText, writtenText.contains("[RECTANGLE]") && writtenText.contains("[TEXT]")
				&& writtenText.contains("[LINE]") && writtenText.contains("FONTHEIGHT = 12"));
		for (java.util.Map<Integer, jiAnnotationItem> items : java.util.Arrays.asList(first, parseByType(helper, writtenText)))
		{
			jiAnnotationItem r = items.get(jiAnnotationItem.RECTANGLE);
			jiAnnotationItem t = items.get(jiAnnotationItem.TEXT);
			jiAnnotationItem l = items.get(jiAnnotationItem.LINE);
			assertEquals(writtenText, "5,6,50,60,r1", r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight()
					+ "," + r.getLabel());
			assertEquals(writtenText, "30,40,hello,12,t1", t.getX() + "," + t.getY() + "," + t.getText() + ","
					+ t.getActualFontHeight() + "," + t.getLabel());
			assertEquals(writtenText, "2,10,20,110,220,l1", l.getPageNumber(0) + "," + l.getX() + "," + l.getY() + ","
					+ l.getX2() + "," + l.getY2() + "," + l.getLabel());
		}
	}
}
