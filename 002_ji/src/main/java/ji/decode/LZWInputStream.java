/*
 * Decodes an LZW-compressed byte array into a byte stream. Codes are read most significant bit
 * first, 9 to 12 bits wide, where 256 clears the table and 257 ends the data. fillBuffer decodes
 * one code into a StringTable view (plus at most one extra byte), the read methods drain that
 * before decoding again, and a nonzero destLength caps the output.
 */
package ji.decode;

import java.io.IOException;
import java.io.InputStream;

public class LZWInputStream
  extends InputStream
{
  private static final int EOI_CODE = 257;
  private static final int CLEAR_CODE = 256;
  private static final int MIN_OUTPUTBYTE_SIZE = 1024;
  private final byte[] sourceData;
  private final int sourceLength;
  /**
   * Zero means no output limit.
   */
  private final long destLength;
  private final StringTable stringTable = new StringTable();
  
  private int sourceByte;
  /**
   * Bit reader state: -1 means nothing read yet; bitCount is the next bit of sourceByte to take,
   * from 7 down to 0.
   */
  private int sourceByteIndex = -1;
  private int bitCount;
  private int codeSizeInBits;
  private int numBytesOutput;
  private int lastCode;
  /**
   * Pending output is this view's bytes followed by additionalOutputByte when it is not -1.
   */
  private StringTable.ByteBufferThing outputByteBufferThing;
  private int additionalOutputByte = -1;
  private boolean endOfStream;
  
  protected LZWInputStream(byte[] sourceData, int sourceLength, long destLength)
  {
    this.sourceData = sourceData;
    this.sourceLength = sourceLength;
    this.destLength = destLength;
  }
  
  private void fillBuffer()
  {
    boolean firstTime = false;
    int nextByte = 0;
    int firstCharacter = 0;
    
    // First call: the whole first byte is taken as the high 8 bits of the first code, so readCode
    // only needs one more bit to finish a 9-bit code.
    if (sourceByteIndex == -1) {
      sourceByteIndex = 0;
      nextByte = sourceByte = sourceData[(sourceByteIndex++)] & 0xFF;
      firstCharacter = nextByte;
      codeSizeInBits = 9;
      numBytesOutput = 0;
      lastCode = 0;
      bitCount = 7;
      sourceByte = (sourceData[(sourceByteIndex++)] & 0xFF);
      firstTime = true;
    }
    
    // Stops decoding once the output count reaches a nonzero destLength.
    if ((nextByte == EOI_CODE) || ((destLength != 0L) && (numBytesOutput >= destLength))) {
      return;
    }
    
    int code = readCode(firstTime, firstCharacter);
    StringTable.ByteBufferThing stringData;
    if (code == EOI_CODE) {
      return;
    }
    // After a clear, any run of further clears is skipped and the table reset; the next code is
    // output alone without adding an entry, since no previous string exists.
    if (code == CLEAR_CODE) {
      codeSizeInBits = 9;
      while (code == CLEAR_CODE) {
        code = readCode(false, 0);
      }
      
      stringTable.resetStringTable();
      if (code == EOI_CODE) {
        return;
      }
      outputByteBufferThing = stringTable.getStringData(code, false);
      additionalOutputByte = -1;
      numBytesOutput += outputByteBufferThing.remaining();
    } else if (firstTime)
    {
      outputByteBufferThing = stringTable.getStringData(code, false);
      additionalOutputByte = -1;
      numBytesOutput += outputByteBufferThing.remaining();
    } else {
      // stringData is the previous code's string. If the current code is known, its string is
      // output and the new entry is previous + its first byte; otherwise the output and entry are
      // previous + previous's first byte. For example, previous 'A' (65) with code 258 while count
      // is 258 outputs "AA" and makes entry 258 "AA".
      stringData = stringTable.getStringData(lastCode, false);
      byte firstCharacterOfString;
      if (code < stringTable.getNumCodes()) {
        // The true flag takes the other shared view, so stringData stays valid until add copies
        // it.
        StringTable.ByteBufferThing stringData2 = stringTable.getStringData(code, true);
        firstCharacterOfString = stringData2.getFirst();
        additionalOutputByte = -1;
        outputByteBufferThing = stringData2;
        numBytesOutput += outputByteBufferThing.remaining();
      } else {
        byte first = stringData.getFirst();
        firstCharacterOfString = first;
        additionalOutputByte = (first & 0xFF);
        outputByteBufferThing = stringData;
        numBytesOutput += outputByteBufferThing.remaining() + 1;
      }
      
      stringTable.add(stringData, stringData.remaining() + 1, 
        Byte.valueOf(firstCharacterOfString));
      
      // Width grows one entry early: after the entry that brings count to 511, later codes are
      // read with 10 bits; 1023 gives 11, 2047 gives 12.
      int numCodes = stringTable.getNumCodes();
      if (numCodes == 2047) {
        codeSizeInBits = 12;
      } else if (numCodes == 1023) {
        codeSizeInBits = 11;
      } else if (numCodes == 511) {
        codeSizeInBits = 10;
      }
    }
    
    lastCode = code;
  }
  
  public int read()
    throws IOException
  {
    if (endOfStream) {
      return -1;
    }
    if ((destLength != 0L) && (numBytesOutput > destLength)) {
      return -1;
    }
    // Drain order is the string bytes, then the extra byte, then the next code.
    if ((outputByteBufferThing != null) && (outputByteBufferThing.remaining() > 0)) {
      return outputByteBufferThing.get() & 0xFF;
    }
    if (additionalOutputByte != -1) {
      int o = additionalOutputByte;
      additionalOutputByte = -1;
      return o;
    }
    
    fillBuffer();
    
    if ((outputByteBufferThing == null) || (outputByteBufferThing.remaining() <= 0)) {
      endOfStream = true;
      return -1;
    }
    return outputByteBufferThing.get() & 0xFF;
  }
  
  private int readInternal(byte[] b, int off, int len) throws IOException
  {
    if (endOfStream) {
      return -1;
    }
    if ((destLength != 0L) && (numBytesOutput > destLength)) {
      return -1;
    }
    // Refills only when both the view and the extra byte are empty, then copies as much of the
    // string as fits and appends the extra byte if room remains.
    if (((outputByteBufferThing == null) || (outputByteBufferThing.remaining() <= 0)) && (additionalOutputByte == -1))
    {
      fillBuffer();
      if ((outputByteBufferThing == null) || (outputByteBufferThing.remaining() <= 0)) {
        endOfStream = true;
        return -1;
      }
    }
    
    int written = outputByteBufferThing.writeTo(b, off, len);
    if ((additionalOutputByte != -1) && (len > written)) {
      b[(off + written)] = ((byte)additionalOutputByte);
      additionalOutputByte = -1;
      written++;
    }
    return written;
  }
  
  /**
   * Loops until len bytes are filled or data ends; it returns -1 only if nothing was read and
   * clamps the count to a nonzero destLength.
   */
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int count = 0;
    
    while (len > 0)
    {
      int n = readInternal(b, off, len);
      if (n >= 0)
      {
        count += n;
        off += n;
        len -= n;
      }
      else {
        if (count != 0) break;
        count = -1; break;
      }
    }
    
    if ((count > -1) && (destLength != 0L) && (count > destLength)) {
      count = (int)destLength;
    }
    return count;
  }
  

  public void close() throws IOException
  {
    endOfStream = true;
  }
  
  /**
   * Shifts in bits from sourceByte, moving to the next source byte at each boundary. Running out
   * of source data returns EOI_CODE, discarding any partial bits; with firstByte true and
   * firstCharacter 0x80, one more bit b gives 256|b.
   */
  private int readCode(boolean firstByte, int firstCharacter) {
    int code = firstCharacter;
    
    int codeIndex = firstByte ? 8 : 0;
    while (codeIndex < codeSizeInBits) {
      code <<= 1;
      
      code |= 0x1 & sourceByte >>> bitCount--;
      
      if (bitCount < 0) {
        bitCount = 7;
        if (sourceByteIndex >= sourceLength) {
          code = EOI_CODE;
          return code;
        }
        sourceByte = (sourceData[(sourceByteIndex++)] & 0xFF);
      }
      codeIndex++;
    }
    return code;
  }
}
