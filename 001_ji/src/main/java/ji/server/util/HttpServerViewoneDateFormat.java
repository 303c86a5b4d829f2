/*
 * HTTP date format that formats through a FastDateFormatImpl built from the parent's RFC 1123
 * pattern, in GMT with English names. It reports itself as not simple.
 */
package ji.server.util;

import java.util.Locale;
import java.util.TimeZone;

import ji.util.HttpSimpleViewoneDateFormat;

public class HttpServerViewoneDateFormat extends HttpSimpleViewoneDateFormat
{

	private final FastDateFormatImpl formatter = new FastDateFormatImpl(getRFC1123Format(), TimeZone.getTimeZone("GMT"), Locale.ENGLISH);

	@Override
	public String format(long date)
	{
		return this.formatter.format(date);
	}

	public boolean isSimple()
	{
		return false;
	}
}
