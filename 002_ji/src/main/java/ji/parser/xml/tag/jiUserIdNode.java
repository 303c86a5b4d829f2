/*
 * Data node bound to the userid tag name, holding its value as node text.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

public class jiUserIdNode extends jiXMLDataNode {
  
  private static final long serialVersionUID = -3543109836370087106L;
  public static final String TAGNAME = "userid";

  public jiUserIdNode() {
    super(TAGNAME);
  }
  
}
