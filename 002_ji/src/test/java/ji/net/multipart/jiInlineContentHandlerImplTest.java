package ji.net.multipart;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class jiInlineContentHandlerImplTest
{
	private static class Lines implements MultipartInlineContentHandler
	{
		final List<String> lines = new ArrayList<String>();

		public boolean setInlineContentHeaders(MultipartHeaders inlineHeaders)
		{
			return true;
		}

		public void handleInlineContent(String content)
		{
			lines.add(content);
		}

		public void endInlineContent()
		{
		}

		public boolean isInlineContentAccepted()
		{
			return true;
		}

		public boolean isRequestCancelled()
		{
			return false;
		}
	}

	@Test
	public void everyLineReachesTheHandler() throws Exception
	{
		Lines lines = new Lines();
		jiInlineContentHandlerImpl handler = new jiInlineContentHandlerImpl(lines);
		byte[] text = "pageCount\r\n5\r\nStatus:100:Done\r\n".getBytes(StandardCharsets.UTF_8);
		handler.addContent(text, 0, text.length);
		handler.endContent();
		assertEquals(Arrays.asList("pageCount", "5", "Status:100:Done"), lines.lines);
	}

	@Test
	public void aCharacterSplitBetweenChunksIsDecodedWhole() throws Exception
	{
		Lines lines = new Lines();
		jiInlineContentHandlerImpl handler = new jiInlineContentHandlerImpl(lines);
		byte[] text = "caf\u00e9 cr\u00e8me\n".getBytes(StandardCharsets.UTF_8);
		// the first chunk ends in the middle of the two bytes of e-acute
		handler.addContent(text, 0, 4);
		handler.addContent(text, 4, text.length - 4);
		handler.endContent();
		assertEquals(Arrays.asList("caf\u00e9 cr\u00e8me"), lines.lines);
	}
}
