/*
 * Implements an adaptive binary arithmetic decoder over data[start, end). The code register is
 * split into chigh (top 16 bits) and clow (low 16 bits); byteIn feeds new bytes into clow, and
 * readBit decodes one bit for a caller-owned context slot. That slot's probability state changes
 * only when readBit renormalises.
 */
package syderix.filter.jpdf.jbig2.js;

/** @noinspection DuplicatedCode*/
public class ArithmeticDecoder
{
  /**
   * Each row of the state table gives the Qe value, the next state after a most-probable symbol,
   * the next state after a least-probable symbol, and whether a least-probable symbol swaps the
   * MPS.
   */
  private static class QeTable
  {
    private final int qe;

    private final int nmps;

    private final int nlps;

    private final int switchFlag;

    private QeTable(int qe, int nmps, int nlps, int switchFlag)
    {
      this.qe = qe;
      this.nmps = nmps;
      this.nlps = nlps;
      this.switchFlag = switchFlag;
    }
  }

  /**
   * The table has 47 rows, and every nmps and nlps value lies in 1..46. A context that starts at
   * zero therefore never indexes past the table.
   */
  private final QeTable[] QeTable_2 = 
  {
    new QeTable(0x5601,  1,  1, 1), new QeTable( 0x3401,  2,  6, 0), 
    new QeTable( 0x1801,  3,  9, 0), new QeTable( 0x0AC1,  4, 12, 0), 
    new QeTable( 0x0521,  5, 29, 0), new QeTable( 0x0221, 38, 33, 0), 
    new QeTable( 0x5601,  7,  6, 1), new QeTable( 0x5401,  8, 14, 0), 
    new QeTable( 0x4801,  9, 14, 0), new QeTable( 0x3801, 10, 14, 0), 
    new QeTable( 0x3001, 11, 17, 0), new QeTable( 0x2401, 12, 18, 0), 
    new QeTable( 0x1C01, 13, 20, 0), new QeTable( 0x1601, 29, 21, 0), 
    new QeTable( 0x5601, 15, 14, 1), new QeTable( 0x5401, 16, 14, 0), 
    new QeTable( 0x5101, 17, 15, 0), new QeTable( 0x4801, 18, 16, 0), 
    new QeTable( 0x3801, 19, 17, 0), new QeTable( 0x3401, 20, 18, 0), 
    new QeTable( 0x3001, 21, 19, 0), new QeTable( 0x2801, 22, 19, 0), 
    new QeTable( 0x2401, 23, 20, 0), new QeTable( 0x2201, 24, 21, 0), 
    new QeTable( 0x1C01, 25, 22, 0), new QeTable( 0x1801, 26, 23, 0), 
    new QeTable( 0x1601, 27, 24, 0), new QeTable( 0x1401, 28, 25, 0), 
    new QeTable( 0x1201, 29, 26, 0), new QeTable( 0x1101, 30, 27, 0), 
    new QeTable( 0x0AC1, 31, 28, 0), new QeTable( 0x09C1, 32, 29, 0), 
    new QeTable( 0x08A1, 33, 30, 0), new QeTable( 0x0521, 34, 31, 0), 
    new QeTable( 0x0441, 35, 32, 0), new QeTable( 0x02A1, 36, 33, 0),
    new QeTable( 0x0221, 37, 34, 0), new QeTable( 0x0141, 38, 35, 0),
    new QeTable( 0x0111, 39, 36, 0), new QeTable( 0x0085, 40, 37, 0),
    new QeTable( 0x0049, 41, 38, 0), new QeTable( 0x0025, 42, 39, 0), 
    new QeTable( 0x0015, 43, 40, 0), new QeTable( 0x0009, 44, 41, 0),
    new QeTable( 0x0005, 45, 42, 0), new QeTable( 0x0001, 45, 43, 0),
    new QeTable( 0x5601, 46, 46, 0) 
  };
  
  private final short[] data;

  private int bytePointer;

  private final int dataEnd;

  private int chigh;

  private int clow;

  private int bitCounter;

  private int codeRange;

  public ArithmeticDecoder(short[] data, int start, int end)
  {
    this.data = data;
    bytePointer = start;
    dataEnd = end;

    // data[start] must exist. Example: for bytes 0x12, 0x34, chigh is 0x12 and byteIn makes clow
    // 0x3400. The 7-bit shift then gives chigh 0x091A, clow 0 and bitCounter 1.
    chigh = data[start];
    clow = 0;

    byteIn();

    chigh = ((chigh << 7) & 0xffff) | ((clow >> 9) & 0x7f);
    clow = (clow << 7) & 0xffff;
    bitCounter -= 7;
    codeRange = 0x8000;
  }

  public void byteIn()
  {
    // After an 0xFF byte, a following byte above 0x8F is not consumed, and 0xFF00 is fed in its
    // place. Otherwise that byte is consumed and supplies only 7 bits, shifted by 9. Past the end,
    // 0xFF00 is fed as well.
    if (bytePointer >= dataEnd || data[bytePointer] == 0xFF)
    {
      int nextByte = bytePointer + 1 < dataEnd ? data[bytePointer + 1] : 0xFF;
      if (nextByte > 0x8F)
      {
        clow += 0xFF00;
        bitCounter = 8;
      }
      else
      {
        bytePointer++;
        clow += (data[bytePointer] << 9);
        bitCounter = 7;
      }
    }
    else
    {
      bytePointer++;
      clow += bytePointer < dataEnd ? data[bytePointer] << 8 : 0xFF00;
      bitCounter = 8;
    }
    // A carry out of clow's 16 bits is moved into chigh.
    if (clow > 0xffff)
    {
      chigh += clow >> 16;
      clow &= 0xffff;
    }
  }

  public int readBit(int []contexts, int pos)
  {
    // contexts are packed into 1 byte:
    // bit 0 is mps
    // bits 1-7 are state index
    int cx_index = (contexts[pos] >> 1);
    int cx_mps = contexts[pos] & 1;
    QeTable qeTableIcx = QeTable_2[cx_index];
    int qeIcx = qeTableIcx.qe;
    int d;
    int codeRange = this.codeRange - qeIcx;
    
    // When chigh < Qe, both outcomes leave a range of Qe. Whether the MPS or the LPS is returned
    // depends on which subinterval was larger.
    if (chigh < qeIcx)
    {
      if (codeRange < qeIcx)
      {
        codeRange = qeIcx;
        d = cx_mps;
        cx_index = qeTableIcx.nmps;
      }
      else
      {
        codeRange = qeIcx;
        d = 1 ^ cx_mps;
        if (qeTableIcx.switchFlag == 1)
        {
          cx_mps = d;
        }
        cx_index = qeTableIcx.nlps;
      }
    }
    else
    {
      chigh -= qeIcx;
      // Fast path: the range still has bit 15 set, so the MPS is returned with no renormalisation
      // and no change to the context state.
      if ((codeRange & 0x8000) != 0)
      {
        this.codeRange = codeRange;

        return cx_mps;
      }
      
      if (codeRange < qeIcx)
      {
        d = 1 ^ cx_mps;

        if (qeTableIcx.switchFlag == 1)
        {
          cx_mps = d;
        }

        cx_index = qeTableIcx.nlps;
      }
      else
      {
        d = cx_mps;
        cx_index = qeTableIcx.nmps;
      }
    }
    // Shifts range and code left together until bit 15 of the range is set, pulling in a byte
    // whenever bitCounter reaches 0. Example: state 0 at range 0x8000 with chigh ≥ 0x5601 leaves
    // 0x29FF, which is below Qe. That decodes LPS 1, switches the MPS to 1, moves to state 1,
    // takes two shifts and stores 3.
    do
    {
      if (bitCounter == 0)
      {
        byteIn();
      }
      codeRange <<= 1;
      chigh = ((chigh << 1) & 0xffff) | ((clow >> 15) & 1);
      clow = (clow << 1) & 0xffff;
      bitCounter--;
    }
    while ((codeRange & 0x8000) == 0);
    this.codeRange = codeRange;

    contexts[pos] = (cx_index << 1) | cx_mps;

    return d;
  }
}
