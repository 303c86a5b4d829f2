package ji.awt;

import java.util.Arrays;

import ji.util.jiSort;

/**
 * Keyed values in growable arrays, in insertion order; {@link #keys()} hands out the keys in the
 * order of the sorter of {@link #getSorter()} (alphabetical here, overridden by subclasses).
 */
@Deprecated
public class jiVectorImpl implements jiVector
{
	protected final String classId;
	protected Object[] elementData;
	protected String[] keyData;
	protected int elementCount;
	/** How much the arrays grow when full; 0 or less doubles them. */
	protected int capacityIncrement;

	public jiVectorImpl(String classId)
	{
		this(classId, 10, 0);
	}

	public jiVectorImpl(String classId, int initialCapacity, int capacityIncrement)
	{
		this.classId = classId;
		// At least one slot, so doubling never stays at zero and a negative capacity does not
		// throw.
		this.elementData = new Object[Math.max(1, initialCapacity)];
		this.keyData = new String[this.elementData.length];
		this.capacityIncrement = capacityIncrement;
	}

	/** The sorter that orders the keys handed out by {@link #keys()}. */
	public jiSort getSorter()
	{
		// A new sorter on every call, sized to the current count; subclasses change the key order
		// only by overriding this.
		return new jiSort(size());
	}

	public final String keyAt(int index)
	{
		if (index < 0 || index >= elementCount)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return keyData[index];
	}

	private int indexOf(String key)
	{
		for (int i = 0; i < elementCount; i++)
		{
			// Keys compare by equals and a null key is allowed; every lookup scans linearly.
			if (keyData[i] == null ? key == null : keyData[i].equals(key))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object elementAt(int index)
	{
		if (index < 0 || index >= elementCount)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return elementData[index];
	}

	@Override
	public void removeElementAt(int index)
	{
		if (index < 0 || index >= elementCount)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// Closes the gap and clears the freed last slot so the arrays hold no stale reference.
		int moved = elementCount - index - 1;
		if (moved > 0)
		{
			System.arraycopy(elementData, index + 1, elementData, index, moved);
			System.arraycopy(keyData, index + 1, keyData, index, moved);
		}
		elementCount--;
		elementData[elementCount] = null;
		keyData[elementCount] = null;
	}

	@Override
	public void clear()
	{
		Arrays.fill(elementData, 0, elementCount, null);
		Arrays.fill(keyData, 0, elementCount, null);
		elementCount = 0;
	}

	@Override
	public boolean containsValue(Object value)
	{
		for (int i = 0; i < elementCount; i++)
		{
			if (value == null ? elementData[i] == null : value.equals(elementData[i]))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void ensureCapacity(int n)
	{
		if (n > elementData.length)
		{
			// With length 10, an increment of 0 grows to 20 and an increment of 5 to 15; a larger
			// request n wins over both.
			int grown = capacityIncrement > 0 ? elementData.length + capacityIncrement : elementData.length * 2;
			int size = Math.max(n, grown);
			elementData = Arrays.copyOf(elementData, size);
			keyData = Arrays.copyOf(keyData, size);
		}
	}

	@Override
	public Object get(String key)
	{
		int i = indexOf(key);
		return i < 0 ? null : elementData[i];
	}

	@Override
	public boolean isEmpty()
	{
		return elementCount == 0;
	}

	@Override
	public jiKeyEnumeration keys()
	{
		// The keys are taken at the moment of the call; later changes do not show in the
		// enumeration.
		final jiSort sorter = getSorter();
		for (int i = 0; i < elementCount; i++)
		{
			sorter.push(keyData[i]);
		}
		return new jiKeyEnumeration()
		{
			public boolean hasMoreElements()
			{
				return sorter.hasMoreElements();
			}

			public String nextElement()
			{
				return sorter.pop();
			}
		};
	}

	/** Sets the value of the key, adding the key at the end when new. */
	@Override
	public void put(String key, Object value)
	{
		int i = indexOf(key);
		if (i >= 0)
		{
			elementData[i] = value;
			return;
		}
		ensureCapacity(elementCount + 1);
		keyData[elementCount] = key;
		elementData[elementCount] = value;
		elementCount++;
	}

	@Override
	public void remove(String key)
	{
		int i = indexOf(key);
		if (i >= 0)
		{
			removeElementAt(i);
		}
	}

	@Override
	public int size()
	{
		return elementCount;
	}

	@Override
	public jiVector getCopy()
	{
		// The copy is always a plain jiVectorImpl sharing the value objects, so a subclass's
		// getSorter does not carry over.
		jiVectorImpl copy = new jiVectorImpl(classId, elementData.length, capacityIncrement);
		System.arraycopy(elementData, 0, copy.elementData, 0, elementCount);
		System.arraycopy(keyData, 0, copy.keyData, 0, elementCount);
		copy.elementCount = elementCount;
		return copy;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(classId == null ? "jiVectorImpl" : classId).append('[');
		for (int i = 0; i < elementCount; i++)
		{
			sb.append(i == 0 ? "" : ", ").append(keyData[i]).append('=').append(elementData[i]);
		}
		return sb.append(']').toString();
	}
}
