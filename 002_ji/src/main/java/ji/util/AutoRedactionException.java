package ji.util;

import java.io.IOException;

/**
 * Extends IOException so it can pass through the same throws clauses as other read and write
 * failures.
 */
public class AutoRedactionException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * An exception to be thrown when there is an attempt made to auto-redact an invalid portion of a document.
	 * 
	 */
	public AutoRedactionException(String input) {
		super(input);
	}

	public AutoRedactionException(String message, Throwable cause) {
		super(message, cause);
	}

}
