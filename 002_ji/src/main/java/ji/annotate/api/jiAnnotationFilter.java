package ji.annotate.api;

/**
 * Interface for filtering annotations.
 *
 *
 * @see     jiAnnotationItem
 */
public interface jiAnnotationFilter extends SimpleAnnotationFilter {
    // accept values
    public final static int NOTACCEPT_ANNOTATION = 0;
    /**
     * acceptEx has three outcomes where accept has only two. Here 1 accepts and 0 rejects.
     */
    public final static int ACCEPT_ANNOTATION = 1;
    /**
     * INVALID_ANNOTATION is -1, kept apart from a plain rejection (0). Compare against the named
     * constants so that invalid items can be told apart from rejected ones.
     */
    public final static int INVALID_ANNOTATION = -1;

    /**
     * Acceptance filter.
     * @param item the annotation to be tested.
     * @return INVALID_ANNOTATION if the annotation is "invalid", NOTACCEPT_ANNOTATION if
     *   the annotation fails the test, and ACCEPT_ANNOTATION if the item is accepted.
     */
    public int acceptEx(jiAnnotationItem item);

    /**
     * Returns an indicator as to whether an annotation is supposed to override different
     * properties for the purposes of saving width and height.
     * @param item the item to test.
     * @return the override status.
     */
    public int getOverrideStatus(jiAnnotationItem item);

    /**
     * Should we include status unchanged annotations in the FileNet generation.
     * @return true if they should be included, false if they should be omitted.
     */
    public boolean isIncludeStatusUnchangedInFileNetTranslator();
}
