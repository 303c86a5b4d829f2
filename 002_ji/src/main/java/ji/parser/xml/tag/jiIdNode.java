/*
 * Declares a jiXMLDataNode bound to the "id" tag name through its constructor.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

public class jiIdNode extends jiXMLDataNode
{
    private static final long serialVersionUID = -1324891500137307606L;
    public static final String TAGNAME = "id";
    public jiIdNode()
    {
        super(TAGNAME);
    }
}
