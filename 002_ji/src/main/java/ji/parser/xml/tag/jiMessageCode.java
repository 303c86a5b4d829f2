/*
 * Declares the integer node for "messageCode", whose "args" attribute, read as a boolean, reports
 * whether arguments are required.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiIntegerNode;

public class jiMessageCode extends jiIntegerNode
{
    private static final long serialVersionUID = 625694266473460436L;
    public static final String TAGNAME = "messageCode";

    public jiMessageCode()
    {
        super(TAGNAME);
    }
    
    public boolean isArgRequired()
    {
        return this.getAttributeBoolean("args");
    }
}
