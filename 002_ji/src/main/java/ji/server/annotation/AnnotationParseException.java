package ji.server.annotation;

/**
 * Exception thrown when parsing an annotation fails
 *
 */
public class AnnotationParseException extends Exception {
	/**
	 * Message-only constructor; no cause is chained.
	 */
	public AnnotationParseException(String message) {
		super(message);
	}
}
