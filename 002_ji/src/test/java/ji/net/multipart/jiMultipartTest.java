package ji.net.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ji.logging.jiLogger;

public class jiMultipartTest
{
	private static final String ID = "jiMultipartTest";
	private static final jiLogger NO_LOG = null;

	/**
	 * Builds a part holding one text/plain attachment under the given file name, its body the
	 * UTF-8 bytes of the text.
	 */
	private static jiMultipart textAttachment(String name, String text) throws Exception
	{
		jiContentHeadersImpl headers = new jiContentHeadersImpl(null);
		headers.addHeader(new jiContentHeaderImpl("Content-Disposition: attachment; filename=\"" + name + "\"", NO_LOG));
		headers.addHeader(new jiContentHeaderImpl("Content-Type: text/plain", NO_LOG));
		jiMultipart part = new jiMultipart(headers, ID);
		jiContentHandlerImpl content = new jiContentHandlerImpl(ID);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		content.addContent(bytes, 0, bytes.length);
		part.setContent(content);
		return part;
	}

	@Test
	public void contentTypeIsTheMediaType() throws Exception
	{
		jiMultipart part = textAttachment("a.txt", "hello");
		assertEquals("text/plain", part.getContentType());
		assertTrue(part.isText());
	}

	@Test
	public void nestedPartsAreDelimitedByDashedBoundaryLines() throws Exception
	{
		jiContentHeadersImpl headers = new jiContentHeadersImpl(null);
		headers.addHeader(new jiContentHeaderImpl("Content-Type: multipart/mixed; boundary=XyZ", NO_LOG));
		jiMultipart mixed = new jiMultipart(headers, ID);
		mixed.addMultipart(textAttachment("a.txt", "first"));
		mixed.addMultipart(textAttachment("b.txt", "second"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mixed.stream(out, "UTF-8");
		// Split on CRLF so that a boundary is counted only when it stands as a whole line.
		List<String> lines = Arrays.asList(new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r\n"));
		// One opening delimiter per child part, then a single closing delimiter with two trailing
		// dashes.
		assertEquals(2, Collections.frequency(lines, "--XyZ"));
		assertEquals(1, Collections.frequency(lines, "--XyZ--"));
		// The closing delimiter must come after the body of the last part, not before it.
		assertTrue(lines.indexOf("--XyZ--") > lines.lastIndexOf("second"));
	}
}
