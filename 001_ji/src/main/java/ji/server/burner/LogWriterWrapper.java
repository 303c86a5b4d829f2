/*
 * Adapts a PrintWriter to the jiLogWriter interface. Text lines and stack traces go straight to
 * the wrapped writer, and the reported log format is always the client format.
 */
package ji.server.burner;

import java.io.PrintWriter;

import valritor.logging.jiLogWriter;

/**
 * Wraps a PrintWriter with a jiLogWriter implementation conforming
 * to the expected log format.
 *
 */

public class LogWriterWrapper implements jiLogWriter {

    // ----------------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------------

    private final PrintWriter logger;

    // ----------------------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------------------

    public LogWriterWrapper(PrintWriter logger) {
        // The writer is stored without a null check, so a null writer only fails when the first
        // log call is made.
        this.logger = logger;
    }

    // ----------------------------------------------------------------------------------------------------
    // Method: jiLogWriter
    // ----------------------------------------------------------------------------------------------------

    @Override
    public LogFormat getExpectedLogFormat() {
        // The result is constant and does not depend on the wrapped writer.
        return jiLogWriter.LogFormat.CLIENT;
    }

    @Override
    public void logStackTrace(Throwable throwable) {
        // The trace and its causes go to the wrapped writer rather than to standard error.
        throwable.printStackTrace(logger);
    }


    @Override
    public void logText(String s) {
        logger.println(s);
    }
}
