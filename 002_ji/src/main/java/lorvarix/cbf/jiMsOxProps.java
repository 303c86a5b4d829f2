/*
 * Constants for reading MAPI properties out of OLE documents: a directory name, eight-byte
 * property entries and two-byte data type codes.
 */
package lorvarix.cbf;

/*templated to make it easy to get MAPI properties out of Microsoft OLE docs*/

public class jiMsOxProps
{
	/**
	 * Unlike the arrays below, this field is not final, so any caller can reassign it.
	 */
	public static String PROPERTIES_DIR = "__properties_version1.0";
	
	/**
	 * The first two bytes of each entry match a type code below; for example, {3, 0} in the code
	 * page entries equals INTEGER_32_BIT.
	 */
	public static final byte[] PID_CLIENT_SUBMIT_TIME = {64, 0, 57, 0, 6, 0, 0, 0};
	
	public static final byte[] PID_CODE_PAGE_ID = {3, 0, -61, 102, 6, 0, 0, 0};
	
	public static final byte[] PID_INTERNET_CODE_PAGE = {3, 0, -34, 63, 6, 0, 0, 0};
	
	public static final byte[] PID_MESSAGE_CODE_PAGE =  {3, 0, -3, 63, 6, 0, 0, 0};
	
	
	//data types:
	
	public static final byte[] INTEGER_16_BIT = {2, 0};
	
	public static final byte[] INTEGER_32_BIT = {3, 0};
	
	public static final byte[] INTEGER_64_BIT = {0x14, 0};
	
	public static final byte[] FLOATING_64_BIT = {0x05, 0};
	
	public static final byte[] BOOLEAN_16_BIT = {0x0B, 0};
	
	public static final byte[] STRING_TYPE = {0x1F, 0};
	
	/**
	 * Differs from STRING_TYPE only in its second byte, 0x10.
	 */
	public static final byte[] MULTIPLE_STRING_TYPE = {0x1F, 0x10};
	
	
}
