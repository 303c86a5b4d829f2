/*
 * Holds the constants for a compressed page format, including hash-table geometry, flag bits,
 * page-header offsets and error codes. It also loads a shared table of initial strings from a
 * resource file. The table is a static array that initArrays allocates and fills once, so
 * subclasses such as the LZRW3 decoder call initArrays before they index into Init_Strings.
 */
package ji.decode;

import ji.res.jiRepository;

import valritor.util.jiResponse;

public class jiDecodeCDCDConst
{
	public final static int HASH_STRING_SIZE =32786;
	public final static int MAX_CMP_GROUP =34;
	public final static int MAX_STG = 8;
	public final static int HASH_TABLE_SIZE = 4096;
	/**
	 * Each hash element holds 20 chars: chars 0 to 17 carry string data, char 18 holds the flag
	 * and char 19 holds the source index.
	 */
	public final static int HASH_ELEMENT_SIZE = 20;
	public final static int HASH_FLAG_INDEX = 18;
	public final static int HASH_SRC_INDEX = 19;
	public final static int HASH_FLAG_INITSTG = 1;
	public final static int HASH_FLAG_DST = 2;
	public final static int HASH_FLAG_SRC = 3;
	public final static int HASH_FLAG_NULL = 4;
    
   
	public final static boolean PHYSICAL_COPY = true;
	public final static int FLAG_BYTES =1;
	public final static int FLAG_COPY = 0;
	public final static int FLAG_COMPRESS = 1;
	public final static int BLANK_MIN_BASE = 2;
	public final static int BLANK_MAX_BASE = 129;
	public final static int OLD_BLANK_MAX_RUN = 130;
	public final static char BLANK_CODE_BASE = 0x80;
	public final static char BLANK_RUN_BASE	= (OLD_BLANK_MAX_RUN-4); // 126
	public final static char BLANK = 32;
	public final static char BIT7_ON = 0x80;
	public final static char BIT0_ON = 0x01;
	public final static int ASCII_STGS = 0;
	public final static int BV_STGS = 1;
        
	public final static int COMP_TYPE_MASK = 0x01;
    
	public final static int NEW_BLANKS_FLAG = 0x10;     
	public final static int BV_FLAG = 0x20;
	public final static int BV_FOLLOWS_FLAG = 0x40;
	public final static int BLANK_COMP_FLAG = 0x80;
	public final static int PAGE_HEADER_SIZE = 96;
    
    // Information stored in the page header
	final static public int PAGE_TYPE_OFFSET = 0;
	/**
	 * These offsets are byte positions inside the 96-byte page header.
	 */
	final static public int PRINTOFFSET_OFFSET = 28;
	final static public int PRINTSIZE_OFFSET = 16;
	final static public int COMPRESSION_TYPE_OFFSET = 56;
	final static public int DECOMPRESSED_LENGTH_OFFSET = 60;
	final static public int MAGIC_FN_CHAR_SET_OFFSET = 48;

	final static public long MAGIC_FN_CHAR_SET = 0x54414C4B;
	public final static int FN_COMPRESSION = 0x01;
	public final static int FN_TEXT_PAGE_TYPE = 0xC5;
	public final static int FN_CMP_TEXT_PAGE_TYPE = 0xD5;
	public final static int FN_TEXT_IMAGE_PAGE_TYPE = 0xC6;
	public final static int FN_CMP_TEXT_IMAGE_PAGE_TYPE = 0xD6;
	public final static long CONTEXTMAGIC = 0xB63FD945; 
	public final static int HEADER_BYTES = 12;
    /**
     * This array is static and shared by every instance, and it stays null until initArrays runs.
     */
    public static char[] Init_Strings;
    
    /**
     * The constructor stores nothing, so initArrays must be called before Init_Strings is read.
     */
    public jiDecodeCDCDConst(Object c, String resourceDir)
	{
	}

    public static boolean filled = false;
    /**
     * Both guards are static flags, so while they stay set the array is allocated and filled only
     * once, however many decoders are created.
     */
    public final void initArrays(Object c, String resourceDir) {
        if (filled == false) {
            Init_Strings = new char[HASH_STRING_SIZE];
            FillArray(Init_Strings, c, resourceDir);
            filled = true;
        }
    }
    public static boolean  bHashTableLoaded = false;
  
    final boolean FillArray(char[] Init_Strings, Object p, String resourceDir)
    {
        if (bHashTableLoaded == false) {

            String fileText = "";

            try {
                // Any exception thrown while loading is printed and leaves fileText empty, so
                // nothing is copied.
                byte[] d = jiRepository.loadDataFile(
                        7, 
                        "fnc.dat", "fnc.v1", null, null, resourceDir, true, new jiResponse(), true);


                fileText = new String(d, "UTF8");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only as many chars as both sides hold are copied. For example, a 40,000-char text
            // fills all 32,786 slots, while a shorter text leaves the remaining slots at their
            // default of zero.
            int min = Math.min(fileText.length(), Init_Strings.length);
            char[] chars = fileText.toCharArray();
            for (int i=0; i < min; i++) {
                Init_Strings[i] = chars[i];
            }

            // The flag is set after the copy whether or not the load succeeded, so later calls do
            // not try to load again.
            bHashTableLoaded = true;
        }
        return true;
    }
    
 	public final static long	CheckSum= 2119081;
	/**
	 * Zero means success, and every error code is a negative value from -1001 downward.
	 */
	public final static int		CDCD_NOERROR = 0;
	public final static int		CDCD_ERROR_GENERAL = -1001;
	public final static int		CDCD_ERROR_CHECKSUM = -1002;
	public final static int		CDCD_ERROR_FILEOPEN = -1003;
	public final static int		CDCD_ERROR_OUTBUFLEN = -1004;
	public final static int		CDCD_ERROR_INBUFLEN = -1005;
	public final static int		CDCD_ERROR_BITVECTOR = -1006;
	public final static int 	CDCD_ERROR_BV = -1007;
	public final static int 	CDCD_ERROR_UNCOMPRESSED = -1008;    
}
