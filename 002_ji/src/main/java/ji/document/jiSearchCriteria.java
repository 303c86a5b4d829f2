package ji.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class jiSearchCriteria implements ji.filter.search.jiSearchCriteria, Serializable
{
	private String searchText;
	private boolean caseSensitive;
	private boolean wholeWord;
	private boolean encodeOnWire;
	private boolean multiple;
	
	public jiSearchCriteria(String searchText)
	{
		this.searchText = searchText;
	}
	
	
	/**
	 * Splits the text into quoted phrases and space-separated words. For example, ab "c d" e gives
	 * [ab, c d, e]. An escaped \" does not close a phrase and comes out as a plain quote.
	 */
	public final String[] getSearchTextArray()
	{
		if (searchText == null)
		{
			return null;
		}
		
		// Take into account escaped quotes.		
		// Find <phrases in quotes> or <other strings not containing spaces>.
		// We treat the beginning and end of the whole string as a quote.
		int searchState = 0;
		int searchIndex = 0;
		List strings = new ArrayList();
		
		char lastChar = 0;
		
		// Hunt for phrases.
		for (int i = 0; i < searchText.length(); i++)
		{
			char thisChar = searchText.charAt(i);
			switch (searchState)
			{
				case 0: // State 0, looking for first non-space character.
					if (thisChar == '"')
					{
						searchState = 1;
						// The phrase begins after the opening quote, so the quote itself is not
						// kept.
						searchIndex = i + 1;
					}
					else if (thisChar != ' ')
					{
						searchState = 2;
						searchIndex = i;
					}
						
					break;
					
				case 1: // State 1, collecting quoted string.
					if ((thisChar == '"') && (lastChar != '\\')) // Found closing quote that isn't escaped.
					{
						searchState = 0;
						if (searchIndex < i)  // Don't add an empty string.
						{
							strings.add(searchText.substring(searchIndex, i).replaceAll("\\\\\"", "\""));
						}
					}
					break;
					
				case 2: // State 2, collecting non-quoted string.
					// Only a plain space ends a word; tabs and other whitespace stay in the word.
					if (thisChar == ' ') // Found closing white space.
					{
						searchState = 0;
						strings.add(searchText.substring(searchIndex, i).replaceAll("\\\\\"", "\""));
					}
					break;
			}
			
			lastChar = thisChar;
		}
		
        // Text still open at the end is kept. An unclosed quote keeps the rest of the string, and
        // a trailing word has no space after it.
        if ((searchState == 1) || (searchState == 2)) // Did not get last bit of string - this is the closing quote or space.
        {
        	strings.add(searchText.substring(searchIndex).replaceAll("\\\\\"", "\""));
		}
		
		// Text made only of spaces, or only of empty quotes, gives an empty array rather than
		// null.
		return (String[])strings.toArray(new String[0]);
	}
	
	
	public final void setCaseSensitivity(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}
	
	public final void setWholeWord(boolean wholeWord)
	{
		this.wholeWord = wholeWord;
	}
	
	public final void setEncodeOnWire(boolean encodeOnWire)
	{
		this.encodeOnWire = encodeOnWire;
	}
	public final boolean isEncodeOnWire()
	{
		return this.encodeOnWire;
	}

	public final String getSearchText()
	{
		return searchText;
	}
	
	public final boolean isCaseSensitive()
	{
		return caseSensitive;
	}
	
	public final boolean isWholeWord()
	{
		return wholeWord;
	}

	public final boolean isMultiple()
	{
		return multiple;
	}
	
	public final void setMultiple(boolean multiple)
	{
		this.multiple = multiple;
	}
	
	/**
	 * The text is valid only when it is non-null and non-empty; text of just spaces still counts
	 * as valid.
	 */
	public final boolean isValid()
	{
		if (searchText == null)
		{
			return false;
		}
		if (searchText.length() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public ji.filter.search.jiSearchCriteria getCopy()
	{
		jiSearchCriteria crit = new jiSearchCriteria(searchText);
		crit.setCaseSensitivity(this.caseSensitive);		
		crit.setWholeWord(this.wholeWord);
		crit.setMultiple(this.multiple);
		crit.encodeOnWire = this.encodeOnWire;
		return crit;
	}
	
	/**
	 * Compares text, case, whole word and multiple but not encodeOnWire. A null searchText throws
	 * here. hashCode is not overridden to match.
	 */
	public boolean equals(Object aObj)
	{
		if (!(aObj instanceof ji.filter.search.jiSearchCriteria))
		{
			return false;
		}
		ji.filter.search.jiSearchCriteria criteria = (ji.filter.search.jiSearchCriteria)aObj;
		if (!searchText.equals(criteria.getSearchText()))
		{
			return false;
		}
		if (caseSensitive != criteria.isCaseSensitive())
		{
			return false;
		}
		if (multiple != criteria.isMultiple())
		{
			return false;
		}
		if (wholeWord != criteria.isWholeWord())
		{
			return false;
		}
		return true;
	}
	
	public String toString()
	{
		return searchText + ": caseSensitive=" + caseSensitive + ": wholeWord=" + wholeWord + ": encodeOnWire=" + encodeOnWire + ": multiple=" + multiple;
	}
}
