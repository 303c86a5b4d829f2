package ji.util;

/**
 * An abstraction that identifies class that holds resources which can be released if not used anymore.
 * Implementing the interface will allow the caller to identify all the classes that hold resources which must
 * be de-allocated.
 * This is useful so as to not leave memory leaks and hold resources.
 */
public interface HasResources {

    /**
     * Release resources held by this class.
     */
    void releaseResources();

}
