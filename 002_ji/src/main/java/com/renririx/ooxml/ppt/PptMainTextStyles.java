package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.Slide;
import com.renririx.ooxml.filters.office2003.ppt.TextMasterStyleAtom;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class parses the master text styles from the Slide.
 */
public class PptMainTextStyles {
	
	public static final int Tx_TYPE_TITLE = 0;
	
	public static final int Tx_TYPE_BODY = 1;
	
	public static final int Tx_TYPE_NOTES = 2;
	
	public static final int Tx_TYPE_OTHER = 4;
	
	public static final int Tx_TYPE_CENTERBODY = 5;
	
	public static final int Tx_TYPE_CENTERTITLE = 6;
	
	public static final int Tx_TYPE_HALFBODY = 7;
	
	public static final int Tx_TYPE_QUARTERBODY = 8;
	
	/**
	 * A mapping from the main types to PptTextStyle
	 */
	protected HashMap stylesMap = new HashMap();

	/**
	 * Constructor for a PptMainTextStyles
	 * @param masterSlide - that masterSlide
	 * @param context - the context
	 */
	public PptMainTextStyles(Slide masterSlide, PptContext context) {
		
		// Title, body and notes inherit from the document default style.
		PptTextStyle defaultStyle = context.getDefaultTextStyle();
		
		// Title shape
		TextMasterStyleAtom shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_TITLE);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, defaultStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_TITLE), style);
		}
		
		// Body shape
		shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_BODY);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, defaultStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_BODY), style);
		}
		
		// Notes shape
		shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_NOTES);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, defaultStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_NOTES), style);
		}
		
		// Center title shape
		PptTextStyle titleStyle = getMainStyle(Tx_TYPE_TITLE);
		if (titleStyle == null) {
			titleStyle = context.getDefaultTextStyle();
		}
		shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_CENTERTITLE);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, titleStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_CENTERTITLE), style);
		}
		
		// Center body shape
		PptTextStyle bodyStyle = getMainStyle(Tx_TYPE_BODY);
		if (bodyStyle == null) {
			bodyStyle = context.getDefaultTextStyle();
		}
		shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_CENTERBODY);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, bodyStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_CENTERBODY), style);
		}
		
		// Half body shape
		shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_HALFBODY);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, bodyStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_HALFBODY), style);
		}
		
		// Quarter shape
		shapeStyle = getStyleAtom(masterSlide, Tx_TYPE_QUARTERBODY);
		if (shapeStyle != null) {
			PptTextStyle style = new PptTextStyle(shapeStyle, bodyStyle, context);
			stylesMap.put(new Integer(Tx_TYPE_QUARTERBODY), style);
		}
	}
	
	/**
	 * Gets a style atom from the master text style atoms based on the text type
	 * @param masterSlide - the master slide to retrieve the style from
	 * @param type - the text type
	 * @return The style atom
	 */
	private TextMasterStyleAtom getStyleAtom(Slide masterSlide, int type) {

		ArrayList styles = masterSlide.AllChildrenWithType(TextMasterStyleAtom.class);
		if (styles == null) {
			return null; // no selected atom
		}

		for (int i = 0; i < styles.size(); i++) {
			TextMasterStyleAtom style = (TextMasterStyleAtom) styles.get(i);
			// Instance holds the text type; the first atom that matches wins, and later duplicates
			// are ignored.
			if (style.Instance == type) {
				return style;
			}
		}

		return null;
	}

	/**
	 * Gets the text master style from the map
	 * @param type - the text type
	 * @return the text master style
	 */
	public PptTextStyle getMainStyle(int type) {
		// Returns null when the master declared no style of that type.
		return (PptTextStyle) stylesMap.get(new Integer(type));
	}
}
