/*
 * Holds a pair of ints, a cell index and a span value, with getters and setters; the constructor
 * sets both and nothing checks their range.
 */
package com.ibm.dv.filter.html.model;

public class RowSpan {
	private int cellIndex;
	private int spanValue;
	
	public RowSpan(int cellIndex, int spanValue)
	{
		this.cellIndex=cellIndex;
		this.spanValue=spanValue;
	}

	public int getCellIndex() {
		return cellIndex;
	}

	public void setCellIndex(int cellIndex) {
		this.cellIndex = cellIndex;
	}

	public int getSpanValue() {
		return spanValue;
	}

	public void setSpanValue(int spanValue) {
		this.spanValue = spanValue;
	}
	
}
