package ji.server.annotation;

/**
 * Creates an {@link AnnotationHandler} to save a document's annotations given the type of
 * the annotations and document. 
 *
 */
public interface AnnotationHandlerFactory {
	/**
	 * Returns a handler suited to the given annotation type and extra parameters.
	 */
	public AnnotationHandler getAnnotationHandler(String type, String extraParams);
}
