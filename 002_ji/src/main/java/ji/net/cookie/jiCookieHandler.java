package ji.net.cookie;

import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ji.logging.jiLogger;

/**
 * Cookies of a viewer: those the servers set (kept per viewer and sent back with its later
 * requests) and those of the page the viewer runs in (taken from {@link CookieLocal}).
 */
public final class jiCookieHandler
{
	public static final String COOKIE_HEADER = "Cookie";

	private static final Map<String, Map<String, String>> stores = new ConcurrentHashMap<String, Map<String, String>>();

	private jiCookieHandler()
	{
	}

	private static Map<String, String> store(String parentId, boolean create)
	{
		String key = parentId == null ? "" : parentId;
		Map<String, String> map = stores.get(key);
		if (map == null && create)
		{
			map = new LinkedHashMap<String, String>();
			Map<String, String> old = ((ConcurrentHashMap<String, Map<String, String>>) stores).putIfAbsent(key, map);
			if (old != null)
			{
				map = old;
			}
		}
		return map;
	}

	/** Splits a cookie header ("a=1; b=2; a=3") into the values of each name, in order. */
	public static Map<String, List<String>> parseCookieString(String header, jiLogger logger)
	{
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		if (header == null)
		{
			return values;
		}
		for (String part : header.split(";"))
		{
			String p = part.trim();
			if (p.length() == 0)
			{
				continue;
			}
			int eq = p.indexOf('=');
			String name = eq < 0 ? p : p.substring(0, eq).trim();
			String value = eq < 0 ? "" : p.substring(eq + 1).trim();
			if (name.length() == 0)
			{
				if (logger != null)
				{
					logger.log("Ignoring cookie without a name: " + p);
				}
				continue;
			}
			List<String> list = values.get(name);
			if (list == null)
			{
				list = new ArrayList<String>();
				values.put(name, list);
			}
			list.add(value);
		}
		return values;
	}

	/** Adds the cookies to the request under the given header (the Cookie header when null). */
	public static void addCookiesToConnection(URLConnection conn, Map<String, List<String>> cookies, String headerLabel,
			jiLogger logger)
	{
		if (cookies == null || cookies.isEmpty())
		{
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> e : cookies.entrySet())
		{
			for (String v : e.getValue())
			{
				if (sb.length() > 0)
				{
					sb.append("; ");
				}
				sb.append(e.getKey()).append('=').append(v);
			}
		}
		String header = headerLabel == null ? COOKIE_HEADER : headerLabel;
		String existing = conn.getRequestProperty(header);
		conn.setRequestProperty(header, existing == null || existing.length() == 0 ? sb.toString() : existing + "; " + sb);
		if (logger != null)
		{
			logger.log("Cookies added to " + header + ": " + cookies.keySet());
		}
	}

	/** Adds the cookies of the page the viewer runs in (set for this thread). */
	public static void addCookiesFromAppletOuterHTML(URLConnection conn, String parentId)
	{
		String pageCookies = CookieLocal.getThreadCookies();
		if (pageCookies != null && pageCookies.trim().length() > 0)
		{
			addCookiesToConnection(conn, parseCookieString(pageCookies, null), COOKIE_HEADER, null);
		}
	}

	/** Adds the cookies that servers set for this viewer. */
	public static void addCookiesFromStore(URLConnection conn, String parentId)
	{
		Map<String, String> map = store(parentId, false);
		if (map == null)
		{
			return;
		}
		Map<String, List<String>> cookies = new LinkedHashMap<String, List<String>>();
		synchronized (map)
		{
			for (Map.Entry<String, String> e : map.entrySet())
			{
				List<String> l = new ArrayList<String>();
				l.add(e.getValue());
				cookies.put(e.getKey(), l);
			}
		}
		addCookiesToConnection(conn, cookies, COOKIE_HEADER, null);
	}

	/** Keeps the cookies the response sets; expired ones are removed. */
	public static void storeCookiesFromConnection(URLConnection conn, String parentId)
	{
		Map<String, List<String>> headers = conn.getHeaderFields();
		if (headers == null)
		{
			return;
		}
		for (Map.Entry<String, List<String>> h : headers.entrySet())
		{
			if (h.getKey() == null || !(h.getKey().equalsIgnoreCase("Set-Cookie") || h.getKey().equalsIgnoreCase("Set-Cookie2")))
			{
				continue;
			}
			for (String line : h.getValue())
			{
				List<HttpCookie> parsed;
				try
				{
					parsed = HttpCookie.parse(line);
				}
				catch (IllegalArgumentException e)
				{
					continue;
				}
				Map<String, String> map = store(parentId, true);
				synchronized (map)
				{
					for (HttpCookie c : parsed)
					{
						if (c.hasExpired() || c.getMaxAge() == 0)
						{
							map.remove(c.getName());
						}
						else
						{
							map.put(c.getName(), c.getValue());
						}
					}
				}
			}
		}
	}

	public static void releaseResources(String parentId)
	{
		stores.remove(parentId == null ? "" : parentId);
	}
}
