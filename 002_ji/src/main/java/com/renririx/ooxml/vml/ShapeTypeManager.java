/*
 * Stores shape type templates by id and looks them up from references.
 */
package com.renririx.ooxml.vml;

import java.util.Hashtable;

public class ShapeTypeManager {

	Hashtable<String, ShapeType> shapeTypeList;
	
	public ShapeTypeManager(){
		this.shapeTypeList = new Hashtable<String, ShapeType>();
	}
	
	public void add(ShapeType sType){
		
		// The first template registered under an id is kept; a null id throws
		// NullPointerException.
		if (!shapeTypeList.containsKey(sType.getId())){
			shapeTypeList.put(sType.getId(), sType);
		}
	}
	
	public ShapeType getShapeType(String id){
		ShapeType sType = null;
		if (id == null || id.equals("")){
			return null;
		}
		
		// Strips every "#", so "#abc" finds the template stored as "abc".
		id = id.replaceAll("#", "");
		if (shapeTypeList.containsKey(id)){
			sType = shapeTypeList.get(id);
		} 
		return sType;
	}
}
