package ji.v1event;

/**
*  listener-interface to get notified about Page changes.
*/
public interface jiPageListener extends java.util.EventListener {

	/**
	 * Called with the jiPageEvent that describes a page change.
	 */
	public void pageChanged(jiPageEvent event);
	
}
