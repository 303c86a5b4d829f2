/*
 * Holds one table cell's formatting (shading colour, grid span, vertical merge, borders and
 * margins) and its layout results (relative column, start x, width, end row). Throughout, -1 marks
 * a value that is not set. copyProperties merges only shading, span, merge and borders from
 * another cell; margins and layout fields stay as they are.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;
import java.util.ArrayList;

public class TableCellProperties {
	/**
	 * Nothing in this class falls back to these defaults; the margin fields themselves start at
	 * -1.
	 */
	public  static final float DEFAULT_MAGIN_TOP = 0.0f ;
	public  static final float DEFAULT_MAGIN_BOTTOM = 0.0f ;
	public  static final float DEFAULT_MAGIN_LEFT = 5.76f;
	public  static final float DEFAULT_MAGIN_RIGHT = 5.76f ;
	
	/**
	 * These codes are compared against v_merge_val; NONE equals -1, the field's default, so a cell
	 * that is never set reads as not merged.
	 */
	public static int VERTICAL_ROW_MERGEING_TYPE_NONE = -1;
	public static int VERTICAL_ROW_MERGEING_TYPE_RESTART = 1;
	public static int VERTICAL_ROW_MERGEING_TYPE_CONTINUE = 2;
	
	// properties 
	protected Color shadingFill = null;
	/**
	 * The -1 here is the "absent" marker that copyProperties tests before copying.
	 */
	protected int grid_span_val = -1; 
	protected int v_merge_val = -1;
	/**
	 * Starts as an empty holder so that copyProperties can call copyBorders on it directly; it
	 * relies on this field not being null.
	 */
	protected TableCellBorders cellBorders = new TableCellBorders();
	/**
	 * Margins stay at -1 until a setter runs; copyProperties does not merge them.
	 */
	protected float marginTop = -1;
	protected float marginBottom = -1;
	protected float marginLeft = -1;
	protected float marginRight = -1 ;
	
	/**
	 * These layout values are filled in through their setters and are never merged by
	 * copyProperties.
	 */
	protected int relativeColumn = -1;
	protected float startX = -1;
	protected float width  = -1;
	protected int rowEnd = -1;
	
	
	
	
	/**
	 * @return the shadingFill
	 */
	public Color getShadingFill() {
		return shadingFill;
	}
	/**
	 * @return the grid_span_val
	 */
	public int getGrid_span_val() {
		return grid_span_val;
	}
	
	
	public int getV_merge_val() {
		return v_merge_val;
	}
	
		
	public int getRelativeColumn() {
		return relativeColumn;
	}
	
	public float getStartX() {
		return startX;
	}
	/**
	 * @param grid_span_val the grid_span_val to set
	 */
	public void setGrid_span_val(int grid_span_val) {
		this.grid_span_val = grid_span_val;
	}
	/**
	 * @param shadingFill the shadingFill to set
	 */
	public void setShadingFill(Color shadingFill) {
		this.shadingFill = shadingFill;
	}
	
	public void setV_merge_val(int v_merge_val) {
		this.v_merge_val = v_merge_val;
	}
	
	
	
	public float getWidth() {
		return width;
	}
	public int getRowEnd() {
		return rowEnd;
	}
	/**
	 * @param relativeColumn the relativeColumn to set
	 */
	public void setRelativeColumn(int relativeColumn) {
		this.relativeColumn = relativeColumn;
	}
	/**
	 * @param startX the startX to set
	 */
	public void setStartX(float startX) {
		this.startX = startX;
	}
	
	public void setWidth(float width) {
		this.width = width;
	}
	public void setRowEnd(int rowEnd) {
		this.rowEnd = rowEnd;
	}
	public TableCellBorders getCellBorders() {
		return cellBorders;
	}
	
	/**
	 * Replaces the holder with a new one that wraps the given list itself, so later changes to
	 * that list show through, and a holder fetched earlier through getCellBorders is no longer
	 * attached.
	 */
	public void setBorders(ArrayList<Border> borders) {
		cellBorders = new TableCellBorders(borders);
	}

	public void setCellBorders(TableCellBorders cellBorders) {
		this.cellBorders = cellBorders;
	}
	
	/**
	 * Each of shading, span and merge is taken from the source only when the source has a value
	 * and either overwrite is set or this cell has none. For example, a span of 2 here and 3 in
	 * the source stays 2 with overwrite false and becomes 3 with true.
	 */
	public void copyProperties(TableCellProperties tableCellproperties, boolean overwrite) {
		if (tableCellproperties == null) return;
		if (tableCellproperties.shadingFill != null && (overwrite || shadingFill == null) ) shadingFill = tableCellproperties.shadingFill; 
		if (tableCellproperties.grid_span_val != -1 && (overwrite || grid_span_val == -1) ) grid_span_val = tableCellproperties.grid_span_val; 
		if (tableCellproperties.v_merge_val != -1 && (overwrite || v_merge_val == -1)) v_merge_val = tableCellproperties.v_merge_val;
		// A source with null or empty borders leaves these borders unchanged.
		cellBorders.copyBorders(tableCellproperties.getCellBorders(), overwrite);			
	}
	/**
	 * @return the marginTop
	 */
	public float getMarginTop() {
		return marginTop;
	}
	/**
	 * @return the marginBottom
	 */
	public float getMarginBottom() {
		return marginBottom;
	}
	/**
	 * @return the marginLeft
	 */
	public float getMarginLeft() {
		return marginLeft;
	}
	/**
	 * @return the marginRight
	 */
	public float getMarginRight() {
		return marginRight;
	}
	/**
	 * @param marginTop the marginTop to set
	 */
	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}
	/**
	 * @param marginBottom the marginBottom to set
	 */
	public void setMarginBottom(float marginBottom) {
		this.marginBottom = marginBottom;
	}
	/**
	 * @param marginLeft the marginLeft to set
	 */
	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}
	/**
	 * @param marginRight the marginRight to set
	 */
	public void setMarginRight(float marginRight) {
		this.marginRight = marginRight;
	}
	
	

}
