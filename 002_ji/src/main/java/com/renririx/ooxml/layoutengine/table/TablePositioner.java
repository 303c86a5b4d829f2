/*
 * Computes a table's left and top coordinates once, in the constructor, and exposes them through
 * two getters. Floating and HTML tables take their left edge from an alignment or an absolute
 * offset against the page (outer rectangle) or the margin (inner rectangle). Other tables use
 * their justification and indent. The top is either an absolute offset for floating tables or the
 * flow position passed in.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableProperties;

import java.awt.geom.Rectangle2D;

public class TablePositioner
{
	protected Table table;
	protected TableProperties tableProps;
	protected float startY;
	protected DrawingSurface drawingSurface;
	protected Rectangle2D.Float inRect;
	protected Rectangle2D.Float outRect;

	protected float tableLeft = -1;
	protected float tableTop = -1;
	
	/**
	 * Order matters here. The left edge is computed first, then shifted 5 units left for tables
	 * that are neither floating nor nested. This shift also applies to non-floating HTML tables,
	 * whose left edge comes from the floating branch.
	 */
	public TablePositioner( Table table, float startY, DrawingSurface drawingSurface )
	{
		this.table = table;
		tableProps = table.getProps();
		
		this.startY = startY;
		this.drawingSurface = drawingSurface;
		
		inRect = drawingSurface.getInnerRect();
		outRect = drawingSurface.getOuterRect();
		
		computeTableLeft();
		if( ! table.getProps().isFloating() && ! table.getProps().isNested() )
			tableLeft -= 5;
		computeTableTop();
	}
	
	private void computeTableLeft()
	{
		// Starting at 0 means any alignment or anchor value not matched below leaves the table at
		// the surface's left edge. Example, right alignment to the margin with inner x 72, inner
		// width 468 and table width 200: 540 - 200 = 340.
		tableLeft = 0f;
		
		if( tableProps.isFloating() || tableProps.isHtmlTable() )
		{
			// relative alignment: 1 = left, 2 = right, 3 = center; anchor: 1 = page, 2 = margin
			if( tableProps.getRelativeXAlignment() != 0 )
			{
				if( tableProps.getRelativeXAlignment() == 2 )
				{
					if( tableProps.getHorzAnchorType() == 1 )
						tableLeft = outRect.width - table.getWidth();
					else if( tableProps.getHorzAnchorType() == 2 )
						tableLeft = (float)inRect.getMaxX() - table.getWidth();
				}
				if( tableProps.getRelativeXAlignment() == 1 )
				{
					if( tableProps.getHorzAnchorType() == 1 )
						tableLeft = 0;
					else if( tableProps.getHorzAnchorType() == 2 )
						tableLeft = inRect.x;
				}
				if( tableProps.getRelativeXAlignment() == 3 )
				{
					if( tableProps.getHorzAnchorType() == 1 )
						tableLeft = (outRect.width - table.getWidth()) / 2;
					else if( tableProps.getHorzAnchorType() == 2 )
						tableLeft = inRect.x + (inRect.width - table.getWidth()) / 2;
				}
			}
			
			// absolute
			else
			{
				if( tableProps.getHorzAnchorType() == 1 )
				{
					tableLeft = tableProps.getAbosulteXDistance();
				}
				else if( tableProps.getHorzAnchorType() == 2 ||
						tableProps.getHorzAnchorType() == 3 )
				{
					tableLeft = inRect.x + tableProps.getAbosulteXDistance();
				}
			}
		}
		
		// not floating
		else
		{
			// The default is written back into the shared table properties, so later readers of
			// the justification also see left.
			if( tableProps.getJc_val() == -1 ) // undefined
				tableProps.setJc_val( 5 );
			if( tableProps.getJc_val() == 5 ) // left
			{
				// Example with outer x 0 and width 612, inner x 72 and width 468, and table width
				// 700. The table is wider than 468 and than 612 - 72 = 540, so it is centred on
				// the outer rectangle at (612 - 700) / 2 = -44, then clamped to 0.
				if( table.getWidth() <= inRect.width ) // shift by indentation
					tableLeft = inRect.x + tableProps.getTblInd_val();
				else if( table.getWidth() <= (outRect.width - inRect.x) ) // upto right absolute margin
					tableLeft = inRect.x;
				else
				{
					tableLeft = outRect.x + (outRect.width - table.getWidth()) / 2;
					if( tableLeft < outRect.x )
						tableLeft = outRect.x;
					if( tableLeft < 0 )
						tableLeft = 0;
				}
			}
			// Justification values other than 2, 5 and 9 leave the left edge at 0.
			if( tableProps.getJc_val() == 2 ) // center
				tableLeft = inRect.x + (inRect.width - table.getWidth()) / 2;
			if( tableProps.getJc_val() == 9 ) // right
				tableLeft = inRect.x + inRect.width - table.getWidth();
		}
		
	}
	
	/**
	 * A floating table with a zero or negative vertical distance is placed at the flow position,
	 * like a non-floating one. A vertical anchor other than 1, 2 or 3 leaves the top at 0.
	 */
	private void computeTableTop()
	{
		tableTop = 0;
		TableProperties props = table.getProps();
		
		if( props.isFloating() && 0 < props.getAbosulteYDistance() )
		{
			// vertical anchor: 1 = page, 2 = margin, 3 = text
			if( props.getVertAnchorType() == 3 )
				tableTop = startY + props.getAbosulteYDistance();
			if( props.getVertAnchorType() == 1 )
				tableTop = props.getAbosulteYDistance();
			if( props.getVertAnchorType() == 2 )
				tableTop = inRect.y + props.getAbosulteYDistance();
		}
		// not floating
		else
		{
			tableTop = startY;
		}
	}
	
	public float getTableLeft() { return tableLeft; }
	public float getTableTop() { return tableTop; }
}
