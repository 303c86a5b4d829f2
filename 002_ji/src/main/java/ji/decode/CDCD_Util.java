/*
 * Static helpers for a byte-sum checksum, a 12-bit hash of three chars, and assembly of unsigned
 * integers from little-endian bytes, big-endian chars and big-endian bytes; the constructor only
 * forwards to the superclass.
 */
package ji.decode;

@SuppressWarnings("all")
class CDCD_Util extends jiDecodeCDCDConst
{
  public CDCD_Util(Object caller, String className) {
    super(caller, className); }
  
  /**
   * Sums count unsigned bytes starting at data_p: 64 at a time unrolled, then the tail one by one;
   * a count of zero or less returns 0. Masking with 0xFF makes negative Java bytes count as
   * 128..255, so bytes 0xFF,0x01 sum to 256.
   */
  public static long cdcd_csum(byte[] data, int data_p, int count) {
    long sum = 0L;
    int block_cnt = count;
    
    while (block_cnt >= 64)
    {
      sum = sum + (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF) + 
        (data[(data_p++)] & 0xFF) + (data[(data_p++)] & 0xFF);
      
      block_cnt -= 64;
    }
    while (block_cnt > 0)
    {
      sum += (data[(data_p++)] & 0xFF);
      block_cnt--;
    }
    
    return sum;
  }
  

  /**
   * Shifts bind tighter than ^, so this is (c0<<8) ^ (c1<<4) ^ c2, then multiplied by 40543,
   * shifted right 4 and masked to 0..4095; for chars 1,0,0: 256*40543=10379008, >>4 gives 648688,
   * &0xFFF gives 1520.
   */
  public static int HASH(char[] key, int key_p)
  {
    long hash = key[key_p] << 8 ^ key[(key_p + 1)] << 4 ^ key[(key_p + 2)];
    hash = hash * 40543L >> 4 & 0xFFF;
    
    return (int)hash;
  }
  

  /**
   * Little-endian unsigned 32-bit value: bytes 0x01,0x02,0x03,0x04 give 0x04030201; masking keeps
   * each term non-negative, so the result lies in 0..2^32-1.
   */
  public static long DESERIALIZE_LW(byte[] src, int src_p)
  {
    return src[(src_p++)] & 0xFF | 
      (long)(src[(src_p++)] & 0xFF) << 8 | 
      (long)(src[(src_p++)] & 0xFF) << 16 | 
      (long)(src[src_p] & 0xFF) << 24;
  }
  

  /**
   * Big-endian 32-bit value using only the low 8 bits of each char: 0x01,0x02,0x03,0x04 give
   * 0x01020304.
   */
  public static long LSWAP(char[] link, int link_p)
  {
    long id = 0L;
    
    id |= (long)(link[(link_p++)] & 0xFF) << 24;
    id |= (long)(link[(link_p++)] & 0xFF) << 16;
    id |= (long)(link[(link_p++)] & 0xFF) << 8;
    id |= link[link_p] & 0xFF;
    
    return id;
  }
  

  /**
   * Big-endian unsigned 16-bit value: bytes 0x12,0x34 give 0x1234, at most 65535.
   */
  public static long SWAP(byte[] link, int link_p)
  {
    long id = 0L;
    
    id |= (link[(link_p++)] & 0xFF) << 8;
    id |= link[link_p] & 0xFF;
    
    return id;
  }
}
