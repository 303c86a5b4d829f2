/*
 * Turns one Word field code into model content. processFieldData builds a run from the character
 * exceptions, merges in the default character style and the document defaults, and then matches
 * the code text against keywords to decide what the run holds. Most branches append the run to
 * contentList. The TOC branch wraps it in a paragraph on cellContent, EMBED and CONTROL FORMS act
 * on the document instead, and SYMBOL appends a separately built run. Form-field branches locate
 * binary data through the piece table and data stream and parse it with FormFieldData, and
 * getNextFieldStart scans the document text for the checkbox branch.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.CheckBox;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlParagraphProperties;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.ooxml.wml.WmlStory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class FieldMapper {

    static void processFieldData(ArrayList contentList, String code, WordDocument doc, CharacterPropertyExceptions chpapx, int paraID, int fcPos, WmlStory cellContent, RunProperties baseRPr) {
        WmlRun run = new WmlRun();
        run.setProps(RunPropertiesMapper.map(doc, chpapx));
    	
    	// The default character style is merged only when the style manager has one; the
    	// document-wide run defaults are merged next in every case.
    	if (doc.getStyleManager().getDefaultCharacterStyle() != null) {
    		
        	run.getProps().copyProperties(doc.getStyleManager().getDefaultCharacterStyle().getCharacterProperties(), false);
    	}
    	
    	run.getProps().copyProperties(doc.getStyleManager().getDocDefaultRunProperties(), false);
    	
    	// A font size of -1 after both merges means no level set one, so 10 is used; the checkbox
    	// branch below reads this size when the field gives none.
    	if (run.getProps().getFontSize()==-1) {
    		run.getProps().setFontSize(10);
    	}
        
        // EMBED may appear anywhere in the code and is handed to EmbedMapper, so no run is added
        // here; the next three keywords must follow a leading space, as in " HYPERLINK ...".
        if (code.toUpperCase().indexOf("EMBED") != -1) {
        	EmbedMapper.MapEmbeded(doc, chpapx, paraID);
        } else if (code.toUpperCase().startsWith(" HYPERLINK")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "HYPERLINK"));
            contentList.add(run);
        } else if (code.toUpperCase().startsWith(" FORMTEXT")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "FORMTEXT"));
            contentList.add(run);
        } else if (code.toUpperCase().startsWith(" FORMDROP")) {
        	// The file position is converted through the piece table, and the first character
        	// exceptions covering that single character carry the location of the field's binary
        	// data in the data stream.
        	int charPos = doc.PieceTable.getFFromC(fcPos);
        	//the whole range is used for finding the form field data
        	CharacterPropertyExceptions exceptionsList = 
        		(CharacterPropertyExceptions)doc.GetCharacterPropertyExceptions(charPos, charPos + 1).get(0);
            NilPicfAndBinData picf = new NilPicfAndBinData(exceptionsList, doc.DataStream);
            FormFieldData data = new FormFieldData(picf.binData);
            // textVal is the selected drop-down entry, or an empty string when the data gives no
            // valid selection.
            run.addContent(new RunContent(RunContent.TYPE_FIELD_FORM_TEXT, data.textVal));
            contentList.add(run);
        }
        // This chain starts a new if, so each condition in it is tested even when the chain above
        // has already matched the code.
        if (code.toUpperCase().startsWith(" PAGEREF")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "Skip"));
            contentList.add(run);
        } else if (code.toUpperCase().startsWith(" FORMCHECKBOX")) {
        	int charPos = doc.PieceTable.getFFromC(fcPos);
            
        	List tempCharProps = doc.GetCharacterPropertyExceptions(charPos, charPos + 1);        	
            // Without character exceptions at this position there is no field data to read, so
            // nothing is added.
            if (tempCharProps.size() == 0 ) 
            	return;
            
            // Gives up when the next 0x13 character after doc.fieldStart lies before fcPos.
            int i = getNextFieldStart(doc);
            if (i < fcPos) {
            	return;
            }
            //the whole range is used for finding the form field data
            CharacterPropertyExceptions exceptionsList = 
            (CharacterPropertyExceptions)doc.GetCharacterPropertyExceptions(charPos, charPos + 1).get(0);
            NilPicfAndBinData picf = new NilPicfAndBinData(exceptionsList, doc.DataStream);
            FormFieldData backboneData = new FormFieldData(picf.binData);
            boolean checkBoxVal = backboneData.checkBoxVal;
            int checkBoxSize = backboneData.checkBoxSize;
            // checkBoxSize is -1 when FormFieldData found no explicit size; the fallback is read
            // here, before the run's properties are replaced two lines below.
            if (checkBoxSize == -1) {
            	//use the font size
            	checkBoxSize = run.getProps().getFontSize();
            }
            // The run gets fresh properties, so the color test reads these new properties and
            // black is used unless they report a color.
            WmlRunProperties props = new WmlRunProperties();
            run.setProps(props);
            Color checkColor = Color.BLACK;
            if (props.getColor() != null) {
            	checkColor = props.getColor();
            }
            final CheckBox checkBox = new CheckBox(checkBoxSize, checkBoxVal, checkColor, doc.getDocumentProperties().fShadeFormData);
            run.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, checkBox));
            contentList.add(run);
        } else if (code.toUpperCase().startsWith(" TOC")) {
            // A TOC code is kept only inside a cell: the whole code goes in a run with empty
            // properties, in a new paragraph with id paraID appended to cellContent rather than
            // contentList.
            if (null != cellContent) {
                run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, code));
                run.setProps(new RunProperties());
                WmlParagraph para = new WmlParagraph(doc.getContext());
        		WmlParagraphProperties props = new WmlParagraphProperties();
        		
        		para.setProperties(props, null);
        		
        		para.addRun(run);
        		
        		para.getProps().setId(paraID);
        		
        		cellContent.addContent(new BlockContent(BlockContent.TYPE_PARAGRAPH, para));
            }
        } else if (code.trim().equalsIgnoreCase("NUMPAGES")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "NUMPAGES"));
            contentList.add(run);
        } else if (code.toUpperCase().indexOf("PAGE ") > -1) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "PAGE"));
            contentList.add(run);
        } else if (code.equalsIgnoreCase("TITLE")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "TITLE"));
            contentList.add(run);
        } else if (code.equalsIgnoreCase("SUBJECT")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "SUBJECT"));
            contentList.add(run);
        } else if (code.equalsIgnoreCase("AUTHER")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "AUTHER"));
            contentList.add(run);
        } else if (code.equalsIgnoreCase("COMPANY")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "COMPANY"));
            contentList.add(run);
        } else if (code.toUpperCase().startsWith(" DATE")) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, code.trim()));
            contentList.add(run);
        } else if (code.toUpperCase().trim().startsWith("SYMBOL")) {
            // Both a \f and a \s switch must be present; the code is split on single spaces, so in
            // SYMBOL 61 \f "X" \s 12 part 1 is the character code 61, part 3 the quoted font name
            // X and part 5 the size 12.
            if (code.toUpperCase().indexOf("\\F") != -1 && code.toUpperCase().indexOf("\\S") != -1) {
                String[] a1 = code.split(" ");

                try {
                    int i = Integer.parseInt(a1[1]);
                    WmlRun r = SympolMapper.createSymbolRun(a1[3].replaceAll("\"", " ").trim(), (char) i, Integer.parseInt(a1[5]));
                    contentList.add(r);
                } catch (Exception e) {
                    // a malformed symbol field is skipped
                }
            }
        } else if (code.toUpperCase().indexOf("CONTROL FORMS") != -1) {
            // Entry 0 is empty and the loop starts at 1; when a listed control name and the
            // case-sensitive text "Hidden.1" both occur, the document is told to skip its next
            // picture.
            String[] list = new String[]{"", "CheckBox", "TextBox", "CommandButton", "OptionButton", "ListBox", "ComboBox", "SpinButton", "ToggleButton", "ScrollBar", "Image", "HTMLCONTROL Forms"};
            for (int i = 1; i < list.length; i++) {
                if (code.toUpperCase().indexOf(list[i].toUpperCase()) > -1 && code.indexOf("Hidden.1") > -1) {
                    doc.setSkipNextPic(true);
                }
            }
        } else if (code.toUpperCase().indexOf("SECTIONPAGES") != -1) {
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, "SECTIONPAGES"));
            contentList.add(run);
        } else if (code.toUpperCase().indexOf("STYLEREF") != -1) {
            // The full STYLEREF code, switches included, is kept as the field code.
            run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE, code));
            contentList.add(run);
        }

    }


    /**
     * Returns the index of the first 0x13 character after doc.fieldStart in the document text, or
     * the text length when none follows.
     */
    static int getNextFieldStart(WordDocument doc) {
        int start = doc.fieldStart;
        int length = doc.getTextSize();
        int level = doc.fieldDepth;
        
        for (int i = start + 1; i < length; i++) {
        	char c = doc.getTextAt(i);
            if (c == 0x13) {
                return i;
            }
        }

        return length;


    }
}
