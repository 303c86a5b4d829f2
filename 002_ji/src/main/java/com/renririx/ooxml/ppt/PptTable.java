/*
 * Converts a drawing group that holds a table into a flow-model Table. The constructor takes the
 * placement rectangle from the anchor of the group's first shape container and reads the row
 * heights from option 0x03A0. It then sorts the group's shape containers into rectangles, which
 * become cells keyed by top and then left, and into horizontal or vertical lines keyed the same
 * way. Each distinct cell left position becomes a grid column whose width is the narrowest width
 * seen there, and the cells are placed into a row-by-column grid of PptTableCellInfo.
 * processCellMerging then derives horizontal and vertical spans from the cell sizes, and
 * buildTable, which reads those spans, emits rows, cells, borders, text and shading.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientTextbox;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.common.OfficeUtil;
import com.renririx.ooxml.filters.office2003.ppt.PptUtil;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.GridColumn;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableCellProperties;
import com.renririx.ooxml.flowmodel.TableProperties;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.ooxml.flowmodel.TableRowProperties;
import com.renririx.util.ByteUtils;
import com.renririx.util.datatypes.SortedList;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The grid, row heights and line lists are fields because the merge and border passes run after
 * the constructor has filled them; table stays null when the grid has no rows.
 */
public class PptTable extends PptSlideObject {
	PptContext context;

	/**
	 * One column per distinct cell left position, with widths in points, in the same order as the
	 * keys of ColumnWidthsByYPos.
	 */
	ArrayList<GridColumn> gridColumns = new ArrayList<GridColumn>();
	/**
	 * Row heights in master units, one Integer per entry read from option 0x03A0; its size fixes
	 * the number of grid rows.
	 */
	private ArrayList rowHeights = new ArrayList();

	/**
	 * Indexed [row][column]; a null slot means no cell starts at that position.
	 */
	private PptTableCellInfo[][] cellInfos;
	Table table;

	/**
	 * Keyed by a cell's left x position, not a y position; each value is the smallest rectangle
	 * width found at that x across all rows, in master units.
	 */
	SortedList ColumnWidthsByYPos = new SortedList();
	/**
	 * Vertical lines, keyed by their top y and then by their left x, each entry holding the line's
	 * shape container.
	 */
	SortedList verticallinelist = new SortedList();
	/**
	 * Horizontal lines, whose top equals their bottom, keyed the same way as the vertical list.
	 */
	SortedList horizontallinelist = new SortedList();

	public PptTable(GroupContainer groupcont, PptContext context) {
		super(2);
		this.context = context;

		ShapeContainer tablecont = null;

		// The first shape container supplies the anchor and the row-height option read below.
		tablecont = groupcont
				.FirstChildWithType(ShapeContainer.class);

		ClientAnchor cl = tablecont
				.FirstChildWithType(ClientAnchor.class);

		// Without a client anchor the placement rectangle is left unset.
		if (cl != null) {

			// master units (576 per inch) to points
			float left = cl.getLeft() * 72 / 576;
			float top = cl.getTop() * 72 / 576;
			// For example, left 576 and right 2304 give (2304 - 576) * 72 / 576 = 216 points.
			float width = (cl.getRight() - cl.getLeft()) * 72
					/ 576;
			float height = (cl.getBottom() - cl.getTop()) * 72
					/ 576;

			Rectangle2D.Float r = new Rectangle2D.Float(left, top, width,
					height);
			setRect(r);
		}

		ShapeOptions sp;
		for (int i = 0; i < tablecont.AllChildrenWithType(ShapeOptions.class)
				.size(); i++) {
			sp = tablecont.AllChildrenWithType(
					ShapeOptions.class).get(i);
			// the complex data of option 0x03A0 holds the row heights
			if (OfficeUtil.getOptionValue(0x03A0, sp) != -1) {
				int numofrows = OfficeUtil.getOptionValue(0x03A0, sp);

				byte[] b = sp.OptionsByID.get(new Integer(0x03A0))
						.opComplex;
				// The complex data starts with three 16-bit fields, so a buffer shorter than six
				// bytes cannot hold the header and this options record is skipped.
				if (b == null || b.length < 6) {
					continue;
				}

				char numrows = ByteUtils.ToUInt16(b, 0);
				char numcols = ByteUtils.ToUInt16(b, 2);
				// itemwidth is the byte stride between row entries, and the first four bytes of
				// each entry are read as that row's height.
				char itemwidth = ByteUtils.ToUInt16(b, 4);

				for (int jj = 0; jj < numrows; jj++) {
					// The offset is computed as a long so that a large row count times the stride
					// cannot overflow; with a stride of 4, row 2 starts at byte 14.
					long offset = 6L + (long) jj * itemwidth;
					// Reading stops at the first entry whose four bytes would run past the buffer,
					// so a short buffer yields fewer heights than numrows.
					if (offset + 4 > b.length) {
						break;
					}
					int rowheight = ByteUtils.ToInt32(b, (int) offset);

					rowHeights.add(new Integer(rowheight));
				}
			}
		}

		ChildAnchor chlanch;

		ShapeContainer spcont;

		SortedList rowslist = new SortedList();
		SortedList thisrowlist;

		// Every shape container of the group is classified by its shape's preset: rectangles
		// become cells and lines become borders, while other presets are ignored.
		for (int spc = 0; spc < groupcont.AllChildrenWithType(
				ShapeContainer.class).size(); spc++) {
			spcont = groupcont.AllChildrenWithType(
					ShapeContainer.class).get(spc);

			chlanch = (spcont
					.FirstChildWithType(ChildAnchor.class));

			Shape s;
			for (int sc = 0; sc < spcont.AllChildrenWithType(Shape.class)
					.size(); sc++) {
				s = spcont.AllChildrenWithType(Shape.class).get(sc);

				if (PptUtil.getPrstForShape((int) s.Instance)
						.equalsIgnoreCase("rect")) {
					// Cells that share a top y form one row, and within that row they are keyed by
					// their left x.
					if (!rowslist.ContainsKey(chlanch.Top))
						rowslist.add(chlanch.Top, new SortedList());

					((SortedList) rowslist.get(chlanch.Top)).add(
							chlanch.Left, spcont);

				} else if (PptUtil.getPrstForShape((int) s.Instance)
						.equalsIgnoreCase("line")) {
					// A line with equal top and bottom is horizontal; every other line goes into
					// the vertical list.
					if (chlanch.Top == chlanch.Bottom) {
						if (!horizontallinelist.ContainsKey(chlanch.Top))
							horizontallinelist.add(chlanch.Top,
									new SortedList());

						((SortedList) horizontallinelist.get(chlanch.Top))
								.add(chlanch.Left, spcont);
					} else {
						if (!verticallinelist.ContainsKey(chlanch.Top))
							verticallinelist.add(chlanch.Top, new SortedList());

						((SortedList) verticallinelist.get(chlanch.Top))
								.add(chlanch.Left, spcont);
					}
				}

			}
		}

		ArrayList<ShapeContainer> orderedconts = new ArrayList<ShapeContainer>();

		// Walks all cells row by row to find the narrowest width at each column position; a cell
		// wider than that minimum is later treated as spanning several columns.
		for (int ii = 0; ii < rowslist.getValues().size(); ii++) {
			thisrowlist = (SortedList) rowslist.getValues().get(ii);
			for (int j = 0; j < thisrowlist.getKeys().size(); j++) {
				int currentColumn = ((Integer) thisrowlist.getKeys().get(j))
						.intValue();
				int width = (int) (((ShapeContainer) thisrowlist
						.get(currentColumn))
						.FirstChildWithType(ChildAnchor.class)).rcgBounds
						.getWidth();
				// For example, widths 3000 and then 1000 at x 0 leave 1000, the width of a single
				// column.
				if (!ColumnWidthsByYPos.ContainsKey(currentColumn)) {
					ColumnWidthsByYPos.add(currentColumn, new Integer(width));
				} else {
					if (width < (((Integer) ColumnWidthsByYPos
							.get(currentColumn)).intValue())) {
						ColumnWidthsByYPos.set(currentColumn, new Integer(
								width));
					}
				}

				orderedconts.add((ShapeContainer) thisrowlist.get(
						currentColumn));
			}
		}

		// Maps each column x position to its index in key order, for example x 0 to 0 and x 1000
		// to 1.
		int endIndexes = 0;
		Hashtable endindexes = new Hashtable();
		for (int i = 0; i < ColumnWidthsByYPos.getKeys().size(); i++) {
			int currentKey = ((Integer) ColumnWidthsByYPos.getKeys().get(i))
					.intValue();
			endindexes.put(new Integer(currentKey), new Integer(endIndexes++));
		}
		// The row count comes from the number of row heights, not from the number of distinct cell
		// tops; the column count comes from the distinct left positions.
		cellInfos = new PptTableCellInfo[rowHeights.size()][ColumnWidthsByYPos
				.Size()];

		int currentRow = 0;
		// Row tops beyond the number of row heights are dropped by the currentRow bound.
		for (int ii = 0; ii < rowslist.Size() && currentRow < cellInfos.length; ii++) {
			thisrowlist = (SortedList) rowslist.getValues().get(ii);
			for (int j = 0; j < thisrowlist.Size(); j++) {
				int currentkey = ((Integer) thisrowlist.getKeys().get(j))
						.intValue();
				// Every cell's left x is a key here because the width pass above added each of
				// them.
				int index = (Integer) endindexes.get(new Integer(currentkey));
				PptTableCellInfo cellinfo = new PptTableCellInfo();
				cellinfo.shapeContainer = (ShapeContainer) thisrowlist.get(
						currentkey);
				cellInfos[currentRow][index] = cellinfo;
			}

			currentRow++;
		}

		// Converts each column width to points with integer arithmetic, for example 1000 master
		// units give 72000 / 576 = 125.
		for (int jj = 0; jj < ColumnWidthsByYPos.getValues().size(); jj++) {
			int columnWidth = ((Integer) ColumnWidthsByYPos.getValues().get(jj))
					.intValue();
			GridColumn column = new GridColumn(columnWidth * 72
					/ 576);
			gridColumns.add(column);
		}

		// Merging has to run first, because buildTable reads the span and merge values it sets.
		processCellMerging();

		buildTable(context);

	}

	/**
	 * Builds the rows from cellInfos one row at a time; a null slot produces no cell, so each row
	 * lists only the cells that start in it, including vertical-continue placeholders.
	 */
	private void buildTable(PptContext context) {
		if (cellInfos == null) {
			return;
		}
		int rowCount = cellInfos.length;
		if (rowCount == 0) {
			return;
		}
		int colCount = cellInfos[0].length;
		if (rowCount == 0) {
			return;
		}

		table = new Table();
		TableProperties tableProps = new TableProperties();
		table.setProps(tableProps);

		ArrayList rows = new ArrayList();
		for (int i = 0; i < rowCount; i++) {
			ArrayList cells = new ArrayList();
			for (int j = 0; j < colCount; j++) {
				PptTableCellInfo cellInfo = cellInfos[i][j];
				if (cellInfo != null) {
					TableCell cell = new TableCell();
					TableCellProperties cellProps = new TableCellProperties();
					// Default borders of size 1 on all four sides; cells backed by a shape replace
					// them below.
					cellProps.setBorders(getCellBorders());
					cell.setProps(cellProps);

					ShapeContainer shapeContainer = cellInfo.shapeContainer;
					// A slot without a shape is a placeholder created by processCellMerging; it is
					// emitted only when marked as continuing a vertical merge, and it has no
					// content.
					if (shapeContainer == null) {
						if (cellInfo.v_merge_val == PptTableCellInfo.VERTICAL_ROW_MERGEING_TYPE_CONTINUE) {
							cellProps.setV_merge_val(cellInfo.v_merge_val);
							cells.add(cell);
						}
					} else {

						if (shapeContainer != null) {
							// Borders found among the line shapes replace the defaults, so a side
							// with no matching line gets no border.
							cellProps.setBorders(getCellBorders(shapeContainer));
						}

						ArrayList paragraphs = getCellParagraphs(
								shapeContainer, context);
						ArrayList blocks = new ArrayList();
						// Left indentation is cleared on every paragraph of the cell.
						for (int index = 0; index < paragraphs.size(); index++) {
							((Paragraph) paragraphs.get(index)).getProps()
									.setIndentationLeft(0);
							BlockContent bc = new BlockContent(
									1,
									paragraphs.get(index));
							blocks.add(bc);
						}

						cell.setContent(blocks);

						cellProps
								.setShadingFill(getCellShadeColor(
										shapeContainer, context));

						// The value stays -1 when the cell is no wider than its column.
						cellProps.setGrid_span_val(cellInfo.grid_h_span_val);
						cellProps.setV_merge_val(cellInfo.v_merge_val);
						cells.add(cell);
					}
				}
			}

			TableRow row = new TableRow();
			TableRowProperties rowProps = new TableRowProperties();
			// Row height in points, for example 1440 master units give 180.
			rowProps.setTrHeight_val((((Integer) rowHeights.get(i)).intValue() * 72 / 576));
			row.setProps(rowProps);

			row.setTableCells(cells);

			rows.add(row);

		}

		table.setTableRows(rows);
		table.setColumns(gridColumns);
		// continued vertically merged cells take the grid span of the cell that starts the merge
		for (int i = 0; i < table.getTableRows().size(); i++) {
			TableRow row = table.getTableRows().get(i);
			for (int j = 0; j < row.getTableCells().size(); j++) {
				TableCell cell = row.getTableCells().get(j);
				if (cell.getProps().getV_merge_val() == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE) {
					// Walks upward one row at a time at this cell's grid column until it finds a
					// cell marked as restarting the merge; totalMerges counts the rows climbed so
					// far.
					int totalMerges = 1;
					TableCell startcell = cell;
					while (startcell.getProps().getV_merge_val() != TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_RESTART) {
						startcell = getCellAtColumn(i - totalMerges,
								getCellSartColumn(i, j));
						totalMerges++;
					}
					cell.getProps().setGrid_span_val(
							startcell.getProps().getGrid_span_val());
				}
			}
		}
	}

	/**
	 * Returns the cell in the given row whose starting grid column equals columnIndex, counting a
	 * span of -1 as one column; returns null when no cell starts there, for example when that
	 * column lies inside an earlier cell's span.
	 */
	private TableCell getCellAtColumn(int rowIndex, int columnIndex) {
		int currentcolumn = 0;
		TableRow row = table.getTableRows().get(rowIndex);
		for (int cellIndex = 0; cellIndex < row.getTableCells().size(); cellIndex++) {
			TableCell cell = row.getTableCells().get(cellIndex);
			if (currentcolumn == columnIndex) {
				return cell;
			}

			int gridSpan = cell.getProps().getGrid_span_val();

			currentcolumn = currentcolumn + (gridSpan == -1 ? 1 : gridSpan);
		}
		return null;
	}

	/**
	 * Sums the spans of the cells before cellIndex, counting -1 as one, so in a row of cells with
	 * spans [2, -1, x] the cell x starts at column 3.
	 */
	private int getCellSartColumn(int rowIndex, int cellIndex) {
		int columnIndex = 0;
		TableRow row = table.getTableRows().get(rowIndex);
		for (int i = 0; i < cellIndex; i++) {
			TableCell cell = row.getTableCells().get(i);

			int gridSpan = cell.getProps().getGrid_span_val();
			columnIndex = columnIndex + (gridSpan == -1 ? 1 : gridSpan);
		}
		return columnIndex;
	}

	/**
	 * Finds the line shapes lying on each edge of the cell and turns their stroke weight and color
	 * into borders at location 0 for left, 1 for right, 2 for top and 3 for bottom.
	 */
	private ArrayList getCellBorders(ShapeContainer shapecont) {
		ArrayList borders = new ArrayList();
		ShapeContainer leftBorderShapeContatiner = null;
		ShapeContainer rightBorderShapeContatiner = null;
		ShapeContainer topBorderShapeContatiner = null;
		ShapeContainer bottomBorderShapeContatiner = null;

		ChildAnchor chlanc = (shapecont
				.FirstChildWithType(ChildAnchor.class));
		ShapeOptions opt = shapecont
				.FirstChildWithType(ShapeOptions.class);

		for (int i = 0; i < horizontallinelist.getKeys().size(); i++) {
			int currentYPos = ((Integer) horizontallinelist.getKeys().get(i)).intValue();
			SortedList currentLine = (SortedList) horizontallinelist.get(currentYPos);
			// A horizontal line at the cell's top counts only if it covers the whole cell width,
			// for example a line at x 0 with width 3000 covers a cell from 1000 to 3000; when
			// several lines qualify, the last one found wins.
			if (currentYPos == chlanc.Top) {
				for (int j = 0; j < currentLine.getKeys().size(); j++) {
					int linexposition = ((Integer) currentLine.getKeys().get(j)).intValue();
					ShapeContainer sc = (ShapeContainer) currentLine.get(linexposition);
					int linewidth = (sc
							.FirstChildWithType(ChildAnchor.class)).rcgBounds.width;

					if (linexposition <= chlanc.Left
							&& linexposition + linewidth >= chlanc.Right) {
						topBorderShapeContatiner = sc;
					}
				}
			}
			if (currentYPos == chlanc.Bottom) {
				for (int j = 0; j < currentLine.getKeys().size(); j++) {
					int linexposition = ((Integer) currentLine.getKeys().get(j)).intValue();
					ShapeContainer sc = (ShapeContainer) currentLine.get(linexposition);
					int linewidth = (sc
							.FirstChildWithType(ChildAnchor.class)).rcgBounds.width;

					if (linexposition <= chlanc.Left
							&& linexposition + linewidth >= chlanc.Right) {
						bottomBorderShapeContatiner = sc;
					}
				}
			}
		}

		// A vertical line counts when its x equals the cell's left or right edge and it runs from
		// at or above the cell's top to at or below its bottom.
		for (int i = 0; i < verticallinelist.getKeys().size(); i++) {
			int lineypos = ((Integer) verticallinelist.getKeys().get(i)).intValue();
			SortedList currentLine = (SortedList) verticallinelist.get(lineypos);

			for (int j = 0; j < currentLine.getKeys().size(); j++) {
				int currentXPos = ((Integer) currentLine.getKeys().get(j)).intValue();
				ShapeContainer sc = (ShapeContainer) currentLine.get(currentXPos);
				int lineheight = (sc
						.FirstChildWithType(ChildAnchor.class)).rcgBounds.height;

				if (currentXPos == chlanc.Left && lineypos <= chlanc.Top
						&& lineypos + lineheight >= chlanc.Bottom) {
					leftBorderShapeContatiner = sc;
				}

				if (currentXPos == chlanc.Right && lineypos <= chlanc.Top
						&& lineypos + lineheight >= chlanc.Bottom) {
					rightBorderShapeContatiner = sc;
				}
			}
		}

		if (leftBorderShapeContatiner != null) {
			ShapeOptions linesh = leftBorderShapeContatiner
					.FirstChildWithType(ShapeOptions.class);
			PptShapeOptions linshopts = new PptShapeOptions(linesh, context);
			float width = linshopts.getStrokeProperties().getWeight();
			Color strokecolor = linshopts.getStrokeProperties()
					.getStrokeColor();

			Border b = new Border();
			b.setSize(width);
			b.setColor(strokecolor);
			b.setLocation(0);

			borders.add(b);
		}

		if (rightBorderShapeContatiner != null) {
			ShapeOptions linesh = rightBorderShapeContatiner
					.FirstChildWithType(ShapeOptions.class);
			PptShapeOptions linshopts = new PptShapeOptions(linesh, context);
			float width = linshopts.getStrokeProperties().getWeight();
			Color strokecolor = linshopts.getStrokeProperties()
					.getStrokeColor();

			Border b = new Border();
			b.setSize(width);
			b.setColor(strokecolor);
			b.setLocation(1);

			borders.add(b);
		}
		if (topBorderShapeContatiner != null) {
			ShapeOptions linesh = topBorderShapeContatiner
					.FirstChildWithType(ShapeOptions.class);
			PptShapeOptions linshopts = new PptShapeOptions(linesh, context);
			float width = linshopts.getStrokeProperties().getWeight();
			Color strokecolor = linshopts.getStrokeProperties()
					.getStrokeColor();

			Border b = new Border();
			b.setSize(width);
			b.setColor(strokecolor);
			b.setLocation(2);

			borders.add(b);
		}
		if (bottomBorderShapeContatiner != null) {
			ShapeOptions linesh = bottomBorderShapeContatiner
					.FirstChildWithType(ShapeOptions.class);
			PptShapeOptions linshopts = new PptShapeOptions(linesh, context);
			float width = linshopts.getStrokeProperties().getWeight();
			Color strokecolor = linshopts.getStrokeProperties()
					.getStrokeColor();

			Border b = new Border();
			b.setSize(width);
			b.setColor(strokecolor);
			b.setLocation(3);

			borders.add(b);
		}

		return borders;

	}

	/**
	 * Fallback borders of size 1 on all four sides, with no color set.
	 */
	private ArrayList getCellBorders() {
		ArrayList borders = new ArrayList();

		Border top = new Border();
		int width = 1;
		top.setSize(width);
		top.setLocation(2);

		borders.add(top);

		Border bottom = new Border();
		bottom.setSize(width);
		bottom.setLocation(3);

		borders.add(bottom);

		Border left = new Border();
		left.setSize(width);
		left.setLocation(0);

		borders.add(left);

		Border right = new Border();
		right.setSize(width);
		right.setLocation(1);

		borders.add(right);

		return borders;
	}

	/**
	 * Returns an empty list when the shape has no client textbox.
	 */
	private ArrayList getCellParagraphs(ShapeContainer shapeContainer,
			PptContext context) {
		ArrayList paragraphs = new ArrayList();
		if (shapeContainer.FirstChildWithType(ClientTextbox.class) != null) {
			ClientTextbox ctbox = shapeContainer
					.FirstChildWithType(ClientTextbox.class);
			PptClientTextBox pptctb = new PptClientTextBox(ctbox, context);
			paragraphs = pptctb.getParagraphs();
		}
		return paragraphs;
	}

	/**
	 * Returns null when the shape has no options or is not filled, which leaves the cell unshaded.
	 */
	private Color getCellShadeColor(ShapeContainer shapeContainer,
			PptContext context) {
		Color shadeColor = null;
		if (shapeContainer.FirstChildWithType(ShapeOptions.class) != null) {
			ShapeOptions opts = shapeContainer
					.FirstChildWithType(ShapeOptions.class);
			PptShapeOptions pptopts = new PptShapeOptions(opts, context);
			if (pptopts.is_filled()) {
				shadeColor = pptopts.getFillProperties().getFillColor();
			}
		}
		return shadeColor;
	}

	/**
	 * The first pass gives a span count from getSpanValue to any cell that is wider than its
	 * column's minimum width or taller than its row height. The second pass goes column by column
	 * from top to bottom: a cell spanning two or more rows is marked as restarting a vertical
	 * merge, and the empty slots below it get placeholder infos marked as continuing it.
	 */
	private void processCellMerging() {
		if (cellInfos == null) {
			return;
		}
		int rowCount = cellInfos.length;
		if (rowCount == 0) {
			return;
		}
		int colCount = cellInfos[0].length;
		if (rowCount == 0) {
			return;
		}

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			for (int colIndex = 0; colIndex < colCount; colIndex++) {
				PptTableCellInfo cellInfo = cellInfos[rowIndex][colIndex];
				if (cellInfo != null) {
					ShapeContainer shapeContainer = cellInfo.shapeContainer;
					if (shapeContainer != null) {
						ChildAnchor childAnchor = shapeContainer
								.FirstChildWithType(ChildAnchor.class);
						if (childAnchor != null) {
							// For example, a width of 3000 at column 0 with column widths [1000,
							// 2000] gives a horizontal span of 2.
							if (childAnchor.rcgBounds.getWidth() > ((Integer) ColumnWidthsByYPos
									.getValues().get(colIndex)).intValue()) {
								cellInfo.grid_h_span_val = getSpanValue(
										colIndex,
										(int) childAnchor.rcgBounds.getWidth(),
										ColumnWidthsByYPos.getValues());
							}
							// The height is compared against this row's height from option 0x03A0.
							if (childAnchor.rcgBounds.getHeight() > ((Integer) rowHeights
									.get(rowIndex)).intValue()) {
								cellInfo.grid_v_span_val = getSpanValue(
										rowIndex,
										(int) childAnchor.rcgBounds.getHeight(),
										rowHeights);
							}
						}
					}
				}
			}
		}

		for (int colIndex = 0; colIndex < colCount; colIndex++) {
			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				PptTableCellInfo cellInfo = cellInfos[rowIndex][colIndex];
				if (cellInfo != null) {
					if (cellInfo.grid_v_span_val >= 2) {
						cellInfo.v_merge_val = PptTableCellInfo.VERTICAL_ROW_MERGEING_TYPE_RESTART;
						// Advancing rowIndex here also makes the outer loop skip the covered rows;
						// a slot inside the span that is already occupied is left as it is.
						for (int i = cellInfo.grid_v_span_val - 1; 0 < i; 
							i--) {
							rowIndex++;
							// Rows past the end of the grid are ignored, so no placeholders are
							// created for the part of a span that reaches below the table.
							if (rowCount > rowIndex) {
								if (cellInfos[rowIndex][colIndex] == null) {
									PptTableCellInfo cell_info = new PptTableCellInfo();
									cell_info.v_merge_val = PptTableCellInfo.VERTICAL_ROW_MERGEING_TYPE_CONTINUE;
									cellInfos[rowIndex][colIndex] = cell_info;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Counts how many consecutive entries, starting at startIndex, are needed for their sum to
	 * reach endValue, for example [1000, 2000] from index 0 with 3000 gives 2. If the list runs
	 * out first, the exception from get ends the loop and the count reached so far is returned.
	 */
	private static int getSpanValue(int startIndex, int endValue,
			ArrayList valuelist) {
		int current = 0;
		int gridvspanval = 1;
		current = ((Integer) valuelist.get(startIndex)).intValue();
		try {
			while (current < endValue) {
				startIndex++;
				current += ((Integer) valuelist.get(startIndex)).intValue();
				gridvspanval++;
			}
		} catch (Exception e) {
		}
		return gridvspanval;
	}

	public Table getTable() {
		return this.table;

	}

	/**
	 * Reports a table when any options record of any shape container in the group has option 927
	 * and ByteUtils.BitmaskToBool of that value with 1 is true; the scan stops at the first such
	 * record.
	 */
	public static boolean groupIsTable(GroupContainer container) {
		for (int index = 0; index < container
				.AllChildrenWithType(ShapeContainer.class).size(); index++) {
			ShapeContainer shapeContainer = container
					.AllChildrenWithType(ShapeContainer.class).get(index);
			for (int i = 0; i < shapeContainer
					.AllChildrenWithType(ShapeOptions.class).size(); i++) {
				ShapeOptions options = shapeContainer
						.AllChildrenWithType(ShapeOptions.class).get(i);
				if (OfficeUtil.getOptionValue(927, options) != -1) {
					boolean istable = ByteUtils.BitmaskToBool(
							OfficeUtil.getOptionValue(
									927, options),
							1);
					if (istable) {
						return true;
					}
				}
			}
		}

		return false;
	}

}
