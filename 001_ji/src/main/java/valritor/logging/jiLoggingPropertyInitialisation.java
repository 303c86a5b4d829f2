package valritor.logging;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;

/**
 * Initialises the trace parameters from a map of properties.
 * <p>
 * 
 */
public class jiLoggingPropertyInitialisation {

    /**
     * Initialise all of the various trace parameters from the given
     * properties. Property names are matched ignoring case.
     * 
     * @param props
     *            the properties set to get the stuff from
     * @param localLog
     *            the place to output the results, or null to output nothing
     */
    @SuppressWarnings("unchecked")
    public static final void initTrace(Map<String, Object> props, jiLogger localLog) {
        // Only switches traces on; a local log receives the summary, and with a null log nothing
        // is written.
        jiLogManager.initTrace(new TracePropertiesWrapper(props), localLog);
    }

    static class TracePropertiesWrapper implements jiTraceParameterProvider {

        private Map<String, Object> props;
        
        TracePropertiesWrapper(Map<String, Object> props) {
            this.props = props;
        }
        
        @Override
        public String getParameterWithDefault(String key, String defaultValue) {
            // Matching is case-insensitive by lowercasing both sides in English. Each lookup scans
            // all keys, and the first match wins if keys differ only in case.
            key = key.toLowerCase(Locale.ENGLISH);
            Set<String> keys = props.keySet();
            Object value = null;
            for (String string : keys) {
                if(string.toLowerCase(Locale.ENGLISH).equals(key)) {
                    // A value that is not a String throws ClassCastException; initConfigTrace
                    // catches and logs it.
                    return (String)props.get(string);
                }
            }
            return defaultValue;
        }
        
    }
}
