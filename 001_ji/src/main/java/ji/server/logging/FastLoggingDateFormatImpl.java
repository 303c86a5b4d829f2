package ji.server.logging;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ji.server.util.FastDateFormatImpl;

import valritor.logging.LoggingDateFormat;
import valritor.logging.LoggingDateFormatFactory;

/**
 * Log time stamp format for the server, formatting without locks through FastDateFormatImpl. A
 * provider for LoggingDateFormatFactory (META-INF/services/valritor.logging.LoggingDateFormat).
 */
public class FastLoggingDateFormatImpl implements LoggingDateFormat
{
	/**
	 * Time zone and locale are fixed when this instance is created; later changes to the JVM
	 * defaults are not picked up.
	 */
	private final FastDateFormatImpl format = new FastDateFormatImpl(LoggingDateFormatFactory.FORMAT, TimeZone.getDefault(), Locale.getDefault());

	@Override
	public String format(long currentTimeMillis)
	{
		return format.format(currentTimeMillis);
	}

	@Override
	public Date parse(String time) throws ParseException
	{
		// Reads time stamps in the same pattern that format writes.
		return format.parse(time);
	}
}
