package ji.filter;

/**
 * Class to represent all the possible valid states which a page can be in.
 */
public enum PageState {
    /**
     * The byte offset for the page is invalid.
     */
    PAGE_STATUS_INVALID,

    /**
     * The page is not in the document.
     */
    PAGE_STATUS_NOT_EXIST,

    /**
     * The page is in a fully known position in the document and can be loaded/read.
     */
    PAGE_STATUS_READY,

    /**
     * Not all the information required to read the page is yet known.
     */
    PAGE_STATUS_REQUIRES_UPDATE,
}
