/*
 * Gives views the scaled page format, the combined zoom-and-scale factor and the display mode,
 * normal or guidelines.
 */
package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

public interface ScaledPageFormatProvider {

	public static final int DISPLAY_MODE_NORMAL = 0;

	public static final int DISPLAY_MODE_GUIDELINES = 1;

	public PageFormat getScaledPageFormat();

	public float getCombinedScale();

	public int getDisplayMode();

}
