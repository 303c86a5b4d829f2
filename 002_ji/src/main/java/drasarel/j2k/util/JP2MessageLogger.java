package drasarel.j2k.util;

import valritor.logging.jiLogManager;

/**
 *  Routes JP2 messages to the log manager when filter tracing is on
 */
public class JP2MessageLogger implements MsgLogger
{

    private String parentId;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Logs the ouput of the debugging
     * @param level not used
     * @param message the information to be logged
     */
    public void printmsg(int level, String message) {
        try {
            // Writes only when filter tracing is on; the level argument is ignored.
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, message);
            }
        } catch(Exception ex) { 
            // A logging failure never reaches the caller; the message itself is dropped.
            System.out.println("Could not log to log manager");
        }
    }

    /**
     * Logs the ouput of the debugging
     * @param message the information to be logged
     * @param index not used
     * @param level not used
     */
    public void println(String message, int index, int level) {
        try {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, message);
            }
        } catch(Exception ex) { 
            System.out.println("Could not log to log manager");
        }
    }

    public void flush() {
    }

}
