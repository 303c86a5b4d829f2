package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * The document's fonts (SttbfFfn in the table stream), as FontFamilyName entries in Data;
 * character properties refer to them by index.
 */
public class FontTable
{
    public ArrayList<FontFamilyName> Data = new ArrayList<FontFamilyName>();

    public FontTable(VirtualStream tableStream, long fc, long lcb)
    {
        // An lcb of 4 bytes or less holds only the header, so the table stays empty.
        if (lcb <= 4)
            return;
        byte[] b = new byte[(int)lcb];
        tableStream.Read(b, 0, b.length, fc);
        // The entry count is the first 16-bit word; entries start after the 4-byte header.
        int count = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
        int p = 4;
        for (int i = 0; i < count && p < b.length; i++)
        {
            // Each entry starts with a size byte that does not count itself. A truncated last
            // entry is copied short.
            int cb = b[p] & 0xFF;
            byte[] ffn = new byte[Math.min(cb, b.length - p - 1)];
            System.arraycopy(b, p + 1, ffn, 0, ffn.length);
            Data.add(new FontFamilyName(ffn));
            p += cb + 1;
        }
    }
}
