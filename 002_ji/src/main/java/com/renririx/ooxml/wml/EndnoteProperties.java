/*
 * Parses endnote settings from a properties element into the numeric codes that EndnoteManager
 * reads: number format, restart location, start number and position. Every value starts at -1,
 * which EndnoteManager treats as unset, falling back from the section's settings to the document's
 * settings and then to its own defaults.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * Endnote properties
 * 
 */

public class EndnoteProperties extends NoteProperties {
	public EndnoteProperties() {
		numFormat = -1;
		restartLocation = -1;
		startNum = -1;
		pos = -1;
	}

	public void parse(XmlElement props) {
		final String wNamespace = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
		XmlElement element = props.getChild(wNamespace, null);
		while (element != null) {
			// A format name not listed here leaves numFormat unchanged.
			if (element.getLocalName().equals("numFmt")) {
				String format = element.getAttribute(wNamespace, "val", true);
				if (format.equals("bullet"))
					numFormat = 3;
				else if (format.equals("cardinalText"))
					numFormat = 10;
				else if (format.equals("decimal"))
					numFormat = 2;
				else if (format.equals("lowerLetter"))
					numFormat = 4;
				else if (format.equals("upperLetter"))
					numFormat = 5;
				else if (format.equals("lowerRoman"))
					numFormat = 6;
				else if (format.equals("upperRoman"))
					numFormat = 7;
				else if (format.equals("none"))
					numFormat = 1;
				else if (format.equals("ordinal"))
					numFormat = 8;
				else if (format.equals("ordinalText"))
					numFormat = 9;
			}

			if (element.getLocalName().equals("numRestart")) {
				String position = element.getAttribute(wNamespace, "val", true);
				if (position.equals("continuous"))
					restartLocation = 1;
				else if (position.equals("eachPage"))
					restartLocation = 2;
				else if (position.equals("eachSect"))
					restartLocation = 3;
			}

			if (element.getLocalName().equals("numStart")) {
				startNum = element.getIntAttribute(wNamespace, "val", 1);
			}

			if (element.getLocalName().equals("pos")) { //Position of the footnote or endnote
				String format = element.getAttribute(wNamespace, "val", true);
				// EndnoteManager.setEndnotePosition puts an endnote whose resolved position is 3
				// in the document list and any other value in the section list.
				if (format.equals("docEnd"))  //Position of the footnote or endnote will be at the end of the document
					pos = 3;
				else if (format.equals("sectEnd"))  //Position of the footnote or endnote will be at the end of current section
					pos = 4;
				
			}

			// Children are read in document order, so a repeated setting overwrites the earlier
			// value.
			element = element.getSibling(wNamespace, null);
		}
	}
}
