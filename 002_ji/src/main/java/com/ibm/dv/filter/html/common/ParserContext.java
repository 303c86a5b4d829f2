package com.ibm.dv.filter.html.common;

import com.ibm.dv.filter.html.core.StyleManager;
import com.ibm.dv.filter.html.model.htmltags.HtmlTag;
import com.renririx.icu.api.ICUDataLoader;
import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.PipeCache;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared mutable parse state for a single HTML parse, including the open tables, styles, bullets
 * and the current paragraph.
 */
public class ParserContext extends Context{
    private StyleManager styleManager;
    private AdvancedStack<HtmlTag> styleLifo;
    private Paragraph currentParagraph;
    private PipeCache pipeCache;
	private AdvancedStack<String> bulletLifo;
	private AdvancedStack<Boolean> bulletInsertStatus;
	private String link;
	private float initialMarginTop = 0;
	private String documentCharset;
	private AdvancedStack<Table> tablesLifo;
	private HashMap<Integer, AdvancedStack> rowSpanMap;
	private Run attachmentsRun;  //To hold the text for attachments
	private boolean attachmentsCellFound = false;  //This is set to TRUE once the attachments cell is found
	
	private Section section;
	private float pageWidth;
	private float pageHeight;
	private ICUDataLoader icuDataLoader = null;
	
	//This flag denotes whether we need to show the tags that are not supported.
	private boolean showUnsupportedTag = true;
	
	/** 
	 * Constructor.
	 * 
	 * @param renderingContext	RenderingContext instance to be used in the processing.
	 */	
	public ParserContext(RenderingContext renderingContext){
	    super(renderingContext);				
	}
	
	/** 
	 * Get the pipe cache.
	 */
    public PipeCache getPipeCache()
    {
        return pipeCache;
    }
    
    /**
     * Set the pipe cache.
     * @param pipeCache The pipe cache value to be set.
     */

    public void setPipeCache(PipeCache pipeCache)
    {
        this.pipeCache = pipeCache;
    }

    /**
     * Get tables lifo. This stack contains the currently open tables.
     */
    public AdvancedStack<Table> getTablesLifo() {
    	// The stacks and the span map are created lazily, so their getters never return null.
    	if(this.tablesLifo == null){
    		this.tablesLifo = new AdvancedStack<Table>();
    	}
		return tablesLifo;
	}

    /**
     * Get SpanMap. 
     * @return HashMap<Integer, AdvancedStack> spanMap.
     */
	public HashMap<Integer, AdvancedStack> getRowSpanMap() {
		if(this.rowSpanMap == null){
			rowSpanMap = new HashMap<Integer, AdvancedStack>();
		}
		return rowSpanMap;
	}

	/**
	 * Get stylemanager.
	 * @return StyleManager manager
	 */
	public StyleManager getStyleManager() throws Exception{
		if(styleManager == null){
			// Created on first use with a null first argument and bound to this context.
			styleManager = new StyleManager(null, this);
		}
		return styleManager;
	}

	/**
	 * Set stylemanager.
	 * @param styleManager styleManager to be set.
	 */
	public void setStyleManager(StyleManager styleManager) {
		this.styleManager = styleManager;
	}
		
	/** Get style lifo.
	 * 
	 * @return AdvancedStack instance which is initialized during creation.
	 */	
	public AdvancedStack<HtmlTag> getStyleLifo(){
		if(styleLifo == null) {
			styleLifo = new AdvancedStack<HtmlTag>();
		}
		return styleLifo;
	}

	/** Set style lifo.
	 * 
	 * @param styleLifo	AdvancedStack instance to be set.
	 */
	public void setStyleLifo(AdvancedStack<HtmlTag> styleLifo) {
		this.styleLifo = styleLifo;
	}

	/** Get current paragraph.
	 * 
	 * @return Paragraph instance.
	 */	
	public Paragraph getCurrentParagraph() {
		return currentParagraph;
	}

	/** Set a current paragraph
	 * 
	 * @param currentParagraph
	 */
	public void setCurrentParagraph(Paragraph currentParagraph) {
		this.currentParagraph = currentParagraph;
	}
	
	/**
	 * Return block content of the current table cell (last table cell)
	 */
	public ArrayList getCurrentCellBlockContents() {
		TableCell tableCell = getCurrentTableCell();
		if (tableCell != null) {
			return tableCell.getContent();
		}
		// Returns null outside any table cell, so callers must check the result before adding
		// content.
		return null;		
	}
	
	/**
	 * Get current table.
	 * 
	 * @return The top element of the tablesLifo stack, or null if it is empty
	 */
	public Table getCurrentTable() {
		Table table = null;
		if (getTablesLifo().size() > 0)
			table = getTablesLifo().peek();
		return table;
	}
	
	/**
	 * Get current Tablerow (last row of the current table).
	 */
	public TableRow getCurrentTableRow() {
		Table curTable = getCurrentTable();
		TableRow tableRow = null;
		if (curTable != null && curTable.getTableRows().size() > 0) {
			// The current row is always the last row of the current table, and null when there is
			// no table or no row yet.
			tableRow = curTable.getTableRows().get(curTable.getTableRows().size() - 1);
		}
		return tableRow;
	}
	
	/**
	 * Get current TableCell (last cell of the current row).
	 * 
	 * @return current TableCell.
	 */
	public TableCell getCurrentTableCell() {
		TableRow row = getCurrentTableRow();
		TableCell tableCell = null;
		if (row != null && row.getTableCells().size() > 0) {
			// Returns null when the current row has no cells yet.
			tableCell = row.getTableCells().get(row.getTableCells().size() - 1);
		}
		return tableCell;
	}
	
	/** Get bullet lifo.
	 * 
	 * @return AdvancedStack containing Bullets.
	 */	
	public AdvancedStack<String> getBulletLifo() {
		if (bulletLifo == null)	{
			bulletLifo = new AdvancedStack<String>();
		}
		return bulletLifo;
	}

	/** Set BulletLifo.
	 * 
	 * @param bulletLifo	BulletLifo which to be set.
	 */
	public void setBulletLifo(AdvancedStack<String> bulletLifo) {
		this.bulletLifo = bulletLifo;
	}

	/** Get Section.
	 * 
	 * @return Section.
	 */
	public Section getSection() {
		return section;
	}

	/** Set Section.
	 * 
	 * @param section	Section instance to be set.
	 */
	public void setSection(Section section) {
		this.section = section;
	}
	
	
	/** Get the page width.
	 * 
	 * @return page width.
	 */
	public float getPageWidth() {
		return pageWidth;
	}

	/**Get the page available width.
	 * 
	 * 
	 * @return page width minus the section's left and right margins.
	 */
	public float getPageAvailableWidth() {
		// Throws NullPointerException if no section is set yet. Example: 595 wide with margins of
		// 72 and 72 gives 451.
		return (pageWidth - section.getMarginLeft() - section.getMarginRight());
	}
	
	/** Set the page width.
	 * 
	 * @param pageWidth	Page width to be set.
	 */
	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}


	/** Get page height.
	 * 
	 * 
	 * @return page height.
	 */
	public float getPageHeight() {
		return pageHeight;
	}

	/** Set page height.
	 * 
	 * @param pageHeight page height which is to be set.
	 */
	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}
	
	/** Get icuDataLoader.
	 * 
	 * @return icuDataLoader 
	 */	
	public ICUDataLoader getIcuDataLoader() {
		return icuDataLoader;
	}
	
	/** Set icuDataLoader.
	 * 
	 * @param icuDataLoader which to be set.
	 */
	public void setIcuDataLoader(ICUDataLoader icuDataLoader) {
		this.icuDataLoader = icuDataLoader;
	}
	
	
	/** getBulletInsertStatus.
	 * 	keeps track where to add bullet in the new paragraph.
	 * @return BulletInsertStatus.
	 */		
	public AdvancedStack<Boolean> getBulletInsertStatus() {
		if (this.bulletInsertStatus == null) {
			this.bulletInsertStatus = new AdvancedStack<Boolean>();
		}
		return bulletInsertStatus;
	}

	/** Set bulletInsertStatus.
	 * 
	 * @param bulletInsertStatus to be set.
	 */
	public void setBulletInsertStatus(AdvancedStack<Boolean> bulletInsertStatus) {
		this.bulletInsertStatus = bulletInsertStatus;
	}

	/**
	 * Gets the value of the link currently being processed.
	 * 
	 * @return link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * Sets the value of the link.
	 * 
	 * @param link to be set.
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Gets document charset to be used.
	 * 
	 * @return documentCharset
	 */
	public String getDocumentCharset() {
		return documentCharset;
	}

	/**
	 * Set document character set.
	 * 
	 * @param documentCharset to be set.
	 */
	public void setDocumentCharset(String documentCharset) {
		this.documentCharset = documentCharset;
	}

	public float getInitialMarginTop() {
		return initialMarginTop;
	}

	public void setInitialMarginTop(float initialMarginTop) {
		this.initialMarginTop = initialMarginTop;
	}

	/**
	 * Returns the attachmentsRun
	 * @return attachmentsRun
	 */
	public Run getAttachmentsRun() {
		return attachmentsRun;
	}

	/**
	 * Sets the attachmentsRun
	 * @param attachmentsRun
	 */
	public void setAttachmentsRun(Run attachmentsRun) {
		this.attachmentsRun = attachmentsRun;
	}
	
	/**
	 * Returns attachmentsCellFound
	 * @return attachmentsCellFound
	 */
	public boolean isAttachmentsCellFound() {
		return attachmentsCellFound;
	}

	/**
	 * Sets attachmentsCellFound
	 * @param attachmentsCellFound
	 */
	public void setAttachmentsCellFound(boolean attachmentsCellFound) {
		this.attachmentsCellFound = attachmentsCellFound;
	}
	
	/**
	 * Returns the flag that denotes whether the unsupported tags are shown
	 * @return showUnsupportedTag
	 */
	public boolean getShowUnsupportedTag(){
		return showUnsupportedTag;
	}

	public void setShowUnsupportedTag(boolean flag) {
		showUnsupportedTag = flag;
	}
}
