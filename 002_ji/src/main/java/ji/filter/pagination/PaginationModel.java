package ji.filter.pagination;

/**
 * Model for a documents pagination
 * 
 */
public interface PaginationModel {
	
	/**
	 * Adds a listener to receive changes to the document
	 */
	void addPageModelListener(PaginationModelListener l);

	/**
	 * Removes a listener previously added 
	 */
	void removePageModelListener(PaginationModelListener l);
	
	/**
	 * The number of pages in the document
	 */
	int getPageCount();
	
	/**
	 * The state of the current pagination
	 */
	State getState();
	
	/**
	 * Enum to represent the state of the pagination process
	 */
	enum State {
		/**
		 * RUNNING is the initial state; SUCCESS and ERROR are both terminal outcomes for
		 * pagination.
		 */
		RUNNING, 
		SUCCESS, 
		ERROR
	}
}
