package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.vml.Group;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.Shape;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Wraps a VML picture as a fixed-model element; the wrapped object must be a Picture whose content
 * is a Shape, or the casts in the constructor and render throw.
 */
public class VMLElement extends Element {

	private Object object = null;
	/*
	 * Public constructor.  
	 */ 

		
	public VMLElement(Rectangle2D.Float shapeRect, 
			          Object object, 
			          RenderingContext renderingContext, 
			          Page page
			          ) {
		// The super constructor takes the shape rectangle, which render later reads back as rect
		// for the drawing origin and the clip.
		super(shapeRect);
		
		// Add the references.
		this.object = object;
		
		// Determine if there is text which must be processed in order to determine the size of the text box.
		Shape content = (Shape)((Picture)object).getContent();
		TextBoxProperties textBoxProperties = content.getTextBoxProperties();
		// A group handles its own children's text recursively, so the group's own text box
		// properties are not used here.
		if(content instanceof Group) {
            processGroupChildren((Group)content, renderingContext, page);
        }
		else if(textBoxProperties.getTextBoxBlockContents().size() > 0) {
		
			// If the text boxes property has no text rectangle associated with it, then it means that there 
			// are no text boxes which have been defined explicitly. This means that the implied text box 
			// is the border of the rectangle. 
			if(textBoxProperties.getTextBoxRect() == null) {
				// When no explicit text rectangle exists, the insets carve one out of the shape,
				// relative to the shape's top-left corner. For example, a 100 by 50 shape with
				// insets of 7.2 on left and right and 3.6 on top and bottom gives a box at (7.2,
				// 3.6) of size 85.6 by 42.8. Large insets can make the width or height negative,
				// and nothing here clamps them.
				float topMargin = (float)textBoxProperties.getTextBoxInsetTop();
				float rightMargin = (float)textBoxProperties.getTextBoxInsetRight();
				float leftMargin = (float)textBoxProperties.getTextBoxInsetLeft();
				float bottomMargin = (float)textBoxProperties.getTextBoxInsetBottom();
				Rectangle2D.Float textBoxRect = new Rectangle2D.Float(leftMargin, 
                                                                      topMargin,
                                                                      shapeRect.width - leftMargin - rightMargin, 
                                                                      shapeRect.height - topMargin - bottomMargin);
				content.getTextBoxProperties().setTextBoxRect(textBoxRect);
			}
			
			
			// Text layout must happen at construction time, after the text rectangle is fixed, so
			// render only draws already processed text.
			content.processTextElements(renderingContext, page);
		}
	}
	
	/**
	 * Draws the shape, then its text. Groups are drawn only through renderGroup, which skips the
	 * text step below.
	 */
	public void render(Graphics2D graphics, RenderingContext renderingContext, Page page) {
		
		Point2D.Float point = new Point2D.Float(this.rect.x, this.rect.y);
		Shape content = (Shape)((Picture)object).getContent();
		ShapeRenderer shRenderer = new ShapeRenderer(content, 
                                                     point, 
				                                     renderingContext, 
				                                     graphics);
		
		if(content instanceof Group) {
			shRenderer.renderGroup(page);
			
		}
		
		
		// Otherwise this is not a group shape
		else {
			shRenderer.render();
		
		
		    // If  there is text, then render the text.
		    if(0 < content.getTextBoxProperties().getTextBoxBlockContents().size()) {
		    	// Only in mode 1 is the text clipped. The clip spans the element's width plus
		    	// margins, but its vertical extent is the page drawing surface, not the shape.
		    	if(renderingContext.getMode() == RenderingContext.MODE_WML) {
	    			float lineWidth = 0;
	    			StrokeProperties strokeProperties = content.getStrokeProperties();
                    if(strokeProperties.isStroked())
                        {
                           // Only a visible stroke heavier than 1 widens the margin; thinner or
                           // unstroked outlines add nothing.
                           if(1f < strokeProperties.getWeight())
                               lineWidth = strokeProperties.getWeight();
                        }
		    		
	    			// Calculate the margins.
                    float mtop = 5 + lineWidth + 5;
                    // Each margin is 5 plus the line width plus 5. For example, a stroke of weight
                    // 3 gives a margin of 13 on every side.
                    float mbottom = 5 + lineWidth + 5;
                    float mright = 5 + lineWidth + 5;
                    float mleft = 5 + lineWidth + 5;
                    
                    
                    
                    // The rectangle that defines the clipping area is then defined.
	    			Rectangle2D.Float cropRect = new Rectangle2D.Float();
	    			cropRect.x = this.rect.x - mleft;
	    			cropRect.width = this.rect.width + (mleft + mright);
	    			cropRect.y = page.getDrawingSurface().getOuterRect().y - mtop;
	    			cropRect.height = page.getDrawingSurface().getOuterRect().height + (mtop + mbottom);
	    		      
                    // The caller's clip is saved and restored after the text is drawn, so the crop
                    // does not leak into later drawing on the same Graphics2D.
                    java.awt.Shape bounds = graphics.getClip();
                    graphics.setClip(cropRect);
	    			shRenderer.renderText(content.getTextBoxProperties().getTextBoxBlockContents(), 
	                                      renderingContext, 
	                                      page, 
	                                      content);
	    			graphics.setClip(bounds);
		    	}
		    	// Render the text, but with no bounding cliping rectangle.
		    	else {
		    		shRenderer.renderText(content.getTextBoxProperties().getTextBoxBlockContents(), 
                                          renderingContext, 
                                          page, 
                                          content);
		    	}
		    		
		    }
		}
	}
	
	public Object getObject() {
		return object;
	}
	
    /**
     * Implements the code that will work through the childShape structure in order to parse the VML into 
     * the internal WML structure such that the preview rendering can be done. This needs to be done as a first 
     * step when the actual text boxes need to be processed.
     * @param myGroup
     * @param renderingContext
     * @param page
     */
    private void processGroupChildren(Group myGroup, 
                                      RenderingContext renderingContext, 
                                      Page page)
    {
                       
        // Get the current transform, because this is used as the transform for all of the shapes inside.
        AffineTransform outputTransform = myGroup.getCurrentTransform(rect.x, rect.y, myGroup.isCoordPositions());

        // Null entries in the child list are skipped. Every non-null entry must be a Shape, or the
        // cast fails.
        ArrayList childShapes = myGroup.getChildShapes();
        
        // Iterate through the child shapes and process them.
        for(int i = 0; i < childShapes.size(); i++)
        {
            Object selectedShape = childShapes.get(i);
            if(selectedShape != null)
            {         
                Shape childShape = (Shape)selectedShape;
                
                // The parent transform is simply the transformation computed in this 'operation', otherwise known as 
                // the current transformation. 
                childShape.setParentTransform(outputTransform);
                
                
                // Nested groups recurse with their own transform; this call also overwrites the
                // parent transform that each nested child already received above.
                if(childShape instanceof Group)
                {
                    processGroupChildren((Group)childShape, 
                                         renderingContext, 
                                         page);    
                }
                
                // Otherwise this is not a group shape
                else if(childShape.getTextBoxProperties().getTextBoxBlockContents().size() > 0)
                {
                                       
             
                    // If the text boxes property has no text rectangle associated with it, then it means that there 
                    // are no text boxes which have been defined explicitly. This means that the implied text box 
                    // is the border of the rectangle. 
                    if(childShape.getTextBoxProperties().getTextBoxRect() == null)
                    {  
                        // Fixed inner margins in inches are split on "in,", giving left, top,
                        // right and bottom in that order, and multiplied by 72 to get points. For
                        // example, 0.1in becomes 7.2 and 0.05in becomes 3.6.
                        String innerMargins = "0.1in,0.05in,0.1in,0.05in,";
                        String[] margins = innerMargins.split("in,");
                        float topMargin = Float.parseFloat(margins[1]) * 72;
                        float rightMargin = Float.parseFloat(margins[2]) * 72;
                        float leftMargin = Float.parseFloat(margins[0]) * 72;
                        float bottomMargin = Float.parseFloat(margins[3]) * 72;
                        // Children size their implied text box from their style width and height,
                        // not from the group's rectangle.
                        float width = childShape.getStyleProperties().getWidth();
                        float height = childShape.getStyleProperties().getHeight();
                        Rectangle2D.Float textBoxRect = new Rectangle2D.Float(leftMargin, 
                                                                              topMargin,
                                                                              width - leftMargin - rightMargin, 
                                                                              height - topMargin - bottomMargin);
                        childShape.getTextBoxProperties().setTextBoxRect(textBoxRect);
                    }
                    
                    
                    childShape.processTextElements(renderingContext, 
                                                   page);     
                }
            }                
        }    
    }

}
