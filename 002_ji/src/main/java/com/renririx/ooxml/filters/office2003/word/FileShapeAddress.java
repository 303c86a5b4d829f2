/*
 * Reads a shape address record. The five 32-bit coordinate fields are read first, then a 16-bit
 * flag word, then cTxbx.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class FileShapeAddress extends ByteStructure
{

    public FileShapeAddress(VirtualStreamReader _reader, int length)
    {
        super(_reader, length );
        // Bit layout of the flag word: bit 0 is the header flag, bits 1-2 bx, bits 3-4 by, bits
        // 5-8 wr, bits 9-12 wrk, and bits 13-15 are single flags.
        char sv = this._reader.ReadUInt16();
        this.fHdr = ByteUtils.BitmaskToBool(sv, 0x0001);
        this.bx = ByteUtils.BitmaskToInt(sv, 0x000006);
        this.by = ByteUtils.BitmaskToInt(sv, 0x000018);
        this.wr =(short) ByteUtils.BitmaskToInt(sv, 0x0001E0);
        this.wrk = (short) ByteUtils.BitmaskToInt(sv, 0x001E00);
        this.fRcaSimple = ByteUtils.BitmaskToBool(sv, 0x2000);
        this.fBelowText = ByteUtils.BitmaskToBool(sv, 0x4000);
        this.fAnchorLock = ByteUtils.BitmaskToBool(sv, 0x8000);
        this.cTxbx = this._reader.ReadInt32();
    }

    /**
     * These initializers run after super() and before the constructor body, so their declaration
     * order fixes the read order, and they are read ahead of the flag word.
     */
    public int spid = this._reader.ReadInt32();
    public int xaLeft = this._reader.ReadInt32();
    public int yaTop = this._reader.ReadInt32();
    public int xaRight = this._reader.ReadInt32();
    public int yaBottom = this._reader.ReadInt32();

    public boolean fHdr ;
    public int bx ;
    public int by ;
    public int wr ;
    public int wrk ;
    public boolean fRcaSimple ;
    public boolean fBelowText ;
    public boolean fAnchorLock ;

    public int cTxbx ;

}
