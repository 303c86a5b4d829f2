package com.renririx.util;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream that also hands out its buffer and the number of valid bytes in it.
 */
public class ByteInputStream extends ByteArrayInputStream
{
    public ByteInputStream(byte[] buffer, int length)
    {
        super(buffer, 0, length);
    }

    public ByteInputStream(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
    }

    /** The whole underlying buffer. */
    public byte[] getBytes()
    {
        // Returns the array itself, not a copy, so writes through it change what the stream reads.
        return buf;
    }

    /** The index one past the last valid byte, the stream's length. */
    public int getCount()
    {
        return count;
    }
}
