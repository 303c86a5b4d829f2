/*
 * Burn-manager exception built on jiException from either a plain message or a jiMessage, with an
 * optional cause.
 */
package ji.server.burner;

import ji.util.jiException;
import ji.util.jiMessage;

public class jiBurnManagerException extends jiException {
	private static final long serialVersionUID = 788810646889574394L;

	public jiBurnManagerException(String message, Throwable cause) {
		super(message, cause);
	}


	public jiBurnManagerException(String message) {
		// Passes a null cause explicitly.
		super(message, null);
	}


	public jiBurnManagerException(jiMessage message, Throwable cause) {
		super(message, cause);
	}


	public jiBurnManagerException(jiMessage message) {
		this(message, null);
	}
}
