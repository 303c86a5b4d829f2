/*
 * Polygon annotation type; adds no members to the base annotation item.
 */
package ji.annotate;

public interface jiAnnotationPolygonInterface
    extends ji.annotate.api.jiAnnotationItem
{

}
