/*
 * Open polygon annotation type, declaring no members beyond its polygon parent.
 */
package ji.annotate;

public interface jiAnnotationOpenPolygonInterface extends
		jiAnnotationPolygonInterface
{

}
