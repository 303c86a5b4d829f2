/*
 * Holds the property groups of one table style part: table, paragraph, run and cell properties.
 * parse fills them from the matching WordprocessingML child elements, and copyProperties merges
 * another part's groups into this one. Each group is created only when there is something to put
 * in it, so any getter may return null.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

public class TableStylePart 
{
	private WmlRunProperties runProperties;
	private WmlParagraphProperties paragraphProperties;
	private WmlTableCellProperties tableCellProperties;
	private WmlTableProperties tableProperties;
	
	private static final String TAG_PARAGRAPH_PROPERTIES="pPr";
    private static final String TAG_RUN_PROPERTIES="rPr";
    private static final String TABLE_CELL_PROPERTIES="tcPr";
	
	public void setParagraphProperties(WmlParagraphProperties paragraphProps) 
	{
		this.paragraphProperties = paragraphProps;
	}
	
	public void setRunProperties(WmlRunProperties runProps) 
	{
		this.runProperties = runProps;
	}
	
	public void setTableCellProperties(WmlTableCellProperties tableCellProps) 
	{
		this.tableCellProperties = tableCellProps;
	}	
	
	public void setTableProperties(WmlTableProperties tableProps) 
	{
		this.tableProperties = tableProps;
	}	
	
	/**
	 * A null element is ignored. Each group is created only when its child element is present. An
	 * existing group object is reused, so calling parse more than once parses every child found
	 * into the same objects.
	 */
	public void parse(XmlElement elem,WmlContext wctx)
	{
		if (elem==null)
			return;
		
		// The tblPr tag is written inline here, not as one of the constants.
		XmlElement child = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main" ,"tblPr");
		if (child != null)
		{
			if (tableProperties==null)
				tableProperties=new WmlTableProperties();
			tableProperties.parse(child, wctx);
		}
		
		
		child = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , TAG_PARAGRAPH_PROPERTIES);
		if (child != null)
		{
			if (paragraphProperties==null)
				paragraphProperties=new WmlParagraphProperties();
			paragraphProperties.parse(child, wctx);
		}
		
		child = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , TAG_RUN_PROPERTIES);
		if (child != null)
		{
			if (runProperties==null)
				runProperties=new WmlRunProperties();
			runProperties.parse(child, wctx);
		}
		
		child = elem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main" , TABLE_CELL_PROPERTIES);
		if (child != null)
		{
			if (this.tableCellProperties==null)
				tableCellProperties=new WmlTableCellProperties();
			tableCellProperties.parse(child, wctx);
		}
	}
	
	/**
	 * Merges paragraph, run and cell properties, but not table properties. A target group is
	 * created only when the source has that group. The override flag is passed unchanged to each
	 * group's copyProperties. A null source does nothing.
	 */
	public void copyProperties(TableStylePart tsp,boolean override)
	{
		if(tsp == null) return;
		
		if(tsp.getParagraphProperties() != null)
		{
			if (paragraphProperties==null)
				paragraphProperties=new WmlParagraphProperties();
			paragraphProperties.copyProperties(tsp.getParagraphProperties(), override);
		}
		
		if(tsp.getRunProperties() != null)
		{
			if (runProperties==null)
				runProperties=new WmlRunProperties();
			runProperties.copyProperties(tsp.getRunProperties(), override);
		}
		
		if(tsp.getTableCellProperties() != null)
		{
			if (tableCellProperties==null)
				tableCellProperties=new WmlTableCellProperties();
			tableCellProperties.copyProperties(tsp.getTableCellProperties(), override);
		}
	}
	
	public WmlParagraphProperties getParagraphProperties() 
	{
		return paragraphProperties;
	}
	public WmlRunProperties getRunProperties() 
	{
		return runProperties;
	}
	public WmlTableCellProperties getTableCellProperties() 
	{
		return tableCellProperties;
	}
	
	public WmlTableProperties getTableProperties() 
	{
		return tableProperties;
	}
}
