package ji.util;

import java.util.Vector;

/**
 * Keeps strings sorted in ascending order.
 */
public class jiSort
{
	/** Sorted vector.*/	
	protected final Vector<String> sortedList;
	
	/**
	 * Create new sorted vector.
	 * @param size Initial capacity of the sorted vector in number of elements.
	 * @see java.util.Vector#Vector(int)
	 */
	public jiSort(int size)
	{
		sortedList = new Vector<String>(size);
	}
	
	/**
	 * Adds a string to the list, respecting the alphabetical order.
	 * @param newModule New string to be added to the list.
	 */
	public void push(String newModule)
	{
		int i = 0;
		
		// Using <= 0 places a new string after any equal ones, so duplicates keep their insertion
		// order. The scan is linear in the list size.
		while ((i < sortedList.size()) && (sortedList.elementAt(i).toString().compareTo(newModule) <= 0))
		{
			i++;
		}
		
		sortedList.insertElementAt(newModule, i);
	}
	
	/**
	 * Returns the size of the list.
	 * @return Size of the sortedList vector.
	 */
	public int getSize()
	{
		return sortedList.size();
	}

	/**
	 * Removes the first element and returns its value.
	 * @return Popped element.
	 */
	public String pop()
	{
		// Returns null when the list is empty; otherwise it returns the smallest string.
		String elementValue = null;
		
		if (sortedList.size() > 0)
		{
			elementValue = sortedList.elementAt(0).toString();
			sortedList.removeElementAt(0);
		}
		
		return elementValue;
	}
	
	/**
	 * Returns if there are more elements to be popped.
	 * @return If the list has more values.
	 */
	public boolean hasMoreElements()
	{
		if (sortedList.size() > 0)
		{
			return true;
		}
		return false;
	}
	
	public final void releaseResources()
	{
		// Empties the list; the object can still be used afterwards.
		sortedList.clear();
	}
}
