package ji.util;

/**
 * State and helpers shared by the client and the server code: mainly whether this JVM runs the
 * viewer as a server. Extended by jiCommonUtil.
 */
public class CommonUtil
{
	/**
	 * Volatile, so a value set by the start-up thread is seen by request threads.
	 */
	private static volatile boolean server = false;

	/**
	 * True once the server start up has marked this JVM as a server.
	 */
	public static final boolean isServer()
	{
		return server;
	}

	public static final void setServer(boolean isServer)
	{
		server = isServer;
	}

	/**
	 * "yes", "true" (any case) or "1", after trimming, give true; null and anything else false.
	 */
	public static final boolean getBooleanValue(String value)
	{
		if (value == null)
		{
			return false;
		}
		value = value.trim();
		// "YES" and " 1 " give true; "on" and "2" give false.
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equals("1");
	}
}
