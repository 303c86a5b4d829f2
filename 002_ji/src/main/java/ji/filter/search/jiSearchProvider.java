package ji.filter.search;

import java.util.ArrayList;

import ji.filter.TextRectangle;

/**
 * Searches the pages of one document. Results are reported through the callback passed to find
 * rather than returned, and text can be read back per page or per rectangle.
 */
public interface jiSearchProvider {

    /**
     * searches using the given criteria and reports to the callback
     * @param searchCriteria
     * @param callback 
     */
    void find(jiSearchCriteria searchCriteria, jiSearchCallback callback);

    /**
     * extract text string from a rectangle on this page
     * @param p1x
     * @param p1y
     * @param p2x
     * @param p2y
     * @param pagenum
     * @param offsetY
     */
    String extractTextInRectangle(int p1x, int p1y, int p2x, int p2y, int pagenum, boolean offsetY);

    /**
     * returns the text areas of a page
     * @param pagenum
     * @param extract
     */
    ArrayList<ji.filter.TextRectangle> getTextAreasForPage(int pagenum, boolean extract);
}
