package ji.awt;

/**
 * jiKeyEnumeration provides an interface to iterating over keys in {@link ji.awt.jiVector jiVector}. It is a stripped down
 * replacement of {@link java.util.Enumeration Enumeration} that returns String keys.
 */
public interface jiKeyEnumeration {
    /**
    * Returns true if the enumeration contains more keys.
    * @return boolean value indicating whether more keys are available
    */
    public boolean hasMoreElements();

    /**
    * Returns the key of the next element in the enumeration iteration.
    * @return String value of key of next element in iteration. 
    */
    public String nextElement();
}
