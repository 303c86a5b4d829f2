/*
 * Reads three 16-bit values. The first is stored in both ipgd and itxbxs, and the second is
 * dcpDepend. The third is split into a column number and five flag bits.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class BreakDescreptor extends ByteStructure
{

    public BreakDescreptor(VirtualStreamReader _reader ,Integer length)
    {
        super(_reader, length);
        this.ipgd  = _reader.ReadInt16();
        // The same value is exposed under a second name.
        this.itxbxs = this.ipgd;
        this.dcpDepend = _reader.ReadInt16();
         short brauto = _reader.ReadInt16();
         // The low byte is the column and the bits 0x100 to 0x1000 are the flags; for example,
         // 0x0203 gives icol 3 with fColumnBreak set.
         this.icol = ByteUtils.BitmaskToInt(brauto, (short)0x000000FF);
         this.fTableBreak = ByteUtils.BitmaskToBool( brauto,(short)0x00000100);
         this.fColumnBreak = ByteUtils.BitmaskToBool(brauto, (short)0x00000200);
         this.fMarked = ByteUtils.BitmaskToBool(brauto, (short)0x00000400);
         this.fUnk = ByteUtils.BitmaskToBool(brauto, (short)0x00000800);
         this.fTextOverflow = ByteUtils.BitmaskToBool(brauto, (short)0x00001000);

    }
    public int ipgd ;
    public int itxbxs ;

    public int dcpDepend ;
    
    public int icol ;
    public boolean fTableBreak ;
    public boolean fColumnBreak ;
    public boolean fMarked ;
    public boolean fUnk ;
    public boolean fTextOverflow ;
}
