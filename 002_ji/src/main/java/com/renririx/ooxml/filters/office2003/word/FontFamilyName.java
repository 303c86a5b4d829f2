package com.renririx.ooxml.filters.office2003.word;

/**
 * An entry of the font table (FFN): the font's pitch, family, weight and character set, and its
 * name (xszFtn) and alternative name.
 */
public class FontFamilyName
{
    public int prq;
    public boolean fTrueType;
    public int ff;
    public int wWeight;
    public int chs;
    public String xszFtn;
    public String xszAlt;

    public FontFamilyName(byte[] b)
    {
        // The flags byte holds the pitch in bits 0-1, TrueType in bit 2 and the family in bits
        // 4-6. An empty array leaves all three at zero.
        int flags = b.length > 0 ? b[0] & 0xFF : 0;
        prq = flags & 0x3;
        fTrueType = (flags & 0x4) != 0;
        ff = (flags >> 4) & 0x7;
        // Little-endian weight; it defaults to 400 when the entry has fewer than three bytes.
        wWeight = b.length > 2 ? (b[1] & 0xFF) | ((b[2] & 0xFF) << 8) : 400;
        chs = b.length > 3 ? b[3] & 0xFF : 0;
        int ixchSzAlt = b.length > 4 ? b[4] & 0xFF : 0;
        // PANOSE (10 bytes) and FONTSIGNATURE (24 bytes) follow, then the names at byte 39
        StringBuilder sb = new StringBuilder();
        // Names are UTF-16LE and end at a zero character. Byte 39 is the 5 header bytes plus 10
        // PANOSE plus 24 FONTSIGNATURE.
        int p = 39;
        for (; p + 1 < b.length; p += 2)
        {
            char c = (char)((b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8));
            if (c == 0)
                break;
            sb.append(c);
        }
        String all = sb.toString();
        xszFtn = all;
        if (ixchSzAlt > 0)
        {
            StringBuilder alt = new StringBuilder();
            // ixchSzAlt counts characters from the start of the name, so ixchSzAlt 6 starts the
            // alternative name at byte 51.
            for (int q = 39 + ixchSzAlt * 2; q + 1 < b.length; q += 2)
            {
                char c = (char)((b[q] & 0xFF) | ((b[q + 1] & 0xFF) << 8));
                if (c == 0)
                    break;
                alt.append(c);
            }
            xszAlt = alt.toString();
        }
    }
}
