/*
 * Declares a jiTranslatableNode whose tag name is "description", set once in the no-argument
 * constructor.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

public class jiDescriptionNode extends jiTranslatableNode
{
    private static final long serialVersionUID = 2546613006543544724L;
    public static final String TAGNAME = "description";

    public jiDescriptionNode()
    {
        super(TAGNAME);
    }
}
