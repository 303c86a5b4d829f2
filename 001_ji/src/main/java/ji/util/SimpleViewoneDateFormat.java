package ji.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ViewoneDateFormat over a java.text.SimpleDateFormat. SimpleDateFormat is not thread safe, so
 * every call is serialized on the wrapped formatter.
 */
public class SimpleViewoneDateFormat implements ViewoneDateFormat
{
	private final SimpleDateFormat dateFormat;

	public SimpleViewoneDateFormat(final String pattern, final TimeZone tz, final Locale locale)
	{
		// A null locale uses the JVM default, and a null zone (below) leaves the formatter in the
		// default zone.
		dateFormat = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
		if (tz != null)
		{
			dateFormat.setTimeZone(tz);
		}
	}

	@Override
	public String format(long date)
	{
		synchronized (dateFormat)
		{
			return dateFormat.format(new Date(date));
		}
	}

	@Override
	public Date parse(String text) throws ParseException
	{
		// Null is reported as a ParseException at offset 0, so callers only handle one exception
		// type.
		if (text == null)
		{
			throw new ParseException("No date to parse", 0);
		}
		synchronized (dateFormat)
		{
			// Surrounding white space is dropped. DateFormat.parse ignores any text after a date
			// it could read.
			return dateFormat.parse(text.trim());
		}
	}
}
