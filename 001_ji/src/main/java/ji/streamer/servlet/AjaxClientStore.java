package ji.streamer.servlet;

/**
 * Store of ajax client infos, seen through the types that both class loaders share.
 */
public interface AjaxClientStore
{
	/**
	 * @param clientId the client ID, may be null.
	 * @param key a UUID-like identifier for the tab or document.
	 * @return whether a client info is registered for the client.
	 */
	boolean isValidClientId(String clientId, String key);

	/**
	 * Removes the client info of the given client.
	 * @param ajaxClientId the client ID.
	 */
	void removeClientInfo(String ajaxClientId);

	/**
	 * Stops the expiry of the store and drops all client infos.
	 */
	void releaseResources();
}
