/*
 * Turns a diagram's processed node tree into shapes. build sizes the root node to the diagram's
 * rectangle at the origin and walks the tree depth first. Each node's layout algorithm handles its
 * children, and text and shape nodes are collected into groups keyed by node name and numbered in
 * visit order. Each group, taken in the order its name was first met, gets fill and line colors
 * from its style label and goes to a ShapeBuilder whose shapes are appended to the diagram. The
 * diagram's root node and rectangle must be set before build.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

public class DiagramBuilder {
	Diagram diagram;
	/**
	 * Groups of collected nodes by name; presNodes keeps the names in first-seen order, which the
	 * HashMap does not.
	 */
	HashMap<String, ArrayList<ProcessedNode>> presentationNodes = new HashMap<String, ArrayList<ProcessedNode>>();
	ArrayList<String> presNodes = new ArrayList<String>();
	Context context;
	/**
	 * Running 1-based visit number. It and both collections are never cleared, so a second build
	 * would collect every node again.
	 */
	int order = 0;
	public DiagramBuilder(Diagram diagram, Context context){
		this.diagram = diagram;
		this.context = context;
		
	}
	public void build(){
		buildShapes();
	}
	
	private void buildShapes(){
		ShapeBuilder sb  = null;
		ProcessedNode rootNode = diagram.getRootNode();
        rootNode.setRect(new Rectangle2D.Float(0, 0, diagram.getRect().width, diagram.getRect().height));
        layoutChildNodes(rootNode);
        for (int i = 0; i < presNodes.size(); i++)
        {
            String type = presNodes.get(i);
            context.getLogger().log(1, "buildShapes with type="+type);
            setNodesColors(presentationNodes.get(type));
            
            sb = new ShapeBuilder(presentationNodes.get(type), context);
            ArrayList logicShapes = sb.build(diagram);
            diagram.getShapes().addAll(logicShapes);
        
        }
		
	}
	/**
	 * The first node's style label chooses the colors for the whole group. Example: with 3 nodes
	 * and only 2 fill colors returned, the third node keeps its existing fill. An empty group or a
	 * null label leaves every node unchanged.
	 */
	private void setNodesColors(ArrayList nodes)
    {
        ArrayList fillColors;
        ArrayList lineColors;
        fillColors = new ArrayList();
        lineColors = new ArrayList();

        if (nodes.size() > 0)
        {
            ProcessedNode node = (ProcessedNode)nodes.get(0);
            String styleName = node.getStyleLabelName();
            NodesColorManager cm = new NodesColorManager(diagram);

            if (styleName != null)
            {
                fillColors = cm.getNodesFillColors(styleName, nodes.size());
                lineColors = cm.getNodesLineColors(styleName, nodes.size());

                for (int i = 0; i < nodes.size(); i++)
                {
                    ProcessedNode current = (ProcessedNode)nodes.get(i);
                   
                    if (i < fillColors.size())
                        current.setFillColor((Color)fillColors.get(i));

                    if (i < lineColors.size())
                        current.setLineColor((Color)lineColors.get(i));
                }

            }
        }
    }

	private void layoutChildNodes(ProcessedNode parentNode)
    {
        ArrayList childNodes = parentNode.getChildNodes();
        
        // algorithm types: 1 snake, 4 linear, 7 cycle, 6 connector, 5 composite, 2 text, 3 text callout
        int alType = parentNode.getLayoutAlgorithm().getType();
        
        // Each branch casts to the class that matches the type code, so a node's algorithm object
        // must agree with its getType value.
        if(alType == Algorithm.SNAKE_ALG){
        	SnakeAlgorithm snake = (SnakeAlgorithm)parentNode.getLayoutAlgorithm();
        	snake.layoutChildNodes(parentNode);
        }
        else if(alType == Algorithm.LINEAR_ALG){
        	LinearAlgorithm linear = (LinearAlgorithm)parentNode.getLayoutAlgorithm();
        	linear.layoutChildNodes(parentNode);
        }
        else if(alType == Algorithm.CYCLE_ALG){
        	CycleAlgorithm cycle = (CycleAlgorithm)parentNode.getLayoutAlgorithm();
        	cycle.layoutChildNodes(parentNode);
        }
        else if(alType == Algorithm.CONNECTION_ALG){
        	ConnectionAlgorithm ca = (ConnectionAlgorithm)parentNode.getLayoutAlgorithm();
        	ca.layoutChildNodes(parentNode);
        }
        else if(alType == Algorithm.COMPOSITE_ALG){
        	CompositeAlgorithm ca = (CompositeAlgorithm)parentNode.getLayoutAlgorithm();
        	ca.layoutChildNodes(parentNode);
        }
        
		else if(parentNode.getLayoutAlgorithm().getType() == Algorithm.TXT_ALG || parentNode.getLayoutAlgorithm().getType() == Algorithm.SP_ALG){
	
            if (parentNode.getLayoutAlgorithm().getType() == Algorithm.TXT_ALG)
            {
                Integer value = DiagramBuilderHelper.getNodeDimensionValue(parentNode, "primFontSz", null, null, null);

                if (value != null)
                    parentNode.setPrimFontSz(value);

                value = DiagramBuilderHelper.getNodeDimensionValue(parentNode, "secFontSz", null, null, null);

                if (value != null)
                    parentNode.setSecFontSz(value);
            }

            // Text nodes join a group only when marked as presentation nodes; shape nodes always
            // join.
            if (parentNode.isPresentation() || parentNode.getLayoutAlgorithm().getType() == Algorithm.SP_ALG)
            {
                order++;
                parentNode.setOrder(order);

                String type = parentNode.getName();
                ArrayList list = (ArrayList)presentationNodes.get(type);

                if (list == null)
                {
                    list = new ArrayList();
                    presNodes.add(type);
                    presentationNodes.put(type, list);
                }

                list.add(parentNode);
            }
		
		
		}
       
       // Children are visited after the parent's own step, giving a pre-order walk that fixes the
       // order numbers.
       for(int i=0; i<childNodes.size(); i++){
    	   ProcessedNode childNode = (ProcessedNode)childNodes.get(i);
    	   layoutChildNodes(childNode);
       }
    }

	
}
