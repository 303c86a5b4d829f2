/*
 * A table cell is a Story whose block content is paired with its cell properties.
 */
package com.renririx.ooxml.flowmodel;

/**
 * Represents cell of table row.
 */

public class TableCell extends Story
{
	protected TableCellProperties props;

	public TableCellProperties getProps() {
		return props;
	}

	public void setProps(TableCellProperties props) {
		this.props = props;
	}
}
