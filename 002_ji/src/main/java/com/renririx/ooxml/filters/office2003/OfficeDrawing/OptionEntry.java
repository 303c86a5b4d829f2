package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * One property of a shape's option table (FOPT entry): the property id, whether its value is a
 * blip id or points to complex data, the 32-bit value and, for complex properties, their data.
 */
public class OptionEntry
{
    public int pid;
    public boolean fBid;
    public boolean fComplex;
    /** the value, unsigned */
    public long op;
    public byte[] opComplex;

    /**
     * The low 14 bits are the id, bit 14 is fBid and bit 15 is fComplex, so 0xC104 gives pid 0x104
     * with both flags set. opComplex is left null here.
     */
    public OptionEntry(int opid, long op)
    {
        this.pid = opid & 0x3FFF;
        this.fBid = (opid & 0x4000) != 0;
        this.fComplex = (opid & 0x8000) != 0;
        this.op = op;
    }
}
