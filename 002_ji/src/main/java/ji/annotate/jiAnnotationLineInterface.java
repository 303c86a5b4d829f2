/*
 * Line annotation type; adds nothing to the base annotation item.
 */
package ji.annotate;

public interface jiAnnotationLineInterface extends ji.annotate.api.jiAnnotationItem
{
}
