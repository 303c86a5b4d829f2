package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * The style sheet of a binary document (STSH in the table stream): its header (stshi) and the
 * styles in index order (istd); an unused index holds null.
 */
public class StyleSheet
{
    /** The style sheet header: style count, base STD size and the default fonts. */
    public static class StyleSheetInformation
    {
        public int cstd;
        public int cbSTDBaseInFile;
        public int stiMaxWhenSaved;
        public int istdMaxFixedWhenSaved;
        /** default fonts: ascii, far east, other, complex script */
        public int[] rgftcStandardChpStsh = new int[4];
    }

    public StyleSheetInformation stshi = new StyleSheetInformation();
    public ArrayList Styles = new ArrayList();

    public StyleSheet(VirtualStream tableStream, long fc, long lcb)
    {
        // Fewer than two bytes cannot hold the header size. The sheet then stays empty, with no
        // styles and a zeroed header.
        if (lcb < 2)
            return;
        byte[] b = new byte[(int)lcb];
        tableStream.Read(b, 0, b.length, fc);
        // cbStshi counts the header bytes after this two-byte field, so the first STD starts at 2
        // + cbStshi. For example, cbStshi 18 puts it at 20.
        int cbStshi = u16(b, 0);
        int p = 2;
        stshi.cstd = u16(b, p);
        stshi.cbSTDBaseInFile = u16(b, p + 2);
        stshi.stiMaxWhenSaved = u16(b, p + 6);
        stshi.istdMaxFixedWhenSaved = u16(b, p + 8);
        for (int i = 0; i < 3; i++)
            stshi.rgftcStandardChpStsh[i] = u16(b, p + 12 + 2 * i);
        // The fourth font sits at header bytes 18-19 and exists only when cbStshi is at least 20.
        // A shorter header reuses the ascii font.
        stshi.rgftcStandardChpStsh[3] = cbStshi >= 20 ? u16(b, p + 18) : stshi.rgftcStandardChpStsh[0];
        p = 2 + cbStshi;
        // Stops after cstd styles or when no count field fits, so Styles can hold fewer than cstd
        // entries.
        for (int i = 0; i < stshi.cstd && p + 2 <= b.length; i++)
        {
            int cbStd = u16(b, p);
            p += 2;
            // A zero-length STD marks an unused index. The null keeps list positions equal to
            // istd.
            if (cbStd == 0)
            {
                Styles.add(null);
                continue;
            }
            // A last STD longer than the bytes left is cut short. p still advances by the full
            // cbStd, which ends the loop.
            int n = Math.min(cbStd, b.length - p);
            byte[] std = new byte[n];
            System.arraycopy(b, p, std, 0, n);
            p += cbStd;
            try
            {
                Styles.add(new StyleSheetDescription(std, stshi.cbSTDBaseInFile));
            }
            catch (RuntimeException e)
            {
                // A malformed STD also keeps its slot, as null, so later indices do not shift.
                Styles.add(null);
            }
        }
    }

    /** The style with the given index, or null. */
    public StyleSheetDescription getDescription(int istd)
    {
        if (istd < 0 || istd >= Styles.size())
            return null;
        return (StyleSheetDescription)Styles.get(istd);
    }

    private static int u16(byte[] b, int p)
    {
        // A read past the end yields 0 instead of throwing.
        if (p + 1 >= b.length)
            return 0;
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8);
    }
}
