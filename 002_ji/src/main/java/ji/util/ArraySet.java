package ji.util;

/**
 * This class can be used to hold static sets of strings.
 * Simple, but useful.
 * Note this is not intended to serve generalized set usage,
 * as it is intentionally lightweight and stripped down.
 * 
 */
public class ArraySet
{

	/**
	 * Either spelling matches, and the match ignores case, so "SAVABLE" and "Saveable" are both
	 * found.
	 */
	public static final ArraySet SAVEABLE = new ArraySet(new String[] {"savable", "saveable"});

	public static final ArraySet BURNABLE = new ArraySet("burnable");

	public static final ArraySet BURN = new ArraySet("burn");

	public static final ArraySet LINETRANSPARENT = new ArraySet("linetransparent");

	private String[] nameSet;

	/**
	 * Constructor for the ArraySet object
	 * @param nameSet  a set of strings which can be searched for later
	 */
	public ArraySet(String[] nameSet)
	{
		// The array is held as given, not copied, so later changes to it by the caller change what
		// contains reports.
		this.nameSet = nameSet;
	}

	/**
	 * Constructor for the ArraySet object
	 * @param name  a string which can be searched for later
	 */
	public ArraySet(String name)
	{
		this(new String[] { name });
	}

	/**
	 * Returns true if the name equals any of the strings specified when we constructed this object.
	 * The comparison is done ignoring case.
	 * @param name string to search for
	 * @return boolean
	 */
	public boolean contains(String name)
	{
		// A name that jiUtilSimple.isEmpty rejects is never found; a null entry in the set would
		// throw on the compare.
		if (!jiUtilSimple.isEmpty(name))
		{
			for (String rslt: this.nameSet)
				if (rslt.equalsIgnoreCase(name))
					return true;
		}
		return false;
	}

}
