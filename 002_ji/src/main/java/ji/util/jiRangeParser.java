package ji.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses a range of integer pages, parsed using a custom format. 
 * <p>Ranges are composed by four possible parameters:</p>
 * <li>{@link #ODD_RANGE} odd page range, representing every odd page in the range.
 * <li>{@link #EVEN_RANGE} even page range, representing every even page in the range.
 * <li>Integer page equals to one and only one page.
 * <li>Integer ranges: two integers separated by a hyphen. The range is inclusive, so a range of "10-20"
 *    includes pages 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 and 20.
 * <p>All of these parameters can be combined into one range string if they're separated by a comma.
 * <p>Integer range elements can overlap each other, the optimization algorithm will join
 * any range to ensure the pageRange is compact.</p>
 * <p>Examples:<br>
 * <li>"1-10,11-20" =&gt; "1-20"<br>
 * <li>"1-10,5-15" =&gt; "1-15"<br>
 * <li>"10,10-20" =&gt; "10-20"<br>
 * <li>"5,10,15" =&gt; "5,10,15"<br>
 * <li>"5-20,2-10" =&gt; "2-20"<br>
 * <li>"5-20,2-6" =&gt; "2-20"<br>
 * <li>"5-20,1-4" =&gt; "1-20"<br>
 * <li>"4-4" =&gt; "4"
 */
public class jiRangeParser
{
	/** Raw pageRange.*/
	final String rawRange;
	/** Optimized pageRange.*/
	final String optimisedRange;
	/** List containing Integer pages and / or Integer [] ranges.*/
	final List<Integer> pageRange;
	/** Whether all even pages are included ({@link #EVEN_RANGE}).*/
	boolean evenPages = false;
	/** Whether all odd pages are included ({@link #ODD_RANGE}).*/
	boolean oddPages = false;
	/** Odd term.*/
	public static final String ODD_RANGE = "odd";
	/** Even term.*/
	public static final String EVEN_RANGE = "even";
	/** Named pageRange term for multiple annotation templates.*/
	public static final String MULTI_ANNOT_TEMPLATE      = "-1";
	/** Named pageRange term for single annotation template.*/
	public static final String SINGLE_ANNOT_TEMPLATE      = "-2";
	
	/**
	 * Constructor that parses the raw range, removing any white space found by spaces, tab or
	 * new line.
	 * @param range Range to be parsed.
	 */
	public jiRangeParser(String range)
	{
		// Whitespace is stripped first so tokens like " 1 - 3" parse as integers; a null range
		// throws here.
		rawRange = range.replaceAll("\\s", "");
		// PageIterator sets oddPages and evenPages as a side effect while it is read, so this call
		// must run before optimizeString, which reads those flags.
		pageRange = optimizeList(new PageIterator(rawRange));
		optimisedRange = optimizeString();
	}
	
	/**
	 * Returns if a pageRange is valid. {@link #MULTI_ANNOT_TEMPLATE} and {@link #SINGLE_ANNOT_TEMPLATE}
	 * are never valid pageRange. Either 'odd' or 'even' string, or any string containing
	 * a comma or a hyphen, is considered a valid pageRange.
	 * @param range PageRange to be considered.
	 * @return If the pageRange is valid or not.
	 */
	public static boolean isValidPageRange(String range)
	{
		// A single page such as "5" has no comma or hyphen and so is not valid; "-1" and "-2"
		// contain a hyphen but are excluded by name first.
		if (range != null && !range.equals(MULTI_ANNOT_TEMPLATE) && !range.equals(SINGLE_ANNOT_TEMPLATE) &&
				(range.indexOf(",") > -1 || range.indexOf("-") > -1 || range.equals(ODD_RANGE) || range.equals(EVEN_RANGE)))
			return true;
		return false;
	}
	
	/**
	 * Optimize range minimizing the size of cluster of ranges. (See {@link jiRangeParser} for
	 * examples).
	 * @param iterator PageIterator used to iterate the tokens.
	 * @return Optimized range.
	 * @see PageIterator
	 */
	@SuppressWarnings("unchecked")
	private List<Integer> optimizeList(PageIterator iterator)
	{
		// Kept sorted ascending with disjoint, non-adjacent elements, each either an Integer page
		// or an Integer[]{start, end} range, even though the declared type is List<Integer>.
		Vector origin = new Vector();
		Object auxObject;
		Iterator iter;
		Integer nextPage;
		int newValue;
		int rangeInit, rangeEnd;
		int nextInit, nextEnd;
		int count = 0;
		
		// The iterator expands "10-20" into eleven single pages, so the list is built one page at
		// a time; null comes back when "odd" or "even" is the last token.
		if (iterator.hasNext())
		{
			nextPage = iterator.next();
			if (nextPage != null)
				origin.add(nextPage);
		}
		while (iterator.hasNext())
		{
			nextPage = iterator.next();
			if (nextPage == null)
				continue;
			newValue = nextPage.intValue();
			
			iter = origin.iterator();
			// count is the index of auxObject so that set and add hit the element just read.
			count = -1;
			while (iter.hasNext())
			{
				count++;
				auxObject = iter.next();
				
				if (auxObject instanceof Integer[])
				{
					rangeInit = ((Integer[])auxObject)[0].intValue();
					rangeEnd = ((Integer[])auxObject)[1].intValue();
				}
				else
				{
					rangeInit = ((Integer)auxObject).intValue();
					rangeEnd = rangeInit;
				}
				
				// Because the list is sorted, the first element above the new page is its
				// insertion point. A page one below extends that element downward: [5-9] plus 4
				// gives [4-9].
				if (newValue < rangeInit)
				{
					if (newValue + 1 == rangeInit)
					{
						origin.set(count, new Integer[] {new Integer(newValue), new Integer(rangeEnd)});
					}
					else
					{
						origin.add(count, new Integer(newValue));
					}
					// Every branch that changes origin breaks at once, so iter is never advanced
					// after the change.
					break;
				}
				else if ((newValue == rangeInit) || (newValue == rangeEnd))
				{
					break;
				}
				else if ((rangeInit < newValue) && (newValue < rangeEnd))
				{
					break;
				}
				else if (newValue > rangeEnd)
				{
					// A page one above the element extends it upward, and if that closes the gap
					// to the next element both are joined: [1-3, 5-7] plus 4 gives [1-7].
					if (newValue == rangeEnd + 1)
					{
						if (origin.size() > count + 1)
						{
							auxObject = origin.get(count + 1);
							if (auxObject instanceof Integer[])
							{
								nextInit = ((Integer[])auxObject)[0].intValue();
								nextEnd = ((Integer[])auxObject)[1].intValue();
							}
							else
							{
								nextInit = ((Integer)auxObject).intValue();
								nextEnd = nextInit;
							}
							
							// join with the following element when the new page bridges the gap
							if (newValue + 1 == nextInit)
							{
								origin.set(count, new Integer[] {new Integer(rangeInit), new Integer(nextEnd)});
								origin.remove(count + 1);
							}
							else
							{
								origin.set(count, new Integer[] {new Integer(rangeInit), new Integer(newValue)});
							}
						}
						else
							origin.set(count, new Integer[] {new Integer(rangeInit), new Integer(newValue)});
						break;
					}
					else if (!iter.hasNext())
					{
						origin.add(new Integer(newValue));
						break;
					}
				}
			}
		}
		return origin;
	}
	
	/**
	 * Rebuilds a pageRange string from the range list ({@link #pageRange} field).
	 * @return Optimized range string.
	 */
	@SuppressWarnings("unchecked")
	private String optimizeString()
	{
		Iterator iter;
		Object objectAux;
		String nextRange = "";
		
		// Even and odd terms are written first, then the pages in ascending order.
		if (evenPages)
			nextRange += EVEN_RANGE + ",";
		if (oddPages)
			nextRange += ODD_RANGE + ",";
		
		iter = pageRange.iterator();
		while (iter.hasNext())
		{
			objectAux = iter.next();
			
			if (objectAux instanceof Integer[])
				nextRange += ((Integer[])objectAux)[0].intValue() + "-" + ((Integer[])objectAux)[1].intValue() + ",";
			else
				nextRange += objectAux.toString() + ",";
		}
		// Drops the trailing comma; an empty range gives "".
		if (!nextRange.equals(""))
			nextRange = nextRange.substring(0, nextRange.length() - 1);
		
		return nextRange;
	}
	
	/**
	 * Returns if the page is contained in this optimized range.
	 * @param page Page to be sought.
	 * @return If a page is contained in a range.
	 */
	@SuppressWarnings("unchecked")
	public boolean contais(int page)
	{
		Iterator iter;
		Object o;
		int indexInit = 0;
		int indexEnd = 0;
		
		// For negative pages, page % 2 is -1, which is still non-zero, so they count as odd.
		if (evenPages && (page % 2 == 0))
			return true;
		if (oddPages && (page % 2 != 0))
			return true;
		
		iter = pageRange.iterator();
		while (iter.hasNext())
		{
			o = iter.next();
			if (o instanceof Integer[])
			{
				indexInit = ((Integer[])o)[0].intValue();
				indexEnd = ((Integer[])o)[1].intValue();
			}
			else
				indexInit = indexEnd = ((Integer)o).intValue();
			
			// Both bounds are inclusive; a single page has indexInit equal to indexEnd.
			if ((page == indexInit)||(page == indexEnd)||((indexInit < page) && (page < indexEnd)))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the iterator of this range.
	 * @return Iterator to pages of this range.
	 */
	public PageIterator getRangeIterator()
	{
		// Built from the optimised string, so the pages come back in ascending order with no
		// duplicates.
		return new PageIterator(optimisedRange);
	}
	
	/**
	 * Returns the optimized pageRange.
	 * @return Optimized range.
	 */
	@Override
	public String toString()
	{
		return optimisedRange;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (evenPages ? 1231 : 1237);
		result = PRIME * result + (oddPages ? 1231 : 1237);
		result = PRIME * result + ((optimisedRange == null) ? 0 : optimisedRange.hashCode());
		result = PRIME * result + ((pageRange == null) ? 0 : Arrays.deepHashCode(pageRange.toArray()));
		result = PRIME * result + ((rawRange == null) ? 0 : rawRange.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// All five fields are compared, matching the fields used by hashCode.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final jiRangeParser other = (jiRangeParser) obj;
		if (evenPages != other.evenPages)
			return false;
		if (oddPages != other.oddPages)
			return false;
		if (optimisedRange == null) {
			if (other.optimisedRange != null)
				return false;
		} else if (!optimisedRange.equals(other.optimisedRange))
			return false;
		if (pageRange == null) {
			if (other.pageRange != null)
				return false;
		} else if (other.pageRange == null || !Arrays.deepEquals(pageRange.toArray(), other.pageRange.toArray()))
			return false;
		if (rawRange == null) {
			if (other.rawRange != null)
				return false;
		} else if (!rawRange.equals(other.rawRange))
			return false;
		return true;
	}

	/**
	 * Iterates the pages of a range, using a StringTokenizer to parse the tokens of the range.
	 */
	public class PageIterator implements Iterator<Integer> 
	{
		/**
		 * True means the next call reads a new comma token; false means the pages of a hyphen
		 * range are still being handed out.
		 */
		boolean rangeFinished = true;
		int startRange;
		int endRange;
		int actualValue;
		StringTokenizer pageTokens;
		
		public PageIterator(String range)
		{
			pageTokens = new StringTokenizer(range, ",");
		}
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			return pageTokens.hasMoreTokens() || !isRangeFinished();
		}
		
		/**
		 * Returns if the current range already ended.
		 * @return If current range has ended.
		 */
		private boolean isRangeFinished()
		{
			return rangeFinished;
		}
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public Integer next()
		{
			if (isRangeFinished())
			{
				// StringTokenizer skips empty tokens, so "-5" gives the single token "5". Any
				// count other than two uses only the first token.
				StringTokenizer value = new StringTokenizer(pageTokens.nextToken(), "-");
				int i;
				
				if (value.countTokens() == 2)
				{
					startRange = Integer.parseInt(value.nextToken());
					endRange = Integer.parseInt(value.nextToken());
					
					if (startRange > endRange)
					{
						i = startRange;
						startRange = endRange;
						endRange = i;
					}
					// "4-4" finishes at once and yields only 4, which is how it becomes "4".
					rangeFinished = (startRange >= endRange);
					actualValue = startRange;
					return new Integer(actualValue);
				}
				else
				{
					// The odd and even terms are matched case-insensitively. They yield no page,
					// so the next token is returned instead, or null when none is left.
					String token = value.nextToken().toLowerCase();
					if (token.equals(ODD_RANGE))
					{
						oddPages = true;
						if (hasNext())
							return next();
						else
							return null;
					}
					else if (token.equals(EVEN_RANGE))
					{
						evenPages = true;
						if (hasNext())
							return next();
						else
							return null;
					}
					else
						actualValue = Integer.parseInt(token);
					return actualValue;
				}
			}
			// For "10-12" the calls return 10, then 11, then 12, and the value 12 marks the range
			// finished.
			actualValue ++;
			if (actualValue >= endRange)
				rangeFinished = true;
			return actualValue;
		}
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
