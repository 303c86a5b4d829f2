package ji.font;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pdf.cos.COSStream;
import pdf.io.RandomAccessBuffer;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.font.PDType1Font;
import pdf.pdmodel.interactive.annotation.PDAnnotation;
import pdf.pdmodel.interactive.annotation.PDAnnotationText;
import pdf.pdmodel.interactive.annotation.PDAppearanceDictionary;
import pdf.pdmodel.interactive.annotation.PDAppearanceStream;

public class jiPdfFontUtilsTest
{
	@Test
	public void listsThePageFontsPastAnAppearanceStreamWithoutResources() throws Exception
	{
		PDPage page = new PDPage();
		PDResources resources = new PDResources();
		resources.addFont(PDType1Font.HELVETICA);
		page.setResources(resources);

		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(new PDAppearanceStream(new COSStream(new RandomAccessBuffer())));
		PDAnnotationText note = new PDAnnotationText();
		note.setAppearance(appearance);
		page.setAnnotations(new ArrayList<PDAnnotation>(Collections.singletonList(note)));

		List<PDPage> pages = Collections.singletonList(page);
		assertEquals(1, jiPdfFontUtils.buildFontList(pages).size());
	}
}
