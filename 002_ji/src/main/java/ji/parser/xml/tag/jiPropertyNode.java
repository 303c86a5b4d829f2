package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * The property node is a flexible node which can be used in any number of situations
 * where you want to say what property, in the relevant context, that you are looking
 * at.  It provides the functionality where there are potentially numerous properties
 * for something but not known in advance.
 * 
 */
public class jiPropertyNode extends jiTranslatableNode {

  /**
   * Tag name under which property nodes are read and written.
   */
  public static final String TAGNAME = "property";
  
  public jiPropertyNode() {
    super(TAGNAME);
  }
  
}
