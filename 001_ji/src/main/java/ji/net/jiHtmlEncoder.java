package ji.net;

/**
 * This class generates a string of characters encoded using HTML numeric character references.
 */
public class jiHtmlEncoder
{
	/**
	 * Gets the hTML unicode string.
	 * 
	 * @param filename the filename
	 * 
	 * @return the hTML unicode string
	 */
	public static final String getHTMLUnicodeString( String filename )
	{
		// null is returned as is. Every other char becomes a decimal reference, even plain ASCII,
		// e.g. "A/" gives "&#65;&#47;".
		String filenameHTML = filename ;
		if( filename != null )
		{
			StringBuffer sb = new StringBuffer() ;
			char[] acharfilename = filename.toCharArray();
			for( int i=0;i<acharfilename.length;i++ )
			{
				// Each UTF-16 unit is written on its own, so a supplementary character gives two
				// references.
				sb.append("&#").append((int)acharfilename[i]).append(";") ;
			}
			filenameHTML = sb.toString() ;
		}
		return filenameHTML ;
	}
}
