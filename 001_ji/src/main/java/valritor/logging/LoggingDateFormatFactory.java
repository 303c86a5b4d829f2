/*
 * Picks the log timestamp format. A test override comes first, then the first ServiceLoader
 * provider, then LoggingSimpleDateFormat.
 */
package valritor.logging;

import java.util.Iterator;
import java.util.ServiceLoader;

public class LoggingDateFormatFactory {

	/**
	 * In this pattern, kk gives hours 1 to 24.
	 */
	public static final String FORMAT = "d MMM yyyy, kk:mm:ss, z";
	private static ForcedDateFormat forcedDateFormatForTesting = null;

	/**
	 * Any Throwable from the override or the service lookup is printed and the default format is
	 * returned, so callers never get null.
	 */
	public static final LoggingDateFormat get() {
		try {
			if (forcedDateFormatForTesting != null) {
				return forcedDateFormatForTesting.get();
			}
			Iterator<LoggingDateFormat> iterator = ServiceLoader.load(LoggingDateFormat.class).iterator();
			if (iterator.hasNext()) {
				return iterator.next();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new LoggingSimpleDateFormat();
	}

	public static void setForcedDateFormatTestingOnly(ForcedDateFormat forcedDateFormatForTesting) {
		LoggingDateFormatFactory.forcedDateFormatForTesting = forcedDateFormatForTesting;
	}

	public static interface ForcedDateFormat {
		LoggingDateFormat get() throws Throwable;
	}

}
