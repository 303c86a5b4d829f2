package ji.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Base64;

/**
 * Stream handler for RFC 2397 "data:" URLs, data:[&lt;mediatype&gt;][;base64],&lt;data&gt;, such
 * as a document sent by the client as a base64 string. The whole text after "data:" is kept as the
 * URL path (no host, query or reference parsing), and the connection serves the decoded bytes.
 */
public class DataURLStreamHandler extends URLStreamHandler
{
	/** Media type when the URL names none. */
	public static final String DEFAULT_MEDIA_TYPE = "text/plain;charset=US-ASCII";

	@Override
	protected void parseURL(URL u, String spec, int start, int limit)
	{
		// A URL with no text after "data:" keeps an empty path.
		String body = (start < limit) ? spec.substring(start, limit) : "";
		// The URL class has already split off any "#" part as the reference. It is kept here and
		// joined back on connect, so data that contains "#" is not lost.
		setURL(u, "data", null, -1, null, null, body, null, u.getRef());
	}

	@Override
	protected String toExternalForm(URL u)
	{
		String ref = u.getRef();
		return "data:" + u.getPath() + (ref != null ? "#" + ref : "");
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException
	{
		return new DataURLConnection(u);
	}

	/**
	 * The media type of a data URL body (the text after "data:"), with its parameters; the
	 * default when none is given.
	 */
	static final String getMediaType(String body) throws IOException
	{
		int comma = body.indexOf(',');
		if (comma < 0)
		{
			throw new IOException("Invalid data URL: no ',' before the data");
		}
		String header = body.substring(0, comma);
		// The ";base64" marker is 7 characters, matches in any case and is not part of the media
		// type.
		if (header.toLowerCase(java.util.Locale.ENGLISH).endsWith(";base64"))
		{
			header = header.substring(0, header.length() - 7);
		}
		if (header.length() == 0)
		{
			// Example: "data:;base64,..." names no type and gets the default.
			return DEFAULT_MEDIA_TYPE;
		}
		// ";charset=x" with no type means text/plain with that charset
		if (header.startsWith(";"))
		{
			return "text/plain" + header;
		}
		return header;
	}

	/**
	 * Decodes the data part of a data URL body: base64 when the header ends with ";base64",
	 * otherwise percent-decoded bytes.
	 */
	static final byte[] getData(String body) throws IOException
	{
		int comma = body.indexOf(',');
		if (comma < 0)
		{
			throw new IOException("Invalid data URL: no ',' before the data");
		}
		String header = body.substring(0, comma);
		String data = body.substring(comma + 1);
		boolean base64 = header.toLowerCase(java.util.Locale.ENGLISH).endsWith(";base64");
		// Percent escapes are decoded first even for base64, so "%2B" can carry a "+" in the
		// base64 text.
		byte[] raw = percentDecode(data);
		if (!base64)
		{
			return raw;
		}
		try
		{
			// The MIME decoder skips line breaks and other characters outside the alphabet
			return Base64.getMimeDecoder().decode(raw);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Invalid base64 data in data URL", e);
		}
	}

	private static byte[] percentDecode(String s) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A "%" with fewer than two characters after it is copied as is.
			if (c == '%' && i + 2 < s.length())
			{
				int hi = Character.digit(s.charAt(i + 1), 16);
				int lo = Character.digit(s.charAt(i + 2), 16);
				if (hi < 0 || lo < 0)
				{
					throw new IOException("Invalid escape in data URL at " + i);
				}
				out.write((hi << 4) + lo);
				i += 2;
			}
			else if (c < 0x80)
			{
				out.write(c);
			}
			else
			{
				// Characters outside ASCII are written as their UTF-8 bytes.
				byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Connection that serves the decoded bytes of a data URL.
	 */
	private static class DataURLConnection extends URLConnection
	{
		private byte[] data;
		private String mediaType;

		DataURLConnection(URL url)
		{
			super(url);
		}

		@Override
		public void connect() throws IOException
		{
			if (connected)
			{
				return;
			}
			String body = url.getPath();
			if (url.getRef() != null)
			{
				body = body + "#" + url.getRef();
			}
			// Decoding runs once; later calls use the stored type and bytes.
			mediaType = getMediaType(body);
			data = getData(body);
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			connect();
			return new ByteArrayInputStream(data);
		}

		@Override
		public String getContentType()
		{
			try
			{
				connect();
			}
			catch (IOException e)
			{
				// An invalid URL gives null here and -1 for the length, since these getters cannot
				// throw IOException.
				return null;
			}
			return mediaType;
		}

		@Override
		public long getContentLengthLong()
		{
			try
			{
				connect();
			}
			catch (IOException e)
			{
				return -1;
			}
			return data.length;
		}

		@Override
		public int getContentLength()
		{
			long len = getContentLengthLong();
			// Returns -1 when the data does not fit in an int.
			return len > Integer.MAX_VALUE ? -1 : (int) len;
		}
	}
}
