/*
 * Places a parent node's children one after another inside the parent's rectangle. setParameters
 * turns the linDir, nodeHorzAlign and nodeVertAlign strings into codes, keeping the defaults (from
 * left, centered) for absent or unknown values. layoutChildNodes sizes every child against the
 * parent, shrinks the room offered until the children fit, and then stacks them. Only the from-top
 * and from-left directions are positioned, and from-left is also aligned vertically.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class LinearAlgorithm extends Algorithm{
	
	public static final int DIR_FROM_LEFT = 1;
	public static final int DIR_FROM_RIGHT = 2;
	public static final int DIR_FROM_TOP = 3;
	public static final int DIR_FROM_BOTTOM = 4;
	
	private int dir = DIR_FROM_LEFT;
	
	/**
	 * The alignment codes are 1 for left or top, 2 for center or middle, and 3 for right or
	 * bottom.
	 */
	private int nodeHorzAlign = 2;
	private int nodeVertAlign = 2;
	
	private RenderingContext rc;
	/**
	 * Working state for layoutChildNodes, overwritten on each call.
	 */
	int noOfNodes = 0;
	private ArrayList<ProcessedNode> childNodes = new ArrayList<ProcessedNode>();
	ProcessedNode  childNode = null;
	
	public LinearAlgorithm(Context context)
	{
		type = LINEAR_ALG;
		this.context = context;
		this.rc = context.getRenderingContext();
	}
	
	@Override
	public void setParameters()
	{
		String prm = parameters.get("linDir");
		
		if(prm != null)
		{
			if(prm.equals("fromL"))
			{
				dir = DIR_FROM_LEFT;
			}
			else if(prm.equals("fromR"))
			{
				dir = DIR_FROM_RIGHT;
			}
			else if(prm.equals("fromT"))
			{
				dir = DIR_FROM_TOP;
			}
			else if(prm.equals("fromB"))
			{
				dir = DIR_FROM_BOTTOM;
			}
		}
		
		if(parameters.get("nodeHorzAlign") != null)
		{
			String nodeHorzAlign = parameters.get("nodeHorzAlign");
			if(nodeHorzAlign.equals("l"))
			{
				this.nodeHorzAlign = 1;
			}
			else if(nodeHorzAlign.equals("ctr"))
			{
				this.nodeHorzAlign = 2;
			}
			else if(nodeHorzAlign.equals("r"))
			{
				this.nodeHorzAlign = 3;
			}
		}
		
		if(parameters.get("nodeVertAlign") != null)
		{
			String nodeVertAlign = parameters.get("nodeVertAlign");
			
			if(nodeVertAlign.equals("t"))
			{
				this.nodeVertAlign = 1;
			}
			else if(nodeVertAlign.equals("mid"))
			{
				this.nodeVertAlign = 2;
			}
			else if(nodeVertAlign.equals("b"))
			{
				this.nodeVertAlign = 3;
			}
		}
	}
	
	public void layoutChildNodes(ProcessedNode parentNode)
	{
		rc.getLogger().log(1,"-------------Layout nodes using Linear Algorithm-----------");
		Rectangle2D rect_parent = parentNode.getRect();
		rc.getLogger().log(1,"Parent Rectangle="+rect_parent);
		int totalHeight = 0, totalWidth = 0;
		int width_parent = (int)rect_parent.getWidth();
		int height_parent = (int)rect_parent.getHeight();
		int x_parent = (int)rect_parent.getX();
		int y_parent = (int)rect_parent.getY();		

		int width = width_parent;
		int height = height_parent;
				
		childNodes = parentNode.getChildNodes();
		noOfNodes = childNodes.size();
		
		int i;		
		for(i = 0; i < noOfNodes; i++)
		{
			childNode = childNodes.get(i);
			rc.getLogger().log(1,"child node "+childNode.getName());
			DiagramBuilderHelper.calculateNodeRect(childNode, x_parent, y_parent, width_parent, height_parent);
			rc.getLogger().log(1,"initial child node rect for node "+childNode.getName()+"="+childNode.getRect());
			// The totals are ints, so each += truncates after adding the child's double size.
			totalHeight += childNode.getRect().getHeight();
			totalWidth += childNode.getRect().getWidth();
		}
		
		// The from-right and from-bottom directions match neither branch, so their children keep
		// the rectangles from the first sizing pass.
		if(dir == DIR_FROM_TOP)
		{
			// Each pass lowers the height offered to the children by one unit and recomputes every
			// child, until their heights sum to at most the parent's height. The x, y and width
			// passed stay the parent's. For example, with a parent 100 high and children summing
			// to 104, passes at 99, 98 and so on continue until the sum is 100 or less.
			while(totalHeight > height_parent)//shrink the size
			{
				totalHeight = 0;
				height --;
				
				for(i = 0; i < noOfNodes; i++)
				{
					childNode = childNodes.get(i);
					DiagramBuilderHelper.calculateNodeRect(childNode, x_parent, y_parent, width_parent, height);
					rc.getLogger().log(1," child node rect for node "+childNode.getName()+"="+childNode.getRect());
					totalHeight += childNode.getRect().getHeight();
				}
				rc.getLogger().log(1,"totalHeight="+totalHeight);
			}
			
			int dx = (int)rect_parent.getX();
			int dy = (int)rect_parent.getY();
			
			// Stacks the children from the parent's top-left corner, each one below the previous
			// one's truncated height: for a parent at (10, 20) with child heights 30 and 40, the
			// children go to y 20 and y 50, both at x 10. getRect must return a Rectangle2D.Float
			// for the cast.
			for(i = 0; i < childNodes.size(); i++)
			{
				ProcessedNode node = childNodes.get(i);
				Rectangle2D.Float rect = (Rectangle2D.Float)node.getRect();
				int incr = (int)node.getRect().getHeight();
				rect.x = dx;
				rect.y = dy;
				dy = dy + incr;
				node.setRect(rect);
				rc.getLogger().log(1," node rectangle named "+node.getName()+"="+rect);
			}
		}
		else if(dir == DIR_FROM_LEFT)
		{
			// This is the same shrinking as in the from-top branch, applied to width, so each pass
			// re-sizes the children with one less unit of width.
			while(totalWidth > width_parent)//shrink the size
			{
				totalWidth = 0;
				width--;
				
				for(i = 0; i < noOfNodes; i++)
				{
					childNode = childNodes.get(i);
					DiagramBuilderHelper.calculateNodeRect(childNode, x_parent, y_parent, width, height_parent);
					totalWidth += childNode.getRect().getWidth();
				}
			}
			
			int dx = (int)rect_parent.getX();
			int dy = (int)rect_parent.getY();			
			for(i = 0; i < childNodes.size(); i++)
			{
				ProcessedNode node = childNodes.get(i);
				Rectangle2D.Float rect = (Rectangle2D.Float)node.getRect();
				int incr = (int)node.getRect().getWidth();
				rect.x = dx;
				rect.y = dy;
				dx = dx + incr;
				node.setRect(rect);
				rc.getLogger().log(1," node rectangle named "+node.getName()+"="+rect);
			}
			
			// Only this direction aligns the children across the row, using the parent's height
			// and nodeVertAlign.
			alignNodesVertically(height_parent, childNodes, nodeVertAlign);
		}
	}//method
}//class
