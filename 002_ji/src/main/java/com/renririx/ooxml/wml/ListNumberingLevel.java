package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.ListNumberingFormatter;
import com.renririx.ooxml.filters.office2003.word.ListLevel;
import com.renririx.xml.XmlElement;

/**
 * A list level read either from a numbering.xml lvl element or from a binary-format list level
 * (LVL). The level text keeps the numbering.xml form, "%1." for the first level's number and a dot.
 */
public class ListNumberingLevel extends com.renririx.ooxml.common.ListNumberingLevel
{
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    public ListNumberingLevel()
    {
    }

    public ListNumberingLevel(XmlElement lvl, WmlContext context)
    {
        // A null element leaves every field at the superclass's defaults.
        if (lvl == null)
            return;
        // A level without ilvl is taken as level 0.
        numberingLevel = lvl.getIntAttribute(W, "ilvl", 0);
        XmlElement e = lvl.getChild(W, "start");
        if (e != null)
            startingNumber = e.getIntAttribute(W, "val", 1);
        e = lvl.getChild(W, "numFmt");
        if (e != null)
            numberingFormat = formatFromName(e.getAttribute(W, "val", true));
        else
            numberingFormat = ListNumberingFormatter.NUMBERING_FORMAT_DECIMAL;
        e = lvl.getChild(W, "lvlText");
        if (e != null)
            numberingLevelText = e.getAttribute(W, "val", false);
        e = lvl.getChild(W, "lvlJc");
        if (e != null)
        {
            String jc = e.getAttribute(W, "val", true);
            // Only right and end align right; center, left, start and anything else align left.
            textAlignment = ("right".equals(jc) || "end".equals(jc)) ? TEXT_ALIGN_RIGHT : TEXT_ALIGN_LEFT;
        }
        e = lvl.getChild(W, "suff");
        if (e != null)
        {
            // tab and any unknown value give a tab; without suff the superclass's separator stays.
            String suff = e.getAttribute(W, "val", true);
            if ("space".equals(suff))
                separator = SEPARATOR_SPACE;
            else if ("nothing".equals(suff))
                separator = SEPARATOR_NONE;
            else
                separator = SEPARATOR_TAB;
        }
        e = lvl.getChild(W, "pPr");
        if (e != null)
        {
            WmlParagraphProperties pp = new WmlParagraphProperties();
            pp.parse(e, context);
            paragraphProperties = pp;
        }
        e = lvl.getChild(W, "rPr");
        if (e != null)
        {
            WmlRunProperties rp = new WmlRunProperties();
            rp.parse(e, context);
            runProperties = rp;
        }
    }

    /**
     * A level of a binary list: start value, number format (nfc), alignment, the character that
     * follows the number and the number text, whose characters 0 to 8 stand for the numbers of
     * levels 1 to 9.
     */
    public ListNumberingLevel(int level, ListLevel listLevel, WmlParagraphProperties paragraphProps, WmlRunProperties runProps)
    {
        numberingLevel = level;
        startingNumber = listLevel.iStartAt;
        numberingFormat = formatFromNfc(listLevel.nfc);
        // jc 2 is right-aligned; every other value is left-aligned.
        textAlignment = (listLevel.jc == 2) ? TEXT_ALIGN_RIGHT : TEXT_ALIGN_LEFT;
        // ixchFollow 1 is a space, 2 is nothing, and every other value is a tab.
        if (listLevel.ixchFollow == 1)
            separator = SEPARATOR_SPACE;
        else if (listLevel.ixchFollow == 2)
            separator = SEPARATOR_NONE;
        else
            separator = SEPARATOR_TAB;
        StringBuilder sb = new StringBuilder();
        // A null number text gives an empty level text.
        String xst = (listLevel.xst == null) ? "" : listLevel.xst;
        for (int i = 0; i < xst.length(); i++)
        {
            char c = xst.charAt(i);
            // Characters 0 to 8 become "%1" to "%9" and all others are copied. For example, the
            // characters 0 then '.' give "%1.", and 1, '.', 0 give "%2.%1".
            if (c < 9)
                sb.append('%').append((char)('1' + c));
            else
                sb.append(c);
        }
        numberingLevelText = sb.toString();
        // Null properties leave the superclass's values in place.
        if (paragraphProps != null)
            paragraphProperties = paragraphProps;
        if (runProps != null)
            runProperties = runProps;
    }

    private static int formatFromName(String name)
    {
        if (name == null)
            return ListNumberingFormatter.NUMBERING_FORMAT_DECIMAL;
        if (name.equals("none"))
            return ListNumberingFormatter.NUMBERING_FORMAT_NONE;
        if (name.equals("bullet"))
            return ListNumberingFormatter.NUMBERING_FORMAT_BULLET;
        if (name.equals("lowerLetter"))
            return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_LETTER;
        if (name.equals("upperLetter"))
            return ListNumberingFormatter.NUMBERING_FORMAT_UPPER_LETTER;
        if (name.equals("lowerRoman"))
            return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_ROMAN;
        if (name.equals("upperRoman"))
            return ListNumberingFormatter.NUMBERING_FORMAT_UPPER_ROMAN;
        // "ordinal" maps to the lower-ordinal format (1st, 2nd) and "ordinalText" to the
        // spelled-out one.
        if (name.equals("ordinal"))
            return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_ORDINAL;
        if (name.equals("ordinalText"))
            return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_ORDINAL_TEXT;
        if (name.equals("cardinalText"))
            return ListNumberingFormatter.NUMBERING_FORMAT_CARDINAL_TEXT;
        if (name.equals("arabicAlpha"))
            return ListNumberingFormatter.NUMBERING_FORMATE_ARABIC_ALPHABET;
        if (name.equals("arabicAbjad"))
            return ListNumberingFormatter.NUMBERING_FORMATE_ARABIC_ABGADHAWAZ;
        if (name.equals("decimalZero"))
            return ListNumberingFormatter.NUMBERING_FORMATE_DECIMAL_ZERO;
        // Unknown names fall back to decimal, the same as a null name.
        return ListNumberingFormatter.NUMBERING_FORMAT_DECIMAL;
    }

    /** Maps a binary number format code (nfc) to the formatter's constants. */
    private static int formatFromNfc(int nfc)
    {
        // Codes not listed here, including 0, give decimal.
        switch (nfc)
        {
            case 1: return ListNumberingFormatter.NUMBERING_FORMAT_UPPER_ROMAN;
            case 2: return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_ROMAN;
            case 3: return ListNumberingFormatter.NUMBERING_FORMAT_UPPER_LETTER;
            case 4: return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_LETTER;
            case 5: return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_ORDINAL;
            case 6: return ListNumberingFormatter.NUMBERING_FORMAT_CARDINAL_TEXT;
            case 7: return ListNumberingFormatter.NUMBERING_FORMAT_LOWER_ORDINAL_TEXT;
            case 22: return ListNumberingFormatter.NUMBERING_FORMATE_DECIMAL_ZERO;
            case 23: return ListNumberingFormatter.NUMBERING_FORMAT_BULLET;
            case 46: return ListNumberingFormatter.NUMBERING_FORMATE_ARABIC_ALPHABET;
            case 47: return ListNumberingFormatter.NUMBERING_FORMATE_ARABIC_ABGADHAWAZ;
            case 255: return ListNumberingFormatter.NUMBERING_FORMAT_NONE;
            default: return ListNumberingFormatter.NUMBERING_FORMAT_DECIMAL;
        }
    }
}
