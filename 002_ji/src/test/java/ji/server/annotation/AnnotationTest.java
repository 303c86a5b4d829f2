package ji.server.annotation;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The points of a polygon annotation whose last point lacks its y value.
 */
public class AnnotationTest
{
	/**
	 * Drops the first four values, leaving the point count followed by the x, y pairs.
	 */
	private static float[] points(float[] withBounds)
	{
		return Arrays.copyOfRange(withBounds, 4, withBounds.length);
	}

	@Test
	public void unpairedLastValueIsLeftOut()
	{
		Annotation filenet = new Annotation("POLYGON", Arrays.asList("F_POINTS = 10 20 30 40 50"), 0);
		// Five values make two full points; 50 has no y and is left out.
		assertArrayEquals(new float[] { 2, 10, 20, 30, 40 }, points(filenet.getPolygonPointsWithBounds(true)), 0f);

		Annotation other = new Annotation("POLYGON", Arrays.asList("X1 = 10", "Y1 = 20", "X2 = 30"), 0);
		// X2 has no Y2, so only the first point counts.
		assertArrayEquals(new float[] { 1, 10, 20 }, points(other.getPolygonPointsWithBounds(false)), 0f);
	}
}
