package valritor.logging;

/**
 * A log writer for writing raw log text. Log text written in the specified
 * format.
 * <p>
 * 
 */
public interface jiLogWriter {

    /**
     * CLIENT and SERVER both receive the full timing prefix; only PARENT_ID changes the output.
     */
    public enum LogFormat {
        CLIENT,
        /**
         * Format using prefixed timing information
         */
        SERVER,
        /**
         * parentId format - parentId> Actual log message
         */
        PARENT_ID
    }

    void logText(String s);

    void logStackTrace(Throwable exception);

    LogFormat getExpectedLogFormat();
}
