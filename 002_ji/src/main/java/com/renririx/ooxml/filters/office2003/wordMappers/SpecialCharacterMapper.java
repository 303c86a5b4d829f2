package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;

import java.util.ArrayList;

public class SpecialCharacterMapper {
    // /<summary>
    // / Replace a binary character the correct mappings from OOXML
    // /</summary>
    // /<param name="specialMark">The code of the special mark we need to discover</param>
    // /<param name="wordDocument">The Word document being converted</param>
    // /
    // /
    static void processSpecialCharacter (int specialMark, WordDocument wordDocument, ArrayList currentParagraph,
            int offset, CharacterPropertyExceptions chpx, WmlRunProperties portionFormat) {
        // /
        // / Check the code and deal/defer acoording to the following patterns:
        // /
        // /---------------------
        // / 0x01 -> picture run
        // / 0x02 -> Auto-numbered footnote or endnote reference
        // / 0x08 -> Drawn object mark.
        // / 0x09 -> Map to a tab
        // / 0x0B -> Map to a LineBreak
        // / 0x0C -> Map to a PageBreak if not section break
        // / 0x28 -> symbol run
        // / 0xA0 -> non-breaking space run with portion format.
        // / all other marks are skipped
        // /
        switch (specialMark) {
        case 0x28:
            currentParagraph.add (SympolMapper.getSymbol (chpx, wordDocument));
            break;
        case 0xA0: // non breaking space;
            WmlRun nbs = new WmlRun ();
            RunProperties nbsFormat = RunPropertiesMapper.map (wordDocument, chpx);
            // Passing false to copyProperties here appears to keep values already mapped from chpx
            // and fill only unset ones from the portion format.
            nbsFormat.copyProperties (portionFormat, false);
            nbs.setProps (nbsFormat);
            currentParagraph.add (nbs);
            nbs.addContent (new RunContent (1, " "));
            break;
        case 0x0B: // line break
            nbs = new WmlRun ();
            nbs.addContent (new RunContent (6, (String) null));
            currentParagraph.add (nbs);
            break;
        case 0x0C: // Page Break
            // A 0x0C mark at a section break adds nothing, so the paragraph does not get a page
            // break as well.
            if (wordDocument.IsSectionBreak (offset)) {
                // a section's last paragraph, no page break is added
            } else {
                nbs = new WmlRun ();
                nbs.addContent (new RunContent (3, (String) null));
                currentParagraph.add (nbs);
            }
            break;
        case 0x01:
            nbs = PictureRunMapper.constructPictureRun (wordDocument, chpx, offset);
            if (nbs != null) {
                // The skip flag hides only one picture run, and it is cleared only when a picture
                // run was built.
                if (wordDocument.isSkipNextPic ()) {
                    wordDocument.setSkipNextPic (false);
                } else {
                    currentParagraph.add (nbs);
                }
            }
            break;

        case 0x02:
            // autonumbered endnote and footnote reference
            nbs = AutoNumberedFootnoteReferenceMapper.constructAutoNumberedFootnoteOrEndNoteReferenceRun (
                    wordDocument, chpx, offset);
            if (nbs != null) {
                currentParagraph.add (nbs);
            }
            break;
        case 0x08:
            nbs = DrawnObjectRunMapper.constructDrawnObjectRun (wordDocument, chpx, offset);
            if (nbs != null) {
                currentParagraph.add (nbs);
            }
            break;
        case 0x09:
            nbs = new WmlRun ();
            RunProperties sourceProperties = RunPropertiesMapper.map (wordDocument, chpx);
            RunProperties tempProperties = new RunProperties ();
            tempProperties.copyProperties (sourceProperties, true);
            tempProperties.copyProperties (portionFormat, false);
            // Tab inside hidden text should also be hidden
            if (sourceProperties.getVisible () == 2) { // Hidden Attribute
                                                       // not applied
                                                       // (default)
                if (portionFormat.getVisible () == 1) {
                    tempProperties.setVisible (0);
                } else if (portionFormat.getVisible () == 0) {
                    tempProperties.setVisible (1);
                } else {
                    tempProperties.setVisible (0);
                }
            }
            nbs.setProps (tempProperties);
            nbs.addContent (new RunContent (5, (String) null));
            currentParagraph.add (nbs);
            break;
        case 0x13:
            // begin mark
            break;
        // Falls through into 0x14; both marks are ignored.
        case 0x15:
            // end mark
        case 0x14:
            // separator mark
            break;
        case 0x00:
            break;
        case 0x03: // endnote reference mark
            break;

        case 0x0d:
            // carriage return
            break;
        }
    }
}
