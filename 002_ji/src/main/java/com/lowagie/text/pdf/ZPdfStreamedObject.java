/*
 * Holds one indirect object's number and its fully serialized bytes, ready to be shipped or
 * stored.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;

/**
 * This object is used by ZPdfStreamedPage objects. 
 */
public class ZPdfStreamedObject  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected int id;
	protected byte[] bytes;
	
	public ZPdfStreamedObject() {
	}
	
	public ZPdfStreamedObject(int id, byte[] bytes){
		this.id = id;
		this.bytes = bytes;
	}
}
