/*
 * Declares a jiValidationNode whose tag name is "excludes".
 */
package ji.parser.xml.tag;

public class jiExcludesNode extends jiValidationNode
{
    public static final String TAGNAME = "excludes";
    public jiExcludesNode() {
        super(TAGNAME);
    }
}
