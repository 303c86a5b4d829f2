package ji.net;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import valritor.logging.jiLogManager;

/**
 * Describes the HTTP status of a finished request.
 */
public final class jiHttpResponse
{
	private static final ThreadLocal<Boolean> lastHadCode = new ThreadLocal<Boolean>();

	private jiHttpResponse()
	{
	}

	/**
	 * "HTTP code message" of the connection, or a note that it has none; records for this thread
	 * whether a code was found ({@link #isCode()}).
	 */
	public static String getReponseCodeAndMessage(URLConnection conn, String parentId)
	{
		lastHadCode.set(Boolean.FALSE);
		if (!(conn instanceof HttpURLConnection))
		{
			return "No HTTP response";
		}
		HttpURLConnection http = (HttpURLConnection) conn;
		try
		{
			int code = http.getResponseCode();
			if (code < 0)
			{
				return "No HTTP response code";
			}
			lastHadCode.set(Boolean.TRUE);
			String message = http.getResponseMessage();
			return "HTTP " + code + (message == null ? "" : " " + message);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			return "No HTTP response: " + e.getMessage();
		}
	}

	/** Whether the last description made on this thread carried a response code. */
	public static boolean isCode()
	{
		return Boolean.TRUE.equals(lastHadCode.get());
	}
}
