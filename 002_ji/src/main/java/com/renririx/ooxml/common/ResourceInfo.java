package com.renririx.ooxml.common;

import java.io.InputStream;

/*
 * Hides the source of a resource from the code that resolves it.
 */

public abstract    class ResourceInfo {
	

	/**
	 * Defaults to -1 until a subclass assigns a type; getImgType() is the accessor callers use.
	 */
	public int imgType=-1;
	/**
	 * Set by BlipFill from a:alphaModFix, so it stays -1 when the blip has no alpha modifier.
	 */
	protected    int fillBlipOpacity= -1; //opacity of a blip in percent (0-100), -1 if not set
	public abstract String  getIdAsString  (); 	
	public abstract InputStream  getInputStream ();
	public abstract void dispose ();
	public   int getFillBlipOpacity  () {
		return fillBlipOpacity;
	}

	public  void setFillBlipOpacity  (int fillBlipOpacity) {
		this.fillBlipOpacity = fillBlipOpacity;
	}
	
	public abstract int getImgType ();
	
	

}
