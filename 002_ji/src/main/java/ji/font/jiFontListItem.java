package ji.font;

import java.awt.Font;

public class jiFontListItem
{
	//jiFontListItem attributes
	public int fontHeight = 0;
	public int fontSize = 0;
	public String fontName = null;
	public boolean bold = false;
	public boolean italic = false;
	public boolean plain = true;

	//attributes - may vary dependent on font
	public boolean strikethrough = false;
	public boolean underline = false;

	public Font fontIn = null;
	
	public boolean createdFromAnnotationLoad = false;
	
	public void releaseResources()
	{
		fontName = null;
		fontIn = null;
	}//releaseResources()

	public jiFontListItem(){	}

	//jiFontListItem constructor - given details of font
	//fontFamily - Name of font to create
	//size - height in pixels required for font
	//bold, italic - determined style of font
	protected jiFontListItem(String fontFamily, int size, int max, boolean bold, boolean italic, boolean plain)
	{
		this.fontName = fontFamily;
		this.fontHeight = size;
		this.fontSize = max;
		this.bold = bold;
		this.italic = italic;
		this.plain = plain;
	}//jiFontListItem()

	/**
	 * @param fontFamily - font - i.e. Times New Roman, Courier etc
	 * @param max - max axis in pixels
	 * @param bold - bold font
	 * @param italic - italic font
	 * @param plain - plain
	 */
	public jiFontListItem(String fontFamily, int max, boolean bold, boolean italic, boolean plain)
	{
		//'fontHeight' and 'fontSize' are both set to the given size here
		this.fontName = fontFamily;
		this.fontSize = max;
		this.fontHeight = max;

		this.bold = bold;
		this.italic = italic;
		this.plain = plain;
	}	//jiFontListItem()
	
	

	/**
	 * @param fontFamily - font - i.e. Times New Roman, Courier etc
	 * @param max - max axis in pixels
	 * @param bold - bold font
	 * @param italic - italic font
	 * @param plain - plain
	 * @param font - font object
	 */
	public jiFontListItem(String fontFamily, int max, boolean bold, boolean italic, boolean plain, Font font)
	{
		this.fontName = fontFamily;
		this.fontSize = max;
		this.fontHeight = max;

		this.bold = bold;
		this.italic = italic;
		this.plain = plain;
		
		this.fontIn = font;
	}	//jiFontListItem()
	

	public final void setAttributes(boolean strikethrough, boolean underline)
	{
		this.strikethrough = strikethrough;
		this.underline = underline;
	}//setAttributes()
	
	public final boolean isCustomFont()
	{
		return fontIn!=null;
	}//isCustomFont()
	
	
	public final boolean isCreatedFromAnnotationLoad() { return createdFromAnnotationLoad; }


  public final String toString()
  {
	  return fontName+":"+fontHeight+":"+fontSize+":"+bold+":"+italic+":"+plain+", font=<"+fontIn+">";
  }//toString()
  
  /**
   * Spaces are turned into underscores so the id stays one token; two items with the same fields
   * and font give the same id.
   */
  public final String getId()
  {
  	return (fontName+"_"+fontHeight+"_"+fontSize+"_"+bold+"_"+italic+"_"+plain+"_"+fontIn).replace(' ', '_');
  }
  
  public final jiFontListItem getCopy()
  {
  	final jiFontListItem f = new jiFontListItem();
  	f.fontHeight = fontHeight;
  	f.fontSize = fontSize;
  	f.fontName = fontName;
  	f.bold = bold;
  	f.italic = italic;
  	f.plain = plain;
  	f.fontIn = fontIn;
  	f.strikethrough = strikethrough;
  	f.underline = underline;
  	f.createdFromAnnotationLoad = createdFromAnnotationLoad;
  	return f;
  }//getCopy()
  

	/**
	 * Font names are compared ignoring case, and a missing name on either side does not count as a
	 * mismatch. A font object is required here only when the argument has one. Unlike
	 * equals(Object), createdFromAnnotationLoad is not compared.
	 */
	public boolean equals(jiFontListItem back)
	{
		boolean html = false;

		if(back!=null)
		{
			html = true;
	
			if(back.fontName!=null && this.fontName!=null  && !back.fontName.toLowerCase().equals(this.fontName.toLowerCase()))
				html = false;

			if(back.fontIn!=null)
			{
				if(this.fontIn==null)
					html = false;
				else if(!fontIn.equals(back.fontIn))
					html = false;
			}
			
			if(html && back.fontHeight==this.fontHeight && back.fontSize==this.fontSize && back.bold==this.bold && 
					back.italic==this.italic && back.plain==this.plain && back.strikethrough==this.strikethrough && 
					back.underline==this.underline && back.isCustomFont()==this.isCustomFont())
			{
				html = true;
			}
			else html = false;
		}

		return html;
	}//equals(jiFontListItem back)


	/**
	 * Includes createdFromAnnotationLoad and compares names case-sensitively, matching
	 * equals(Object) but not equals(jiFontListItem).
	 */
	@Override public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (bold ? 1231 : 1237);
		result = prime * result + (createdFromAnnotationLoad ? 1231 : 1237);
		result = prime * result + fontHeight;
		result = prime * result + ((fontIn == null) ? 0 : fontIn.hashCode());
		result = prime * result + ((fontName == null) ? 0 : fontName.hashCode());
		result = prime * result + fontSize;
		result = prime * result + (italic ? 1231 : 1237);
		result = prime * result + (plain ? 1231 : 1237);
		result = prime * result + (strikethrough ? 1231 : 1237);
		result = prime * result + (underline ? 1231 : 1237);
		return result;
	}

	
	@Override public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		jiFontListItem other = (jiFontListItem) obj;
		if (bold != other.bold)
			return false;
		if (createdFromAnnotationLoad != other.createdFromAnnotationLoad)
			return false;
		if (fontHeight != other.fontHeight)
			return false;
		if (fontIn == null)
		{
			if (other.fontIn != null)
				return false;
		}
		else if (!fontIn.equals(other.fontIn))
			return false;
		if (fontName == null)
		{
			if (other.fontName != null)
				return false;
		}
		else if (!fontName.equals(other.fontName))
			return false;
		if (fontSize != other.fontSize)
			return false;
		if (italic != other.italic)
			return false;
		if (plain != other.plain)
			return false;
		if (strikethrough != other.strikethrough)
			return false;
		if (underline != other.underline)
			return false;
		return true;
	}

	public static final int MAX_FONT_SIZE = 667;

};//jiFontListItem class definition
