package ji.filter;

/**
 * A marker interface that clients should implement to indicate that a particular
 * jiFilter sub-type is a child filter instance.
 */
public interface jiChildFilter {

}
