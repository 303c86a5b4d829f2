/*
 * Stores values in a HashMap keyed by String, while an ArrayList records each key once, in the
 * order it was first put. Lookups by key go through the map and lookups by position go through the
 * list, so every mutating method must update both together. keys() is the exception to insertion
 * order: it enumerates a sorted snapshot. getCopy() builds a second instance with its own
 * collections that refer to the same value objects.
 */
package ji.awt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Basic implementation of {@link ji.awt.jiVector} keeping keys in insertion order.
 */
public class VectorImpl implements jiVector {
    /**
     * Holds the same key set as keys at all times; keys supplies the order and the count.
     */
    private final Map<String, Object> map = new HashMap<String, Object>();
    private final List<String> keys = new ArrayList<String>();

    /**
     * Copies the list and the map entries into this instance's new collections, so later puts or
     * removes on either instance do not affect the other.
     */
    private VectorImpl(List<String> l, Map<String, Object> m) {                
        keys.addAll(l);
        map.putAll(m);
    }
    
    /**
     * Instantiate basic implementation of jiVector.
     */
    public VectorImpl() {
    }

    @Override
	public void clear() {
        map.clear();
        keys.clear();
	}

    @Override
	public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
	public Object elementAt(int index) {
        // An index outside 0..size()-1 makes keys.get throw IndexOutOfBoundsException.
        final String key = keys.get(index);
        return map.get(key);
    }

    @Override
	public void ensureCapacity(int index) {
        //do nothing
    }

    @Override
	public Object get(String s) {
        return map.get(s);
    }

    @Override
	public boolean isEmpty() {
        return keys.isEmpty();
    }

    @Override
	public jiKeyEnumeration keys() {
        // The TreeSet sorts keys in natural String order rather than insertion order: puts of "b"
        // then "a" enumerate as "a", "b". Because it is a snapshot, later changes to this vector
        // do not show in the enumeration.
        final TreeSet<String> sortedKeys = new TreeSet<String>(keys);
        return new jiKeyEnumeration() {
            private Iterator<String> it = sortedKeys.iterator();

            @Override
			public String nextElement() {
                return it.next();
            }


            @Override
			public boolean hasMoreElements() {
                return it.hasNext();
            }
        };
    }

    @Override
	public void put(String s, Object obj) {
        // Re-putting an existing key replaces its value but keeps its position: put b, put a, put
        // b leaves keys [b, a].
        if (!map.containsKey(s)) {
            keys.add(s);
        }
        map.put(s, obj);

    }

    @Override
	public void remove(String s) {
        // Null keys are handled in their own branch because equals cannot be called on a null
        // entry.
        if (!map.containsKey(s)) return;
                
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String str = it.next();
            
            if (str != null) {
                if (str.equals(s)) {
                    it.remove();
                    map.remove(str);
                    break;
                }
            } else {
                if (s != null) continue;
                
                it.remove();
                map.remove(str);
                break;
            }            
        }
    }

    @Override
	public void removeElementAt(int index) {
        // The keys after the removed index shift down by one.
        final String key = keys.remove(index);
        map.remove(key);
    }

    @Override
	public int size() {
        return keys.size();
    }
    
    @Override
	public jiVector getCopy(){
    	return new VectorImpl(keys, map);
    }
    
    @Override
	public String toString() {
        return "Length: " + keys.size() + " Keys: " + keys.toString() + " VALUES " + map.toString();
    }

}
