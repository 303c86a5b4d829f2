package com.renririx.ooxml.filters.office2003.word;

/**
 * A style of the style sheet (STD): its built-in identifier (sti), kind (stk: 1 paragraph,
 * 2 character, 3 table, 4 numbering), base and next styles, name, and its paragraph, character
 * and table properties.
 */
public class StyleSheetDescription
{
    private static final String[] BUILT_IN = { "Normal", "Heading1", "Heading2", "Heading3", "Heading4", "Heading5", "Heading6",
        "Heading7", "Heading8", "Heading9", "Index1", "Index2", "Index3", "Index4", "Index5", "Index6", "Index7", "Index8", "Index9",
        "TOC1", "TOC2", "TOC3", "TOC4", "TOC5", "TOC6", "TOC7", "TOC8", "TOC9", "NormalIndent", "FootnoteText", "CommentText",
        "Header", "Footer", "IndexHeading", "Caption", "TableofFigures", "EnvelopeAddress", "EnvelopeReturn", "FootnoteReference",
        "CommentReference", "LineNumber", "PageNumber", "EndnoteReference", "EndnoteText", "TableofAuthorities", "MacroText",
        "TOAHeading", "List", "ListBullet", "ListNumber", "List2", "List3", "List4", "List5", "ListBullet2", "ListBullet3",
        "ListBullet4", "ListBullet5", "ListNumber2", "ListNumber3", "ListNumber4", "ListNumber5", "Title", "Closing", "Signature",
        "DefaultParagraphFont" };

    public long sti;
    public int stk;
    public long istdBase;
    public long istdNext;
    public String xstzName = "";
    public ParagraphPropertyExceptions papx;
    public CharacterPropertyExceptions chpx;
    public TablePropertyExceptions tapx;

    /**
     * Reads an STD; cbStdBase is the size of its fixed part as the style sheet gives it.
     */
    public StyleSheetDescription(byte[] b, int cbStdBase)
    {
        // Each of the first three words keeps a 12-bit value. For example, the word 0x1234 at
        // offset 2 gives stk 4 and istdBase 0x123.
        int v = u16(b, 0);
        sti = v & 0x0FFF;
        v = u16(b, 2);
        stk = v & 0x000F;
        istdBase = (v >> 4) & 0x0FFF;
        v = u16(b, 4);
        // The UPX count shares the third word with istdNext.
        int cupx = v & 0x000F;
        istdNext = (v >> 4) & 0x0FFF;
        // The name starts after the fixed part, whose size the style sheet header supplies. If the
        // buffer ends before it, the style has an empty name and no properties.
        int p = cbStdBase;
        if (p + 2 > b.length)
            return;
        int cch = u16(b, p);
        p += 2;
        StringBuilder sb = new StringBuilder();
        // The name has cch UTF-16 units and is cut at the buffer's end.
        for (int i = 0; i < cch && p + 1 < b.length; i++, p += 2)
            sb.append((char)u16(b, p));
        xstzName = sb.toString();
        // Skips the zero character that ends the name.
        p += 2;
        for (int i = 0; i < cupx && p + 2 <= b.length; i++)
        {
            int cb = u16(b, p);
            p += 2;
            // Clamped to the bytes left. The max guards against p having passed the end.
            int n = Math.max(0, Math.min(cb, b.length - p));
            byte[] upx = new byte[n];
            System.arraycopy(b, p, upx, 0, n);
            // Each UPX is padded to an even length, counted from the declared cb rather than the
            // clamped n. For example, cb 5 moves p by 6.
            p += cb + (cb % 2);
            assign(i, upx);
        }
    }

    /** Places the i-th UPX by the style's kind. */
    private void assign(int i, byte[] upx)
    {
        // The UPX order depends on the kind: paragraph styles give papx then chpx; table styles
        // give tapx, papx, chpx; numbering styles give papx only. Extra UPXs and other kinds are
        // ignored.
        if (stk == 1)
        {
            if (i == 0)
                papx = new ParagraphPropertyExceptions(withIstd(upx), null);
            else if (i == 1)
                chpx = new CharacterPropertyExceptions(upx);
        }
        else if (stk == 2)
        {
            if (i == 0)
                chpx = new CharacterPropertyExceptions(upx);
        }
        else if (stk == 3)
        {
            if (i == 0)
                tapx = new TablePropertyExceptions(upx);
            else if (i == 1)
                papx = new ParagraphPropertyExceptions(withIstd(upx), null);
            else if (i == 2)
                chpx = new CharacterPropertyExceptions(upx);
        }
        else if (stk == 4 && i == 0)
            papx = new ParagraphPropertyExceptions(withIstd(upx), null);
    }

    /** A paragraph UPX already starts with the style index; an empty one gets a zero index. */
    private static byte[] withIstd(byte[] upx)
    {
        // An array of two or more bytes is returned as it is.
        return upx.length >= 2 ? upx : new byte[2];
    }

    /** The identifier of a built-in style, "User" for a style of the document's own, "Null" for none. */
    public static String GetStyleIdentifier(int sti)
    {
        // A built-in sti is its position in BUILT_IN, so the list order must not change. 4095 is
        // the largest value the 12-bit sti field can hold.
        if (sti >= 0 && sti < BUILT_IN.length)
            return BUILT_IN[sti];
        if (sti == 4095)
            return "Null";
        return "User";
    }

    private static int u16(byte[] b, int p)
    {
        // A read past the end yields 0.
        if (p + 1 >= b.length)
            return 0;
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8);
    }
}
