package ji.v1event;

/**
*  listener-interface to get notified about navigation events.
*/
public interface jiNavigationListener extends java.util.EventListener {

	/**
	 * event.getId() tells which navigation step happened; it may be outside FIRST..LAST.
	 */
	public void navigationChanged(jiNavigationEvent event);
	
}
