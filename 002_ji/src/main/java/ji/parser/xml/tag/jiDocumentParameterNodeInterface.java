package ji.parser.xml.tag;

/**
 * Operations a document parameter node offers: XML output, adding name/value pairs and clearing.
 */
public interface jiDocumentParameterNodeInterface
{
    /**
     * Returns the XML representation of this node.
     */
    public abstract String getXML();

    /**
     * Add a name value pair to the list of parameters.
     * @throws Exception
     */
    public abstract void addParameter(String name, String value) throws Exception;

    public abstract void clear();
}
