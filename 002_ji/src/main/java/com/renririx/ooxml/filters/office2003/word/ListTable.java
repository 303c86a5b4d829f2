package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * The list definitions of a binary document (PlfLst in the table stream, followed by the levels
 * of every list), as ListData entries in file order.
 */
public class ListTable extends ArrayList
{
    private static final long serialVersionUID = 1L;

    public ListTable()
    {
    }

    /** Reads the PlfLst at fc (lcb bytes long) and the levels stored after it. */
    public ListTable(VirtualStream tableStream, long fc, long lcb)
    {
        if (tableStream == null || lcb <= 0)
            return;
        byte[] head = new byte[2];
        tableStream.Read(head, 0, 2, fc);
        // The count is sign-extended from 16 bits, so 0x8000 and above are negative and leave the
        // table empty.
        int count = (short)((head[0] & 0xFF) | ((head[1] & 0xFF) << 8));
        if (count <= 0)
            return;
        // Each LSTF is 28 bytes and follows the 2-byte count.
        byte[] lstf = new byte[count * 28];
        tableStream.Read(lstf, 0, lstf.length, fc + 2);
        for (int i = 0; i < count; i++)
        {
            int p = i * 28;
            ListData data = new ListData();
            data.lsid = int32(lstf, p);
            data.tplc = int32(lstf, p + 4);
            for (int j = 0; j < 9; j++)
                data.rgistdPara[j] = uint16(lstf, p + 8 + 2 * j);
            data.fSimpleList = (lstf[p + 26] & 0x01) != 0;
            // Sized here and filled in the second pass, once every LSTF has been read.
            data.rglvl = new ListLevel[data.fSimpleList ? 1 : 9];
            add(data);
        }
        // the LVLs of all lists follow the PlfLst, in list order
        long pos = fc + lcb;
        for (int i = 0; i < count; i++)
        {
            ListData data = (ListData)get(i);
            for (int j = 0; j < data.rglvl.length; j++)
            {
                ListLevel level = new ListLevel();
                // Levels vary in length, so they must be read strictly in list and level order.
                // Each read starts where the last ended.
                pos = readLevel(tableStream, pos, level);
                data.rglvl[j] = level;
            }
        }
    }

    /** Reads one LVL at pos into level and returns the position after it. */
    private static long readLevel(VirtualStream s, long pos, ListLevel level)
    {
        // Layout: a 28-byte LVLF, then grpprlPapx, then grpprlChpx, then a 2-byte cch and cch
        // UTF-16 characters.
        byte[] lvlf = new byte[28];
        s.Read(lvlf, 0, 28, pos);
        pos += 28;
        level.iStartAt = int32(lvlf, 0);
        level.nfc = lvlf[4] & 0xFF;
        // Only the low two bits of byte 5 form jc.
        level.jc = lvlf[5] & 0x03;
        level.ixchFollow = lvlf[15] & 0xFF;
        int cbGrpprlChpx = lvlf[24] & 0xFF;
        int cbGrpprlPapx = lvlf[25] & 0xFF;
        // Two bytes longer than the stored exceptions. The data goes in at offset 2, leaving the
        // first two bytes zero.
        byte[] papx = new byte[cbGrpprlPapx + 2];
        if (cbGrpprlPapx > 0)
            s.Read(papx, 2, cbGrpprlPapx, pos);
        pos += cbGrpprlPapx;
        // a list level's paragraph exceptions carry no style index, so a zero one is put in front
        level.grpprlPapx = new ParagraphPropertyExceptions(papx, null);
        byte[] chpx = new byte[cbGrpprlChpx];
        if (cbGrpprlChpx > 0)
            s.Read(chpx, 0, cbGrpprlChpx, pos);
        pos += cbGrpprlChpx;
        level.grpprlChpx = new CharacterPropertyExceptions(chpx);
        byte[] cchBytes = new byte[2];
        s.Read(cchBytes, 0, 2, pos);
        pos += 2;
        int cch = uint16(cchBytes, 0);
        StringBuilder sb = new StringBuilder();
        if (cch > 0)
        {
            byte[] text = new byte[cch * 2];
            s.Read(text, 0, text.length, pos);
            for (int i = 0; i < cch; i++)
                sb.append((char)uint16(text, 2 * i));
        }
        // Long arithmetic; with cch 0 only the 2-byte count is skipped.
        pos += cch * 2L;
        level.xst = sb.toString();
        return pos;
    }

    static int int32(byte[] b, int p)
    {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 3] & 0xFF) << 24);
    }

    static int uint16(byte[] b, int p)
    {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8);
    }
}
