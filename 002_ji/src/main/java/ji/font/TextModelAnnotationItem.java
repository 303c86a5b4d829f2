/*
 * Lists what text layout needs from an annotation: text, alignment, rectangle, font resource,
 * rotation, flip and border size, plus a setter that records whether the text was cropped.
 */
package ji.font;

import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiRectangle;

public interface TextModelAnnotationItem
{
	public abstract String getText();

	public abstract int getTextAlignment();

	public abstract int getExtendedTextAlignment();

	public abstract jiRectangle getRectangle();

	public abstract ji.font.api.jiFontResource getFontResource(jiAnnotationParseHelper jiAnnot);

	public abstract int getTextRotation();

	public abstract int getFlip();

	public abstract int getRotation();

	public boolean isAllowTextRubberbandHeightAdjust();

	public long getTextBorderWidth();

	public long getTextBorderHeight();

	public boolean isNewFont();

	public void setTextCropped(boolean cropped);

}
