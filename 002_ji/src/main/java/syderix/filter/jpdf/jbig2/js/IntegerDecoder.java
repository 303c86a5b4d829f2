/*
 * Decodes one integer in the constructor, reading bits through the context array that ContextCache
 * holds for the procedure id. Because the array is shared by id, probability state carries over
 * between instances, while prev starts at 1 in each new instance. getResult returns the value, or
 * null for the out-of-band case.
 */
package syderix.filter.jpdf.jbig2.js;

public class IntegerDecoder
{
  private final int[] contexts;

  private final ArithmeticDecoder decoder;

  private int prev = 1;

  private final Integer result;

  public IntegerDecoder(ContextCache contextCache, String procedure, ArithmeticDecoder decoder)
  {
    this.decoder = decoder;
    this.contexts = contextCache.getContexts(procedure);
    boolean sign = readBits(1)==0;
    boolean notLessThanThree = readBits(1)!=0;
    
    int offset = 0;
    
    long value=0;
    // Prefix bits pick a range. Two bits give 0..3, four bits plus 4 give 4..19, six plus 20 give
    // 20..83, eight plus 84 give 84..339, twelve plus 340 give 340..4435, and thirty-two bits are
    // added to 4436.
    if(!notLessThanThree)
    {
      value = readBits(2);
    }
    else
    {
      boolean notLessThanSeven = (readBits(1)!=0);
      if (!notLessThanSeven)
      {
        offset = 4;
        value = readBits(4);
      }
      else
      {
        boolean notLessThanNine = (readBits(1)!=0);
        if (!notLessThanNine)
        {
          offset = 20;
          value = readBits(6);
        }
        else
        {
          boolean notLessThanThirteen = (readBits(1)!=0);
          if (!notLessThanThirteen)
          {
            offset = 84;
            value = readBits(8);
          }
          else
          {
            boolean notLessThanSixtyFour = (readBits(1)!=0);
            if (!notLessThanSixtyFour)
            {
              offset = 340;
              value = readBits(12);
            }
            else
            {
              offset = 4436;
              value = readBits(32);
            }
          }
        }
      }
    }
    value+=offset;
    // A first bit of 0 means non-negative. Example: bits 1, 0, 1, 1 give -3.
    if(sign)
    {
      result = (int)(value);
    }
    else if(value > 0)
    {
      result = (int)(-value);
    }
    else
    {
      // A negative sign with magnitude 0 yields null.
      result = null; // OOB
    }
  }

  public Integer getResult()
  {
    return result;
  }

  private long readBits(int length)
  {
    long v = 0;
    for (int i = 0; i < length; i++)
    {
      int bit = decoder.readBit(contexts, prev);
      // prev grows by one bit per decoded bit until it reaches 256. After that it keeps its low
      // eight bits with bit 8 set, so it stays within 256..511 and inside the 65,536-entry array.
      if (prev < 256)
      {
        prev = (prev << 1) | bit;
      }
      else
      {
        prev = (((prev << 1) | bit) & 511) | 256;
      }
      v = (v << 1) | bit;
    }
    return (v >>> 0);
  }
}
