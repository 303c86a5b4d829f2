/*
 * Turns one shape's binary option table (a ShapeOptions keyed by numeric option IDs) into
 * ready-to-use drawing settings: stroke and fill properties, rotation, text insets, anchoring,
 * wrapping, autofit, adjust values, crop and picture fill. The option-reading constructor does all
 * decoding at once, reading each option only when OfficeUtil.getOptionValue reports it present
 * (anything but -1), and colors are resolved against the PptContext. Fields left at -1 or null
 * mean "not set", and copyOptions relies on that to merge a second instance (for example a
 * template's options) into this one. The no-argument constructor yields an empty instance with
 * only the stroke and fill defaults.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.PptResouceInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.FillStyleBooleanProperties;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.LineStyleBooleans;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ProtectionBooleans;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.common.Crop;
import com.renririx.ooxml.filters.office2003.common.CropMapper;
import com.renririx.ooxml.filters.office2003.common.OfficeUtil;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.util.ByteUtils;

import java.awt.Color;

public class PptShapeOptions {
	
	
	//<editor-fold defaultstate="collapsed" desc="Shape Options">
	//<editor-fold defaultstate="collapsed" desc="Misc">
	
	protected     Crop              crop;
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Position">

	protected float rotation      = 0;

	/**
	 * Text insets in points, converted from EMUs by the constructor; -1 means the option was
	 * absent, which copyOptions treats as unset.
	 */
	protected float dxTextLeft    = -1;
	protected float dxTextTop     = -1;
	protected float dxTextRight   = -1;
	protected float dxTextBottom  = -1;
	
	public static final int TEXT_ANCHOR_TOP              = 0;
	public static final int TEXT_ANCHOR_MIDDLE           = 1;
	public static final int TEXT_ANCHOR_BOTTOM           = 2;
	public static final int TEXT_ANCHOR_TOP_CENTERED     = 3;
	public static final int TEXT_ANCHOR_MIDDLE_CENTERED  = 4;
	public static final int TEXT_ANCHOR_BOTTOM_CENTERED  = 5;

	/**
	 * One of the TEXT_ANCHOR_* values, or -1 when the option is missing or holds a value outside 0
	 * to 5.
	 */
	protected int textAnchor      = -1;
	
	protected static final int PROP_ROTATION                 =   0x0004;
	protected static final int PROP_TEXTLEFT                 =   0x0081;   // in EMUs
	protected static final int PROP_TEXTOP                   =   0x0082;   // in EMUs
	protected static final int PROP_TEXTRIGHT                =   0x0083;   // in EMUs
	protected static final int PROP_TEXTBOTTOM               =   0x0084;   // in EMUs
	protected static final int PROP_TEXTWRAP                 =   0x0085;

	protected static final int PROP_TEXTANCHOR               =   0x0087;


	
	protected static final int PROP_BLIP_PIB                 =   0x0104;   // Pointer to picture bits
	protected static final int PROP_FILL_BLIP                =   0x0186;   // Fill blip

	protected static final int PROP_FILLTYPE                =   0x0180;   // Fill type
	protected static final int PROP_FILLCOLOR               =   0x0181;   // Fill color
	protected static final int PROP_FILLOPACITY             =   0x0182;   // Fill Opacity
	protected static final int PROP_FILL_BACK_COLOR         =   0x0183;



	
	protected static final int PROP_FILLSTYLE_BOOLEAN       =   0x01BF;

	protected static final int PROP_LINE_COLOR              =   0x01C0;   // Line color
	protected static final int PROP_LINE_OPACITY            =   0x01C1;   // Opacity
	protected static final int PROP_LINE_WIDTH              =   0x01CB;   // Line width in EMUs
	protected static final int PROP_LINE_DASHING            =   0x01CE;   // Line Dashing

	protected static final int PROP_LINESTYLE_BOOLEAN       =   0x01FF;

	//</editor-fold>


	private static final int adjustValue = 0x147;
	/**
	 * Option ID whose value is scaled from 0..65535 down to 0..100 by processBlip.
	 */
	private static final int pictureTransparent = 0x182;
	
	/**
	 * Starts with weight -1 and no color because every constructor calls resetStrokeAndFill; the
	 * renderer skips stroking while either is unset.
	 */
	StrokeProperties strokeProperties = new StrokeProperties();
	
	
	FillProperties fillProperties = new FillProperties();
	
	/**
	 * Becomes true only when the fill-style booleans have both the "use filled" and "filled" bits
	 * set.
	 */
	private boolean is_filled = false;





	/**
	 * One slot per adjust option, filled from option IDs 0x147 to 0x14E in order; empty strings
	 * mark absent options.
	 */
	String[] adjValues = {"","","","","","","",""};
	int numberAdjValues = 0;

	/**
	 * Comma-joined adjust values, or null when none of the eight options is present.
	 */
	String adjValue  = null;


	/**
	 * Option IDs for arrowhead style, width and length at each line end, each mapped through
	 * OfficeUtil before going into strokeProperties.
	 */
	public static final int lineStartArrowhead      = 0x01D0;
	public static final int lineEndArrowhead        = 0x01D1;
	public static final int lineStartArrowWidth     = 0x01D2;
	public static final int lineStartArrowLength    = 0x01D3;
	public static final int lineEndArrowWidth       = 0x01D4;
	public static final int lineEndArrowLength      = 0x01D5;


	
	private String shapeText;
	private String shapeTextFont;
	
	/**
	 * -1 when unset; option value 0 gives 1 and value 2 gives 0, while other values leave it at
	 * -1.
	 */
	private int textWrap = -1;
	
	//<editor-fold defaultstate="collapsed" desc="Autofit">
	
	public static final int AUTOFIT_NONE          = 0;
	public static final int AUTOFIT_SHRINK_TEXT   = 1;
	public static final int AUTOFIT_RESIZE_SHAPE  = 2;
	
	/**
	 * -1 unless the text boolean option (ID 191) sets the resize-shape flag, which gives
	 * AUTOFIT_RESIZE_SHAPE.
	 */
	private int autofit = -1;
	
	//</editor-fold>

	private int ShapeTextSize = 20;
	
		
	//</editor-fold>


	private ProtectionBooleans      protectionBooleans      = null;

	
	/**
	 * Reads options in a fixed order, so later steps override earlier ones: the fill type chosen
	 * from the fill-style block is replaced by FILL_TYPE_FRAME whenever a blip option is present.
	 */
	public PptShapeOptions(ShapeOptions sp, PptContext ppd) {
		//<editor-fold defaultstate="collapsed" desc="Init">

		// fill properties

		resetStrokeAndFill();
		
		// Option 0x7F holds the protection flags; it is decoded only when present, otherwise
		// protectionBooleans stays null.
		if (OfficeUtil.getOptionValue(0x7F, sp) != -1) {
			protectionBooleans = new ProtectionBooleans(sp.OptionsByID.get(new Integer(0x7F)).op);
		}

		for (int index = 0 ; index< adjValues.length; index ++){
			int prop = 0x147 + index;
			if (OfficeUtil.getOptionValue(prop, sp) != -1) {
				// Each value is cast to a signed int, so a stored 0xFFFFFFFF becomes "-1" and not
				// "4294967295".
				adjValues[index]    =  "" + ByteUtils.CastLongToSignedInt(OfficeUtil.getOptionValue(prop, sp));
				numberAdjValues ++;
			}
		}

		// Slot 0 always starts the string, and later non-empty slots are appended after commas;
		// with slots 0 and 2 holding 5400 and 100 the result is "5400,100".
		if (numberAdjValues != 0){
			String tmp = adjValues[0];
			for (int i =1; i<8;i++){
				if (adjValues[i] != null && adjValues[i].length()>0) {
					tmp += "," + adjValues[i];
				}
			}
			adjValue = tmp;
		}
		//<editor-fold defaultstate="collapsed" desc="Position Props">
		
		if (OfficeUtil.getOptionValue(PROP_ROTATION, sp) != -1) {
			// Rotation is 16.16 fixed point: the signed 16-bit word at byte offset 2 is whole
			// degrees and the unsigned word at offset 0 is the fraction over 65536; for 90 +
			// 0x8000 this gives 90.5, floored to 90.
			byte[] tmp = ByteUtils.GetBytes((int) (sp.OptionsByID.get(
																   new Integer(PROP_ROTATION))).op);
			rotation            =  (float) (Math.floor(ByteUtils.ToInt16(tmp, 2) + (ByteUtils.ToUInt16(tmp, 0) / 65536.0)));
			// Negative angles are moved into 0..360, so -45 becomes 315.
			if (rotation < 0) {
				rotation += 360;
			}
		}
		
		
		//</editor-fold>


		//<editor-fold defaultstate="collapsed" desc="Line Props">
		if (OfficeUtil.getOptionValue(lineStartArrowhead, sp) != -1) {
			strokeProperties.setStartArrowHead(OfficeUtil.getArrowStyle(OfficeUtil.getOptionValue(lineStartArrowhead, sp)));
		}

		if (OfficeUtil.getOptionValue(lineEndArrowhead, sp) != -1) {
			strokeProperties.setEndArrowHead(OfficeUtil.getArrowStyle(OfficeUtil.getOptionValue(lineEndArrowhead, sp)));
		}

		if (OfficeUtil.getOptionValue(lineStartArrowWidth, sp) != -1) {
			strokeProperties.setStartArrowHeadWidth(OfficeUtil.getArrowWidth(OfficeUtil.getOptionValue(lineStartArrowWidth, sp)));
		}

		if (OfficeUtil.getOptionValue(lineEndArrowWidth, sp) != -1) {
			strokeProperties.setEndArrowHeadWidth(OfficeUtil.getArrowWidth(OfficeUtil.getOptionValue(lineEndArrowWidth, sp)));
		}

		if (OfficeUtil.getOptionValue(lineStartArrowLength, sp) != -1) {
			strokeProperties.setStartArrowHeadLength(OfficeUtil.getArrowLength(OfficeUtil.getOptionValue(lineStartArrowLength, sp)));
		}

		if (OfficeUtil.getOptionValue(lineEndArrowLength, sp) != -1) {
			strokeProperties.setEndArrowHeadLength(OfficeUtil.getArrowLength(OfficeUtil.getOptionValue(lineEndArrowLength, sp)));
		}

		
		// The fill options below are read only inside this block, so a shape without the
		// fill-style booleans keeps FILL_TYPE_NONE and no fill color.
		if (OfficeUtil.getOptionValue(PROP_FILLSTYLE_BOOLEAN, sp) != -1) {
			FillStyleBooleanProperties properties = new FillStyleBooleanProperties(
																				OfficeUtil.getOptionValue(PROP_FILLSTYLE_BOOLEAN, sp));			
			// Both bits must be set: fUsefFilled says the fFilled bit is meaningful and fFilled
			// says the shape is filled.
			if ( properties.fUsefFilled & properties.fFilled) {
				is_filled = true;
				if (OfficeUtil.getOptionValue(PROP_FILLCOLOR, sp) != -1) {
					int color = OfficeUtil.getOptionValue(PROP_FILLCOLOR, sp);
					Color c = (new PptColor(color, ppd)).getColor();
					fillProperties.setFillColor(c);
					// A fill color alone makes the fill solid; a fill-type option read later in
					// this block replaces that type.
					fillProperties.setFillType(FillProperties.FILL_TYPE_SOLID);
				}

				if (OfficeUtil.getOptionValue(PROP_FILLOPACITY, sp) != -1) {
					long totalFixed = sp.OptionsByID.get(new Integer(PROP_FILLOPACITY)).op;
					// 16.16 fixed point value
					double fillopacity = (int) ((totalFixed & ~0xFFFFL) >> 16) + (int) (totalFixed & 0xFFFFL) / 65536.0;
					// The 16.16 value becomes a 0..255 alpha: 0x8000 is 0.5, giving 127, and
					// 0x10000 is 1.0, giving 255.
					fillProperties.setPrimaryColorOpacity((int) (fillopacity *255.0));

				}

				if (OfficeUtil.getOptionValue(PROP_FILL_BACK_COLOR, sp) != -1) {
					int fillbackcolor = OfficeUtil.getOptionValue(PROP_FILL_BACK_COLOR, sp);
					PptColor ptColor = new PptColor(fillbackcolor , ppd);
					fillProperties.setSecondary_fill_color(ptColor.getColor());
				}

				// Maps the stored fill type onto FillProperties codes: 0 gives 0, 3 gives 3, 4 to
				// 8 give 4, and 1, 2 and any other value give 7.
				if (OfficeUtil.getOptionValue(PROP_FILLTYPE, sp) != -1) {
					int fillType = OfficeUtil.getOptionValue(PROP_FILLTYPE, sp);
					int color = 7;
					switch (fillType) {
						case 0:
							color = 0;
							break;
						case 1:
						case 2:
							color = 7;
							break;
						case 3:
							color = 3;
							break;
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							color = 4;
							break;
						default:
							color = 7;

					}
					fillProperties.setFillType(color);
				}
			}

		}


		if (OfficeUtil.getOptionValue(PROP_LINESTYLE_BOOLEAN, sp) != -1) {
			LineStyleBooleans linestyle = new LineStyleBooleans(
																OfficeUtil.getOptionValue(PROP_LINESTYLE_BOOLEAN, sp));
			// Line options are applied unless the "use line" bit is set with the "line" bit clear,
			// i.e. a shape that explicitly has no line.
			if (!linestyle.fUsefLine ||
				(linestyle.fUsefLine && linestyle.fLine))
			{
				if (OfficeUtil.getOptionValue(PROP_LINE_COLOR, sp) != -1) {
					int color = OfficeUtil.getOptionValue(PROP_LINE_COLOR, sp);

					PptColor ptColor = new PptColor(color , ppd);
					strokeProperties.setStrokeColor(ptColor.getColor());
				}

				if (OfficeUtil.getOptionValue(PROP_LINE_OPACITY, sp) != -1) {
					long totalFixed = sp.OptionsByID.get(new Integer(PROP_LINE_OPACITY)).op;
					// 16.16 fixed point value
					double lineopacity = (int) ((totalFixed & ~0xFFFFL) >> 16) + (int) (totalFixed & 0xFFFFL) / 65536.0;
					// Same 16.16 to 0..255 scaling as fill opacity, so 0x10000 gives 255.
					strokeProperties.setOpacity((int) (lineopacity *255.0));

				}

				if (OfficeUtil.getOptionValue(PROP_LINE_WIDTH, sp) != -1) {
					// Width is in EMUs, 12700 to the point; fractions of a point are kept.
					strokeProperties.setWeight(OfficeUtil.getOptionValue(PROP_LINE_WIDTH, sp)/12700f);
				}

				if (OfficeUtil.getOptionValue(PROP_LINE_DASHING, sp) != -1) {
					int lineType = OfficeUtil.getOptionValue(PROP_LINE_DASHING, sp);
					// Any dashing option switches the stroke to a pattern fill, including value 0,
					// which adds no dash pattern.
					strokeProperties.setFillType(StrokeProperties.FILL_TYPE_PATTERN);
					switch (lineType) {
						case 0:
							break;

						case 1:
						case 0x6:
							strokeProperties.setDashPattern("dash");
							break;
						case 2:
						case 0x5:
							// A weight still at the reset value of -1 is raised to 1 so the "1 1"
							// dot pattern has a stroke to apply to.
							if (strokeProperties.getWeight() < 0 ){
								strokeProperties.setWeight(1);
							}
							strokeProperties.setDashPattern("1 1");
							break;
						case 3:
						case 0x4:
							strokeProperties.setDashPattern("dashdot");
							break;

						case 7:
							strokeProperties.setDashPattern("longdash");
							break;
						case 8:
							strokeProperties.setDashPattern("longdashdot");
							break;
						default:
							strokeProperties.setDashPattern("dash");
							break;
					}
				}
			}
		}

		
		// With no line color read, the stroke is turned off; this also happens when the line-style
		// booleans are absent, since colors are read only inside that block.
		if (strokeProperties.getStrokeColor() == null) {
			strokeProperties.setStroked(0);
		}



		
		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Text Rect Props">
		
		if (OfficeUtil.getOptionValue(PROP_TEXTLEFT, sp) != -1) {
			// Integer division by 12700 EMUs per point keeps whole points only: 91440 EMUs gives
			// 7, not 7.2.
			dxTextLeft          = OfficeUtil.getOptionValue(PROP_TEXTLEFT, sp) / 12700;
		}
		if (OfficeUtil.getOptionValue(PROP_TEXTOP, sp) != -1) {
			dxTextTop           = OfficeUtil.getOptionValue(PROP_TEXTOP, sp) / 12700;
		}
		if (OfficeUtil.getOptionValue(PROP_TEXTRIGHT, sp) != -1) {
			dxTextRight         = OfficeUtil.getOptionValue(PROP_TEXTRIGHT, sp) / 12700;
		}
		if (OfficeUtil.getOptionValue(PROP_TEXTBOTTOM, sp) != -1) {
			dxTextBottom        = OfficeUtil.getOptionValue(PROP_TEXTBOTTOM, sp) / 12700;
		}
		
		//</editor-fold>
		
		if (OfficeUtil.getOptionValue(PROP_TEXTWRAP, sp) != -1) {
			int wrapMode = OfficeUtil.getOptionValue(PROP_TEXTWRAP, sp);
			if (wrapMode == 0) {
				textWrap = 1;
			}
			if (wrapMode == 2) {
				textWrap = 0;
			}
		}
		
		if (OfficeUtil.getOptionValue(191, sp) != -1) {
			// DWORD: the high word is a bit mask of options to indicate the presence of properties.
			// The low word contains the corresponding bit values for the options.
			int boolIDTokenPlaceholderDgmTextBool = OfficeUtil.getOptionValue(191, sp);
			// Bit 0x2 in the high word says the flag is present and the same bit in the low word
			// holds its value; 0x00020002 sets autofit to 2, while 0x00020000 leaves it at -1.
			if (((boolIDTokenPlaceholderDgmTextBool >> 16) & 0x2) == 0x2) {
				if (((boolIDTokenPlaceholderDgmTextBool) & 0x2) == 0x2) {
					autofit = 2;
				}
			}
		}
		
		if (OfficeUtil.getOptionValue(PROP_TEXTANCHOR, sp) != -1) {
			switch (OfficeUtil.getOptionValue(PROP_TEXTANCHOR, sp)) {
				case 0 /*TEXT_ANCHOR_TOP*/:
					textAnchor = TEXT_ANCHOR_TOP;
					break;
				case 1 /*TEXT_ANCHOR_MIDDLE*/:
					textAnchor = TEXT_ANCHOR_MIDDLE;
					break;
				case 2 /*TEXT_ANCHOR_BOTTOM*/:
					textAnchor = TEXT_ANCHOR_BOTTOM;
					break;
				case 3 /*TEXT_ANCHOR_TOP_CENTERED*/:
					textAnchor = TEXT_ANCHOR_TOP_CENTERED;
					break;
				case 4 /*TEXT_ANCHOR_MIDDLE_CENTERED*/:
					textAnchor = TEXT_ANCHOR_MIDDLE_CENTERED;
					break;
				case 5 /*TEXT_ANCHOR_BOTTOM_CENTERED*/:
					textAnchor = TEXT_ANCHOR_BOTTOM_CENTERED;
					break;
			}
		}

		// A crop, when present, is kept both on this object and as the image crop rectangle of the
		// fill.
		crop = CropMapper.getCropFromShapeOptions(sp);
		if (crop != null) {
			fillProperties.setImageCropRect(crop.getCropRect());
		}

		// Picture fills override any colored fill type with FILL_TYPE_FRAME and make the image
		// rotate with the shape.
		if (OfficeUtil.getOptionValue(PROP_FILL_BLIP, sp) != -1) {
			processBlip(OfficeUtil.getOptionValue(PROP_FILL_BLIP, sp) , ppd, sp);
			fillProperties.setFillType(FillProperties.FILL_TYPE_FRAME);
			fillProperties.setRotateFillWithShape(true);

		}
		// Runs after the fill blip, so when both options exist this picture's resource locator is
		// the one kept.
		if (OfficeUtil.getOptionValue(PROP_BLIP_PIB, sp) != -1) {
			processBlip(OfficeUtil.getOptionValue(PROP_BLIP_PIB, sp) , ppd, sp);
			fillProperties.setFillType(FillProperties.FILL_TYPE_FRAME);
			fillProperties.setRotateFillWithShape(true);
		}
		//</editor-fold>
	}

	/**
	 * Blip IDs count from 1; an ID of 0 or below means no picture and leaves the fill untouched,
	 * while valid IDs are passed on unchanged to PptResouceInfo.
	 */
	private void processBlip(int blip_id, PptContext ppd , ShapeOptions sp) {
		int pictId = blip_id - 1;
		if (pictId < 0) {
			return;
		}
		PptResouceInfo  bitmap = null;

		bitmap = new PptResouceInfo(ppd.getPowerpointDocument().PicturesContainer, blip_id,ppd );
		fillProperties.setFillType(FillProperties.FILL_TYPE_FRAME);
		fillProperties.setResourceLocator(bitmap);
		if (OfficeUtil.getOptionValue(pictureTransparent, sp) != -1) {
			// Transparency 0..65535 is scaled to 0..100 by dividing by 655.35; 32768 gives 50.
			int transparent = (int) (OfficeUtil.getOptionValue(pictureTransparent, sp) / 655.35);
			fillProperties.getResourceLocator().setFillBlipOpacity(transparent);
		}
	}


	/**
	 * <p>
	 * Copies the given options to this shape options.
	 * </p>
	 * 
	 * <p>
	 * If <code>overwrite</code> is <code>true</code>, all existing options are
	 * overwritten, if not, only options not yet set are applied.
	 * </p>
	 * 
	 * @param options Shape Options to be copied
	 * @param overwrite Boolean indicating if existing options should be overwritten.
	 */
	public void copyOptions(PptShapeOptions options, boolean overwrite) {
		// A null source changes nothing.
		if (options == null) {
			return;
		}

		// Fill type -1 in the source means no fill to copy; the whole FillProperties object is
		// then shared by reference, so later changes through either instance show in both.
		if (options.getFillProperties().getFillType() != -1) {
			if (overwrite || getFillProperties().getFillType() == -1) {
				fillProperties = options.getFillProperties();
			}
		}

		if ((options.strokeProperties != null)) {
			// Without overwrite, stroke settings are replaced only when this object has no stroke
			// color and a weight of exactly 0.
			if (overwrite || (strokeProperties.getStrokeColor() == null && strokeProperties.getWeight() == 0)) {
				strokeProperties = options.strokeProperties;
			}
		}
		
		// Each inset, the anchor, rotation, wrap and autofit follow the same rule: skip when the
		// source holds -1, otherwise take it if overwriting or if this field is still -1.
		if (options.dxTextLeft != -1) {
			if (overwrite || dxTextLeft == -1) {
				dxTextLeft = options.dxTextLeft;
			}
		}
		
		if (options.dxTextTop != -1) {
			if (overwrite || dxTextTop == -1) {
				dxTextTop = options.dxTextTop;
			}
		}

		if (options.dxTextRight != -1) {
			if (overwrite || dxTextRight == -1) {
				dxTextRight = options.dxTextRight;
			}
		}
		
		if (options.dxTextBottom != -1) {
			if (overwrite || dxTextBottom == -1) {
				dxTextBottom = options.dxTextBottom;
			}
		}

		if (options.textAnchor != -1) {
			if (overwrite || textAnchor == -1) {
				textAnchor = options.textAnchor;
			}
		}
		

		if (options.rotation != -1) {
			if (overwrite || rotation == -1) {
				rotation = options.rotation;
			}
		}


		if (options.adjValue != "") {
			if (overwrite || adjValue == "") {
				adjValue = options.adjValue;
			}
		}

		if (options.textWrap != -1) {
			if (overwrite || textWrap == -1) {
				textWrap = options.textWrap;
			}
		}

		if (options.autofit != -1) {
			if (overwrite || autofit == -1) {
				autofit = options.autofit;
			}
		}

		
		// A crop is taken only as an object reference; the fill's image crop rectangle is not
		// updated here.
		if (options.crop != null) {
			if (overwrite || crop == null) {
				crop = options.crop;
			}
		}



	}
	
	//<editor-fold defaultstate="collapsed" desc="Properties Accessors">
	public float getDxTextLeft() {
		return dxTextLeft;
	}
	
	public float getDxTextTop() {
		return dxTextTop;
	}
	
	public float getDxTextRight() {
		return dxTextRight;
	}
	
	public float getDxTextBottom() {
		return dxTextBottom;
	}

	public int getTextAnchor() {
		return textAnchor;
	}
	

	public String getAdjust() {
		return adjValue;
	}
	
	public Crop getCrop() {
		return crop;
	}
	
	public int getTextWrap() {
		return textWrap;
	}
	
	public int getAutofit() {
		return autofit;
	}
	public ProtectionBooleans getProtectionBooleans() {
		return protectionBooleans;
	}
	
	//</editor-fold>

	public String getShapeText() {
		return shapeText;
	}

	public void setShapeText(String shapeText) {
		this.shapeText = shapeText;
	}

	public String getShapeTextFont() {
		return shapeTextFont;
	}

	public void setShapeTextFont(String shapeTextFont) {
		this.shapeTextFont = shapeTextFont;
	}

	public int getShapeTextSize() {
		return ShapeTextSize;
	}

	public void setShapeTextSize(int shapeTextSize) {
		ShapeTextSize = shapeTextSize;
	}

    public float getRotation() {
        return rotation;
    }
    
    public FillProperties getFillProperties() {
    	return fillProperties;
    }
    
    public StrokeProperties getStrokeProperties() {
		return strokeProperties;
	}



	/**
	 * Puts stroke and fill into the "unset" state that the constructor and copyOptions test
	 * against: weight -1, no color, no fill.
	 */
	private void resetStrokeAndFill(){
        strokeProperties.setWeight(-1);
        strokeProperties.setStrokeColor((Color) null);
        fillProperties.setFillType(FillProperties.FILL_TYPE_NONE);
    }
	
	/**
	 * Yields an instance with every option unset, suitable as a target for copyOptions.
	 */
	public PptShapeOptions() {
		resetStrokeAndFill();

	}

	/**
	 * True only if the option constructor found both fill-style bits set.
	 */
	public boolean is_filled() {
		return is_filled;
	}
}
