/*
 * Scales coordinates between an aspect ratio and a reference aspect ratio, changing one axis per
 * case. Normalising stretches X when the aspect is below the reference and Y when above;
 * unnormalising shrinks the same axis by the inverse ratio. A zero divisor gives a factor of 0
 * instead of an exception. The point methods return the input itself for equal aspects, else a new
 * integer Point.
 */
package ji.util;

import java.awt.Point;
import java.awt.geom.Point2D;

public class PointNormalisation {

	/**
	 * For example data 100, aspect 1.0, boundsAspect 2.0 gives 100 * 0.5 = 50; the compound
	 * assignment truncates back to long.
	 */
	public static final long unnormaliseX(long data, double aspect, double boundsAspect) {
		if (aspect < boundsAspect) {
			data *= (boundsAspect == 0 ? 0 : (aspect/boundsAspect));
		}
		return data;
	}
	
	public static final double unnormaliseX(double data, double aspect, double boundsAspect) {
		if (aspect < boundsAspect) {
			data *= (boundsAspect == 0 ? 0 : (aspect/boundsAspect));
		}
		return data;
	}
	
	/**
	 * For example data 100, aspect 2.0, boundsAspect 1.0 gives 50.
	 */
	public static final long unnormaliseY(long data, double aspect, double boundsAspect) {
		if (aspect > boundsAspect) {
			data *= (aspect == 0 ? 0 : (boundsAspect/aspect));
		}
		return data;
	}
	
	public static final double unnormaliseY(double data, double aspect, double boundsAspect) {
		if (aspect > boundsAspect) {
			data *= (aspect == 0 ? 0 : (boundsAspect/aspect));
		}
		return data;
	}

	/**
	 * Reverses unnormaliseX: data 50, aspect 1.0, normalisedAspect 2.0 gives 100.
	 */
	public static final long normaliseX(long data, double aspect, double normalisedAspect) {
		if (aspect < normalisedAspect) {
			data *= (aspect == 0 ? 0 : (normalisedAspect/aspect));
		}
		return data;
	}
	
	private static final double normaliseX(double data, double aspect, double normalisedAspect) {
		if (aspect < normalisedAspect) {
			data *= (aspect == 0 ? 0 : (normalisedAspect/aspect));
		}
		return data;
	}
	
	/**
	 * The result is a java.awt.Point, so the int casts truncate fractional coordinates toward
	 * zero.
	 */
	public static final Point2D normalisePoint(Point2D point, double aspect, double boundsAspect) {
		if (aspect == boundsAspect)
			return point;
		Point retPoint = new Point();
		retPoint.x = (int)PointNormalisation.normaliseX(point.getX(), aspect, boundsAspect);
		retPoint.y = (int)PointNormalisation.normaliseY(point.getY(), aspect, boundsAspect);
		return retPoint;
	}
	
	/**
	 * For example data 50, aspect 2.0, normalisedAspect 1.0 gives 100.
	 */
	private static final double normaliseY(double data, double aspect, double normalisedAspect) {
		if (aspect > normalisedAspect) {
			data *= (normalisedAspect == 0 ? 0 : (aspect/normalisedAspect));
		}
		return data;
	}
	
	public static final Point2D unnormalisePoint(Point2D point, double aspect, double boundsAspect) {
		if (aspect == boundsAspect)
			return point;
		Point retPoint = new Point();
		retPoint.x = (int)PointNormalisation.unnormaliseX(point.getX(), aspect, boundsAspect);
		retPoint.y = (int)PointNormalisation.unnormaliseY(point.getY(), aspect, boundsAspect);
		return retPoint;
	}
	
}
