/*
 * Supplies fixed colors for control and text roles: black text and dark shadow, light gray
 * controls, gray shadow, navy highlight with white highlight text.
 */
package ji.util;

import java.awt.Color;

public class ServerDefaultColorProvider implements DefaultColorProvider {

	public Color getControlDkShadow() {
		return Color.BLACK;
	}

	public Color getControl() {
		return Color.LIGHT_GRAY;
	}

	public Color getControlShadow() {
		return Color.GRAY;
	}

	public Color getControlText() {
		return Color.BLACK;
	}

	public Color getTextHighlight() {
		return new Color(0,0,128);
	}

	public Color getWindowText() {
		return Color.BLACK;
	}

	public Color getTextHighlightText() {
		return Color.WHITE;
	}

	public Color getControlLtHighlight() {
		return new Color(224, 224, 224);
	}

	public Color getControlHighlight() {
		return Color.WHITE;
	}

}
