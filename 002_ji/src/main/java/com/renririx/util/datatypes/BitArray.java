package com.renririx.util.datatypes;

/**
 * A fixed-length array of bits. Built from bytes, bit 0 is the least significant bit of the first
 * byte, bit 8 that of the second, and so on.
 */
public class BitArray
{
    private final boolean[] bits;

    public BitArray(boolean[] values)
    {
        // The array is copied, so later changes to values do not reach this object.
        bits = values.clone();
    }

    public BitArray(int length)
    {
        bits = new boolean[length];
    }

    public BitArray(int length, byte[] bytes)
    {
        bits = new boolean[length];
        // Bits beyond the given bytes stay false. Example: length 12 from the single byte 0x05
        // sets only bits 0 and 2.
        for (int i = 0; i < length && i / 8 < bytes.length; i++)
            bits[i] = ((bytes[i / 8] >> (i % 8)) & 1) != 0;
    }

    public BitArray(byte[] bytes)
    {
        this(bytes.length * 8, bytes);
    }

    public boolean get(int index)
    {
        return bits[index];
    }

    public void set(int index, boolean value)
    {
        bits[index] = value;
    }

    public int length()
    {
        return bits.length;
    }
}
