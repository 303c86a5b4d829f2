package lorvarix.filter.email.eml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.render.SimpleFilterContext;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiCacheFileCallbackImpl;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.image.jiDIB;
import ji.image.jiImageHeader;
import ji.io.EntitlementImpl;
import ji.io.jiMemoryPrefs;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileRead;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;

/**
 * Reading an RFC 822 message with a text body and an attachment, as the e-mail filter opens it.
 */
public class jiEMLTest
{
	/**
	 * Key under which the config, environment and cache of these tests are registered.
	 */
	private static final String ID = "jiEMLTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsHeadersBodyAndAttachment() throws Exception
	{
		// The attachment holds a non-ASCII character, so it goes in as base64 and is compared
		// after decoding.
		byte[] attachment = "first line\r\nsecond line, with \u00e9\r\n".getBytes(StandardCharsets.UTF_8);
		String eml = "From: Ann <ann@example.com>\r\n"
				+ "To: Bob <bob@example.com>\r\n"
				+ "Subject: Quarterly figures\r\n"
				+ "MIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"XYZ\"\r\n"
				+ "\r\n"
				+ "--XYZ\r\n"
				+ "Content-Type: text/plain; charset=us-ascii\r\n"
				+ "\r\n"
				+ "The figures are attached: <b>up</b> & rising.\r\n"
				+ "--XYZ\r\n"
				+ "Content-Type: text/plain; name=\"notes.txt\"\r\n"
				+ "Content-Disposition: attachment; filename=\"notes.txt\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n"
				+ "\r\n"
				+ Base64.getMimeEncoder().encodeToString(attachment) + "\r\n"
				+ "--XYZ--\r\n";
		File file = folder.newFile("mail.eml");
		// The message itself stays pure ASCII because the attachment is base64.
		Files.write(file.toPath(), eml.getBytes(StandardCharsets.US_ASCII));
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(file, "r"));
		try
		{
			jiEML message = new jiEML(ras, null, ID, null, "doc-1");
			// Headers are read before fullyInitialize; attachments are read only after it.
			assertTrue(message.isValidFile());
			assertEquals("Quarterly figures", message.getHeader("Subject"));
			message.fullyInitialize(new Object(), null);
			jiAttachmentData[] attachments = message.getAttachmentData(false);
			// Only the part with an attachment disposition is listed, not the text body.
			assertEquals(1, attachments.length);
			assertEquals("notes.txt", attachments[0].getDisplayName());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The streamed bytes must be the decoded attachment, not its base64 text.
			message.streamAttachment(attachments[0], out);
			assertEquals(new String(attachment, StandardCharsets.UTF_8), new String(out.toByteArray(), StandardCharsets.UTF_8));
			// the text body, written to the cache as HTML for the viewer
			jiCacheFile.initCacheFile(ID, folder.newFolder("cache").getPath(), null, new jiCacheFileCallbackImpl(ID),
					jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null));
			// The cache is set up first because getMessage writes the body there.
			try (InputStream body = message.getMessage().getInputStream())
			{
				String html = new String(body.readAllBytes(), StandardCharsets.UTF_8);
				// plain text, so its markup characters are escaped
				assertTrue(html, html.contains("The figures are attached: &lt;b&gt;up&lt;/b&gt; &amp; rising."));
				// The attachment's text must not appear in the body.
				assertFalse(html, html.contains("second line"));
			}
		}
		finally
		{
			// The file is closed even when an assertion fails.
			ras.close();
		}
	}

	@Test
	public void partsAfterAPartWithoutContentTypeAreRead() throws Exception
	{
		// The first part has no Content-Type; the part after it must still be found.
		String eml = "From: ann@example.com\r\nSubject: Parts\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"XYZ\"\r\n\r\n"
				+ "--XYZ\r\n"
				+ "Content-Description: no type\r\n\r\n"
				+ "loose text\r\n"
				+ "--XYZ\r\n"
				+ "Content-Type: text/plain; name=\"notes.txt\"\r\n"
				+ "Content-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
				+ "notes\r\n"
				+ "--XYZ--\r\n";
		File file = folder.newFile("parts.eml");
		Files.write(file.toPath(), eml.getBytes(StandardCharsets.US_ASCII));
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(file, "r"));
		try
		{
			jiEML message = new jiEML(ras, null, ID, null, "doc-1");
			message.fullyInitialize(new Object(), null);
			jiAttachmentData[] attachments = message.getAttachmentData(false);
			// The part without a type is not listed as an attachment.
			assertEquals(1, attachments.length);
			assertEquals("notes.txt", attachments[0].getDisplayName());
		}
		finally
		{
			ras.close();
		}
	}

	/** The text of the message body as the viewer gets it. */
	private static String body(jiEML message) throws Exception
	{
		// Each call asks for the body afresh, so it sees what the cache holds at that moment.
		try (InputStream in = message.getMessage().getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void bodyIsWrittenAgainAfterClose() throws Exception
	{
		File file = folder.newFile("again.eml");
		// A single-part plain text message, so the whole body is the message text.
		Files.write(file.toPath(), ("From: ann@example.com\r\nSubject: Again\r\n"
				+ "Content-Type: text/plain; charset=us-ascii\r\n\r\nStill here.\r\n").getBytes(StandardCharsets.US_ASCII));
		jiCacheFile.initCacheFile(ID, folder.newFolder("cache").getPath(), null, new jiCacheFileCallbackImpl(ID),
				jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null));
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(file, "r"));
		try
		{
			jiEML message = new jiEML(ras, null, ID, null, "doc-1");
			message.fullyInitialize(new Object(), null);
			assertTrue(body(message).contains("Still here."));
			// close deletes the cached body file
			message.close();
			// After close the body must be written again, not looked up in the deleted file.
			assertTrue(body(message).contains("Still here."));
		}
		finally
		{
			ras.close();
		}
	}

	@Test
	public void bodyThatFailedToWriteIsNotReturnedLater() throws Exception
	{
		File file = folder.newFile("uuencoded.eml");
		// x-uuencode is not supported, so writing the body fails.
		Files.write(file.toPath(), ("From: ann@example.com\r\nSubject: Old\r\nContent-Type: text/plain\r\n"
				+ "Content-Transfer-Encoding: x-uuencode\r\n\r\nbegin 644 a.txt\r\nend\r\n").getBytes(StandardCharsets.US_ASCII));
		jiCacheFile.initCacheFile(ID, folder.newFolder("cache").getPath(), null, new jiCacheFileCallbackImpl(ID),
				jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null));
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(file, "r"));
		try
		{
			jiEML message = new jiEML(ras, null, ID, null, "doc-1");
			message.fullyInitialize(new Object(), null);
			// each call fails alike, none hands out the file of the failed one
			for (int call = 1; call <= 2; call++)
			{
				try
				{
					message.getMessage();
					fail("call " + call);
				}
				catch (Exception e)
				{
					// Both calls must fail with the same message rather than the second returning
					// a half-written file.
					assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported message encoding"));
				}
			}
		}
		finally
		{
			ras.close();
		}
	}

	/** The rows of a page, as 24 bit colour. */
	private static int[] pixels(jiDIB dib) throws Exception
	{
		// Pages are compared as one flat array of all rows.
		int[] all = new int[dib.getWidth() * dib.getHeight()];
		int[] row = new int[dib.getWidth()];
		for (int y = 0; y < dib.getHeight(); y++)
		{
			dib.blockSeekIntLine(y);
			dib.blockReadLine(row, dib.getWidth());
			// Row y starts at index y times the width.
			System.arraycopy(row, 0, all, y * row.length, row.length);
		}
		return all;
	}

	@Test
	public void pagesOfALongMailFollowEachOther() throws Exception
	{
		StringBuilder eml = new StringBuilder("From: ann@example.com\r\nSubject: Minutes\r\n"
				+ "Content-Type: text/plain; charset=us-ascii\r\n\r\n");
		// 150 lines, which the assertion below expects to span three pages.
		for (int i = 1; i <= 150; i++)
		{
			eml.append("Line ").append(i).append(" of the minutes\r\n");
		}
		File file = folder.newFile("long.eml");
		Files.write(file.toPath(), eml.toString().getBytes(StandardCharsets.US_ASCII));
		// The same licence goes to the environment and to the filter context.
		EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(ID);
		jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null).setLicense(licence);
		jiCacheFile.initCacheFile(ID, folder.newFolder("cache").getPath(), null, new jiCacheFileCallbackImpl(ID),
				jiViewerEnvironment.getEnvironment(ID));
		// the paged renderer, the configuration's default
		jiDocumentConfig config = jiDocumentConfig.createNew(ID, true);
		config.setInt(jiDocumentConfig.EMAIL_RENDERER, jiDocumentConfig.EMAIL_RENDERER_RENRIRIX_HTML);
		SimpleFilterContext context = new SimpleFilterContext(false, new FileLocalDocumentSource(file), config, null,
				null, null, null, ID, "doc", null, null, licence, null, false, null, null, null,
				jiMemoryPrefs.FACTORY.createPrefs());
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(file, "r"));
		try
		{
			// Index 0 stays unused so that pages[n] holds page n.
			int[][] pages = new int[4][];
			for (int page = 1; page <= 3; page++)
			{
				// The filter is detected anew for each page; the page argument selects the page to
				// fill.
				jiImageHeader header = jiFilterFactory.detectFilter(null, ras, "long.eml", context.getLocalDocumentSource(),
						null, context, null, null, ID, false, 0, 0, page, true, 0, null, false, false, false, null, false,
						false, false, null, null, null, null, null);
				// Every page reports the same total.
				assertEquals(3, header.getNumPages());
				jiDIB dib = new jiDIB(ID, "page");
				header.fileFilter.fillDib(dib, new jiFilterHeader(ras, header, context, null, false, 0, 0, ID, 0, null,
						false, false, false));
				pages[page] = pixels(dib);
				// Each filter is closed before the next page is opened on the same file.
				header.fileFilter.close(header, context);
			}
			// each page draws its own lines, not page 1's again
			assertFalse(Arrays.equals(pages[1], pages[2]));
			assertFalse(Arrays.equals(pages[2], pages[3]));
		}
		finally
		{
			ras.close();
		}
	}
}
