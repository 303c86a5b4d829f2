/*
 * Holds one table row's state: a status code (normal, inserted or deleted), a height value with
 * its rule, and grid-before values.
 */
package com.renririx.ooxml.flowmodel;

public class TableRowProperties {
	public static final int ROW_STATUS_NORMAL = 0;
	public static final int ROW_STATUS_INSERTED = 1;
	public static final int ROW_STATUS_DELETED =2;
	
	/**
	 * Stored as a float although the status constants are ints, so comparisons with them rely on
	 * widening.
	 */
	protected float rowStatus = ROW_STATUS_NORMAL;
	protected float trHeight_val = 0;
	
	
	// constants 
	public static int ROW_HEIGHT_RULE_AUTO = 0;
	public static int ROW_HEIGHT_RULE_ATLEAST = 1;
	public static int ROW_HEIGHT_RULE_EXACT = 2;
	
	// properties and getters and setters here 
	protected int rowHeightRule = ROW_HEIGHT_RULE_ATLEAST;
	/**
	 * Only getters exist here, so these stay at -1 unless code in the same package or a subclass
	 * sets them.
	 */
	protected int trGridBefor = -1;
	protected float trGridWidthBefore = -1;
	
	public float getTrHeight_val() {
		return trHeight_val;
	}

	
	public int getTrGridBefor() {
		return trGridBefor;
	}

	public float   getTrGridWidthBefore() {
		return trGridWidthBefore;
	}
	
	
	public void setTrHeight_val(float trHeight_val) {
		this.trHeight_val = trHeight_val;
	}

	public float getRowStatus() {
		return rowStatus;
	}

	public void setRowStatus(float rowStatus) {
		this.rowStatus = rowStatus;
	}


	public int getRowHeightRule() {
		return rowHeightRule;
	}


	public void setRowHeightRule(int rowHeightRule) {
		this.rowHeightRule = rowHeightRule;
	}

	
	
	
}
