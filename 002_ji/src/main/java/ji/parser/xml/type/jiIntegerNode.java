package ji.parser.xml.type;

import ji.parser.xml.jiXMLPath;

/**
 * Defines a node which holds an integer value.
 * 
 */
public abstract class jiIntegerNode extends jiXMLDataNode {

	private static final boolean DEBUG = false;

	public jiIntegerNode(String name) {
		super(name);
	}
	
	/**
	 * Sets the integer value for this node.
	 * 
	 * @param value the integer value.
	 */
	public void setValue(int value) {
		super.setText(Integer.toString(value));
	}
	
	/**
	 * Gets the value of this node and returns the integer value.
	 * 
	 * @return the integer value of this node, or -1 if not set.
	 */
	public int getValue() {
		String val = super.getText();
		
		if(val == null) {
			return -1;
		}
		
		// Text that is not an integer throws NumberFormatException instead of returning -1.
		return Integer.parseInt(val);
	}

	/**
	 * Returns a true or false value as to whether this node has a 
	 * value assigned or not.
	 * 
	 * @return true if the node has a value.
	 */
	public boolean isSet() {
		// Only checks for null text; it does not check that the text parses.
		return super.getText() != null;
	}
	
	/**
	 * Text setting method which makes sure that the conversion
	 * is done for us.
	 */
	public void setText(String relativePath, int data) throws Exception {
		super.setText(relativePath, Integer.toString(data));
	}
	/**
	 * Text setting method which makes sure that the conversion
	 * is done for us.
	 */
	public void setText(jiXMLPath relativePath, int data) throws Exception {
		super.setText(relativePath, Integer.toString(data));
	}
	/**
	 * Text setting method which makes sure that the conversion
	 * is done for us.
	 */
	public void setText(int data) {
		super.setText(Integer.toString(data));
	}
	
}
