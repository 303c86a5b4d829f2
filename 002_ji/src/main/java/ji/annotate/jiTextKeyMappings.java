/*
 * Parses configured key mapping strings of the form key,replacement,modifier... into parallel
 * arrays indexed by mapping number. The accessors then look up one mapping by that index and
 * return false or an empty string when the index is out of range.
 */
package ji.annotate;

import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

/**
 * this class provides configurable text key mappings for text annotations
 */
public class jiTextKeyMappings
{
	// modifiers
	
	private static int CTRL = 0x01;
	private static int SHIFT = 0x02;
	private static int ALT = 0x04;
	
	private static String CTRL_STR = "CTRL";
	private static String SHIFT_STR = "SHIFT";
	private static String ALT_STR = "ALT";

	/**
	 * Parallel arrays with one slot per input string; a slot that is skipped or fails to parse
	 * keeps null strings and whatever modifier bits were set before the failure.
	 */
	private int modifiers[] = null;
	private String replacementString[] = null;
	private String keyToMatch[] = null;
	
	private int count = 0;
	
	/****************************************************************************************************
	 * Constructor
	 */
	public jiTextKeyMappings() { }
	
	/****************************************************************************************************
	 * Constructor
	 * @param keys
	 * @param parentId
	 */
	public jiTextKeyMappings(String keys[], String parentId)
	{
		// count equals the number of input strings, including entries that are later skipped.
		count = keys.length;
		modifiers = new int[count];
		keyToMatch = new String[count];
		replacementString = new String[count];
		
		for( int i = 0; i < count; i++ )
		{
			try
			{
				StringTokenizer stringTokenizer = new StringTokenizer(keys[i], ",");
				// More than two tokens are required, so "a,b" with no modifier is skipped;
				// modifier tokens other than the three names are ignored.
				if ( stringTokenizer.countTokens() > 2 )
				{
					String key = stringTokenizer.nextToken().trim();
					String replacement = stringTokenizer.nextToken().trim();
					while( stringTokenizer.hasMoreTokens() )
					{
						String str = stringTokenizer.nextToken().trim();
						if ( str.equals(SHIFT_STR) )
						{
							modifiers[i] |= SHIFT;
						}
						else if ( str.equals(CTRL_STR) )
						{
							modifiers[i] |= CTRL;
						}
						else if ( str.equals(ALT_STR) )
						{
							modifiers[i] |= ALT;
						}
					}
					
					// A key containing "0x" is decoded by Integer.decode as one character code, so
					// "0x41" becomes the one-character string "A".
					if ( key.indexOf("0x") > -1 )
						keyToMatch[i] = new String((char)Integer.decode(key).intValue()+"");
					else
						keyToMatch[i] = key;
					
					if ( replacement.indexOf("0x") > -1 )
					{
						String key2 = new String(replacement);
						replacementString[i] = "";
						// Consecutive codes are split at each following "0x": "0x410x42" gives
						// "0x41" then "0x42", producing "AB". A replacement that contains "0x" but
						// does not start with it never enters this loop and stays empty.
						while( key2.startsWith("0x") )
						{
							// get first 0x then next 0x marking the next recplacement character
							if ( key2.indexOf("0x", 2) > -1 )
							{
								String replacementChr = key2.substring(0, key2.indexOf("0x", 2));
								replacementString[i] += new String((char)Integer.decode(replacementChr).intValue()+"");
								key2 = key2.substring(key2.indexOf("0x", 2));
							}
							else
							{
								replacementString[i] += new String((char)Integer.decode(key2).intValue()+"");
								key2 = "";
							}
						}
					}					
					else
						replacementString[i] = replacement;
				}
			}
			catch( Exception e )
			{
				// A decode failure throws NumberFormatException, which is logged here;
				// construction then continues with the next entry.
				jiLogManager.logText(parentId, "failed to load text annotation key mapping: " + keys[i]);
			}
		}
	}
	
	/****************************************************************************************************
	 * @return the number of key mappings
	 */
	public int count() {return count;}
	
	/****************************************************************************************************
	 * @param ch
	 * @return
	 */
	public boolean isShift(int ch)
	{
		// This guard also covers the no-argument constructor, where count is 0 and the arrays are
		// null.
		if ( ch >= 0 && ch < count )
		{
			return (modifiers[ch] & SHIFT) > 0;
		}
		
		return false;
	}

	/****************************************************************************************************
	 * @param ch
	 * @return
	 */
	public boolean isCtrl(int ch)
	{
		if ( ch >= 0 && ch < count )
		{
			return (modifiers[ch] & CTRL) > 0;
		}
		
		return false;
	}
	
	/****************************************************************************************************
	 * @param ch
	 * @return
	 */
	public boolean isAlt(int ch)
	{
		if ( ch >= 0 && ch < count )
		{
			return (modifiers[ch] & ALT) > 0;
		}
		
		return false;
	}

	
	/****************************************************************************************************
	 * @param ch
	 * @return
	 */
	public String getReplacementText(int ch)
	{
		// An in-range but skipped slot returns null here rather than "".
		if ( ch >= 0 && ch < count )
			return replacementString[ch];
		
		return "";
	}
	
	/****************************************************************************************************
	 * @param ch
	 * @return
	 */
	public String getKeyChar(int ch)
	{
		if ( ch >= 0 && ch < count )
			return keyToMatch[ch];
		
		return "";
	}
}
