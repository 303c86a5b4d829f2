package valritor.util;

import netscape.javascript.JSException;

/**
 * PropagatableJSException is a JavaScript exception that is intended
 * to be propagated back to the JavaScript layer.
 */
public class PropagatableJSException extends JSException {
	/**
	 * Sole constructor.
	 * @param aMessage The message to include in the exception.
	 */
	public PropagatableJSException(String aMessage) {
		// The message is passed through unchanged to JSException.
		super(aMessage);
	}
}
