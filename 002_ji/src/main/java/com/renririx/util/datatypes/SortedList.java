package com.renririx.util.datatypes;

import java.util.ArrayList;

/**
 * This class sorts Objects in a list numerically using an integer value as key.
 * Objects can be added to the list and retrieved just like in a Map class.
 * If <i>internalValue</i> is higher than any of the other objects in the list the object will get the highest index 
 * in the list. If the <i>internalValue</i> is lower than all of the other object the object will have index 0 in the list  
 *
 */
public class SortedList
{
    /**
     * keys and values are parallel lists kept in ascending key order, and index i in one always
     * matches index i in the other.
     */
    ArrayList keys = new ArrayList();
    ArrayList values = new ArrayList();

	/**
	 * Creates a SortedList object 
	 */
    public SortedList()
    {

    }

	/**
	 * Returns the list with <i>internalValues</i>.
	 * @return The list with <i>internalValues</i>.
	 */
    public ArrayList getKeys()
    {
        return keys;
    }

	/** 
	 * Returns the list with  inserted Objects. 
	 * @return The list with  inserted Objects.
	 */
	public ArrayList getValues()
    {
        return values;
    }
	
    /** 
	 * Inserts an Object in the list. If <i>internalvalue</i> is higher than any of the objects in the list the object will get the 
	 * highest index in the list. If the <i>internalValue</i> is lower than all of the other object the object will have index 0 in the list  
	 * @param internalValue A numerical value.
	 * @param object Object to be inserted 
	 * @return true to indicate that the operation was successful 
	 */
    public boolean add( int internalValue, Object object )
    {
        int i = 0;
        // The scan stops at the first key that is not smaller, so a duplicate key goes before the
        // earlier entries. Inserting 5 into keys [3,5,7] gives [3,5,5,7] with the new entry at
        // index 1. Each insertion is a linear scan.
        while (keys.size() > 0 && i < keys.size() && internalValue > ((Integer)keys.get(i)).intValue())
        {
            i++;
        }
        keys.add(i, new Integer(internalValue));
        values.add(i, object);
        
        return true;
    }


	/** 
	 * Gets the Object with the <i>value</i> value. If nothing is found null will be returned instead.
	 * @param value A numeric value
	 * @return  The Object 
	 */
	public Object get(int value)
    {
        // Returns the first match, so when keys are duplicated this is the most recently added
        // entry with that key.
        for (int i = 0; i < keys.size(); i++)
        {
            if (((Integer)keys.get(i)).intValue() == value)
            {
                return values.get(i);
            }
        }
        
        return null;
    }

	/** 
	 * Check if there is a Object in the list with value <i>value</i>.
	 * @param value
	 * @return True if a Object with <i>value</i> is found in the list, else false
	 */
	public boolean ContainsKey(int value)
    {
        for (int i = 0; i < keys.size(); i++)
        {
            if (((Integer)keys.get(i)).intValue() == value)
            {
                return true;
            }
        }
        
        return false;
    }

	/** 
	 * Gets the size of the list.
	 * @return  Size of the list.
	 */
	public int Size()
    {
        return keys.size();
    }

	/** 
	 * Replaces the objects with internal value <i>internalValue</i> on the list.
	 * @param internalValue Value of the object to be replaced.
	 * @param object Object to be inserted.
	 */
	public void set(int internalValue, Object object)
    {
        // Replaces every entry with a matching key and leaves the key list unchanged; nothing is
        // added when no key matches.
        for (int index = 0; index < keys.size(); index++)
        {
            if (((Integer)keys.get(index)).intValue() == internalValue)
            {
		
                values.remove(index);
                values.add(index, object);
            }
        }
    }
}
