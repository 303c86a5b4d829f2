package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * The value node contains text which defines a property value or a choice to
 * be selected or something.
 * 
 */
public class jiValueNode extends jiTranslatableNode {
  
  /**
   * Generic value or choice text that can be translated.
   */
  private static final long serialVersionUID = -4529099359113998261L;
  public static final String TAGNAME = "value";
  
  public jiValueNode() {
    super(TAGNAME);
  }
  
}
