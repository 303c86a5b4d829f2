package ji.v1event;

/**
* listener-interface to get notified about search-actions
*/
public interface jiSearchListener extends java.util.EventListener {
	
	/**
	 * Check getId() first; getSearchText() and getPoint() may return null.
	 */
	public void searchUpdate(jiSearchEvent event);
	
}
