package ji.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP date formatter (RFC 1123, e.g. "Sun, 06 Nov 1994 08:49:37 GMT"), always in GMT with English
 * day and month names. The default that ViewoneDateFormatFactory returns when no provider is found.
 */
public class HttpSimpleViewoneDateFormat extends SimpleViewoneDateFormat
{
	private static final String RFC1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	public HttpSimpleViewoneDateFormat()
	{
		// The zone and locale are fixed so the text keeps the HTTP form whatever the server's
		// default zone and locale are.
		super(RFC1123_FORMAT, TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
	}

	/**
	 * The RFC 1123 pattern used for HTTP headers.
	 */
	public static final String getRFC1123Format()
	{
		return RFC1123_FORMAT;
	}

	/**
	 * True for this plain SimpleDateFormat based implementation.
	 */
	public boolean isSimple()
	{
		return true;
	}
}
