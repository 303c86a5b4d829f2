package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * The headers and footers of each section (PlcfHdd): after six note separator stories, each
 * section has six stories in the order even header, odd header, even footer, odd footer, first
 * header, first footer. Each list holds one CharacterRange per section (positions in the whole
 * text), or null where the section has no such story.
 */
public class HeaderAndFooterTable
{
    public ArrayList FirstHeaders = new ArrayList();
    public ArrayList EvenHeaders = new ArrayList();
    public ArrayList OddHeaders = new ArrayList();
    public ArrayList FirstFooters = new ArrayList();
    public ArrayList EvenFooters = new ArrayList();
    public ArrayList OddFooters = new ArrayList();

    public HeaderAndFooterTable(FileInformationBlock fib, VirtualStream tableStream)
    {
        // Without a table or header text, all six lists stay empty.
        if (fib.lcbPlcfHdd < 8 || fib.ccpHdr <= 0)
            return;
        byte[] b = new byte[(int)fib.lcbPlcfHdd];
        tableStream.Read(b, 0, b.length, fib.fcPlcfHdd);
        int count = b.length / 4;
        int[] cps = new int[count];
        for (int i = 0; i < count; i++)
            cps[i] = (b[4 * i] & 0xFF) | ((b[4 * i + 1] & 0xFF) << 8) | ((b[4 * i + 2] & 0xFF) << 16) | ((b[4 * i + 3] & 0xFF) << 24);
        // Header positions count from the start of the header text, which follows the main and
        // footnote text. With ccpText 1000 and ccpFtn 50, position 10 becomes 1060.
        int base = fib.ccpText + fib.ccpFtn;
        // the last entry closes the last story, the one before it is a guard
        int stories = count - 2;
        // Starts after the six separator stories. Each pass needs six stories and the position
        // that closes the sixth.
        for (int i = 6; i + 5 < stories + 1 && i + 6 <= count - 1; i += 6)
        {
            EvenHeaders.add(range(cps, i, base));
            OddHeaders.add(range(cps, i + 1, base));
            EvenFooters.add(range(cps, i + 2, base));
            OddFooters.add(range(cps, i + 3, base));
            FirstHeaders.add(range(cps, i + 4, base));
            FirstFooters.add(range(cps, i + 5, base));
        }
    }

    private static CharacterRange range(int[] cps, int i, int base)
    {
        // A story with no closing position gives null.
        if (i + 1 >= cps.length)
            return null;
        int length = cps[i + 1] - cps[i];
        // Equal neighbouring positions mean an empty story, which is stored as null.
        if (length <= 0)
            return null;
        return new CharacterRange(base + cps[i], length);
    }
}
