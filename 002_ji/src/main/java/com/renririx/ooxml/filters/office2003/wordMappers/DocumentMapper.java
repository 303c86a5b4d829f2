/*
 * Converts the binary Word text of a WordDocument, addressed by character positions, into WmlStory
 * block content made of paragraphs and tables. getStory walks a range of positions and maps each
 * one to a file offset through the piece table. It reads that paragraph's PAPX and sends table
 * text to writeTable and all other text to writeParagraph. Tables recurse: writeTable builds a
 * column grid, writeTableRow writes each row, and writeTableCell writes each cell's paragraphs or,
 * for deeper nesting, calls writeTable again. All of these share the document's cp field as a
 * moving cursor, and each returns the position just past what it consumed, which the caller stores
 * back into that cursor.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.ParagraphPropertiesNumberingProcessor;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.TablePropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.ooxml.wml.StyleManagerDoc;
import com.renririx.ooxml.wml.WmlGridColumn;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlParagraphProperties;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.ooxml.wml.WmlStory;
import com.renririx.ooxml.wml.WmlTable;
import com.renririx.ooxml.wml.WmlTableCell;
import com.renririx.ooxml.wml.WmlTableCellProperties;
import com.renririx.ooxml.wml.WmlTableProperties;
import com.renririx.ooxml.wml.WmlTableRow;
import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One mapper holds per-document position state, and lastSectionIndex only ever moves forward, so
 * paragraphs must be written in text order for section tracking to follow the document.
 */
public class DocumentMapper
{

	/**
	 * Source document; its cp field is the cursor that the write and find methods read and move,
	 * and its gridIndex counts the grid columns used so far in the current row.
	 */
	WordDocument wordDocument;
	int paragraphCount = 0;
	/**
	 * Index into wordDocument.Sections of the section the current paragraph falls in;
	 * writeParagraph only increases it, by at most one per paragraph.
	 */
	int lastSectionIndex = 0;
	/**
	 * Story handed to RunMapper.fillParagraphRuns for every paragraph, whichever story the
	 * paragraph itself is added to; it is null when the one-argument constructor is used.
	 */
	WmlStory wmlStory;
	ArrayList _Content = new ArrayList();

	/**
	 * Leaves wmlStory null, so getMainStory() with no arguments throws and the run mapper receives
	 * a null story.
	 */
	public DocumentMapper(WordDocument wordDocument)
	{
		this.wordDocument = wordDocument;
	}

	public DocumentMapper(WordDocument wordDocument, WmlStory wmlStory)
	{
		this.wmlStory = wmlStory;
		this.wordDocument = wordDocument;
	}

	/**
	 * Parses the main text into the story given at construction, from the current cursor up to
	 * FIB.ccpText, which getStory treats as an exclusive end position.
	 */
	public void getMainStory()
	{
		if (wmlStory == null)
		{
			throw new RuntimeException("Cannot get main Story Without calling the constructor with story");
		}
		// The parse state is set before getStory so it holds for the whole walk; header and footer
		// parsing set their own values.
		wordDocument.currentParseState = 1;
		getStory(wmlStory, wordDocument.cp, wordDocument.FIB.ccpText);
	}

	/**
	 * Parses into a fresh story; Length goes straight to getStory as an exclusive end position and
	 * is not added to StartCP, unlike in getHeaderStory.
	 */
	public WmlStory getMainStory(int StartCP, int Length)
	{

		WmlStory story = new WmlStory(wordDocument.getContext());
		wordDocument.currentParseState = 1;
		getStory(story, StartCP, Length);
		return story;
	}

	/**
	 * Subtracts one from length and passes start + length as the end, so start 100 and length 20
	 * parse positions 100 to 118 and leave out the last position of the range.
	 */
	public WmlStory getHeaderStory(int start, int length)
	{
		length--;
		wordDocument.currentParseState = 2;
		WmlStory story = new WmlStory(wordDocument.getContext());
		getStory(story, start, start + length);
		return story;

	}

	/**
	 * Same range rule as getHeaderStory: start 40 and length 10 parse positions 40 to 48.
	 */
	public WmlStory getFooterStory(int start, int length)
	{
		length--;
		wordDocument.currentParseState = 3;
		WmlStory story = new WmlStory(wordDocument.getContext());
		getStory(story, start, start + length);
		return story;

	}

	/**
	 * Writes the table starting at cp at nesting level tableDepth into story and returns the
	 * position after its last row. The grid is built from every row, while the table-wide
	 * properties come from the PAPX at the end of the first row.
	 */
	public int writeTable(WmlStory story, int cp, int tableDepth)
	{
		wordDocument.cp = cp;
		int fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
		ParagraphPropertyExceptions initialPAPX = wordDocument.findValidPapx(fc);
		TableInfo tableInfo = new TableInfo(initialPAPX);
		// Create a grid for the table and get the grid widths
		ArrayList gridWidths = buildTableGrid(this.wordDocument, this.wordDocument.cp, tableDepth);
		// buildTableGrid leaves the cursor moved forward through the table, so it is reset before
		// the first row is read.
		wordDocument.cp = cp;
		//Get row exception props from the top row for the table
		int fc1 = findRowEndFc(wordDocument, wordDocument.cp, tableDepth);
		// The cursor is put back at the table start before the rows are written.
		wordDocument.cp = cp;
		ParagraphPropertyExceptions papx = wordDocument.findValidPapx(fc1);
		TablePropertyExceptions tablePapx1 = new TablePropertyExceptions(papx, this.wordDocument.DataStream);
		WmlTableProperties tableProps = TablePropertiesMapper.map(tablePapx1);
		WmlTable table = new WmlTable();
		table.setProps(tableProps);
		ArrayList columns = new ArrayList();
		// One grid column per width, in the left-to-right order of the sorted cell edges.
		for (int idx = 0; idx < gridWidths.size(); idx++)
		{
			columns.add(new WmlGridColumn(((Short) gridWidths.get(idx)).shortValue()));
		}
		table.setColumns(columns);
		table.setProps(tableProps);

		long rowIdx = 0;
		// Nested tables keep taking rows while the paragraph after each row still has iTap equal
		// to this depth, so a row of a shallower table ends the loop; top-level tables take rows
		// while fInTable holds.
		if (tableDepth > 1)
		{
			while (tableInfo.iTap == tableDepth && wordDocument.cp < wordDocument.getTextSize())
			{
				while (tableInfo.iTap == tableDepth && wordDocument.cp < wordDocument.getTextSize())
				{
					// After each row the cursor sits just after the row-end mark, and the PAPX
					// there decides whether another row follows.
					wordDocument.cp = writeTableRow((int) rowIdx, table, wordDocument.cp, gridWidths, tableDepth);
					fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
					ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
					tableInfo = new TableInfo(paragraphPropertyExceptions);
					rowIdx++;
				}
			}
		} else
		{
			while (tableInfo.fInTable && wordDocument.cp < wordDocument.getTextSize())
			{
				wordDocument.cp = writeTableRow((int) rowIdx, table, wordDocument.cp, gridWidths, tableDepth);
				fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
				ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
				tableInfo = new TableInfo(paragraphPropertyExceptions);
				rowIdx++;
			}
		}

		// Borders are resolved only after every row exists, because a cell's top and bottom edges
		// depend on whether its row is the first or the last.
		processTableBorders(table);
		table.setDefaultCellMargins();

		// Depth 1 is a top-level table; any deeper value marks the table as nested.
		if (1 < tableDepth)
		{
			table.getProps().setNested(true);
		}

		story.addContent(new BlockContent(BlockContent.TYPE_TABLE, table));
		return wordDocument.cp;

	}

	/**
	 * Fills each cell's four edge borders from its row's border set. Slots 0 to 3 are used as
	 * left, right, top and bottom, and slots 5 and 6 as the inside horizontal and vertical lines;
	 * an edge on the table's outside takes the row's outer border and an inner edge takes the
	 * inside line. In a 3 by 3 table, the middle cell of the top row gets the row's top border,
	 * the inside horizontal line at its bottom, and inside vertical lines on both sides.
	 */
	void processTableBorders(WmlTable table)
	{

		for (int rowIdx = 0; rowIdx < table.getTableRows().size(); rowIdx++)
		{
			TableRow row = table.getTableRows().get(rowIdx);
			TableRowPropertiesDoc rowProps = (TableRowPropertiesDoc) row.getProps();
			TableCellBorders rowBorders = rowProps.bordersRow;

			// These stay null when the row has no border set, and they are still passed to
			// copyBorder below.
			Border topBorderRow = null;
			Border bottomBorderRow = null;
			Border leftBorderRow = null;
			Border rightBorderRow = null;

			Border InsideHBorderRowTop = null;
			Border InsideHBorderRowBottom = null;
			Border InsideVBorderRowleft = null;
			Border InsideVBorderRowRight = null;

			//if the row has  borders def
			if (rowBorders != null)
			{

				topBorderRow = rowBorders.getBorder(2);
				bottomBorderRow = rowBorders.getBorder(3);
				leftBorderRow = rowBorders.getBorder(0);
				rightBorderRow = rowBorders.getBorder(1);
				float size = rowBorders.getBorder(5).getSize();

				Color color = rowBorders.getBorder(5).getColor();
				int style = rowBorders.getBorder(5).getStyle();
				int space = rowBorders.getBorder(5).getSpace();

				// The single inside horizontal line is split into a top-edge copy and a
				// bottom-edge copy with the same size, color, style and space, so it can be
				// applied to either side of a cell.
				InsideHBorderRowTop = new Border(2, size, color, style, space);
				InsideHBorderRowBottom = new Border(3, size, color, style, space);

				size = rowBorders.getBorder(6).getSize();
				color = rowBorders.getBorder(6).getColor();
				style = rowBorders.getBorder(6).getStyle();
				space = rowBorders.getBorder(6).getSpace();

				// Likewise the inside vertical line becomes a left-edge copy and a right-edge
				// copy.
				InsideVBorderRowleft = new Border(0, size, color, style, space);
				InsideVBorderRowRight = new Border(1, size, color, style, space);
			}

			for (int cellIdx = 0; cellIdx < row.getTableCells().size(); cellIdx++)
			{
				TableCell cell = row.getTableCells().get(cellIdx);
				TableCellBorders cellBorders = cell.getProps().getCellBorders();
				Border topBorderCell = null;
				Border bottomBorderCell = null;
				Border leftBorderCell = null;
				Border rightBorderCell = null;

				// Per-cell border definitions are optional and may list fewer cells than the row
				// has; cells past the end of bordersDef get no definition of their own.
				if (rowProps.bordersDef != null && cellIdx < rowProps.bordersDef.size())
				{
					TableCellBorders cellBordersDef = (TableCellBorders) rowProps.bordersDef.get(cellIdx);
					topBorderCell = cellBordersDef.getBorder(2);
					bottomBorderCell = cellBordersDef.getBorder(3);
					leftBorderCell = cellBordersDef.getBorder(0);
					rightBorderCell = cellBordersDef.getBorder(1);
				}

				// For each edge the row-level border is copied first and the cell's own definition
				// for that edge second.
				if (rowIdx != 0)
				{
					cellBorders.copyBorder(InsideHBorderRowTop, false);
				} else
				{
					cellBorders.copyBorder(topBorderRow, false);
				}

				cellBorders.copyBorder(topBorderCell, false);

				// Only the last row uses the row's bottom border; every other row uses the inside
				// horizontal line.
				if (rowIdx != table.getTableRows().size() - 1)
				{
					cellBorders.copyBorder(InsideHBorderRowBottom, false);
				} else
				{
					cellBorders.copyBorder(bottomBorderRow, false);
				}

				cellBorders.copyBorder(bottomBorderCell, false);

				// Only the first cell uses the row's left border, and only the last cell uses its
				// right border.
				if (cellIdx != 0)
				{
					cellBorders.copyBorder(InsideVBorderRowleft, false);
				} else
				{
					cellBorders.copyBorder(leftBorderRow, false);
				}

				cellBorders.copyBorder(leftBorderCell, false);

				if (cellIdx != row.getTableCells().size() - 1)
				{
					cellBorders.copyBorder(InsideVBorderRowRight, false);
				} else
				{
					cellBorders.copyBorder(rightBorderRow, false);
				}

				cellBorders.copyBorder(rightBorderCell, false);

			}

		}
	}

	/**
	 * Writes one row starting at cp and returns the position just after the row-end mark. Row
	 * properties come from the PAPX at that mark, found ahead of time with findRowEndFc. Cells are
	 * written until the row-end mark is reached or a paragraph outside any table appears.
	 */
	protected int writeTableRow(int rowIdx, WmlTable table, int cp, ArrayList rowWidths, long tableDepth)
	{

		wordDocument.cp = cp;
		int fc2 = wordDocument.PieceTable.getFFromC(wordDocument.cp);
		ParagraphPropertyExceptions initialPAPX = wordDocument.findValidPapx(fc2);
		TableInfo tableInfo = new TableInfo(initialPAPX);
		// When the first row of a top-level table starts right on a cell mark whose PAPX is in the
		// table, is not an inner cell and already has fTtp, fTtp is cleared so the cell loop below
		// does not stop before writing any cell.
		if (wordDocument.getTextAt(wordDocument.cp) == 0x0007)
		{
			if (tableInfo.fTtp && rowIdx == 0 && tableDepth == 1 && tableInfo.fInTable && !tableInfo.fInnerTableCell)
			{
				tableInfo.fTtp = false;
			}
		}
		//Get row exception props from the end of the row
		int fc1 = findRowEndFc(wordDocument, wordDocument.cp, tableDepth);
		wordDocument.cp = cp;
		ParagraphPropertyExceptions papx = wordDocument.findValidPapx(fc1);
		TablePropertyExceptions texRow = new TablePropertyExceptions(papx, this.wordDocument.DataStream);

		TableRowPropertiesDoc rowProps = null;
		if (texRow != null)
		{
			rowProps = TableRowPropertiesMapping.apply(texRow);
		}
		// gridIndex is the running grid column; writeTableCell adds each cell's span to it, so it
		// starts at zero for every row.
		wordDocument.gridIndex = 0;
		int cellIndex = 0;
		WmlTableRow row = new WmlTableRow();
		// Nested rows end at a paragraph mark (0x000d) whose PAPX has fInnerTtp; top-level rows
		// end at a cell mark (0x0007) whose PAPX has fTtp.
		if (tableDepth > 1)
		{
			while (wordDocument.cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(wordDocument.cp) == 0x000d && tableInfo.fInnerTtp))
			{
				if (tableInfo.fInTable)
				{
					row.setIndex(rowIdx);
					wordDocument.cp = writeTableCell(row, wordDocument.cp, texRow, rowWidths, cellIndex, tableDepth);
					cellIndex++;
					int fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
					ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
					// The PAPX at the new cursor decides whether the next cell is still in a table
					// and whether the row end was reached.
					tableInfo = new TableInfo(paragraphPropertyExceptions);
				} else
				{
					// Leaving the table partway through a row stops the row, and the cells written
					// so far are kept.
					break;
				}

			}
		} else
		{
			row.setIndex(rowIdx);
			while (wordDocument.cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(wordDocument.cp) == 0x0007 && tableInfo.fTtp))
			{
				if (tableInfo.fInTable)
				{
					wordDocument.cp = writeTableCell(row, wordDocument.cp, texRow, rowWidths, cellIndex, tableDepth);
					cellIndex++;
					int fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
					ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
					tableInfo = new TableInfo(paragraphPropertyExceptions);
				} else
				{
					break;
				}

			}
		}
		row.setProps(rowProps);
		table.getTableRows().add(row);

		// Steps over the row-end mark, so the caller's next read starts at the following row or
		// paragraph.
		wordDocument.cp++;
		return wordDocument.cp;
	}

	/**
	 * Writes one cell starting at cp and returns the position after its end mark. Its properties
	 * are mapped from the row's TablePropertyExceptions at the current grid column. Its content is
	 * written paragraph by paragraph, or as a deeper table, into a separate story whose content
	 * then becomes the cell's.
	 */
	protected int writeTableCell(WmlTableRow row, int cp, TablePropertyExceptions pap, ArrayList rowWidths, int cellIndex, long tableDepth)
	{
		WmlStory cellStory = new WmlStory(wordDocument.getContext());

		wordDocument.cp = cp;
		//Find the end of the cell

		int fc1 = findCellEndCp(wordDocument, cp, tableDepth);

		// The mapping reads the current gridIndex, so it must be created before gridIndex is
		// advanced below.
		TableCellPropertiesMapping cellPropertiesMapping = new TableCellPropertiesMapping(rowWidths, this.wordDocument.gridIndex, cellIndex);

		WmlTableCellProperties cellProps = null;
		if (pap != null)
		{
			cellProps = cellPropertiesMapping.MapTableCellPropertyException(pap);
		}
		Color textColor = null;
		// A shaded cell gets an automatic text color from ColorManager, based on its fill, and
		// every paragraph in the cell is written with that color.
		if (cellProps.getShadingFill() != null)
		{
			textColor = cellProps.getShadingFill();
			textColor = ColorManager.getAutoTextColor(cellProps.getShadingFill());
		}
		// Advancing by the span keeps later cells on the right grid column: spans of 2 and then 1
		// move gridIndex from 0 to 2 to 3.
		this.wordDocument.gridIndex += cellPropertiesMapping.getGridSpan();

		WmlTableCell cell = new WmlTableCell();

		// fc1 holds the character position after the cell's end mark, as returned by
		// findCellEndCp, not a file offset.
		while (this.wordDocument.cp < fc1)
		{

			int fc = this.wordDocument.PieceTable.getFFromC(this.wordDocument.cp);
			ParagraphPropertyExceptions paragraphPropertyExceptions = this.wordDocument.findValidPapx(fc);
			TableInfo tableInfo = new TableInfo(paragraphPropertyExceptions);
			// A paragraph with a larger iTap than this table starts a nested table, which is
			// written recursively into the cell's story.
			if (tableInfo.iTap > tableDepth)
			{
				this.wordDocument.cp = writeTable(cellStory, this.wordDocument.cp, (int) tableInfo.iTap);
			} else
			{
				// clearFrame true removes frame properties from the paragraphs inside cells.
				this.wordDocument.cp = writeParagraph(cellStory, this.wordDocument.cp, true, textColor);
			}

		}

		cell.setContent(cellStory.getContent());
		cell.setProps(cellProps);
		row.getTableCells().add(cell);

		return this.wordDocument.cp;
	}

	/**
	 * Computes column widths for the whole table at depth tableDepth. It collects every distinct
	 * cell edge position from the rows' PAPXs, sorts them, and takes the difference of each pair
	 * of neighbors. Edges 0, 3000, 4500 and 6000 give widths 3000, 1500 and 1500, and fewer than
	 * two edges give an empty list. The document cursor is moved forward row by row, so callers
	 * must reset it.
	 */
	protected static ArrayList buildTableGrid(WordDocument wordDoc, int StartCP, long tableDepth)
	{
		ParagraphPropertyExceptions vPap;

		// This routine will handle all the "preparation" necessary to
		// process a table, rather than processing it row-by-row.
		int fc = 0;

		// Save our current paragraph properties object at the beginning of this function
		//    and reset the objects value to its state of entry just before returning.
		// This is neccessary because paragraphs following a table may
		// not cause the look up of new papx, and we won't have a proper papx
		// if these are called after calling buildTableGrid.

		ParagraphPropertyExceptions backupLastPapx = wordDoc._lastValidPapx;
		// Distinct cell edge positions as Short values, kept in the order first seen until they
		// are sorted.
		ArrayList alCellx = new ArrayList();
		ArrayList alGridWidth = new ArrayList();

		wordDoc.cp = StartCP;
		fc = wordDoc.PieceTable.getFFromC(wordDoc.cp);
		ParagraphPropertyExceptions initialPAPX = wordDoc.findValidPapx(fc);
		TableInfo tableInfo = new TableInfo(initialPAPX);
		int ic = 0;

		// This call moves wordDoc.cp past the first row and returns the file offset of that row's
		// end mark.
		fc = findRowEndFc(wordDoc, wordDoc.cp, wordDoc.cp, tableDepth);
		// The first pass scans the PAPX at the table start, and each later pass scans the PAPX at
		// the row end found by the previous findRowEndFc call. The loop stops at the first such
		// PAPX outside a table, or after 1000 passes.
		while (tableInfo.fInTable && ic < 1000)
		{
			ic++;
			vPap = initialPAPX;
			for (int idx = 0; idx < vPap.grpprl.size(); idx++)
			{
				SinglePropertyModifier spm = vPap.grpprl.get(idx);
				// collect the cell edge positions of the row
				if (spm.OpCode == 0xd608 && spm.Arguments.length > 0)
				{
					// The arguments are read as a count byte followed by 16-bit edge positions
					// starting at offset 1, so edge i sits at offset 1 + 2i.
					byte iCol = spm.Arguments[0];
					// Each pass reads edges i and i+1; the length test keeps the second read's two
					// bytes, ending at offset 2 + 2(i+1), inside the array. With a count of 2 and
					// 7 argument bytes, pass 0 reads offsets 1 and 3 and pass 1 reads offsets 3
					// and 5.
					for (int iCurCol = 0; iCurCol < iCol && 2 + (iCurCol + 1) * 2 < spm.Arguments.length; iCurCol++)
					{
						int cx = ByteUtils.ToInt16(spm.Arguments, 1 + iCurCol * 2);
						// contains works with a new Short because Short compares by value, so an
						// edge shared by neighboring cells or rows is stored once.
						if (!alCellx.contains(new Short((short) cx)))
							alCellx.add(new Short((short) cx));

						cx = ByteUtils.ToInt16(spm.Arguments, 1 + (iCurCol + 1) * 2);
						if (!alCellx.contains(new Short((short) cx)))
							alCellx.add(new Short((short) cx));

					}
				}

			}

			// The row-end PAPX becomes the one scanned in the next pass and decides whether the
			// loop continues.
			initialPAPX = findValidPapx(wordDoc, fc);
			tableInfo = new TableInfo(initialPAPX);
			fc = findRowEndFc(wordDoc, wordDoc.cp, wordDoc.cp, tableDepth);
		}

		// Sorts the Short values numerically so that neighboring entries are adjacent edges.
		Collections.sort(alCellx);

		for (int i = 0; i < alCellx.size() - 1; i++)
		{
			int current = ((Short) alCellx.get(i + 1)).intValue() - ((Short) alCellx.get(i)).intValue();
			alGridWidth.add(new Short((short) current));
		}
		//Restore the LastValidPapx that we saved before we leave this function
		wordDoc._lastValidPapx = backupLastPapx;
		return alGridWidth;
	}

	/**
	 * Moves wordDocument.cp from oldCp to just past the end of the row containing it and returns
	 * the file offset of the row-end mark. Top-level rows are scanned cell mark by cell mark
	 * (0x0007) until a mark whose PAPX has fTtp, and nested rows paragraph mark by paragraph mark
	 * (0x000d) until fInnerTtp. If the PAPX at oldCp already has the row-end flag or is not in a
	 * table, the cursor stays at oldCp and that position's offset is returned.
	 */
	protected static int findRowEndFc(WordDocument wordDocument, int oldCp, int StartCp, long tableDepth)
	{
		wordDocument.cp = oldCp;
		int fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
		ParagraphPropertyExceptions initialPAPX = wordDocument.findValidPapx(fc);
		TableInfo tableInfo = new TableInfo(initialPAPX);

		if (tableDepth > 1)
		{
			while (!tableInfo.fInnerTtp && tableInfo.fInTable && wordDocument.getTextSize() > wordDocument.cp)
			{
				// Skips to the next paragraph mark; the PAPX of that mark decides whether the row
				// has ended.
				while (wordDocument.cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(wordDocument.cp) == 0x000d))
				{
					wordDocument.cp++;
				}
				fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
				ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
				tableInfo = new TableInfo(paragraphPropertyExceptions);
				// Steps past the mark so the next scan starts in the following paragraph.
				wordDocument.cp++;
			}
		} else
		{
			while (!tableInfo.fTtp && tableInfo.fInTable && wordDocument.getTextSize() > wordDocument.cp)
			{
				while (wordDocument.cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(wordDocument.cp) == 0x0007))
				{
					wordDocument.cp++;
				}

				fc = wordDocument.PieceTable.getFFromC(wordDocument.cp);
				ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
				tableInfo = new TableInfo(paragraphPropertyExceptions);
				wordDocument.cp++;
			}
		}

		int lastCP = wordDocument.cp;
		return fc;
	}

	/**
	 * Same search as the four-argument overload but on a local position, so the document cursor is
	 * not moved; callers use it to read row properties before writing the row.
	 */
	protected static int findRowEndFc(WordDocument wordDocument, int startCp, long tableDepth)
	{
		int cp = startCp;
		int fc = wordDocument.PieceTable.getFFromC(cp);
		ParagraphPropertyExceptions initialPAPX = wordDocument.findValidPapx(fc);
		TableInfo tableInfo = new TableInfo(initialPAPX);

		if (tableDepth > 1)
		{
			while (!tableInfo.fInnerTtp && tableInfo.fInTable && cp < wordDocument.getTextSize())
			{
				while (cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(cp) == 0x000d))
				{
					cp++;
				}
				fc = wordDocument.PieceTable.getFFromC(cp);
				ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
				tableInfo = new TableInfo(paragraphPropertyExceptions);
				cp++;
			}
		} else
		{
			while (!tableInfo.fTtp && tableInfo.fInTable && cp < wordDocument.getTextSize())
			{
				while (cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(cp) == 0x0007))
				{
					cp++;
				}

				fc = wordDocument.PieceTable.getFFromC(cp);
				ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
				tableInfo = new TableInfo(paragraphPropertyExceptions);
				cp++;
			}
		}

		return fc;
	}

	/**
	 * Returns the position just after the end of the cell starting at oldCp without moving the
	 * document cursor. For a top-level cell this is one past the next 0x0007 mark: a cell starting
	 * at 10 with its mark at 12 returns 13. For a nested cell it checks one position at a time,
	 * starting at oldCp itself, for a PAPX with fInnerTableCell and returns one past the first
	 * match. If no end is found before the text size, the result is one past the text size.
	 */
	protected static int findCellEndCp(WordDocument wordDocument, int oldCp, long tableDepth)
	{
		int fc = 0;
		int cp = oldCp;

		if (tableDepth > 1)
		{
			fc = wordDocument.PieceTable.getFFromC(cp);
			ParagraphPropertyExceptions initialPapx = wordDocument.findValidPapx(fc);
			TableInfo tableInfo = new TableInfo(initialPapx);
			while (!tableInfo.fInnerTableCell && cp < wordDocument.getTextSize())
			{
				cp++;
				fc = wordDocument.PieceTable.getFFromC(cp);
				ParagraphPropertyExceptions paragraphPropertyExceptions = wordDocument.findValidPapx(fc);
				tableInfo = new TableInfo(paragraphPropertyExceptions);
			}
			cp++;
		} else
		{
			while (cp < wordDocument.getTextSize() && !(wordDocument.getTextAt(cp) == 0x007))
			{
				cp++;
			}
			cp++;
		}
		return cp;
	}

	private int GetCharachterIntValueAt(int cp)
	{
		return this.wordDocument.getTextAt(cp);
	}

	/**
	 * Finds the end of the paragraph starting at cp and writes it. The scan stops at a paragraph
	 * mark 0x0d, a cell mark 0x0007, or a 0x0C that isSectionEnd reports as closing a section,
	 * while any other 0x0C stays inside the paragraph. The end passed on is one past the stopping
	 * mark: text at 5 and 6 with 0x0d at 7 gives the range 5 to 8, and 8 is returned.
	 */
	public int writeParagraph(WmlStory story, int cp, boolean clearFrame, Color textColor)
	{
		int len = 0;
		int charachterIntValue = 0;
		for (len = cp; len < this.wordDocument.getTextSize() && (charachterIntValue = GetCharachterIntValueAt(len)) != 0xd && charachterIntValue != 0x0007 &&
			!(charachterIntValue == 0xc && isSectionEnd(this.wordDocument, len)); len++)
		{}

		// charachterIntValue still holds the last character read, so this branch runs when the
		// scan stopped on a section-ending 0x0C, and also when the text ran out right after a
		// 0x0C.
		if (0xC == charachterIntValue)
		{

			boolean sectionEnd = isSectionEnd(this.wordDocument, len);
			return writeParagraph(story, cp, ++len, sectionEnd, clearFrame, textColor);
		}

		return writeParagraph(story, cp, ++len, false, clearFrame, textColor);

	}

	/**
	 * True when the position right after _cp is one of the section table's character positions,
	 * which are searched linearly; for _cp 49, an entry of 50 gives true.
	 */
	private static boolean isSectionEnd(WordDocument wordDocument, int _cp)
	{

		boolean found = false;
		int i = _cp + 1;
		for (int idx = 0; idx < wordDocument.GetSectionPlex().CharacterPositions.size(); idx++)
		{
			if (((Integer) wordDocument.SectionPlex.CharacterPositions.get(idx)).intValue() == i)
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds one paragraph from msoParagraphStart up to the exclusive end paragraphEnd and adds it
	 * to story unless it is dropped. It always returns paragraphEnd, so callers advance even when
	 * nothing is added. Properties are layered onto the paragraph in this order: its direct PAPX
	 * together with the paragraph mark's character properties, its list level, its style or the
	 * default paragraph style, and then the document defaults; RunMapper then fills the runs.
	 */
	protected final int writeParagraph(WmlStory story, int msoParagraphStart, int paragraphEnd, boolean isSectionEnd, boolean clearFrame, Color textColor)
	{
		WmlRunProperties q = null;
		int start = wordDocument.PieceTable.getFFromC(msoParagraphStart);
		int end2 = wordDocument.PieceTable.getFFromC(paragraphEnd);
		ParagraphPropertyExceptions trackChangesMode = wordDocument.findValidPapx(start);

		// get all file character positions from paragraph start to paragraph end,
		// the end of the paragraph is not included, so it is added here
		ArrayList s = wordDocument.GetFileCharacterPositions(start, end2);
		s.add(new Integer(end2));
		ArrayList charExceptionsList = wordDocument.GetCharacterPropertyExceptions(start, end2);
		// The last CHPX in the range covers the paragraph mark and becomes its run properties;
		// when the range has only one CHPX, no mark properties are set.
		if (charExceptionsList.size() > 1)
		{
			CharacterPropertyExceptions chpxEnd = (CharacterPropertyExceptions) charExceptionsList.get(charExceptionsList.size() - 1);
			q = RunPropertiesMapper.map(wordDocument, chpxEnd);
		}
		WmlParagraph paragraph = new WmlParagraph(this.wordDocument.getContext());
		WmlParagraphProperties wp = (WmlParagraphProperties) paragraph.getProps();
		WmlParagraphProperties s1 = ParagraphPropertiesMapper.map(wordDocument, trackChangesMode);
		if (q != null)
		{
			s1.setParagraphMarkRunProps(q);
		}
		// Direct properties are copied with the flag true, and every later layer below is copied
		// with false.
		wp.copyProperties(s1, true);

		int numberingLevel = wp.getNumberingLevel();
		String numberingId = wp.getNumberingId();
		// A list id without a level means level 0.
		if (numberingId != null && numberingLevel == -1)
		{
			numberingLevel = 0;
		}
		if (numberingLevel != -1 && numberingId != null)
		{
			wp.copyProperties((WmlParagraphProperties) wordDocument.getListManager().getParagraphProperties(numberingId, numberingLevel), false);
		}
		String paragraphStyle = wp.getStyle();
		if (paragraphStyle != null)
		{
			WmlParagraphProperties styleProps = wordDocument.getStyleManager().getParagraphProperties(paragraphStyle);
			if (styleProps != null)
			{
				wp.copyProperties(styleProps, false);
				// numbering inherited from the paragraph style
				if (numberingLevel == -1 && numberingId == null)
				{
					// Reached only when the paragraph has no numbering of its own; the style's
					// list and level are used, a missing level becomes 0, and that level's
					// paragraph properties are layered in too.
					numberingLevel = styleProps.getNumberingLevel();
					numberingId = styleProps.getNumberingId();
					if (numberingId != null)
					{
						if (numberingLevel == -1)
						{
							numberingLevel = 0;
						}
						wp.copyProperties((WmlParagraphProperties) wordDocument.getListManager().getParagraphProperties(numberingId, numberingLevel), false);
					}
				}
			}
		} else
		{
			// Paragraphs without a style take the default paragraph style's properties instead.
			wp.copyProperties(wordDocument.getStyleManager().getDefaultParagraphStyle().getParagraphProperties(), false);
		}
		wp.copyProperties(wordDocument.getStyleManager().getDocDefaultParagraphProperties(), false);

		boolean TrueForInsertionFailedForDeletion = false;
		// Only the final-showing-markup rendering mode sets the flag passed to the run mapper.
		if (wordDocument.getContext().getRenderingContext().getTrackChangesMode() == RenderingContext.TRACK_CHANGES__MODE_FINAL_SHOWINGMARKUP)
		{
			TrueForInsertionFailedForDeletion = true;
		}

		String styleId = wp.getStyle();
		StyleManagerDoc styleManager = wordDocument.getStyleManager();
		WmlRunProperties runProperties = new WmlRunProperties();
		// Base run properties for every run come from the paragraph style, then from the style
		// named by styleId followed by "Char".
		if (styleManager.getRunProperties(styleId, 2) != null)
		{
			runProperties.copyPropertiesDoc(styleManager.getRunProperties(styleId, 2), true);
		}

		// run properties of the linked style_name+'Char' style
		String styleNameChar = styleId + "Char";

		if (styleManager.getRunProperties(styleNameChar, 2) != null)
		{
			runProperties.copyPropertiesDoc(styleManager.getRunProperties(styleNameChar, 1), true);
		}

		// Setting text color after all other properties
		if (textColor != null)
		{
			// A cell's automatic text color is applied through a separate properties object with
			// the flag false.
			WmlRunProperties rp2 = new WmlRunProperties();
			rp2.setColor(textColor);
			runProperties.copyProperties(rp2, false);
		}

		// The depth is read before the runs are filled and compared again afterwards, so a
		// paragraph counts as inside a field if the depth was nonzero before or after its runs
		// were read.
		int fieldDepth = this.wordDocument.fieldDepth;
		RunMapper.fillParagraphRuns(this.wordDocument, s, msoParagraphStart, paragraphEnd, paragraph, runProperties, this.wmlStory,
			TrueForInsertionFailedForDeletion);

		if (0 < paragraph.getRuns().size() && numberingLevel != -1 && numberingId != null)
		{
			// A numbered paragraph whose runs are all hidden or bare line breaks is dropped before
			// its numbering text is fetched, so it is neither added to the story nor recorded as
			// the last parsed paragraph.
			if (allParagraphRunsHidden(paragraph))
				return paragraphEnd;
			boolean isFound = true;
			ListNumberingText lnt = wordDocument.getListManager().getListNumberingText(numberingId, numberingLevel, isFound);
			// A numbering text that exists but is null or empty gets separator 1.
			if (lnt != null && (lnt.getText() == null || lnt.getText().length() == 0))
			{
				lnt.setSeparator(1);
			}
			if (lnt != null)
			{
				// The number takes the paragraph mark's run properties, never an underline, and
				// the paragraph's hanging indent when one is set (not -1).
				RunProperties props = lnt.getProps();
				if (wp.getParagraphMarkRunProps() != null)
				{
					props.copyProperties(wp.getParagraphMarkRunProps(), false);
				}

				props.setUnderline(0);

				if (wp.getHanging() != -1)
				{
					lnt.setHanging(wp.getHanging());
				}
			}

			paragraph.setListNumberingText(lnt);
		}

		if (wp.getNumberingId() != null && paragraph.getListNumberingText() != null)
		{
			// Properties still missing on the number are then taken from the first run.
			inheritNumberingMissingPropertiesFromFirstRun(paragraph);
		}

		// The paragraph mark's run properties are completed from the first run's properties.
		if (null != wp && null != wp.getParagraphMarkRunProps() && paragraph.getRuns().size() > 0)
		{
			WmlRunProperties p = (WmlRunProperties) wp.getParagraphMarkRunProps();
			p.copyProperties(((WmlRun) paragraph.getRuns().get(0)).getProps(), false);
		}

		ConvertJustifyToLeftOrRight(paragraph);

		// Sections are tracked by comparing the start position with the current section's last
		// paragraph id; one step per paragraph is enough when paragraphs arrive in text order.
		if (msoParagraphStart > ((Section) this.wordDocument.Sections.get(lastSectionIndex)).getlastPargaraphId())
		{
			lastSectionIndex++;
		}

		wp.setId(msoParagraphStart);

		wp.processIndetations();

		boolean ignore = false;
		// A paragraph that the run mapper tagged Ignore is not added.
		if (paragraph.getTag() != null && paragraph.getTag().equalsIgnoreCase("Ignore"))
			ignore = true;

		// Inside a field, an empty paragraph (no runs, or one run with no content) that directly
		// follows a paragraph tagged IfMacro is also dropped.
		if (fieldDepth != 0 || this.wordDocument.fieldDepth != 0)
		{ //If we are in field
			//If the runs are empty
			boolean isEmpty = false;
			if (paragraph.getRuns().size() == 0)
				isEmpty = true;
			if (paragraph.getRuns().size() == 1 && ((WmlRun) paragraph.getRuns().get(0)).getContent().size() == 0)
				isEmpty = true;

			if (isEmpty == true)
			{
				WmlParagraph lastParsedParagraph = this.wordDocument.getContext().getLastParsedParagraph();
				if (lastParsedParagraph != null && lastParsedParagraph.getTag() != null && lastParsedParagraph.getTag().equalsIgnoreCase("IfMacro"))
				{
					ignore = true;
				}
			}
		}

		if (!ignore)
		{
			// An empty paragraph gets a placeholder space before it is added.
			compancateEmptyParagraphs(paragraph);

			paragraph.getProps().setId(msoParagraphStart);
			if (clearFrame)
				wp.setFrameProps(null);

			story.addContent(new BlockContent(BlockContent.TYPE_PARAGRAPH, paragraph));
			// The context remembers this paragraph so that the IfMacro check can see it when the
			// next paragraph is written.
			wordDocument.getContext().setLastParsedParagraph(paragraph);

		}

		return paragraphEnd;
	}

	/**
	 * Builds a paragraph like the six-argument writeParagraph, except for four differences.
	 * Numbering and style properties are resolved in one call to
	 * ParagraphPropertiesNumberingProcessor. The list numbering text is fetched before the runs
	 * are filled and without the hidden-runs check. processIndetations is not called.
	 */
	protected final int writeParagraph_old(WmlStory story, int msoParagraphStart, int paragraphEnd, boolean isSectionEnd, boolean clearFrame,
		Color textColor)
	{
		WmlRunProperties q = null;

		int start = wordDocument.PieceTable.getFFromC(msoParagraphStart);
		int end2 = wordDocument.PieceTable.getFFromC(paragraphEnd);

		ParagraphPropertyExceptions trackChangesMode = wordDocument.findValidPapx(start);

		// get all file character positions from paragraph start to paragraph end,
		// the end of the paragraph is not included, so it is added here
		ArrayList s = wordDocument.GetFileCharacterPositions(start, end2);
		s.add(new Integer(end2));

		ArrayList charExceptionsList = wordDocument.GetCharacterPropertyExceptions(start, end2);
		if (charExceptionsList.size() > 1)
		{
			CharacterPropertyExceptions chpxEnd = (CharacterPropertyExceptions) charExceptionsList.get(charExceptionsList
				.size() - 1);
			q = RunPropertiesMapper.map(wordDocument, chpxEnd);
		}

		WmlParagraph paragraph = new WmlParagraph(this.wordDocument.getContext());
		WmlParagraphProperties wp = (WmlParagraphProperties) paragraph.getProps();
		WmlParagraphProperties s1 = ParagraphPropertiesMapper.map(wordDocument, trackChangesMode);
		if (q != null)
		{
			s1.setParagraphMarkRunProps(q);
		}
		wp.copyProperties(s1, true);

		// The processor's result is copied with the flag true, like the direct properties.
		wp.copyProperties(ParagraphPropertiesNumberingProcessor.ProcessParagraphProperties(wp, wordDocument.getListManager(), wordDocument.getStyleManager(), new WmlParagraphProperties()), true);

		int numberingLevel = wp.getNumberingLevel();
		String numberingId = wp.getNumberingId();
		ListNumberingText lnt = null;
		if (numberingId != null && numberingLevel == -1)
		{
			numberingLevel = 0;
		}
		if (numberingLevel != -1 && numberingId != null)
		{
			lnt = wordDocument.getListManager().getListNumberingText(numberingId, numberingLevel, true);
			if (lnt != null)
			{
				RunProperties props = lnt.getProps();
				if (wp.getParagraphMarkRunProps() != null)
				{
					props.copyProperties(wp.getParagraphMarkRunProps(), false);
				}

				props.setUnderline(0);

				if (wp.getHanging() != -1)
				{
					lnt.setHanging(wp.getHanging());
				}
			}
		}
		// Set even when null, so an unnumbered paragraph gets a null numbering text.
		paragraph.setListNumberingText(lnt);

		boolean TrueForInsertionFailedForDeletion = false;
		if (wordDocument.getContext().getRenderingContext().getTrackChangesMode() == RenderingContext.TRACK_CHANGES__MODE_FINAL_SHOWINGMARKUP)
		{
			TrueForInsertionFailedForDeletion = true;
		}

		String styleId = wp.getStyle();
		StyleManagerDoc styleManager = wordDocument.getStyleManager();
		WmlRunProperties runProperties = new WmlRunProperties();
		if (styleManager.getRunProperties(styleId, 2) != null)
		{
			runProperties.copyPropertiesDoc(styleManager.getRunProperties(styleId, 2), true);
		}

		// run properties of the linked style_name+'Char' style
		String styleNameChar = styleId + "Char";

		if (styleManager.getRunProperties(styleNameChar, 2) != null)
		{
			runProperties.copyPropertiesDoc(styleManager.getRunProperties(styleNameChar, 1), true);
		}

		// Setting text color after all other properties
		if (textColor != null)
		{
			WmlRunProperties rp2 = new WmlRunProperties();
			rp2.setColor(textColor);
			runProperties.copyProperties(rp2, false);
		}

		int fieldDepth = this.wordDocument.fieldDepth;

		RunMapper.fillParagraphRuns(this.wordDocument, s, msoParagraphStart, paragraphEnd, paragraph, runProperties, this.wmlStory,
			TrueForInsertionFailedForDeletion);

		if (paragraph.getProps().getNumberingId() != null && paragraph.getListNumberingText() != null)
		{
			inheritNumberingMissingPropertiesFromFirstRun(paragraph);
		}

		if (null != paragraph.getProps() && null != paragraph.getProps().getParagraphMarkRunProps() && paragraph.getRuns().size() > 0)
		{
			WmlRunProperties p = (WmlRunProperties) paragraph.getProps().getParagraphMarkRunProps();
			p.copyProperties(((WmlRun) paragraph.getRuns().get(0)).getProps(), false);
		}

		ConvertJustifyToLeftOrRight(paragraph);

		if (msoParagraphStart > ((Section) this.wordDocument.Sections.get(lastSectionIndex)).getlastPargaraphId())
		{
			lastSectionIndex++;
		}

		paragraph.getProps().setId(msoParagraphStart);

		boolean ignore = false;
		if (paragraph.getTag() != null && paragraph.getTag().equalsIgnoreCase("Ignore"))
			ignore = true;

		if (fieldDepth != 0 || this.wordDocument.fieldDepth != 0)
		{ //If we are in field
			//If the runs are empty
			boolean isEmpty = false;
			if (paragraph.getRuns().size() == 0)
				isEmpty = true;
			if (paragraph.getRuns().size() == 1 && ((WmlRun) paragraph.getRuns().get(0)).getContent().size() == 0)
				isEmpty = true;

			if (isEmpty == true)
			{
				WmlParagraph lastParsedParagraph = this.wordDocument.getContext().getLastParsedParagraph();
				if (lastParsedParagraph != null && lastParsedParagraph.getTag() != null && lastParsedParagraph.getTag().equalsIgnoreCase("IfMacro"))
				{
					ignore = true;
				}
			}
		}

		if (!ignore)
		{
			compancateEmptyParagraphs(paragraph);

			paragraph.getProps().setId(msoParagraphStart);
			if (clearFrame)
				wp.setFrameProps(null);

			story.addContent(new BlockContent(BlockContent.TYPE_PARAGRAPH, paragraph));
			wordDocument.getContext().setLastParsedParagraph(paragraph);

		}
		return paragraphEnd;
	}

	/**
	 * A paragraph whose only run has no content gets a single space so it still has text. The run
	 * gets a copy of its properties without underline or shading, so the space shows neither, and
	 * it is marked as added by code. Paragraphs with no runs or with more than one run are left
	 * unchanged.
	 */
	public void compancateEmptyParagraphs(WmlParagraph paragraph)
	{
		//Code to compencate if the paragraph is empty
		if (paragraph.getRuns().size() == 1 && ((WmlRun) paragraph.getRuns().get(0)).getContent().size() == 0)
		{
			((WmlRun) paragraph.getRuns().get(0)).addContent(new RunContent(RunContent.TYPE_TEXT_STRING, " "));

			RunProperties props = new RunProperties();

			props.copyProperties(((WmlRun) paragraph.getRuns().get(0)).getProps(), true);

			props.setUnderline(0);

			props.setShading(null);
			((WmlRun) paragraph.getRuns().get(0)).setProps(props);
			((WmlRun) paragraph.getRuns().get(0)).setAddedByCode(true);

		}
	}

	/**
	 * Copies the first run's properties into the numbering text's properties with the flag false;
	 * only the run count is checked here, so callers must make sure the numbering text exists.
	 */
	public void inheritNumberingMissingPropertiesFromFirstRun(WmlParagraph paragraph)
	{
		if (paragraph.getRuns().size() > 0)
			paragraph.getListNumberingText().getProps().copyProperties(paragraph.GetRun(0).getProps(), false);
	}

	/// <summary>
	/// Replaces any alignment above center (justify) with alignment 3
	/// </summary>
	/// <param name="paragraph"></param>
	private static void ConvertJustifyToLeftOrRight(WmlParagraph paragraph)
	{
		// Alignments 0 to 2 are kept, and any higher value, such as 4, becomes 3.
		if (paragraph.getProps().getAlign() > 2)
		{
			paragraph.getProps().setAlign(3);
		}
	}

	/**
	 * Returns true when any of the first five characters of the first run's first content, if that
	 * content is a String, falls in one of the listed character ranges. Later characters and other
	 * runs are not examined, so a first content of "abcdef" gives false.
	 */
	private static boolean firstRunIsArabic(WmlParagraph paragraph)
	{
		boolean isArabic = false;
		if (paragraph.getRuns().size() > 0)
		{
			WmlRun run = (WmlRun) paragraph.getRuns().get(0);
			if (run.getContent().size() > 0)
			{
				if ((run.getContent().get(0).getContent()) instanceof String)
				{
					char[] chars = ((String) (run.getContent().get(0)).getContent()).toCharArray();
					for (int idx = 0; idx < (chars.length > 5 ? 5 : chars.length); idx++)
					{
						char ch = chars[idx];
						if (ch >= 0x0530 && ch <= 0x058f)
						{
							isArabic = true;
						}
						else if (ch >= 0x0590 && ch <= 0x05ff)
						{
							isArabic = true;
						}
						else if (ch >= 0x0600 && ch <= 0x06ff)
						{
							isArabic = true;
						}
						else if (ch >= 0x0980 && ch <= 0x09ff) //Bengali
						{
							isArabic = true;
						}
						else if (ch >= 0x0a00 && ch <= 0x0a7f) //Gurmukhi
						{
							isArabic = true;
						}
						else if (ch >= 0x0a80 && ch <= 0x0aff) //Gujarati
						{
							isArabic = true;
						}
						else if (ch >= 0x0b00 && ch <= 0x0b7f) //oriya
						{
							isArabic = true;
						}
						else if (ch >= 0x0b80 && ch <= 0x0bff) //Tamil
						{
							isArabic = true;
						}
						else if (ch >= 0x0c00 && ch <= 0x0c7f) //Telugu
						{
							isArabic = true;
						}
						else if (ch >= 0x0c80 && ch <= 0x0cff) //Kannada
						{
							isArabic = true;
						}
						else if (ch >= 0x0d00 && ch <= 0x0d7f) //Malayam
						{
							isArabic = true;
						}
						else if (ch >= 0x0e00 && ch <= 0x0e7f) //thai
						{
							isArabic = true;
						}
						else if (ch >= 0x0e80 && ch <= 0x0eff) //lao
						{
							isArabic = true;
						}
						else if (ch >= 0x10a0 && ch <= 0x10ff) //georgian
						{
							isArabic = true;
						}
						else if (ch >= 0x1100 && ch <= 0x11ff) //hangul Jamo
						{
							isArabic = true;
						}
						else if (ch >= 0x1f00 && ch <= 0x1fff) //Greek Extended
						{
							isArabic = true;
						}
						else if (ch >= 0xfeff && ch <= 0xfeff)
						{ //Byte order mark
							isArabic = true;
						}
					}
				}
			}
		}
		return isArabic;
	}

	/**
	 * Passes its second argument straight to the document's findValidPapx; buildTableGrid calls it
	 * with a file offset.
	 */
	public static ParagraphPropertyExceptions findValidPapx(WordDocument wordDocument, int cp)
	{
		return wordDocument.findValidPapx(cp);
	}

	/**
	 * Writes every block from StartCP until the cursor reaches Length, which is an exclusive end
	 * position rather than a count. Each step reads the PAPX at the cursor and sends table text to
	 * writeTable at the paragraph's iTap depth and other text to writeParagraph. Both return the
	 * new cursor position.
	 */
	private void getStory(WmlStory story, int StartCP, int Length)
	{
		story.setContext(wordDocument.getContext());
		this.wordDocument.cp = StartCP;

		while (this.wordDocument.cp < Length)
		{
			// Checked once per block, so interrupting the thread aborts conversion with
			// EngineAbortException between paragraphs or tables.
			if (Thread.currentThread().isInterrupted())
			{
				throw new EngineAbortException();
			}

			int fc = this.wordDocument.PieceTable.getFFromC(this.wordDocument.cp);
			ParagraphPropertyExceptions s = this.wordDocument.findValidPapx(fc);
			TableInfo tki = new TableInfo(s);
			if (tki.fInTable)
			{
				this.wordDocument.cp = writeTable(story, wordDocument.cp, (int) tki.iTap);
			} else
			{
				this.wordDocument.cp = writeParagraph(story, this.wordDocument.cp, false, null);
			}
		}

		// Pending content and any open frame are flushed after the last block so that they reach
		// the story.
		story.flushParagraph(story.getPendingContent());
		story.flushFrame();

	}

	/**
	 * True when each run either holds exactly one line break or has visibility 0; a paragraph with
	 * no runs gives false, so it is never treated as hidden.
	 */
	boolean allParagraphRunsHidden(WmlParagraph paragraph)
	{
		if (paragraph.getRuns().size() == 0)
			return false;
		for (int idx = 0; idx < paragraph.getRuns().size(); idx++)
		{
			Run run = paragraph.getRuns().get(idx);
			if ((run.getContent().size() == 1 && run.getContent().get(0).getType() == RunContent.TYPE_LINE_BREAK) ||
				run.getProps().getVisible() == 0)
			{
				//If the run holds only special content, or it is explicitly hidden
				continue;
			} else
			{
				return false;
			}
		}
		return true;
	}

}
