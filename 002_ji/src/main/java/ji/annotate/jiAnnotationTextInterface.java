package ji.annotate;

import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.font.api.jiFontFactory;
import ji.font.jiFontListItem;
import ji.v1event.jiStatusListener;

/**
 * This is the contract for text annotations. Original and actual font data are kept separately so
 * the text can be rescaled against its original spec.
 */
public interface jiAnnotationTextInterface extends
		ji.annotate.api.jiAnnotationItem {
	
	void resetOrigTextRectangle();
	
	void setOrigFontSpec(String sOrigFontSpec);
	
	void setOrigFontHeight(int origActualFontHeight);
	
	///////////////////////////////////////////////////////////////////////////////////
	void setActualFontHeight(int fontHeight, int unit);
	void setTextAlignment(int textAlignment);
	long getTextBorderWidth();
	long getTextBorderHeight();
	jiDimension getTextBorderDimension();

	// Strike Through work...
	
	boolean isStrikeThroughReceived();
	void setStrikeThroughReceived(boolean strikeThroughReceived);
	void setStrikeThrough(boolean strikeThrough);
	void setUnderline(boolean underline);

	void setFontSourceName(String sourceName);
	/**
	 * This may throw, and it returns an int result. It needs the parse helper, a file name and the
	 * font factory to compute the scale.
	 */
	int setTextScaleFromFontHeight(jiAnnotationParseHelper ph, String sFilename, 
			 		jiStatusListener statusListener, jiFontFactory fontFactory) throws Exception;

	/**
	 * This overload takes no unit.
	 */
	void setActualFontHeight(int height);
	
	///////////////////////////////////////////////////////////////////////////////////
	void setText(jiAnnotationParseHelper ph, String sText, jiStatusListener statusListener);

	void setTextScale(double dblTextScale);

	/**
	 * Sets the width of the rubber band
	 * @param longRubberBandWidth The width of the rubber band
	 */
	void setTextRubberBandWidth(long longRubberBandWidth);

	/**
	 * Sets the height of the rubber band
	 * @param longRubberBandHeight The height of the rubber band
	 */
	void setTextRubberBandHeight(long longRubberBandHeight);
	
	/**
	 * Gets the width of the rubber band
	 * @return The width of the rubber band
	 */
	long getTextRubberBandWidth();
	
	/**
	 * Gets the height of the rubber band
	 * @return The height of the rubber band
	 */
	long getTextRubberBandHeight();
	
	void setTextRectangle(long textRectLeft, long textRectBottom);

	void setFontType(jiFontListItem fontDetails);

	boolean isNewFont();

	/**
	 * Gets whether this instance of a textrectangle is allowed to be rubberband.
	 * @return Whether this instance of a textrectangle is allowed to be rubberband.
	 */
	public boolean isAllowTextRubberbandForSave();

	
	void setAllowTextRubberband(boolean allowTextRubberBand);
	void setTextRotation(int rotation);
	boolean isAllowTextRubberband();

	int getActualFontHeightUnit();

	double getTextInnerAngle();

	jiFontListItem getFontType();

	String getText();
	
	jiRectangle getTextRectangle();
	
	int getActualFontHeight();
	int getOrigFontHeight();

	int getTextAlignment();
	
	boolean getStrikeThrough();
	boolean getUnderline();
	boolean isItalic();
	int getTextRotation();
	
	String getFontSourceName();
	String getOrigFontSpec();
	String getActualFontSpec();
}
