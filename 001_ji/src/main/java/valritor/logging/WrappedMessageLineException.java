package valritor.logging;

/**
 * Wraps an exception for logging: it carries the wrapped exception's stack
 * trace, and its messages are returned with line breaks replaced so each
 * message stays on a single log line.
 */
class WrappedMessageLineException extends Throwable implements UnsafeExceptionWrapper {

    private final String UNSUPPORTED = "This is a wrapped class for logging";

    private final Throwable wrapped;

    public WrappedMessageLineException(Throwable e) {
        // avoid wrapping an already wrapped exception
        if (e instanceof WrappedMessageLineException)
            wrapped = ((WrappedMessageLineException) e).getUnsafeWrappedException();
        else
            wrapped = e;
        // The base class setter is called because this class's own setStackTrace override always
        // throws.
        super.setStackTrace(e.getStackTrace());
    }

    public String getMessage() {
        return wrapped.getMessage() == null ? null : removeNewlines(wrapped.getMessage());
    }

    /**
     * @return an UnsupportedOperationException; the stack trace is not filled in
     */
    public synchronized Throwable fillInStackTrace() {
        // Returns without filling in the trace, so the copied trace of the wrapped exception is
        // kept.
        return new UnsupportedOperationException("fillInStackTrace()" + UNSUPPORTED);
    }

    public String getLocalizedMessage() {
        return wrapped.getLocalizedMessage() == null ? null : removeNewlines(wrapped.getLocalizedMessage());
    }

    /**
     * @return an UnsupportedOperationException; the cause is not changed
     */
    public synchronized Throwable initCause(Throwable t) {
        return new UnsupportedOperationException("initCause " + UNSUPPORTED);
    }

    /*
     * Use the raw exception at your own risk.
     */
    public Throwable getUnsafeWrappedException() {
        return wrapped;
    }

    /**
     * @throws UnsupportedOperationException
     *             Unsupported method
     */
    public void setStackTrace(StackTraceElement[] stackTrace) {
        throw new UnsupportedOperationException("setStackTrace " + UNSUPPORTED);
    }

    public String toString() {
        // Shows the wrapped exception's class name, so the log line reads as the original
        // exception.
        String s = wrapped.getClass().getName();
        String message = getLocalizedMessage();
        return (message != null) ? (s + ": " + message) : s;
    }

    public Throwable getCause() {
        // The cause is wrapped too, so its messages also stay on single log lines.
        return wrapped.getCause() == null ? null : new WrappedMessageLineException(wrapped.getCause());
    }

    private String removeNewlines(String message) {
        StringBuilder sb = new StringBuilder();
        jiLogManager.replaceNewLineFeed(message, sb);
        return sb.toString();
    }

}
