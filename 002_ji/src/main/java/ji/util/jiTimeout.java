package ji.util;

/**
 * Listener to be notified of a timeout
 */
public interface jiTimeout
{
    /**
     * Called on the table's checker thread after the entry has been removed.
     */
    public void timeoutOccurred();
}
