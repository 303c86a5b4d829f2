/*
 * Holds one document section's page geometry, numbering state and header and footer stories, and
 * lays out headers and footers on demand. Size and margin fields start at -1 for unspecified, and
 * inheritSectionProps fills them from another section before the rectangle getters turn them into
 * page, body, header and footer areas. getHeader and getFooter ask getOddOrEven which of the
 * first, even or default variant a page needs, then build that variant once through getStoryStatus
 * and cache it in the matching ProcessedStory field. A page counter advanced by incrementPage
 * drives getPageNumber and getPagesCount.
 */
package com.renririx.ooxml.flowmodel;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;

import java.awt.geom.Rectangle2D;

/**
 * Determines the page area and starting page number.
 */
public class Section
{
	public static final int PAGE_ORIENT_PORTRAIT = 0;
	public static final int PAGE_ORIENT_LANDSCAPE = 1;

	/**
	 * Section type decides how getOddOrEven tests page parity: DEFAULT uses the absolute page
	 * index, ODD treats an odd offset from startPageIndex as even, and every other value treats an
	 * even offset as even.
	 */
	public static final int SECTION_TYPE_DEFAULT = 0;
	public static final int SECTION_TYPE_EVEN = 1;
	public static final int SECTION_TYPE_ODD = 2;
	public static final int SECTION_TYPE_CONTINUOUS = 3;
	
	/**
	 * Numbering modes stored in pageNumType; inheritSectionProps turns PAGE_NUM_SECTION or
	 * PAGE_NUM_CONTINUE_SECTION in the other section into PAGE_NUM_CONTINUE_SECTION here.
	 */
	public static final int PAGE_NUM_DOCUEMNT 			= 1;
	public static final int	PAGE_NUM_SECTION 			= 2;
	public static final int PAGE_NUM_CONTINUE_SECTION 	= 3;
	/**
	 * Variant codes returned by getOddOrEven and switched on by getHeader and getFooter to pick a
	 * story and its cache.
	 */
	protected static final int RETURNTYPE_FIRST 			= 1;
	protected static final int RETURNTYPE_EVEN 				= 2;
	protected static final int RETURNTYPE_DEFALT			= 3;
	/**
	 * Selects header or footer geometry in getStoryStatus; any other value leaves a zero layout
	 * area and story type 0.
	 */
	public static final int TYPE_HEADER = 1;
	public static final int TYPE_FOOTER = 2;


	protected float pageHeight 		= -1;	// value of -1 means that this property is not specified in that section
	protected float pageWidth  		= -1;	// and its value must be taken from the inherited section.
	protected float marginTop  		= -1;
	protected float marginBottom 	= -1;
	protected float marginLeft   	= -1;
	protected float marginRight 	= -1;
	protected int 	startPageNumber = -1;
	protected boolean	useSectionNumbering 	= false;
	protected int page = 0; //count page in section and may be used as actual page number if startPageNumber not defined or as relative page number 
	protected float marginHeader=-1;
	protected float marginFooter=-1;
	protected int id;
	protected int sectionType ;
	
	/**
	 * Stays -1 until set or inherited; inheritSectionProps checks it to decide whether this
	 * section continues the other's numbering.
	 */
	protected int pageNumType = -1;
	protected BorderProperties pageBorderProperties = new BorderProperties();


	protected String firstHeaderId =	null;
	protected String defaultHeaderId =	null;
	protected String evenHeaderId = 	null;

	protected String firstFooterId = 	null;
	protected String defaultFooterId = 	null;
	protected String evenFooterId = 	null;

	// hold story content
	protected Story firstHeaderStory  = null;
	protected Story defaultHeaderStory= null;
	protected Story evenHeaderStory   = null;
	protected Story firstFooterStory  = null;
	protected Story defaultFooterStory= null;
	protected Story evenFooterStory   = null;

	//hold processed stories, computed once on first request
	protected ProcessedStory firstHeaderStoryStatus  	= null;
	protected ProcessedStory defaultHeaderStoryStatus	= null;
	protected ProcessedStory	evenHeaderStoryStatus   = null;
	protected ProcessedStory	firstFooterStoryStatus  = null;
	protected ProcessedStory	defaultFooterStoryStatus= null;
	protected ProcessedStory	evenFooterStoryStatus   = null;

	/**
	 * Absolute index of the section's first page; getOddOrEven compares the page index with it to
	 * pick the first-page variant and, for non-default types, measures parity from it.
	 */
	protected int startPageIndex					= -1;
	protected boolean startPageFlag					= false;
	/**
	 * When false, no page gets the even variant, so pages that are not the flagged first page fall
	 * back to the default variant.
	 */
	protected boolean evenPageFlag					= false;
	protected int pageNumberFormat = -1;
	private int lastPargaraphId = -1;
	
	/**
	 * Each variant is laid out only on its first request, using that call's pageIndex and ctx;
	 * later requests for the same variant return the cached ProcessedStory whatever page they are
	 * for. The final null is reached only for a code outside the three cases, which the shown
	 * branches of getOddOrEven never return.
	 */
	public ProcessedStory getHeader(int pageIndex,RenderingContext ctx) {	
		switch (getOddOrEven(pageIndex)) {
		 case Section.RETURNTYPE_FIRST :if(this.firstHeaderStoryStatus == null)this.firstHeaderStoryStatus =  getStoryStatus (this.firstHeaderStory,TYPE_HEADER,pageIndex,ctx);
		 								return this.firstHeaderStoryStatus;
		 case Section.RETURNTYPE_EVEN  :if(this.evenHeaderStoryStatus == null) this.evenHeaderStoryStatus =  getStoryStatus (this.evenHeaderStory,TYPE_HEADER,pageIndex,ctx);
		  								return this.evenHeaderStoryStatus;
		 case Section.RETURNTYPE_DEFALT: if( this.defaultHeaderStoryStatus == null) this.defaultHeaderStoryStatus =  getStoryStatus (this.defaultHeaderStory,TYPE_HEADER,pageIndex,ctx);
		 								return     this.defaultHeaderStoryStatus;
		}
		return null;
		
	}
 /**
  * Same variant selection and one-time caching as getHeader, applied to the three footer stories
  * and their caches.
  */
 public ProcessedStory getFooter(int pageIndex,RenderingContext ctx) {
	switch (getOddOrEven(pageIndex)) {
	 case Section.RETURNTYPE_FIRST :if(this.firstFooterStoryStatus == null) this.firstFooterStoryStatus = getStoryStatus (this.firstFooterStory,TYPE_FOOTER,pageIndex,ctx);
	 								return this.firstFooterStoryStatus;
	 case Section.RETURNTYPE_EVEN  :if(this.evenFooterStoryStatus == null) this.evenFooterStoryStatus = getStoryStatus (this.evenFooterStory,TYPE_FOOTER,pageIndex,ctx);
	  								return this.evenFooterStoryStatus;
	 case Section.RETURNTYPE_DEFALT:if(this.defaultFooterStoryStatus == null) this.defaultFooterStoryStatus = getStoryStatus (this.defaultFooterStory,TYPE_FOOTER,pageIndex,ctx);
	 								return this.defaultFooterStoryStatus;
	}
	return null;
}

 /**
  * Lays out one story as a header or footer: the drawing surface spans the whole page with the
  * margin-inset body as its inner rectangle, while the layout area takes x, y and width from the
  * header or footer inner rectangle. A null story is replaced by an empty Story, so a variant
  * without content still yields a processed result.
  */
 public ProcessedStory getStoryStatus (Story footerStory ,int type,int pageIndex,RenderingContext ctx) {
	 //a missing story is laid out as an empty one
	 if (footerStory == null)
			 footerStory = new Story();
	 
	 
	Rectangle2D.Float outerArea = new Rectangle2D.Float();
	 outerArea.setRect(this.getPageOuterRect());
	 
	 Rectangle2D.Float innerArea = new Rectangle2D.Float();
	 innerArea.setRect(this.getPageInnerRect());
	 
	 DrawingSurface surface = new DrawingSurface(outerArea, innerArea);
	 
	 Rectangle2D.Float layoutArea = new Rectangle2D.Float();
	 int storyType = 0;
	 
	 if (type == TYPE_HEADER) {
		 layoutArea.setRect(this.getHeaderInnerRect());
		 storyType = 2; // header story
	 } else if (type == TYPE_FOOTER){
		 layoutArea.setRect(this.getFooterInnerRect());
		 storyType = 3; // footer story
	 }
	 Rectangle2D.Float area = new Rectangle2D.Float();

	 area.x = layoutArea.x;
	 area.y = layoutArea.y ;
	 area.width = layoutArea.width;
	 // The area height is always half the body height, not the header or footer band; a 792-high
	 // page with 72 top and bottom margins gives a 648 body and a 324-high area.
	 area.height = this.getPageInnerRect().height / 2;

	 // StroyProcessor receives story type 2 for headers or 3 for footers and the body height as a
	 // separate limit; this method does not cache the result, so getHeader and getFooter keep it.
	 StroyProcessor p =new StroyProcessor(footerStory,area,surface,storyType,pageIndex,surface.getInnerRect().height,ctx)  ;
	 return p.process();

}
 //this function return if we have to use first page , even or default header footer
 private int getOddOrEven(int absPage) {
	// Default sections test the absolute index, so index 6 gets the even variant and 7 the default
	// one regardless of where the section starts.
	if(this.getSectionType() == SECTION_TYPE_DEFAULT) {
		// The first-page test comes first in every branch, so with startPageFlag set the start
		// page never gets the even variant.
		if (absPage == this.startPageIndex && this.startPageFlag) return RETURNTYPE_FIRST;
		else if (absPage %2 == 0 && this.evenPageFlag) return RETURNTYPE_EVEN;
		else return RETURNTYPE_DEFALT;
	
	}else if(this.getSectionType() == SECTION_TYPE_ODD) {
		// For an ODD-type section starting at index 4, index 4 is first if flagged, 5 has offset 1
		// and gets the even variant if evenPageFlag is set, and 6 gets default.
		if (absPage == this.startPageIndex && this.startPageFlag) return RETURNTYPE_FIRST;
		else if ((absPage -this.startPageIndex) %2 != 0 && this.evenPageFlag) return RETURNTYPE_EVEN;
		else return RETURNTYPE_DEFALT;
	 
	}else {
		// Covers EVEN, CONTINUOUS and any other type: an even offset counts as even, so with a
		// start at 4, index 6 gets the even variant while 5 gets default.
		if (absPage == this.startPageIndex && this.startPageFlag) return RETURNTYPE_FIRST;
		else if ((absPage -this.startPageIndex) %2== 0 && this.evenPageFlag) return RETURNTYPE_EVEN;
		else return RETURNTYPE_DEFALT;
	}
}	
 	
 /**
  * Fills only what this section leaves unset from the given section: each null story takes the
  * other's Story object by reference, and each size or margin still at -1 takes the other's value,
  * which may itself be -1. Header and footer ids, flags, start page number, start index, section
  * type and borders are not copied.
  */
 public void inheritSectionProps(Section subSection) {
 
		if(this.getFirstHeaderStory() == null )
			this.setFirstHeaderStory(subSection.getFirstHeaderStory());
		if(this.getFirstFooterStory() == null)
			this.setFirstFooterStory(subSection.getFirstFooterStory());

		if(this.getDefaultHeaderStory()== null)
			this.setDefaultHeaderStory(subSection.getDefaultHeaderStory());
		if(this.getDefaultFooterStory()== null)
			this.setDefaultFooterStory(subSection.getDefaultFooterStory());
		if(this.getEvenHeaderStory()== null)
			this.setEvenHeaderStory(subSection.getEvenHeaderStory());
		if(this.getEvenFooterStory()== null)
			this.setEvenFooterStory(subSection.getEvenFooterStory());

		//page numbering continues from the inherited section
		if(this.getPageNumType() == -1 & (subSection.getPageNumType() == PAGE_NUM_SECTION ||
				subSection.getPageNumType() == PAGE_NUM_CONTINUE_SECTION )){
			// An explicit numbering type on this section is kept; only an unset one becomes a
			// continuation, and a document-wide or unset type in the other section leaves it at
			// -1.
			this.setPageNumType(PAGE_NUM_CONTINUE_SECTION);
		}
		if(this.getPageWidth() == -1)
			this.setPageWidth(subSection.getPageWidth());
		if(this.getPageHeight() == -1)
			this.setPageHeight(subSection.getPageHeight());
		if(this.getMarginTop() == -1)
			this.setMarginTop(subSection.getMarginTop());
		if(this.getMarginBottom() ==-1)
			this.setMarginBottom(subSection.getMarginBottom());
		if(this.getMarginRight() == -1)
			this.setMarginRight(subSection.getMarginRight());
		if(this.getMarginLeft() == -1)
			this.setMarginLeft(subSection.getMarginLeft());
		if(this.getMarginFooter() ==-1)
			this.setMarginFooter(subSection.getMarginFooter());
		if(this.getMarginHeader() == -1)
			this.setMarginHeader(subSection.getMarginHeader());


}

	public int getlastPargaraphId() {
		return lastPargaraphId;
	}
	public void setlastPargaraphId(int val) {
		 lastPargaraphId  = val;
		
	}

	public int getSectionType() {
		return sectionType;
	}

	public void setSectionType(int sectionType) {
		this.sectionType = sectionType;
	}

	public boolean isUseSectionNumbering() {
		return useSectionNumbering;
	}

	public void setUseSectionNumbering(boolean useSectionNumbering) {
		this.useSectionNumbering = useSectionNumbering;
	}

	/**
	 * Reads the same field as getStartPageNumber.
	 */
	public int getStart_page_number() {
		return startPageNumber;
	}

	public void setStart_page_number(int startPageNumber) {
		this.startPageNumber = startPageNumber;
	}

	public float getPageHeight()
	{
		return pageHeight;
	}

	public int getStartPageNumber()
	{
		return startPageNumber;
	}
	
	public float getPageWidth()
	{
		return pageWidth;
	}
	public float getMarginTop()
	{
		return marginTop;
	}
	
	public float getMarginBottom()
	{
		return marginBottom;
	}
	
	public float getMarginLeft()
	{
		return marginLeft;
	}
	
	public float getMarginRight()
	{
		return marginRight;
	}
	
	public float getMarginHeader()
	{
		return marginHeader;
	}
	
	public float getMarginFooter()
	{
		return marginFooter;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/*
	 * Setters
	 * */
	
	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}

	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}

	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginBottom(float marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setMarginRight(float marginRight) {
		this.marginRight = marginRight;
	}

	public void setMarginHeader(float marginHeader) {
		this.marginHeader = marginHeader;
	}

	public void setMarginFooter(float marginFooter) {
		this.marginFooter = marginFooter;
	}
	
	
	/**
	 * Whether the start page of the section uses the first page header and footer.
	 */
	public boolean isStartPageFlag() {
		return startPageFlag;
	}

	public void setStartPageFlag(boolean startPageFlag) {
		this.startPageFlag = startPageFlag;
	}

	public boolean isEvenPageFlag() {
		return evenPageFlag;
	}

	public void setEvenPageFlag(boolean evenPageFlag) {
		this.evenPageFlag = evenPageFlag;
	}

	public int getStartPageIndex() {
		return startPageIndex;
	}

	public void setStartPageIndex(int startPageIndex) {
		this.startPageIndex = startPageIndex;
	}

	public String getFirstHeaderId() {
		return firstHeaderId;
	}

	public void setFirstHeaderId(String firstHeaderId) {
		this.firstHeaderId = firstHeaderId;
	}

	public String getDefaultHeaderId() {
		return defaultHeaderId;
	}

	public void setDefaultHeaderId(String defaultHeaderId) {
		this.defaultHeaderId = defaultHeaderId;
	}

	public String getEvenHeaderId() {
		return evenHeaderId;
	}

	public void setEvenHeaderId(String evenHeaderId) {
		this.evenHeaderId = evenHeaderId;
	}

	public String getFirstFooterId() {
		return firstFooterId;
	}

	public void setFirstFooterId(String firstFooterId) {
		this.firstFooterId = firstFooterId;
	}

	public String getDefaultFooterId() {
		return defaultFooterId;
	}

	public void setDefaultFooterId(String defaultFooterId) {
		this.defaultFooterId = defaultFooterId;
	}

	public String getEvenFooterId() {
		return evenFooterId;
	}

	public void setEvenFooterId(String evenFooterId) {
		this.evenFooterId = evenFooterId;
	}

	public Story getFirstHeaderStory() {
		return firstHeaderStory;
	}

	public void setFirstHeaderStory(Story firstHeaderStory) {
		this.firstHeaderStory = firstHeaderStory;
	}

	public Story getDefaultHeaderStory() {
		return defaultHeaderStory;
	}

	public void setDefaultHeaderStory(Story defaultHeaderStory) {
		this.defaultHeaderStory = defaultHeaderStory;
	}

	public Story getEvenHeaderStory() {
		return evenHeaderStory;
	}

	public void setEvenHeaderStory(Story evenHeaderStory) {
		this.evenHeaderStory = evenHeaderStory;
	}

	public Story getFirstFooterStory() {
		return firstFooterStory;
	}

	public void setFirstFooterStory(Story firstFooterStory) {
		this.firstFooterStory = firstFooterStory;
	}

	public Story getDefaultFooterStory() {
		return defaultFooterStory;
	}

	public void setDefaultFooterStory(Story defaultFooterStory) {
		this.defaultFooterStory = defaultFooterStory;
	}

	public Story getEvenFooterStory() {
		return evenFooterStory;
	}

	public void setEvenFooterStory(Story evenFooterStory) {
		this.evenFooterStory = evenFooterStory;
	}

	public boolean useSectionNumbering()
	{
		return useSectionNumbering;
	}
	/**
	 * With section numbering both branches amount to startPageNumber plus the pages counted so
	 * far, so start 5 after two incrementPage calls gives 7; without it the raw count is returned,
	 * which reads 0 until the first increment.
	 */
	public int getPageNumber()
	{
		if(useSectionNumbering && page==0)
			return startPageNumber;
		else if(useSectionNumbering && page>0)
			return startPageNumber + page;
		return page;
	}
	/**
	 * Only this method changes the page counter, so getPageNumber and getPagesCount reflect how
	 * many times it has been called.
	 */
	public void incrementPage()
	{
		++page;
	}
	public int getPagesCount()
	{
		return page;
	}
	/**
	 * The rectangle getters read the fields as they are, so sizes or margins still at -1 enter the
	 * arithmetic unchanged; the results are meaningful only after inheritSectionProps or the
	 * setters have filled them.
	 */
	public Rectangle2D.Float getPageOuterRect()
	{
		return new Rectangle2D.Float(0,0, pageWidth,pageHeight);
	}
	/**
	 * A 612 by 792 page with 72 margins on every side gives the body rectangle at (72, 72) with
	 * width 468 and height 648.
	 */
	public Rectangle2D.Float getPageInnerRect()
	{
		// gets area of page with consideratoin of margins from top,left, right and bottom
		return new Rectangle2D.Float(	marginLeft,
										marginTop,
										pageWidth-(marginLeft+marginRight),
										pageHeight-(marginTop+marginBottom));
	}
	
	public Rectangle2D.Float getHeaderOuterRect()
	{
		// gets area of Header: full page width, top margin as its height
		return new Rectangle2D.Float(	0,
										0,
										pageWidth,
										marginTop);
	}
	
	/**
	 * Its top is the header margin and its height the full top margin, so with marginHeader 36 and
	 * marginTop 72 it spans y 36 to 108.
	 */
	public Rectangle2D.Float getHeaderInnerRect()
	{
		// gets area of Header between the left and right margins, starting at the header margin
		return new Rectangle2D.Float(	marginLeft,
										marginHeader,
										pageWidth-(marginLeft + marginRight),
										marginTop);
	}

	public Rectangle2D.Float getFooterOuterRect()
	{
		// gets area of Footer: full page width, considering the bottom margin as the height of footer
		return new Rectangle2D.Float(	0,
										pageHeight - marginBottom,
										pageWidth,
										marginBottom);
	}

	/**
	 * Same vertical band as getFooterOuterRect, the bottom margin, but narrowed to the body's left
	 * and right edges; a 792-high page with a 72 bottom margin puts its top at y 720.
	 */
	public Rectangle2D.Float getFooterInnerRect()
	{
		return new Rectangle2D.Float(	marginLeft,
										pageHeight - marginBottom,
										pageWidth-(marginLeft + marginRight),
										marginBottom);
	}

	
	public int getPageNumType() {
		return pageNumType;
	}
	
	
	public BorderProperties getPageBorderProperties() {
		return pageBorderProperties;
	}

	public void setPageBorderProperties(BorderProperties pageBorderProperties) {
		this.pageBorderProperties = pageBorderProperties;
	}

	public void setPageNumType(int pageNumType) {
		this.pageNumType = pageNumType;
	}

	/**
	 * Dumps only the id, page size and the four page margins, one per line; header and footer
	 * margins, numbering and stories are left out.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Id:"+id);
		sb.append("\n");
		sb.append("Page Width:"+this.pageWidth);
		sb.append("\n");
		sb.append("Page Height:"+this.pageHeight);
		sb.append("\n");
		sb.append("marginTop:"+this.marginTop);
		sb.append("\n");
		sb.append("marginBottom:"+this.marginBottom);
		sb.append("\n");
		sb.append("marginRight:"+this.marginRight);
		sb.append("\n");
		sb.append("marginLeft:"+this.marginLeft);
		sb.append("\n");

		return sb.toString();
	}

	public int getPageNumberFormat() {
		return pageNumberFormat;
	}
	
}
