package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Lays out the child nodes of a diagram node in rows that wrap ("snake") once a row is full. Only
 * the end-of-canvas break point with row flow does any positioning; the other modes leave the
 * child rectangles as sized by DiagramBuilderHelper.
 */
public class SnakeAlgorithm extends Algorithm
{
	//starting point to begin the snaking
	//the width of each row varies, depending on the number of children,
	//consequently, the layout can start from 
	//balanced (which snakes when half of the children are in one row),
	//the end of the canvas
	//or when a specific point is reached
	public static final int START_SNAKE_BALANCED = 1;
	public static final int START_SNAKE_END_CANVAS = 2;
	
	//valid only if bkPt is specified as fixed
	public static final int START_SNAKE_FIXED = 3;
	
	//where to begin layout
	public static final int GROW_DIR_TOP_LEFT = 1;
	public static final int GROW_DIR_TOP_RIGHT = 2;
	public static final int GROW_DIR_BOTTOM_LEFT = 3;
	public static final int GROW_DIR_BOTTOM_RIGHT = 4;
	
	//direction of layout
	public static final int FLOW_DIR_ROW = 1;
	public static final int FLOW_DIR_COL = 2;
	
	/**
	 * pointToSnake, growCorner and flowDirection hold one of the constants above. Unrecognised
	 * attribute values leave these defaults in place.
	 */
	private int pointToSnake = SnakeAlgorithm.START_SNAKE_END_CANVAS;
	/**
	 * Parsed from the "fixed" parameter but not read by the layout code.
	 */
	private int snakeFixedBreakPoint = SnakeAlgorithm.START_SNAKE_END_CANVAS;
	private int growCorner = SnakeAlgorithm.GROW_DIR_TOP_LEFT;
	private int flowDirection = SnakeAlgorithm.FLOW_DIR_ROW;
	private Context context;
	
	//the child node currently being processed
	ProcessedNode childNode = null;
	
	public SnakeAlgorithm(Context context)
	{
		super();
		// Type code 1 identifies the snake algorithm; SpaceAlgorithm uses 3.
		this.type = SNAKE_ALG;
		this.context = context;
	}
	
	@Override
	public void setParameters()
	{
		// Maps the "bkpt" parameter onto the START_SNAKE_* constants. A missing or unknown value
		// keeps the end-of-canvas default.
		String value = parameters.get("bkpt");

		if (value != null)
		{
			if (value.equals("bal"))
				pointToSnake = START_SNAKE_BALANCED;
			else if (value.equals("endCnv"))
				pointToSnake = START_SNAKE_END_CANVAS;
			else if (value.equals("fixed"))
				pointToSnake = START_SNAKE_FIXED;
		}
		
		// Integer.parseInt throws NumberFormatException if the "fixed" value is not an integer.
		if (parameters.get("fixed") != null)
			snakeFixedBreakPoint = Integer.parseInt(parameters.get("fixed"));
		
		value = parameters.get("grDir");
		
		if (value != null)
		{
			if (value.equals("tL"))
				growCorner= GROW_DIR_TOP_LEFT;
			else if (value.equals("tR"))
				growCorner = GROW_DIR_TOP_RIGHT;
			else if (value.equals("bL"))
				growCorner = GROW_DIR_BOTTOM_LEFT;
			else if (value.equals("bR"))
				growCorner = GROW_DIR_BOTTOM_RIGHT;
		}
		
		value = parameters.get("flowDir");
		
		if (value != null)
		{
			if (value.equals("row"))
				flowDirection = FLOW_DIR_ROW;
			else if (value.equals("col"))
				flowDirection = FLOW_DIR_COL;
		}
		
		
	}
	
	//snake the nodes
	public void layoutChildNodes(ProcessedNode node)
	{
		context.getLogger().log(1,"-------------Layout nodes using Snake Algorithm-----------");
		
		// These stay null if every child is the reference node. The end-of-canvas row layout then
		// throws a NullPointerException when it unboxes them.
		Integer nodeWidth = null;
		Integer nodeHeight = null;
		
		ArrayList<ProcessedNode> children = node.getChildNodes();

		// With no children there is nothing to size or place, so the node is left unchanged.
		int num = children.size();
		
		if (num == 0)
			return;
		
		Rectangle2D mainRect = node.getRect();
		
		context.getLogger().log(1,"Main Rectangle="+mainRect);
		
		//the boundaries of the area that can be occupied by the child nodes
		int mainWidth = (int)mainRect.getWidth();
		int mainHeight = (int)mainRect.getHeight();
		int mainXOff = (int)mainRect.getX();
		int mainYOff = (int)mainRect.getY();
		int x = 0;
		int y = 0;
		
		//create the rectangles for the nodes
		ArrayList<Rectangle2D> rectList = new ArrayList<Rectangle2D>();
		
		//determine the reference node
		ArrayList<Constraint> list = node.getConstraints().get("self,"+node.getName()+",sp");
		//there is only one constraint for the sibTrans amount
		Constraint constraint = list.get(0);
		// The first "sp" constraint names the child whose width becomes the spacing between nodes.
		// The lookup assumes that constraint exists; a missing list throws.
		String refForName = constraint.getRefForName();
		String refType = constraint.getRefType();
		int refDimension = 0;
		
		//the nodes to be laid out (without the reference)
		ArrayList<ProcessedNode> nodes = new ArrayList<ProcessedNode>();
		
		// Stays 1 until the shrink loop recomputes it, so the first fit test assumes one node per
		// line and no spacing term.
		int nodesPerLine = 1;//default value is 1
		
		ProcessedNode nextNode = null;
		
		//obtain the default width and default height of the child nodes
		for (int i = 0; i < num; i++)
		{
			childNode = children.get(i);
			
			//First determine the size of each child node
			DiagramBuilderHelper.calculateNodeRect(childNode,mainXOff,mainYOff,mainWidth,mainHeight);
			
			context.getLogger().log(1,"initial child node rect for node "+childNode.getName()+"="+childNode.getRect());
			
			//record the reference dimension or the size of a regular node
			if (refForName.equals(childNode.getName()))
			{
				if (refType.equals("w"))//width
				 refDimension = (int)childNode.getRect().getWidth(); 
			}
			else//regular node
			{
				nodes.add(childNode);
				// Every regular child overwrites these, so the last regular child's size is used
				// for all nodes. This assumes every regular child has the same size.
				nodeHeight = (int)childNode.getRect().getHeight();
				nodeWidth = (int)childNode.getRect().getWidth();
			}
			
		}
		
		
		// Counts only the nodes being laid out; the reference node is excluded.
		int numChildren = nodes.size();
		
		
		
		if (pointToSnake == SnakeAlgorithm.START_SNAKE_END_CANVAS)
		{
			if (flowDirection == SnakeAlgorithm.FLOW_DIR_ROW)
			{
				//number of nodes that fit on one row
				int nodesInRow = mainWidth/(nodeWidth+refDimension*(nodesPerLine-1));
				//determine the number of rows needed
				int row = (int)Math.ceil((double)numChildren/nodesInRow);
				// Example: 5 nodes, 3 per row, height 40, spacing 10 gives 2 rows and 2*40+10 =
				// 90.
				int spaceUsedH = row*nodeHeight+refDimension*(row-1);
				
				int spaceUsedW = nodesPerLine*nodeWidth+refDimension*(nodesPerLine-1);
				
				// The available width is reduced by one unit per pass until the rows fit; the
				// height is passed through unchanged.
				int desiredWidth = mainWidth;
				int desiredHeight = mainHeight;
				
				//while they do not fit, shrink
				while ( (spaceUsedH > mainHeight) || (spaceUsedW > mainWidth) )
				{
					//the space is too small so shrink the width of the nodes
					desiredWidth--;
					
					//resize the nodes
					for (int j = 0; j < num; j++)
					{
						// Re-sizes every child, including the reference, against the reduced
						// width. The spacing then shrinks along with the nodes.
						childNode = children.get(j);
						
						//First determine the size of each child node
						DiagramBuilderHelper.calculateNodeRect(childNode,mainXOff,mainYOff,desiredWidth,desiredHeight);
						
						if (refForName.equals(childNode.getName()))
						{
							if (refType.equals("w"))//width
							 refDimension = (int)childNode.getRect().getWidth(); 
						}
						else//regular node
						{
							nodeWidth = (int)childNode.getRect().getWidth();
							nodeHeight = (int)childNode.getRect().getHeight();
						}
					}//for
					
					//re-compute 
					nodesInRow = mainWidth/(nodeWidth+refDimension*(nodesPerLine-1));
					row = (int)Math.ceil((double)numChildren/nodesInRow);
					// Spreads the nodes evenly across the rows. Example: 7 nodes in 3 rows gives
					// ceil(7/3) = 3 per line.
					nodesPerLine = (int)Math.ceil((double)numChildren/row);
					spaceUsedH = row*nodeHeight+refDimension*(row-1);
					spaceUsedW = nodesInRow*nodeWidth+refDimension*(nodesInRow-1);
				}//while
				
				
				//create the node rectangles
				//centering
				int yCenter = (mainHeight-spaceUsedH)/2;
				
				for (int r = 0; r < row; r++)
				{
					//determine the x pos of the nodes on this row
					
					//for the last row, determine how many nodes go on that row
					if (r == row-1)
						nodesInRow = numChildren - r*nodesInRow;
					
					spaceUsedW = nodesInRow*nodeWidth+refDimension*(nodesInRow-1);
						
					//centering
					x = mainXOff+(mainWidth-spaceUsedW)/2;
					
					
					y = mainYOff+yCenter;
						
					//create the rectangles for the nodes on this row
					for (int n = 0; n < nodesInRow; n++)
					{
						Rectangle2D.Float rect = new Rectangle2D.Float();
						rect.width = nodeWidth;
						rect.height = nodeHeight;
						//only the top left grow direction is positioned
						if (this.growCorner == SnakeAlgorithm.GROW_DIR_TOP_LEFT)
						{
							rect.x = x+n*(nodeWidth+refDimension);
							// y already includes the vertical centring offset; each row adds one
							// node height plus one spacing.
							rect.y = y+r*(nodeHeight+refDimension);
						}
							
							
						context.getLogger().log(1,"node rectangle named "+rect);
					
						//add to list of rectangles
						rectList.add(rect);
							

					}//for each node of the line
					
					//reset y offset
					mainYOff = (int)mainRect.getY();
					//reset x offset
					mainXOff = (int)mainRect.getX();
				}//for each line	
				
				//assign rectangles
				for (int n = 0; n < numChildren; n++)
				{
					nextNode = nodes.get(n);
					Rectangle2D.Float r = new Rectangle2D.Float();
					r.x = (int)((Rectangle2D.Float)rectList.get(n)).getX();
					r.y = (int)((Rectangle2D.Float)rectList.get(n)).getY();
					r.width = (int)((Rectangle2D.Float)rectList.get(n)).getWidth();
					r.height = (int)((Rectangle2D.Float)rectList.get(n)).getHeight();
					nextNode.setRect(r);
				
					context.getLogger().log(1,"rectangle for node "+nextNode.getName()+"="+ r);
				}
			}//flow direction
			else if (flowDirection == SnakeAlgorithm.FLOW_DIR_COL)
			{
				
			}
		}
		else if (pointToSnake == SnakeAlgorithm.START_SNAKE_BALANCED)
		{
			
		}
		else if (pointToSnake == SnakeAlgorithm.START_SNAKE_FIXED)
		{
			
		}
	}

	public int getGrowCorner()
	{
		return growCorner;
	}

	public void setGrowCorner(int growCorner)
	{
		this.growCorner = growCorner;
	}
	public int getFlowDirection()
	{
		return flowDirection;
	}
	public int getPointToSnake()
	{
		return pointToSnake;
	}
	
	
	

}
