package ji.filter;

import java.util.ArrayList;

/**
 * jiTextExtractableFilter is an interface which can be used to indicate that a Filter can provide information about the  
 * text within the document. The existence of this interface can also be used to determine if text selection is available
 *
 */
public interface jiTextExtractableFilter{
	
	/**
	 * If this filter can provide access to the text within the document, this method will return the text within the rectangular area 
	 * given on the specified page.
	 * @param page the page number to be searched
	 * @param topLeftX the top left x coordinate of the selected area
	 * @param topLeftY the top left y coordinate of the selected area
	 * @param width the width of the selected area
	 * @param height the height of the selected area
	 * @return the text that exists in the selected area, or null if no text is found.
	 */
	public String[] extractTextInRectangle(int page, int topLeftX, int topLeftY, int width, int height);
	
	/**
	 * If this filter can provide access to the location in the document of the text within the document, this method will return 
	 * the location of the text within the rectangular area given on the specified page
	 * @param page the page number to be searched
	 * @param topLeftX the top left x coordinate of the selected area
	 * @param topLeftY the top left y coordinate of the selected area
	 * @param width the width of the selected area
	 * @param height the height of the selected area
	 * @param lineMode true if the text areas can be enlarged to cover entire lines of text 
	 * @return the ArrayList of TextRectangles within the given area
	 */
	public ArrayList<TextRectangle> getTextRectanglesForSelection(int page, int topLeftX, int topLeftY, int width, int height, boolean lineMode);
	
	/**
	 * If this filter can provide access to the location in the document of the text within the document, this method will return 
	 * the location of the text on the specified page as an ArrayList of TextRectangles
	 * @param page the page number to be searched
	 * @return the ArrayList of TextRectangles on the given page
	 */
	public ArrayList<TextRectangle> getTextAreasForPage(int page);
	
}
