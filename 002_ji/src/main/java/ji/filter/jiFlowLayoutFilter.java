package ji.filter;

/**
 * A marker interface.
 */
public interface jiFlowLayoutFilter {
}
