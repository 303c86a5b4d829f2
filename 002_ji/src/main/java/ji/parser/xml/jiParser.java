package ji.parser.xml;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document and reports it to a {@link jiXMLDocHandler}. Document type declarations
 * and external entities are not loaded.
 */
public final class jiParser
{
	/**
	 * Static methods only; not instantiated.
	 */
	private jiParser()
	{
	}

	public static void parse(final jiXMLDocHandler handler, Reader reader) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// Each feature is set only if the parser knows it; an unknown one leaves the parser's
		// default instead of failing.
		trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// External entities and the external DTD are not fetched, so parsing reads nothing beyond
		// the given reader.
		trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		try
		{
			parse(parser, handler, reader);
		}
		catch (SAXException e)
		{
			// A handler's own exception is passed on as it was thrown.
			throw e.getException() != null ? e.getException() : e;
		}
	}

	private static void parse(SAXParser parser, final jiXMLDocHandler handler, Reader reader) throws Exception
	{
		parser.parse(new InputSource(reader), new DefaultHandler()
		{
			// characters may deliver one run of text in several calls; the pieces are gathered
			// here and handed over as one string before the next element event.
			private final StringBuilder text = new StringBuilder();

			private void flushText() throws SAXException
			{
				if (text.length() > 0)
				{
					String s = text.toString();
					// Reset before the handler runs, so the buffer is empty for the next run of
					// text.
					text.setLength(0);
					try
					{
						handler.text(s);
					}
					catch (Exception e)
					{
						throw wrap(e);
					}
				}
			}

			@Override
			public void startDocument() throws SAXException
			{
				try
				{
					handler.startDocument();
				}
				catch (Exception e)
				{
					throw wrap(e);
				}
			}

			@Override
			public void endDocument() throws SAXException
			{
				flushText();
				try
				{
					handler.endDocument();
				}
				catch (Exception e)
				{
					throw wrap(e);
				}
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
			{
				flushText();
				// A LinkedHashMap keeps the attributes in document order; names are taken as
				// written, prefix included, since namespaces are not resolved.
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (int i = 0; i < atts.getLength(); i++)
				{
					map.put(atts.getQName(i), atts.getValue(i));
				}
				try
				{
					handler.startElement(qName, map);
				}
				catch (Exception e)
				{
					throw wrap(e);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException
			{
				flushText();
				try
				{
					handler.endElement(qName);
				}
				catch (Exception e)
				{
					throw wrap(e);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
			{
				text.append(ch, start, length);
			}
		});
	}

	/**
	 * Handler exceptions cross the parser inside a SAXException; the public parse unwraps them
	 * again.
	 */
	private static SAXException wrap(Exception e)
	{
		// A SAXException is passed as it is, so it is not wrapped twice.
		return e instanceof SAXException ? (SAXException) e : new SAXException(e);
	}

	private static void trySetFeature(SAXParserFactory factory, String name, boolean value)
	{
		try
		{
			factory.setFeature(name, value);
		}
		catch (Exception e)
		{
			// The parser in use does not know the feature; its default stands.
		}
	}
}
