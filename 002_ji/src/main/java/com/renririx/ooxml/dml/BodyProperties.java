/*
 * Holds the layout settings of a DrawingML text body: vertical anchor, insets in points, wrapping,
 * autofit mode with its font scale and line spacing reduction, and text direction. parse reads
 * them from a body properties element and overwrites only the fields whose attributes or children
 * are present, so the field initializers act as defaults. The remaining methods get or set single
 * fields, and clone gives a field-by-field copy.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

public class BodyProperties implements Cloneable {
	
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_JUSTIFIED = 3;
	
	public static final int TEXT_HORZ = 1;
	public static final int TEXT_VERT_EAST = 2;
	public static final int TEXT_VERT_MONGOLIAN = 3;
	public static final int TEXT_VERT = 4;
	public static final int TEXT_VERT_270 = 5;
	public static final int TEXT_VERT_WORDART = 6;
	public static final int TEXT_VERT_WORDART_RTL = 7;
	public static final int AUTO_FIT_NONE = 0;
	public static final int AUTO_FIT_NORMAL = 1;
	public static final int AUTO_FIT_SHAPE = 2;
	private int vAlign =ALIGN_TOP;
	/**
	 * The defaults equal the EMU defaults converted at 12700 EMU per point: 45720 EMU is 3.6
	 * points and 91440 EMU is 7.2 points.
	 */
	private float bInset = 3.6f; // all insets are given in points
	private float tInset = 3.6f;
	private float lInset = 7.2f;
	private float rInset = 7.2f;
	private int autoFit = AUTO_FIT_NONE;
	private float fontScale = 1;
	private float lineSpaceReduction = 0;
	private boolean Wrap = true;
	private int verText = TEXT_HORZ;

	public boolean IsWrap() {
		return Wrap;
	}

	public BodyProperties(XmlElement body) {

		parse(body);
	}

	public BodyProperties() {
		super();
	}

	/**
	 * body must not be null, since hasAttribute is called on it first. Parsing a second element
	 * into the same object keeps the earlier values wherever the new element lacks the attribute
	 * or child.
	 */
	public void parse(XmlElement  body) {

		// ---anchor xml:---
		if (body.hasAttribute(null, "anchor")) {
			// Matched case-insensitively; any value other than ctr, b or just maps to top.
			String anchor = body.getAttribute(null, "anchor", false);
			if (anchor.equalsIgnoreCase("ctr"))
				vAlign = ALIGN_CENTER;
			else if (anchor.equalsIgnoreCase("b"))
				vAlign = ALIGN_BOTTOM;
			else if (anchor.equalsIgnoreCase("just"))
				vAlign = ALIGN_JUSTIFIED;
			else
				vAlign = ALIGN_TOP;
		}
		// insets are given in EMU, 12700 EMU per point
		if (body.hasAttribute(null, "bIns"))
          bInset = body.getIntAttribute(null, "bIns",0) / 12700f;

		if (body.hasAttribute(null, "lIns"))
		lInset = body.getIntAttribute(null, "lIns",0) / 12700f;

		if (body.hasAttribute(null, "rIns"))
			rInset = body.getIntAttribute(null, "rIns",0) / 12700f;

		if (body.hasAttribute(null, "tIns"))
			tInset = body.getIntAttribute(null, "tIns",0) / 12700f;

		// Only the value none changes the field; any other value leaves Wrap as it was, which is
		// true unless it was set earlier.
		if (body.hasAttribute(null, "wrap"))
			if (body.getAttribute(null, "wrap",true).equalsIgnoreCase("none"))
				Wrap = false;

		XmlElement child = null;

		// Only the first autofit child found, checked in the order noAutofit, normAutofit,
		// spAutoFit, decides the mode; if none is present, autoFit keeps its current value.
		if ((child = body.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "noAutofit")) != null)
			autoFit = AUTO_FIT_NONE;
		else if ((child = body.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "normAutofit")) != null) {
			autoFit = AUTO_FIT_NORMAL;

			if (child.hasAttribute(null, "fontScale")) {
			// fontScale is in thousandths of a percent, so 62500 becomes 0.625; lnSpcReduction in
			// the next step is scaled the same way, with 20000 giving 0.2.
			this.fontScale = child.getIntAttribute(null,
					"fontScale",0) / 100000f;

		}
			if (child.hasAttribute(null, "lnSpcReduction"))

		lineSpaceReduction = child.getIntAttribute(null,
				"lnSpcReduction",0) / 100000f;

		} else if ((child = body.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spAutoFit")) != null)
			autoFit = AUTO_FIT_SHAPE ;

		// ---vertext xml:---
		if (body.hasAttribute(null, "vert")) {
			// An unrecognized vert value leaves verText unchanged.
			if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "horz"))
				verText = TEXT_HORZ;
			else if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "eaVert"))
				verText = TEXT_VERT_EAST;
			else if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "mongolianVert"))
				verText = TEXT_VERT_MONGOLIAN;
			else if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "vert"))
				verText = TEXT_VERT;
			else if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "vert270"))
				verText = TEXT_VERT_270;
			else if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "wordArtVert"))
				verText = TEXT_VERT_WORDART;
			else if (body.getAttribute(null, "vert",true).equalsIgnoreCase( "wordArtVertRtl"))
				verText = TEXT_VERT_WORDART_RTL;
		}

	}
	public float getLeftInset(){
		return lInset;
	}
	public void setLeftInset(float lIns){
		this.lInset=lIns;
	}
	public float getTopInset(){
		return tInset;
	}
	public void setTopInset(float tIns){
		this.tInset=tIns;
	}	
	public float getRightInset(){
		return rInset;
	}
	public void setRightInset(float rIns){
		this.rInset=rIns;
	}
	
	public float getBottomInset(){
		return bInset;
	}
	public void setBottomInset(float bIns){
		this.bInset=bIns;
	}
	public int getAutoFit() {
		return autoFit;
	}

	public void setAutoFit(int autoFit) {
		this.autoFit = autoFit;
	}

	public float getFontScale() {
		return fontScale;
	}

	public float getLineSpaceReduction() {
		return lineSpaceReduction;
	}

	public void setFontScale(float fontScale) {
		this.fontScale = fontScale;
	}

	public int getvAlign() {
		return vAlign;
	}
	public void setvAlign(int vAlign) {
		this.vAlign = vAlign;
	}
	/**
	 * Every field is a primitive, so the shallow copy from Object.clone shares no state with the
	 * original.
	 */
	@Override
	public Object clone() {
		BodyProperties body = null;
		try {
			body = (BodyProperties) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return body;
	}
	
	public int getVerText() {
		return verText;
	}

}
