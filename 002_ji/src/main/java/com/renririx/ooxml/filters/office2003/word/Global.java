package com.renririx.ooxml.filters.office2003.word;

/**
 * Names of the small enumerations of the binary Word format: the 16 colour indexes (ico),
 * tab alignments and tab leaders.
 */
public class Global
{
    /**
     * Indexed by ico: 0 is auto, 1 to 16 are colours. COLOR_HEX must keep the same order.
     */
    private static final String[] COLOR_NAMES = { "auto", "black", "blue", "cyan", "green", "magenta", "red", "yellow", "white",
        "darkBlue", "darkCyan", "darkGreen", "darkMagenta", "darkRed", "darkYellow", "darkGray", "lightGray" };
    private static final String[] COLOR_HEX = { "auto", "000000", "0000FF", "00FFFF", "00FF00", "FF00FF", "FF0000", "FFFF00", "FFFFFF",
        "000080", "008080", "008000", "800080", "800000", "808000", "808080", "C0C0C0" };

    /** The English name of a colour index, "auto" for 0 or an unknown index. */
    public static String GetEnglishColor(byte ico)
    {
        int i = ico & 0xFF;
        // The byte is read unsigned, so 17 to 255 map to "auto" and never to a negative index.
        return i < COLOR_NAMES.length ? COLOR_NAMES[i] : "auto";
    }

    /** The RRGGBB value of a colour index, "auto" for 0 or an unknown index. */
    public static String GetColor(byte ico)
    {
        int i = ico & 0xFF;
        return i < COLOR_HEX.length ? COLOR_HEX[i] : "auto";
    }

    /** Tab alignment (jc): 0 left, 1 center, 2 right, 3 decimal, 4 bar; 5 and 6 are clear and list tabs. */
    public static String GetJustification(int jc)
    {
        // jc 5 is "clear" and 6 is "numTab". Any unlisted value, including 0, gives "left".
        switch (jc)
        {
            case 1: return "center";
            case 2: return "right";
            case 3: return "decimal";
            case 4: return "bar";
            case 6: return "numTab";
            case 5: return "clear";
            default: return "left";
        }
    }

    /** Tab leader (tlc): 0 none, 1 dot, 2 hyphen, 3 underscore, 4 heavy, 5 middle dot. */
    public static String GetTabLeader(int tlc)
    {
        // Any unlisted value, including 0, gives "none".
        switch (tlc)
        {
            case 1: return "dot";
            case 2: return "hyphen";
            case 3: return "underscore";
            case 4: return "heavy";
            case 5: return "middleDot";
            default: return "none";
        }
    }
}
