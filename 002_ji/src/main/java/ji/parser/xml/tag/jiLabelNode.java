/*
 * Declares a jiTranslatableNode whose tag name is "label".
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

public class jiLabelNode extends jiTranslatableNode
{
    public static final String TAGNAME = "label";
    public jiLabelNode()
    {
        super(TAGNAME);
    }
}
