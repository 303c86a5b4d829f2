package com.renririx.ooxml.color;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named colours (the CSS colour names that VML and DrawingML preset colours use, plus darkYellow),
 * keyed in lower case.
 */
public final class Colors
{
    /**
     * Keys are lower case, so callers must lower-case a name before lookup; an unknown name gives
     * null.
     */
    public static final Map<String, Color> COLORS;

    static
    {
        HashMap<String, Color> m = new HashMap<String, Color>();
        // Color(int) takes the low 24 bits as RGB and makes the colour opaque; 0xF0F8FF is red
        // 240, green 248, blue 255.
        m.put("aliceblue", new Color(0xF0F8FF));
        m.put("antiquewhite", new Color(0xFAEBD7));
        // aqua and cyan have the same value, as do fuchsia and magenta.
        m.put("aqua", new Color(0x00FFFF));
        m.put("aquamarine", new Color(0x7FFFD4));
        m.put("azure", new Color(0xF0FFFF));
        m.put("beige", new Color(0xF5F5DC));
        m.put("bisque", new Color(0xFFE4C4));
        m.put("black", new Color(0x000000));
        m.put("blanchedalmond", new Color(0xFFEBCD));
        m.put("blue", new Color(0x0000FF));
        m.put("blueviolet", new Color(0x8A2BE2));
        m.put("brown", new Color(0xA52A2A));
        m.put("burlywood", new Color(0xDEB887));
        m.put("cadetblue", new Color(0x5F9EA0));
        m.put("chartreuse", new Color(0x7FFF00));
        m.put("chocolate", new Color(0xD2691E));
        m.put("coral", new Color(0xFF7F50));
        m.put("cornflowerblue", new Color(0x6495ED));
        m.put("cornsilk", new Color(0xFFF8DC));
        m.put("crimson", new Color(0xDC143C));
        m.put("cyan", new Color(0x00FFFF));
        m.put("darkblue", new Color(0x00008B));
        m.put("darkcyan", new Color(0x008B8B));
        m.put("darkgoldenrod", new Color(0xB8860B));
        // Both the gray and grey spellings are keyed, with equal values.
        m.put("darkgray", new Color(0xA9A9A9));
        m.put("darkgreen", new Color(0x006400));
        m.put("darkgrey", new Color(0xA9A9A9));
        m.put("darkkhaki", new Color(0xBDB76B));
        m.put("darkmagenta", new Color(0x8B008B));
        m.put("darkolivegreen", new Color(0x556B2F));
        m.put("darkorange", new Color(0xFF8C00));
        m.put("darkorchid", new Color(0x9932CC));
        m.put("darkred", new Color(0x8B0000));
        m.put("darksalmon", new Color(0xE9967A));
        m.put("darkseagreen", new Color(0x8FBC8F));
        m.put("darkslateblue", new Color(0x483D8B));
        m.put("darkslategray", new Color(0x2F4F4F));
        m.put("darkslategrey", new Color(0x2F4F4F));
        m.put("darkturquoise", new Color(0x00CED1));
        m.put("darkviolet", new Color(0x9400D3));
        // darkyellow has the same value as olive.
        m.put("darkyellow", new Color(0x808000));
        m.put("deeppink", new Color(0xFF1493));
        m.put("deepskyblue", new Color(0x00BFFF));
        m.put("dimgray", new Color(0x696969));
        m.put("dimgrey", new Color(0x696969));
        m.put("dodgerblue", new Color(0x1E90FF));
        m.put("firebrick", new Color(0xB22222));
        m.put("floralwhite", new Color(0xFFFAF0));
        m.put("forestgreen", new Color(0x228B22));
        m.put("fuchsia", new Color(0xFF00FF));
        m.put("gainsboro", new Color(0xDCDCDC));
        m.put("ghostwhite", new Color(0xF8F8FF));
        m.put("gold", new Color(0xFFD700));
        m.put("goldenrod", new Color(0xDAA520));
        // gray at 0x808080 is darker than darkgray at 0xA9A9A9.
        m.put("gray", new Color(0x808080));
        m.put("grey", new Color(0x808080));
        // green is half intensity; full green is lime.
        m.put("green", new Color(0x008000));
        m.put("greenyellow", new Color(0xADFF2F));
        m.put("honeydew", new Color(0xF0FFF0));
        m.put("hotpink", new Color(0xFF69B4));
        m.put("indianred", new Color(0xCD5C5C));
        m.put("indigo", new Color(0x4B0082));
        m.put("ivory", new Color(0xFFFFF0));
        m.put("khaki", new Color(0xF0E68C));
        m.put("lavender", new Color(0xE6E6FA));
        m.put("lavenderblush", new Color(0xFFF0F5));
        m.put("lawngreen", new Color(0x7CFC00));
        m.put("lemonchiffon", new Color(0xFFFACD));
        m.put("lightblue", new Color(0xADD8E6));
        m.put("lightcoral", new Color(0xF08080));
        m.put("lightcyan", new Color(0xE0FFFF));
        m.put("lightgoldenrodyellow", new Color(0xFAFAD2));
        m.put("lightgray", new Color(0xD3D3D3));
        m.put("lightgreen", new Color(0x90EE90));
        m.put("lightgrey", new Color(0xD3D3D3));
        m.put("lightpink", new Color(0xFFB6C1));
        m.put("lightsalmon", new Color(0xFFA07A));
        m.put("lightseagreen", new Color(0x20B2AA));
        m.put("lightskyblue", new Color(0x87CEFA));
        m.put("lightslategray", new Color(0x778899));
        m.put("lightslategrey", new Color(0x778899));
        m.put("lightsteelblue", new Color(0xB0C4DE));
        m.put("lightyellow", new Color(0xFFFFE0));
        m.put("lime", new Color(0x00FF00));
        m.put("limegreen", new Color(0x32CD32));
        m.put("linen", new Color(0xFAF0E6));
        m.put("magenta", new Color(0xFF00FF));
        m.put("maroon", new Color(0x800000));
        m.put("mediumaquamarine", new Color(0x66CDAA));
        m.put("mediumblue", new Color(0x0000CD));
        m.put("mediumorchid", new Color(0xBA55D3));
        m.put("mediumpurple", new Color(0x9370DB));
        m.put("mediumseagreen", new Color(0x3CB371));
        m.put("mediumslateblue", new Color(0x7B68EE));
        m.put("mediumspringgreen", new Color(0x00FA9A));
        m.put("mediumturquoise", new Color(0x48D1CC));
        m.put("mediumvioletred", new Color(0xC71585));
        m.put("midnightblue", new Color(0x191970));
        m.put("mintcream", new Color(0xF5FFFA));
        m.put("mistyrose", new Color(0xFFE4E1));
        m.put("moccasin", new Color(0xFFE4B5));
        m.put("navajowhite", new Color(0xFFDEAD));
        m.put("navy", new Color(0x000080));
        m.put("oldlace", new Color(0xFDF5E6));
        m.put("olive", new Color(0x808000));
        m.put("olivedrab", new Color(0x6B8E23));
        m.put("orange", new Color(0xFFA500));
        m.put("orangered", new Color(0xFF4500));
        m.put("orchid", new Color(0xDA70D6));
        m.put("palegoldenrod", new Color(0xEEE8AA));
        m.put("palegreen", new Color(0x98FB98));
        m.put("paleturquoise", new Color(0xAFEEEE));
        m.put("palevioletred", new Color(0xDB7093));
        m.put("papayawhip", new Color(0xFFEFD5));
        m.put("peachpuff", new Color(0xFFDAB9));
        m.put("peru", new Color(0xCD853F));
        m.put("pink", new Color(0xFFC0CB));
        m.put("plum", new Color(0xDDA0DD));
        m.put("powderblue", new Color(0xB0E0E6));
        m.put("purple", new Color(0x800080));
        m.put("red", new Color(0xFF0000));
        m.put("rosybrown", new Color(0xBC8F8F));
        m.put("royalblue", new Color(0x4169E1));
        m.put("saddlebrown", new Color(0x8B4513));
        m.put("salmon", new Color(0xFA8072));
        m.put("sandybrown", new Color(0xF4A460));
        m.put("seagreen", new Color(0x2E8B57));
        m.put("seashell", new Color(0xFFF5EE));
        m.put("sienna", new Color(0xA0522D));
        m.put("silver", new Color(0xC0C0C0));
        m.put("skyblue", new Color(0x87CEEB));
        m.put("slateblue", new Color(0x6A5ACD));
        m.put("slategray", new Color(0x708090));
        m.put("slategrey", new Color(0x708090));
        m.put("snow", new Color(0xFFFAFA));
        m.put("springgreen", new Color(0x00FF7F));
        m.put("steelblue", new Color(0x4682B4));
        m.put("tan", new Color(0xD2B48C));
        m.put("teal", new Color(0x008080));
        m.put("thistle", new Color(0xD8BFD8));
        m.put("tomato", new Color(0xFF6347));
        m.put("turquoise", new Color(0x40E0D0));
        m.put("violet", new Color(0xEE82EE));
        m.put("wheat", new Color(0xF5DEB3));
        m.put("white", new Color(0xFFFFFF));
        m.put("whitesmoke", new Color(0xF5F5F5));
        m.put("yellow", new Color(0xFFFF00));
        m.put("yellowgreen", new Color(0x9ACD32));
        // The map is read-only, so a put from any caller throws UnsupportedOperationException and
        // the shared table cannot change.
        COLORS = Collections.unmodifiableMap(m);
    }

    /**
     * The class only holds the table and is never instantiated.
     */
    private Colors()
    {
    }
}
