/*
 * Describes the area that text is laid out into: page size, four margins, header and footer
 * distances, and optional header and footer stories. One constructor copies these values from a
 * Section and keeps that Section; the other builds a cell-type area from a rectangle's size. Only
 * the vertical margins, the header and footer distances, the stories and the rectangle can change
 * later. Width, height, side margins and type stay as constructed.
 */
package com.renririx.ooxml.flowmodel;

public class PageInfo{
	public static final int TYPE_PAGE = 1;
	public static final int TYPE_CELL = 2;

	private float width;
	private float height;
	private float marginLeft;
	private float marginRight;
	private float marginTop;
	private float marginBottom;
	private float marginHeader;
	private float marginFooter;
	/**
	 * The header and footer stories start null and stay null until their setters run.
	 */
	private Story HeaderStory;
	private Story FooterStory;
	/**
	 * Stays null until setRectangle is called; neither constructor fills it, not even the
	 * rectangle one.
	 */
	private java.awt.geom.Rectangle2D.Float rectangle= null;
	private int type=TYPE_PAGE;
    private Section section = null;

	
	/** 
	 * Constructor method 
	 */	
	public PageInfo(Section section){
		this.width = section.getPageWidth();//width
		this.height = section.getPageHeight();//height
		this.marginLeft = section.getMarginLeft();//marginLeft
		this.marginRight = section.getMarginRight();//marginRight
		this.marginTop = section.getMarginTop();//marginT
		this.marginBottom = section.getMarginBottom();//marginBottom
		this.marginHeader =  section.getMarginHeader();//marginHeader
		this.marginFooter = section.getMarginFooter();//marginFooter
        this.section = section;
	}//end of constructor method PageInfo
    /**
     * Keeps only the rectangle's width and height, not its position. The side margins are fixed at
     * 2 and the rest at 0, so a 100 by 20 rectangle leaves 96 across between the side margins. The
     * section stays null here.
     */
    public PageInfo(java.awt.geom.Rectangle2D rec){
        
        this.height = (float)rec.getHeight();
        this.marginLeft = 2f;
        this.marginRight = 2f;
        this.marginTop = 0f;
        this.marginBottom = 0f;
        this.width = (float)rec.getWidth();
        this.marginHeader = 0f;
        this.marginFooter = 0f;
        this.type = TYPE_CELL;
    }//end of constructor method PageInfo
	
	//get methods
	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getMarginLeft() {
		return marginLeft;
	}

	public float getMarginRight() {
		return marginRight;
	}
	
    public float getMarginTop() {
		return marginTop;
	}

	public float getMarginBottom() {
		return marginBottom;
	}
	
	public float getMarginHeader() {
		return marginHeader;
	}
	
	
	public float getMarginFooter() {
		return marginFooter;
	}
    public java.awt.geom.Rectangle2D.Float getRectangle() {
        return rectangle;
    }
    public void setRectangle(java.awt.geom.Rectangle2D.Float rectangle) {
        this.rectangle = rectangle;
    }
    
	public Story getHeaderStory() {
		return HeaderStory;
	}
	public void setHeaderStory(Story headerStory) {
		HeaderStory = headerStory;
	}
	public Story getFooterStory() {
		return FooterStory;
	}
	public void setFooterStory(Story footerStory) {
		FooterStory = footerStory;
	}
	public void setMarginTop(float mTop){
		this.marginTop=mTop;
	}
	public void setMarginBottom(float mBottom){
		this.marginBottom=mBottom;
	}
	public void setMarginHeader(float mHeader){
		this.marginHeader=mHeader;
	}
	public void setMarginFooter(float mFooter){
		this.marginFooter=mFooter;
	}

	public int getType() {
		return type;
	}

    public Section getSection() {
        return section;
    }
}
