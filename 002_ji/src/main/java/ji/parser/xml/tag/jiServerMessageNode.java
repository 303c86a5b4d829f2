package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * Provides a node to include in a standard data response from the server
 * with a message.
 * 
 */
public class jiServerMessageNode extends jiXMLDataNode {

  /**
   * Data node for a message attached to a server data response.
   */
  private static final long serialVersionUID = 3548614064551005331L;
  public static final String TAGNAME = "servermessage";
  
  public jiServerMessageNode() {
    super(TAGNAME);
  }

}
