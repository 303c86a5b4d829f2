package ji.v1event;

/**
*  listener-interface to get notified about status events.
*/
public interface jiStatusListener extends java.util.EventListener {

	/**
	 * Called with the jiStatusEvent that describes a status change.
	 */
	public void statusChanged(jiStatusEvent event);
	
}
