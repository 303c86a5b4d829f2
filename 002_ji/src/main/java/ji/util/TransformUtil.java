/*
 * Builds an AffineTransform that scales, translates and quarter-turn rotates content of the given
 * width and height. For RIGHT and LEFT the x and y scale factors are swapped. AffineTransform
 * concatenates, so a point is rotated first, then translated, then scaled.
 */
package ji.util;

import java.awt.Point;
import java.awt.geom.AffineTransform;

public class TransformUtil {

	public static AffineTransform getTransform(double width, double height, double xScale, double yScale, Rotation rotation) throws IllegalArgumentException {
		AffineTransform ret = new AffineTransform();
		double xTransformScale;
		double yTransformScale;
		// The translation is applied before the scale, so it is in unscaled units.
		Point translate = new Point(0, 0);
		if (rotation == null) {
			xTransformScale = xScale;
			yTransformScale = yScale;
		} else {
			switch (rotation) {
				case RIGHT:
					xTransformScale = yScale;
					yTransformScale = xScale;
					translate.x = (int)width;
					translate.y = 0;
					break;
				case HALF:
					xTransformScale = xScale;
					yTransformScale = yScale;
					translate.x = (int)height;
					translate.y = (int)width;
					break;
				case LEFT:
					xTransformScale = yScale;
					yTransformScale =xScale;
					translate.x = 0;
					translate.y = (int)height;
					break;
				// Unreachable with the three constants; rotation null is handled above.
				default: throw new IllegalArgumentException("Unknown rotation.");
			}
		}
		ret.scale(xTransformScale, yTransformScale);
		ret.translate(translate.x, translate.y);
		if (rotation != null) {
			ret.quadrantRotate(rotation.quadrant());
		}
		return ret;
	}

}
