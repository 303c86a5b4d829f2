/*
 * Splits text on a whole delimiter string, not a set of characters, and keeps empty tokens. For
 * example, "a,,b," with "," yields "a", "", "b" and "". All tokens are computed up front in the
 * constructor, then handed out in order. If splitting throws, for example on null text, the trace
 * is printed and no tokens are reported.
 */
package ji.awt;

import java.util.Vector;

import valritor.logging.jiLogManager;

public class jiStringTokenizer
{
	private String text = null;
	private String delimiter = null;
	private Vector split = new Vector();
	private int tokenIndex = 0;
	private int maxTokens = 0;

	public jiStringTokenizer(String text, String delimiter)
	{
		try
		{
			this.text = text;
			this.delimiter = delimiter;
	   	createStringArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final int countTokens()
	{
		return maxTokens;
	}
	
	public final boolean hasMoreTokens()
	{
		return (tokenIndex < maxTokens);
	}
	
	public final String nextToken()
	{
		// Returns null once the tokens run out, rather than throwing.
		if (tokenIndex < maxTokens)
			return (String)split.elementAt(tokenIndex++);
		else
			return null;
	}
	
   private final void createStringArray()
	{
		int start = 0;
		int tokens = 1;
		int index = text.indexOf(delimiter, start);
		
		if (index >= 0)
		{
			String sToken = text.substring(0, index);
			split.addElement(sToken);
	
			while (index >= 0)
			{
				tokens++;
				
				start = index + delimiter.length();
				if (start < text.length())
				{
					index = text.indexOf(delimiter, start);
					if (index >= 0)
						split.addElement(text.substring(start, index));
					else 
						split.addElement(text.substring(start));
				}
				else //finished
				{
					// A delimiter at the very end adds one empty token and ends the loop.
					split.addElement(text.substring(start));
  					index = -1;
				}
			}
		}	 
		else
			split.addElement(text);

		maxTokens = split.size();
		tokenIndex = 0;
   }

	public final void releaseResources()
	{
		try
		{
			if (split != null)
			{
				split.removeAllElements();
				split = null;
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(null, ex);
		}
	}
}
