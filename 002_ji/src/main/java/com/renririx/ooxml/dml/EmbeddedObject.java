/*
 * Resolves an embedded OLE object to a VML picture. It finds the first VML drawing relationship
 * and loads that part. It registers the part's shape type in a new WmlContext built on the
 * drawing's own relationships. It then picks one VML shape by the OLE index held in the context
 * and wraps it in a Picture. That index is shared state: each object parsed with a non-empty shape
 * list moves it forward, so successive objects take successive shapes, the first taking shape 0
 * and the next shape 1.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.vml.ShapeType;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

public class EmbeddedObject
{
	
	/**
	 * Stays null when any argument is null, when no VML drawing relationship exists, or when the
	 * OLE index is past the shape count.
	 */
	private com.renririx.ooxml.vml.Picture picture						= null;

	public EmbeddedObject(XmlElement oleNode, Context context, RelationshipManager rm)
	{
		if(oleNode == null || context == null || rm == null)
			return;
		
		parse(oleNode, context, rm);
	}
	
	private boolean parse(XmlElement oleNode, Context context, RelationshipManager rm)
	{
		
		String vmlPart			= "";
		Relationship[] rels 	= rm.getValues();
		for(int i=0 ; i<rels.length ; i++)
		{
			// Only the first matching relationship is used.
			if(rels[i].getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing"))
			{
				vmlPart = rels[i].getTarget();
				break;
			}
		}
		
		if(vmlPart.length() == 0)
			return false;
		
		RelationshipManager rman 	= null;
		int pos 					= vmlPart.lastIndexOf("/");
		if(pos > -1)
		{
			// A target of "../drawings/vmlDrawing1.vml" gives
			// "../drawings/_rels/vmlDrawing1.vml.rels"; a target with no slash leaves rman null.
			String relationshopPart	= vmlPart.substring(0 , pos + 1) + "_rels/" + vmlPart.substring(pos + 1) + ".rels";
			rman					= new RelationshipManager(context.getPackageReader() , relationshopPart);
		}
		WmlContext vmlContext		= new WmlContext(context.getPackageReader() , context.getThemeManager() , null , rman , null , null , null , null , 
																context.getRenderingContext());
				
		//load vml part
		XmlElement node				= XmlElement.getRootElement(context.getPackageReader().getInputStream(vmlPart));
		
		// get and set shape types
		XmlElement stNode			= node.getChild("urn:schemas-microsoft-com:vml", "shapetype");
		if(stNode != null)
		{
			ShapeType st			= new ShapeType(stNode , context);
			vmlContext.getShapeTypeManager().add(st);
		}
				
		//get ole shape
		XmlElement shpNd			= null;
		XmlElement[] shapeNds		= node.getDirectChildren("urn:schemas-microsoft-com:vml" , "shape");
		if(shapeNds.length > 0)
		{
			int oleIndex			= ((PmlContext)context).getOleIndex();
			
			// When the index is past the end, no shape is chosen, but the index still moves
			// forward below.
			if(oleIndex < shapeNds.length)
				shpNd				= shapeNds[oleIndex];
			
			oleIndex				++;
			((PmlContext)context).setOleIndex(oleIndex);
		}
		
		if(shpNd != null)
		{
			com.renririx.ooxml.vml.Shape shape 			= new com.renririx.ooxml.vml.Shape(shpNd , vmlContext);
			shape.setCoordPositions(true);
			
			picture					= new com.renririx.ooxml.vml.Picture(vmlContext);
			picture.setContent(shape);
			
			// create picture properties
			picture.createPictProps(shape.getStyleProperties());
		}
			
		// True means a drawing part was found, even if no picture was built.
		return true;
	}

	public com.renririx.ooxml.vml.Picture getPicture()
	{
		return picture;
	}
	
}
