/*
 * Builds a picture shape from a DrawingML picture element. The constructor picks the relationship
 * manager for the document kind. parse then reads the transform, non-visual properties and style
 * through ShapeTemplate and attaches a BlipFill as the fill style. The image fill comes from a
 * direct blipFill child or, failing that, from the first Fallback child.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.xml.XmlElement;

/**
 * represent picture
 */
public class Picture extends ShapeTemplate 
{
    /**
     * create new picture with given xml element
     * @param element
     * @param context
     * @param inGroup
     */
    public Picture(XmlElement element, Context context, boolean inGroup)
    {
        // Presentation contexts resolve relationships against the current slide, others against
        // the word-processing context. rm must be set before parse because BlipFill is built with
        // it.
        if(context.getType() ==  Context.TYPE_PML){
            rm = ((PmlContext)context).getCurrentSlide().getRelationshipManager(); 
            rm = rm;
        }
        else{
            rm = ((WmlContext)context).getRelationshipManager();
        }
	parse(element, context);
        this.inGroup = inGroup;
    }
    
    /**
     * Assumes the fill style is already a BlipFill; the cast fails otherwise.
     */
    public Picture(ResourceInfo rl){
        ((BlipFill)shapeProperties.getFillStyle()).setRl(rl);
    }
    
    
    /**
     * read and parse specifed xml element
     * @param inElement root element of picture
     * @param inContext context
     * @return  true if is successfull 
     */
    public boolean parse(XmlElement inElement, Context inContext)
    {
	if (inElement == null)
	{
	    context.getLogger().log(1, "Picture.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
	    return false;
	}
	XmlElement phElement = inElement.getChild(null, "nvPicPr");
	XmlElement xfrmElement = inElement.getChild(null, "spPr");
	// Both nvPicPr and spPr are required; without either, nothing is parsed and false is returned.
	if (phElement == null || xfrmElement == null)
	    return false;
	XmlElement styleElement = inElement.getChild(null, "style");
	super.parse(xfrmElement, phElement, styleElement, ShapeProperties.TYPE_PICTURE, inContext);
	// When the base parse leaves no shape properties there is nowhere to store a fill, and true is
	// returned without one.
	if (shapeProperties == null)
	    return true;
	//Parsing blip
	BlipFill blipFill = null;
	XmlElement blipFillElement = inElement.getChild(null, "blipFill");
	if(blipFillElement != null)
	{
	    blipFill = new BlipFill(blipFillElement, rm, inContext.getPackageReader());
	    shapeProperties.setFillStyle(blipFill);
	    return true;
	}
	else
	{
	    // Only the first Fallback child is used, and its blipFill is looked up in the presentation
	    // namespace; false is returned if either is missing.
	    XmlElement[] alterElemnts = inElement.getChildren(null, "Fallback");
	    if(alterElemnts.length == 0)
		return false;
	    blipFillElement = alterElemnts[0].getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "blipFill");
	    if(blipFillElement == null)
		return false;
	    blipFill = new BlipFill(blipFillElement, rm, inContext.getPackageReader());
	    shapeProperties.setFillStyle(blipFill);
	    return true;
	}
    }
}
