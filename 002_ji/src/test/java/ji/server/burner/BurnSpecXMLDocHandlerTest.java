package ji.server.burner;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

import ji.logging.jiLogManagerProxy;
import ji.parser.xml.jiParser;

/**
 * Reading a burnspec.
 */
public class BurnSpecXMLDocHandlerTest
{
	private static final String ID = "BurnSpecXMLDocHandlerTest";

	@Test
	public void aBurnspecWithDocumentParametersIsReadToItsEnd() throws Exception
	{
		BurnSpecXMLDocHandler handler = new BurnSpecXMLDocHandler(null, new jiLogManagerProxy(ID), false)
		{
			@Override
			public void startDocument()
			{
			}

			@Override
			public void setDocumentParameters(URL codebase, Map<String, String> map)
			{
			}
		};
		jiParser.parse(handler, new StringReader("<burnspec version=\"1.2\">"
				+ "<documentParameter><parameter><name>pdfPasswords</name><value>secret</value></parameter></documentParameter>"
				+ "<filename url=\"out.pdf\"/></burnspec>"));
		assertEquals("out.pdf", handler.filename);
	}
}
