/*
 * Supplies viewer colors taken mostly straight from AWT SystemColor, so they follow the desktop
 * theme. Shades that must differ from a base color are made by highlight, which darkens a color
 * when black reads better on it and brightens it otherwise. Text and borders over dialog and
 * toolbar backgrounds are chosen black or white by the same test. Gradients are switched off: both
 * gradient flags return false and the gradient color getters return null, while the dragbar and
 * active-gradient colors fall back to the plain active color.
 */
package ji.util;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * This implementation delivers the native system colors as much as possible.
 */
public class jiNativeSystemViewerColors implements jiViewerColors {
	/**
	 * The color provider argument is ignored; every color comes from the system or from fixed
	 * constants.
	 */
	protected jiNativeSystemViewerColors(final DefaultColorProvider dcp) {
		//no implementation
	}

	/*
	 * Basic colors
	 */
	public Color getBackground() {
		return SystemColor.control;
	}
	public boolean isBackgroundSet() {
		return true;
	}
	public Color getShadow() {
		// Two steps from the system shadow color.
		return highlight(SystemColor.controlShadow,2);
	}
	public Color getShadow(Color bg) {
		return highlight(bg,2);
	}
	public Color getDefaultLabel() {
		return SystemColor.control;
	}
	public Color getProgressBar() {
		return SystemColor.textHighlight;
	}

	/*
	 * Toolbars, Drawer
	 */
	public Color getThumbBorder() {
		return SystemColor.controlShadow;
	}
	public Color getAlternativeThumbBorder() {
		// One step from the thumb border, in the direction highlight picks for it.
		return highlight(getThumbBorder());
	}
	public Color getDisplayedDocThumbBorder() {
		return SystemColor.activeCaption;
	}

	public Color getLabelText() {
		return SystemColor.controlText;
	}
	public Color getLabelBorder() {
		return SystemColor.controlShadow;
	}

	public Color getDragbarGradient(String baseName) {
		return getActive(baseName);
	}
	public boolean isUseGradient(String baseName) {
		return false;
	}
	public Color getActive(String baseName) {
		return SystemColor.textHighlight;
	}
	public Color getGradientTop(String baseName) {
		// Null, matching the false gradient flags of this class.
		return null;
	}
	public Color getGradientBottom(String baseName) {
		return null;
	}
	public Color getGradientVeryBottom(String baseName) {
		return null;
	}
	public boolean isGradientEnabled(String baseName) {
		return false;
	}
	public Color getActiveDragbar(String baseName) {
		return getActive(baseName);
	}
	public Color getActiveGradient(String baseName) {
		return getActive(baseName);
	}
	public Color getInactiveDrag() {
		return SystemColor.controlLtHighlight;
	}
	public Color getFocusDrag() {
		return SystemColor.controlText;
	}
	public Color getFocusBarBorder() {
		// One step off the background: darker on light backgrounds, brighter on dark ones.
		return highlight(getBackground());
	}
	
	public Color getDefaultDecodedText() {
		return SystemColor.controlText;
	}
	public Color getExceptionalLabel() {
		// Fixed AWT colors, unaffected by the system theme.
		return Color.blue;
	}
	public Color getSelectedlLabel() {
		return Color.yellow;
	}

	public Color getBarPatternVersion(Color bg) {
		return highlight(bg);
	}

	public Color getDisabledInput() {
		return SystemColor.inactiveCaption;
	}

	public Color getExpandedFoldButtonShade2() {
		return highlight(getFoldButtonShade1());
	}

	public Color getScrollBarBackground() {
		return SystemColor.control;
	}
	public Color getScrollBarDark() {
		return highlight(getScrollBarConnector());
	}

	public Color getText() {
		return SystemColor.windowText;
	}
	public Color getTextHighlight() {
		return SystemColor.textHighlight;
	}
	public Color getTextHighlightText() {
		return SystemColor.textHighlightText;
	}
	public Color getFoldButtonShade1() {
		return SystemColor.controlShadow;
	}
	public Color getFoldButtonShade2() {
		return SystemColor.controlLtHighlight;
	}

	public Color getDarkBorder() {
		return SystemColor.controlDkShadow;
	}

	public Color getScrollBarArrow() {
		return SystemColor.windowText;
	}
	public Color getScrollBarDisabledArrow() {
		return SystemColor.controlShadow;
	}
	public Color getScrollBarLight() {
		return SystemColor.controlLtHighlight;
	}
	public Color getScrollBarConnector() {
		return SystemColor.controlShadow;
	}
	public Color getScrollBarDisabled() {
		return SystemColor.control;
	}
	public Color getLightBorder() {
		return SystemColor.controlLtHighlight;
	}
	public Color getDarkerBorder() {
		return SystemColor.controlDkShadow;
	}

	public Color getLogoBackground() {
		return Color.white;
	}
	public Color getActiveLogoColor() {
		// The logo background is fixed white, so this shade does not follow the theme either.
		return highlight(getLogoBackground());
	}

	/*
	 * Bars
	 */
	public Color getStatusBar() {
		return SystemColor.controlShadow;
	}

	public Color getBarPattern() {
		return SystemColor.controlText;
	}
	public Color getBarDarker(Color bg) {
		// Three steps, one more than getShadow(Color).
		return highlight(bg,3);
	}

	public Color getDialogBackground() {
		return getBackground();
	}

	public Color getDialogBorder() {
		// Border and text share one color, black or white, whichever isBlackClearerThanWhiteOn
		// prefers on the dialog background.
		return getBlackOrWhite(getDialogBackground());
	}

	public Color getDialogText() {
		return getBlackOrWhite(getDialogBackground());
	}

	public Color getToolbarArrow(Color bg) {
		return getBlackOrWhite(bg);
	}

	public Color getThumbsButtonBackground() {
		return SystemColor.controlHighlight;
	}

	private Color getBlackOrWhite(Color bg) {
		if (jiUtil2Simple.isBlackClearerThanWhiteOn(bg)) return Color.black;
		else return Color.white;
	}

	private Color highlight(Color color) {
		return highlight(color,1);
	}
	/**
	 * Each step applies Color.darker or Color.brighter once; e.g. a red component of 128 darkened
	 * twice becomes 89, then 62, since darker scales by 0.7 and truncates. The direction is chosen
	 * once from the starting color, so later steps never reverse it.
	 */
	private Color highlight(Color color, int cnt) {
		if (jiUtil2Simple.isBlackClearerThanWhiteOn(color)) {
			for (int n=0; n<cnt;n++)  color=color.darker();
		} else {
			for (int n=0; n<cnt;n++) color=color.brighter();
		}
		return color;
	}

	public Color getButtonDown() 
	{
		return SystemColor.textHighlight;
	}

	public Color getButtonGradientTop() {
		return SystemColor.controlHighlight;
	}
	public Color getButtonGradientBottom() {
		return SystemColor.control;
	}
}
