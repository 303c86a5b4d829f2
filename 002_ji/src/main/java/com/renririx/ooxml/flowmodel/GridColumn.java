/*
 * Holds the width of one table grid column; the constructor always replaces the -1 initial value.
 */
package com.renririx.ooxml.flowmodel;

public class GridColumn {
protected float gridColWidth=-1f;
	
	public GridColumn(float width){
		this.gridColWidth = width;
	}

	public float getGridColWidth() {
		return gridColWidth;
	}
	public void setGridColWidth(float gridColWidth) {
		this.gridColWidth = gridColWidth;
	}
}
