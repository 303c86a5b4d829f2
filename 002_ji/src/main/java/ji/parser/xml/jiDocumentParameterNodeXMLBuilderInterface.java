package ji.parser.xml;

import ji.util.jiParameterMap;

/**
 * Builds the XML that carries a document's parameters.
 */
public interface jiDocumentParameterNodeXMLBuilderInterface
{
	/**
	 * The XML built from the parameters of the map.
	 */
	String getXML() throws Exception;

	/**
	 * The parameters the XML is built from.
	 */
	jiParameterMap getParameterMap();
}
