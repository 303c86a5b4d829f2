package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class TableRow {
	protected TableRowProperties props;
	protected ArrayList<TableCell> tableCells;
	protected int index;

	/**
	 * @return the props
	 */
	public TableRowProperties getProps() {
		return props;
	}

	/**
	 * @return the tableCells
	 */
	public ArrayList<TableCell> getTableCells() {
		return tableCells;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	
	
	
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @param props the props to set
	 */
	public void setProps(TableRowProperties props) {
		this.props = props;
	}

	/**
	 * @param tableCells the tableCells to set
	 */
	public void setTableCells(ArrayList<TableCell> tableCells) {
		this.tableCells = tableCells;
	}

	/**
	 * Starts with an empty, non-null cell list; props stays null until setProps is called and
	 * index is 0.
	 */
	public TableRow() {
		super();
		tableCells = new ArrayList<TableCell> ();
	}
	
	
	

}
