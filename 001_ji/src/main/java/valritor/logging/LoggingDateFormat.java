/*
 * Formats and parses the timestamps written on log lines.
 */
package valritor.logging;

import java.text.ParseException;
import java.util.Date;

public interface LoggingDateFormat {

	String format(long currentTimeMillis);

	Date parse(String time) throws ParseException;


}
