package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * Data node for the "name" tag.
 */
public class jiNameNode extends jiXMLDataNode
{
    private static final long serialVersionUID = -7783512214790967548L;
    public static final String TAGNAME = "name";

    public jiNameNode()
    {
        super(TAGNAME);
    }
}
