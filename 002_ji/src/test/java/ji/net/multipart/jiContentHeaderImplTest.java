package ji.net.multipart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ji.logging.jiLogger;

public class jiContentHeaderImplTest
{
	@Test
	public void valueWithoutSpaceAfterTheColonIsKeptWhole()
	{
		assertEquals("text/plain", new jiContentHeaderImpl("Content-Type:text/plain", (jiLogger) null).getValue());
		assertEquals("7", new jiContentHeaderImpl("X-Trans-Code:7", (jiLogger) null).getValue());
	}

	@Test
	public void decodedWordsKeepTheTextAroundThem()
	{
		// an encoded word, a space, then plain text
		assertEquals("Hi there", new jiContentHeaderImpl("Subject: =?UTF-8?B?SGk=?= there", (jiLogger) null).getValue());
		// an upload file name with a character outside ASCII
		jiContentHeaderImpl disposition =
				new jiContentHeaderImpl("Content-Disposition: form-data; name=\"f\"; filename=\"caf\u00e9.txt\"", (jiLogger) null);
		assertEquals("caf\u00e9.txt", disposition.getAttribute("filename"));
	}
}
