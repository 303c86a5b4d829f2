package ji.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Provides basic HTML form encoding, keeping surrogate pairs together when encoding international characters.
 */
public class jiURLEncoder
{
	/** The dont need encoding. */
	static int dontNeedEncoding[] ;

	/** The html characters. */
	static int htmlCharacters[] = { 
		':', '/', '?', '&', '+', '=', '@'
		};
	static {
		// Holds exactly 67 values. A smaller array fails class initialisation, and a larger one
		// leaves zero slots that would mark char 0 as safe.
		dontNeedEncoding = new int[26 + 26 + 10 + 5];	// a-z, A-Z, 0-9, " -_.*"
		int i = 0;
		for (int c = 'a'; c <= 'z'; c++) { dontNeedEncoding[i++] = c; }
		for (int c = 'A'; c <= 'Z'; c++) { dontNeedEncoding[i++] = c; }
		for (int c = '0'; c <= '9'; c++) { dontNeedEncoding[i++] = c; }
		dontNeedEncoding[i++] = ' ';
		dontNeedEncoding[i++] = '-';
		dontNeedEncoding[i++] = '_';
		dontNeedEncoding[i++] = '.';
		dontNeedEncoding[i++] = '*';
	}
	
	/**
	 * The hex values. 
	 */
	static int hexValues[] = new int[22];
	static {
		// 10 digits plus 6 lowercase and 6 uppercase letters fill all 22 slots.
		int i = 0;
		for (int c = '0'; c <= '9'; c++) { hexValues[i++] = c; }
		for (int c = 'a'; c <= 'f'; c++) { hexValues[i++] = c; }
		for (int c = 'A'; c <= 'F'; c++) { hexValues[i++] = c; }		
	}

	// Lowercase and uppercase is 'a'-'A' => 97 - 65 => 32
	final static int caseDiff = ('a' - 'A');

	static String dfltEncName = null;

	/**
	 * Encodes a string with the given character encoding.
	 *
	 * @param s the s
	 * @param enc the enc
	 * @return The encoded jiURLEncoder.
	 * @throws Exception the exception
	 */
	public static String getHtmlEncoded( String s, String  enc ) throws Exception
	{
		// Spaces become '+', and an existing '%' is encoded again as %25.
		return getHtmlEncoded( s, enc, false );
	}

	/**
	 * Encodes a string with the given character encoding.
	 *
	 * @param s the s
	 * @param enc the enc
	 * @param convertEncoded the convertEncoded
	 * @return The encoded jiURLEncoder.
	 * @throws Exception the exception
	 */
	public static String getHtmlEncoded( String s, String  enc, boolean convertEncoded ) throws Exception
	{
		// Keeps '+' for spaces.
		return getHtmlEncoded( s, enc, convertEncoded, true );
	}

    /**
     * Encodes a string with the given character encoding.
     * A space becomes a plus sign <tt>+</tt> or <tt>%20</tt>.
     *
     * @param s the s
     * @param enc the enc
     * @param convertEncoded the convertEncoded
     * @param convertSpaceToPlus the convert space to plus
     * @return The encoded jiURLEncoder.
     * @throws Exception the exception
     */	
	public static String getHtmlEncoded( String s, String  enc, boolean convertEncoded, boolean convertSpaceToPlus ) throws Exception
	{
		boolean needToChange = false ;

		int maxBytesPerChar = 10 ;
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
		// An unknown encoding name throws here, even for an empty string. s must not be null.
		OutputStreamWriter writer = new OutputStreamWriter(buf, enc);

		for (int i = 0; i < s.length(); i++)
		{
			int c = (int) s.charAt(i);
			boolean isSafe = false ;
			for( int j=0;j<dontNeedEncoding.length;j++ )
			{
				if( dontNeedEncoding[j] == c )
				{
					isSafe = true ;
					break ;
				}
			}
			// Check for escaped characters
			if( convertEncoded
				&& !isSafe )
			{
				// Is this an already percent-encoded sequence?
				if( c == '%'
					&& s.length() > i+2 )
				{
					// Keeps a '%' only when two hex digits follow, e.g. "%2F". A trailing "%A"
					// lacks the second character and is encoded as "%25A".
					boolean hasHex = false ;
					char ca1 = s.charAt( i+1 ) ;
					for( int j=0;j<hexValues.length;j++ )
					{
						if( hexValues[j] == ca1 )
						{
							hasHex = true ;
						}
					}
					if( hasHex )
					{
						char ca2 = s.charAt( i+2 ) ;
						for( int j=0;j<hexValues.length;j++ )
						{
							if( hexValues[j] == ca2 )
							{
								isSafe = true ;
								break ;
							}
						}
					}
				}

				// With convertEncoded, the URL delimiters : / ? & + = @ also pass through
				// unencoded.
				for( int j=0;j<htmlCharacters.length;j++ )
				{
					if( htmlCharacters[j] == c )
					{
						isSafe = true ;
						break ;
					}
				}
			}

			if( isSafe )
			{
				if (c == ' ')
				{
					if( convertSpaceToPlus )
					{
						c = '+';
						needToChange = true;
					}
					else
					{
						// Encode the space as %20
						out.append("%2") ;
						c = '0' ;
						needToChange = true;
 					}
				}
				out.append((char)c);
				// Zero is only a flag that the next unsafe character gets a new writer; it is not
				// a byte count.
				maxBytesPerChar = 0;
			}
			else
			{
				try
				{
					if (maxBytesPerChar == 0)
					{
						// Start a fresh writer after a run of safe characters
						writer = new OutputStreamWriter(buf, enc);
						maxBytesPerChar = 10;
					}
					writer.write(c);
					// Write a following low surrogate together with its high surrogate
					if( c >= 0xD800 && c <= 0xDBFF )
					{
						if( i+1 < s.length() )
						{
							int d = (int) s.charAt(i+1);
							if (d >= 0xDC00 && d <= 0xDFFF)
							{
								writer.write(d);
								i++;
							}
						}
					}
					writer.flush();
				}
				catch (IOException e)
				{
					// A character that fails to encode is dropped from the output.
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++)
				{
					out.append('%');
					// Each byte becomes %XY in uppercase hex, e.g. UTF-8 "é" gives %C3%A9.
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch))
					{
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch))
					{
						ch -= caseDiff;
					}
					out.append(ch);
				}
				buf.reset();
				needToChange = true;
			}
		}

		// Returns s itself when no character changed.
		return (needToChange ? out.toString() : s);
    }

}
