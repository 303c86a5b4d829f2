/*
 * Fills in the footnote, endnote, header and footer stories after the main text. Each footnote or
 * endnote paragraph becomes its own story and goes to the rendering context's footnote or endnote
 * manager. Each section's header and footer stories come from the document's header and footer
 * table. Each story pass sets the shared parse state on the WordDocument first, because the run
 * mappers read that state while paragraphs are written.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterRange;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.wml.WmlSection;
import com.renririx.ooxml.wml.WmlStory;

import java.util.HashMap;

/**
 * The Class BodyMapper.
 */
public class BodyMapper {
	
	/** The word document. */
	WordDocument wordDocument;
	
	/**
	 * Instantiates a new body mapper.
	 * 
	 * @param wordDocument the word document
	 */
	public BodyMapper(WordDocument wordDocument) {
		this.wordDocument = wordDocument;
	}

	/**
	 * Parse header and footer and foot notes and end notes.
	 */
	public void parseHeaderAndFooterAndFootNotesAndEndNotes() {
		// Footnotes are parsed before endnotes, and both before headers and footers, so the parse
		// state each pass sets is the one in force while its paragraphs are written.
		parseFootNotes();		
		parseEndNotes();
		parseHeaderAndFooters();	
	}

	/**
	 * Parse end notes.
	 */
	private void parseEndNotes() {

		// Story keys are decimal strings starting at "1", the same form as the numbers written
		// into reference runs.
		int storyCounter = 1;
		HashMap<String, WmlStory> endnoteStories = new HashMap<String, WmlStory>();
		// parse state 5: endnote stories
		wordDocument.currentParseState = 5;
		int commentPosition = wordDocument.FIB.ccpText + wordDocument.FIB.ccpFtn + wordDocument.FIB.ccpHdr + wordDocument.FIB.ccpAtn;
		// Endnote text starts after the main, footnote, header and comment ranges. For example,
		// with ccpText 100, ccpFtn 12, ccpHdr 30, ccpAtn 8 and ccpEdn 10, paragraphs are read
		// while the position is below 158, starting from 150.
		int endnotePosition = wordDocument.FIB.ccpText + wordDocument.FIB.ccpFtn + wordDocument.FIB.ccpHdr + wordDocument.FIB.ccpAtn
				+ wordDocument.FIB.ccpEdn - 2;
		
		while (commentPosition < endnotePosition) {
			WmlStory story = new WmlStory(wordDocument.getContext());
			DocumentMapper dm = new DocumentMapper(wordDocument, story);
			// writeParagraph returns the position after the paragraph it wrote, which moves the
			// loop forward. If the range is empty or shorter than two characters, no story is
			// made.
			commentPosition = dm.writeParagraph(story, commentPosition, false, null);
			endnoteStories.put(""+storyCounter, story);
			storyCounter++;
		}
		wordDocument.getContext().getRenderingContext().getEndnoteManager().setEndnoteStories(endnoteStories);
	}

	/**
	 * Parse footnotes.
	 */
	private void parseFootNotes() {
		
		int storyCounter = 1;
		HashMap<String, WmlStory> footnoteStories = new HashMap<String, WmlStory>();
		// parse state 4: footnote stories
		wordDocument.currentParseState = 4;
		// With ccpText 100 and ccpFtn 12, footnote paragraphs are read from 100 while the position
		// is below 110, giving one story per paragraph.
		int commentPosition = wordDocument.FIB.ccpText;
		while (commentPosition < wordDocument.FIB.ccpText + wordDocument.FIB.ccpFtn - 2) {
			WmlStory story = new WmlStory(wordDocument.getContext());
			DocumentMapper dm = new DocumentMapper(wordDocument, story);
			commentPosition = dm.writeParagraph(story, commentPosition, false, null);
			footnoteStories.put(""+storyCounter, story);
			storyCounter++;
		}
		wordDocument.getContext().getRenderingContext().getFootnoteManager().setFootnoteStories(footnoteStories);
	}

	/**
	 * Parses the header and footer.
	 */
	private void parseHeaderAndFooters() {

		WmlSection prevSection = null;
		// Each section is handled in order so that a section with no entry of its own can reuse
		// the story already set on the previous section.
		for (int i = 0; i < wordDocument.Sections.size(); i++) {

			WmlSection section = (WmlSection) wordDocument.Sections.get(i);
			// The size check keeps an index past the end of a shorter list from being read. A
			// missing or null entry falls to inheritance, and section 0 then gets no story for
			// that slot.
			if (wordDocument.HeaderAndFooterTable.OddHeaders.size() > i 
					&& null != wordDocument.HeaderAndFooterTable.OddHeaders.get(i)) {
				CharacterRange range = (CharacterRange) wordDocument.HeaderAndFooterTable.OddHeaders.get(i);
				WmlStory story = new DocumentMapper(wordDocument).getHeaderStory(range.CharacterPosition, range.CharacterCount);
				section.setDefaultHeaderStory(story);
			} else {
				if (i > 0) {
					section.setDefaultHeaderStory(prevSection.getDefaultHeaderStory());
				}
			}
			if (wordDocument.HeaderAndFooterTable.EvenHeaders.size() > i
					&& null != wordDocument.HeaderAndFooterTable.EvenHeaders.get(i)) {
				CharacterRange range = (CharacterRange) wordDocument.HeaderAndFooterTable.EvenHeaders.get(i);
				WmlStory story = new DocumentMapper(wordDocument).getHeaderStory(range.CharacterPosition, range.CharacterCount);
				section.setEvenHeaderStory(story);
			} else {
				if (i > 0) {
					section.setEvenHeaderStory(prevSection.getEvenHeaderStory());
				}
			}
			
			if (wordDocument.HeaderAndFooterTable.FirstHeaders.size() > i
					&& null != wordDocument.HeaderAndFooterTable.FirstHeaders.get(i)) {
				CharacterRange range = (CharacterRange) wordDocument.HeaderAndFooterTable.FirstHeaders.get(i);
				WmlStory story = new DocumentMapper(wordDocument).getHeaderStory(range.CharacterPosition, range.CharacterCount);
				section.setFirstHeaderStory(story);
			} else {
				if (i > 0) {
					section.setFirstHeaderStory(prevSection.getFirstHeaderStory());
				}
			}
			
			if (wordDocument.HeaderAndFooterTable.OddFooters.size() > i
					&& null != wordDocument.HeaderAndFooterTable.OddFooters.get(i)) {
				CharacterRange range = (CharacterRange) wordDocument.HeaderAndFooterTable.OddFooters.get(i);
				WmlStory story = new DocumentMapper(wordDocument).getFooterStory(range.CharacterPosition, range.CharacterCount);
				section.setDefaultFooterStory(story);
			} else {
				if (i > 0) {
					section.setDefaultFooterStory(prevSection.getDefaultFooterStory());
				}
			}
			if (wordDocument.HeaderAndFooterTable.EvenFooters.size() > i
					&& null != wordDocument.HeaderAndFooterTable.EvenFooters.get(i)) {
				CharacterRange range = (CharacterRange) wordDocument.HeaderAndFooterTable.EvenFooters.get(i);
				WmlStory story = new DocumentMapper(wordDocument).getFooterStory(range.CharacterPosition, range.CharacterCount);
				section.setEvenFooterStory(story);
			} else {
				if (i > 0) {
					section.setEvenFooterStory(prevSection.getEvenFooterStory());
				}
			}
			if (wordDocument.HeaderAndFooterTable.FirstFooters.size() > i
					&& null != wordDocument.HeaderAndFooterTable.FirstFooters.get(i)) {
				CharacterRange range = (CharacterRange) wordDocument.HeaderAndFooterTable.FirstFooters.get(i);
				WmlStory story = new DocumentMapper(wordDocument).getFooterStory(range.CharacterPosition, range.CharacterCount);
				section.setFirstFooterStory(story);
			} else {
				if (i > 0) {
					section.setFirstFooterStory(prevSection.getFirstFooterStory());
				}
			}
			// This must run last in the loop so that the next section inherits from this one,
			// including stories it inherited itself.
			prevSection = section;
		}
	}
}
