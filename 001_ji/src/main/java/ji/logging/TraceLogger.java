/*
 * Trace logger that takes log line generators, offers a bare logger, and chains to a parent.
 */
package ji.logging;

import valritor.logging.LogLineGenerator;

public interface TraceLogger extends jiLogger {

    void traceLog(LogLineGenerator logLineGenerator);

    jiLogger getTraceBareLogger();

    @Override
    void log(String s);

    @Override
    void log(String s, Throwable throwable);

    void setParent(TraceLogger parent);

    TraceLogger getParent();
}
