/*
 * Produces a log line only when asked, so costly text is built only if it is logged.
 */
package valritor.logging;

public interface LogLineGenerator {

	String generateLogLine();
	
}
