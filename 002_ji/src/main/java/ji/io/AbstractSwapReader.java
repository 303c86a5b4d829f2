/*
 * Reads big-endian shorts and ints from a byte source that subclasses supply through readByte,
 * readInternal, seek, getFilePointer and length. Bit value 1 of swapFlags turns shorts and ints
 * into little-endian reads. Bit value 2 reverses the bit order inside every byte returned by the
 * bulk read methods. The flags can be changed at any time through setSwap and apply to the next
 * read.
 */
package ji.io;

import java.io.IOException;

public abstract class AbstractSwapReader implements SwapFileReadInterface {
    @Override
    public abstract int readByte() throws IOException;

    protected final int readShortNoSwap() throws IOException {
      // The high byte comes first because Java evaluates the left operand first, so bytes 0x12
      // then 0x34 give 0x1234.
      return (readByte() << 8) + readByte();
    }

    @Override
    public final int readShort() throws IOException {
      // With bit 1 set, the first byte becomes the low byte, so bytes 0x12 then 0x34 give 0x3412
      // instead of 0x1234.
      return (swapFlags & 1) > 0
          ? readByte() + (readByte() << 8)
          : (readByte() << 8) + readByte();
    }

    protected static final int swapShort(int n) {
      // Expects n within 0..0xFFFF; 0x1234 becomes (0x34 << 8) + 0x12 = 0x3412.
      return ((n & 255) << 8) + (n >> 8);
    }

    protected static final int swapInt(int n) {
      // Swaps each half and exchanges the halves, reversing all four bytes: 0x12345678 gives
      // 0x78563412. The mask after n >> 16 discards the sign bits of the arithmetic shift.
      return (swapShort(n & 0xFFFF) << 16) + swapShort(n >> 16 & 0xFFFF);
    }

    @Override
    public int readInt() throws IOException {
        // Assembles the value big-endian first and swaps the whole int afterwards when bit 1 is
        // set.
        int i = readShortNoSwap();
        i <<= 16;
        i += readShortNoSwap();
        return (swapFlags & 1) >0 ? swapInt(i) : i;
    }

    protected abstract int readInternal(byte[] buf, int offset, int length) throws IOException;

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        try {
         int n = readInternal(buf, offset, length);

         if ((swapFlags & 2) > 0) {
             // Reverses only the bytes read, from offset up to offset+n.
             swapBits(buf, offset, n);
         }

        return n;
    } catch (Exception e) {
        return 0;
    }
    }

    protected abstract int readInternal(byte[] buf) throws IOException;

    @Override
    public final int read(byte[] buf) throws IOException {
        try {
         int n = readInternal(buf);

         if ((swapFlags & 2) > 0) {
             swapBits(buf, 0, n);
         }

        return n;
    } catch (Exception e) {
        return 0;
    }
    }

    /** Lookup table that reverses the bit order of each byte value. */
    protected static final byte [] BIT_SWAP;
    static
     {
        byte[] result = new byte[256];
        {
            if (result != null)
            {
                int i = 0;
                int n = 0;
                while (i <256)
                {
                    // Moves bit k of i to bit 7 - k, so 0x01 maps to 0x80 and 0x0F maps to 0xF0.
                    n = ((i & 1)<< 7) + (( (i >>1) & 1)<< 6) + (( (i>>2) & 1)<< 5) + (( (i>>3) & 1)<<4) + (( (i>>4) & 1)<<3) + (( (i>>5) & 1) <<2) +
                    (( (i >>6) & 1)<<1) + (( (i >>7) & 1)<<0);
                    result[i] = (byte)n;
                    i++;
                }
            }
        }
        BIT_SWAP = result;
    }

    protected final void swapBits(final byte[] buf, final int offset, final int length) {
      for (int index = offset; index < offset + length; ++index )
      {
          // The mask turns the signed byte into an index from 0 to 255; for example, byte -128
          // becomes index 128.
          buf[index] = BIT_SWAP[buf[index] & 255] ;
      }
    }

    @Override
    public abstract void seek(long pos) throws IOException;

    @Override
    public abstract long getFilePointer() throws IOException;

    @Override
    public abstract long length() throws IOException;

    /**
     * Bit value 1 selects little-endian shorts and ints; bit value 2 selects bit reversal in bulk
     * reads.
     */
    protected int swapFlags = 0;

    @Override
    public void setSwap(int flags) {
        swapFlags = flags;
    }

    @Override
    public int getSwap() {
        return swapFlags;
    }
}
