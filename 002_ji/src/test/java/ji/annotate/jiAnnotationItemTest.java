package ji.annotate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ji.awt.jiRectangle;

/**
 * Type ids and drawn bounds of annotation items.
 */
public class jiAnnotationItemTest
{
	@Test
	public void stampReportsItsOwnTypeId() throws Exception
	{
		jiAnnotationItem stamp = jiAnnotationItem.createAnnotation("s1", "annotationItemTest", 0, 0);
		stamp.setTextOrImageStampType(null, 9, 1, "APPROVED", 10, 20, false);
		assertEquals("stamp", stamp.getTypeId());
	}

	@Test
	public void mergedBoundsCoverBothRectangles()
	{
		jiAnnotationItem item = jiAnnotationItem.createAnnotation("r1", "annotationItemTest", 0, 0);
		item.setLastImageBounds(new jiRectangle(10, 10, 20, 20));
		item.setLastImageBounds(new jiRectangle(25, 5, 10, 10));
		jiRectangle b = item.getLastImageBounds();
		assertEquals("10,5,25,25", b.x + "," + b.y + "," + b.width + "," + b.height);
	}
}
