package ji.util;

import java.net.URLConnection;

import ji.document.jiDocumentConfig;
import ji.net.cookie.jiCookieHandler;
import ji.net.jiNetCache;
import ji.net.jiURLConnectionUtil;
import ji.res.jiMsg;
import ji.res.jiMsgConstants;

import valritor.net.jiURLConnectionConfig;

/**
 * The settings of one request of a viewer, read from the viewer's configuration, for
 * {@link valritor.net.jiRemoteConnectionUtil}.
 */
public class jiConnectionConfig implements jiURLConnectionConfig
{
	/**
	 * Picks the viewer whose configuration, language and messages every getter reads.
	 */
	private final String parentId;
	private final boolean routeToApplet;
	private final jiNetCache.jiServerRequestOptions options;
	private final String requestData;
	private final boolean doOutput;
	private final int contentLength;

	/**
	 * @param routeToApplet the request goes to the viewer's own server, so the viewer's headers are sent
	 * @param requestData data sent with the request, or null
	 * @param doOutput the request may send data
	 * @param contentLength the length of the data sent, or -1
	 */
	public jiConnectionConfig(String parentId, boolean routeToApplet, jiNetCache.jiServerRequestOptions options,
			String requestData, boolean doOutput, int contentLength)
	{
		this.parentId = parentId;
		this.routeToApplet = routeToApplet;
		this.options = options;
		this.requestData = requestData;
		this.doOutput = doOutput;
		this.contentLength = contentLength;
	}

	public String getParentId()
	{
		return parentId;
	}

	public String getStr(int index)
	{
		// Only the logout redirect match is offered as a string; every other index gives null.
		if (index == STR_USER_LOGOUT_REDIRECT_MATCH)
		{
			return jiConfig.getStr(jiDocumentConfig.USER_LOGOUT_REDIRECT_MATCH, parentId);
		}
		return null;
	}

	public boolean isSet(int index)
	{
		// Indexes are the constants of jiURLConnectionConfig. Unknown ones read as false here and
		// as 0 in getInt, so new settings must be added to both switches.
		switch (index)
		{
			case BOOL_OVERRIDE_JRE_REDIRECT:
				return jiConfig.isSet(jiDocumentConfig.OVERRIDE_JRE_REDIRECT, parentId);
			case BOOL_HTTP_REDIRECT_ALLOW_SECURE:
				return jiConfig.isSet(jiDocumentConfig.HTTP_REDIRECT_ALLOW_SECURE, parentId);
			case BOOL_USE_ACCEPT_LANGUAGE_HTTP_HEADER:
				return jiConfig.isSet(jiDocumentConfig.USE_ACCEPT_LANGUAGE_HTTP_HEADER, parentId);
			case BOOL_DISABLE_JREPLUGIN_CACHE:
				return jiConfig.isSet(jiDocumentConfig.DISABLE_JREPLUGIN_CACHE, parentId);
			case BOOL_TEST_ALL_HTTP_NON_SUCCESS_STATUSCODES:
				return jiConfig.isSet(jiDocumentConfig.HTTP_TEST_ALL_NON_SUCCESS_STATUSCODES, parentId);
			default:
				return false;
		}
	}

	public int getInt(int index)
	{
		switch (index)
		{
			case INT_HTTP_REDIRECT_COUNT_LIMIT:
				return jiConfig.getInt(jiDocumentConfig.HTTP_REDIRECT_COUNT_LIMIT, parentId);
			case INT_HTTP_READTIMEOUT:
				return jiConfig.getInt(jiDocumentConfig.HTTP_READTIMEOUT, parentId);
			default:
				return 0;
		}
	}

	public void setAcceptContentType(URLConnection conn)
	{
		if (conn.getRequestProperty("Accept") == null)
		{
			conn.setRequestProperty("Accept", "*/*");
		}
	}

	public boolean isDoOutput()
	{
		// Request data turns output on even when doOutput is false.
		return doOutput || requestData != null;
	}

	/** Applies the request options and announces the length of the data sent. */
	public void initConnection(URLConnection conn)
	{
		if (options != null)
		{
			options.initConnection(conn);
		}
		// The length is announced only when it is known (not -1) and data is sent. It is set after
		// the options, so it replaces any Content-Length they set.
		if (contentLength >= 0 && isDoOutput())
		{
			conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
		}
	}

	public boolean isSendCustomRequestHeaders()
	{
		// Custom headers go only to the viewer's own server, never to other hosts.
		return routeToApplet;
	}

	public String getLanguage()
	{
		return jiMsg.getLanguage(parentId);
	}

	public String getUserSessionExpiredMessage()
	{
		return jiMsg.strRes(jiMsgConstants.userSessionExpired, parentId);
	}

	public void setClientVersionHeader(URLConnection conn, String prefix)
	{
		jiURLConnectionUtil.setClientVersionHeader(conn, prefix);
	}

	public void storeCookiesFromConnection(URLConnection conn, String prefix)
	{
		jiCookieHandler.storeCookiesFromConnection(conn, prefix);
	}

	public void addCookiesFromAppletOuterHTML(URLConnection conn, String prefix)
	{
		jiCookieHandler.addCookiesFromAppletOuterHTML(conn, prefix);
	}

	public void addCookiesFromStore(URLConnection conn, String prefix)
	{
		jiCookieHandler.addCookiesFromStore(conn, prefix);
	}

	public void initConnectionLicenseCodebase(URLConnection conn, String prefix)
	{
		jiUtil.initConnectionLicenseCodebase(conn, prefix);
	}

	public void setClientType(URLConnection conn, String prefix)
	{
		jiURLConnectionUtil.setClientType(conn, prefix);
	}

	/** The data to send with the request, or null. */
	public String getRequestData()
	{
		return requestData;
	}
}
