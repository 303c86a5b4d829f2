package ji.filter.search;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Receives the progress and results of a jiSearchProvider.find call, along with the criteria that
 * produced them.
 */
public interface jiSearchCallback {

    /**
     * status values passed to findFinished
     */
    int STATUS_OK = 1;
    /**
     * Passed as the status argument of findFinished.
     */
    int STATUS_FAILED = 2;
    int STATUS_CANCELLED = 3;

    /**
     * used to identify coordinate type used in callbacks
     */
    int COORDINATE_TYPE_TOPLEFT = jiSearchCriteria.COORDTYPE_TOPLEFT;
    /**
     * These equal jiSearchCriteria.COORDTYPE_TOPLEFT (0) and COORDTYPE_BOTTOMLEFT (1), so either
     * set of constants can be passed as coordinateType.
     */
    int COORDINATE_TYPE_BOTTOMLEFT = jiSearchCriteria.COORDTYPE_BOTTOMLEFT;

    /**
     * signals search is starting.
     */
    void initFind(jiSearchCriteria finder, int totalPages, int coordinateType);

    /**
     * adds a search result found on a page.
     */
    void addFindResult(int pageNum, List<? extends Rectangle2D> rects, String message, jiSearchCriteria finder, int bufPos, double initZoom);

    /**
     * signals search has progressed
     */
    void findSinglePageFinished(jiSearchCriteria finder, double progress, int pageNum, boolean searchResult);

    /**
     * signals search of the entire document is complete
     */
    void findFinished(jiSearchCriteria finder, int lastPage, int status);

    /**
     * update find progress job
     * @param finder 
     * @param progress
     */
    void updateFindProgress(double progress, jiSearchCriteria finder);

    /**
     * update find results job
     * @param finder
     */
    void updateFindResults(jiSearchCriteria finder);

    /**
     * Queried with the same criteria object that was given to find.
     */
    boolean isFindCancelled(jiSearchCriteria finder);

}
