package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * The list format overrides of a binary document (PlfLfo in the table stream), as
 * ListFormatOverride entries; paragraphs refer to them by 1-based index (ilfo).
 */
public class ListFormatOverrideTable extends ArrayList
{
    private static final long serialVersionUID = 1L;

    public ListFormatOverrideTable()
    {
    }

    public ListFormatOverrideTable(VirtualStream tableStream, long fc, long lcb)
    {
        if (tableStream == null || lcb < 4)
            return;
        byte[] head = new byte[4];
        tableStream.Read(head, 0, 4, fc);
        // A signed 32-bit count; zero or negative leaves the table empty.
        int count = ListTable.int32(head, 0);
        // Long arithmetic keeps a huge count from overflowing. For example, count 3 needs lcb of
        // at least 52.
        if (count <= 0 || count * 16L + 4 > lcb)
            return;
        // Each LFO is 16 bytes, with lsid at offset 0.
        byte[] lfo = new byte[count * 16];
        tableStream.Read(lfo, 0, lfo.length, fc + 4);
        for (int i = 0; i < count; i++)
        {
            ListFormatOverride o = new ListFormatOverride();
            o.lsid = ListTable.int32(lfo, i * 16);
            o.clfolvl = lfo[i * 16 + 12] & 0xFF;
            add(o);
        }
    }
}
