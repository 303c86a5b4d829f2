package ji.util;

/**
 * An unchecked exception thrown where an interface does not allow a checked one (for example a
 * data buffer whose backing file fails); the checked exception is the cause.
 */
public class jiUncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public jiUncheckedException(Throwable cause) {
		// A null cause gives a null message; otherwise the cause's message is reused.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public jiUncheckedException(String message, Throwable cause) {
		super(message, cause);
	}
}
