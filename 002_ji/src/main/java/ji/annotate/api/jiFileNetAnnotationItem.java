package ji.annotate.api;

import ji.awt.jiRectangle;

/**
 * jiFileNetAnnotationItem structure.  Interface to encapsulate all methods related to annotation items retrieved from a FileNet
 * repository and hydrated using the FileNet Content Engine API.
 * @see ji.annotate.api.jiAnnotationItem
 */
public interface jiFileNetAnnotationItem extends jiAnnotationItem
{
	/* following update is to support fonts */
	public static final String FONT_NAME_PROP                    = "F_FONT_NAME";
	/**
	 * These constants are property keys, so only their string values matter. Changing a value
	 * changes which stored property is read or written; renaming a constant does not.
	 */
	public static final String FONT_BOLD_PROP                    = "F_FONT_BOLD";
	public static final String FONT_ITALIC_PROP                  = "F_FONT_ITALIC";
	public static final String FONT_STRIKETHROUGH_PROP           = "F_FONT_STRIKETHROUGH";
	public static final String FONT_UNDERLINE_PROP               = "F_FONT_UNDERLINE";
	public static final String FONT_SOURCE_PROP                  = "F_FONT_SOURCE"; /* internal use and indicates whether font is replaced with default server font */
	
	/*****************************************************************************************************
	 *                                   generic methods                                                * 
	 *****************************************************************************************************/

	/**
	 * Gets rectangle model as stored on the annotation as the filenet rectangle
	 * @return jiRectangle
	 */
	jiRectangle getFileNetRectangle();
		
	/**
	 * Method to return the ID of annotation as hashed by the FileNet API.
	 * @return String
	 */
	String getFnId();
	
	/**
	 * Set filenet annotation object reference.
	 * @param fnId - filenet annotation id
	 */
	void setFnId(String fnId);
	
	/**
	 * Method to return the ID of annotation that this annotation was taken grom.
	 * This is unique to the domain and repository.
	 * @return String
	 */
	public String getFnAnnotatedId();
	
	/**
	 * Returns whether this annotation is flagged as a filenet stamp.
	 * @return boolean
	 */
	@Override
	boolean isFNStamp();
	
	/**
	 * Method to return whether this item was defined on a FNR file and not added during editing. 
	 * @return boolean
	 */
	boolean isLoadedFromSource();
	
	/**
	 * Returns the jiRectangle model of the annotation as it was stored in FileNet before the rotation of the page.
	 * @return jiRectangle
	 */
	jiRectangle getFileNetUnrotatedRectangle();
	
	/**
	 * Method to check whether this object is a page rotation annotation.
	 * @return boolean
	 */
	@Override
	boolean isPageRotationAnnotation();
	
	/**
	 * Method to return the page number of the annotation based upon document options.
	 * @param docopts  - flags set on document
	 * @return int
	 */
	@Override
	int getPageNumber(int docopts);
	
	/**
	 * Method to set the id of item that this annotation was taken from.
	 * @param annotatedId - id of the annotated item
	 */
	void setFnAnnotatedId(String annotatedId);
	
	/**
	 * Method to flag an annotation as a filenet stamp.
	 * @param isStamp - whether the annotation is a stamp
	 */
	void setFNStamp(boolean isStamp);
	
	/**
	 * Method to get width in points or pixels of the line work for this annotation
	 * based on the defined IDMLineWidth property.
	 * @return int
	 */
	int getStoredIDMLineWith();
	
	/**
	 * No setter is declared here for this flag, so its value comes only from the implementing
	 * class.
	 */
	boolean isFnPolygonInches();
	
}
