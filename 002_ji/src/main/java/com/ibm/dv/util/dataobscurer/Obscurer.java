package com.ibm.dv.util.dataobscurer;

/**
 *	Obscures data by XOR-ing each byte with a fixed value.
 */
public class Obscurer {

  /**
   * XOR with the same value twice restores the byte, so one method both obscures and restores.
   * Example: 0x41 ^ 0xAA = 0xEB, and 0xEB ^ 0xAA = 0x41.
   */
  int xORCompare = 0xAA;

  /**
   *  Obfuscates every byte in the specified range of the given byte array.
   *
   *  @param data The byte array containing the data to be obfuscated.
   *  @param startIndex  the first byte to obfuscate
   *  @param length the index after the last byte to obfuscate
   *  @return byte[] the obfuscated byte array
   */
  public final byte[] obfuscateByteArray(byte data[], int startIndex, int length) {
    // The input array is changed in place and returned; no copy is made. length is an exclusive
    // end index, not a count.
    byte ret[] = data;

    for (int i = startIndex; i < length; i++) {
      ret[i] = (byte) (data[i] ^ xORCompare);
    }
    return ret;
  }
  
  /**
   *  Obfuscates the given byte.
   *
   *  @param data The byte value to be obfuscated.
   *  @return the obfuscated byte
   */
  public final int obfuscateByte(int data) {
    // For inputs 0 to 255 the result stays in 0 to 255, since 0xAA touches only the low eight
    // bits.
    return data ^ xORCompare;
  }

  /**
   * Obfuscates the whole byte array that is specified.
   *
   *  @param data The byte array containing the data to be obfuscated.
   *  @return the obfuscated byte array
   */
  public byte[] obfuscateByteArray(byte data[]) {
    return obfuscateByteArray(data, 0, data.length);
  }

}
