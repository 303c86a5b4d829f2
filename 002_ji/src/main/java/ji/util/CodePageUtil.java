/*
 * Maps a numeric ANSI code page ID to a Java charset name through a fixed switch table, sending ID
 * 936 to a runtime probe that picks the first Chinese charset the JVM can encode with.
 */
package ji.util;

import java.io.UnsupportedEncodingException;

/**
Provides a method for backmapping a codepage to a Java standard charset.
*/
public class CodePageUtil
{

	/**
	Given an integer representing a Microsoft ANSI codepage ID, returns
	the name of a standard Java charset which is supported by the
	runtime.
	*/
	public static String getAnsiCodePage( int nID )
	{
		String strCharset = null;
		// Any ID not in the table, including 0 or negative values, falls back to windows-1252, so
		// the result is never null.
		switch( nID )
		{
			case  437 : strCharset = "IBM437"       ; break;
			case  720 : strCharset = "ISO-8859-6"   ; break;
			case  819 : strCharset = "ISO-8859-1"   ; break;
			case  850 : strCharset = "IBM850"       ; break;
			case  852 : strCharset = "IBM852"       ; break;
			case  860 : strCharset = "IBM860"       ; break;
			case  862 : strCharset = "IBM862"       ; break;
			case  863 : strCharset = "IBM863"       ; break;
			case  864 : strCharset = "IBM864"       ; break;
			case  865 : strCharset = "IBM865"       ; break;
			case  866 : strCharset = "IBM866"       ; break;
			case  874 : strCharset = "x-IBM874"     ; break;
			case  932 : strCharset = "windows-31j"  ; break;
			// 936 is the only case resolved at run time instead of by a fixed name.
			case  936 : strCharset = getChinese() ; break;
			case  949 : strCharset = "x-IBM949"     ; break;
			case  950 : strCharset = "x-IBM950"     ; break;
			case 1250 : strCharset = "windows-1250" ; break;
			case 1251 : strCharset = "windows-1251" ; break;
			case 1252 : strCharset = "windows-1252" ; break;
			case 1253 : strCharset = "windows-1253" ; break;
			case 1254 : strCharset = "windows-1254" ; break;
			case 1255 : strCharset = "windows-1255" ; break;
			case 1256 : strCharset = "windows-1256" ; break;
			case 1257 : strCharset = "windows-1257" ; break;
			case 1258 : strCharset = "windows-1258" ; break;
			case 1361 : strCharset = "x-Johab"      ; break;
			case 10000 : strCharset = "x-MacRoman"  ; break; 
			case 10004 : strCharset = "x-MacArabic" ; break;
			case 10005 : strCharset = "x-MacHebrew" ; break; 
			case 10006 : strCharset = "x-MacGreek"  ; break;
			case 10007 : strCharset = "x-MacCyrillic"; break;
			// 10029 shares the windows-1250 name with 1250 rather than having a charset of its
			// own.
			case 10029 : strCharset = "windows-1250"; break;
			case 10081 : strCharset = "x-MacTurkish"; break;
			case 65001 : strCharset = "UTF-8"       ;  break;
			default    : strCharset = "windows-1252";
		}
		return strCharset;
	}

	/**
	 * Probes GB18030, then GBK, by encoding a sample string; String.getBytes throws
	 * UnsupportedEncodingException for an unknown charset name, which moves on to the next choice.
	 */
	public static String getChinese()
	{
		String strCharset = "GB18030";
		try
		{
			"test".getBytes( strCharset ); //only used to test charset
		}
		catch( final UnsupportedEncodingException e )
		{
			strCharset = "GBK";
			try
			{
				"test".getBytes( strCharset ); //only used to test charset
			}
			catch( final UnsupportedEncodingException ex1 )
			{
				// Returned without a probe of its own, as the last option.
				strCharset = "GB2312";
			}
		}
		return strCharset;
	}

}
