package ji.parser.xml.type;

import ji.util.jiBase64;

/**
 * This represents a specific node type that is specifically used for
 * storing base64 encoded data.  All data passed in will be automatically
 * encoded by this node on the way in and decoded on the way out.
 * <p>
 * The <code>getText</code> and <code>setText</code> keep the same semantics
 * as the parent node and do the encoding/decoding but for an alternative 
 * way to get the base64 data, getBase64EncodedData() is supplied.
 *
 */
public abstract class jiBase64DataNode extends jiXMLDataNode {

  private static final long serialVersionUID = -6784988269239823885L;
  private static final boolean DEBUG = false;
  public static final String ENCODING = "encoding";
  public static final String ENCODING_TYPE = "base64";
  
  public jiBase64DataNode(String name) {
    super(name);
    // Every instance advertises encoding="base64" from construction.
    addAttribute(ENCODING, ENCODING_TYPE);
  }
  
  /**
   * This will encode the passed in text data to a base64 encoded string.
   * 
   * @param text the string to encode in base64.
   */
  public void setText(String text) {
    if (text != null) {
      // Uses the platform default charset, so round trips only match when getText decodes on the
      // same charset.
      text = jiBase64.encodeBytes(text.getBytes());
    }
    
    super.setText(text);
  }
  
  /**
   * This method returns the base64 encoded string for this data.
   * 
   * @return the base64 encoded string.
   */
  public String getBase64EncodedData() {
    // Returns the stored text without decoding it.
    return super.getText();
  }
  
  /**
   * This will retrieve the decoded data, representing the original
   * string that was set.
   * 
   * @return the decoded data string.
   */
  public String getText() {
    String text = super.getText();
    
    if (text != null) {
      byte[] bytes = text.getBytes();
      // Decodes the whole stored string; the final 0 is passed as the option flags for decode.
      bytes = jiBase64.decode(bytes, 0, bytes.length, 0);
      text = new String(bytes);
    }
    
    return text;
  }
  
  /**
   * Convenience decoding but this call will return an empty string if the 
   * value is null.
   */
  public String getTextString() {
    // Same decoding as getText, but never returns null.
    String text = getText();
    if(text == null) {
      text = "";
    }
    return text;
  } // end getTextString

} // end jiBase64DataNode
