package org.jpedal.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a {@link Map} and only prevents write access to it. Read access to
 * the wrapped map is possible.
 *
 * NOTE: This Map is NOT thread-safe.
 */
public class WriteToSecondMap<K, V> implements Map<K, V> {

	/**
	 * The wrapped map is held read-only, so every write goes to the overlay map below.
	 */
	private final Map<K, V> original;
	/**
	 * NOTE: A Value of {@link #VALUE_NOT_PRESENT} means "Not present"
	 */
	private final Map<K, Object> me = new HashMap<K, Object>();
	/**
	 * The sentinel for hidden keys is compared by identity, so it can never equal a stored value.
	 */
	private static final Object[] VALUE_NOT_PRESENT = new Object[0];

	public WriteToSecondMap(Map<K, V> original) {
		super();
		this.original = Collections.unmodifiableMap(original);
	}

	@Override
	public void clear() {
		me.clear();
		/**
		 * Set a place holder for all entries in original
		 */
		for (Map.Entry<K, V> entry : original.entrySet()) {
			// The original map cannot be changed, so clear() masks each of its keys instead.
			// Entries added only to the overlay map are dropped first.
			me.put(entry.getKey(), VALUE_NOT_PRESENT);

		}
	}

	@Override
	public boolean containsKey(Object key) {
		if (me.containsKey(key)) {
			// If the overlay map holds the key, its entry decides the result even when the
			// original map holds the same key.
			if (me.get(key) == VALUE_NOT_PRESENT) {
				return false;
			}
			return true;
		}

		if (original.containsKey(key)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		if (me.containsValue(value)) {
			return true;
		}
		if (original.containsValue(value)) {
			/**
			 * Search for key and check if own value for that key is set to point of NOT present
			 */
			for (Map.Entry<K, V> entry : original.entrySet()) {
				if (entry.getValue() == value
						|| ((value == null && entry.getValue() == null)) || (value != null && value.equals(entry.getValue()))) {
					// An original entry counts only while the overlay map neither replaces nor hides it.
					if (me.get(entry.getKey()) == null) {
						return true;
					}
				}
			}

			return false;
		}

		return false;
	}

	private Map.Entry<K, V> createEntry(final K key) {
		return new Map.Entry<K, V>() {

			@Override
			public K getKey() {
				return key;
			}

			@Override
			public V getValue() {
				// The value is read through the map at call time, so it reflects later puts and
				// removes.
				return WriteToSecondMap.this.get(key);
			}

			@Override
			public V setValue(V value) {
				return WriteToSecondMap.this.put(key, value);
			}
		};
	}

	@Override
	public java.util.Set<java.util.Map.Entry<K, V>> entrySet() {
		Set<Map.Entry<K, V>> set = new HashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, Object> entry : me.entrySet()) {
			if (entry.getValue() != VALUE_NOT_PRESENT) {
				set.add(createEntry(entry.getKey()));
			}
		}

		for (Map.Entry<K, V> entry : original.entrySet()) {
			// A key that the overlay map holds was already handled in the loop above.
			if (!me.containsKey(entry.getKey())) {
				set.add(createEntry(entry.getKey()));
			}
		}
		return set;
	}

	@Override
	public V get(Object key) {
		Object v = me.get(key);
		if (v == VALUE_NOT_PRESENT) {
			return null;
		}
		// A null in the overlay map is treated as "not overridden", so put(k, null) does not hide
		// the original value of k.
		if (v != null) {
			return (V) v;
		} else {
			return original.get(key);
		}
	}

	@Override
	public boolean isEmpty() {
		for (Map.Entry<K, Object> entry : me.entrySet()) {
			if (entry.getValue() != VALUE_NOT_PRESENT) {
				return false;
			}
		}

		for (Map.Entry<K, V> entry : original.entrySet()) {
			if (me.get(entry.getKey()) != VALUE_NOT_PRESENT) {
				return false;
			}
		}

		return true;
	}

	@Override
	public java.util.Set<K> keySet() {
		Set<K> set = new HashSet<K>();
		for (Map.Entry<K, Object> entry : me.entrySet()) {
			if (entry.getValue() != VALUE_NOT_PRESENT) {
				set.add(entry.getKey());
			}
		}

		for (Map.Entry<K, V> entry : original.entrySet()) {
			// The HashSet merges keys that appear in both maps. size() counts such keys once as
			// well.
			if (me.get(entry.getKey()) != VALUE_NOT_PRESENT) {
				set.add(entry.getKey());
			}
		}

		return set;
	}

	@Override
	public V put(K key, V value) {
		Object v = me.put(key, value);

		if (v == VALUE_NOT_PRESENT) {
			return null;
		}
		if (v != null) {
			return (V) v;
		} else {
			// When the key had no override, the previous value reported is the original map's
			// value.
			return original.get(key);
		}
	}

	@Override
	public void putAll(java.util.Map<? extends K, ? extends V> map) {
		me.putAll(map);
	}

	@Override
	public V remove(Object key) {
		// Removing never touches the original map. It writes the hide marker, even for keys that
		// neither map holds.
		Object oldValue = me.put((K) key, VALUE_NOT_PRESENT);

		if (oldValue == VALUE_NOT_PRESENT) {
			return null;
		}
		else if (oldValue == null) {
			return original.get(key);
		} else {
			return (V) oldValue;
		}
	}

	@Override
	public int size() {
		int size = 0;
		for (Map.Entry<K, Object> entry : me.entrySet()) {
			if (entry.getValue() != VALUE_NOT_PRESENT) {
				size++;
			}
		}

		for (Map.Entry<K, V> entry : original.entrySet()) {
			if (!me.containsKey(entry.getKey())) {
				size++;
			}
		}
		return size;
	}

	@Override
	public Collection<V> values() {
		// The values are collected into a list, so equal values from different keys each
		// appear.
		Collection<V> set = new ArrayList<V>();
		for (Map.Entry<K, Object> entry : me.entrySet()) {
			if (entry.getValue() != VALUE_NOT_PRESENT) {
				set.add((V) entry.getValue());
			}
		}

		for (Map.Entry<K, V> entry : original.entrySet()) {
			if (!me.containsKey(entry.getKey())) {
				set.add(entry.getValue());
			}
		}
		return set;
	}
}
