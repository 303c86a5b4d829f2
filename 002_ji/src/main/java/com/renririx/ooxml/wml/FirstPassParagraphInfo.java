package com.renririx.ooxml.wml;

/**
 * Holds what a first pass over the body records per paragraph: an id, its style, its text and, for
 * captions, whether it labels a table or a figure.
 */
public class FirstPassParagraphInfo
{
	public static final int CAPTION_TYPE_TABLE = 1;
	public static final int CAPTION_TYPE_FIGURE = 2;
	
	private String	style = null;
	private String paragraphText = null;
	private int paragraphID = 0;
	
	/**
	 * -1 means no caption type is set; the constants above use 1 and 2.
	 */
	private int captionType = -1;
	
	/**
	 * 
	 * @param paragraphID
	 * @param style
	 * @param paragraphText
	 */
	public FirstPassParagraphInfo(int paragraphID, String style, String paragraphText)
	{
		this.paragraphID=paragraphID;
		this.style=style;
		this.paragraphText=paragraphText;
	}
	
	
	public FirstPassParagraphInfo()
	{
		
	}


	/**
	 * @return the style
	 */
	public String getStyle()
	{
		return style;
	}


	/**
	 * @param style the style to set
	 */
	public void setStyle(String style)
	{
		this.style = style;
	}


	/**
	 * @return the paragraphText
	 */
	public String getParagraphText()
	{
		return paragraphText;
	}


	/**
	 * @param paragraphText the paragraphText to set
	 */
	public void setParagraphText(String paragraphText)
	{
		this.paragraphText = paragraphText;
	}


	/**
	 * @return the paragraphID
	 */
	public int getParagraphID()
	{
		return paragraphID;
	}


	/**
	 * @param paragraphID the paragraphID to set
	 */
	public void setParagraphID(int paragraphID)
	{
		this.paragraphID = paragraphID;
	}


	/**
	 * @return the captionType
	 */
	public int getCaptionType()
	{
		return captionType;
	}


	/**
	 * @param captionType the captionType to set
	 */
	public void setCaptionType(int captionType)
	{
		this.captionType = captionType;
	}
	
	

}
