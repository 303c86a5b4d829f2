/*
 * Text stamp annotation type; adds nothing to the text annotation interface.
 */
package ji.annotate;

public interface jiAnnotationTextStampInterface
    extends jiAnnotationTextInterface
{
}
