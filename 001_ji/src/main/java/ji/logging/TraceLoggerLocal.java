/*
 * Keeps a per-thread stack of trace loggers linked by parent references: setLogger pushes,
 * clearLogger pops, and log forwards to the top logger.
 */
package ji.logging;

import valritor.logging.LogLineGenerator;

public class TraceLoggerLocal
{
    private static ThreadLocal<TraceLogger> traceLoggerLocal = new ThreadLocal<TraceLogger>();

    public static void setLogger(TraceLogger logger) {
        TraceLogger currentLogger = traceLoggerLocal.get();
        if (currentLogger != null) {
            // Linking to the current logger lets clearLogger restore it afterwards.
            logger.setParent(currentLogger);
        }
        traceLoggerLocal.set(logger);
    }

    public static void clearLogger() {
        // With no logger set, clearing leaves the slot empty instead of failing.
        TraceLogger nextLogger = traceLoggerLocal.get() == null ? null : traceLoggerLocal.get().getParent();
        traceLoggerLocal.set(nextLogger);
    }

    public static TraceLogger getLogger() {
        return traceLoggerLocal.get();
    }

    public static void log(LogLineGenerator logLineGenerator) {
        TraceLogger logger = traceLoggerLocal.get();
        if (logger != null) {
            logger.traceLog(logLineGenerator);
        }
    }
}
