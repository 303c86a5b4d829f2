package com.ibm.dv.server.docbuilder.exception;

/**
 * Provides all exceptions thrown within DocBuilder framework.  
 */
public class DocBuilderException extends Exception {

	private static final long serialVersionUID = -6261099142384140047L;
	private final int messageInt;
	private final Throwable cause;

	/**
	 * Constructs an exception with the specified cause
	 * 
	 * @param msg Message
	 * @param cause Root cause
	 */
	public DocBuilderException(String msg, Throwable cause) {
		super(msg);
		// No error code accompanies a wrapped cause, so -1 marks its absence.
		messageInt = -1;
		this.cause = cause;
	}
	
	/**
	 * Constructs an exception with an integer error code and message
	 * 
	 * @param messageInt Exception error code
	 * @param message Exception message 
	 */
	public DocBuilderException(int messageInt, String message) {
		super(message);
		this.messageInt = messageInt;
		// An error-code exception never carries a root cause, so getCause returns null here.
		cause = null;
	}

	/**
	 * Returns an integer error code
	 * @return The error code, or -1 if none was given
	 */
	public int getMessageInt() {
		return messageInt;
	}

	/**
	 * Returns the initial root cause of the exception 
	 * @return Root cause
	 */
	@Override
	public Throwable getCause() {
		return cause;
	}	 
}
