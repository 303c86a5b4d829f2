package ji.filter;

/**
 * An interface type that encapsulates the creation of jiChildFilter instance.
 */
public interface jiChildFilterProvider {

    /**
     * Should be used to create a new jiFilter instance that
     * will be used to process a 'slice' of an optimised process item.
     */
    jiFilter createChild();
}
