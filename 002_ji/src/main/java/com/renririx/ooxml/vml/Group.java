/*
 * Builds a VML group. After the inherited property parsing, it registers the group's shapetype
 * definitions with the context's shape type manager. It then turns each VML child element into the
 * matching Shape subclass, recursing for nested groups, and keeps the children in document order
 * in childShapes. The shared context is flagged as being inside a group while children are built.
 * The finished group is then marked to use group coordinates for positions.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Group extends Shape {

	private ArrayList<Shape> childShapes = new ArrayList<Shape>();
	private XmlElement groupElement = null;
	private Context context = null;
	
	public Group() {
		super();
	}
	
	public Group(XmlElement groupElement, Context ctx) {
		ctx.getLogger().log(1,"Start parsing group");
		this.groupElement = groupElement;
		this.context = ctx;
		
		parseProperties( groupElement, ctx );
		ctx.getLogger().log(1,"Start parsing group childs");
		parseChilds();
		ctx.getLogger().log(1,"end parsing group childs");
		
		coordPositions = true;	//use group coord for positions.
	}
	
	private void parseChilds() {
		// The in-group flag is set before shapetypes and children are parsed and cleared when the
		// loop ends.
		context.setInGroup( true );
		parseShapeTypes();
		
		XmlElement xmlChild = groupElement.getChild( "urn:schemas-microsoft-com:vml", null );
		while ( xmlChild != null ) {
			// Elements whose local name matches none of these branches, such as shapetype, are
			// skipped without producing a child.
			if( xmlChild.getLocalName().equals("shape") ) {
				Shape childShape = new Shape( xmlChild, context );
				// Only plain shape children are switched to group coordinates here; the other
				// kinds are added as their constructors leave them.
				childShape.setCoordPositions(true);
				childShapes.add( childShape );
			}
			else if( xmlChild.getLocalName().equals("rect") ) {
				Rectangle rect = new Rectangle( xmlChild, context );
				childShapes.add( rect );
			}
			else if( xmlChild.getLocalName().equals("oval") ) {
				Oval oval = new Oval( xmlChild, context );
				childShapes.add( oval );
			}
			else if( xmlChild.getLocalName().equals("roundrect") ) {
				RoundRectangle roundRect = new RoundRectangle( xmlChild, context );
				childShapes.add( roundRect );
			}
			else if( xmlChild.getLocalName().equals("curve") ) {
				CubicCurve curve = new CubicCurve( xmlChild, context );
				childShapes.add( curve );
			}
			else if( xmlChild.getLocalName().equals("polyline") ) {
				Polyline polyline = new Polyline( xmlChild, context );
				childShapes.add( polyline );
			}
			else if( xmlChild.getLocalName().equals("line") ) {
				Line line = new Line( xmlChild, context );
				childShapes.add( line );
			}
			else if( xmlChild.getLocalName().equals("arc") ) {
				Arc arc = new Arc( xmlChild, context );
				childShapes.add( arc );
			}
			else if( xmlChild.getLocalName().equals("group") ) {
				Group group = new Group( xmlChild, context );
				// The nested group's own parseChilds clears the flag on exit, so it is set again
				// for this group's remaining siblings.
				context.setInGroup( true );
				childShapes.add( group );
			}

			
			xmlChild = xmlChild.getSibling( "urn:schemas-microsoft-com:vml", null );
		}
		context.setInGroup( false );

	}
	
	private void parseShapeTypes() {
		// Shapetypes are registered before any child shape is constructed.
		XmlElement xmlShapeType = groupElement.getChild( "urn:schemas-microsoft-com:vml", "shapetype" );
		while( xmlShapeType != null ) {
			ShapeType sType = new ShapeType( xmlShapeType, context);
			context.getShapeTypeManager().add( sType );
			
			xmlShapeType = xmlShapeType.getSibling( "urn:schemas-microsoft-com:vml", "shapetype"); 
		}
	}
	
	
	
	// ------------------------------------------------------
	// getters and setters
	// ------------------------------------------------------

	public ArrayList<Shape> getChildShapes() {
		return childShapes;
	}

	public void setChildShapes(ArrayList<Shape> childShapes) {
		this.childShapes = childShapes;
	}

}
