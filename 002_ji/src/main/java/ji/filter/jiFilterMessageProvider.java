package ji.filter;

/**
 * Supplies the messages a filter shows for its failure states (tag 0 is the base message; the
 * meaning of further tags is set by the provider) and the filter name they speak for.
 */
public interface jiFilterMessageProvider {

	/**
	 * The message for one failure state; tag 0 asks for the base message, any other tag means what
	 * the provider defines.
	 */
	String getMessage(int messageTag);

	String getFilterName();
}
