/*
 * Reads a footnote-properties element into the inherited NoteProperties fields: number format,
 * restart mode, start number and position. Each recognised child overwrites one field. An
 * unrecognised child or value leaves its field at the -1 "unset" marker, which is what makes
 * FootnoteManager fall back to the document-level properties or defaults.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * This class represents the footnote properties of a document or section.
 * The footnote properties defined for a document are considered to be the master for all sections unless one of the sections defines the footnote properties at section scope.
 */

public class FootnoteProperties extends NoteProperties{
	
	public FootnoteProperties()
	{
		
	}

	/**
	 * This method parses footnote properties
	 * @param ftnPrElem
	 */
	public void parse(XmlElement ftnPrElem)
	{
		// A null local name fetches any child in the WordprocessingML namespace; the loop then
		// advances through siblings the same way.
		XmlElement child = ftnPrElem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        while(child!=null)
        {
            if(child.getLocalName().equals("numFmt"))
            {
            	
            	String numFt=child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val",true);
            	// Each numFmt string maps to the integer code that FootnoteManager later passes to
            	// ListNumberingFormatter; an unknown string leaves numFormat as it was.
            	if(numFt.equals("bullet"))
            		this.numFormat= 3;
            	else if(numFt.equals("cardinalText"))
            		this.numFormat= 10;
            	else if(numFt.equals("decimal"))
            		this.numFormat= 2;
            	else if(numFt.equals("lowerLetter"))
            		this.numFormat= 4;
            	else if(numFt.equals("upperLetter"))
            		this.numFormat= 5;
            	else if(numFt.equals("lowerRoman"))
            		this.numFormat= 6;
            	else if(numFt.equals("upperRoman"))
            		this.numFormat= 7;
            	else if(numFt.equals("none"))
            		this.numFormat= 1;
            	else if(numFt.equals("ordinal"))
            		this.numFormat= 8;
            	else if(numFt.equals("ordinalText"))
            		this.numFormat= 9;
            		
            }
            
            if(child.getLocalName().equals("numRestart"))
            {
            	String val=child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", true);
           	 // The three restart names map to the NoteProperties restart constants; any other
           	 // value leaves restartLocation unchanged.
           	 if(val.equals("continuous"))
           		restartLocation= NoteProperties.NOTE_RESTART_CONTINUES;
           	 else if(val.equals("eachPage"))
           		restartLocation=NoteProperties.NOTE_RESTART_PAGE;
           	 else if(val.equals("eachSect"))
           		restartLocation=NoteProperties.NOTE_RESTART_SECTION;
            }
            
            if(child.getLocalName().equals("numStart"))
            {
            	// The start number is read as an integer with 1 passed as the fallback argument.
            	int start=child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", 1);
            	startNum=start;
            }
            
            if(child.getLocalName().equals("pos"))
            {
            	// Position is stored only here; FootnoteManager's numbering does not read it.
            	String val=child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val",true);
            	if(val.equals("beneathText"))
            		pos= NoteProperties.NOTE_POS_BENEATH_TXT;
            	else if(val.equals("docEnd"))
            		pos = NoteProperties.NOTE_POS_DOC_END;
            	else if(val.equals("pageBottom"))
            		pos=NoteProperties.NOTE_POS_PAGE_BOTTOM;
            	else if(val.equals("sectEnd"))
            		pos=NoteProperties.NOTE_POS_SEC_END;
            }
            
            child = child.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }

	}
}
