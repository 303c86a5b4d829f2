package ji.parser.xml;

import java.util.Map;

/**
 * Receives the events of {@link jiParser}: the document's start and end, each element's start
 * (with its attributes in document order) and end, and the text between tags.
 */
public interface jiXMLDocHandler
{
	void startDocument() throws Exception;

	void endDocument() throws Exception;

	/**
	 * Names map to values; document order holds only as far as the map's own iteration keeps it.
	 */
	void startElement(String name, Map<String, String> attributes) throws Exception;

	void endElement(String name) throws Exception;

	/** A run of text between two tags (entities already resolved). */
	void text(String text) throws Exception;
}
