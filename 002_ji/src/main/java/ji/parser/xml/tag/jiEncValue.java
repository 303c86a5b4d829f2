package ji.parser.xml.tag;

import ji.parser.xml.type.jiEncryptedNode;

/**
 * jiEncValue holds the encrypted value of a parameter.
 * 
 * @see jiEncryptedNode
 */
public class jiEncValue extends jiEncryptedNode {
    public final static String TAGNAME = "value";
    public jiEncValue()
    {
        super(TAGNAME);
    }
}
