package ji.io;

/**
 * Thrown when the trial license cannot be validated because the cache path
 * cannot be found.
 */
public class TrialEntitlementException extends Exception {
    /**
     * Fixed message used by every instance.
     */
    protected final static String msg = "Could not validate the trial license as cannot find cache path";

    public TrialEntitlementException() {
        super(msg);
    }
}
