package com.renririx.ooxml.layoutengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;

import org.junit.Test;

import com.renririx.font.DefaultFontFinder;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.Story;

public class LayoutUtilsTest
{
	@Test
	public void complexScriptSizeStepsDownWhenRoundingKeepsIt()
	{
		RunProperties props = new RunProperties();
		props.setFontSize(10);
		props.setCsFontSize(10);
		Run run = new Run();
		run.setProps(props);
		Paragraph paragraph = new Paragraph();
		paragraph.add2Runs(run);
		Story story = new Story();
		story.add(paragraph);

		LayoutUtils.reduceTextSize(story, 0.97f, 5);
		assertEquals(9, props.getFontSize());
		assertEquals(9, props.getCsFontSize());
	}

	@Test
	public void reduceFontSizeKeepsAnUnsetSizeUnset()
	{
		RunProperties props = new RunProperties();
		Run run = new Run();
		run.setProps(props);
		Paragraph paragraph = new Paragraph();
		paragraph.add2Runs(run);
		TextBody textBody = new TextBody();
		textBody.getParagraphs().add(paragraph);

		LayoutUtils.reduceFontSize(textBody, 0.95f);
		assertEquals(-1, props.getFontSize());
	}

	@Test
	public void boldWordIsMeasuredWithTheBoldFont()
	{
		RenderingContext context = new RenderingContext();
		context.setFontFinder(new DefaultFontFinder());
		assertTrue(LayoutUtils.getMaxWordWidth(wordStory(false), context) < LayoutUtils.getMaxWordWidth(wordStory(true), context));
	}

	private static Story wordStory(boolean bold)
	{
		RunProperties props = new RunProperties();
		props.setFontSize(20);
		props.setBold(bold ? 1 : 0);
		Run run = new Run();
		run.setProps(props);
		run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, "Measure"));
		Paragraph paragraph = new Paragraph();
		paragraph.add2Runs(run);
		Story story = new Story();
		story.add(paragraph);
		return story;
	}

	@Test
	public void boldStringIsMeasuredWithTheBoldFont()
	{
		RenderingContext context = new RenderingContext();
		context.setFontFinder(new DefaultFontFinder());
		Font font = new Font("Serif", Font.PLAIN, 20);
		assertTrue(LayoutUtils.getStringWidth("Measure", font, Font.PLAIN, 0, context) < LayoutUtils.getStringWidth("Measure", font, Font.BOLD, 0, context));
	}
}
