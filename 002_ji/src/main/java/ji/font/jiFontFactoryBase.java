/*
 * A lookup turns a font list item into an index through jiFontUtilsBase.getFontIndex, and that
 * index then selects the map filename. The reverse path matches a filename to an index and returns
 * the item at that index. Both tables are static, so every instance shares them. A height comes
 * from the item's own font when one is attached, otherwise from the matched table entry.
 */
package ji.font;

import ji.v1event.jiStatusListener;

/*******************************************************************************
 * <b>Description</b>: Base font factory holding the list of standard font map
 * files and the font list items they belong to; both lists share the same
 * index.
 *
 *******************************************************************************/

public class jiFontFactoryBase{

	/**
	 * The order must match fontListItems entry by entry; adding a file without its item, or
	 * reordering either table, shifts every index lookup.
	 */
	protected final static String fonts[] = {
		"ftcrrb84.map",
		"ftcrrp84.map",
		"ftcrrb48.map",
		"ftcrrb24.map",
		"ftcrrb12.map",
		"ftrlb84.map",
		"ftrlp84.map",
		"ftrlb48.map",
		"ftrlb24.map",
		"ftrlb12.map",
		"ftsrfp84.map",
		"ftsnssrfp84.map"
	};
	
	protected final static jiFontListItem[] fontListItems = new jiFontListItem[] {
		new jiFontListItem("Courier", 99,84,true,false,false),
		new jiFontListItem("Courier", 99,84,false,false,true),
		new jiFontListItem("Courier", 57,48,true,false,false),
		new jiFontListItem("Courier", 29,24,true,false,false),
		new jiFontListItem("Courier", 15,12,true,false,false),
		new jiFontListItem("Arial", 88,84,true,false,false),
		new jiFontListItem("Arial", 88,84,false,false,true),
		new jiFontListItem("Arial", 50,48,true,false,false),
		new jiFontListItem("Arial", 26,24,true,false,false),
		new jiFontListItem("Arial", 13,12,true,false,false),
		new jiFontListItem("Serif", 96,84,false,false,true),
		new jiFontListItem("SansSerif", 96,84,false,false,true),
	};

	public String getFontFilename(jiFontListItem input)
	{
		int index = jiFontUtilsBase.getFontIndex(input,fontListItems);
		return fonts[index];
	}

	public final String[] getFonts()
	{
		return fonts;
	}

    public final String getFont(int index)
	{
		return fonts[index];
	}

    public final int getFontIndex(jiFontListItem input)
	{
		return jiFontUtilsBase.getFontIndex(input,fontListItems);
	}
	
	public final int getFontIndexFromFilename(String a_str)
	{
		int matchingIndex=0;
		for (int i = 0; i < fonts.length; i++) 
		{
			// Only the table name is lower-cased, so a_str must already be lower case to match;
			// when nothing matches, 0 is returned, the first file.
			if(fonts[i].toLowerCase().equals(a_str))
			{
				matchingIndex=i;
				break;
			}
		}
		return matchingIndex;
	}

	public jiFontListItem getFontFromFilename(String filename)
	{
		return getFontItem(getFontIndexFromFilename(filename));
	}

	public int getNumFonts()
	{
		return fontListItems.length;
	}

	public jiFontListItem getFontItem(int pos)
	{
		return fontListItems[pos];
	}

	public jiFontListItem getStandardHiResFont(jiStatusListener jiStatus,String inFont,String inStyle,boolean isLowRes) 
	{
		return jiFontUtilsBase.getStandardHiResFont(jiStatus,inFont,inStyle,isLowRes,fontListItems);
	}

	public int getFontHeight(jiFontListItem item) throws Exception
	{
		int height = 12;
	
		// With no attached font the table entry's fontHeight is used, so the initial 12 is always
		// overwritten.
		if(item.fontIn==null)
		{
			int index = getFontIndex(item);		
			height = fontListItems[index].fontHeight;  
		} 
		else
		{
			height = item.fontIn.getSize();
		}	
		
		return height;
	}
	
}
