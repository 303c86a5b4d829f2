/*
 * Builds a table from a tbl element in a fixed order. First it reads the properties and resolves
 * the table style from tblPr. Then it adds grid columns and rows, merges the style's table-level
 * cell borders, and finally runs the bidi border check. Each row receives the style, the table and
 * the last row index, so row construction can depend on table-wide state.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.xml.XmlElement;

public class WmlTable extends Table
{
	public WmlTable()
	{
		super ();
	}

	public WmlTable(XmlElement element, WmlContext context)
	{
		super ();

		TableStyle tblStyle = null;

		XmlElement tblPr = element
				.getChild(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
						"tblPr");
		// Without tblPr the base properties are kept and no table style is looked up.
		if (tblPr != null) {
			props = new WmlTableProperties(tblPr, context);
			String styleId = ((WmlTableProperties) props).getStyle();
			if (styleId != null) {
				tblStyle = context.getStyleManager().getTableStyle(
						styleId);
			}
		}

		XmlElement grid = element
				.getChild(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
						"tblGrid");
		if (grid != null) {
			XmlElement cols[] = grid
					.getDirectChildren(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
							"gridCol");
			for (int i = 0; i < cols.length; i++) {
				WmlGridColumn col = new WmlGridColumn(cols[i], context);
				columns.add(col);
			}
		}

		XmlElement trs[] = element
				.getDirectChildren(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
						"tr");
		// Rows are numbered in document order, and trs.length - 1 tells each row which index is
		// last. The row index passed on is its source position, even when earlier rows are later
		// left out.
		for (int i = 0; i < trs.length; i++) {
			WmlTableRow row = new WmlTableRow(i, trs[i], context, tblStyle,
					this, trs.length - 1);
			//deleted rows are left out in track changes mode 1.
			if (!(row.getProps().getRowStatus() == 2.0F && context
					.getRenderingContext().getTrackChangesMode() == RenderingContext.TRACK_CHANGES_MODE_FINAL)) {
				rows.add(row);
			}
		}

		// Style cell borders are merged only after every row has been built, and only when the
		// style defines main table properties.
		if (tblStyle != null && tblStyle.getMainTableStyle() != null
				&& tblStyle.getMainTableStyle().getTableProperties() != null) {
			props
					.getCellBorders()
					.copyBorders(
							tblStyle.getMainTableStyle()
									.getTableProperties()
									.getCellBorders(), false);
		}

		// The bidi check runs last, so it sees borders that already include those from the style.
		checkBidiCellBorders();
	}
	/**
	 * A margin of -1 marks an unset side, and each side is filled independently from the table
	 * default. A cell with top margin 5 and the other sides -1 keeps 5 and takes the defaults for
	 * bottom, left and right.
	 */
	public void setDefaultCellMargins()
	{
		for (int i = 0; i < rows.size(); i++) {
			TableRow row = rows.get(i);
			for (int j = 0; j < row.getTableCells().size(); j++) {
				TableCell cell = row.getTableCells().get(j);
				if (cell.getProps().getMarginBottom() == -1) {
					cell.getProps()
							.setMarginBottom(
									((WmlTableProperties) getProps())
											.getDefaultCellMarginBottom());
				}
				if (cell.getProps().getMarginTop() == -1) {
					cell.getProps().setMarginTop(
							((WmlTableProperties) getProps())
									.getDefaultCellMarginTop());
				}
				if (cell.getProps().getMarginLeft() == -1) {
					cell.getProps().setMarginLeft(
							((WmlTableProperties) getProps())
									.getDefaultCellMarginLeft());
				}
				if (cell.getProps().getMarginRight() == -1) {
					cell.getProps().setMarginRight(
							((WmlTableProperties) getProps())
									.getDefaultCellMarginRight());
				}
			}
		}
	}
}
