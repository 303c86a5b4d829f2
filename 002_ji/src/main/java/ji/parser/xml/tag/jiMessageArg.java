/*
 * Declares the Base64 data node for "messageArg"; its constructor marks it multiple, since a
 * message carries one per argument.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiBase64DataNode;

public class jiMessageArg extends jiBase64DataNode
{
    private static final long serialVersionUID = -4158133849442844207L;
    public static final String TAGNAME = "messageArg";
    
    public jiMessageArg()
    {
        super(TAGNAME);
        setMultiple(true);
    }
}
