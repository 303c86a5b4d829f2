/*
 * Builds two static lookup structures from flat tables of code words when the class loads: one for
 * white runs and one for black runs. Each table row is three shorts: the code's bit pattern as a
 * number, its length in bits, and the value it decodes to. The static block passes each table to a
 * new jiCCITTNode through initialiseTable and stores the int that call returns. All four public
 * fields are therefore final and filled before any other code can read them.
 */
package ji.decode;

public class jiDecodeGCodes
{
  /**
   * Root of the structure built from whitetable; assigned only once, in the static block.
   */
  public static final jiCCITTNode whiteCodes;
  /**
   * Root of the structure built from blacktable, filled the same way as whiteCodes.
   */
  public static final jiCCITTNode blackCodes;
  /**
   * Holds whatever whiteCodes.initialiseTable(whitetable) returns; it is set in the same step that
   * fills whiteCodes.
   */
  public static final int nWhiteMinSizeCodeWord;
  /**
   * Holds the return value of blackCodes.initialiseTable(blacktable).
   */
  public static final int nBlackMinSizeCodeWord;
  /**
   * Marks table rows that have no run length; the last five rows of both tables use -9 as their
   * value.
   */
  public static final int _NoCodeValue = -9;
  
  //white initial table aValue, size(bits), value
  private static final short whitetable[] =
	{
	 53, 8, 0,          // gap of 0 pixels
	 7, 6, 1,           // gap of 1 pixel
         7, 4, 2,           // gap of 2 pixels
         8, 4, 3,
         11, 4, 4,
         12, 4, 5,
         14, 4, 6,
         15, 4, 7,
         19, 5, 8,
         20, 5, 9,
         7, 5, 10,
         8, 5, 11,
         8, 6, 12,
         3, 6, 13,
         52, 6, 14,
         53, 6, 15,
         42, 6, 16,
         43, 6, 17,
         39, 7, 18,
         12, 7, 19,
         8, 7, 20,
         23, 7, 21,
         3, 7, 22,
         4, 7, 23,
         40, 7, 24,
         43, 7, 25,
         19, 7, 26,
         36, 7, 27,
         24, 7, 28,
         2, 8, 29,
         3, 8, 30,
         26, 8, 31,
         27, 8, 32,
         18, 8, 33,
         19, 8, 34,
         20, 8, 35,
         21, 8, 36,
         22, 8, 37,
         23, 8, 38,
         40, 8, 39,
         41, 8, 40,
         42, 8, 41,
         43, 8, 42,
         44, 8, 43,
         45, 8, 44,
         4, 8, 45,
         5, 8, 46,
         10, 8, 47,
         11, 8, 48,
         82, 8, 49,
         83, 8, 50,
         84, 8, 51,
         85, 8, 52,
         36, 8, 53,
         37, 8, 54,
         88, 8, 55,
         89, 8, 56,
         90, 8, 57,
         91, 8, 58,
         74, 8, 59,
         75, 8, 60,
         50, 8, 61,
         51, 8, 62,
         52, 8, 63,
         27, 5, 64,
         18, 5, 128,
         23, 6, 192,
         55, 7, 256,
         54, 8, 320,
         55, 8, 384,
         100, 8, 448,
         101, 8, 512,
         104, 8, 576,
         103, 8, 640,
         204, 9, 704,
         205, 9, 768,
         210, 9, 832,
         211, 9, 896,
         212, 9, 960,
         213, 9, 1024,
         214, 9, 1088,
         215, 9, 1152,
         216, 9, 1216,
         217, 9, 1280,
         218, 9, 1344,
         219, 9, 1408,
         152, 9, 1472,
         153, 9, 1536,
         154, 9, 1600,
         24, 6, 1664,
         155, 9, 1728,
         8, 11, 1792,
         12, 11, 1856,
         13, 11, 1920,
         18, 12, 1984,
         19, 12, 2048,
         20, 12, 2112,
         21, 12, 2176,
         22, 12, 2240,
         23, 12, 2304,
         28, 12, 2368,
         29, 12, 2432,
         30, 12, 2496,
         31, 12, 2560,
         1, 12, -9,         // codes without a run length
         1, 9, -9,
         1, 10, -9,
         1, 11, -9,
         0, 12, -9,
	};
	
  /**
   * Uses the same three-short layout as whitetable. Values run from 0 to 63 in steps of one, then
   * from 64 to 2560 in steps of 64. The pattern column alone does not identify a code: 2 appears
   * with lengths 3, 2 and 4 (values 1, 3 and 6), so pattern and length must be read together. The
   * rows from 1792 to 2560 and the five -9 rows are identical to those in whitetable.
   */
  private static final short blacktable[] =
	{
         55, 10, 0,         // gap of 0 pixels
         2, 3, 1,
         3, 2, 2,
         2, 2, 3,
         3, 3, 4,
         3, 4, 5,
         2, 4, 6,
         3, 5, 7,
         5, 6, 8,
         4, 6, 9,
         4, 7, 10,
         5, 7, 11,
         7, 7, 12,
         4, 8, 13,
         7, 8, 14,
         24, 9, 15,
         23, 10, 16,
         24, 10, 17,
         8, 10, 18,
         103, 11, 19,
         104, 11, 20,
         108, 11, 21,
         55, 11, 22,
         40, 11, 23,
         23, 11, 24,
         24, 11, 25,
         202, 12, 26,
         203, 12, 27,
         204, 12, 28,
         205, 12, 29,
         104, 12, 30,
         105, 12, 31,
         106, 12, 32,
         107, 12, 33,
         210, 12, 34,
         211, 12, 35,
         212, 12, 36,
         213, 12, 37,
         214, 12, 38,
         215, 12, 39,
         108, 12, 40,
         109, 12, 41,
         218, 12, 42,
         219, 12, 43,
         84, 12, 44,
         85, 12, 45,
         86, 12, 46,
         87, 12, 47,
         100, 12, 48,
         101, 12, 49,
         82, 12, 50,
         83, 12, 51,
         36, 12, 52,
         55, 12, 53,
         56, 12, 54,
         39, 12, 55,
         40, 12, 56,
         88, 12, 57,
         89, 12, 58,
         43, 12, 59,
         44, 12, 60,
         90, 12, 61,
         102, 12, 62,
         103, 12, 63,
         15, 10, 64,
         200, 12, 128,
         201, 12, 192,
         91, 12, 256,
         51, 12, 320,
         52, 12, 384,
         53, 12, 448,
         108, 13, 512,
         109, 13, 576,
         74, 13, 640,
         75, 13, 704,
         76, 13, 768,
         77, 13, 832,
         114, 13, 896,
         115, 13, 960,
         116, 13, 1024,
         117, 13, 1088,
         118, 13, 1152,
         119, 13, 1216,
         82, 13, 1280,
         83, 13, 1344,
         84, 13, 1408,
         85, 13, 1472,
         90, 13, 1536,
         91, 13, 1600,
         100, 13, 1664,
         101, 13, 1728,
         8, 11, 1792,
         12, 11, 1856,
         13, 11, 1920,
         18, 12, 1984,
         19, 12, 2048,
         20, 12, 2112,
         21, 12, 2176,
         22, 12, 2240,
         23, 12, 2304,
         28, 12, 2368,
         29, 12, 2432,
         30, 12, 2496,
         31, 12, 2560,
         1, 12, -9,         // codes without a run length
         1, 9, -9,
         1, 10, -9,
         1, 11, -9,
         0, 12, -9,
         };
         
  /**
   * Private and empty, so only this class can create an instance; callers use the static fields.
   */
  private jiDecodeGCodes()
  {
  }
  
  /**
   * Each node must exist before initialiseTable is called on it, and each final field must be
   * assigned exactly once in this block, or the class will not compile.
   */
  static
  {
    //initalise the white code word table for retrieving the code values
    whiteCodes = new jiCCITTNode();
    // The build's return value, not a table entry, becomes nWhiteMinSizeCodeWord.
    nWhiteMinSizeCodeWord = whiteCodes.initialiseTable(whitetable);

    //initalise the black code word table for retrieving the code values
    blackCodes = new jiCCITTNode();
    // Repeats the white steps with blacktable on a second, separate root node.
    nBlackMinSizeCodeWord = blackCodes.initialiseTable(blacktable);
  }      

}
