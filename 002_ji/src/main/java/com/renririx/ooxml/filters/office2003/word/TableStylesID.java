/*
 * Maps a numeric style identifier to a style name through one static lookup list shared by every
 * caller. The first GetStyle call finds the list empty and fills it once: 157 named styles at
 * indices 0 to 156, empty strings up to index 4093, and two names at 4094 and 4095. A style number
 * can therefore be used directly as a list position, and later calls only read the filled list.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

/**
 * Has only static members, so all lookups share the same StyleNames contents.
 */
public class TableStylesID {

    /**
     * Public and mutable, and filled only by FillStyles; the position of each entry is its style
     * number, so reordering, inserting or removing entries shifts every later mapping.
     */
    public static ArrayList StyleNames = new ArrayList();

    /**
     * return an style name
     * @param index of style
     * @return style name as string
     */
    public static String GetStyle (int index) {
        // The fill happens only while the list is empty, so it runs once per class load; anything
        // added to the public list before the first lookup would stop the fill and leave the
        // mapping incomplete.
        if (StyleNames.size() == 0) {
            FillStyles();
        }
        // Index 0 gives "Normal", 1 gives "Heading1", 200 gives "" and 4095 gives "Null"; a
        // negative index or one of 4096 or more makes ArrayList.get throw
        // IndexOutOfBoundsException, and toString returns the stored String unchanged.
        return StyleNames.get(index).toString();
    }

    /**
     * fill and init styles
     */
    private static void FillStyles () {

        // Adds in a fixed order that sets each index: "Normal" is 0, "Heading1" to "Heading9" are
        // 1 to 9, "Index1" to "Index9" are 10 to 18, and "TOC1" to "TOC9" are 19 to 27.
        StyleNames.add("Normal");

        StyleNames.add("Heading1");

        StyleNames.add("Heading2");

        StyleNames.add("Heading3");

        StyleNames.add("Heading4");

        StyleNames.add("Heading5");

        StyleNames.add("Heading6");

        StyleNames.add("Heading7");

        StyleNames.add("Heading8");

        StyleNames.add("Heading9");

        StyleNames.add("Index1");

        StyleNames.add("Index2");

        StyleNames.add("Index3");

        StyleNames.add("Index4");

        StyleNames.add("Index5");

        StyleNames.add("Index6");

        StyleNames.add("Index7");

        StyleNames.add("Index8");

        StyleNames.add("Index9");

        StyleNames.add("TOC1");

        StyleNames.add("TOC2");

        StyleNames.add("TOC3");

        StyleNames.add("TOC4");

        StyleNames.add("TOC5");

        StyleNames.add("TOC6");

        StyleNames.add("TOC7");

        StyleNames.add("TOC8");

        StyleNames.add("TOC9");

        StyleNames.add("NormalIndent");

        StyleNames.add("FootnoteText");

        StyleNames.add("AnnotationText");

        StyleNames.add("Header");

        StyleNames.add("Footer");

        StyleNames.add("IndexHeading");

        StyleNames.add("Caption");

        StyleNames.add("ToCaption");

        StyleNames.add("EnvelopeAddress");

        StyleNames.add("EnvelopeReturn");

        StyleNames.add("FootnoteReference");

        StyleNames.add("AnnotationReference");

        StyleNames.add("LineNumber");

        StyleNames.add("PageNumber");

        StyleNames.add("EndnoteReference");

        StyleNames.add("EndnoteText");

        StyleNames.add("TableOfAuthoring");

        StyleNames.add("Macro");

        StyleNames.add("TOAHeading");

        StyleNames.add("List");

        StyleNames.add("ListBullet");

        StyleNames.add("ListNumber");

        StyleNames.add("List2");

        StyleNames.add("List3");

        StyleNames.add("List4");

        StyleNames.add("List5");

        StyleNames.add("ListBullet2");

        StyleNames.add("ListBullet3");

        StyleNames.add("ListBullet4");

        StyleNames.add("ListBullet5");

        StyleNames.add("ListNumber2");

        StyleNames.add("ListNumber3");

        StyleNames.add("ListNumber4");

        StyleNames.add("ListNumber5");

        StyleNames.add("Title");

        StyleNames.add("Closing");

        StyleNames.add("Signature");

        StyleNames.add("NormalCharacter");

        StyleNames.add("BodyText");

        StyleNames.add("BodyTextIndent");

        StyleNames.add("ListContinue");

        StyleNames.add("ListContinue2");

        StyleNames.add("ListContinue3");

        StyleNames.add("ListContinue4");

        StyleNames.add("ListContinue5");

        StyleNames.add("MessageHeader");

        StyleNames.add("Subtitle");

        StyleNames.add("Salutation");

        StyleNames.add("Date");

        StyleNames.add("BodyText1I");

        StyleNames.add("BodyText1I2");

        StyleNames.add("NoteHeading");

        StyleNames.add("BodyText2");

        StyleNames.add("BodyText3");

        StyleNames.add("BodyTextIndent2");

        StyleNames.add("BodyTextIndent3");

        StyleNames.add("BlockQuote");

        StyleNames.add("Hyperlink");

        StyleNames.add("FollowedHyperlink");

        StyleNames.add("Strong");

        StyleNames.add("Emphasis");

        StyleNames.add("NavPane");

        StyleNames.add("PlainText");

        StyleNames.add("AutoSignature");

        StyleNames.add("FormTop");

        StyleNames.add("FormBottom");

        StyleNames.add("HtmlNormal");

        StyleNames.add("HtmlAcronym");

        StyleNames.add("HtmlAddress");

        StyleNames.add("HtmlCite");

        StyleNames.add("HtmlCode");

        StyleNames.add("HtmlDfn");

        StyleNames.add("HtmlKbd");

        StyleNames.add("HtmlPre");

        StyleNames.add("htmlSamp");

        StyleNames.add("HtmlTt");

        StyleNames.add("HtmlVar");

        // "TableNormal" lands at index 105; the table style names that follow take consecutive
        // numbers from 108 onward.
        StyleNames.add("TableNormal");

        StyleNames.add("AnnotationSubject");

        StyleNames.add("NormalList");

        StyleNames.add("OutlineList1");

        StyleNames.add("OutlineList2");

        StyleNames.add("OutlineList3");

        StyleNames.add("TableSimple");

        StyleNames.add("TableSimple2");

        StyleNames.add("TableSimple3");

        StyleNames.add("TableClassic1");

        StyleNames.add("TableClassic2");

        StyleNames.add("TableClassic3");

        StyleNames.add("TableClassic4");

        StyleNames.add("TableColorful1");

        StyleNames.add("TableColorful2");

        StyleNames.add("TableColorful3");

        StyleNames.add("TableColumns1");

        StyleNames.add("TableColumns2");

        StyleNames.add("TableColumns3");

        StyleNames.add("TableColumns4");

        StyleNames.add("TableColumns5");

        StyleNames.add("TableGrid1");

        StyleNames.add("TableGrid2");

        StyleNames.add("TableGrid3");

        StyleNames.add("TableGrid4");

        StyleNames.add("TableGrid5");

        StyleNames.add("TableGrid6");

        StyleNames.add("TableGrid7");

        StyleNames.add("TableGrid8");

        StyleNames.add("TableList1");

        StyleNames.add("TableList2");

        StyleNames.add("TableList3");

        StyleNames.add("TableList4");

        StyleNames.add("TableList5");

        StyleNames.add("TableList6");

        StyleNames.add("TableList7");

        StyleNames.add("TableList8");

        StyleNames.add("Table3DFx1");

        StyleNames.add("Table3DFx2");

        StyleNames.add("Table3DFx3");

        StyleNames.add("TableContemporary");

        StyleNames.add("TableElegant");

        StyleNames.add("TableProfessional");

        StyleNames.add("TableSubtle1");

        StyleNames.add("tableSubtle2");

        StyleNames.add("TableWeb1");

        StyleNames.add("TableWeb2");

        StyleNames.add("TableWeb3");

        StyleNames.add("Acetate");

        StyleNames.add("TableGrid");

        StyleNames.add("TableTheme");

        // "Max" is the last named entry, at index 156, which leaves the list size at 157 when the
        // padding loop starts.
        StyleNames.add("Max");

        // Pads with empty strings until the size is 4094, covering indices 157 to 4093, so numbers
        // in that range return "" rather than throwing.
        while (StyleNames.size() < 4094) {
            StyleNames.add("");
        }

        // Lands at index 4094 only because the loop stopped at size 4094; a change to the loop
        // bound moves this entry and the next.
        StyleNames.add("User");
        // Index 4095 is the last entry, so the list ends with 4096 entries and 4095 is the highest
        // index GetStyle accepts.
        StyleNames.add("Null");
    }

}
