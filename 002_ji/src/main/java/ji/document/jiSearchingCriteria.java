/*
 * Extends the search criteria with a local find id and a flag that records whether the search runs
 * on the server.
 */
package ji.document;

public class jiSearchingCriteria extends jiSearchCriteria
{
	private int localFindId;
	
	public jiSearchingCriteria(String searchText, int localId)
	{
		super(searchText);
		localFindId = localId;
	}
	
	public int getLocalFindId()
	{
		return localFindId;
	}
	
	public void setLocalFindId(int anId)
	{
		localFindId = anId;
	}
	
	boolean searchingRemotely = false;
	
	public boolean isSearchingRemotely()
	{
		return searchingRemotely;
	}
	
	public void setServerFind(boolean aBool)
	{
		searchingRemotely = aBool;
	}
	
	/**
	 * Equal only when the other object is also this type, the base fields match and the find ids
	 * match. searchingRemotely is ignored.
	 */
	public boolean equals(Object aObj)
	{
		if (aObj == null)
		{
			return false;
		}
		if (!(aObj instanceof jiSearchingCriteria))
		{
			return false;
		}
		else
		{
			if (!super.equals(aObj))
			{
				return false;
			}
			jiSearchingCriteria crit = (jiSearchingCriteria)aObj;
			if (localFindId != crit.localFindId)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The copy carries the text, options and find id but not searchingRemotely, which starts
	 * false.
	 */
	public ji.filter.search.jiSearchCriteria getCopy()
	{
		jiSearchingCriteria crit = new jiSearchingCriteria(getSearchText(), localFindId);
		crit.setCaseSensitivity(this.isCaseSensitive());		
		crit.setWholeWord(this.isWholeWord());
		crit.setMultiple(this.isMultiple());
		crit.setEncodeOnWire(this.isEncodeOnWire());
		return crit;
	}
	
	public String toString()
	{
		return super.toString() + ": " + localFindId;
	}
}
