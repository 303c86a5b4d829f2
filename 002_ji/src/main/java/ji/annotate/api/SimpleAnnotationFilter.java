package ji.annotate.api;

/**
 * Interface for filtering annotations.
 *
 *
 * @see     jiAnnotationFilter
 */
public interface SimpleAnnotationFilter {

    /**
     * Simple acceptance filter.
     * @param item the item to be tested against the filter.
     * @return true if the item is accepted, false if not.
     */
    public boolean accept(jiAnnotationItem item);

}
