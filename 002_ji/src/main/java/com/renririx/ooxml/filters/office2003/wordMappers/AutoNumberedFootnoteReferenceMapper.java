/*
 * Builds the run for an auto-numbered footnote or endnote mark. The document's current parse state
 * picks the kind of mark, and counters kept on the WordDocument supply its number. Because those
 * counters are shared fields that each call raises by one, the numbers follow the order of the
 * calls.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;

/**
 * The Class AutoNumberedFootnoteReferenceMapper.
 */
public class AutoNumberedFootnoteReferenceMapper {
	
	/**
	 * Construct auto numbered footnote or end note reference run.
	 * 
	 * @param wordDocument the word document
	 * @param cpe the cpe
	 * @param reference the reference
	 * 
	 * @return the wml run
	 */
	public static WmlRun constructAutoNumberedFootnoteOrEndNoteReferenceRun(WordDocument wordDocument,
			CharacterPropertyExceptions cpe, int reference) {
		WmlRunProperties rProps = RunPropertiesMapper.map(wordDocument, cpe);
		WmlRun run = new WmlRun();

		// parse state 1: document body
		if (wordDocument.currentParseState == 1) {
			// A position of 0 found in both plexes becomes a footnote reference. Any other
			// position found in both falls to the endnote branch. A position in neither plex
			// leaves the run with no content.
			if (reference == 0 && wordDocument.getEndnoteReferencePlex().CharacterPositions.contains(new Integer(reference)) 
					&& wordDocument.getFootnoteReferencePlex().CharacterPositions.contains(new Integer(reference))) {
				wordDocument.footNoteRefrenceCounter += 1;
				run.addContent(new RunContent(RunContent.TYPE_FOOTNOTE_REFERENCE, "" + wordDocument.footNoteRefrenceCounter));
			} else if (wordDocument.getEndnoteReferencePlex().CharacterPositions.contains(new Integer(reference))) {
				wordDocument.endNoteRefrenceCounter += 1;
				run.addContent(new RunContent(RunContent.TYPE_ENDNOTE_REFERENCE, "" + wordDocument.endNoteRefrenceCounter));
			} else if(wordDocument.getFootnoteReferencePlex().CharacterPositions.contains(new Integer(reference))) {
				wordDocument.footNoteRefrenceCounter += 1;
				run.addContent(new RunContent(RunContent.TYPE_FOOTNOTE_REFERENCE, "" + wordDocument.footNoteRefrenceCounter));
			}
		}
		// parse state 4: footnote stories
		if (wordDocument.currentParseState == 4) {
			// Footnote and endnote stories have their own counters, separate from the body
			// reference counters.
			wordDocument.footNoteRefCounter += 1;
			run.addContent(new RunContent(RunContent.TYPE_FOOTNOTE_REF, "" + wordDocument.footNoteRefCounter));
		}
		// parse state 5: endnote stories
		if (wordDocument.currentParseState == 5) {
			wordDocument.endNoteRefCounter += 1;
			run.addContent(new RunContent(RunContent.TYPE_ENDNOTE_REF, "" + wordDocument.endNoteRefCounter));
		}
				
		// The properties are mapped before the branches and attached even when no content was
		// added.
		run.setProps(rProps);
		return run;
	}
}
