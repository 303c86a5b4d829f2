package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.wordMappers.TC80;

/**
 * The operand of sprmTDefTable: the number of cells, the cell edges (rgdxaCenter, one more than
 * the cells) and a TC80 for each cell with its borders, merge, alignment and width.
 */
public class SprmTDefTable
{
    public int numberOfColumns;
    public short[] rgdxaCenter;
    public TC80[] rgTc80;

    public SprmTDefTable(byte[] bytes)
    {
        // Needs at least one byte, the cell count. Edges start at byte 1, two bytes each.
        numberOfColumns = bytes[0] & 0xFF;
        rgdxaCenter = new short[numberOfColumns + 1];
        int p = 1;
        // Edges missing from short data stay 0.
        for (int i = 0; i <= numberOfColumns && p + 2 <= bytes.length; i++, p += 2)
            rgdxaCenter[i] = (short)((bytes[p] & 0xFF) | ((bytes[p + 1] & 0xFF) << 8));
        rgTc80 = new TC80[numberOfColumns];
        for (int i = 0; i < numberOfColumns; i++)
        {
            TC80 tc = new TC80();
            // Each TC80 is 20 bytes: 2 of flags, 2 of width, then top, left, bottom and right
            // borders of 4 bytes each.
            if (p + 20 <= bytes.length)
            {
                // Flag bits: 0-1 horizontal merge, 2-4 text flow, 5-6 vertical merge, 7-8 vertical
                // alignment, 9-11 width unit, 12-14 fit, no-wrap and hide mark.
                int flags = (bytes[p] & 0xFF) | ((bytes[p + 1] & 0xFF) << 8);
                tc.horzMerge = (byte)(flags & 0x3);
                tc.textFlow = (flags >> 2) & 0x7;
                tc.vertMerge = (flags >> 5) & 0x3;
                tc.vertAlign = (flags >> 7) & 0x3;
                tc.ftsWidth = (flags >> 9) & 0x7;
                tc.fFitText = (flags & 0x1000) != 0;
                tc.fNoWrap = (flags & 0x2000) != 0;
                tc.fHideMark = (flags & 0x4000) != 0;
                tc.wWidth = (short)((bytes[p + 2] & 0xFF) | ((bytes[p + 3] & 0xFF) << 8));
                tc.brcTop = new BorderCode(slice(bytes, p + 4, 4));
                tc.brcLeft = new BorderCode(slice(bytes, p + 8, 4));
                tc.brcBottom = new BorderCode(slice(bytes, p + 12, 4));
                tc.brcRight = new BorderCode(slice(bytes, p + 16, 4));
            }
            else
            {
                // A cell whose TC80 is cut off gets default borders.
                tc.brcTop = new BorderCode();
                tc.brcLeft = new BorderCode();
                tc.brcBottom = new BorderCode();
                tc.brcRight = new BorderCode();
            }
            // Advances even for a cut-off cell, so each cell keeps its offset. With 3 cells the
            // TC80s start at 9, 29 and 49.
            p += 20;
            rgTc80[i] = tc;
        }
    }

    private static byte[] slice(byte[] b, int p, int n)
    {
        byte[] out = new byte[n];
        System.arraycopy(b, p, out, 0, n);
        return out;
    }
}
