/*
 * An LZW dictionary that keeps every string end to end in one byte array, indexed by per-code
 * position and length arrays. Codes 0-255 are single bytes, while 256 and 257 hold single zero
 * bytes. Two reusable ByteBufferThing cursors give views into the array, so two strings can be
 * held at once. add appends a viewed string plus one byte, and reset only rewinds the counters.
 */
package ji.decode;

import java.util.Arrays;

public final class StringTable
{
  private static final int NUM_INITIAL_ENTRIES = 256;
  private static final int INITIAL_TABLESIZE = 258;
  private static final int ARRAY_SIZE = 2000;
  private static final byte[] SINGLE_ZERO = new byte[1];
  private static final int[] STARTING_STRING_POSITIONS = new int[258];
  private static final byte[] STARTING_STRINGS = new byte[258];
  private static final int EXPAND_STRINGS_BY = 10000;
  private static final int EXPAND_ARRAYS_BY = 4000;
  
  private final ByteBufferThing first = new ByteBufferThing();
  private final ByteBufferThing second = new ByteBufferThing();
  
  private byte[] strings = new byte[2000];
  
  private int[] stringPositions;
  
  private int[] stringLengths;
  
  private int count;
  
  private int nextAddPosition;
  

  static
  {
    for (int i = 0; i < 258; i++) {
      STARTING_STRING_POSITIONS[i] = i;
      STARTING_STRINGS[i] = ((i < 256) ? (byte)i : 0);
    }
  }
  
  public StringTable() {
    System.arraycopy(STARTING_STRINGS, 0, strings, 0, 258);
    stringPositions = Arrays.copyOf(STARTING_STRING_POSITIONS, 2000);
    stringLengths = new int[2000];
    Arrays.fill(stringLengths, 0, 258, 1);
    count = 258;
    nextAddPosition = 258;
  }
  
  /**
   * Codes not yet defined throw. s picks one of the two shared views, and a new call overwrites
   * whatever an earlier holder of that view was reading.
   */
  public final ByteBufferThing getStringData(int code, boolean s) {
    if (code >= count) {
      throw new IllegalStateException();
    }
    int start = stringPositions[code];
    int end = start + stringLengths[code];
    
    ByteBufferThing bbt = s ? first : second;
    bbt.position = start;
    bbt.remaining = (end - start);
    return bbt;
  }
  
  /**
   * Grows in steps of 10000 until position is a valid index; length 2000 with position 2500 gives
   * 12000.
   */
  private final void expandStringsToCover(int position) {
    int l = strings.length;
    for (; l <= position; l += 10000) {}
    if (l > strings.length) strings = Arrays.copyOf(strings, l);
  }
  
  private final void expandArraysToCover(int position) {
    int l = stringPositions.length;
    for (; l <= position; l += 4000) {}
    if (l > stringPositions.length) {
      stringPositions = Arrays.copyOf(stringPositions, l);
      stringLengths = Arrays.copyOf(stringLengths, l);
    }
  }
  
  /**
   * num should equal bbt.remaining() plus one for firstByte, or the stored length won't match the
   * bytes written. Growing first leaves bbt's position valid, since copyOf keeps the contents.
   */
  public final void add(ByteBufferThing bbt, int num, Byte firstByte) {
    expandArraysToCover(count + 1);
    expandStringsToCover(nextAddPosition + num);
    
    stringPositions[count] = nextAddPosition;
    stringLengths[count] = num;
    
    bbt.addToStrings();
    
    if (firstByte != null) {
      strings[nextAddPosition] = firstByte.byteValue();nextAddPosition += 1;
    }
    count += 1;
  }
  
  /**
   * Old entries beyond 258 stay in the arrays but are unreachable, because getStringData rejects
   * codes at or above count.
   */
  public final void resetStringTable() {
    count = 258;
    nextAddPosition = 258;
  }
  
  public final int getNumCodes() {
    return count;
  }
  
  public int getStringLength(int nextCode)
  {
    return stringLengths[nextCode];
  }
  
  final class ByteBufferThing
  {
    private int position;
    private int remaining;
    
    ByteBufferThing() {}
    
    public final byte getFirst()
    {
      return strings[position];
    }
    
    public final int remaining() {
      return remaining;
    }
    
    public final byte get() {
      byte b = strings[position];
      position += 1;
      remaining -= 1;
      return b;
    }
    
    /**
     * Copies the viewed bytes to the end of the same array without moving this view's own position
     * or remaining.
     */
    public final void addToStrings() {
      System.arraycopy(strings, position, strings, nextAddPosition, remaining);
      StringTable.this.nextAddPosition += remaining;
    }
    
    /**
     * Copies min(len, remaining) bytes and advances the view past them.
     */
    public final int writeTo(byte[] out, int off, int len) {
      int toWrite = Math.min(len, remaining);
      System.arraycopy(strings, position, out, off, toWrite);
      remaining -= toWrite;
      position += toWrite;
      return toWrite;
    }
  }
}
