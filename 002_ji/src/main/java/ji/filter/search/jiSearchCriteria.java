package ji.filter.search;

/**
 * holds text search criteria for single or multiple search
 */
public interface jiSearchCriteria {
    
    /**
     * 0 means rectangles are measured from the top-left corner and 1 from the bottom-left.
     * jiSearchCallback reuses these values.
     */
    public static final int COORDTYPE_TOPLEFT = 0;
    public static final int COORDTYPE_BOTTOMLEFT = 1;

    /**
     * returns a copy of this search criteria
     */
    jiSearchCriteria getCopy();

    /**
     * returns  search text
     */
    String getSearchText();

    /**
     * is text encoded on the wire?
     */
    boolean isEncodeOnWire();

    /**
     * is search case sensitive?
     */
    boolean isCaseSensitive();

    /**
     * matching the whole word
     */
    boolean isWholeWord();

    /**
     * are we matching multiple words?
     */
    boolean isMultiple();

    /**
     * get all terms in array
     */
    String[] getSearchTextArray();

}
