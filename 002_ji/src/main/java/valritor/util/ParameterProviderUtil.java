package valritor.util;

import java.util.Iterator;
import java.util.Map;

import valritor.logging.jiLogManager;

/**
 * Helpers for reading numbered parameters and for wrapping a map as a parameter provider.
 */
public class ParameterProviderUtil {
	/**
	 * Get an array of strings from numbered parameters e.g. Password1, Password2, etc. 
	 * @param aPrefix The prefix of the parameters.
	 * @param aParameterProvider The parameter provider.
	 * @return An array of strings with the values, or null if none are available.
	 */
	public static final String[] getParameterArray(String aPrefix, jiParameterProvider aParameterProvider) {
		String[] retVal = null;
		
		// search through all the parameter values to find out how many we have
		boolean haveParam = true;
		int counter = 0;
		String reference = "";
		try {
			while (haveParam) {
				// Numbering starts at 1 and stops at the first gap, so with Password1 and
				// Password3 only Password1 is returned.
				String paramName = aPrefix + (counter+1);
				String paramValue = aParameterProvider.getParameterWithDefault(paramName, null);
				if (paramValue != null) {
					counter++;
				} else {
					// no more parameters of this type - exit loop
					haveParam = false;
				}
			}
		} catch (Exception e) {
			// If a lookup throws, counting stops, and the values found so far are still collected.
			jiLogManager.handleException(reference, e);
		}
		
		// Now set the return array elements
		if (counter > 0) {
			// have at least one parameter, create the array with that number of elements
			retVal = new String[counter];
			// set the boolean value to true and set the counter back to 0
			haveParam = true;
			// The second pass repeats the same lookups to fill the array. It assumes the provider
			// returns the same values as in the first pass.
			counter = 0;

			try {
				while (haveParam) {
					String paramName = aPrefix + (counter+1);
					String paramValue = aParameterProvider.getParameterWithDefault(paramName, null);
					if (paramValue != null) {
						// An empty value still counts as an entry, but it is stored as null. For
						// example, "a" and "" give {"a", null}.
						if (paramValue.length() <= 0 ) {
							// if for some reason there is a string of length 0, just set the element to null
							retVal[counter] = null;
						} else {
							retVal[counter] = paramValue;
						}
						counter++;
					} else {
						// no more parameters of this type - exit loop
						haveParam = false;
					}
				}
			} catch (Exception e) {
				jiLogManager.handleException(reference, e);
			}
		}
		return retVal;
	}
	
	/**
	 * Create and return a new NamesParameterProvider for use with a particular map of parameters.
	 * @param aParamMap The parameter map.
	 * @return The NamesParameterProvider to use with that map.
	 */
	public static final NamesParameterProvider create(final Map<String,String> aParamMap) {
		return new NamesParameterProvider() {
			@Override
			public String getParameterWithDefault(String aParameterName, String aDefaultValue) {
				// A missing name gives the supplied default.
				String result = aParamMap.get(aParameterName);
				if (result == null) {
					result = aDefaultValue;
				}
				return result;
			}

			@Override
			public Iterator<String> namesIterator() {
				// The iterator is backed by the map's key set, so changes to the map while
				// iterating follow the map's own rules.
				return aParamMap.keySet().iterator();
			}
		};
	}
}
