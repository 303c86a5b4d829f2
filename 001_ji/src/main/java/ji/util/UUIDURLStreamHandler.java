package ji.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for "uuid:" URLs. A document that the client sent inline (a data: URL) is cached
 * by the server and from then on named "uuid://&lt;id&gt;"; the URL is only a key into that cache.
 * Reading a uuid URL therefore means the cached copy is gone, and the connection reports
 * UUIDExpiredException.
 */
public class UUIDURLStreamHandler extends URLStreamHandler
{
	/**
	 * The id of a uuid URL: "uuid://abc" and "uuid:abc" both give "abc".
	 */
	public static final String getUUID(URL u)
	{
		String host = u.getHost();
		if (host != null && host.length() > 0)
		{
			return host;
		}
		String path = u.getPath();
		while (path != null && path.startsWith("/"))
		{
			path = path.substring(1);
		}
		return path;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException
	{
		return new URLConnection(u)
		{
			@Override
			public void connect() throws IOException
			{
				// Every read fails with the id, because by the time such a URL is opened here its
				// cached copy is gone.
				throw new UUIDExpiredException(getUUID(url));
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				connect();
				// connect always throws, so this return is never reached.
				return null;
			}
		};
	}
}
