package lorvarix.filter.email.eml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.jiAttachmentData;
import ji.document.jiCacheFileCallbackImpl;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileRead;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;

/**
 * Reading an RFC 822 message with a text body and an attachment, as the e-mail filter opens it.
 */
public class jiEMLTest
{
	private static final String ID = "jiEMLTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsHeadersBodyAndAttachment() throws Exception
	{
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
		Files.write(file.toPath(), eml.getBytes(StandardCharsets.US_ASCII));
		jiFileRead ras = new RandomAccessFileReadImpl(new RandomAccessFile(file, "r"));
		try
		{
			jiEML message = new jiEML(ras, null, ID, null, "doc-1");
			assertTrue(message.isValidFile());
			assertEquals("Quarterly figures", message.getHeader("Subject"));
			message.fullyInitialize(new Object(), null);
			jiAttachmentData[] attachments = message.getAttachmentData(false);
			assertEquals(1, attachments.length);
			assertEquals("notes.txt", attachments[0].getDisplayName());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.streamAttachment(attachments[0], out);
			assertEquals(new String(attachment, StandardCharsets.UTF_8), new String(out.toByteArray(), StandardCharsets.UTF_8));
			// the text body, written to the cache as HTML for the viewer
			jiCacheFile.initCacheFile(ID, folder.newFolder("cache").getPath(), null, new jiCacheFileCallbackImpl(ID),
					jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null, null));
			try (InputStream body = message.getMessage().getInputStream())
			{
				String html = new String(body.readAllBytes(), StandardCharsets.UTF_8);
				// plain text, so its markup characters are escaped
				assertTrue(html, html.contains("The figures are attached: &lt;b&gt;up&lt;/b&gt; &amp; rising."));
				assertFalse(html, html.contains("second line"));
			}
		}
		finally
		{
			ras.close();
		}
	}
}
