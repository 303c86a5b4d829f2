package ji.parser.xml.type;

import ji.parser.xml.jiXMLNode;
import ji.secure.jiEncrypt;

import valritor.logging.jiLogManager;

/**
 * This defines a node implementation for the xml node tree system that does
 * a little bit more than just hold tag names.
 * 
 *
 */
public abstract class jiXMLDataNode extends jiXMLNode {

    private static final long serialVersionUID = 6562873344419278652L;
    private static final boolean DEBUG = false;
    private static final String encoding = "UTF-8";
    protected jiEncrypt encrypt;
    
    public jiXMLDataNode(String name) {
        super(name);
    }
    
    /**
     * Turns the encryption for this node on or off.
     * <p>
     * This shall also set the tidy state automatically and 
     * can only be done before any content has been set.  After
     * that you'll need to create a new node.
     * 
     * @param encrypt the new encryption state
     */
    public void setEncrypted(boolean encrypt) {
        // Text that was already stored in one form could not be read back after switching, so the
        // state is fixed once data exists.
        if(textData != null) {
            throw new IllegalStateException("Cannot set encryption state after data has been set.");
        }
        
        if(encrypt) {
            if(this.encrypt == null) {
                this.encrypt = new jiEncrypt();
            }
            // Encrypted text keeps its whitespace, since trimming would change the ciphertext.
            tidy = false;
        } else {
            this.encrypt = null;
            tidy = true;
        }
    }

    public void addAttribute(String name, String value) {
        super.addAttribute(name, value); 
        if("encrypt".equals(name)) {
            // An "encrypt" attribute switches encryption; any value other than "true" (ignoring
            // case) turns it off.
            setEncrypted(new Boolean(value));
        }
    }
    
    /**
     * This operation is specifically overridden to make sure that encryption
     * can occur. 
     */
    public String getText() {
        String text = super.getText();
        
        if(encrypt != null && text != null) {
            try {
                text = new String(
                    encrypt.decrypt(text.getBytes(encoding), true), encoding);
            } catch (Exception e) {
                // On a decryption failure the exception is logged and the still-encrypted text is
                // returned.
                jiLogManager.handleException("",e);
            }
        }
        
        return text;
    }
    
    /**
     * This operation is specifically overridden to make sure that encryption
     * can occur. 
     */
    public void setText(String text) {
        if(encrypt != null && text != null) {
            try {
                text = new String(
                        encrypt.encrypt(text.getBytes(encoding), 0, true), encoding);
            } catch (Exception e) {
                // On an encryption failure the exception is logged and nothing is stored.
                jiLogManager.handleException("",e);
                throw new IllegalStateException("Could not encrypt node text.", e);
            }
        }
        
        super.setText(text);
    }
    
    /**
     * Sometimes with these nodes, we want to specifically capture all 
     * the text, including carriage return etc. because it is relevant
     * to the data.
     * 
     * @param data The data that was passed in
     */
    public void handleText(String data) {
      if(data == null) {
        return;
      }
      
      // Only tidy nodes trim incoming text; encrypted nodes keep it exactly as it arrived.
      if(tidy) {
        textData = data.trim();
      } else {
        textData = data;
      }
    }

}
