package ji.util;

import java.text.ParseException;
import java.util.Date;

/**
 * A date formatter that can be shared between threads. Implementations are found through
 * ViewoneDateFormatFactory (a ServiceLoader provider first, else HttpSimpleViewoneDateFormat).
 */
public interface ViewoneDateFormat
{
	/**
	 * Formats the given time, in milliseconds since the epoch.
	 */
	String format(long date);

	/**
	 * Parses a date written in this formatter's pattern.
	 */
	Date parse(String text) throws ParseException;
}
