/*
 * Tells whether inputFileBytes begins with b2 by counting equal bytes over b2's length;
 * checkLength also demands equal lengths, so {1,2,3} versus {1,2} passes only without it.
 */
package ji.util;

public class ByteUtil
{

	
	public static boolean isContainBytes( byte[] inputFileBytes, byte[] b2, boolean checkLength)
	{
		boolean result = false;
		int iMarkerLength = b2.length;
		int iFileLength = inputFileBytes.length;

		if( checkLength && iMarkerLength != iFileLength )
			result = false;
		else if( inputFileBytes.length >= b2.length )
		{
			int iCountOK = 0;
			for( int i = 0, j = 0; j < iMarkerLength && i < inputFileBytes.length; i++, j++ )
				if( inputFileBytes[ i ] == b2[ j ] )
					iCountOK++;
			result = iCountOK == iMarkerLength;
		}
		return result;
	}

}
