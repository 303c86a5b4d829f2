/*
 * Declares the data node bound to the "default" tag name, passed to jiXMLDataNode's constructor.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

public class jiDefaultNode extends jiXMLDataNode
{
    public static final String TAGNAME = "default";

    private static final long serialVersionUID = -8546057055761468060L;
    public jiDefaultNode() {
        super(TAGNAME);
    }
}
