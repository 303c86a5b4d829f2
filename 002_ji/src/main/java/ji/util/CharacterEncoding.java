package ji.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import ji.io.jiRandomAccess;
import ji.logging.jiLogger;

public class CharacterEncoding
{
	public final static String defaultEncoding = "ISO-8859-1";

	//strings for the ENC_TYPES
	public final static String UTF8 = "UTF-8";
	public final static String UTF16_LE = "UTF-16LE";
	public final static String UTF16_BE = "UTF-16BE";
	public final static String UTF32_BE = "UTF-32BE";
	public final static String UTF32_LE = "UTF-32LE";

	//constants for encodings
	public final static int ENC_UNSPECIFIED = 5;
	/**
	 * These indexes must line up with both BOM_MARKERS and ENC_TYPES.
	 */
	public final static int ENC_UTF_8 = 0;
	public final static int ENC_UTF_16_BE = 1;
	public final static int ENC_UTF_16_LE = 2;
	public final static int ENC_UTF_32_BE = 3;
	public final static int ENC_UTF_32_LE = 4;

	//constants for BOM
	public final static byte[] BOM_UTF_8 = new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };
	public final static byte[] BOM_UTF_16_BE = new byte[] { (byte)0xFE, (byte)0xFF };
	public final static byte[] BOM_UTF_16_LE = new byte[] { (byte)0xFF, (byte)0xFE };
	public final static byte[] BOM_UTF_32_BE = new byte[] { (byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF };
	public final static byte[] BOM_UTF_32_LE = new byte[] { (byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00 };
	/**
	 * All markers are tried and the longest match wins, so a UTF-32 LE marker is found rather
	 * than the UTF-16 LE marker it starts with.
	 */
	public final static byte[][] BOM_MARKERS =
		new byte[][]
		{
		      BOM_UTF_8, BOM_UTF_16_BE,
		      BOM_UTF_16_LE, BOM_UTF_32_BE,
		      BOM_UTF_32_LE
		};

	/**
	 * if you add new encodings, put them above this one to prevent the array bounds
	 * from being exceeded
	 */
	public final static String[] ENC_TYPES = { UTF8, UTF16_BE, UTF16_LE, UTF32_BE, UTF32_LE, null };

	/**
	 * check if the given String contains an internal encoding (ENC_TYPES)
	 * @return byte[]  return null if no binary marker found
	 */
	public static byte[] getBOM( String sCharacterEncoding )
	{
		byte[] bytesResult = null;
		if( sCharacterEncoding != null )
		{
			sCharacterEncoding = sCharacterEncoding.toUpperCase( Locale.ENGLISH );
			// The last ENC_TYPES entry is null and has no BOM, so the loop stops before it. The
			// name must be an exact match after upper-casing, for example "utf-8" becomes "UTF-8".
			for( int i = 0; i < ENC_TYPES.length - 1 && bytesResult == null; i++ )
				if( ENC_TYPES[ i ].equals( sCharacterEncoding ) )
					bytesResult = BOM_MARKERS[ i ];
		}
		return bytesResult;
	}
	
	
	/**
	 * getBOMMarkerIndex
	 * @param bytesFile
	 * @return int
	 */
	private static int getBOMMarkerIndex( byte[] bytesFile )
	{
	        int iIndexResult = ENC_UNSPECIFIED;

	        //look if any markers are contained
	        for( int i = 0; i < BOM_MARKERS.length; i++ )
	        {
	                int iCountOK = 0;
	                byte[] b2 = BOM_MARKERS[ i ];
	                // Needs bytesFile to have at least as many bytes as the longest marker; the
	                // callers pass 4. A marker counts only when all of its bytes match from the
	                // start.
	                for( int j = 0; j < b2.length && bytesFile[ j ] == b2[ j ]; j++ )
	                        iCountOK++;
	                if( iCountOK == b2.length && ( iIndexResult == ENC_UNSPECIFIED || b2.length > BOM_MARKERS[ iIndexResult ].length ) )
	                        iIndexResult = i;
	        }
	        return iIndexResult;
	}


	/**
	 * This method read a File to see if a encoding can be found
	 * returns the byteencoding as a String
	 * @return String
	 * @exception IOException
	 */
	public static String getByteEncoding( jiRandomAccess jiraFile ) throws IOException
	{
	        jiraFile.seek(0);
	        byte[] bytesFile = new byte[ 4 ];
	        jiraFile.read( bytesFile );

	        int iIndex = getBOMMarkerIndex( bytesFile );
	        if( iIndex != ENC_UNSPECIFIED )
	        	jiraFile.seek(BOM_MARKERS[iIndex].length);
	        else jiraFile.seek(0);

	        return ENC_TYPES[ iIndex ];
	}

	/**
	 * This method read a InputStream to see if a encoding can be found
	 * returns the byteencoding as a String
	 * @return String
	 * @exception IOException
	 */
	public static String getByteEncoding( InputStream inStream ) throws IOException
	{
		// The stream must support mark and reset; after reset, reading the marker length again
		// skips only the BOM.
		inStream.mark( 4 );
		byte[] bytesFile = new byte[ 4 ];
		inStream.read( bytesFile );
		int iIndex = getBOMMarkerIndex( bytesFile );
		inStream.reset();
		if( iIndex != ENC_UNSPECIFIED )
			inStream.read( bytesFile, 0, BOM_MARKERS[ iIndex ].length );

		return ENC_TYPES[ iIndex ];
	}

	/**
	 * @param inStream MUST SUPPORT MARK AND RESET
	 * @param defaultCharEnc used when no byte order mark is found
	 * @param sCharacterEncodingAscii if true, us-ascii is replaced by ISO-8859-1
	 * @return the detected or default character encoding
	 */
	public static String getCharEncoding( InputStream inStream, String defaultCharEnc, boolean sCharacterEncodingAscii ) throws IOException
	{
		String sCharacterEncoding = CharacterEncoding.getByteEncoding( inStream );
		
		return getCharEncoding( defaultCharEnc, sCharacterEncodingAscii, sCharacterEncoding );
	}
	
	public static String getCharEncoding( jiRandomAccess jiraFile, String defaultCharEnc, boolean sCharacterEncodingAscii ) throws IOException
    {
        String sCharacterEncoding = CharacterEncoding.getByteEncoding( jiraFile );

        return getCharEncoding( defaultCharEnc, sCharacterEncodingAscii, sCharacterEncoding );
    }

	private static String getCharEncoding( String defaultCharEnc, boolean sCharacterEncodingAscii, String sCharacterEncoding )
	{
		// A BOM always wins, and the default and the renames apply only when no BOM was found. The
		// result can be null when there is no BOM and no default.
		if( sCharacterEncoding == null )
		{
			if( defaultCharEnc != null )
				sCharacterEncoding = defaultCharEnc;
			// A "unicode" name with no BOM is read as ISO-8859-1.
			if( "unicode".equalsIgnoreCase( sCharacterEncoding ) )
				sCharacterEncoding = "ISO-8859-1";
			if( sCharacterEncodingAscii && "us-ascii".equalsIgnoreCase( sCharacterEncoding ) )
				sCharacterEncoding = "ISO-8859-1";

		}
		return sCharacterEncoding;
	}

	/**
	 * Validates a charset for support in this implementation
	 * <p>
	 * Will return a valid charset, otherwise fall back to ISO-8859-1
	 * @param sCharset
	 * @param logger
	 * @return the supported charset
	 */
	public static String validateCharset( String sCharset, jiLogger logger )
	{
		boolean isValid = true;

		try
		{
			"test".getBytes( sCharset );
		}
		catch( final UnsupportedEncodingException ue )
		{
			isValid = false;
			if( logger != null )
				logger.log( "Unsupported character encoding:  " + sCharset, ue );
		}

		//for unsupported ISO- charsets, try again by truncating the last "-" suffix
		if( !isValid )
		{
			// Cuts one hyphen suffix per try, for example "ISO-8859-15-X" is tried as
			// "ISO-8859-15", then "ISO-8859", then "ISO". Only names starting with "ISO" are
			// retried.
			if( sCharset.indexOf( "ISO" ) == 0 && sCharset.indexOf( "-" ) != -1 )
			{
				int i = sCharset.lastIndexOf( '-' );
				while( !isValid && i != -1 )
				{
					sCharset = sCharset.substring( 0, i );
					try
					{
						"test".getBytes( sCharset );
						isValid = true;

						if( logger != null )
							logger.log( "Fallback encoding of " + sCharset + " used." );
					}
					catch( UnsupportedEncodingException ex1 )
					{
						i = sCharset.lastIndexOf( '-' );
					}
				}
			}
		}

		if( !isValid )
		{
			sCharset = "ISO-8859-1";

			if( logger != null )
				logger.log( "Default encoding of " + sCharset + " used." );
		}

		return sCharset;
	}
}
