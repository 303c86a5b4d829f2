package ji.annotate;

/**
 * Raised when annotations cannot be read or parsed. Carries the viewer id and the annotation
 * source that failed, with the original failure as its cause.
 */
public class jiAnnotationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String parentId;
    private final String source;

    public jiAnnotationException(String message) {
        super(message);
        this.parentId = null;
        this.source = null;
    }

    /**
     * Message: the source when there is no cause, the cause alone when there is no source,
     * otherwise "cause (source)".
     */
    public jiAnnotationException(String parentId, Exception cause, String source) {
        super(cause == null ? source : (source == null || source.isEmpty() ? String.valueOf(cause)
                : cause + " (" + source + ")"), cause);
        this.parentId = parentId;
        this.source = source;
    }

    public String getParentId() {
        return parentId;
    }

    /** The annotation file or URL that failed, or null. */
    public String getSource() {
        return source;
    }
}
