/*
 * Static string helpers that treat carriage returns and line feeds as removable noise. They strip
 * trailing line breaks, test whether a string holds only line breaks, compare strings ignoring
 * case and whitespace, and take the text after the last delimiter.
 */
package ji.util;

import valritor.util.jiBaseUtil;

public class jiStringUtil
	{
	public static final boolean isEmpty (String strToCheck)
		{
		return (jiBaseUtil.isEmpty (strToCheck));
		}
	
	/**
	 * Removes trailing CR/LF characters first, then applies String.trim.
	 */
	public static String trim (String in)
		{
		return (removeNLCR (in).trim ());
		}
	
	/**
	 * This returns true for null, and for a string whose characters are all CR or LF, including
	 * the empty string, so "ab\n" gives false.
	 */
	public static final boolean noContent (String str)
		{
		boolean isNull = str == null;
		
		if (!isNull)
			{
			final int length = str.length ();
			int index = length - 1;
			
			scan:
			while (index != -1)
				{
				char charAt = str.charAt (index);
				switch (charAt)
					{
					// deliberately allowing fall through on these
					case '\n':	// <NEWLINE>
					case '\r': // <CARRIAGE RETURN>
						{
						index--;
						break;
						}
					default:
						{
						break scan;
						}
					}
				}
			return (index == -1);
			}
		else
			{
			return (isNull);
			}
		}
	
	public static final String removeNLCR (String in)
		{
		String crLess = in;
		
		if (crLess != null)
			{
			// Strips only trailing CR/LF characters, repeatedly, so "a\r\n\n" becomes "a" while
			// "a\nb" is left alone; null is returned unchanged.
			while (crLess.endsWith ("\r") || crLess.endsWith ("\n"))
				crLess = crLess.substring (0, crLess.length () - 1);
			}
		
		return (crLess);
		}
	
	public static boolean equalIgnoreCaseAndWhitespace (String str1, String str2)
		{
		// Both strings are lower-cased and have spaces, tabs, CR and LF removed before a
		// character-by-character comparison. For example, "A b" and "ab" are equal. Null arguments
		// are not accepted.
		char[] cArr1 = str1.toLowerCase ().toCharArray ();
		char[] cArr2 = str2.toLowerCase ().toCharArray ();
		
		cArr1 = removeSpace (cArr1);
		cArr2 = removeSpace (cArr2);
		
		int numEqual = 0;
		
		if (cArr1.length == cArr2.length)
			{
			for (int i = 0; i < cArr1.length; i++)
				{
				if (cArr1[i] == cArr2[i])
					{
					numEqual++;
					}
				else
					{
					break;
					}
				
				}
			}
		
		// Both lengths must match, so an empty first string matches only an empty second string.
		return (cArr1.length == cArr2.length && numEqual == cArr1.length);
		}
	
	private static char[] removeSpace (char[] orig)
		{
		// Kept characters are packed at the front; the array is shrunk to the kept count only when
		// something was removed.
		char[] smaller = new char[orig.length];
		int index = 0;
		
		for (int i = 0; i < orig.length; i++)
			{
			switch (orig[i])
				{
				case ' ':
				case '\n':
				case '\t':
				case '\r':
					break;
				default:
					smaller[index++] = orig[i];
					break;
				}
			}
		
		if (index < smaller.length)
			{
			char[] temp = new char[index];
			System.arraycopy (smaller, 0, temp, 0, temp.length);
			smaller = temp;
			}
		
		return (smaller);
		}
	
	public static String substringAfterLast (String originalString, String delimiter)
		{
		// Input that jiBaseUtil.isEmpty judges empty is returned as it was given; an empty
		// delimiter gives "".
		if (isEmpty (originalString))
			{
			return (originalString);
			}
		else if (isEmpty (delimiter))
			{
			return ("");
			}
		
		int lastIndexOf = originalString.lastIndexOf (delimiter);
		
		// No match, or a delimiter that ends the string, gives "". For example, ("a.b.c", ".")
		// gives "c" and ("a.b.", ".") gives "".
		if (lastIndexOf == -1 || lastIndexOf == originalString.length () - delimiter.length ())
			{
			return ("");
			}
		
		return (originalString.substring (lastIndexOf + delimiter.length ()));
		}

	}
