package ji.server.util;

import javax.servlet.http.Cookie;

/**
 * Helpers for passing request cookies on to further HTTP requests.
 */
public final class CookieUtil
{
	private CookieUtil()
	{
	}

	/**
	 * Builds the value of a Cookie request header ("name=value; name2=value2").
	 *
	 * @param cookies the cookies, may be null.
	 * @return the header value, or null when there are no cookies.
	 */
	public static String getCookieString(Cookie[] cookies)
	{
		if (cookies == null || cookies.length == 0)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Cookie cookie : cookies)
		{
			// Nameless cookies are skipped; a null value still gives "name=", so the name is
			// passed on.
			if (cookie == null || cookie.getName() == null)
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append("; ");
			}
			sb.append(cookie.getName()).append('=');
			if (cookie.getValue() != null)
			{
				sb.append(cookie.getValue());
			}
		}
		// Also null when every cookie was skipped, so no empty header is produced.
		return sb.length() == 0 ? null : sb.toString();
	}
}
