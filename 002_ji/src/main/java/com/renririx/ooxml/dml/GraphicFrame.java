/*
 * Parses a graphic frame. Its transform goes into GraphicFrameProperties, then the graphicData uri
 * selects what the frame holds. That content is built and kept in graphic together with a matching
 * type code. Tables and freshly laid out diagrams are built from the XML. OLE objects, charts and
 * cached diagrams are reached through relationship ids resolved with the current slide's
 * relationship manager. For diagrams laid out here, the frame position and size must be parsed
 * first, because they become the diagram's rectangle.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.chart.ChartBuilder;
import com.renririx.ooxml.dml.diagram.Diagram;
import com.renririx.ooxml.dml.diagram.DiagramBuilder;
import com.renririx.ooxml.dml.diagram.DrawingBuilder;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;

public class GraphicFrame
{
	public static final int TYPE_TABLE		= 1;
	public static final int TYPE_CHART		= 2;
	public static final int TYPE_DIAGRAM	= 3;
	public static final int TYPE_OLE 		= 4;
	
	private GraphicFrameProperties 	frameProperties     	= null;
	/**
	 * Stays -1 when the uri is none of the four handled kinds; parse still returns true in that
	 * case.
	 */
	private int frameType									= -1;
	/**
	 * Depending on frameType, holds a Table, a VML Picture (possibly null), the chart builder's
	 * result, the drawing builder's result, or a Diagram.
	 */
	private Object graphic									= null;
	
	protected PmlContext context							= null;
	/**
	 * Set only for presentation contexts; the OLE, chart and cached diagram branches read it.
	 */
	protected RelationshipManager rm						= null;
		
	public GraphicFrame()
	{	
		
	}
	
	public GraphicFrame(XmlElement root, Context context)
	{
		// The relationship manager must be set before parse, because the branches below use it.
		if(context.getType() == Context.TYPE_PML)
			rm 		= ((PmlContext)context).getCurrentSlide().getRelationshipManager();
		
		parse(root, context);
	}
	
	
	private boolean parse(XmlElement root, Context context)
	{

		if (root == null)
		{
			if (context != null)
			{
				// Logging needs a context, so a null context is tolerated here.
				context.getLogger().log(1, "GraphicFrame.java parse(XmlElement ,SlideTemplate) : XmlElement Is null");
			}
			return false;
		}
		
		XmlElement node = null;
		
		//Frame Properties
		frameProperties = new GraphicFrameProperties();
		node = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "xfrm");
		// Runs before the graphic check, so frame properties exist even when parse returns false
		// later.
		frameProperties.parseFrameTransform(node, context);
		
		node = root.getChild("http://schemas.openxmlformats.org/drawingml/2006/main" , "graphic");
		if(node == null)
			return false;
		node = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "graphicData");
		if(node == null)
			return false;
		if(!node.hasAttribute(null, "uri"))
			return false;
		
		//frame type
		String uriAtt					= node.getAttribute(null, "uri", false);
		if(uriAtt.equals("http://schemas.openxmlformats.org/drawingml/2006/table"))
		{
			//table
			this.frameType				= TYPE_TABLE;
			node						= node.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tbl");
			graphic 					= new Table(node, context);
		}
		else if(uriAtt.equals("http://schemas.openxmlformats.org/presentationml/2006/ole"))
		{
			//ole object
			this.frameType				= TYPE_OLE;
			
		     node						= node.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "oleObj");
		     // EmbeddedObject moves the shared OLE index forward, so each OLE frame parsed takes
		     // the next VML shape.
		     graphic					= new EmbeddedObject(node , context , rm).getPicture();
		}
		else if(uriAtt.equals("http://schemas.openxmlformats.org/drawingml/2006/chart"))
		{
			//chart
			this.frameType 				= TYPE_CHART;			
			
			XmlElement chartNode		= node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart" , "chart");
			// The r:id attribute names the relationship whose target is the chart part handed to
			// the builder.
			String chartId				= chartNode.getAttribute(null, "r:id", true);
			
			String chartPartUri			= rm.getRelationship(chartId).getTarget();
			ChartBuilder builder 		= new ChartBuilder();
			graphic						= builder.parse(chartPartUri, context);
		}
		else if(uriAtt.equals("http://schemas.openxmlformats.org/drawingml/2006/diagram"))
		{
			//Diagram
			this.frameType				= TYPE_DIAGRAM;
			
			//use the cached drawing part
			if(context.getRenderingContext().isUseDiagramCache())
			{
				XmlElement dgmRelNd			= node.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram" , "relIds");
				// The target of the r:dm relationship is the part the drawing builder parses.
				String dgmRelId				= dgmRelNd.getAttribute(null, "r:dm", true);
				
				String dgmPartUri			= rm.getRelationship(dgmRelId).getTarget();		
				DrawingBuilder builder 		= new DrawingBuilder();
				graphic						= builder.parse(dgmPartUri, context , rm);
			}
			else //otherwise parse and lay out the diagram
			{
				Diagram diagram	= new Diagram(node , context);
				
				//set diagram rectangle
				Rectangle2D.Float rect     	= new Rectangle2D.Float();
				// A frame at left 100 and top 50, 400 wide and 300 tall, gives the rectangle (100,
				// 50, 400, 300) in whatever units frameProperties returns.
				rect.x 						= frameProperties.getLeft();
				rect.y 						= frameProperties.getTop();
				rect.width 					= frameProperties.getWidth();			
				rect.height 				= frameProperties.getHeight();
				diagram.setRect(rect);
				
				DiagramBuilder diagramBuilder = new DiagramBuilder(diagram, context);
				diagramBuilder.build();
				
				// The diagram is stored only after build has run on it.
				graphic						= diagram;
			}
		}
			
		return true;
	}
	
	public GraphicFrameProperties getFrameProperties()
	{
		return frameProperties;
	}

	public void setFrameProperties(GraphicFrameProperties frameProperties)
	{
		this.frameProperties = frameProperties;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public Object getGraphic()
	{
		return graphic;
	}

	public void setGraphic(Object graphic)
	{
		this.graphic = graphic;
	}
	

	
	
}
