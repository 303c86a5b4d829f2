/*
 * Holds the placement settings of one drawn object: its size, offsets, alignment codes, the frame
 * each alignment is measured from, wrap distances, wrap style, stacking layer and whether it sits
 * inline or floats. Callers fill it through the setters and read it back through the getters. No
 * method checks or converts a value, so any int or float is stored exactly as given. Fields never
 * set keep their initial values, and several of those are -1, which lies outside every code range
 * declared here.
 */
package com.renririx.ooxml.flowmodel;

public class GraphicObjectProperties {
	/**
	 * Horizontal codes run 1 to 6 and vertical codes run 7 to 12, so an alignment value alone
	 * tells which axis it belongs to.
	 */
	public static final int H_ALIGN_ABS = 1;
	public static final int H_ALIGN_LEFT = 2;
	public static final int H_ALIGN_CENTER = 3;
	public static final int H_ALIGN_RIGHT = 4;
	public static final int H_ALIGN_INSIDE = 5;
	public static final int H_ALIGN_OUTSIDE = 6;

	public static final int V_ALIGN_ABS = 7;
	public static final int V_ALIGN_TOP = 8;
	public static final int V_ALIGN_CENTER = 9;
	public static final int V_ALIGN_BOTTOM = 10;
	public static final int V_ALIGN_INSIDE = 11;
	public static final int V_ALIGN_OUTSIDE = 12;

	/**
	 * Unlike the alignment codes, the horizontal and vertical relation codes overlap. For example,
	 * 2 means page on both axes, but 3 means column horizontally and line vertically, so a value
	 * must be read with the axis it was stored for.
	 */
	public static final int H_REL_MARGIN = 1;
	public static final int H_REL_PAGE = 2;
	public static final int H_REL_COLUMN = 3;
	public static final int H_REL_CHARACTER = 4;
	public static final int H_REL_LEFTMARGIN = 5;
	public static final int H_REL_RIGHTMARGIN = 6;
	public static final int H_REL_INSIDEMARGIN = 7;
	public static final int H_REL_OUTSIDEMARGIN = 8;

	public static final int V_REL_MARGIN = 1;
	public static final int V_REL_PAGE = 2;
	public static final int V_REL_LINE = 3;
	public static final int V_REL_TOPMARGIN = 4;
	public static final int V_REL_BOTTOMMARGIN = 5;
	public static final int V_REL_INSIDEMARGIN = 6;
	public static final int V_REL_OUTSIDEMARGIN = 7;
	public static final int V_REL_PARAGRAPH = 8;

	public static final int WRAP_TYPE_NONE = 1;
	public static final int WRAP_TYPE_SQUARE = 2;
	public static final int WRAP_TYPE_TOP_BOTTOM = 3;
	public static final int WRAP_TYPE_THROUGH = 4;
	public static final int WRAP_TYPE_TIGHT = 5;

    public static final int POSITION_INLINE = 1;
    public static final int POSITION_FLOATING = 2;

	/**
	 * Layer codes are ordered by sign: negative is behind the text, zero is in line with it, and
	 * positive is in front.
	 */
	public static final int LAYER_TYPE_BEHIND_TEXT = -1;
	public static final int LAYER_TYPE_WITH_TEXT = 0;
	public static final int LAYER_TYPE_FRONT_TEXT = 1;

    protected float left = 0f;
	protected float top = 0f;
	/**
	 * Width and height start at -1 rather than 0, so an unset size stays distinct from a size
	 * explicitly set to zero.
	 */
	protected float width =-1f;
	protected float height =-1f;

	protected float xOffset;
	protected float yOffset;
	protected float zIndex =-1f;

	protected int pos_x;
	protected int pos_y;

	/**
	 * All four alignment fields start at -1, which matches none of the code constants, until a
	 * setter stores a code.
	 */
	protected int hAlign =-1;
	protected int hAlignRel =-1;
	protected int vAlign =-1;
	protected int vAlignRel =-1;
	protected float insertionX= 0f ;
	
	/**
	 * The four wrap distances also start at -1, so an unset distance stays distinct from a
	 * distance of zero.
	 */
	protected float distanceTop = -1f ;
	protected float distanceBottom = -1f ;
	protected float distanceLeft = -1f ;
	protected float distanceRight = -1f ;
	/**
	 * Together with the two fields below, this makes a new object default to no wrapping, sharing
	 * the text layer and sitting inline.
	 */
	protected int wrapType = WRAP_TYPE_NONE;

    protected int layerType = LAYER_TYPE_WITH_TEXT;

    protected int position = POSITION_INLINE;

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getXOffset() {
		return xOffset;
	}

	public float getYOffset() {
		return yOffset;
	}

	public float getZIndex() {
		return zIndex;
	}

	public int getHAlign() {
		return hAlign;
	}

	public int getHAlignRel() {
		return this.hAlignRel;
	}

	public int getVAlign() {
		return vAlign;
	}

	public int getVAlignRel() {
		return vAlignRel;
	}

	public float getInsertionX() {
		return insertionX;
	}

	public float getDistanceTop() {
		return distanceTop;
	}

	public float getDistanceBottom() {
		return distanceBottom;
	}

	public float getDistanceLeft() {
		return distanceLeft;
	}

	public float getDistanceRight() {
		return distanceRight;
	}

	public int getWrapType() {
		return wrapType;
	}

	public int getLayerType() {
		return layerType;
	}
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

	public void setWidth(float width) {
		this.width = width;
	}

	public void setLeft(float xCoord) {
		this.left = xCoord;
	}

	public void setTop(float i) {
		this.top = i;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setHAlign(int align) {
		this.hAlign = align;
	}

	public void setHAlignRel(int align) {
		this.hAlignRel = align;
	}

	public void setVAlign(int align) {
		this.vAlign = align;
	}

	public void setVAlignRel(int align) {
		this.vAlignRel = align;
	}

	public void setWrapType(int wrapType) {
		this.wrapType = wrapType;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}

	public void setDistanceTop(float distanceTop) {
		this.distanceTop = distanceTop;
	}

	public void setDistanceBottom(float distanceBottom) {
		this.distanceBottom = distanceBottom;
	}

	public void setDistanceLeft(float distanceLeft) {
		this.distanceLeft = distanceLeft;
	}

	public void setDistanceRight(float distanceRight) {
		this.distanceRight = distanceRight;
	}
	public void setInsertionX(float insertionX) {
		this.insertionX = insertionX;
	}

	public void setLayerType(int layerType) {
		this.layerType = layerType;
	}

}
