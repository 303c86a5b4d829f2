package ji.parser.xml;

/**
 * Decides which nodes a reader keeps.
 */
public interface NodeFilter
{
	/** Whether the node is kept. */
	boolean accept(jiXMLNode node);
}
