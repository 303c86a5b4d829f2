/*
 * Border widths for the two viewing modes: single page 1, continuous 2.
 */
package ji.galranix.viewone.ui;

public class ViewoneUIConstants
{

    // Viewone viewing modes
    public static final int SINGLEPAGEMODE_BORDER_WIDTH = 1;
    public static final int CONTINUOUSMODE_BORDER_WIDTH = 2;

}
