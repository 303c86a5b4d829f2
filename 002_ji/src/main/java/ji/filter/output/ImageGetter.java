/*
 * Declares a single call that returns the rendered image for a given sub-rectangle and may throw
 * any exception.
 */
package ji.filter.output;

import java.awt.Image;
import java.awt.Rectangle;

public interface ImageGetter {
	public Image getRenderedImage(Rectangle subRect) throws Exception;
}
