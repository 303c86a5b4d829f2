package ji.annotate;

/**
 * Closed polygon annotation interface.
 */

public interface jiAnnotationClosedPolygonInterface extends jiAnnotationOpenPolygonInterface {
// this interface has the same behaviour as the open polygon, except that it is
// closed.
}
