/*
 * Decodes a border descriptor from its 8-byte or its 4-byte layout; any other length throws
 * wordException.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;

public class BorderCode
{
    
    public BorderCode(byte[] bytes)
    {
        // When the signed byte sum equals minus the length (four bytes of -1 sum to -4), the
        // border is flagged nil and every other field keeps its default.
        if (ByteUtils.ArraySum(bytes) == bytes.length * -1)
        {
            this.fNil = true;
        }
        else if (bytes.length == 8)
        {
            this.cv = ByteUtils.ToInt32(bytes, 0);
            this.ico = 0;
            this.dptLineWidth = bytes[4];
            this.brcType = bytes[5];
            // In the 8-byte form, the low 5 bits of this word hold the spacing, bit 32 the shadow
            // flag and bit 64 the frame flag.
            short v = ByteUtils.ToInt16(bytes, 6);
            this.dptSpace = (v & (short)0x001f);
            this.fShadow = (ByteUtils.BitmaskToBool(v, 32));
            this.fFrame = (ByteUtils.BitmaskToBool(v, 64));
        }
        else if (bytes.length == 4)
        {
            char v0 = ByteUtils.ToUInt16(bytes, 0);
            this.dptLineWidth = (byte)(v0 & (char)0xff);
            this.brcType = (byte)((v0 & (char)0xff00) >> 8);
            // In the second word, the low byte is the colour index and bits 8-12 are the spacing;
            // for example, 0x0306 gives ico 6 and dptSpace 3.
            v0 = ByteUtils.ToUInt16(bytes, 2);
            this.ico = (v0 & (char)0xff);
            this.dptSpace = (v0 & (char)0x1f00) >> 8;
        }
        else
        {
            throw new wordException("Cannot parse the struct BRC, the length of the struct doesn't match");
        }

    }
    
    
    public BorderCode()
    {}
    
    
    public boolean fNil ;
    public long ico ;
    public boolean fShadow ;
    public boolean fFrame ;
    public int cv ;

    public byte brcType ;
    public int dptSpace ;
    public byte dptLineWidth ;

   
}
