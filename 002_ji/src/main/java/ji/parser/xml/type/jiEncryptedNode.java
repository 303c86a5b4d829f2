package ji.parser.xml.type;

import ji.secure.jiEncrypt;

/**
 * This node stores its text data encrypted.  Encryption is switched on
 * when the node is created and cannot be changed afterwards.
 * 
 */
public abstract class jiEncryptedNode extends jiXMLDataNode {
  
  private static final boolean DEBUG = false;
  
  private static final String encoding = "UTF-8";
  
  private jiEncrypt encrypt;
  
  public jiEncryptedNode(String name) {
    super(name);
    // Uses the parent method directly because this class's own setEncrypted is a no-op.
    super.setEncrypted(true);
  }
  
  /**
   * Encryption for this node cannot be turned off again.  Once it is set,
   * its set as far as we're concerned.  If it needs to be switched off,
   * then you'll need to create a new node.
   * 
   * @param encrypted the encryption state for this node (ignored).
   */
  public void setEncrypted(boolean encrypted) {
    // we don't do anything here, encryption was already turned on for this node.
  }
  
}
