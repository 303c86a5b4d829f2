/*
 * Holds the text-layout settings of a diagram algorithm: each field starts with a default, and
 * setParameters overrides it from the inherited string parameter map. Each known key maps a short
 * token such as "l", "ctr" or "mid" to one of the int constants, while an unrecognized token
 * leaves the current value unchanged. Callers read the results through getTextAlign, the getters,
 * or the public fields directly.
 */
package com.renririx.ooxml.dml.diagram;

public class TextAlgorithm extends Algorithm{
	public static final int AUTO_TXT_ROT_NONE = 1;
	public static final int AUTO_TXT_ROT_UPR = 2;
	public static final int AUTO_TXT_ROT_GRAV = 3;
	
	public static final int TXT_ANCHOR_HORZ_NONE = 0;
	public static final int TXT_ANCHOR_HORZ_CENTER = 1;
	
	public static final int TXT_ANCHOR_VER_TOP = 0;
	public static final int TXT_ANCHOR_VER_MIDDLE = 1;
	public static final int TXT_ANCHOR_VER_BOTTOM = 2;
	
	public static final int TXT_LEFT_ALIGN=0;
	public static final int TXT_CENTER_ALIGN=1;
	public static final int TXT_RIGHT_ALIGN=2;
	
	public static final int BULLET_LEVEL_TOP=1;
	public static final int BULLET_LEVEL_CHILD=2;
	
	
	/**
	 * Defaults to upright; the "autoTxRot" parameter can replace it and getAutoTextRotation
	 * returns it.
	 */
	private int autoTextRotation = AUTO_TXT_ROT_UPR;
	
	/**
	 * Defaults to the child level; the "stBulletLvl" parameter or setBulletLevel can replace it.
	 */
	private int bulletLevel = BULLET_LEVEL_CHILD;
	
	/**
	 * Parent alignments default to centered, while shape alignments follow the reading direction;
	 * getTextAlign chooses among these four fields.
	 */
	public int parentTextLTRAlign = TXT_CENTER_ALIGN;
	public int parentTextRTLAlign = TXT_CENTER_ALIGN;
	public int shapeTextLTRAlign = TXT_LEFT_ALIGN;
	public int shapeTextRTLAlign = TXT_RIGHT_ALIGN;
	
	/**
	 * Spacing values are stored exactly as parsed, with no scaling or range check.
	 */
	public double lnSpaceAfterChildParagraph = 10;
	public double lnSpaceAfterParentParagraph = 20;
	public double childTextLnSpace = 75;
	public double parentTextLnSpace = 85;
	
	/**
	 * The plain and "Ch" anchor fields are set from separate keys, so a parent anchor and a child
	 * anchor can differ.
	 */
	public int txtAnchorHorz = TXT_ANCHOR_HORZ_NONE;
	public int txtAnchorHorzChild = TXT_ANCHOR_HORZ_NONE;
	public int txtAnchorVer = TXT_ANCHOR_VER_MIDDLE;
	public int txtAnchorVerChild = TXT_ANCHOR_VER_MIDDLE;
	
	public TextAlgorithm(){
		// algorithm type code for text layout
		this.type = TXT_ALG;
	}

	@Override
	public void setParameters() {
		// Without a parameter map every field keeps its default, so calling this early does
		// nothing.
		if(parameters == null)
			return;
		// A blank value is skipped, so the default stays; otherwise the string must parse as a
		// plain integer.
		if(parameters.get("stBulletLvl") != null){
			String bl = parameters.get("stBulletLvl");
			if(bl!=null && bl.trim().length()>0)
				bulletLevel = Integer.valueOf(bl);
		}
		
		// Matching is case-sensitive, so "None" or "UPR" leaves the rotation unchanged.
		if(parameters.get("autoTxRot") != null){
			String autoTextRot = parameters.get("autoTxRot");
			if (autoTextRot.equals("none"))
				this.autoTextRotation = AUTO_TXT_ROT_NONE;
			else if (autoTextRot.equals("upr"))
				this.autoTextRotation = AUTO_TXT_ROT_UPR;
			else if (autoTextRot.equals("grav"))
				this.autoTextRotation = AUTO_TXT_ROT_GRAV;
		}
		
		if(parameters.get("parTxLTRAlign") != null){
			String alg = parameters.get("parTxLTRAlign");
			if (alg.equals("l"))
				this.parentTextLTRAlign = TXT_LEFT_ALIGN;
			else if (alg.equals("ctr"))
				this.parentTextLTRAlign = TXT_CENTER_ALIGN;
			else if (alg.equals("r"))
				this.parentTextLTRAlign = TXT_RIGHT_ALIGN;
		}
		if(parameters.get("parTxRTLAlign") != null){
			String alg = parameters.get("parTxRTLAlign");
			if (alg.equals("l"))
				this.parentTextRTLAlign = TXT_LEFT_ALIGN;
			else if (alg.equals("ctr"))
				this.parentTextRTLAlign = TXT_CENTER_ALIGN;
			else if (alg.equals("r"))
				this.parentTextRTLAlign = TXT_RIGHT_ALIGN;
		}
		// The "Ch"-suffixed keys fill the shape alignment fields, not the parent ones.
		if(parameters.get("shpTxLTRAlignCh") != null){
			String alg = parameters.get("shpTxLTRAlignCh");
			if (alg.equals("l"))
				this.shapeTextLTRAlign = TXT_LEFT_ALIGN;
			else if (alg.equals("ctr"))
				this.shapeTextLTRAlign = TXT_CENTER_ALIGN;
			else if (alg.equals("r"))
				this.shapeTextLTRAlign = TXT_RIGHT_ALIGN;
		}
		if(parameters.get("shpTxRTLAlignCh") != null){
			String alg = parameters.get("shpTxRTLAlignCh");
			if (alg.equals("l"))
				this.shapeTextRTLAlign = TXT_LEFT_ALIGN;
			else if (alg.equals("ctr"))
				this.shapeTextRTLAlign = TXT_CENTER_ALIGN;
			else if (alg.equals("r"))
				this.shapeTextRTLAlign = TXT_RIGHT_ALIGN;
		}
		
		// Double.valueOf accepts strings such as "0.5" or "120" and throws NumberFormatException
		// on malformed text.
		if(parameters.get("lnSpAfChP") != null)
			this.lnSpaceAfterChildParagraph = Double.valueOf(parameters.get("lnSpAfChP"));
		if(parameters.get("lnSpAfParP") != null)
			this.lnSpaceAfterParentParagraph = Double.valueOf(parameters.get("lnSpAfParP"));
		if(parameters.get("lnSpCh") != null)
			this.childTextLnSpace = Double.valueOf(parameters.get("lnSpCh"));
		if(parameters.get("lnSpPar") != null)
			this.parentTextLnSpace = Double.valueOf(parameters.get("lnSpPar"));
		
		// Only "none", "ctr" and "center" are accepted for horizontal anchoring, matching the two
		// TXT_ANCHOR_HORZ constants.
		if(parameters.get("txAnchorHorz") != null){
			String alg = parameters.get("txAnchorHorz");
			if (alg.equals("none"))
				this.txtAnchorHorz = TXT_ANCHOR_HORZ_NONE;
			else if (alg.equals("ctr") || alg.equals("center"))
				this.txtAnchorHorz = TXT_ANCHOR_HORZ_CENTER;
		}
		if(parameters.get("txAnchorHorzCh") != null){
			String alg = parameters.get("txAnchorHorzCh");
			if (alg.equals("none"))
				this.txtAnchorHorzChild = TXT_ANCHOR_HORZ_NONE;
			else if (alg.equals("ctr") || alg.equals("center"))
				this.txtAnchorHorzChild = TXT_ANCHOR_HORZ_CENTER;
		}
		// These are separate ifs rather than else-ifs, but the three tokens are distinct, so at
		// most one assignment runs.
		if(parameters.get("txAnchorVert") != null){
			String alg = parameters.get("txAnchorVert");
			if (alg.equals("t"))
				this.txtAnchorVer = TXT_ANCHOR_VER_TOP;
			if (alg.equals("mid"))
				this.txtAnchorVer = TXT_ANCHOR_VER_MIDDLE;
			if (alg.equals("b"))
				this.txtAnchorVer = TXT_ANCHOR_VER_BOTTOM;
		}
		if(parameters.get("txAnchorVertCh") != null){
			String alg = parameters.get("txAnchorVertCh");
			if (alg.equals("t"))
				this.txtAnchorVerChild = TXT_ANCHOR_VER_TOP;
			if (alg.equals("mid"))
				this.txtAnchorVerChild = TXT_ANCHOR_VER_MIDDLE;
			if (alg.equals("b"))
				this.txtAnchorVerChild = TXT_ANCHOR_VER_BOTTOM;
		}
	}

	public int getBulletLevel() {
		return this.bulletLevel;
	}

	public void setBulletLevel(int bulletLevel) {
		this.bulletLevel = bulletLevel;
	}
	
	// mode 1 selects the left-to-right alignment, mode 2 the right-to-left one
	public int getTextAlign(boolean forShape, int mode){
		// Any mode other than 1 or 2 falls through and returns -1. With the defaults,
		// getTextAlign(true, 2) returns TXT_RIGHT_ALIGN (2), and getTextAlign(false, 1) returns
		// TXT_CENTER_ALIGN (1).
		int textAlign = -1;
		if(forShape){
			if(mode == 1)
				textAlign = this.shapeTextLTRAlign;
			else if(mode == 2)
				textAlign = this.shapeTextRTLAlign;
		}else{
			if(mode == 1)
				textAlign = this.parentTextLTRAlign;
			else if(mode == 2)
				textAlign = this.parentTextRTLAlign;
		}
		return textAlign;
	}
	
	/**
	 * Only the parent vertical anchor has a getter; the child and horizontal anchors are read as
	 * public fields.
	 */
	public int getTxtAnchorVer(){
		return this.txtAnchorVer;
	}
	
	public int getAutoTextRotation(){
		return this.autoTextRotation;
	}
}
