package valritor.logging;

import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ji.logging.jiLogger;

/**
 * Global logging and trace parameter management.
 * <p>
 * Set one or more trace types using setTrace() then use the methods logText,
 * handleException and logTraceStackTrace.<br>
 * <p>
 * Log writers are registered with a parent id using setLogWriter(). Text
 * logged under a parent id with no registered writer goes to System.out.
 * <p>
 * 
 * @see #logText(String, LogLineGenerator, TraceParameter...)
 */
public class jiLogManager {

    /**
     * Only enabled parameters are stored; a present key means the trace is on, so size 0 means
     * nothing is traced.
     */
    private static Map<TraceParameter, Boolean> traceValues = new TreeMap<jiLogManager.TraceParameter, Boolean>();
    /**
     * Fixed once when the class loads; a test format must be forced before that happens.
     */
    private static final LoggingDateFormat DF = LoggingDateFormatFactory.get();

    public static boolean blockTrace = false;
    public static boolean showAppletMethods = false;
    public static boolean showClose = false;
    public static boolean showAppletSynchronize = false;
    public static final boolean showStart = false;
    public static boolean monitorWaitLoops = false;
    public static final String replaceString = "    -    ";

    public enum TraceParameter {

        //
        // Parameter, friendly name
        //
        TRACE_FOCUS("traceFocus"),
        TRACE_QUICK("traceQuick"),
        TRACE_BURN("traceBurn"),
        TRACE_APPLET_LIFECYCLE("traceAppletLifeCycle"),
        TRACE_EXCEPTION("traceException"),
        TRACE_ANNOTATION_MANAGEMENT("traceAnnotationManagement"),
        TRACE_PERFORMANCE("tracePerformance"),
        TRACE_SCROLLBAR("traceScrollbar"),
        TRACE_EXTENDED_CACHE("traceExtendedCache"),
        TRACE_LOAD("traceLoad"),
        TRACE("trace"),
        /**
         * Both names are accepted when reading configuration; getTraceName returns only the first.
         */
        TRACE_ANNOT("traceAnnotation", "annotationTrace"),
        TRACE_PDF_COMMANDS("tracePDFCommands"),
        TRACE_HTML("traceHTML"),
        TRACE_SEARCH("traceSearch"),
        TRACE_SEARCH_RESULTS("traceSearchResults"),
        TRACE_FILTER_PDF_FILETEST("traceFilterPDFFileTest"),
        TRACE_DECOMP("traceDecomp"),
        TRACE_SOURCE("traceSource"),
        TRACE_DISABLEDDIALOGS("traceDisabledDialogs"),
        TRACE_CACHE("traceCache"),
        TRACE_FILE("traceFile"),
        TRACE_RENDER("traceRender"),
        TRACE_NET("traceNet"),
        TRACE_PREFETCH("tracePrefetch"),
        TRACE_PAINT("tracePaint"),
        TRACE_IMAGE_ADJUSTMENT("traceImageAdjustment"),
        TRACE_FN_SECURITY("traceFNSecurity"),
        TRACE_DIR("traceDir"),
        TRACE_FILTER("traceFilter"),
        TRACE_JAVASCRIPT("traceJavascript"),
        TRACE_KEYS("traceKeys"),
        TRACE_SYNCHRONIZED("traceSynchronized"),
        TRACE_PRO("tracePro"),
        TRACE_PRINT("tracePrint"),
        TRACE_STREAMER("traceStreamer"),
        TRACE_REP("traceRep", "traceRepository"),
        TRACE_CLOSE("traceClose"),
        TRACE_TIME("traceTime"),
        TRACE_OFFICE("traceOffice"),
        TRACE_NATIVE("traceNative"),
        TRACE_SERVER_RESPONSE("traceServerResponse"),
        TRACE_SERVER_EVENTS("traceServerEvents"),
        TRACE_ACTION("traceAction"),
        TRACE_ZIPHEADERS("traceZipheaders"),
        TRACE_CLASSLOADER("traceClassloader"),
        TRACE_CLASSLOADER_EX("traceClassloaderEx"),
        TRACE_PLATFORM("tracePlatform"),
        TRACE_SERVER("traceServer"),
        TRACE_SERVER_INIT("traceServerInit"),
        TRACE_DEBUG("traceDebug"),
        TRACE_RESOURCE("traceResource"),
        TRACE_UPLOAD("traceUpload"),
        TRACE_CONVERSION("traceConversion"),
        TRACE_DOC_BUILDER("traceDocBuilder"),
        TRACE_TILE_SERVICE("traceTileService"),
        TRACE_REDACTION("traceRedaction"),
        TRACE_CONTEXT_DATA("traceContextData"),
        TRACE_REQUEST_HEADERS("traceRequestHeaders"),
        TRACE_REQUEST_META_DATA("traceRequestMetaData"),
        TRACE_REQUEST_PARAMS("traceRequestParams"),
        TRACE_SESSION_DATA("traceSessionData"),
        TRACE_TILE_LOW("traceTileLow"),
        TRACE_TILE_HIGH("traceTileHigh"),
        TRACE_CLIENT_RENDER("traceClientRender"),
        TRACE_DOCBUILDERLARGEDOCTEST("TRACE_DOCBUILDERLARGEDOCTEST"),

        ;

        private final String name;
        private final String otherName;

        private TraceParameter(String name) {
            this(name, null);
        }

        private TraceParameter(String name, String otherName) {
            this.name = name;
            this.otherName = otherName;
        }

        /**
         * @return the trace name used to look up this parameter
         */
        public final String getTraceName() {
            return name;
        }

        /**
         * Some trace parameters can also be read using a second name, for
         * example TRACE_ANNOT can also be set with annotationTrace.
         * 
         * @return the other trace name, if it exists, or null if there isn't one
         */
        public final String getOtherTraceName() {
            return otherName;
        }
    }

    public static final void setLoading(boolean loading) {
        initialisingLogging = loading;
    }

    public static void setLogWriter(String lookup, jiLogWriter writer) {

        if (lookup != null) {
            if (writer != null) {
                // A null writer removes the existing registration instead of storing null, which
                // ConcurrentHashMap would reject.
                loggers.put(lookup, writer);
            } else {
                loggers.remove(lookup);
            }
        }
    }

    /**
     * Remove a log writer
     * 
     * @param lookup
     * @return true if the log writer has been removed, or false if there was
     *         none to remove with the given parent id
     */
    public static boolean removeLogWriter(String lookup) {
        boolean removed = false;
        if (lookup != null) {
            removed = (loggers.remove(lookup) != null);
        }
        return removed;
    }

    public static jiLogWriter getLogWriter(String lookup) {
        // A null, empty or unknown id falls back to the default logger's writer; null means the
        // caller writes to the console.
        if (lookup == null || lookup.isEmpty() || loggers.get(lookup) == null) {
            if (DEFAULT_LOGGER != null && loggers.get(DEFAULT_LOGGER) != null) {
                return loggers.get(DEFAULT_LOGGER);
            }
            return null;
        } else {
            return loggers.get(lookup);
        }
    }

    /**
     * return a jiLogger which logs under the given parent id
     * 
     * @param lookup
     *            the log id to key on
     * @return
     */
    public static jiLogger getLogger(String lookup) {
        // The returned logger captures the id and looks up the writer again on every call, so
        // later registrations take effect.
        return new jiLogger() {

            public void log(String message, Throwable exception) {
                logText(lookup, message);
                logTraceStackTrace(lookup, exception);
            }

            public void log(String message) {
                logText(lookup, message);
            }

        };
    }

    private static boolean overrideTraceServerInitDefaultValue = false;
    private static boolean traceServerInitDefaultValue = true;

    // log times
    private static long lastLog = 0;
    private static long firstLog = 0;

    // while set, setTrace(parameter, false) does not clear a parameter
    private static boolean initialisingLogging = false;

    private jiLogManager() {

    }

    private static final boolean outputToFile = false;
    private static final Map<String, jiLogWriter> loggers = new ConcurrentHashMap<String, jiLogWriter>();

    /**
     * Log the text in a suitable way for the log writer. Unless the writer
     * expects the PARENT_ID format, the text is prefixed with the parent id,
     * the name of the current thread, the date time and time statistics.
     * <p>
     * 
     * @see #setTrace(TraceParameter, boolean)
     * @see #clearTrace
     * 
     * @param text
     *            String which will be logged
     * @param parentId
     *            will map to an already existing jiLogWriter. If null is passed
     *            in, or if the lookup does not match anything, the default
     *            logger is used, or output will just go to System out.
     */
    public static final void logText(String parentId, String text) {
        jiLogWriter log = getLogWriter(parentId);
        if (log == null) {
            String output = processTextString(parentId, text, null);
            if (output != null) {
                System.out.println(output);
            }
        } else {
            // The writer's expected format decides whether the timing prefix is added.
            log.logText(processTextString(parentId, text, log.getExpectedLogFormat()));
        }
    }

    /**
     * Log a text only if any of the passed in trace parameters is set.
     * 
     * This is useful if the logging object is expensive to generate. The
     * LogLineGenerator is only called when the text is logged.
     * 
     * Text will be logged only if any of the traceParameters passed in are set
     * to true, or if there are no parameters.
     * 
     * The text will be prefaced by the names of the set tile trace parameters
     * it is logged under.
     * 
     * @param parentId
     *            Use for getting the logWriter. If null or it cannot be looked
     *            up, this will output to System.out.
     * @param lineGenerator
     *            generates a string to log
     * @param traceParameters
     *            the parameters you may wish to be tracing. If none pass in
     *            null or nothing.
     * 
     */
    public static final void logText(String parentId, LogLineGenerator lineGenerator, TraceParameter... traceParameters) {

        boolean doLog = true;
        StringBuilder parameterString = new StringBuilder();
        // With no parameters the line is always logged; with parameters it is logged only if at
        // least one is enabled.
        if (traceParameters != null && traceParameters.length > 0) {
            doLog = false;
            for (TraceParameter traceParameter : traceParameters) {
                if (traceValues.containsKey(traceParameter)) {
                    doLog = true;
                    // Only the tile trace names are added to the prefix; for example "traceTileLow
                    // | : text".
                    switch (traceParameter) {
                    // other enum values don't need to print trace names
                    case TRACE_TILE_LOW:
                    case TRACE_TILE_HIGH:
                        parameterString.append(traceParameter.getTraceName()).append(" | ");
                        break;
                    }
                }
            }
        }
        if (doLog) {
            // The generator runs only after the decision to log, so costly text is never built for
            // a suppressed line.
            logText(parentId, (parameterString.toString().isEmpty() ? "" : parameterString.toString() + ": ") + lineGenerator.generateLogLine());
        }
    }

    private static String DEFAULT_LOGGER;

    /**
     * Allow the parentID used to output to when no id or an unfamiliar id is
     * passed in. set to null to use no default.
     * 
     * @param parentId
     *            the default id to use
     */
    public static void setDefaultLogger(String parentId) {
        DEFAULT_LOGGER = parentId;
    }

    /**
     * Each line break is followed by replaceString, so the message reads as one log entry. "\r\n"
     * is kept as a pair: "a\r\nb" becomes "a\r\n    -    b". A lone "\r" or "\n" is handled the
     * same way. A null message is written as "null".
     */
    public static void replaceNewLineFeed(String message, StringBuilder sb) {
        if (message == null) {
            sb.append("null");
        } else {

            int missingCharInt = -1;

            for (int i = 0; i < message.length(); i++) {
                char thisByte = message.charAt(i);
                // A "\r" is held back until the next character shows whether it starts a "\r\n"
                // pair.
                if (missingCharInt == 13) {
                    if (thisByte == '\n') {
                        sb.append((char) missingCharInt);
                        sb.append(thisByte);
                        sb.append(replaceString);
                        missingCharInt = -1;
                        continue;
                    } else {
                        sb.append((char) missingCharInt);
                        sb.append(replaceString);
                        missingCharInt = -1;
                    }
                }
                if (thisByte == '\n') {
                    sb.append(thisByte);
                    sb.append(replaceString);
                } else if (thisByte == '\r') {
                    missingCharInt = (int) thisByte;
                }

                else {
                    sb.append(thisByte);
                }
            }
            // A trailing "\r" is still pending when the loop ends, so it is written here.
            if (missingCharInt != -1) {
                sb.append((char) missingCharInt);
                sb.append(replaceString);
            }

        }
    }

    /**
     * The stack trace is printed to System.err if no log writer for that
     * parent Id is found.
     * 
     * @param parentId
     * @param exception
     */
    public static final void logTraceStackTrace(String parentId, Throwable exception) {

        jiLogWriter log = getLogWriter(parentId);
        // Wrapping keeps each message of the trace on one line; a null exception throws here.
        Throwable localException = new WrappedMessageLineException(exception);
        if (log == null) {
            localException.printStackTrace();
        } else {
            // The writer receives the message as a text line before the stack trace.
            logText(parentId, exception.getMessage());
            log.logStackTrace(localException);
        }
    }

    /**
     * Reset the times.
     * 
     * @param parentId
     */
    public static final void resetLogTimes(String parentId) {

        // Zero makes the next processed line restart both the total and the interval timers.
        lastLog = 0;
        firstLog = 0;
        if (isTrace(TraceParameter.TRACE_NET) || isTrace(TraceParameter.TRACE)) {
            logText(parentId, "Start of applet session: Log times cleared.");
        }
    }

    public static final String processTextString(String parentId, String text, jiLogWriter.LogFormat lf) {

        // PARENT_ID output omits the timing prefix and does not update the log times.
        if (lf == jiLogWriter.LogFormat.PARENT_ID) {
            return parentId + "> " + text;
        } else {
            long logTime = System.currentTimeMillis();
            // The first line after a reset sets both reference times, so it shows 0 total and 0
            // interval.
            if (lastLog <= 0) {
                lastLog = logTime;
                firstLog = logTime;
            }

            // Times are in milliseconds. The fields are not synchronized, so concurrent threads
            // may see mixed values.
            String totalTimeString = toFixedLengthString(logTime - firstLog);
            String timeString = toFixedLengthString(logTime - lastLog);

            lastLog = logTime;
            StringBuilder sb = new StringBuilder();
            
            // identify the logging client - only if it is set
            String clientIdString = clientId.get(); 
            if(clientIdString != null) {
                sb.append(clientIdString);
                sb.append(' ');
            }
            sb.append(parentId);
            sb.append("> ");
            sb.append(Thread.currentThread().getName());
            sb.append(' ');
            sb.append(getCurrentFixedFormatDateTime());
            sb.append(" (");
            sb.append(totalTimeString);
            sb.append('/');
            sb.append(timeString);
            sb.append("): ");
            replaceNewLineFeed(text, sb);
            return sb.toString();
        }
    }

    /**
     * Zero pads to 9 digits: 1234 becomes "000001234". Values over 9 digits keep only the last 9,
     * and negative values keep the minus sign inside the 9 characters.
     */
    public static String toFixedLengthString(long lg) {
        String thisValue = "000000000" + lg;
        int length = thisValue.length();
        return thisValue.substring(length - 9, length);
    }

    /**
     * 
     * @param parameter
     * @param state
     *            true or false
     */
    public static final void setTrace(TraceParameter parameter, boolean state) {
        if (state) {
            setTrace(parameter);
        } else {
            // while logging is initialising false values are ignored
            if (!initialisingLogging) {
                clearTrace(parameter);
            }
        }
    }

    private static void setTrace(TraceParameter parameter) {
        traceValues.put(parameter, Boolean.TRUE);
        // After any explicit set or clear, isServerInitTracing stops using its default value.
        if (parameter == TraceParameter.TRACE_SERVER_INIT) {
            overrideTraceServerInitDefaultValue = true;
        }
    }

    private static void clearTrace(TraceParameter parameter) {
        traceValues.remove(parameter);
        if (parameter == TraceParameter.TRACE_SERVER_INIT) {
            overrideTraceServerInitDefaultValue = true;
        }
    }

    /**
     * Check if a specific parameter is set
     * 
     * @param parameter
     * @return true if the parameter is set
     */
    public static final boolean isTrace(TraceParameter parameter) {
        return isTraceInternal(parameter, false);
    }

    /**
     * Check if a specific parameter is set. This allows the trace server init
     * values to be returned bypassing the guard offered by isTrace
     * 
     * @param parameter
     * @param skipInitServerTrace
     *            if true will not throw the exception that is used in safe
     *            access; this allows internal logging to write the safe trace
     *            initialisation logging
     * @return true if the parameter is set
     */
    private static final boolean isTraceInternal(TraceParameter parameter, boolean skipInitServerTrace) {

        // performance enhancement against the need for this
        if (!hasAnyTraceParametersSet())
            return false;
        if (parameter == TraceParameter.TRACE_SERVER_INIT) {
            if (!skipInitServerTrace) {
                // TRACE_SERVER_INIT has a default that a plain lookup would skip, so callers must
                // use isServerInitTracing.
                throw new RuntimeException("Invalid Trace Parameter: Use isServerInitTracing()");
            }
        }
        return traceValues.containsKey(parameter);

    }

    public static final String getTraceValues() {

        StringBuffer sb = new StringBuffer();
        TraceParameter[] values = TraceParameter.values();
        for (TraceParameter traceParameter : values) {
            // The guard is bypassed so TRACE_SERVER_INIT can be listed along with the other
            // enabled traces.
            if (isTraceInternal(traceParameter, true)) {
                sb.append(traceParameter.getTraceName());
                sb.append(" = true; ");
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public static final boolean isCommonTraceOption(TraceParameter parameter) {
        switch (parameter) {
        case TRACE_BURN:
        case TRACE_EXCEPTION:
        case TRACE:
        case TRACE_ANNOT:
        case TRACE_NET:
        case TRACE_FILTER:
        case TRACE_JAVASCRIPT:
        case TRACE_STREAMER:
            return true;
        default:
            return false;
        }
    }

    public static final String traceFriendlyName(TraceParameter parameter) {
        return parameter.getTraceName();
    }

    public static boolean isServerTrace(TraceParameter parameter) {
        switch (parameter) {
        case TRACE_PLATFORM:
        case TRACE_SERVER:
        case TRACE_SERVER_INIT:
        case TRACE_DEBUG:
        case TRACE_RESOURCE:
        case TRACE_UPLOAD:
        case TRACE_CONVERSION:
        case TRACE_DOC_BUILDER:
        case TRACE_TILE_SERVICE:
        case TRACE_REDACTION:
        case TRACE_CONTEXT_DATA:
        case TRACE_REQUEST_HEADERS:
        case TRACE_REQUEST_META_DATA:
        case TRACE_REQUEST_PARAMS:
        case TRACE_SESSION_DATA:
            return true;
        default:
            return false;
        }
    }

    private static final void logTraceOptions(String parentId, jiLogger localLog) {

        // With neither an id nor a local logger there is nowhere to write, so nothing is logged.
        if ((parentId != null) || (localLog != null)) {
            String values = getTraceValues();

            if (values != null && (values.length() != 0)) {
                initTraceLog("Trace Values:", parentId, localLog);

                StringTokenizer st = new StringTokenizer(values, "\n");
                while (st.hasMoreTokens()) {
                    String enabledTrace = st.nextToken();
                    initTraceLog("    " + enabledTrace, parentId, localLog);
                }
            } else {
                initTraceLog("Trace Values: NONE", parentId, localLog);
            }
            initTraceLog("Using logging dateformat: " + DF.getClass().getName(), parentId, localLog);

        }
    }

    /**
     * Allows us to trace events and receive stack trace information
     * 
     * @return
     */
    public static final boolean isStackTrace() {
        return (isTrace(TraceParameter.TRACE) || isTrace(TraceParameter.TRACE_EXCEPTION) || isTrace(TraceParameter.TRACE_APPLET_LIFECYCLE));
    }

    public static void initTrace(String parentId, jiTraceParameterProvider props) {
        initTrace(parentId, props, null);
    }

    public static void initTrace(jiTraceParameterProvider props, jiLogger localLog) {
        initTrace(null, props, localLog);
    }

    private static void initTrace(String parentId, jiTraceParameterProvider props, jiLogger localLog) {

        TraceParameter[] values = TraceParameter.values();
        for (TraceParameter traceParameter : values) {
            // Every parameter is read under its main name, then its other name; existing true
            // values are kept.
            initConfigTrace(traceParameter, props);
        }

        if (hasAnyTraceParametersSet()) {
            logTraceOptions(parentId, localLog);
        }
    }

    private static final void initTraceLog(String traceName, String parentId, jiLogger localLog) {
        if (localLog == null) {
            // With no local logger and no parent id, the line is dropped instead of going to the
            // console.
            if (parentId != null) {
                logText(parentId, traceName);
            }
        } else {
            localLog.log(traceName);
        }
    }

    private static final void initConfigTrace(TraceParameter traceParameter, jiTraceParameterProvider props) {

        try {
            String testValue = props.getParameterWithDefault(traceParameter.getTraceName(), null);
            if (testValue == null && traceParameter.getOtherTraceName() != null) {
                testValue = props.getParameterWithDefault(traceParameter.getOtherTraceName(), null);
            }

            // parameters which are already set are left unchanged
            if (testValue != null && !testValue.isEmpty() && !isTraceInternal(traceParameter, true)) {
                // Anything other than "true" or "false" in any case counts as false, and is then
                // ignored while initialising.
                setTrace(traceParameter, parseBoolean(testValue, false));
            }
        } catch (Exception ex) {
            // Errors are logged under the empty id, which falls back to the default logger.
            logTraceStackTrace("", ex);
        }
    }

    private static final boolean parseBoolean(String s, boolean defaultBool) {

        if (s == null) {
            return defaultBool;
        } else if (s.length() < 4) {
            return defaultBool;
        } else if (s.length() > 5) {
            return defaultBool;
        } else if (s.toLowerCase(Locale.ENGLISH).equals("true")) {
            return true;
        } else if (s.toLowerCase(Locale.ENGLISH).equals("false")) {
            return false;
        } else {
            return defaultBool;
        }
    }

    public static boolean hasAnyTraceParametersSet() {
        return (traceValues.size() > 0);
    }

    /**
     * Allows code to set the default init server trace flag to the provided
     * value. It is used until the TRACE_SERVER_INIT parameter is explicitly
     * set or cleared.
     * 
     * @param defaultTraceServerInit
     */
    public static final void setServerInitDefaultValue(boolean defaultTraceServerInit) {
        jiLogManager.traceServerInitDefaultValue = defaultTraceServerInit;
    }

    /**
     * True if server start up should be traced. Until the TRACE_SERVER_INIT
     * parameter has been set or cleared, the default value is returned, which
     * is true unless changed with <code>setServerInitDefaultValue</code>.
     */
    public static final boolean isServerInitTracing() {
        // The default applies only until TRACE_SERVER_INIT is explicitly set or cleared.
        if (!overrideTraceServerInitDefaultValue) {
            return traceServerInitDefaultValue;
        }
        return traceValues.containsKey(TraceParameter.TRACE_SERVER_INIT);
    }

    private static final String getCurrentFixedFormatDateTime() {
        return DF.format(System.currentTimeMillis());
    }

    /**
     * 
     * @param parentId
     * @param exception
     */
    public static final void handleException(String parentId, Throwable exception) {
        // Exceptions are logged only when a stack trace trace is enabled; null exceptions are
        // ignored.
        if (isStackTrace() && (exception != null)) {
            logTraceStackTrace(parentId, exception);
        }
    }

    // a ThreadLocal variable that each thread will see
    // call setClientIdForThread(String) to set a unique id for the thread
    private static final ThreadLocal<String> clientId = new ThreadLocal<>();

    /**
     * Will be logged before the parent id for the current thread
     * 
     * @param newId
     *            the id, or null to remove it
     */
    public static void setClientIdForThread(String newId) {
        if (newId == null) {
            clientId.remove();
        } else {
            clientId.set(newId);
        }
    }

    /**
     * completely clean the trace values
     */
    public static final void clearAllTrace() {
        // The server init override flag is left as it is.
        traceValues.clear();
    }

}
