package ji.filter;

import java.awt.Rectangle;

/**
 * One run of text on a page: its area (top-left origin), writing direction, the raw text and the
 * text as formatted for display.
 */
public class TextRectangle {

	private Rectangle rectangle;
	private int textDirection;
	private String text;
	private String formattedText;

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public int getTextDirection() {
		return textDirection;
	}

	public void setTextDirection(int textDirection) {
		this.textDirection = textDirection;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The formatted text; falls back to the raw text when none was set.
	 */
	public String getFormattedText() {
		return formattedText != null ? formattedText : text;
	}

	public void setFormattedText(String formattedText) {
		this.formattedText = formattedText;
	}
}
