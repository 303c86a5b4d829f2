package ji.parser.xml;

/**
 * A node of an XML tree: its tag and attributes.
 */
public interface XMLNode
{
	String getTagName();

	/**
	 * Whether the node has the named attribute, whatever its value.
	 */
	boolean isAttributePresent(String name);

	String getAttribute(String name);
}
