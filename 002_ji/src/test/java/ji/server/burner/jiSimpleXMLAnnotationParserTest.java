package ji.server.burner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.annotate.api.jiAnnotations;
import ji.document.jiBurnHelper;
import ji.document.datasource.FileLocalDocumentSource;
import ji.io.EntitlementImpl;
import ji.io.jiMemoryPrefs;
import ji.io.jiPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.streamer.splitter.StandaloneToolkitDefaults;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.toolkit.jiToolkitImpl;
import ji.util.jiViewerEnvironment;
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
		/**
		 * A sentinel that no page number takes, so the test can tell whether the parser passed an
		 * offset at all.
		 */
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
			// Kept as a list so the assertions can use indexOf and subList.
			this.lines = Arrays.asList(lines);
			this.offset = offset;
			// The tests look only at the lines and offset handed over, never at a returned result.
			return null;
		}
	}

	private static String spec(String version)
	{
		// Two annotations are on page 1 and one on page 2; the LINE text holds a non-ASCII
		// character to show that it survives parsing.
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
		// The section runs from the header to the first blank line, inclusive. When no blank line
		// follows, indexOf gives -1, so the end equals start and the list is empty.
		return new ArrayList<>(lines.subList(start, start + lines.subList(start, lines.size()).indexOf("") + 1));
	}

	@Test
	public void annotationsOfTheRequestedPageBecomeTextLinesForTheBurner() throws Exception
	{
		Burner burner = new Burner();
		jiSimpleXMLAnnotationParser parser = new jiSimpleXMLAnnotationParser(burner, null);
		// Only page 1 is asked for, so the TEXT annotation on page 2 must be left out.
		parser.parseAnnotations(1, spec("1.3"));

		assertEquals(1, burner.offset);
		// LINE sits at index 6 because the RECTANGLE section takes six lines: the header, four
		// attributes and the blank line.
		assertEquals(Arrays.asList("[RECTANGLE]", "[LINE]"),
				Arrays.asList(burner.lines.get(0), burner.lines.get(6)));
		List<String> rect = section(burner.lines, "RECTANGLE");
		assertEquals(6, rect.size());
		// containsAll, because the test does not fix the order of attribute lines within a
		// section.
		assertTrue(rect.toString(), rect.containsAll(Arrays.asList("page=1", "X=10", "Y=20", "FILLED=1")));
		List<String> line = section(burner.lines, "LINE");
		assertTrue(line.toString(), line.containsAll(Arrays.asList("page=1", "X=30", "TEXT=caf\u00e9")));
		// 6 lines for RECTANGLE plus 5 for LINE (header, three attributes, blank) gives 11, with
		// nothing from page 2.
		assertEquals(11, burner.lines.size());
		assertEquals(12345L, parser.getCRC32Checksum(1));
	}

	@Test
	public void checksumsComeFromTheLastParsedSpec() throws Exception
	{
		jiSimpleXMLAnnotationParser parser = new jiSimpleXMLAnnotationParser(new Burner(), null);
		parser.parseAnnotations(1, spec("1.3"));
		// A second parse with another checksum must replace the first value, not keep it.
		parser.parseAnnotations(1, spec("1.3").replace("12345", "678"));
		assertEquals(678L, parser.getCRC32Checksum(1));
	}

	@Test
	public void annotationsOfSpecsBeforeVersion12AreReversed() throws Exception
	{
		Burner burner = new Burner();
		// Page -1 lets the page 2 TEXT through as well, and version 1.1 is below 1.2, so the order
		// is reversed.
		new jiSimpleXMLAnnotationParser(burner, null).parseAnnotations(-1, spec("1.1"));

		List<String> headers = new ArrayList<>();
		for (String l : burner.lines)
			if (l.startsWith("["))
				headers.add(l);
		assertEquals(Arrays.asList("[LINE]", "[TEXT]", "[RECTANGLE]"), headers);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static BufferedImage page(int width, int height, Color left, Color right)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(right);
		// width - width / 2 gives the right half the odd pixel, e.g. width 5 fills 2 left and 3
		// right.
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return image;
	}

	/**
	 * Burns the annotation lines into a two-page colour TIFF through the redaction worker's burn,
	 * on a toolkit made as the pool makes it; null when the burn fails, with its error.
	 */
	private List<BufferedImage> redact(String id, String annotations, String[] parseError) throws Exception
	{
		File tif = folder.newFile(id + ".tif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tif))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			// The two pages differ in size and colours, so a burn meant for page 1 can be seen not
			// to touch page 2.
			writer.writeToSequence(new IIOImage(page(40, 30, Color.red, Color.blue), null, null), null);
			writer.writeToSequence(new IIOImage(page(20, 10, Color.green, Color.yellow), null, null), null);
			writer.endWriteSequence();
		}
		EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(id);
		jiPrefs prefs = jiMemoryPrefs.FACTORY.createPrefs();
		jiViewerEnvironment.initEnvironment(id, false, false, true, false, jiTemporaryFileCreatorImpl.getNullConfig(),
				prefs, null).setLicense(licence);
		jiToolkitImpl doc = new jiToolkitImpl(id, new StandaloneToolkitDefaults(id, new HashMap<>(), id, -1L, 120,
				true, jiTemporaryFileCreatorImpl.getNullConfig()), licence, true);
		jiSplittableDocumentPoolItem.updateConfig(doc.getDocumentConfig(), null, new HashMap<>(), prefs, 200, true);
		doc.openLocal(new FileLocalDocumentSource(tif, "image/tiff", false), null, tif.getName(), false, null);
		Properties props = new Properties();
		// A colour TIFF is asked for so the page colours can be compared pixel by pixel.
		props.setProperty("tiffSaveColor", "true");
		File out = new File(folder.getRoot(), id + "-out.tif");
		try
		{
			// A false result fails the test, while a jiBurnFailedException gives null with its
			// message in parseError[0].
			assertTrue(RedactionWorker.burn(doc, annotations, out.getPath(), props, id));
		}
		catch (jiBurnFailedException e)
		{
			parseError[0] = e.getMessage();
			return null;
		}
		finally
		{
			// The document is closed whether the burn succeeds or fails.
			doc.closeAlways();
		}
		List<BufferedImage> pages = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(out))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(in);
			// getNumImages(true) reads through the whole stream to count the pages.
			for (int i = 0; i < reader.getNumImages(true); i++)
				pages.add(reader.read(i));
		}
		return pages;
	}

	@Test
	public void redactBoxIsBurntIntoItsPageOnly() throws Exception
	{
		String[] error = new String[1];
		// The fields are given as "KEY = value" lines, with spaces around the equals sign.
		List<BufferedImage> pages = redact("burnRedact", "[REDACT]\nPAGE = 1\nX = 10\nY = 5\nWIDTH = 8\nHEIGHT = 6\n", error);
		assertEquals(2, pages.size());
		BufferedImage first = pages.get(0);
		// With X=10 and WIDTH=8 the box is expected at x 10 to 18; with Y=5 and HEIGHT=6 at y 5 to
		// 11. Elsewhere x below 20 stays red and the rest blue.
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
			{
				// the box's border of one pixel takes its right and bottom edge one pixel further
				int expected = x >= 10 && x <= 18 && y >= 5 && y <= 11 ? 0 : x < 20 ? 0xFF0000 : 0x0000FF;
				// Alpha is masked off, and hex strings keep failure messages readable.
				assertEquals(x + "," + y, Integer.toHexString(expected), Integer.toHexString(first.getRGB(x, y) & 0xFFFFFF));
			}
		BufferedImage second = pages.get(1);
		// The bottom-left and top-right corners of page 2 keep their colours.
		assertEquals(0x00FF00, second.getRGB(0, 9) & 0xFFFFFF);
		assertEquals(0xFFFF00, second.getRGB(19, 0) & 0xFFFFFF);

		// an annotation without a page gets the parser's own error
		assertNull(redact("burnNoPage", "[REDACT]\nX = 0\nY = 0\nWIDTH = 3\nHEIGHT = 3\n", error));
		// The failing burn must leave its message.
		assertNotNull(error[0]);
	}
}
