package com.renririx.ooxml.layoutengine;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

import com.renririx.font.DefaultFontFinder;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.Story;

public class StroyProcessorTest
{
	private static Paragraph paragraph(String text)
	{
		RunProperties props = new RunProperties();
		props.setFontSize(12);
		Run run = new Run();
		run.setProps(props);
		run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, text));
		Paragraph paragraph = new Paragraph();
		paragraph.setProps(new ParagraphProperties());
		paragraph.add2Runs(run);
		return paragraph;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void laterParagraphEndsAtTheStoryBottom() throws Exception
	{
		RenderingContext context = new RenderingContext();
		context.setFontFinder(new DefaultFontFinder());
		Story story = new Story();
		story.add(paragraph("First"));
		story.add(paragraph("Second"));
		Rectangle2D.Float area = new Rectangle2D.Float(0, 0, 200, 20);
		StroyProcessor processor = new StroyProcessor(story, area, new DrawingSurface(area, area),
				ParagraphProcessor.MODE_BODY, 1, 100, context);
		// A wrap rectangle that reaches below the story; wrapping ends at the story bottom.
		Field wraps = StroyProcessor.class.getDeclaredField("storyWrapRectangles");
		wraps.setAccessible(true);
		((ArrayList<Rectangle2D>) wraps.get(processor)).add(new Rectangle2D.Float(0, 0, 100, 1000));

		ProcessedParagraph second = (ProcessedParagraph) processor.process().getProcessedBlockContents().get(1);
		TextLine line = second.getTextLines().get(0);
		assertEquals(0f, line.getElements().get(0).getRect().x, 0.5f);
	}
}
