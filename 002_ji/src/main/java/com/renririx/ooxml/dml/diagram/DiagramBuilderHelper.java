/*
 * Resolves diagram layout constraints into a rectangle and font sizes for each node.
 * calculateNodeRect asks getNodeDimensionValue for each named dimension, such as w, l, r, t, b,
 * their offsets, the centres and the font sizes. That lookup tries constraints on the grandparent
 * under "des", then on the parent under "ch", then on the node itself under "self".
 * executeMultipleConstraints folds a matching list through equ, gte and lte, taking each value
 * from executeSingleConstraint. When a referenced node has zero width or height, or no font size,
 * getNodeValue calls back into getNodeDimensionValue, so results depend on which rectangles are
 * already filled.
 */
package com.renririx.ooxml.dml.diagram;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class DiagramBuilderHelper
{
	/**
	 * Font sizes are resolved with 0 as the fallback for a bare primFontSz reference, while w is
	 * resolved with null, so a width constraint that references primFontSz yields no value.
	 */
	public static void calculateNodeRect(ProcessedNode pNode, int parentX, int parentY, int parentWidth, int parentHeight)
	{
		Rectangle2D.Float r = new Rectangle2D.Float();
		pNode.setRect(r);

		Integer w = parentWidth;
		Integer h = parentHeight;
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;

		Integer primFontSz = getNodeDimensionValue(pNode, "primFontSz",parentWidth,parentHeight, 0);
		if(primFontSz!=null)
			pNode.setPrimFontSz(primFontSz);
		Integer secFontSz = getNodeDimensionValue(pNode,"secFontSz",parentWidth,parentHeight, 0);
		if(secFontSz !=null)
			pNode.setSecFontSz(secFontSz);
		
		
		
		
		Integer dw = getNodeDimensionValue(pNode,"w",parentWidth,parentHeight,null);
		Integer wOff = getNodeDimensionValue(pNode,"wOff",parentWidth,parentHeight, 0);
		
		Integer l = getNodeDimensionValue(pNode,"l",parentWidth,parentHeight, 0);
		getNodeDimensionValue(pNode,"lMarg",parentWidth,parentHeight, 0);
		Integer dr = getNodeDimensionValue(pNode, "r",parentWidth,parentHeight, 0);
		Integer rOff = getNodeDimensionValue(pNode,"rOff",parentWidth,parentHeight, 0);

		// Width comes from w if it resolves, else from r minus l (plus rOff), else from the parent
		// width, and wOff is then added. For example, l=10, r=110, rOff=5 and wOff=20 give 105,
		// then 125.
		if(dw!=null)
			width = dw;
		else if((l!=null&&dr!=null))
		{
			if(rOff==null)
				width = dr-l;
			else
				width = dr+rOff-l;
		}else
			width = w;
		
		if(wOff!=null)
			width = width + wOff;
		
		r.width = width;
		
		Integer dh = getNodeDimensionValue(pNode,"h",parentWidth,parentHeight, 0);
		Integer t = getNodeDimensionValue(pNode,"t",parentWidth,parentHeight, 0);
		Integer b = getNodeDimensionValue(pNode,"b",parentWidth,parentHeight, 0);
		Integer bOff = getNodeDimensionValue(pNode,"bOff",parentWidth,parentHeight, 0);
		Integer centerX = getNodeDimensionValue(pNode, "ctrX",parentWidth,parentHeight, 0);
		Integer centerY = getNodeDimensionValue(pNode, "ctrY",parentWidth,parentHeight, 0);
		
		// Height follows the same order without a top offset: h, else b minus t, else parent
		// height, then bOff is added. For example, t=20, b=80 and bOff=-10 give 50.
		if(dh!=null)
			height = dh;
		else if(t!=null&&b!=null)
			height = b - t;
		else
			height = h;
		
		if(bOff!=null)
			height = height + bOff;

		// rTotal is the right edge r plus rOff, used only when l is absent, so x becomes rTotal
		// minus width; r=200, rOff=10 and width=60 give x=150. Otherwise x comes from l, then ctrX
		// centred on the width, then parentX. y is picked the same way from t, b or ctrY, all
		// offset by parentY; for example, b=100, height=40 and parentY=10 give y=70.
		int rTotal = 0;
		if(dr!= null)
			rTotal = dr;
		if(rOff!=null)
			rTotal+=rOff;

		//set x;
		if(l!=null)
			x= l;
		else if(dr!=null)
			x = rTotal - width;
		else if(centerX!=null)
			x = parentX+(centerX-width/2);
		else
			x = parentX;

		//set y;
		if(t!=null)
			y = parentY + t;
		else if(b!=null)
			y = parentY + b - height;
		else if(centerY!=null)
			y = parentY+(centerY - height/2);
		else
			y = parentY;
		
		r.width = width;
		r.height = height;
		r.y = y;
		r.x = x;
		
	}


	/**
	 * Stops at the first tier that yields a value, and returns null when none of the three tiers
	 * has a matching constraint list. Null wVal or hVal means executeSingleConstraint takes them
	 * from the parent's rectangle.
	 */
	public static Integer getNodeDimensionValue(ProcessedNode pNode, String sType, Integer wVal, Integer hVal, Integer fontSz)
	{
		String typealong = "des";
		ProcessedNode p2Node=null;
		ProcessedNode p1Node = null;
		Integer value = null;
		
		p1Node = pNode.getParentNode();
		if(p1Node!=null)
			p2Node = p1Node.getParentNode();
		
		// A node with no parent leaves p2Node null, so this tier returns null and the search moves
		// on to the parent.
		value = executeMultipleConstraints(pNode, p2Node, typealong, sType,wVal,hVal, fontSz, null);
		
		if(value==null)
		{
			typealong = "ch";
			value = executeMultipleConstraints(pNode, p1Node, typealong, sType,wVal,hVal, fontSz, value);
			
			if(value==null)
			{
				typealong="self";
				value = executeMultipleConstraints(pNode, pNode, typealong, sType,wVal,hVal, fontSz, value);
			}
		}
		
		return value;
	}
	
	/**
	 * The list is looked up by node name first and by point type name only when that misses, so
	 * just one list is ever applied. equ overwrites, gte keeps the larger, lte keeps the smaller,
	 * and null results or other operators are skipped. For example, equ 100, lte 80, gte 90 gives
	 * 100, then 80, then 90.
	 */
	private static Integer executeMultipleConstraints(ProcessedNode pNode,
			ProcessedNode targetNode, String typealong, String sType,
			Integer wVal, Integer hVal,Integer fontSz, Integer value)
	{
		if(pNode==null)
			return null;
		
		// constraints are keyed by "<for>,<forName>,<type>", falling back to the point type
		String sKey = typealong+","+pNode.getName()+","+sType;
		if(targetNode==null) {
			return null;}
		
		ArrayList alConstraints = (ArrayList)targetNode.getConstraints().get(sKey);

		if(alConstraints==null)
		{
			sKey = typealong+","+pNode.getPointTypeName()+","+sType;
			alConstraints = (ArrayList)targetNode.getConstraints().get(sKey);
			if(alConstraints==null)
				return null;
		}
		
			
		for(int pCount=0; pCount<alConstraints.size(); pCount++)
		{
			Constraint pConstraint = (Constraint)alConstraints.get(pCount);
			Integer tVal = executeSingleConstraint(pNode, targetNode, pConstraint, wVal, hVal, fontSz, typealong);
			if(tVal!=null){
				if(pConstraint.getOperator().equals("equ"))
					value = tVal;
				else if(pConstraint.getOperator().equals("gte"))
				{
					if(value==null || tVal>value)
						value = tVal;
				}
				else if(pConstraint.getOperator().equals("lte"))
				{
					if(value==null || tVal<value)
						value = tVal;
				}
			}
		}
		
		return value;
	}
	

	/**
	 * The parent's rectangle supplies left, top, right and bottom, and fills in wVal or hVal when
	 * they are null. Calc type 1 returns the stored value, calc type 2 follows a reference, and
	 * any other type returns null.
	 */
	private static Integer executeSingleConstraint(ProcessedNode pNode, ProcessedNode targetNode, Constraint pConstraint, Integer wVal, Integer hVal, Integer fontSz, String typealong)
	{
		
		if(pNode==null)
			return null;
		// These stay -1 when the node has no parent or the parent has no rectangle yet.
		Integer x = -1;
		Integer y = -1;
		Integer r = -1;
		Integer b = -1;
		Float factor = null;
		Integer value = null;


		java.awt.geom.Rectangle2D pNodeRect = null;
		ProcessedNode parentNode = pNode.getParentNode();
		if(parentNode!=null)
			pNodeRect = parentNode.getRect();
		if(pNodeRect!=null)
		{
			x =  (int)pNodeRect.getX();
			y =  (int)pNodeRect.getY();
			r = (int)pNodeRect.getMaxX();
			b =  (int)pNodeRect.getMaxY();
			if(wVal==null)
				wVal = (int)pNodeRect.getWidth();
			if(hVal==null)
				hVal = (int)pNodeRect.getHeight();
		}
		
		String cType = pConstraint.getRefType();

		if(pConstraint.getCalcType()==1)
		{
			value = (int)pConstraint.getValue();
			// 1000 stands for the parent height
			if(value==1000)
				value = hVal;
		}
		else if(pConstraint.getCalcType()==2)
		{
			// With no refFor or refForName, the reference reads the parent rectangle or the given
			// sizes. t always gives 0 rather than the parent top. An empty refType reads this
			// node's own value of the constraint's type.
			if(pConstraint.getRefFor().equals("") && pConstraint.getRefForName().equals(""))
			{
				if(cType.equals("w"))
				{
					if(typealong.equals("self"))
						value = getNodeValue(pNode, "w", "self");
					else
						value = (int)wVal;
				}
				else if(cType.equals("h"))
					value = (int)hVal;
				else if(cType.equals("l"))
					value = x;
				else if(cType.equals("r"))
					value = r;
				else if(pConstraint.getRefType().equals("t"))
					value = 0;
				else if(pConstraint.getRefType().equals("b"))
					value = b;
				else if(pConstraint.getRefType().equals("primFontSz"))
					value = fontSz;
				else	if(pConstraint.getRefType().equals("secFontSz"))
					value =  getNodeValue(pNode, pConstraint.getRefType(),"self");
				else if(pConstraint.getRefType().equals(""))
					value = getNodeValue(pNode, pConstraint.getType(),"self");
			}
			else if(pConstraint.getRefFor().equals("ch"))
			{
				// A named child takes precedence, and otherwise the first child of the referenced
				// point type is used. Either lookup gives null when nothing matches.
				if(!pConstraint.getRefForName().equals(""))
					value = getChildValue(targetNode, pConstraint.getRefForName(), cType);
				else if(!pConstraint.getRefPointType().equals(""))
					value = getChildValueByPointType(targetNode, pConstraint.getRefPointType(), pConstraint.getRefType());
			}
			else if(pConstraint.getRefFor().equals("des"))
				value = getDescentValue(targetNode, pConstraint.getRefForName(), pConstraint.getRefType());

				
			// The factor is applied only when its text is present, and the product is truncated; a
			// value of 200 with a factor of 0.25 gives 50.
			if(!pConstraint.getStringFactor().equals(""))
				factor = pConstraint.getFactor();
			
			
			if(value!=null&&factor!=null)
				value = (int)((float)value * factor);
		}
		
		return value;
	}


	
	/**
	 * Reads the first descendant whose name matches, and returns null when none does.
	 */
	public static Integer getDescentValue(ProcessedNode pNode, String pointName, String type)
	{
		Integer value = null;
		ArrayList alDescent = pNode.getDescentNodes();
		ProcessedNode pDescent = null;
		for(int pCount=0; pCount<alDescent.size(); pCount++)
		{
			pDescent = (ProcessedNode) alDescent.get(pCount);
			if(pDescent.getName().equals(pointName))
			{
				value = getNodeValue(pDescent, type, "des");
				break;
			}
		}
		return value;
	}
	
	public static Integer getChildValue(ProcessedNode pNode, String pointName, String type)
	{
		Integer value = null;
		ArrayList alChild = pNode.getChildNodes();
		ProcessedNode pChild = null;
		for(int pCount=0; pCount<alChild.size(); pCount++)
		{
			pChild = (ProcessedNode) alChild.get(pCount);
			if(pChild.getName().equals(pointName))
			{
				value = getNodeValue(pChild, type, "ch");
				break;
			}
		}
		return value;
	}

	/**
	 * Only the first node of the given point type is read; an empty list gives null.
	 */
	private static Integer getChildValueByPointType(ProcessedNode pNode, String pointType, String type)
	{
		Integer value = null;
		ArrayList nodeList = pNode.getChildNodesByType(pointType);
		
		ProcessedNode pChild = null;
		for(int pCount=0; pCount<nodeList.size(); pCount++)
		{
			pChild = (ProcessedNode)nodeList.get(pCount);
			value = getNodeValue(pChild, type, "ch");
			break;
		}
		
		return value;
			
	}

	/**
	 * Edges come straight from the node's rectangle, so it must have one. Zero width or height, or
	 * a missing font size, falls back to the node's own constraints with null sizes. Types other
	 * than these six give null.
	 */
	private static Integer getNodeValue(ProcessedNode pNode, String sType, String pointType)
	{
		Integer value = null;
		if(sType.equals("w"))
		{
			value =(int)pNode.getRect().getWidth();
			if(value==0)
				value = getNodeDimensionValue(pNode, sType,null,null,null);
		}
		else if(sType.equals("h"))
		{
			value = (int)pNode.getRect().getHeight();
			if(value==0)
				value = getNodeDimensionValue(pNode, sType,null,null,null);
		}
		else if(sType.equals("l"))
			value = (int)pNode.getRect().getX();
		else if(sType.equals("r"))
			value = (int)pNode.getRect().getMaxX();
		else if(sType.equals("t"))
			value = (int)pNode.getRect().getY();
		else if(sType.equals("b"))
			value = (int)pNode.getRect().getMaxY();
		else	if(sType.equals("primFontSz"))
		{
			value = pNode.getPrimFontSz();
			if(value==null)
				value = getNodeDimensionValue(pNode, sType,null,null,null);
		}
		else	if(sType.equals("secFontSz"))
		{
			value = pNode.getSecFontSz();
			if(value==null)
				value = getNodeDimensionValue(pNode, sType,null,null,null);
		}
		return value;
	}


}
