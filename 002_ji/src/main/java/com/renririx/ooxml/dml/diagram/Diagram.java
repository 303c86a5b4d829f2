/*
 * Loads a DrawingML diagram referenced from a presentation slide and keeps its model for later
 * layout and shape building. The constructor resolves the colors, quick-style, data and layout
 * parts through the slide's relationships and hands each one to a parser that is given this
 * object. It then links the data points into a tree rooted at the first point of type 3. Points
 * and connections live in two flat lists that lookups scan linearly, and each walk first sorts the
 * shared connections list in place, so traversal follows the Connection ordering. Style labels are
 * kept by name, and the processed root node, bounds and built shapes are stored for the builder.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.Shape;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Diagram{

	SlideTemplate parentSlide;
	Context context;
	/**
	 * Direction flags; direction starts as DIR_LTR and no method in this class changes it.
	 */
	public static final int DIR_LTR = 1;
	public static final int DIR_RTL = 2;
	int direction = DIR_LTR;
	
	/**
	 * Flat store of the parsed points; model IDs are matched by linear scan, so with duplicate IDs
	 * the first point in list order wins.
	 */
	ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();
	/**
	 * Edges between points by source, destination and sibling ID; the lookup methods reorder this
	 * list in place when they sort it.
	 */
	ArrayList<Connection> connections = new ArrayList<Connection>();
	Rectangle2D.Float rect = new Rectangle2D.Float();
	/**
	 * One label per name: addStyleLabel replaces an existing entry, while appendStyle merges into
	 * it.
	 */
	HashMap<String,  StyleLabel> styleLabels = new HashMap<String, StyleLabel>();	
	ProcessedNode rootNode;
	ArrayList<Shape> shapes = new ArrayList<Shape>();
	DataPoint rootDataPoint;
	/**
	 * Requires a PML context, because only then is parentRm taken from the current slide, and
	 * every part URI below is resolved through it.
	 */
	public Diagram(XmlElement diagramElm, Context context){
		this.context = context;
		RelationshipManager parentRm = null;
		// type 1: presentation (PML) context
		if(context.getType() == Context.TYPE_PML)
			parentRm = ((PmlContext)context).getCurrentSlide().getRelationshipManager();
		// Each attribute of relIds names a slide relationship whose target is the URI of one
		// diagram part.
		XmlElement relIds = diagramElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram", "relIds");
		
		String clrsRelId = relIds.getAttribute(null, "r:cs", true);
        String clrURI = parentRm.getRelationship(clrsRelId).getTarget();
        context.getPackageReader().getInputStream(clrURI);
        DiagramColors colors = new DiagramColors(context, clrURI, this);
        colors.parse();
        
        String qstyleRelId = relIds.getAttribute(null, "r:qs", true);
        String qstyleURI = parentRm.getRelationship(qstyleRelId).getTarget();
        context.getPackageReader().getInputStream(qstyleURI);
        DiagramStyle style = new DiagramStyle(context, qstyleURI, this);
        style.parse();

        String dataRelId = relIds.getAttribute(null, "r:dm", true);
        String dataURI = parentRm.getRelationship(dataRelId).getTarget();
        context.getPackageReader().getInputStream(dataURI);
        DiagramData data = new DiagramData(context, dataURI, this);
        data.parse();
        // buildDataModel works from the points and connections held here, so it runs after the
        // data part is parsed and before the layout part.
        buildDataModel();
        
        String layRelId = relIds.getAttribute(null, "r:lo", true);
        String layURI = parentRm.getRelationship(layRelId).getTarget();
        context.getPackageReader().getInputStream(layURI);
        DiagramLayout layout = new DiagramLayout(context, layURI, this);
        layout.parse();
	}
	/**
	 * Takes the first point of type 3 in list order as the root and wires child and sibling links
	 * beneath it; if no point has that type, get(0) throws IndexOutOfBoundsException.
	 */
	public void buildDataModel(){
		ArrayList<DataPoint> roots = new ArrayList<DataPoint>();
		final int FULL = 3;
		roots = getDataPointsByType(FULL);
		rootDataPoint = roots.get(0);
		connectDataPoints(rootDataPoint);
	}
	
	/**
	 * Returns only the direct destinations of the point's non-presOf connections; the recursive
	 * calls visit each descendant, but their lists are not merged into the result.
	 */
	private ArrayList<DataPoint> getChildDataPoints(DataPoint dataPoint)
    {
        ArrayList<DataPoint> dataPoints = getDestPoints(dataPoint.getModelID());
        for (int i = 0; i < dataPoints.size(); i++)
        {
            getChildDataPoints(dataPoints.get(i));
        }
        return dataPoints;

    }
	
	/**
	 * Returns the type 2 points with the given presentation name that have a connection from node
	 * and whose associated point has type dpType. With a null node, nothing is returned.
	 */
	public ArrayList<DataPoint> getDataPoints(String name, int dpType, String presName, DataPoint node){
		Collections.sort(connections);
		ArrayList<DataPoint> points = new ArrayList<DataPoint>();
		for(int i=0;i<dataPoints.size();i++){
			
			DataPoint dataPoint = dataPoints.get(i);
			
			// point type 2: presentation node point
			if(dataPoint.getPointType() == 2 && dataPoint.getPresName().equals(presName) ){
			
				if (node != null)
                {
					String nodeId = node.getModelID();
                    //find connection to dataPoint if any of them == data point then add it
                    String currentId = dataPoint.getModelID();
                    for( int j=0; j<connections.size(); j++ )
                    {
                        Connection connection = connections.get(j);
                        // A point is added once per matching connection, so a duplicate edge
                        // yields a duplicate entry.
                        if (connection.getSrcId().equals(nodeId) && connection.getDestId().equals(currentId))
                        	if (getDataPointByModelId(dataPoint.getAssocPointID()).getPointType() == dpType)
                        		points.add(dataPoint);
                    }
                }
			}
			
		}
		return points;
		
	}
	/**
	 * Like getDataPoints but without the associated-type filter, and a null node returns every
	 * type 2 point whose presentation name equals the layout node's name.
	 */
	public ArrayList<DataPoint> getNodeData(LayoutNode layoutNode , DataPoint node){
	     Collections.sort(connections);
	     ArrayList<DataPoint> list = new ArrayList<DataPoint>();
	     String name = layoutNode.getName();
        for (int i = 0; i < dataPoints.size(); i++)
        {
            DataPoint data = dataPoints.get(i);
                        
            // point type 2: presentation node point
            if (data.getPointType() == 2 && data.getPresName().equals(name))
            {
                if (node != null)
                {
                    String nodeId = node.getModelID();
                    //find connection to dataPoint if any of them == data point then add it
                    String currentId = data.getModelID();
                    for( int j=0; j<connections.size(); j++ )
                    {
                        Connection connection = connections.get(j);
                        if (connection.getSrcId().equals(nodeId) && connection.getDestId().equals(currentId))
                            list.add(data);
                    }
                }
                else
                    list.add(data);
                //NOTE: do we want to break now? will continue on the search to see if another one is there
            }   
        }
       
        return list;
        
	    
	}
	public ArrayList<DataPoint> getDataPoints(){
		return this.dataPoints;
	}
	
	public void addDataPoint(DataPoint dataPoint){
		this.dataPoints.add(dataPoint);
	}
	 public ArrayList<DataPoint> getDataPointsByType(int dataPointType)
     {
         ArrayList<DataPoint> list = new ArrayList<DataPoint>();

         for (int i = 0; i < dataPoints.size(); i++)
         {
             DataPoint presPoint = dataPoints.get(i);

             if (presPoint.getPointType() == dataPointType)
                 list.add(presPoint);
         }
        
         return list;
     }
	/**
	 * Returns the first point with this model ID, or null when none matches.
	 */
	public DataPoint getDataPointByModelId(String id)
    {
        for (int i = 0; i < dataPoints.size(); i++)
        {
            DataPoint point = dataPoints.get(i);
            
            if (point.getModelID().equals(id))
                return point;
        }
        // It may occur if the diagram data is not constructed completely

        return null;
    }
	
	
	
	 /**
	  * Finds the first point associated with id whose presentation name equals layoutName. With a
	  * null layoutName, it instead takes the first associated point whose presStyle is non-empty.
	  */
	 public DataPoint getPresPointForAsscPoint(String id, String layoutName)
     {
        
         for (int i = 0; i < dataPoints.size(); i++)
         {
             DataPoint point = dataPoints.get(i);

             if (layoutName != null)
             {
                 if (point.getAssocPointID() != null && point.getAssocPointID().equals(id) && layoutName.equals(point.getPresName()))
                     return point;
             }
             else
             {
                 if (point.getAssocPointID() != null && point.getAssocPointID().equals(id) && point.getPresStyle() != null && !point.getPresStyle().equals(""))
                     return point;
             }
         }

         return null;
     }
	public ArrayList<Connection> getConnections(){
		return connections;
	}
	public void addConnections(Connection connection){
		this.connections.add(connection);
	}
	
	/**
	 * Collects the sibling point named by each non-presOf connection leaving nodeId; a sibling ID
	 * with no matching point adds null.
	 */
	public ArrayList<DataPoint> getSibPoints(String nodeId){
		ArrayList<DataPoint> list = new ArrayList<DataPoint>();
        Collections.sort(connections);

        for (int i = 0; i < connections.size(); i++)
        {
            Connection connection = connections.get(i);

            if (connection.getSrcId().equals(nodeId) && !connection.getType().equals("presOf"))
                list.add(getDataPointByModelId(connection.getSibId()));
        }
        return list;
	}
	
	/**
	 * Depth-first: each non-presOf edge from rootData adds its destination as a child, sets that
	 * child's sibling from sibId, then recurses. Children are added in the sorted connection
	 * order, and the edges reached from the root must not form a cycle, or the recursion never
	 * ends.
	 */
	public void connectDataPoints(DataPoint rootData){
		String currentID = rootData.getModelID();
        
        Collections.sort(connections);

        for (int i = 0; i < connections.size(); i++)
        {
            Connection connection = connections.get(i);

            if (connection.getSrcId().equals(currentID) && !connection.getType().equals("presOf"))
            {
                DataPoint currentData = getDataPointByModelId(connection.getDestId());
                rootData.addChildDataPoint(currentData);
                DataPoint currentSibData = getDataPointByModelId(connection.getSibId());
                currentData.setSibDataPoint(currentSibData);               
                connectDataPoints(currentData);
                
            }
        }
		
	}
	/**
	 * One level of the walk in connectDataPoints without linking anything; the result may hold
	 * null when a destination ID matches no point.
	 */
	public ArrayList<DataPoint> getDestPoints(String nodeId){
		
		ArrayList<DataPoint> list = new ArrayList<DataPoint>();
        Collections.sort(connections);

        for (int i = 0; i < connections.size(); i++)
        {
            Connection connection = connections.get(i);

            if (connection.getSrcId().equals(nodeId) && !connection.getType().equals("presOf"))
            {
            	DataPoint data = getDataPointByModelId(connection.getDestId());
                list.add(data);
            }
        }
       
        return list;
    
	}
	
	/**
	 * Unlike getDestPoints, this includes presOf edges and keeps only destinations of the given
	 * point type.
	 */
	public ArrayList<DataPoint> getDestPointsBySrcPoint(String nodeId, int pointType)
    {
        ArrayList<DataPoint> list = new ArrayList<DataPoint>();
        Collections.sort(connections);

        for (int i = 0; i < connections.size(); i++)
        {
            Connection connection = connections.get(i);

            if (connection.getSrcId().equals(nodeId))
            {
            	DataPoint data = getDataPointByModelId(connection.getDestId());

                if (data.getPointType() == pointType)
                    list.add(data);
            }
        }

        return list;
    }
	
	public Rectangle2D.Float getRect(){
		return rect;
	}
	public void setRect(Rectangle2D.Float rect){
		this.rect  = rect;
	}
	public void addStyleLabel(StyleLabel styleLabel){
		this.styleLabels.put(styleLabel.getName(), styleLabel);
		
		
	}
	public StyleLabel getStyleLabel(String name){
		return styleLabels.get(name);
	}
	/**
	 * If no label has this name, the given one is stored. Otherwise its ten drawing properties are
	 * copied onto the existing label, so any code already holding that object sees the new values.
	 */
	public void appendStyle(StyleLabel style){
		StyleLabel orig = styleLabels.get(style.getName());
		if(orig == null){
			this.styleLabels.put(style.getName(), style);
		}
		else{
			
				orig.setFontColor(style.getFontColor());
				orig.setFontName(style.getFontName());
				orig.setLineEndCap(style.getLineEndCap());
				orig.setLineJoin(style.getLineJoin());
				orig.setMiterLimit(style.getMiterLimit());
				orig.setStroked(style.isStroked());
				orig.setStrokeColor(style.getStrokeColor());
				orig.setDashPattern(style.getDashPattern());
				orig.setLineWidth(style.getLineWidth());
				orig.setFillStyle(style.getFillStyle());
			
		}
	
	}
	
	 public ProcessedNode getRootNode() {
			return rootNode;
		}
		public void setRootNode(ProcessedNode rootNode) {
			this.rootNode = rootNode;
		}
		public ArrayList<Shape> getShapes(){
			return this.shapes;
		}
		public void setShapes(ArrayList<Shape> shapes){
			this.shapes = shapes;
		}
		public void addShape(Shape shape){
			shapes.add(shape);
		}
	public int getDirection() {
			return direction;
		}
	public DataPoint getRootDataPoint(){
		return this.rootDataPoint;
	}
	
}
