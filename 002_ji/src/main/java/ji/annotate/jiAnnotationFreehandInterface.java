package ji.annotate;

/**
 * This interface provides method declarations for freehand shape annotations.
 *
 */
public interface jiAnnotationFreehandInterface extends jiAnnotationPolygonInterface
{
	// No Methods
}
