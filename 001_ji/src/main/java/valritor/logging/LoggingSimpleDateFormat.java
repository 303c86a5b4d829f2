/*
 * Default format that wraps one SimpleDateFormat built from the factory's FORMAT.
 */
package valritor.logging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingSimpleDateFormat implements LoggingDateFormat {

	private final SimpleDateFormat df = new SimpleDateFormat(LoggingDateFormatFactory.FORMAT);

	/**
	 * SimpleDateFormat keeps mutable state, so calls on the shared df are serialised.
	 */
	public synchronized String format(long currentTimeMillis) {
		return df.format(currentTimeMillis);
	}

	public synchronized Date parse(String dateString) throws ParseException {
		return df.parse(dateString);
	}

}
