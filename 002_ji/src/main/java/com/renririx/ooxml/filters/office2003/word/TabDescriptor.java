package com.renririx.ooxml.filters.office2003.word;

/**
 * A tab stop's kind (TBD byte): alignment (jc, bits 0-2) and leader (tlc, bits 3-5).
 */
public class TabDescriptor
{
    public int jc;
    public int tlc;

    public TabDescriptor(byte b)
    {
        // Bits 6-7 are ignored. For example, the byte 0x1A gives jc 2 and tlc 3.
        jc = b & 0x07;
        tlc = (b >> 3) & 0x07;
    }
}
