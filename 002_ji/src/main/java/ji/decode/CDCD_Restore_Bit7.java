/*
 * The constructor does all the work and keeps nothing afterwards but its cursor fields. For each
 * of num destination bytes it reads one bit from bvect, least significant bit first. A set bit ORs
 * 0x80 into that destination byte. A clear bit leaves the byte as it is, and the destination
 * cursor advances either way.
 */
package ji.decode;

@SuppressWarnings("all")
class CDCD_Restore_Bit7 extends jiDecodeCDCDConst
{
  int dst_p;
  int bvect_p;
  
  int bvect_post_p;
  
  int bits;
  
  int n;
  

  CDCD_Restore_Bit7(byte[] dst, int dst_p, int num, byte[] bvect, int bvect_p, Object caller, String className)
  {
    super(caller, className);
    
    // n is the count of whole bitvector bytes; for example, num=19 gives n=2, which covers 16
    // destination bytes and leaves 3.
    n = (num >> 3);
    this.dst_p = dst_p;this.bvect_p = bvect_p;
    bvect_post_p = (bvect_p + n);
    
    if (n > 0)
    {
      while (this.bvect_p != bvect_post_p)
      {
        // Each bitvector byte is unrolled into eight tests, bit 0 first, so destination byte i of
        // the group takes bit i.
        bits = bvect[(this.bvect_p++)];
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else {
          this.dst_p += 1; }
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else
          this.dst_p += 1;
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else {
          this.dst_p += 1; }
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else
          this.dst_p += 1;
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else {
          this.dst_p += 1; }
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else
          this.dst_p += 1;
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else {
          this.dst_p += 1; }
        bits >>= 1;
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else {
          this.dst_p += 1;
        }
      }
    }
    // The leftover count is num - 8n, which is 0 to 7 (19 - 16 = 3 above); those bits come from
    // the low end of one more bitvector byte, read only when the count is nonzero.
    n = (num - (n << 3));
    if (n > 0)
    {
      bits = bvect[this.bvect_p];
      while (n > 0)
      {
        if ((bits & 1) == 1) { dst[(this.dst_p++)] |= 0x80;
        } else {
          this.dst_p += 1;
        }
        bits >>= 1;
        n--;
      }
    }
  }
}
