/*
 * Extends jiParameterMap with a list of keys in first-insertion order and their original case,
 * kept beside the map's normalized keys. Writes through put, putAll and addParameter record a key
 * only when the map does not already hold it, and remove deletes the matching list entry.
 * Positional reads such as keyAt and getParameter(int) look up the list and then read the map by
 * normalized key.
 */
package ji.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Augmentation of HashMap with many useful methods that are helpful for parsing data like
 * request parameters, configuration parameters, etc. This Map keeps an index of the keys
 * in the order they were added.
 * 
 */

public class jiIndexedParameterMap extends jiParameterMap {

	private static final long serialVersionUID = -2466440549869845880L;
	private final boolean matchCase;
	/**
	 * Original-case keys in the order each was first added.
	 */
	private final ArrayList<String> keys;

	public jiIndexedParameterMap(boolean matchCaseSensitive, boolean exceptionOnNull, boolean singleValueOnly) {
		super(exceptionOnNull, singleValueOnly, matchCaseSensitive);
		keys = new ArrayList<String>();
		matchCase = matchCaseSensitive;
	}

	public Object get(final Object key) {
		return super.get(getKey(key.toString()));
	}

	public Enumeration getParameterNames() {
		return new jiIteratorAsEnumeration(keys);
	}

	private String getKey(final String key) {
		String mapKey = null;

		if (matchCase) {
			mapKey = key;
		} else {
			// Case-insensitive maps compare keys in lower case, so "Name" and "name" share one
			// entry.
			mapKey = key.toLowerCase(Locale.ENGLISH);
		}
		return mapKey;
	}

	public boolean containsKey(final Object key) {
		return super.containsKey(getKey(key.toString()));
	}

	public Set<String> keySet() {
		// The copy holds original-case keys; changing it leaves the map unchanged, and unlike
		// getParameterNames it keeps no order.
		return new HashSet<String>(keys);
	}

	public void addParameter(String key, String value, boolean replaceExisting) {
		// A null value deletes the key, both from the map and from the ordered list.
		if (value == null) {
			remove(key);
		} else {

			if (replaceExisting) {
				remove(key);
			}

			this.put(key, value);
		}
	}

	public void addParameter(String key, String value) {
		addParameter(key, value, false);
	}

	public Object put(final String key, final Object value) {
		if (key == null) {
			return null;
		}

		return super.put(updateKey(key), value);
	}

	private String updateKey(final String key) {
		String mapKey = getKey(key);
		// Checked before the store so that a second put of the same key does not add a duplicate
		// list entry.
		if (!super.containsKey(mapKey)) {
			keys.add(key);
		}
		return mapKey;
	}

	public void putAll(final Map<? extends String, ? extends Object> t) {
		if (t == null) {
			return;
		}

		Iterator<? extends String> iter = t.keySet().iterator();
		String key = null;

		while (iter != null && iter.hasNext()) {
			key = iter.next();

			if (key instanceof String) {
				put(key, t.get(key));
			} else {
				throw new IllegalArgumentException("Keys for parameter map must be String");

			}
		}
	}

	public Object remove(Object key) {
		Object removed = null;

		// Non-String keys remove nothing and return null.
		if (key instanceof String) {
			String mapKey = getKey((String) key);
			// The index list is searched by normalized key, as the map is.
			for (int i = 0; i < keys.size(); i++) {
				if (getKey(keys.get(i)).equals(mapKey)) {
					keys.remove(i);
					break;
				}
			}
			removed = super.remove(mapKey);
		}

		return removed;
	}

	public String getParameter(final int keyIndex) {
		final String key = keyAt(keyIndex);
		String param = null;

		if (key != null) {
			param = getParameter(getKey(key));
		}
		return param;

	}

	public String keyAt(final int keyIndex) {
		String key = null;

		// A negative index passes this check and reaches keys.get, which throws
		// IndexOutOfBoundsException.
		if (keys.size() > keyIndex) {
			key = keys.get(keyIndex);
		}
		return key;
	}

	public int getIndexOf(String key) {
		// Matches the original-case text exactly, so in a case-insensitive map "name" is not found
		// when "Name" was added.
		return keys.indexOf(key);
	}

	public String getDelimitedValues(String key, final String delimitter) {
		String delimitedValues = null;
		String[] param = getParameterValues(key, true);

		if (param != null) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < param.length; i++) {
				if (i != 0) {
					b.append(delimitter);
				}
				b.append(param[i]);
			}
			delimitedValues = b.toString();
		}
		return delimitedValues;
	}

}
