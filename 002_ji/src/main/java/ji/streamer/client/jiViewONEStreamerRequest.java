/*
 * Adds the streamer's page, search and thumbnail settings to a ViewONE request. Page selection is
 * given by a single number, a range test, a set size and an iterator.
 */
package ji.streamer.client;

import java.util.Iterator;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.document.jiSearchCriteria;
import ji.streamer.servlet.ClientTypeEnum;

public interface jiViewONEStreamerRequest extends jiViewONERequest {

    String getResource();
    
    int getPageNumber();
    
    void setPageNumber(int page);

    int getModeFlags();
    
    int getThumbWidth(Map inAppletParms);
    
    boolean isPageRange();

    boolean isPageRequired(int page);

    int getPageSetSize();

    jiSearchCriteria getSearchCriteria();

    int getClientSearchId();

    boolean getPageCountRequest();

    /**
     * Callers read this counter and raise it through incrementRecursion.
     */
    int getRecursion();

    void incrementRecursion();

    @Override
    jiDocumentConfig getDocumentConfig();

    /**
     * Iterates the page numbers of the requested page set.
     */
    Iterator<Integer> getPageSetIterator();

    ClientTypeEnum getClientType();

}
