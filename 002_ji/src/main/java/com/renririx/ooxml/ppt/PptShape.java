/*
 * A slide object carrying placeholder data, drawing options, an optional VML-backed picture and
 * its text paragraphs. Paragraphs set on the shape are wrapped as block contents and handed to the
 * picture's VML text box when one exists, and getTextRect derives the text area from the shape
 * rectangle and the option insets.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.vml.Picture;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PptShape extends PptSlideObject
{
	protected int phId = -1;
	protected int phType = 0;
	protected int phSize =-1;
	protected PptShapeOptions options = new PptShapeOptions();
	protected int shapetype;
	protected Picture picture;
	protected ArrayList paragraphs = new ArrayList();
	protected boolean isBackground = false;
	
	public boolean isBackground() {
		return isBackground;
	}
	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}
	public PptShape() {
		super(1);
		shapetype = -1;
	}
	
	public int getPhId() {
		return phId;
	}
	
	public void setPhId(int phId) {
		this.phId = phId;
	}
	
	public int getPhType() {
		return phType;
	}
	
	
	
	public void setPhType(int phType) {
		this.phType = phType;
	}
	public int getPhSize() {
		return phSize;
	}
	public void setPhSize(int phSize) {
		this.phSize = phSize;
	}

	
	
	public PptShapeOptions getOptions() {
		return options;
	}
	
	public void setOptions(PptShapeOptions options) {
		this.options = options;
	}
	
	/**
	 * The result is relative to the shape, starting at 0,0; a -1 inset means unset and is skipped,
	 * and the top inset moves y without shrinking the height.
	 */
	public Rectangle2D.Float getTextRect(){
		float x = 0;
		float y = 0;
		float w = (float)rect.getWidth();
		float h = (float)rect.getHeight();
		
		// With width 100, left 5 and right 7, the result has x 5 and width 100 - 5 - 7 = 88.
		if(options.getDxTextLeft() != -1){
			x += options.getDxTextLeft();
			w -= options.getDxTextLeft();
		}
		if(options.getDxTextRight() != -1){
			w -= options.getDxTextRight();
		}
		if(options.getDxTextTop() != -1){
			y += options.getDxTextTop();
		}
		return new Rectangle2D.Float(x,y,w,h);
	}
	/**
	 * Each paragraph becomes a BlockContent of type paragraph, and the wrapped list replaces the
	 * stored one.
	 */
	public void setParagraphs(ArrayList paragraphs) {
	// wrap each paragraph as block content
		ArrayList c = new ArrayList();
		for(int i = 0 ; i < paragraphs.size() ; i++)
		{
			c.add(new BlockContent(BlockContent.TYPE_PARAGRAPH,paragraphs.get(i)));
		}
		// The text reaches the VML text box only if the picture is set first and holds a VML
		// shape; otherwise the wrapped list is kept only here.
		if(this.picture != null && picture.getContent() != null && picture.getContent() instanceof com.renririx.ooxml.vml.Shape)
			((com.renririx.ooxml.vml.Shape)this.picture.getContent()).getTextBoxProperties().setTextBoxBlockContents(c);
	
		this.paragraphs = c;
	}
	
public int getShapetype() {
	return shapetype;
}
public void setShapetype(int shapetype) {
	this.shapetype = shapetype;
}
public Picture getPicture() {
	return picture;
}
public void setPicture(Picture picture) {
	this.picture = picture;
}
}
