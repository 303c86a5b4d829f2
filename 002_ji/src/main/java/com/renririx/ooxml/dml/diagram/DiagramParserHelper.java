/*
 * Walks the children of a diagram layout definition element and applies each recognised child to
 * the enclosing LayoutNode. Nested layoutNode and forEach children are handed to LayoutNode and
 * ForEach, which parse in the current data point's context. Constraint lists, the chMax variable,
 * shape, presOf and alg children become settings on the parent layout node. parseAlgorithm maps an
 * alg type to an algorithm object, parseConstraints groups constraints under a composite key, and
 * getPointTypeName turns the point-type numbers used for presOf back into names.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class DiagramParserHelper {
	
	/**
	 * Passed on to every LayoutNode, ForEach, Choose and algorithm this helper creates.
	 */
	Context context;
	
	public DiagramParserHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Visits the children of parentNode in document order, and elements with other local names are
	 * skipped. parentType is not read here. The constrLst, varLst, shape, presOf and alg branches
	 * call parentLayoutNode directly, so it must be non-null whenever such a child appears.
	 */
	public void parseChilds(XmlElement parentNode,int parentType,DataPoint parentDataPoint,LayoutNode parentLayoutNode,ProcessedNode parentProcessedNode,Diagram diagram) {
		
		// Null namespace and name are passed here and in the sibling step at the loop end, so
		// every child is visited whatever its name.
		XmlElement childNode = parentNode.getChild(null,null);
		while(childNode != null) {
		
			//For layoutNode we create a new LayoutNode and parse it against the current processed node
			if(childNode.getLocalName().equals("layoutNode")) {
				// The new node takes parentLayoutNode as its parent and the current data point,
				// and parses against the current processed node.
				LayoutNode node = new LayoutNode(childNode,parentLayoutNode,diagram,context,parentDataPoint);
				node.parse(parentProcessedNode);
			}
			// for a forEach declaration we scan in the nested node
			else if(childNode.getLocalName().equals("forEach")) {
				// ForEach selects data points from parentDataPoint and runs parseChilds again on
				// its own children for each of them.
				ForEach forEach = new ForEach(childNode,context,parentLayoutNode,parentProcessedNode,diagram,parentDataPoint);
				forEach.parse();
			}
			else if(childNode.getLocalName().equals("choose")) {
				Choose choose = new Choose(childNode,context,parentLayoutNode,parentProcessedNode,diagram,parentDataPoint);
			}
			else if(childNode.getLocalName().equals("constrLst")) {
				HashMap<String,ArrayList<Constraint>> constraintsList = parseConstraints(childNode,parentLayoutNode);
				parentLayoutNode.setConstraints(constraintsList);
			}
			else if(childNode.getLocalName().equals("varLst")) {
				// Only chMax is read from the variable list, and all other variables are ignored.
				XmlElement chMax = childNode.getChild(null, "chMax");
				if(chMax != null) {
					// A missing val is stored as -1.
					int val = chMax.getIntAttribute(null,"val",-1);
					parentLayoutNode.setDefinedMaxChilds(val);
				}
			}
			else if(childNode.getLocalName().equals("shape")) {
				parseShape(childNode,parentLayoutNode);
			}
			else if(childNode.getLocalName().equals("presOf")) {
				String ptType = childNode.getAttribute(null, "ptType",true);
				// Stays 0 when ptType is absent or is not one of the names checked below.
				int presPointType = 0;
				if(ptType != null) {
					if(ptType != "")
						parentLayoutNode.setPresentation(true);
					// Both "node" and "node node" map to 1, so getPointTypeName(1) returns "node"
					// for either.
					if(ptType.equals("node"))
						presPointType = 1;
					else if(ptType.equals("pres"))
						presPointType = 2;
					else if(ptType.equals("doc"))
						presPointType = 3;
					else if(ptType.equals("parTrans"))
						presPointType = 4;
					else if(ptType.equals("sibTrans"))
						presPointType = 5;
					else if(ptType.equals("node node"))
						presPointType = 1;
				}
				
				// Set even when no ptType matched, which overwrites any earlier value with 0.
				parentLayoutNode.setPresPointType(presPointType);
				String axis = childNode.getAttribute(null, "axis",true);
				parentLayoutNode.setPresNodeAxis(axis);
				// Only an axis that is present and not empty marks the node as a presentation.
				if(axis != null && !axis.equals(""))
					parentLayoutNode.setPresentation(true);
				
				// Only the first space-separated value is used, so cnt="2 3" gives presCount 2.
				// Integer.parseInt throws NumberFormatException if that token is not an integer.
				String cnt = childNode.getAttribute(null, "cnt",true);
				String[] cntTokens = null;
				if(cnt != null && !cnt.equals("")) {
					cntTokens = cnt.split(" ");;
					if(cntTokens.length > 0)
						parentLayoutNode.setPresCount(Integer.parseInt(cntTokens[0]));
				}
				// Same rule as cnt: st="1 4" gives presStart 1.
				String st = childNode.getAttribute(null, "st",true);
				if(st != null && !st.equals("")) {
					String[] stTokens = st.split(" ");;
					if(stTokens.length > 0)
						parentLayoutNode.setPresStart(Integer.parseInt(stTokens[0]));
				}
			}
			else if(childNode.getLocalName().equals("alg")) {
				
				// Null when the type is missing or unknown, and that null is still passed to
				// setAlgorithm.
				Algorithm alg = parseAlgorithm(childNode,context);
				parentLayoutNode.setAlgorithm(alg);
			}
			childNode = childNode.getSibling(null,null);
		}
	}
	
	/**
	 * Returns null when type is missing or is none of snake, tx, sp, lin, composite, conn or
	 * cycle. Otherwise the matching algorithm reads its own settings from algorithmNode. Text and
	 * space algorithms are built without context but receive it in parse.
	 */
	public Algorithm parseAlgorithm(XmlElement algorithmNode,Context context) {
		Algorithm algorithm = null;
		String type = algorithmNode.getAttribute(null,"type",true);
		if(type == null)
			return algorithm;
		if(type.equals("snake"))
			algorithm = new SnakeAlgorithm(context);
		else if(type.equals("tx"))
			algorithm = new TextAlgorithm();
		else if(type.equals("sp"))
			algorithm = new SpaceAlgorithm();
		else if(type.equals("lin"))
			algorithm = new LinearAlgorithm(context);
		else if(type.equals("composite"))
			algorithm = new CompositeAlgorithm(context);
		else if(type.equals("conn"))
			algorithm = new ConnectionAlgorithm(context);
		else if(type.equals("cycle"))
			algorithm = new CycleAlgorithm(context);

		if(algorithm != null)
			algorithm.parse(algorithmNode,context);
		return algorithm;
	}
	

	// This will parse the constraints list and will return a hash map with
	// for,forName,type as a key and all the constraints for it

	public HashMap<String ,ArrayList<Constraint>> parseConstraints(XmlElement constraintsNode,LayoutNode layoutNode) {
		HashMap<String ,ArrayList<Constraint>> constraintList = new HashMap<String,ArrayList<Constraint>>();
		XmlElement constraintNode = constraintsNode.getChild(null,"constr");
		while(constraintNode != null) {
			Constraint constraint = new Constraint();
			constraint.parse(constraintNode);
			String _for = constraint.getForVal();
			String name = constraint.getForName();
			String type = constraint.getType();
			String pointType = constraint.getPointType();
			// Null values concatenate as "null". For example, for="ch", forName="box", type="w"
			// gives "ch,box,w".
			String keyString = _for+","+name + ","+type;
			if(_for == "" && name == "") {
				keyString = "self"+","+layoutNode.getName() + "," + type ;
			}
			else if(name == "" && pointType != "") {
				keyString = _for + "," + pointType+"," + type ;
			}
			// Only constraints with a non-zero calc type are kept. Each is registered on the
			// layout node and appended under its key, so constraints sharing a key accumulate in
			// parse order.
			if(constraint.getCalcType() != 0) {
				ArrayList<Constraint> list = constraintList.get(keyString);
				layoutNode.addNodeConstraint(constraint);
				if(list == null) {
					list = new ArrayList<>();
					list.add(constraint);
					constraintList.put(keyString,list);
				}
				else {
					list.add(constraint);
				}
			}
			constraintNode = constraintNode.getSibling(null,"constr");
		}
		return constraintList;
	}
	
	/**
	 * Every value is written to the layout node even when its attribute is missing: type may be
	 * null, rot and zOrderOff default to 0 and hideGeom to false.
	 */
	public void parseShape(XmlElement shapeNode,LayoutNode layoutNode) {
		HashMap<String,Float> adjLst = new HashMap<>();
		String type = shapeNode.getAttribute(null,"type",true);
		int rot = shapeNode.getIntAttribute(null,"rot",0);
		boolean hideGeom = shapeNode.getBooleanAttribute(null, "hideGeom", false);
		int zOrderOff = shapeNode.getIntAttribute(null,"zOrderOff",0);
		
		XmlElement adjLstNode = shapeNode.getChild(null,"adjLst");
		if(adjLstNode != null) {
			XmlElement adje = adjLstNode.getChild(null, "adj");
			while(adje != null) {
				float val = adje.getFloatAttribute(null,"val",0.0f);
				int idx = adje.getIntAttribute(null,"idx", 0);
				// The key is "adj" plus idx, so idx 2 with val 0.5 stores "adj2" → 0.5. A missing
				// idx gives "adj0", and a repeated idx overwrites the earlier value.
				adjLst.put("adj"+idx, val);
				adje = adje.getSibling(null, "adj");
			}
		}
		
		layoutNode.setShapeType(type);
		layoutNode.setShapeRotation(rot);
		layoutNode.setZOrderOffset(zOrderOff);
		layoutNode.setHideGeometry(hideGeom);
		layoutNode.setShapeAdjLst(adjLst);
	}
	
	/**
	 * Inverse of the presOf mapping, returning null for 0 or any number outside 1 to 5.
	 */
	public String getPointTypeName(int pointType) {
		String ptType = null;
		if(pointType == 1)
			ptType = "node";
		else if(pointType == 2)
			ptType = "pres";
		else if(pointType == 3)
			ptType = "doc";
		else if(pointType == 4)
			ptType = "parTrans";
		else if(pointType == 5)
			ptType = "sibTrans";
		return ptType;
	}
}
