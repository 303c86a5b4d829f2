/*
 * Collects bytes as ints in a growable array and returns them in order through next(), which
 * empties the buffer once its last value is read. getBytes() and toString() give the stored values
 * as bytes or as text in the chosen charset, which defaults to UTF-8. Bytes passed to addBytes are
 * stored sign-extended, so next() returns -61 for the byte 0xC3.
 */
package com.ibm.dv.util;

import java.io.UnsupportedEncodingException;

public class EmailByteBuffer {

  private int[] buffer;

  private int initialCapacity;

  private int index;

  private int size;

  private int increment;

  private String charsetName;

  private int currByte;

  private EmailByteBuffer() throws UnsupportedEncodingException {
    this(100, 10, "UTF-8");
  }

  public EmailByteBuffer(int initialCapacity, int increment, String charsetName) throws UnsupportedEncodingException {
    if (charsetName == null) {
      this.charsetName = "UTF-8";
    } else {
      this.charsetName = charsetName;
    }
    // test the charset for supported encoding
    "test".getBytes(this.charsetName);
    this.buffer = new int[initialCapacity];
    this.increment = increment;
    this.index = 0;
    this.size = 0;
    this.currByte = -1;
  }

  public boolean isEmpty() {
    return (this.size == 0 || this.index == this.size);
  }

  public void add(int b) {
    // A full array grows by increment slots only, so capacity 100 with increment 10 becomes 110.
    if (this.size == this.buffer.length) {
      int[] tmp = this.buffer;
      this.buffer = new int[this.size + this.increment];
      System.arraycopy(tmp, 0, buffer, 0, tmp.length);
    }

    this.buffer[this.size++] = b;
  }

  public void addBytes(String input) {
    if (input != null) {
      byte[] inputBytes;
      try {
        inputBytes = input.getBytes(this.charsetName);
        for (byte b : inputBytes) {
          add((int) b);
        }
      } catch (UnsupportedEncodingException e) {
      }
    }
  }

  public int next() {
    if (this.size == 0 || this.index == this.size) {
      return -1;
    } else {
      currByte = this.buffer[this.index++];
      // Consuming the last value sets size and index back to 0, so the next add writes from the
      // front of the array.
      if (this.size == this.index) {
        this.size = 0;
        this.index = 0;
      }
      return currByte;
    }
  }

  public byte[] getBytes() {
    byte[] retVal = new byte[this.size];
    for (int i = 0; i < retVal.length; i++) {
      // Masking undoes the sign extension, turning a stored -61 back into the byte 0xC3.
      retVal[i] = (byte) (this.buffer[i] & 0xFF);
    }
    return retVal;
  }

  public String toString() {
    String newString = "";
    try {
      newString = new String(getBytes(), this.charsetName);
    } catch (UnsupportedEncodingException e) {
    }
    return newString;
  }

  public void addBytes(byte[] input) {
    for (byte b : input) {
      add((int) b);
    }
  }

  public void reset() {
    this.size = 0;
    this.index = 0;
    this.currByte = -1;
    if (this.buffer.length > (this.initialCapacity + 2 * this.increment)) {
      this.buffer = new int[this.initialCapacity];
    }
  }

}
