package ji.annotate;

import java.io.InputStream;

/**
 * Turns the annotations of a document into the stream a burner takes, and tells beforehand what
 * there is to burn.
 */
public interface jiBurnTranslator {

    /** True when there are annotations to send. */
    boolean hasAnnotationToStream();

    /** True when some annotation cannot be burnt. */
    boolean hasUnburnableAnnotations();

    /** True when the burn filter leaves some annotations out. */
    boolean hasExcludeAnnotations();

    /** The annotations encoded for the burner, or null when they cannot be encoded. */
    InputStream getAnnotationStream();
}
