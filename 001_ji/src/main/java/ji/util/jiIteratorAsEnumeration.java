package ji.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Presents an Iterator (or the iterator of a collection) as an Enumeration, for the servlet APIs
 * that still return Enumerations.
 */
public class jiIteratorAsEnumeration<T> implements Enumeration<T>
{
	private final Iterator<? extends T> iterator;

	public jiIteratorAsEnumeration(Iterator<? extends T> iterator)
	{
		this.iterator = iterator;
	}

	public jiIteratorAsEnumeration(Iterable<? extends T> iterable)
	{
		this(iterable.iterator());
	}

	@Override
	public boolean hasMoreElements()
	{
		// A null iterator acts as an empty enumeration. nextElement then throws
		// NoSuchElementException, as the Enumeration contract requires.
		return iterator != null && iterator.hasNext();
	}

	@Override
	public T nextElement()
	{
		if (iterator == null)
		{
			throw new java.util.NoSuchElementException();
		}
		return iterator.next();
	}
}
