/*
 * Builds two formatters from one pattern, time zone and locale. Formatting goes to the
 * FastDateFormat instance without locking. Parsing goes to the simple date format and holds a
 * private lock, so concurrent parse calls take turns.
 */
package ji.server.util;

import com.viewone.org.apache.commons.lang.time.FastDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ji.util.SimpleViewoneDateFormat;

public class FastDateFormatImpl
{
	private final FastDateFormat fastDateFormat;

	/**
	 * The zero-length array is used only as the monitor for parse, and it stays held for the whole
	 * parse call.
	 */
	private final Object[] sdfLock = new Object[0];

	private final SimpleViewoneDateFormat simpleDateFormat;

	public FastDateFormatImpl(final String pattern, final TimeZone tz, final Locale locale)
	{
		super();
		this.simpleDateFormat = new SimpleViewoneDateFormat(pattern, tz, locale);
		this.fastDateFormat = FastDateFormat.getInstance(pattern, tz, locale);
	}

	public String format(final long millis)
	{
		return this.fastDateFormat.format(millis);
	}

	public Date parse(final String toParse) throws ParseException
	{
		synchronized (this.sdfLock)
		{
			return this.simpleDateFormat.parse(toParse);
		}
	}
}
