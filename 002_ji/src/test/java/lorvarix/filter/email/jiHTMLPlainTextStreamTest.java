package lorvarix.filter.email;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ji.document.jiDocumentConfig;

/**
 * Plain e-mail text escaped into HTML, as both renderers get it.
 */
public class jiHTMLPlainTextStreamTest
{
	/** The text written through the stream of the given renderer, read back as UTF-8. */
	private static String escape(String text, int renderer) throws Exception
	{
		// A separate ID per renderer, so each config keeps its own renderer setting.
		String id = "jiHTMLPlainTextStreamTest" + renderer;
		jiDocumentConfig.createNew(id, true).setInt(jiDocumentConfig.EMAIL_RENDERER, renderer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		jiHTMLPlainTextStream stream = new jiHTMLPlainTextStream(out, "UTF-8", id);
		stream.write(text.getBytes(StandardCharsets.UTF_8));
		// Close must flush any bytes still held back, such as part of a character.
		stream.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void characterAcrossTheBufferEndIsKept() throws Exception
	{
		// the 320 byte buffer fills in the middle of the three bytes of the euro sign
		String text = "a".repeat(319) + "\u20ac";
		// 319 ASCII bytes plus the first byte of the euro sign make 320, so two bytes spill into
		// the next fill.
		assertEquals(text, escape(text, jiDocumentConfig.EMAIL_RENDERER_RENRIRIX_HTML));
		// This renderer adds line breaks, which are removed before comparing.
		assertEquals(text, escape(text, jiDocumentConfig.EMAIL_RENDERER_JAVA_HTML_EDITORKIT).replace("\n", ""));
	}
}
