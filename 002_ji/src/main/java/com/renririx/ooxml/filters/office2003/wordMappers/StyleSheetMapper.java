/*
 * Converts the binary style sheet of a Word document into a StyleManagerDoc. The default run fonts
 * are written first. Each style description is then mapped into paragraph, run and table
 * properties by the matching mappers, and added as a paragraph, character or table style according
 * to its stk value, with its base style resolved to an id. makeStyleId supplies the ids for both a
 * style and its base, so references between styles use the same naming.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.FontFamilyName;
import com.renririx.ooxml.filters.office2003.word.StyleSheet;
import com.renririx.ooxml.filters.office2003.word.StyleSheetDescription;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.wml.CharacterStyle;
import com.renririx.ooxml.wml.ParagraphStyle;
import com.renririx.ooxml.wml.StyleManagerDoc;
import com.renririx.ooxml.wml.TableStyle;
import com.renririx.ooxml.wml.WmlParagraphProperties;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.ooxml.wml.WmlTableProperties;

public class StyleSheetMapper {
    public static final StyleManagerDoc mapStyleManager(WordDocument doc, StyleSheet style) {
        // Create a StyleManagerDoc to hold the styles
        StyleManagerDoc styles = new StyleManagerDoc();

        // The default fonts are declared as part of the style sheet
        writeRunDefaults(doc, style, styles);

        // For each style found in the style sheet..
        for (int i = 0; i < style.Styles.size(); i++) {
            // Null entries produce no style; istdBase is used directly as an index into the same
            // list, null entries included.
            StyleSheetDescription sheetdesc = (StyleSheetDescription) style.Styles.get(i);
            if (sheetdesc == null)
                continue;
            // The base style
            String baseStyle = null;

            // Get the base style of this style
            // on a base style of 0xFFF there is no base style!
            String styleID = null;
            WmlParagraphProperties paragraphProps = null;
            WmlRunProperties runProps = null;
            WmlTableProperties tabProps = null;
            // A base index of 0xFFF, or one at or beyond the list size, leaves baseStyle null;
            // otherwise the base entry's id is built the same way as this style's own, and a null
            // base entry also yields null.
            if (sheetdesc.istdBase != 0xFFF && sheetdesc.istdBase < style.Styles.size())
                baseStyle = makeStyleId((StyleSheetDescription) style.Styles.get((int) sheetdesc.istdBase));

            styleID = makeStyleId(sheetdesc);
            if (sheetdesc.papx != null) {
                paragraphProps = ParagraphPropertiesMapper.map(doc, sheetdesc.papx);
            }
            if (sheetdesc.chpx != null) {
                runProps = RunPropertiesMapper.map(doc, sheetdesc.chpx);
                // A value of 2 from the run mapper is rewritten here: visibility becomes 0, while
                // italic and bold become 1.
                if (runProps.getVisible() == 2) {
                    runProps.setVisible(0);
                }

                if (runProps.getItalic() == 2) {
                    runProps.setItalic(1);

                }

                if (runProps.getBold() == 2) {
                    runProps.setBold(1);
                }

            }
            if (sheetdesc.tapx != null) {
                tabProps = TablePropertiesMapper.map(sheetdesc.tapx);
            }

            // Finally, add the newly-found style to the style manager
            // Paragraph Styles.
            if (sheetdesc.stk == 1) {
                // A stk value other than 1, 2 or 3 adds no style, although its properties were
                // still mapped above.
                styles.add(new ParagraphStyle(styleID, paragraphProps, runProps, baseStyle));
            }
            // Character styles.
            if (sheetdesc.stk == 2) {
                // The flag is set once a character style name, lowercased, starts with "heading",
                // has "char" first occurring at index 8 and a digit at index 7, such as
                // "Heading1Char". The index-8 test guarantees at least twelve characters before
                // index 7 is read.
                CharacterStyle newStyle = new CharacterStyle(styleID, runProps, baseStyle);
                // if style name is heading charcter style if there are any set
                // doc.DocumentContainHeadingCharacterStyle as true
                if ((newStyle.getName().toLowerCase().indexOf("heading") == 0
                        && newStyle.getName().toLowerCase().indexOf("char") == 8
                        && Character.isDigit(newStyle.getName().toCharArray()[7]))
                        && !doc.isDocumentContainHeadingCharacterStyle()) {
                    doc.setDocumentContainHeadingCharacterStyle(true);
                }
                styles.add(newStyle);

            }
            // Table Styles.
            if (sheetdesc.stk == 3) {
                styles.add(new TableStyle(styleID, tabProps, paragraphProps, runProps, baseStyle));
            }
        }
        return styles;
    }

    private static void writeRunDefaults(WordDocument doc, StyleSheet style, StyleManagerDoc styles) {
        // Elements 0 to 3 of the standard font indices select font table entries for the ASCII,
        // East Asian, high-ANSI and complex-script default fonts, in that order; each index must
        // exist in the font table.
        String defAscii = doc.FontTable.Data.get(style.stshi.rgftcStandardChpStsh[0]).xszFtn;
        String defEast = doc.FontTable.Data.get(style.stshi.rgftcStandardChpStsh[1]).xszFtn;
        String defHigh = doc.FontTable.Data.get(style.stshi.rgftcStandardChpStsh[2]).xszFtn;
        String defLow = doc.FontTable.Data.get(style.stshi.rgftcStandardChpStsh[3]).xszFtn;

        styles.getDocDefaultRunProperties().setAsciiFontName(defAscii);
        styles.getDocDefaultRunProperties().setComplexScriptFontName(defLow);
        styles.getDocDefaultRunProperties().setHighAnsiFontName(defHigh);
        styles.getDocDefaultRunProperties().setEastAsianFontName(defEast);

    }

    public static String makeStyleId(StyleSheetDescription styleDef) {
        if (styleDef == null)
            return null;
        String styleId = null;
        styleId = StyleSheetDescription.GetStyleIdentifier((int) styleDef.sti);
        // Built-in styles use the identifier for their sti. When that identifier is missing,
        // "User" or "Null", the id is the style name with spaces, parentheses, apostrophes and
        // backslashes removed; for example, "My Style (2)" gives "MyStyle2".
        if (null == styleId || styleId.equals("User") || styleId.equals("Null")) {
            char[] nameChars = styleDef.xstzName.toCharArray();
            String specialChars = new String(" ()'\\");
            styleId = "";
            for (int i = 0; i < nameChars.length; i++) {
                if (specialChars.indexOf("" + nameChars[i], 0) == -1)
                    styleId = styleId + nameChars[i];
            }
        }
        return styleId;
    }

}
