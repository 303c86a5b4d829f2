/*
 * Unchecked exception for an invalid font. Its four constructors pass the message and cause
 * straight to RuntimeException.
 */
package com.renririx.font.api;

public class InvalidFontException extends RuntimeException {

	private final static long serialVersionUID = 1;

	public InvalidFontException(String message) {
		super (message);
	}

	public InvalidFontException() {
		super();
	}

	public InvalidFontException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidFontException(Throwable cause) {
        super(cause);
    }

}
