package com.renririx.util.datatypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * MultiMap is a Map class that supports the same set of method signatures as 
 * SortedMap. With the difference that adding an object with the same key as an object
 * that already exists in the MultiMap will put both objects in an ArrayList accessible by the key used.
 *
 */
public class MultiMap
{
    /**
     * Every value stored here is an ArrayList of the values for that key, and the keys are kept in
     * TreeMap order, so the keys must be mutually comparable.
     */
    protected TreeMap treeMap = new TreeMap();

    /** 
     * If the given key is already in the MultiList the values in the ArrayList
     * will be added to this object (values). If the key is not found a new pair is 
     * created.
     * @param key a key
     * @param values an ArrayList of values
     */
    public void put(Object key, ArrayList values)
    {
        // For an existing key the values are appended one at a time. For a new key the caller's
        // list itself is stored, so later puts on that key also modify the caller's list.
        if (treeMap.containsKey(key))
        {
            for (int i = 0; i < values.size(); i++)
            {
                put(key, values.get(i));
            }
        }
        else
            treeMap.put(key, values);
    }
    
    /**
     * If the given key is already stored in the multilist, value will be added to the ArrayList stored with the key. Else a new binding will be created.
     * @param key a key
     * @param value a value
     */
    public void put(Object key, Object value)
    {

        // Creates the list the first time a key is seen, so get never returns an empty list for a
        // key that exists.
        ArrayList valuesList = null;
        if (treeMap.containsKey(key))
        {
            valuesList = (ArrayList)treeMap.get(key);
        }
        else
        {
            valuesList = new ArrayList();
            treeMap.put(key, valuesList);
        }
        valuesList.add(value);
    }
    
    /**
     * Returns the size of the MultiMap
     * @return size of the MultiMap
     */
    public int size()
    {
        // Counts distinct keys, not stored values.
        return treeMap.size();
    }
    
    /**
     * Returns true or false depending on if a key with the given name is found or not
     * @param key key to be checked
     * @return true or false depending if the key is found or not
     */
    public boolean containsKey(Object key)
    {
        return treeMap.containsKey(key);
    }
    
    /**
     * Returns the values in the ArrayList represented by the given key
     * @param key key for the values (ArrayList) to be returned
     */
    public Collection get(Object key)
    {
        // Returns the live list, so changes made by the caller show up in the map; returns null
        // for an unknown key.
        return (ArrayList)treeMap.get(key);
    }
    
    /**
     * Returns the keys in the MultiMap
     * @return the keys in the MultiMap
     */
    public ArrayList keySet()
    {
        Object[] arr = treeMap.keySet().toArray();
        ArrayList list = new ArrayList();
        for (int i=0; i<arr.length; i++)
            list.add(arr[i]);
        return list;
    }
    
    /** Returns the values in the Multimap */
    public ArrayList values()
    {
        // Flattens all the lists in ascending key order, keeping insertion order within each key.
        Object[] arr = treeMap.values().toArray();
        ArrayList list = new ArrayList();
        for (int i=0; i<arr.length; i++)
        {
            ArrayList subList = (ArrayList)arr[i];
            for (int j=0; j<subList.size(); j++)
            {
                list.add(subList.get(j));
            }
        }
        return list;
    }
    
    /**
     * Clears the MultiMap
     */
    public void clear()
    {
        treeMap.clear();
    }
}
