package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * A 512-byte page of paragraph properties (PAPX FKP): crun+1 file positions (rgfc) and, for each
 * run, the paragraph exceptions (grppapx) that start at its BX offset.
 */
public class FormattedDiskPagePAPX extends FormattedDiskPage
{
    public ParagraphPropertyExceptions[] grppapx;

    public FormattedDiskPagePAPX(VirtualStream wordStream, int offset, VirtualStream dataStream)
    {
        Type = FKPType.Paragraph;
        byte[] page = new byte[512];
        wordStream.Read(page, 0, 512, offset);
        // The last byte of the page is the run count.
        crun = page[511];
        int n = crun & 0xFF;
        // The n+1 four-byte positions and n 13-byte BX entries must end before byte 511. For
        // example, n 29 needs 116 + 377 = 493 bytes.
        if ((n + 1) * 4 + n * 13 > 511)
            throw new wordException("Cannot parse the PAPX FKP, the run count doesn't fit the page");
        rgfc = new int[n + 1];
        for (int i = 0; i <= n; i++)
            rgfc[i] = int32(page, 4 * i);
        grppapx = new ParagraphPropertyExceptions[n];
        int bx = (n + 1) * 4;
        for (int i = 0; i < n; i++)
        {
            // The BX offset counts 2-byte words. Zero means the run has no exceptions, so it gets
            // two zero bytes: style 0, no modifiers.
            int wordOffset = page[bx + 13 * i] & 0xFF;
            if (wordOffset == 0)
            {
                grppapx[i] = new ParagraphPropertyExceptions(new byte[2], dataStream);
                continue;
            }
            int p = wordOffset * 2;
            int cb = page[p] & 0xFF;
            int start, len;
            // A zero cb means the next byte holds the length in words; otherwise cb words, less
            // one byte, follow cb.
            if (cb == 0)
            {
                len = (page[p + 1] & 0xFF) * 2;
                start = p + 2;
            }
            else
            {
                len = cb * 2 - 1;
                start = p + 1;
            }
            // The length is clamped to the page end and is never below 2, the size of the style
            // index.
            len = Math.max(2, Math.min(len, 512 - start));
            byte[] papx = new byte[len];
            System.arraycopy(page, start, papx, 0, len);
            grppapx[i] = new ParagraphPropertyExceptions(papx, dataStream);
        }
    }

    /** All PAPX pages of the document, in the order of the PlcfBtePapx bin table. */
    public static ArrayList GetAllPAPXFKPs(FileInformationBlock fib, VirtualStream wordStream, VirtualStream tableStream, VirtualStream dataStream)
    {
        ArrayList pages = new ArrayList();
        if (fib.lcbPlcfBtePapx < 8)
            return pages;
        byte[] plcf = new byte[(int)fib.lcbPlcfBtePapx];
        tableStream.Read(plcf, 0, plcf.length, fib.fcPlcfBtePapx);
        // The PLC holds n+1 positions and n four-byte page numbers, so lcb 28 gives 3 pages.
        int n = (plcf.length - 4) / 8;
        for (int i = 0; i < n; i++)
        {
            int pn = int32(plcf, (n + 1) * 4 + i * 4);
            // Page numbers count 512-byte pages of the WordDocument stream.
            pages.add(new FormattedDiskPagePAPX(wordStream, pn * 512, dataStream));
        }
        return pages;
    }

    private static int int32(byte[] b, int p)
    {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 3] & 0xFF) << 24);
    }
}
