package ji.document.observer;

/**
 * Decides, by page number, which pages an observer update applies to.
 */
public interface PageMatcher {

	/**
	 * Is the specified page number matching?
	 */
	public abstract boolean isMatching(int pageNumber);
}
