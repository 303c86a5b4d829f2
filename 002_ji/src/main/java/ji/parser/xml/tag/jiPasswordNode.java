/*
 * Tag node for userPassword elements whose text is stored encrypted through the inherited
 * encrypted-node behaviour.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiEncryptedNode;

public class jiPasswordNode extends jiEncryptedNode {

  private static final long serialVersionUID = 4620936511846462643L;
  private static final boolean DEBUG = false;
  public static final String TAGNAME = "userPassword";

  public jiPasswordNode() {
    super(TAGNAME);
  }
  
}
