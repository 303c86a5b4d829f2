package ji.filter.office.asp.xslx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.dv.render.SimpleFilterContext;

import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterFactory;
import ji.image.jiImageHeader;
import ji.io.jiMemoryPrefs;

/**
 * Moving the annotations of a spreadsheet that was shown by the fallback filter.
 */
public class jiFilterXlsXTest
{
	private static final String ID = "jiFilterXlsXTest";

	@Test
	public void annotationsThatAreNotDrawnAreKept()
	{
		SimpleFilterContext context = new SimpleFilterContext(false, null, jiDocumentConfig.createNew(ID, true),
				null, null, null, null, ID, "doc", null, null, null, null, false, null, null, null,
				jiMemoryPrefs.FACTORY.createPrefs());
		jiFilterXlsX filter = new jiFilterXlsX(ID, context);
		jiAnnotations annotations = new jiAnnotations(ID);
		// an annotation of no drawn type, such as the information entry of a set
		jiAnnotationItem info = jiAnnotationItem.createAnnotation("info", ID, 0, 0);
		info.setPageNumber(1);
		annotations.addAnnotationInBulk(info);
		filter.migrateAnnotations(annotations, new jiImageHeader[0], jiFilterFactory.getFilterId(23, ID), null, false);
		assertEquals(1, annotations.size());
	}
}
