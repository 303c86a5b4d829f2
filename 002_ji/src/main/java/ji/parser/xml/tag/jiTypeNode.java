/*
 * Data node bound to the type tag name, holding its value as node text.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

public class jiTypeNode extends jiXMLDataNode {
  
  private static final long serialVersionUID = -3727719435178268994L;
  public static final String TAGNAME = "type";

  public jiTypeNode() {
    super(TAGNAME);
  }
  
}
