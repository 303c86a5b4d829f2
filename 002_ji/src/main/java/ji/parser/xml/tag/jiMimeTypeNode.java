package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * Data node for the "mimetype" tag.
 */
public class jiMimeTypeNode extends jiXMLDataNode
{
    private static final long serialVersionUID = 2318556329457411255L;
    public static final String TAGNAME = "mimetype";

    public jiMimeTypeNode()
    {
        super(TAGNAME);
    }
}
