package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.word.FileShapeAddress;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;

import java.util.ArrayList;

/**
 * The Class DocUtil.
 */
public class DocUtil {
	
	/** The Constant OFFICE2003WRAP_INLINE. */
	public final static int OFFICE2003WRAP_INLINE = 0;
	
	/** The Constant OFFICE2003WRAP_SQUARE. */
	public final static int OFFICE2003WRAP_SQUARE = 1;			
	
	/** The Constant OFFICE2003WRAP_BEHIND. */
	public final static int OFFICE2003WRAP_BEHIND = 2;
	
	/** The Constant OFFICE2003WRAP_TIGHT. */
	public final static int OFFICE2003WRAP_TIGHT = 3;            
	
	/** The Constant OFFICE2003WRAP_FRONT. */
	public final static int OFFICE2003WRAP_FRONT = 4;
	
	/** The Constant OFFICE2003WRAP_TOPANDBOTTOM. */
	public final static int OFFICE2003WRAP_TOPANDBOTTOM = 5;
	
	/**
	 * Gets the color code ico.
	 * 
	 * @param colorType the color type
	 * 
	 * @return the color code ico
	 */
	public static String getColorCodeICO(byte colorType) {
		// Codes 0 and 1 both give black; codes outside 0 to 15 return null.
		switch (colorType) {
		case 0: //ico black
		case 1:
			return "000000";
		case 2: //ico blue
			return "0000FF";
		case 3: //ico cyan
			return "00FFFF";
		case 4: //ico green
			return "00FF00";
		case 5: //ico magenta
			return "FF00FF";
		case 6: //ico red
			return "FF0000";
		case 7: //ico yellow
			return "FFFF00";
		case 8: //ico white
			return "FFFFFF";
		case 9: //ico dark blue
			return "000080";
		case 10: //ico dark cyan
			return "008080";
		case 11: //ico dark green
			return "008000";
		case 12: //ico dark magenta
			return "800080";
		case 13:
			return "808000";
		case 14:
			return "808080";
		case 15:
			return "C0C0C0";
		default:
			return null;
		}
	}

	/**
	 * Gets the picture shape wrap option.
	 * 
	 * @param fileShapeAddress the file shape address
	 * 
	 * @return the picture shape wrap option
	 */
	public static int getPictureShapeWrapOption(FileShapeAddress fileShapeAddress) {

		// An anchor-locked shape with by equal to 2 is treated as inline, whatever its wr value
		// is.
		if (fileShapeAddress.fAnchorLock && (fileShapeAddress.by == 0X02)) {
			return DocUtil.OFFICE2003WRAP_INLINE;
		} else {
			// A wr value with no case keeps 0, which is the same as OFFICE2003WRAP_INLINE.
			int wrapStyle = 0;
			switch (fileShapeAddress.wr) {
			case 0X02:
				wrapStyle = DocUtil.OFFICE2003WRAP_SQUARE;
				break;
			case 0x03:
				// Wrap value 3 splits into behind or in front of the text depending on fBelowText.
				if (fileShapeAddress.fBelowText == true) {
					wrapStyle = DocUtil.OFFICE2003WRAP_BEHIND;
				} else {
					wrapStyle = DocUtil.OFFICE2003WRAP_FRONT;
				}
				break;
			case 0x04:
				wrapStyle = DocUtil.OFFICE2003WRAP_TIGHT;
				break;
			case 0x01:
				wrapStyle = DocUtil.OFFICE2003WRAP_TOPANDBOTTOM;
				break;
			}
			return wrapStyle;
		}
	}

	/**
	 * Apply wrap type on drawing properties.
	 * 
	 * @param graphicProperties the graphic properties
	 * @param type the type
	 */
	public static void applyWrapTypeOnDrawingProperties(GraphicObjectProperties graphicProperties, int type) {

		switch (type) {
		case OFFICE2003WRAP_BEHIND:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_NONE);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT);
			break;
		case OFFICE2003WRAP_FRONT:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_NONE);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_FRONT_TEXT);
			break;
		case OFFICE2003WRAP_SQUARE:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_SQUARE);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
			break;
		case OFFICE2003WRAP_TIGHT:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_TIGHT);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
			break;
		case OFFICE2003WRAP_TOPANDBOTTOM:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_TOP_BOTTOM);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
			break;
		}
	}

	/**
	 * Apply wrap type on picture properties.
	 * 
	 * @param graphicProperties the graphic properties
	 * @param type the type
	 */
	public static void applyWrapTypeOnPictureProperties(GraphicObjectProperties graphicProperties, int type) {

		// Inline pictures only set the position and skip the alignment defaults below.
		if (type == OFFICE2003WRAP_INLINE) {
			graphicProperties.setPosition(GraphicObjectProperties.POSITION_INLINE);			
			return;
		}
		
		graphicProperties.setHAlign(GraphicObjectProperties.H_ALIGN_ABS);
		graphicProperties.setVAlign(GraphicObjectProperties.V_ALIGN_ABS);
		graphicProperties.setHAlignRel(GraphicObjectProperties.H_REL_COLUMN);
		graphicProperties.setVAlignRel(GraphicObjectProperties.V_REL_PARAGRAPH);
		graphicProperties.setPosition(GraphicObjectProperties.POSITION_FLOATING);
	
		switch (type) {
		case OFFICE2003WRAP_SQUARE:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_SQUARE);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);			
			break;
		case OFFICE2003WRAP_BEHIND:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_NONE);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT);
			break;
		case OFFICE2003WRAP_FRONT:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_NONE);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_FRONT_TEXT);
			break;			
		// Unlike the drawing mapping, tight wrap here sets only the layer and leaves the wrap type
		// as it was.
		case OFFICE2003WRAP_TIGHT:
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
			break;
		case OFFICE2003WRAP_TOPANDBOTTOM:
			graphicProperties.setWrapType(GraphicObjectProperties.WRAP_TYPE_TOP_BOTTOM);
			graphicProperties.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
			break;
		}		
	}

	/**
	 * Gets the class name from full qualified name.
	 * 
	 * @param fullName the full name
	 * 
	 * @return the class name from full qualified name
	 */
	public static String getClassNameFromFullQualifiedName(String fullName) {

		// A name without a dot returns the whole string, because lastIndexOf gives -1 and 1 + -1
		// is 0.
		return fullName.substring(1+fullName.lastIndexOf("."));
	}

	/**
	 * Gets the border type.
	 * 
	 * @param brcType the brc type
	 * 
	 * @return the border type
	 */
	protected static int getBorderType( byte brcType)
	{
		// Border codes -1 and 0 map to 3; any code without a case maps to 0.
		switch (brcType) 
		{
		case -1:
		case 0:
			return 3;
		case 1:
			return 0;
		case 2:
			return 0;
		case 6:
			return 2;
		case 7:
			return 1;
		case 22:		
			return 1;
		}
		return 0;
	}

	/**
	 * Map floating table vertical position.
	 * 
	 * @param position the position
	 * 
	 * @return the int
	 */
	public static int mapFloatingTableVerticalPosition(int position) {

		// Positions without a case map to 0.
		int pos = 0;
		switch (position) {
		case 0:
			pos = 2;
			break;
		case 1:
			pos = 1;
			break;
		case 2:
			pos = 3;
			break;
		}
		return pos;
	}

	/**
	 * Map floating table horozental position.
	 * 
	 * @param position the position
	 * 
	 * @return the int
	 */
	public static int mapFloatingTableHorozentalPosition(
			int position) {

		// Inputs 0 and 1 collapse to 2, and inputs 2 and 3 collapse to 1.
		int pos = 0;
		switch (position) {
		case 0:
			pos = 2;
			break;
		case 1:
			pos = 2;
			break;
		case 2:
			pos = 1;
			break;
		case 3:
			pos = 1;
			break;
		}
		return pos;
	}
	
	/**
	 * Map table justifecation.
	 * 
	 * @param tabJustType the tab just type
	 * 
	 * @return the int
	 */
	public static int mapTableJustifecation(byte tabJustType)
	{
		switch(tabJustType)
		{
		case 0:
			return 5;
		case 1:
			return 2;
		case 2:
			return 9;
		case 3:
			return 1;
		case 4:
			return 3;
		case 5:
			return 7;
		case 6:
			return 6;
		case 7:
			return 10;
		default:
			return 0;
		}
	}
	
	
	/**
	 * Map placement settings.
	 * 
	 * @param table the table
	 * 
	 * @return the placement setting
	 */
	static PlacementSetting mapPlacementSettings(ArrayList table){
		PlacementSetting p_setting = new PlacementSetting();
		// Only option ids 911 to 914 are read; if an id appears more than once, the last entry
		// wins.
		for(int j = 0; j < table.size(); j++){
			OptionEntry op = (OptionEntry)table.get(j);
			switch(op.pid){
			case 911:
				p_setting.Pos_Hor_value = mapHorizontalPosition(op.op);
				break;
			case 912:
				p_setting.Pos_Hor_rel = mapHorizontalPositionRelative(op.op);
				break;
			case 913:
				p_setting.Pos_Ver_value = mapVerticalPosition(op.op);
				break;
			case 914:
				p_setting.Pos_Ver_rel = mapVerticalPositionRelative(op.op);
				break;
			}
		}	
		return p_setting;
	}
	
	/**
	 * Map horizontal position.
	 * 
	 * @param x the x
	 * 
	 * @return the int
	 */
	private static int mapHorizontalPosition(long x){
		// The option value is cast to int before the switch, so values outside int range wrap
		// before matching and fall to the default.
		int s = (int)x;
		switch(s){
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 5;
		case 5:
			return 6;
		default:
			return 1;
		}
	}
	
	/**
	 * Map horizontal position relative.
	 * 
	 * @param x the x
	 * 
	 * @return the int
	 */
	private static int mapHorizontalPositionRelative(long x){
		int s = (int)x;
		switch(s){
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		default:
			return 1;
		}
	}
	
	/**
	 * Map vertical position.
	 * 
	 * @param x the x
	 * 
	 * @return the int
	 */
	private static int mapVerticalPosition(long x){
		int s = (int)x;
		switch(s){
		case 0:
			return 7;
		case 1:
			return 8;
		case 2:
			return 9;
		case 3:
			return 10;
		case 4:
			return 11;
		case 5:
			return 12;
		default:
			return 7;
		}
	}
	
	/**
	 * Map vertical position relative.
	 * 
	 * @param x the x
	 * 
	 * @return the int
	 */
	private static int mapVerticalPositionRelative(long x){
		int s = (int)x;
		switch(s){
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 8;
		case 3:
			return 3;
			
		default:
			return 1;
		}
	}
	
}
