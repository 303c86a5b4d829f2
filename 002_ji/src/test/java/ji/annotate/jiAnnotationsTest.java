package ji.annotate;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import ji.document.jiDocumentConfig;
import ji.image.jiImageHeader;

/**
 * Clearing the temporary annotations (find results) of a document.
 */
public class jiAnnotationsTest
{
	private static final String PARENT_ID = "annotationsTest";

	private static jiAnnotationItem temporary(String label, int page)
	{
		jiAnnotationItem item = jiAnnotationItem.createAnnotation(label, PARENT_ID, 0, 0);
		item.setPageNumber(page);
		item.setTemporaryAnnotation(true, 1);
		return item;
	}

	@Test
	public void everyPageThatLostAnAnnotationIsReported()
	{
		jiDocumentConfig.createNew(PARENT_ID, true);
		jiAnnotations annotations = new jiAnnotations(PARENT_ID);
		annotations.addAnnotationInBulk(temporary("t3", 3));
		annotations.addAnnotationInBulk(temporary("t1", 1));
		annotations.addAnnotationInBulk(temporary("t3b", 3));
		List<Integer> pages = annotations.clearTemporaryAnnotations(1, PARENT_ID, -1);
		assertEquals(0, annotations.size());
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1, 3)), new HashSet<Integer>(pages));
		assertEquals(2, pages.size());
	}

	@Test
	public void thePageHeightIsScaledFromTheVerticalResolution()
	{
		jiDocumentConfig.createNew(PARENT_ID, true);
		jiImageHeader header = new jiImageHeader();
		header.setOriginalSize(100, 100);
		header.xOrigResolution = 100;
		header.yOrigResolution = 200;
		header.preferredResolution = 200;
		assertEquals(new Dimension(200, 100), new jiAnnotations(PARENT_ID).getPageSize(header));
	}
}
