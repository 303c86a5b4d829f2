/*
 * Keeps several values per key behind the Map interface: each key holds an ArrayList that put
 * appends to, so repeated puts accumulate rather than replace. get returns only the first element,
 * and getValues returns the whole list. put and putAll spread arrays and lists into separate
 * entries. keySet, values and entrySet expose the backing map, so values() yields the lists.
 */
package ji.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class jiListMap implements Map
{
	private static final boolean DEBUG = false;
	
	private HashMap theMap = new HashMap();
	
	public jiListMap() {}
	
	public int size() { return theMap.size(); }
	public boolean isEmpty() { return theMap.isEmpty(); }
	public boolean containsKey(Object key) { return theMap.containsKey(key); }
	public boolean containsValue(Object value) { return theMap.containsValue(value); }
	
	public Object get(Object objKey)
	{
		Object valueToReturn = null;
		Object oRequestedValue = theMap.get(objKey);
		if (oRequestedValue instanceof List)
		{
			List l = (List)oRequestedValue;
			if (!l.isEmpty())
			{
				valueToReturn = l.get(0);
			}
		}
		else
		{
			valueToReturn = oRequestedValue;
		}
		return valueToReturn;
	}
	
	public List getValues(Object objKey)
	{
		List values = null;
		Object oRequestedValue = theMap.get(objKey);
		
        // This is the stored list itself, so changing it changes the map; a missing key yields a
        // fresh empty list.
        if (oRequestedValue instanceof ArrayList)
        {
            values = (ArrayList)oRequestedValue;
        }
        else
        {
            values = new ArrayList(1); 
            if (oRequestedValue != null) { values.add(oRequestedValue); }
        }
		return values;
	}
	
	public Object put(Object objKey, Object objDesiredValue)
	{
		// Only put writes to theMap, so every stored value is an ArrayList and this cast holds.
		ArrayList values = (ArrayList)theMap.get(objKey);
		// A null for a new key stores nothing, but for a key that already has a list it is
		// appended like any other value.
		if ((values == null) && (objDesiredValue == null))
		{
			return null;
		}
		else if (values == null)
		{
			values = new ArrayList();
			theMap.put(objKey, values);
		}
		// An array is spread element by element, so putting {a, b} under k gives the list [a, b],
		// not [[a, b]].
		if (objDesiredValue instanceof Object[])
		{
			Object[] objArray = (Object[])objDesiredValue;
			for (int i = 0; i < objArray.length; i++)
			{
				values.add(objArray[i]);
			}
		}
		else
		{
			values.add(objDesiredValue);
		}
		return null; //don't send anything back because the values in theMap are List objects
	}
	
	public void addAll(Object objKey, List values)
	{
		for (Object val : values)
		{
			put(objKey, val);
		}
	}
	
	/**
	 * Returns the whole removed list, not the first value that get would give.
	 */
	public Object remove(Object objKey)
	{
		return theMap.remove(objKey);
	}
	
	public void putAll(Map t)
	{
		Object curValue = null;
		for (Object key : t.keySet())
		{
			curValue = t.get(key);
			if (curValue instanceof List)
			{
				for (Object val : (List)curValue)
				{
					put(key, val);
				}
			}
			else
			{
				put(key, curValue);
			}
		}
	}
	
	public void clear() { theMap.clear(); }
	
	public Set keySet() { return theMap.keySet(); }
	
	public Collection values() { return theMap.values(); }
	
	public Set entrySet() { return theMap.entrySet();
	
	}
        
        public String toString()
        {
            return theMap.toString();
        }
}
