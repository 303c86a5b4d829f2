/*
 * Holds one value whose get and set lock on the holder only when the constructor flag requested
 * it.
 */
package ji.util;

public class jiSynchronizedObject<T>
	{
	/**
	 * Fixed at construction, so every access to one holder uses the same locking mode.
	 */
	private final boolean sync;
	private T value;

	public jiSynchronizedObject (boolean isSync)
		{
		this.sync = isSync;
		}

	public final T getValue()
		{
		if (sync)
			{
			synchronized (this)
				{
				return (value);
				}
			}
		else
			return (value);
		}

	public final void setValue (T v)
		{
		if (sync)
			{
			synchronized (this)
				{
				this.value = v;
				}
			}
		else
			this.value = v;
		}
	
	public final boolean isSynchronized()
		{
		return (sync);
		}
	
	}
