/*
 * Holds a note identifier and its reference text; both are fixed at construction and exposed
 * through getters only.
 */
package com.renririx.ooxml.flowmodel;

public class NotesData {
	
	private String id=null;
	private String refText=null;
	
	
	
	
	public NotesData(String id, String refText) {
		super();
		this.id = id;
		this.refText = refText;
	}
	
	
	
	
	//get methods
	public String getId() {
		return id;
	}

	public String getRefText() {
		return refText;
	}
}
