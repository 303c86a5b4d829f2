package ji.parser.xml.type;

/**
 * Defines a node which holds a true or false boolean value.
 * 
 */
public abstract class jiBooleanNode extends jiXMLDataNode {

	private static final boolean DEBUG = false;

	public jiBooleanNode(String name) {
		super(name);
	}
	
	/**
	 * Sets the boolean value for this node.
	 * 
	 * @param value the boolean value.
	 */
	public void setValue(boolean value) {
		if(value) {
			super.setText("true");
		} else {
			super.setText("false");
		}
	}
	
	/**
	 * Gets the value of this node and returns the boolean value.
	 * 
	 * @return the boolean value of this node.
	 */
	public boolean isTrue() {
		// Anything other than exactly "true", including null or "TRUE", reads as false.
		return "true".equals(super.getText());
	}
	
}
