package ji.util;

/**
 * Carries a checked exception (or any throwable) across code that may only throw unchecked ones;
 * the original is the cause.
 */
public class jiExceptionWrapper extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public jiExceptionWrapper(Throwable cause) {
		// The message is the cause's toString, so logs show the wrapped type and text. A null
		// cause gives a null message.
		super(cause == null ? null : cause.toString(), cause);
	}

	/** The wrapped throwable. */
	public Throwable getWrapped() {
		return getCause();
	}
}
