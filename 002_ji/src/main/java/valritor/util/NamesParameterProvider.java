package valritor.util;

import java.util.Iterator;

/**
 * Parameter provider with the added capability of being able
 * to enumerate the names of the parameters that it currently has
 * available.
 */
public interface NamesParameterProvider extends jiParameterProvider {
	/**
	 * Obtain a list of parameter names.
	 * @return An iterator over the parameter names.
	 */
	public Iterator<String> namesIterator();
}
