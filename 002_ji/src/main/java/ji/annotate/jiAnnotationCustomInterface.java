package ji.annotate;

/**
 * Custom annotation interface.
 */

public interface jiAnnotationCustomInterface extends ji.annotate.api.jiAnnotationItem {
}
