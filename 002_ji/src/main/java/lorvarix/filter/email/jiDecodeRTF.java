/*
 * Decodes RTF email by converting the message to HTML and parsing that through the inherited HTML
 * path, so the HTML decoder's layout, editor kits and burning check apply unchanged.
 */
package lorvarix.filter.email;

import javax.swing.text.Document;

import ji.filter.jiFilterContext;
import ji.io.jiModuleException;

public class jiDecodeRTF extends jiDecodeHTML {

  public jiDecodeRTF(jiEmailMessage message, jiFilterContext parent) throws jiModuleException {
    super(message, parent);
  }

  @Override
  public Document parseContent() throws Exception {
    return super.parseContent(jiFilterEmail.convertToHTML(message, parentId, getLogger()));
  }
  @Override
  public String getName() {
    return "RTF-INT";
  }

}
