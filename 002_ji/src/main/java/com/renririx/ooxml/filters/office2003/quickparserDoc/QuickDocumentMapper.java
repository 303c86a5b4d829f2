/*
 * Walks a Word document's main text one paragraph at a time to gather first-pass information: the
 * section of each paragraph and TOC position, and the paragraphs styled as headings. getStory
 * moves the shared cursor wordDocument.cp forward to the end position each writeParagraph returns.
 * Results accumulate in one FirstPassInfo. lastSectionIndex only moves forward, so paragraphs must
 * be visited in increasing cp order.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.RunMapper;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.wml.FirstPassInfo;
import com.renririx.ooxml.wml.FirstPassParagraphInfo;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlStory;

import java.util.ArrayList;

public class QuickDocumentMapper {
	FirstPassInfo firstPassInfo = new FirstPassInfo();
	WordDocument wordDocument;
	ArrayList TOCPositions;
	int lastSectionIndex = 0;

	public QuickDocumentMapper(WordDocument wordDocument, ArrayList TOCPositions) 
	{
		this.wordDocument = wordDocument;
		this.TOCPositions = TOCPositions;
		// map each TOC position to the section that contains it
		Section currentSection;
		for (int i = 0; i < this.TOCPositions.size(); i++)
		{
			int cp = (Integer) this.TOCPositions.get(i);
			int s=getParagraphSection(cp);
			currentSection =(Section) this.wordDocument.Sections.get(s);
			firstPassInfo.getParagraphSections().put(new Integer(cp),
					currentSection);
		}
	}

	/**
	 * Starts from the current wordDocument.cp rather than zero and runs to FIB.ccpText; the built
	 * story is discarded and the accumulated firstPassInfo is returned.
	 */
	public FirstPassInfo getMainStory() {
		wordDocument.currentParseState = 1;
		getStory(wordDocument.cp, wordDocument.FIB.ccpText);
		return firstPassInfo;
	}

	public WmlStory getMainStory(WordDocument word, int startCp, int endCp) {
		word.currentParseState = 1;
		return getStory(startCp, endCp);
	}

	private int GetCharachterIntValueAt(int cp) {
		char c = this.wordDocument.getTextAt(cp);
		return c;
	}

	/**
	 * Scans forward to the paragraph's terminator and returns the position just past it; for
	 * example, "Hi" at cp 10 followed by a paragraph mark gives cpEnd 13. The scan has no end
	 * bound, so a terminator must exist.
	 */
	public int writeParagraph(ArrayList currentInstructionText, int cpStart) {
		int i = 0;
		int cp = cpStart;
		while (true) {
			i = GetCharachterIntValueAt(cp++);

			// stop after a paragraph mark, a cell mark or a section-ending mark
			if (i == 13
					|| i == 7
					|| (i == 12 && isSectionEnd(cp - 1)))
				break;

		}
		int cpEnd = cp;
		return writeParagraph(currentInstructionText, cpStart, cpEnd);
	}

	/**
	 * True when a section boundary in the section plex lies right after cp; for example, a form
	 * feed at cp 99 with a boundary at 100.
	 */
	private boolean isSectionEnd(int cp) {
		cp++;
		boolean sectionEnd = false;
		for (int i = 0; i < wordDocument.GetSectionPlex().CharacterPositions
				.size(); i++) {
			if (((Integer) wordDocument.SectionPlex.CharacterPositions.get(i)).intValue() == cp) {
				sectionEnd = true;
				break;
			}
		}
		return sectionEnd;
	}

	/**
	 * Without a valid papx at the start position nothing is recorded, but cpEnd is still returned
	 * so the walk keeps moving.
	 */
	protected final int writeParagraph(ArrayList currentInstructionText,int cpStart, int cpEnd) {
		int fc = wordDocument.PieceTable.getFFromC(cpStart);
		ParagraphPropertyExceptions papx = wordDocument
				.findValidPapx(fc);
		if (null != papx) {
			String styleName = ParagraphStyleMapper.map(wordDocument, papx);
			WmlParagraph paragraph = new WmlParagraph(wordDocument.getContext());
			// The section index advances by at most one per paragraph, once cpStart passes the
			// current section's last paragraph id.
			if (cpStart > ((Section) wordDocument.Sections
					.get(lastSectionIndex)).getlastPargaraphId() - 1) {
				lastSectionIndex++;
			}
			Section currentSection = (Section) wordDocument.Sections.get(lastSectionIndex);
			firstPassInfo.getParagraphSections().put(new Integer(cpStart),currentSection);

			int fcEnd = wordDocument.PieceTable.getFFromC(cpEnd);
			ArrayList filePositions = wordDocument.GetFileCharacterPositions(fc,fcEnd);
			// The closing fcEnd gives the last chunk its end bound, since FastRunMapper reads
			// filePositions at i + 1.
			filePositions.add(new Integer(fcEnd));
			
			if (wordDocument.isDocumentContainHeadingCharacterStyle()) 
			{			 
				FastRunMapper.fillParagraphRuns(wordDocument, filePositions,cpStart, cpEnd, paragraph, null, null);
			}
			
			if (paragraph.getRuns().size() > 0)// for calculate first pass info
			{
				// The first run's ASCII font name holds the heading style id set by
				// FastTextRunMapper.
				WmlRun firstRun = (WmlRun) paragraph.getRuns().get(0);
				FirstPassParagraphInfo fppi = new FirstPassParagraphInfo(
						cpStart, firstRun.getProps().getAsciiFontName(),
						paragraph.getPlainText());				 
				firstPassInfo.getStyledParagraphs().add(fppi);
			}
				

			if (TOCPositions.size() > 0) {
				// indexOf == 0 makes this a prefix test, unlike the substring tests applied to
				// character styles.
				if (styleName.indexOf("Heading") == 0) {
					RunMapper.fillParagraphRuns(wordDocument, filePositions,cpStart, cpEnd, paragraph, null, null, true);
					if (paragraph.getPlainText().length() > 0) 
					{
						paragraph.getProps().setId(cpStart);
						FirstPassParagraphInfo fppi = new FirstPassParagraphInfo(cpStart, styleName,paragraph.getPlainText());
						firstPassInfo.getStyledParagraphs().add(fppi);
					}
				}
			}

		}
		return cpEnd;
	}

	/**
	 * Returns the lowest section index whose end position exceeds cp, or 0 when none does; for
	 * example, positions [0, 100, 250] and cp 120 give 1.
	 */
	private int getParagraphSection(int cp) {
		int sectionIndex = 0;
		for (int i = wordDocument.SectionPlex.Elements.size() - 1; i > -1; i--) {
			if (cp < ((Integer) wordDocument.SectionPlex.CharacterPositions.get(i + 1))
					.intValue()) {
				sectionIndex = i;
			}
		}
		return sectionIndex;
	}

	private boolean paragraphContainDrawnObject(int start, int end) {
		for (int i = start; i < end; i++) {
			char c = wordDocument.getTextAt(i);
			if (c == 8) {
				return true;
			}
		}
		return false;
	}

	public ParagraphPropertyExceptions findValidPapx(int Fc) {
		return wordDocument.findValidPapx(Fc);
	}

	private WmlStory getStory(int startCp, int endCp) {
		WmlStory story = new WmlStory(wordDocument.getContext());

		ArrayList content = new ArrayList();
		int cp = startCp;		
		wordDocument.cp = cp;

		while(wordDocument.cp < endCp )
		{
			// Interruption is checked once per paragraph, so a cancel takes effect between
			// paragraphs by throwing EngineAbortException.
			if (Thread.currentThread().isInterrupted())
				throw(new EngineAbortException());
			wordDocument.cp=writeParagraph(content,wordDocument.cp);
		}


		story.setContent(content);
		story.setContext(wordDocument.getContext());
		return story;
	}

}
