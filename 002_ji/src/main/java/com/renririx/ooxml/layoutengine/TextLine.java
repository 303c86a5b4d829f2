/*
 * Holds one laid out line of text: its positioned elements, vertical metrics, floating objects,
 * footnote lines, paragraph extents, shading and border or shading elements. Width, footnote
 * presence, footnote strings and inline-object presence are not stored; each is computed by
 * scanning the elements list, so it reflects the list at the time of the call. The list setters
 * replace the stored reference, and the getters return the live lists, which callers can add to.
 * StroyProcessor reads each line's height to advance its y position and assigns the line's border
 * and shading elements.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.flowmodel.GraphicObject;

import java.awt.Color;
import java.util.ArrayList;

public class TextLine {
	/**
	 * Package-private, so classes in this package can fill it directly as well as through
	 * getElements.
	 */
	ArrayList<Element> elements = new ArrayList<Element>();
	protected float lineSartY = 0;
	protected float lineBaseY = 0;
	protected float lineHeight = 0;
	protected float lineMinHeight = 0;

	protected ArrayList<GraphicObject> floatingObjects = new ArrayList<GraphicObject>();
	protected Object extraData;
	private int id;
	private int paragraphId;
	private ArrayList<TextLine> writtentFootnotes = new ArrayList<TextLine>();
	private ArrayList<TextLine> remainingFootnotes = new ArrayList<TextLine>();
	private Color shadingColor;
	private float paragraphStartX;
	private float paragraphEndX;
	private ArrayList<Element> borderAndShadingElements = new ArrayList<Element>();

	public ArrayList<Element> getElements() {
		return elements;
	}

	/**
	 * Returns the float start y widened to double.
	 */
	public double getLineSartY() {
		return lineSartY;
	}

	public void setLineSartY(float lineSartY) {
		this.lineSartY = lineSartY;
	}

	public float getLineBaseY() {
		return lineBaseY;
	}

	public void setLineBaseY(float lineBaseY) {
		this.lineBaseY = lineBaseY;
	}

	public float getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(float lineHeight) {
		this.lineHeight = lineHeight;
	}

	

	public float getLineMinHeight() {
		return lineMinHeight;
	}

	public void setLineMinHeight(float lineMinHeight) {
		this.lineMinHeight = lineMinHeight;
	}

	/**
	 * Sums element rectangle widths only, ignoring positions and gaps; for example, elements 30
	 * and 12.5 wide give 42.5, and an empty line gives 0.
	 */
	public float getWidth() {
		float width = 0;
		for (int i = 0; i < elements.size(); i++) {
			Element element = elements.get(i);
			float elementWidth = (float) element.getRect().getWidth();
			width += elementWidth;
		}
		return width;
	}
	/**
	 * True when any TextElement carries at least one footnote; the scan does not stop early but
	 * gives the same result.
	 */
	public boolean hasFootnotes(){
		boolean retVal = false;
		for(int i=0; i <elements.size(); i++){
			Element element = elements.get(i);
			if(element instanceof TextElement){
				TextElement textElement = (TextElement) element;
				if(textElement.getFootnotes().size()> 0){
					retVal = true;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Concatenates footnote strings in element order and keeps duplicates; non-text elements
	 * contribute nothing.
	 */
	public ArrayList<String> getFootnotes(){
		ArrayList<String> retVal = new ArrayList<String>();
		for(int i=0; i<elements.size(); i++){
			Element element = elements.get(i);
			if(element instanceof TextElement){
				TextElement textElement = (TextElement) element;
				if(textElement.getFootnotes().size() > 0){
					retVal.addAll(textElement.getFootnotes());
				}
			}
		}
		
		return retVal;
	}
	public ArrayList<GraphicObject> getFloatingObjects() {
		return floatingObjects;
	}

	public void setFloatingObjects(ArrayList<GraphicObject> floatingObjects) {
		this.floatingObjects = floatingObjects;
	}

	/**
	 * Appends to whatever list is currently held, which after setFloatingObjects is the caller's
	 * list.
	 */
	public void addFloatingObject(GraphicObject floatingObject) {
		this.floatingObjects.add(floatingObject);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public ArrayList<TextLine> getWrittentFootnotes() {
		return writtentFootnotes;
	}

	public void setWrittentFootnotes(ArrayList<TextLine> writtentFootnotes) {
		this.writtentFootnotes = writtentFootnotes;
	}

	public ArrayList<TextLine> getRemainingFootnotes() {
		return remainingFootnotes;
	}

	public void setRemainingFootnotes(ArrayList<TextLine> remainingFootnotes) {
		this.remainingFootnotes = remainingFootnotes;
	}

	public Object getExtraData() {
		return extraData;
	}

	public void setExtraData(Object extraData) {
		this.extraData = extraData;
	}

	/**
	 * Any element that is not a TextElement counts as inline; an empty line returns false.
	 */
	public boolean hasInlineObjects() {
		boolean retVal = false;
		for(int i=0; i<elements.size(); i++){
			Element element = elements.get(i);
			if(!(element instanceof TextElement)){
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}

	public int getParagraphId() {
		return paragraphId;
	}

	public void setParagraphId(int paragraphId) {
		this.paragraphId = paragraphId;
	}

	

	public Color getShadingColor() {
		return shadingColor;
	}

	public void setShadingColor(Color shadingColor) {
		this.shadingColor = shadingColor;
	}

	public float getParagraphStartX() {
		return paragraphStartX;
	}

	public void setParagraphStartX(float paragraphStartX) {
		this.paragraphStartX = paragraphStartX;
	}

	public float getParagraphEndX() {
		return paragraphEndX;
	}

	public void setParagraphEndX(float paragraphEndX) {
		this.paragraphEndX = paragraphEndX;
	}

	public ArrayList<Element> getBorderAndShadingElements() {
		return borderAndShadingElements;
	}

	public void setBorderAndShadingElements(
			ArrayList<Element> borderAndShadingElements) {
		this.borderAndShadingElements = borderAndShadingElements;
	}

}
