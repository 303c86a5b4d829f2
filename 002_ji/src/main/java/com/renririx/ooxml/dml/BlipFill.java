/*
 * Reads a DrawingML picture fill element into a fill of the picture type: its DPI,
 * rotate-with-shape flag, embedded image reference, opacity, grayscale flag and source crop
 * rectangle. The constructors that take an element call parsePictureFill, which does all the
 * reading, and the remaining methods only get or set the parsed fields. The image reference is
 * built only when a relationship manager and a package reader are supplied, and the opacity is
 * stored on that reference, so it is lost without them.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.PackageResourceInfo;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.opc.PackageReader;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;

public class BlipFill extends FillStyle {
	
	private int imageDpi=0;
	private boolean rotWithShape=false;
	/**
	 * Built from the blip's embed relationship id; stays null when the blip has no embed attribute
	 * or when rm or et is null.
	 */
	private ResourceInfo rl=null;//resource location
	private Rectangle2D.Float srcRect=null;
	private boolean grayScale=false;
	 
	public BlipFill(){
		super(FillStyle.FILL_TYPE_PICTURE);
		
	}
	/**
	 * Passes no relationship manager or reader, so rl stays null and any alphaModFix opacity is
	 * not recorded.
	 */
	public BlipFill(XmlElement pictureFill){
		super(FillStyle.FILL_TYPE_PICTURE);
		this.parsePictureFill(pictureFill,null,null);
		}
	public BlipFill(XmlElement pictureFill,RelationshipManager rm,PackageReader et){
		super(FillStyle.FILL_TYPE_PICTURE);
		this.parsePictureFill(pictureFill,rm,et);
		}
	
	/**
	 * Returns false only for a null element; any other input returns true, even when it stops
	 * early. The embed step has to run before alphaModFix, because the opacity is written onto rl.
	 */
	public boolean parsePictureFill(XmlElement pictureFill,RelationshipManager rm,PackageReader et){
		if(pictureFill==null)
			return false;
		
		if(pictureFill.hasAttribute("http://schemas.openxmlformats.org/drawingml/2006/main", "dpi"))
		imageDpi=pictureFill.getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main", "dpi", 0);
		
		if(pictureFill.hasAttribute(null, "rotWithShape"))
		rotWithShape=pictureFill.getBooleanAttribute(null, "rotWithShape", false);
		// blip
		XmlElement blip=pictureFill.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "blip");
		
		// Without a blip the method returns here, so a srcRect beside it is not read and srcRect
		// stays null.
		if(blip==null)
			return true;
		
		if(blip.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed")){
			String rid=blip.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed", true);
			if(rm!=null&&et!=null)
			rl=new PackageResourceInfo(et, rm, rid);

		}
		
		XmlElement alphaModFix=blip.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "alphaModFix");
		if(alphaModFix!=null){
			int amt= alphaModFix.getIntAttribute(null, "amt", -1);
			// amt is in thousandths of a percent, and integer division turns it into whole
			// percent. Example: amt 60000 gives 60, so the stored opacity is 100 - 60 = 40.
			if(amt>-1){
			  amt/=1000;
			int alpha=100-amt;
			if(rl!=null)
		     rl.setFillBlipOpacity(alpha);
			}
		}
		XmlElement grayscleElem=blip.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "grayscl");
		if(grayscleElem!= null){
			this.grayScale   = true;
		}
		// srcRect
		 XmlElement srcrect=pictureFill.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "srcRect");
		    if(srcrect==null)
		    return true;
	
		 
			float l=0f;
			float t=0f;					
			float	r=0f;
			float b=0f;
		// Each edge is in thousandths of a percent, so 25000 becomes 0.25; edges without an
		// attribute stay 0.
		if(srcrect.hasAttribute(null, "l"))
			l=srcrect.getIntAttribute(null, "l",0)/100000f;
		   if(srcrect.hasAttribute(null, "t"))
				t=srcrect.getIntAttribute(null, "t",0)/100000f;
			if(srcrect.hasAttribute(null, "r"))
				r=srcrect.getIntAttribute(null, "r",1)/100000f;
				if(srcrect.hasAttribute(null, "b"))
			b=srcrect.getIntAttribute(null, "b",1)/100000f;
			 // The four fractions go into the rectangle in the order left, top, right, bottom, as
			 // its x, y, width and height fields.
			 srcRect=new Rectangle2D.Float(l,t,r,b);
        
		return true;
	}
	public void setSrcRect(Rectangle2D.Float srcRect) {
		this.srcRect = srcRect;
	}
	public ResourceInfo getRl() {
		return rl;
	}
	public void setRl(ResourceInfo rl) {
		this.rl = rl;
	}
	public int getImageDpi() {
		return imageDpi;
	}
	public void setImageDpi(int imageDpi) {
		this.imageDpi = imageDpi;
	}
	public boolean isRotWithShape() {
		return rotWithShape;
	}
	public void setRotWithShape(boolean rotWithShape) {
		this.rotWithShape = rotWithShape;
	}
	public Rectangle2D.Float getSourceRect() {
		return srcRect;
	}
	public void setSourceRect(Rectangle2D.Float fillRect) {
		this.srcRect = fillRect;
	}
	public boolean isGrayScale() {
		return grayScale;
	}
	public void setGrayScale(boolean grayScale) {
		this.grayScale = grayScale;
	}
	

}
