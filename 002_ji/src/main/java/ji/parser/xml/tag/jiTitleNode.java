/*
 * Translatable node for title elements; its text can be resolved through an i18n code attribute.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

public class jiTitleNode extends jiTranslatableNode {

  private static final long serialVersionUID = 2203427061825474347L;
  public static final String TAGNAME = "title";

  public jiTitleNode() {
    super(TAGNAME);
  }
  
}
