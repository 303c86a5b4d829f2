/*
 * Filters log calls by trace parameters, then forwards them to the delegate if one was given, or
 * else to the static log manager under the parent id. The single-string constructor passes a null
 * array, so its calls always pass the filter.
 */
package ji.logging;

import valritor.logging.jiLogManager;

public class jiLogManagerProxy implements jiLogger
{
    private final String parentId;
    private final jiLogManager.TraceParameter[] match;
    private final jiLogger delegate;

    public jiLogManagerProxy(String s) {
        this(s, (jiLogManager.TraceParameter[]) null);
    }

    public jiLogManagerProxy(String s, jiLogManager.TraceParameter... match) {
        this(s, null, match);
    }

    public jiLogManagerProxy(jiLogger delegate, jiLogManager.TraceParameter... match) {
        this(null, delegate, match);
    }

    private jiLogManagerProxy(String parentId, jiLogger delegate, jiLogManager.TraceParameter ... match) {
        this.parentId = parentId;
        this.delegate = delegate;
        this.match = match;
    }

    @Override
    public void log(String s, Throwable throwable)
    {
        // Calls with a throwable also pass when any trace parameter is set globally, even if none
        // of this proxy's parameters match.
        if (matches() || jiLogManager.hasAnyTraceParametersSet()) {
            if (delegate != null) {
                delegate.log(s, throwable);
            } else {
                // Null text is skipped, but the throwable still goes to the log manager.
                if (s != null) {
                    jiLogManager.logText(parentId, s);
                }
                jiLogManager.handleException(parentId, throwable);
            }
        }
    }

    @Override
    public void log(String s)
    {
        if (matches()) {
            if (delegate != null) {
                delegate.log(s);
            } else {
                jiLogManager.logText(parentId, s);
            }
        }
    }

    /**
     * True for a null array or when one given parameter is traced; an empty array, from varargs
     * with no arguments, gives false.
     */
    private boolean matches() {
        if (match == null) {
            return true;
        } else {
            for (int i = 0; i < match.length; i++) {
                if (jiLogManager.isTrace(match[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}
