/*
 * Rectangle annotation: a closed polygon reporting fill state, width and height.
 */
package ji.annotate;

public interface jiAnnotationRectangleInterface extends jiAnnotationClosedPolygonInterface
{
	public boolean isFilled();
	public long getWidth();
	public long getHeight();
}
