package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.word.GroupShapeBooleans;
import com.renririx.util.StringUtils;
import com.renririx.xml.XmlElement;

import java.awt.Color;

class WordArtProperties {

	protected String shapeText;
	protected String shapeTextFont;
	protected int ShapeTextSize = 20;

	ShapeOptions options;

	private static final int gtextUNICODE = 0xC0;
	private static final int gtextFont = 0xC5;
	private static final int gtextSize = 0xC3;

	private Color BackColor1 = Color.BLACK;
	private Color BackColor2 = Color.BLACK;

	protected boolean isWaterMark = false;

	protected static final int PROP_FILLCOLOR = 0x181;
	protected static final int PROP_FILL_BACK_COLOR = 0x183;
	private static final int groupShapeBooleans = 0x3BF;

	protected boolean textIsSemiTransparent = false;

	public WordArtProperties() {
	}

	public WordArtProperties(XmlElement picElement) {

		XmlElement t = picElement.getChild(
				"urn:schemas-microsoft-com:vml", "textpath");
		if (t != null) {
			shapeTextFont = t.getAttribute(null, "style", true);
			if (shapeTextFont.indexOf("font-family:") != -1) {
				String s1[] = shapeTextFont.split("\"");
				if (s1.length > 1) {
					shapeTextFont = s1[1];
				}
			}
			shapeText = t.getAttribute(null, "string", true);
		}

		if (picElement.getAttribute(null, "id", false).toLowerCase().indexOf(
				"watermark") > -1) {
			isWaterMark = true;

		}
	}

	public WordArtProperties(ShapeOptions options) {
		if (null == options) {
			return;
		}
		this.options = options;

		if (OfficeUtil.getOptionValue(386, this.options) != -1) {
			textIsSemiTransparent = true;
		}

		if (OfficeUtil.getOptionValue(groupShapeBooleans, this.options) != -1) {
			GroupShapeBooleans gb = new GroupShapeBooleans(
					OfficeUtil.getOptionValue(groupShapeBooleans, this.options));
			if (gb.fBehindDocument && gb.fUsefBehindDocument) {
				isWaterMark = true;
			}
		}

		if (OfficeUtil.getOptionValue(gtextUNICODE, this.options) != -1) {
			String s = StringUtils
					.bytesToUTF16LE((this.options.OptionsByID
							.get(new Integer(gtextUNICODE))).opComplex);
			shapeText = s.substring(0, s.indexOf("\u0000"));
		}
		if (OfficeUtil.getOptionValue(gtextFont, this.options) != -1) {

			String s = StringUtils
					.bytesToUTF16LE((this.options.OptionsByID
							.get(new Integer(gtextFont))).opComplex);
			if (s.indexOf("\u0000") > 0) {
				s = s.substring(0, s.indexOf("\u0000"));
			}
			shapeTextFont = s;
		}

		if (OfficeUtil.getOptionValue(gtextSize, this.options) != -1) {
			ShapeTextSize = (OfficeUtil.getOptionValue(gtextSize,
					this.options) / 256);
		}

	}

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
}
