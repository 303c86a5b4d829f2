/*
 * Signals an unrecognized file format as a service exception and records whether other filters may
 * still be tried. The filename is passed as the message argument.
 */
package ji.io;

import ji.util.ServiceException;

import valritor.res.jiMsgConstants;

public class jiFileFormatException extends ServiceException {
    @Override
    public String toString() {
        // With no message, it falls back to the bare label.
        if (getMessage() != null) {
            return "Format Exception: " + getMessage();
        } else {
            return "Format Exception";
        }
    }

    public jiFileFormatException(int i) {
        super(i, (Throwable)null);
    }

    public jiFileFormatException(String filename) {
        this(jiMsgConstants.fhFileNotRec, filename, filename, null, true);
    }

    public jiFileFormatException(int code, String filename, String message, Throwable cause, boolean tryOtherFilters) {
        super(code, new String[]{filename}, message, cause);
        // The field initializer runs first, so this assignment overrides its default of true; the
        // int constructor keeps true.
        this.tryOtherFilters = tryOtherFilters;
    }

    public final boolean canTryOtherFilters() {
        return tryOtherFilters;
    }

    private boolean tryOtherFilters = true;
}
