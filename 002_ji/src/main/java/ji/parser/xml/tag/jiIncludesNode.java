/*
 * Declares a jiValidationNode whose tag name is "includes".
 */
package ji.parser.xml.tag;

public class jiIncludesNode extends jiValidationNode
{
    public static final String TAGNAME = "includes";
    public jiIncludesNode() {
        super(TAGNAME);
    }
}
