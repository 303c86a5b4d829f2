/*
 * Holds table-level formatting: justification, shading as raw strings, a shared border set, indent
 * and width each paired with a unit-type code, a direction flag, and floating placement (anchors,
 * absolute offsets, relative alignment, distances from the surrounding text). It has no merging or
 * computing logic beyond isBidi; every other member reads or writes a single field. Indent and
 * width start as type DXA with value 0, and the anchors start at column horizontally and margin
 * vertically.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class TableProperties {
	
	/**
	 * These type codes are used by both table_width_type and tblInd_type.
	 */
	public static final int TABLE_WIDTH_TYPE_AUTO = 1;
	public static final int TABLE_WIDTH_TYPE_DXA = 2;
	public static final int TABLE_WIDTH_TYPE_NIL = 3;
	public static final int TABLE_WIDTH_TYPE_PCT = 4;
	
	/**
	 * Codes stored in jc_val; its default of -1 is none of them and means no justification was
	 * set.
	 */
	public static final int JC_BOTH = 1;
	public static final int JC_CENTER = 2;
	public static final int JC_DISTRIBUTE = 3;
	public static final int JC_HIGHKASHIDA = 4;
	public static final int JC_LEFT = 5;
	public static final int JC_LOWKASHIDA = 6;
	public static final int JC_MEDIUMKASHIDA = 7;
	public static final int JC_NUMTAB = 8;
	public static final int JC_RIGHT = 9;
	public static final int JC_THAIDISTRIBUTE = 10;
	
	
	/**
	 * The horizontal and vertical anchor codes reuse the values 1 to 3, so a code means something
	 * only together with the field that holds it.
	 */
	public static final int HORZ_ANCHOR_TYPE_PAGE = 1;
	public static final int HORZ_ANCHOR_TYPE_MARGIN = 2;
	public static final int HORZ_ANCHOR_TYPE_COLUMN = 3;
	
	public static final int VERT_ANCHOR_TYPE_PAGE = 1;
	public static final int VERT_ANCHOR_TYPE_MARGIN = 2;
	public static final int VERT_ANCHOR_TYPE_PARAGRAPH = 3;
	

	/**
	 * NONE is the default of relativeXAlignment.
	 */
	public static final int RELATIVE_ALGNMENT_NONE = 0;
	public static final int RELATIVE_ALGNMENT_LEFT = 1;
	public static final int RELATIVE_ALGNMENT_RIGHT = 2;
	public static final int RELATIVE_ALGNMENT_CENTER = 3;
	
	
	
	protected int jc_val = -1;  
	/**
	 * Unlike TableCellProperties, which keeps a Color, the shading values here are plain strings,
	 * and null means unset.
	 */
	protected String shd_val = null;
	protected String shadingColor = null;
	protected String shadingFill = null;
	/**
	 * Starts empty so that borders can be added through getCellBorders without a null check;
	 * setBorders and setCellBorders replace the whole object.
	 */
	protected TableCellBorders cellBorders = new TableCellBorders();
	/**
	 * Each value is read together with its type code; both pairs default to DXA with 0.
	 */
	protected int tblInd_type = TABLE_WIDTH_TYPE_DXA;
	protected int tblInd_val = 0;
	protected int table_width_type = TABLE_WIDTH_TYPE_DXA;
	protected int table_width_val = 0 ;
	/**
	 * An int, not a boolean: isBidi reports true only for exactly 1, and getBidi returns the raw
	 * value.
	 */
	protected int bidi = 0;
	/**
	 * These three flags are independent; setting one does not change any other field.
	 */
	protected boolean isFloating = false;
	protected boolean htmlTable = false;
	protected boolean isNested = false;
	
	protected int horzAnchorType = HORZ_ANCHOR_TYPE_COLUMN;
	protected int vertAnchorType = VERT_ANCHOR_TYPE_MARGIN;
	/**
	 * Absolute offsets as ints, default 0; the accessor names keep this spelling.
	 */
	protected int abosulteXDistance = 0;
	protected int abosulteYDistance = 0;
	protected int relativeXAlignment = RELATIVE_ALGNMENT_NONE;;
	/**
	 * Spacing between a floating table and the surrounding text, as floats defaulting to 0.
	 */
	protected float distanceFromTop = 0;
	protected float distanceFromBottom = 0;
	protected float distanceFromLeft = 0;
	protected float distanceFromRight = 0;
	
	
	
	
	/**
	 * @param vertAnchorType the vertAnchorType to set
	 */
	public void setVertAnchorType(int vertAnchorType) {
		this.vertAnchorType = vertAnchorType;
	}
	/**
	 * @param abosulteYDistance the absoluteYDistance to set
	 */
	public void setAbosulteYDistance(int abosulteYDistance) {
		this.abosulteYDistance = abosulteYDistance;
	}
	public int getTable_width_type() {
		return table_width_type;
	}
	public int getTable_width_val() {
		return table_width_val;
	}
	/**
	 * @return the jc_val
	 */
	public int getJc_val() {
		return jc_val;
	}
	
	
	public void setJc_val(int jc_val) {
		this.jc_val = jc_val;
	}
	public int getTblInd_type() {
		return tblInd_type;
	}
	public int getTblInd_val() {
		return tblInd_val;
	}
	public String getShadingColor() {
		return shadingColor;
	}
	public String getShadingFill() {
		return shadingFill;
	}
	
	
	
	public String getShd_val() {
		return shd_val;
	}
	public void setShd_val(String shd_val) {
		this.shd_val = shd_val;
	}
	public TableCellBorders getCellBorders() {
		return cellBorders;
	}

	/**
	 * Wraps the given list itself, so a TableCellBorders fetched earlier through getCellBorders no
	 * longer belongs to this table.
	 */
	public void setBorders(ArrayList<Border> borders) {
		cellBorders = new TableCellBorders(borders);
	}

	public void setCellBorders(TableCellBorders cellBorders) {
		this.cellBorders = cellBorders;
	}

	
	public void setShadingColor(String shadingColor) {
		this.shadingColor = shadingColor;
	}
	public void setShadingFill(String shadingFill) {
		this.shadingFill = shadingFill;
	}
	public void setTable_width_type(int table_width_type) {
		this.table_width_type = table_width_type;
	}
	public void setTable_width_val(int table_width_val) {
		this.table_width_val = table_width_val;
	}
	public void setTblInd_type(int tblInd_type) {
		this.tblInd_type = tblInd_type;
	}
	public void setTblInd_val(int tblInd_val) {
		this.tblInd_val = tblInd_val;
	}
	/**
	 * Any value other than 1, for example 0, 2 or -1, gives false.
	 */
	public boolean isBidi() {
		if (bidi == 1) return true;
		else return false;
	}
	/**
	 * @param bidi the bidi to set
	 */
	public void setBidi(int bidi) {
		this.bidi = bidi;
	}
	public boolean isFloating() {
		return isFloating;
	}
	public void setFloating(boolean isFloating) {
		this.isFloating = isFloating;
	}
	public int getHorzAnchorType() {
		return horzAnchorType;
	}
	public void setHorzAnchorType(int horzAnchorType) {
		this.horzAnchorType = horzAnchorType;
	}
	public int getAbosulteXDistance() {
		return abosulteXDistance;
	}
	public void setAbosulteXDistance(int abosulteXDistance) {
		this.abosulteXDistance = abosulteXDistance;
	}
	public int getRelativeXAlignment() {
		return relativeXAlignment;
	}
	public void setRelativeXAlignment(int relativeXAlignment) {
		this.relativeXAlignment = relativeXAlignment;
	}
	public int getVertAnchorType() {
		return vertAnchorType;
	}
	/**
	 * @return the absoluteYDistance
	 */
	public int getAbosulteYDistance() {
		return abosulteYDistance;
	}
	
	public int getBidi() {
		return bidi;
	}
	public void setDistanceFromTop(float distanceFromTop) {
		this.distanceFromTop = distanceFromTop;
	}
	public float getDistanceFromTop() {
		return distanceFromTop;
	}
	public void setDistanceFromBottom(float distanceFromBottom) {
		this.distanceFromBottom = distanceFromBottom;
	}
	public float getDistanceFromBottom() {
		return distanceFromBottom;
	}
	public void setDistanceFromLeft(float distanceFromLeft) {
		this.distanceFromLeft = distanceFromLeft;
	}
	public float getDistanceFromLeft() {
		return distanceFromLeft;
	}
	public void setDistanceFromRight(float distanceFromRight) {
		this.distanceFromRight = distanceFromRight;
	}
	public float getDistanceFromRight() {
		return distanceFromRight;
	}
	/**
	 * @return the isNested
	 */
	public boolean isNested() {
		return isNested;
	}
	/**
	 * @param isNested the isNested to set
	 */
	public void setNested(boolean isNested) {
		this.isNested = isNested;
	}
	/**
	 * @return the htmlTable
	 */
	public boolean isHtmlTable() {
		return htmlTable;
	}
	/**
	 * @param htmlTable the htmlTable to set
	 */
	public void setHtmlTable(boolean htmlTable) {
		this.htmlTable = htmlTable;
	}
	
	
	
}
