package com.renririx.ooxml.flowmodel;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.renririx.ooxml.layoutengine.ProcessedStory;

/**
 * Which header a section gives each page when odd and even pages have their own headers.
 */
public class SectionTest
{
	@Test
	public void oddPageSectionGivesEvenPagesTheEvenHeader()
	{
		Section section = new Section();
		section.setSectionType(Section.SECTION_TYPE_ODD);
		section.setEvenPageFlag(true);
		section.setStartPageIndex(3);
		// already laid out, so getHeader only has to pick one
		ProcessedStory oddHeader = new ProcessedStory();
		ProcessedStory evenHeader = new ProcessedStory();
		section.defaultHeaderStoryStatus = oddHeader;
		section.evenHeaderStoryStatus = evenHeader;

		assertSame(oddHeader, section.getHeader(3, null));
		assertSame(evenHeader, section.getHeader(4, null));
		assertSame(oddHeader, section.getHeader(5, null));
	}
}
