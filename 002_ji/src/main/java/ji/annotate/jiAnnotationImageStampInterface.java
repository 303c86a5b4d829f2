package ji.annotate;

/**
 * This interface provides methods for image stamp annotations.
 *
 */
public interface jiAnnotationImageStampInterface extends ji.annotate.api.jiAnnotationItem
{
	// NO Methods
}
