/*
 * Turns a VML picture element into a graphic object. Shape type definitions are parsed first, then
 * each supported child kind is parsed in a fixed order. Every kind found replaces content and,
 * through createPictProps, the placement properties, so the last kind present in the order shape,
 * rect, oval, roundrect, curve, polyline, line, arc, group is the one kept. Generic shapes are
 * read across all their siblings; every other kind reads only the first matching child.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.xml.XmlElement;

/**
 * This class holds the Pict object paragraph element
 * 
 */
public class Picture extends GraphicObject
{
	private Object content = null;
	private Context context = null;
    
	public Picture(XmlElement element, Context context) 
	{
		super();
		this.type = TYPE_VML;
		this.context = context;
		
		VMLHelper vmlHelper = new VMLHelper(context);
		//Parse all shape definitions. shapetypes are used by shapes
		// to get basic properties 
		vmlHelper.parseShapeTypes(element, context);
		
		parseShapes(element);
		parseRectangles(element);
		parseOvals(element);
		parseRoundRecdtangles(element);
		parseCubicCurves(element);
		parsePolyLines(element);
		parseLines(element);
		parseArcs(element);
		parseGroups(element);
		
	}
	/**
	 * Leaves content null and props unset until setContent or createPictProps is called.
	 */
	public Picture(Context context)
	{
		super();
		this.type = TYPE_VML;
		this.context = context;
	}
	
	private void parseShapes(XmlElement el)
	{
		XmlElement tElement = null;
	
		 // Walks every v:shape sibling. Each one overwrites content and props, so only the last
		 // shape is kept, and a later kind in the constructor's order can still replace it.
		 tElement = el.getChild("urn:schemas-microsoft-com:vml", "shape");
		 while (tElement != null){
			Shape shape = new Shape(tElement, context);
			// Coordinate positioning is turned on only for generic shapes, not for the specific
			// kinds parsed below.
			shape.setCoordPositions(true);
			this.content = shape;
			createPictProps(((Shape)this.content).getStyleProperties()); 
			 tElement = tElement.getSibling("urn:schemas-microsoft-com:vml", "shape");
		 }
	}
	
	private void parseRectangles(XmlElement el)
	{
		XmlElement rElement = null;
		
		// getChild returns just the first rect, so any further rect elements are not read.
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "rect");
		
		 if (rElement != null){
			 Rectangle rect = new Rectangle(rElement, context);
				 this.content = rect;
				 createPictProps(((Rectangle)this.content).getStyleProperties());
		 }

	}
	
	private void parseOvals(XmlElement el)
	{
		XmlElement rElement = null;
		
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "oval");
		
		 if (rElement != null){
			 Oval oval = new Oval(rElement, context);
				 this.content = oval;
				 createPictProps(((Oval)this.content).getStyleProperties());
		 }

	}
	
	private void parseRoundRecdtangles(XmlElement el)
	{
		XmlElement rElement = null;
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "roundrect");
		
		 if (rElement != null){
			 RoundRectangle rrect = new RoundRectangle(rElement, context);
			 this.content = rrect;

			 createPictProps(((RoundRectangle)this.content).getStyleProperties());
		 }

	}
	private void parseCubicCurves(XmlElement el)
	{
		XmlElement rElement = null;
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "curve");
		
		 if (rElement != null){
			 CubicCurve ccurve = new CubicCurve(rElement, context);
			 this.content = ccurve;

			 createPictProps(((CubicCurve)this.content).getStyleProperties());
		 }

	}

	private void parsePolyLines(XmlElement el)
	{
		XmlElement rElement = null;
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "polyline");
		
		 if (rElement != null){
			 Polyline pline = new Polyline(rElement, context);
			 this.content = pline;

			 createPictProps(((Polyline)this.content).getStyleProperties());
		 }

	}
	private void parseLines(XmlElement el)
	{
		XmlElement rElement = null;
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "line");
		
		 if (rElement != null){
			 Line line = new Line(rElement, context);
			 this.content = line;

			 createPictProps(((Line)this.content).getStyleProperties());
		 }

	}
	private void parseArcs(XmlElement el)
	{
		XmlElement rElement = null;
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "arc");
		
		 if (rElement != null){
			 Arc arc = new Arc(rElement, context);
			 this.content = arc;

			 createPictProps(((Arc)this.content).getStyleProperties());
		 }

	}	

	private void parseGroups(XmlElement el)
	{
		XmlElement rElement = null;
		rElement = el.getChild("urn:schemas-microsoft-com:vml", "group");
		
		 if (rElement != null){
			 Group group = new Group(rElement, context);
			 this.content = group;

			 createPictProps(((Group)this.content).getStyleProperties());
		 }

	}		

	
	
	/**
	 * Copies placement from a shape's style into new properties that replace the current ones. A
	 * null argument returns early and keeps the existing props.
	 */
	public void createPictProps(StyleProperties shapeStyleProps) 
	{
		if (shapeStyleProps == null){
			return;
		}
		GraphicObjectProperties props = new GraphicObjectProperties();
		
		// Offset and margin are added into one position, e.g. left 10 and margin-left 5 give left
		// 15; top works the same way.
		props.setLeft(shapeStyleProps.getLeft()+shapeStyleProps.getMarginLeft());
		props.setTop(shapeStyleProps.getTop()+shapeStyleProps.getMarginTop());
		props.setHAlign(shapeStyleProps.gethAlign());
		props.setHAlignRel(shapeStyleProps.gethAlignRel());
		props.setVAlign(shapeStyleProps.getvAlign());
		props.setVAlignRel(shapeStyleProps.getvAlignRel());
		props.setPosition(shapeStyleProps.getPosition());
		props.setLayerType(shapeStyleProps.getLayerType());
		props.setWidth(shapeStyleProps.getWidth());
		props.setHeight(shapeStyleProps.getHeight());
		props.setLayerType(shapeStyleProps.getLayerType());
		props.setZIndex(shapeStyleProps.getzIndex());
		props.setWrapType(shapeStyleProps.getWrapType());

		this.props =props;
	}
	
	
	public Object getContent() {
		return content;
	}
	public void setContent(Object content) {
		this.content = content;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	
}
