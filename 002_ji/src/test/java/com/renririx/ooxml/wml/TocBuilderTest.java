package com.renririx.ooxml.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.opc.PackageReader;

public class TocBuilderTest
{
	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	private static String style(String id)
	{
		return "<w:style w:type=\"paragraph\" w:styleId=\"" + id + "\"><w:name w:val=\"" + id + "\"/>"
				+ "<w:rPr><w:sz w:val=\"24\"/></w:rPr></w:style>";
	}

	private static WmlContext context(String paragraphStyles) throws Exception
	{
		String styles = "<w:styles xmlns:w=\"" + W + "\">"
				+ "<w:style w:type=\"paragraph\" w:default=\"1\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/>"
				+ "<w:rPr><w:sz w:val=\"20\"/></w:rPr></w:style>"
				+ paragraphStyles + "</w:styles>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			zip.putNextEntry(new ZipEntry("word/styles.xml"));
			zip.write(styles.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		PackageReader pr = new PackageReader(new ByteArrayInputStream(out.toByteArray()));
		RenderingContext rc = new RenderingContext();
		return new WmlContext(pr, null, new StyleManager(pr, null, rc), null, null, null, null, null, rc);
	}

	@Test
	public void omittedEntryGetsNoPageReference() throws Exception
	{
		WmlContext context = context(style("Heading1") + style("Heading2") + style("TOC1"));
		FirstPassInfo info = new FirstPassInfo();
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(3, "Heading1", "Intro"));
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(7, "Heading2", "Detail"));

		ArrayList<BlockContent> toc = new TocBuilder(" \\t \"Heading1,1,Heading2,1\" \\n \"2-2\"", context, 0, info).getContent();
		assertEquals(2, toc.size());
		assertEquals(3, ((Paragraph) toc.get(0).getContent()).getProps().getReference());
		assertEquals(-1, ((Paragraph) toc.get(1).getContent()).getProps().getReference());
	}

	@Test
	public void entriesLeaveTheTocStyleUnchanged() throws Exception
	{
		WmlContext context = context(style("Heading1") + style("TOC1"));
		FirstPassInfo info = new FirstPassInfo();
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(3, "Heading1", "Intro"));
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(7, "Heading1", "Detail"));

		ArrayList<BlockContent> toc = new TocBuilder(" \\t \"Heading1,1\"", context, 0, info).getContent();
		assertEquals(2, toc.size());
		assertFalse(context.getStyleManager().getParagraphStyle("TOC1").getParagraphProperties().isTocEntry());
		assertFalse(((Paragraph) toc.get(0).getContent()).getRuns().get(0).getProps()
				== ((Paragraph) toc.get(1).getContent()).getRuns().get(0).getProps());
	}

	@Test
	public void outlineSwitchWithoutRangeListsOnlyHeadings() throws Exception
	{
		WmlContext context = context(style("Heading1") + style("Heading2") + style("TOC1") + style("TOC2"));
		FirstPassInfo info = new FirstPassInfo();
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(3, "Heading1", "Intro"));
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(5, "Normal", "Body text"));
		info.getStyledParagraphs().add(new FirstPassParagraphInfo(7, "Heading2", "Detail"));

		ArrayList<BlockContent> toc = new TocBuilder(" \\o", context, 0, info).getContent();
		assertEquals(2, toc.size());
	}
}
