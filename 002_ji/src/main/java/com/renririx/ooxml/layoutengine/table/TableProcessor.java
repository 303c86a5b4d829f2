/*
 * Lays out a table row by row into a processed table. The constructor computes column widths,
 * takes the position from the positioner, creates one border-data list per row and pushes the
 * table-level borders down into every cell. process then lays out each cell at the current row's Y
 * through a cell processor, sizes it from its content and the row height rule, tags its text lines
 * with the cell's border data and hands them to a packetizer. Each row's end Y is the largest
 * bottom among its stored border data, and it becomes the next row's start. The result also
 * carries the table rectangle and the floating flag.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableCellProperties;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.ooxml.flowmodel.TableRowProperties;
import com.renririx.ooxml.layoutengine.ProcessedBlockContent;
import com.renririx.ooxml.layoutengine.ProcessedParagraph;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.TextLine;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class TableProcessor
{
	protected Table table = null;
	protected float startY2;
	protected DrawingSurface drawingSurface;
	protected float maxInlineHeight;
	protected float tableLeft;
	protected float tableTop;
	protected RenderingContext renderingContext;
	
	/**
	 * cellBorders holds one list per row, and each cell's border data is filed under its row end.
	 * rowEndY receives one entry per processed row.
	 */
	protected ProcessedTable processedTable = new ProcessedTable();
	
	public TableProcessor( Table table, float startY2,
						DrawingSurface drawingSurface, float maxInlineHeight, RenderingContext renderingContext )
	{
		this.table = table;
		this.startY2 = startY2;
		this.drawingSurface = drawingSurface;
		this.maxInlineHeight = maxInlineHeight;
		// Widths must exist before the positioner runs, because its alignment arithmetic reads the
		// table width.
		table.computeWidths();
		
		TablePositioner positioner = new TablePositioner( table, startY2, drawingSurface );
		tableLeft = positioner.getTableLeft();
		tableTop = positioner.getTableTop();
		
		// These per-row lists must exist before process runs, because it adds border data to them
		// by row index.
		for( int i=0; i<table.getTableRows().size(); i++ )
		{
			ArrayList<TableCellBorderData> temp = new ArrayList<TableCellBorderData>();
			processedTable.cellBorders.add( temp );
		}
		
		copyParentBorder();
		
		this.renderingContext = renderingContext;
		
	}

	/**
	 * When both inner borders exist, each cell gets inside borders only on edges it shares with a
	 * neighbour. For example, in a 3x3 table the middle cell gets all four, while the top-left
	 * cell gets only bottom and right. The table's own borders are copied after that. Every cell's
	 * properties and border set are dereferenced directly.
	 */
	private void copyParentBorder()
	{
		TableCellBorders parentBorders = table.getProps().getCellBorders();
		if( parentBorders == null )
			return;
		
		// if parents innerHorizontal and innerVertical are worth copying to each cell 
		if( parentBorders.getBorder( 5 ) != null &&
			parentBorders.getBorder( 6 ) != null )
		{
			float size = parentBorders.getBorder( 5 ).getSize();
			Color color = parentBorders.getBorder( 5 ).getColor();
			int style = parentBorders.getBorder( 5 ).getStyle();
			int space = parentBorders.getBorder( 5 ).getSpace();
			Border insideHTop = new Border( 2, size, color, style, space );
			Border insideHBottom = new Border( 3, size, color, style, space );
			
			size = parentBorders.getBorder( 6 ).getSize();
			color = parentBorders.getBorder( 6 ).getColor();
			style = parentBorders.getBorder( 6 ).getStyle();
			space = parentBorders.getBorder( 6 ).getSpace();
			Border insideVLeft = new Border( 0, size, color, style, space );
			Border insideVRight = new Border( 1, size, color, style, space );

			for( int r=0; r<table.getTableRows().size(); r++ )
			{
				TableRow row = table.getTableRows().get( r );
				for( int c=0; c<row.getTableCells().size(); c++ )
				{
					TableCell cell = row.getTableCells().get( c );
					TableCellBorders borders = cell.getProps().getCellBorders();
					
					// inside H: top bottom of a cell depending on the row
					if( r != 0 )
						borders.copyBorder( insideHTop, false );
					if( r != table.getTableRows().size() - 1 )
						borders.copyBorder( insideHBottom, false );
					// inside V: left right of a cell depending on the left or right of table
					if( c != 0 )
						borders.copyBorder( insideVLeft, false );
					if( c != row.getTableCells().size() - 1 )
						borders.copyBorder( insideVRight, false );
					
					// copy the left right top bottom
					borders.copyBorders( parentBorders, false );
				}
			}
		}
		
		// if parents left right top bottom are worth copying to each cell
		else
		{
			for( int r=0; r<table.getTableRows().size(); r++ )
			{
				TableRow row = table.getTableRows().get( r );
				for( int c=0; c<row.getTableCells().size(); c++ )
				{
					TableCell cell = row.getTableCells().get( c );
					cell.getProps().getCellBorders().copyBorders( parentBorders, false );
				}
			}
		}
	}

	/**
	 * @return the processed table
	 */
	public ProcessedTable process()
	{
		// a class which moves the lines of cells to main lines with right left top values
		TableLinesPacketizer tlPacketizer = new TableLinesPacketizer();

		// Each row starts where the previous one ended, beginning at the table top.
		float startingRowY = tableTop;
		
		for( int r=0; r<table.getTableRows().size(); r++ )
		{
			float rowMinimalHeight = 0;
			float rowExactHeight = 0;
			TableRow row = table.getTableRows().get( r );
			// Only a positive height with an at-least or exact rule constrains the row, and at
			// most one of the two values becomes nonzero.
			if( row.getProps() != null && 0 < row.getProps().getTrHeight_val() )
			{
				if( row.getProps().getRowHeightRule() == TableRowProperties.ROW_HEIGHT_RULE_ATLEAST )
					rowMinimalHeight = row.getProps().getTrHeight_val();
				if( row.getProps().getRowHeightRule() == TableRowProperties.ROW_HEIGHT_RULE_EXACT )
					rowExactHeight = row.getProps().getTrHeight_val();
			}
			
			for( int c=0; c<row.getTableCells().size(); c++ )
			{
				TableCell cell = row.getTableCells().get( c );
				// Colors are defaulted before layout, so the cell processor measures runs that
				// already have a color. This step also runs for merge-continuation cells.
				setDefaultCellColors( cell );
				TableCellProperties props = cell.getProps();
				// continuation cells of a vertical merge are covered by the first merged cell
				if( props.getV_merge_val() == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE )
					continue;
				
				Rectangle2D.Float rect = getCellRect( props, startingRowY );
				
				TableCellProcessor cellProcessor = new TableCellProcessor( cell, rect,
											maxInlineHeight, renderingContext );
				ProcessedStory pStory = cellProcessor.process();
				
				// The exact height applies only to unmerged cells, so merged cells in an exact row
				// use content plus border. Example with a 4-unit border and a 30-unit minimum:
				// content 20 gives 30 in PML mode (20 < 26) but 34 otherwise. Content 28 gives 32
				// in PML mode and 34 otherwise.
				float cellProcessedHeight = 0;
				// 1. when an exact height and the cell is not merged
				if( rowExactHeight != 0 &&
					props.getV_merge_val() == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_NONE )
				{
					cellProcessedHeight = rowExactHeight;
				}
				// 2. when a minimal height
				else if( rowMinimalHeight != 0 )
				{
					float pageGivenHeight = pStory.getHeight();
					if( renderingContext.getMode() == RenderingContext.MODE_PML )
					{
						if( pageGivenHeight < rowMinimalHeight - cellProcessor.getBorderHeight() )
							cellProcessedHeight = rowMinimalHeight;
						else
							cellProcessedHeight = pageGivenHeight + cellProcessor.getBorderHeight();
					}
					else
					{
						if( pageGivenHeight < rowMinimalHeight )
							pageGivenHeight = rowMinimalHeight;
						cellProcessedHeight = pageGivenHeight + cellProcessor.getBorderHeight();
					}
				}
				// 3. and in rest cases
				else
				{
					cellProcessedHeight = pStory.getHeight() + cellProcessor.getBorderHeight();
				}
		
				int rowEnd = props.getRowEnd();
				
				TableCellBorderData borderData =
					new TableCellBorderData( props, startingRowY, cellProcessedHeight,
										(float)rect.getX(), (float)rect.getWidth(), rowEnd );
				
				// Border data is filed under the row where the cell ends, so a vertically merged
				// cell counts toward that row's end Y. A row end of -1 or past the last row keeps
				// it out of every list, though its lines still carry it.
				if( rowEnd > -1 && rowEnd < processedTable.cellBorders.size() )
					((ArrayList<TableCellBorderData>)processedTable.cellBorders.get( rowEnd )).add( borderData );
								
				ArrayList<ProcessedBlockContent> pbContents = pStory.getProcessedBlockContents();
				for( int pb=0; pb<pbContents.size(); pb++ )
				{
					ProcessedBlockContent pbContent = pbContents.get( pb );
					if( pbContent.getType() == 1 ) // paragraph
					{
						ArrayList<TextLine> textLines = ((ProcessedParagraph)pbContent).getTextLines();
						for( int tl=0; tl<textLines.size(); tl++ )
						{
							TextLine tLine = textLines.get( tl );
							tLine.setExtraData( borderData );
						}
						// Lines are handed over with a Y one unit below the cell's bottom.
						tlPacketizer.addLines( textLines, startingRowY + cellProcessedHeight + 1 );
					}
					else if( pbContent.getType() == 2 ) // nested table
					{
						// The nested table's packets are moved out, which leaves its list empty.
						// All of its border data joins the current row r rather than the cell's
						// row end, so it also drives this row's end Y.
						ProcessedTable pTable = (ProcessedTable)pbContent;
						ArrayList<TableLinesPacket> tlPackets = pTable.getTableLinesPackets();
						while( 0 < tlPackets.size() )
						{
							tlPacketizer.addLines(
									pTable.getTableLinesPackets().get( 0 ).getTextLines() );
							tlPackets.remove( 0 );
						}
						
						for( int bd=0; bd<pTable.cellBorders.size(); bd++ )
						{
							ArrayList<TableCellBorderData> borderDataList =
								(ArrayList<TableCellBorderData>)pTable.cellBorders.get( bd );
							((ArrayList<TableCellBorderData>)processedTable.cellBorders.get( r )).
								addAll( borderDataList );
						}
					}
				}
			}
			
			// If the row's list is empty, getRowEndY yields -1 and the next row starts there.
			startingRowY = getRowEndY( r );
			processedTable.rowEndY.add( new Float( startingRowY ) );
			
			// Entries whose end Y is still -1 are closed at this row's end.
			for( int bR=0; bR<((ArrayList<TableCellBorderData>)processedTable.cellBorders.get( r )).size(); bR++ )
			{
				TableCellBorderData borders =
									((ArrayList<TableCellBorderData>)processedTable.cellBorders.get( r )).get( bR );
				if( borders.getEndY() == -1 )
					borders.setEndY( startingRowY );
			}
		}
		
		processedTable.tableLinesPackets = tlPacketizer.getPackets();
		// The height runs from the table top to the last row's end.
		processedTable.tableRectangle = new Rectangle2D.Float(
						tableLeft, tableTop, table.getWidth(), startingRowY - tableTop );
		processedTable.isFloating = table.getProps().isFloating();
		
		return processedTable;
	}
	
	/**
	 * The cell's X and width come from its properties. Its height is a fixed large value, not the
	 * row height, because the real height is decided after layout from the content.
	 */
	private Rectangle2D.Float getCellRect( TableCellProperties props, float startY )
	{
		float y = startY;
		float h = (float)0xFFFF;
		
		float cellX = tableLeft + props.getStartX();
		float cellWidth = props.getWidth();
		// Right-to-left tables mirror the cell across the outer width. Example: outer width 612,
		// cell X 166 and width 150 give 612 - 166 - 150 = 296.
		if( table.getProps().isBidi() )
		{
			float totalWidth = drawingSurface.getOuterRect().width;
			cellX = totalWidth - cellX - cellWidth;
		}

		return new Rectangle2D.Float( cellX, y, cellWidth, h );
	}

	/**
	 * Takes the largest start Y plus real height among the row's border data, and returns -1 if
	 * there is none.
	 */
	private float getRowEndY( int row )
	{
		float rowEndY = -1;
		for( int i=0; i<((ArrayList<TableCellBorderData>)processedTable.cellBorders.get( row )).size(); i++ )
		{
			TableCellBorderData borders =
			((ArrayList<TableCellBorderData>)processedTable.cellBorders.get( row )).get( i ); 
			if( borders.getStartY() + borders.getRealHeight() > rowEndY )
				rowEndY = borders.getStartY() + borders.getRealHeight();
		}
		return rowEndY;
	}
	
	// runs without a color get black text, or white text if the cell has a black background
	private void setDefaultCellColors( TableCell cell )
	{
		// Only paragraphs directly in the cell are touched, and runs without properties are
		// skipped. The color is written into the run properties. The equality check against black
		// is exact, so a near-black or translucent fill keeps black text.
		TableCellProperties props = cell.getProps();
		if( props == null ) return;
		
		Color basicTextColor = new Color( 0, 0, 0 );
		Color backgroundColor = props.getShadingFill();
		
		if( backgroundColor != null )
			if( backgroundColor.equals( Color.BLACK ) )
				basicTextColor = new Color( 255, 255, 255 );
		
		for( int bc=0; bc<cell.getContent().size(); bc++ )
		{
			BlockContent bContent = cell.getContent().get( bc );
			if( bContent.getType() == BlockContent.TYPE_PARAGRAPH ) // paragraph
			{
				Paragraph p = (Paragraph)bContent.getContent();
				for( int r=0; r<p.getRuns().size(); r++ )
				{
					Run run = p.getRuns().get( r );
					RunProperties rP = run.getProps();
					
					if( rP != null && rP.getColor() == null )
						rP.setColor( basicTextColor );
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as a cell with properties has any vertical-merge value other than none.
	 * Cells without properties are ignored.
	 */
	boolean hasVMerge( TableRow row )
	{
		for( int c=0; c<row.getTableCells().size(); c++ )
		{
			TableCell cell = row.getTableCells().get( c );
			TableCellProperties props = cell.getProps();
			if( props != null )
			{
				if( props.getV_merge_val() != TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_NONE )
					return true;
			}
		}
		return false;
	}

}
