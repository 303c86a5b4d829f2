package ji.document;

import java.awt.Color;
import java.util.List;

import ji.annotate.api.jiAnnotations;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotationsListener;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.observer.jiDocumentObserver;
import ji.image.jiImageHeaderInterface;
import ji.util.Rotation;

/**
 * Defines the API for all jiDocumentModels. 
 *
 */
public interface jiDocumentModel
{
	/**
	 * Page entity type codes returned by getPageEntityType.
	 */
	public static final int PAGEENTITY_TYPE_NONE = 0;
	public static final int PAGEENTITY_TYPE_PAGE = 1; // default page, i.e., a page of a PDF
	public static final int PAGEENTITY_TYPE_SHEET = 2; 
	public static final int PAGEENTITY_TYPE_SLIDE = 3;
	
	/**
	 * Do we have this document locally or not?
	 * @return
	 */
	public boolean isDocLocal();
	
	/**
	 * Get the total number of pages or tiles
	 * @param observer
	 * @return
	 */
	public int getNumPages(jiDocumentObserver observer);
	
	/**
	 * Get the URL for the document page. Or, reference to the entity viewed in that page
	 * @param pageNumber - index within document
	 * @return
	 */
	public String getPageEntity(int pageNumber, jiDocumentObserver observer);
	/**
	 * Returns one of the PAGEENTITY_TYPE_* codes for the page at pageNumber.
	 */
	public int getPageEntityType(int pageNumber, jiDocumentObserver observer);
	
	/**
	 * return the list of annotations attached to the document, if any.
	 * @return
	 */
	public jiAnnotations getAnnotations();
	
	/**
	 * if the document has attachment
	 * @return
	 */
	public String getAttachmentId();
	
	/**
	 * Get the width of a page
	 * @param pageNumber - index of a page
	 * @return
	 */
	public abstract int getPageWidth(int pageNumber, jiDocumentObserver observer);

	/**
	 * Get the height of a page
	 * @param pageNumber - index of a page
	 * @return
	 */
	public abstract int getPageHeight(int pageNumber, jiDocumentObserver observer);
	
	/**
	 * Get the resolution of a page
	 * @param pageNumber - index of a page
	 * @return
	 */
	public abstract double getPageXResolution(int pageNumber, jiDocumentObserver observer);
	/**
	 * Vertical resolution of a page. Pages may have different X and Y resolution values.
	 */
	public abstract double getPageYResolution(int pageNumber, jiDocumentObserver observer);
	
	/**
	 * Get the rotation of a page
	 * @param pageNumber - index of a page
	 * @return
	 */
	public abstract Rotation getPageRotation(int pageNumber, jiDocumentObserver observer);

	/**
	 * Get the URL for a page
	 * @param pageNumber - index of a page
	 * @return
	 */
	public String getPageUrl(int pageNumber);
	
	/**
	 * Location of the annotations for this document.
	 */
	public String getAnnotationsURL(); 
	
	public jiAnnotationParseHelper getParseHelper();
	
	public jiImageHeaderInterface getImageHeader(int pageNumber, jiDocumentObserver observer);

	public abstract jiDocumentDataSource getDataSource();
	
	/**
	 * get the source assigned label string
	 * @return
	 */
	public String getDocumentLabelText(); // the last part of document label, i.e. this document label, not including parents
	
	/**
	 * Color used to display the document label text.
	 */
	public Color getDocumentLabelColor();
	
	/**
	 * get the label string for this page
	 * @param pageNumber - indicates which page for this label
	 * @return
	 */
	public String getPageLabelText(int pageNumber);
	
	/**
	 * Color used to display the page label for pageNumber.
	 */
	public Color getPageLabelColor(int pageNumber);
	
	/**
	 * Label text shown for the thumbnail of pageNumber.
	 */
	public String getThumbLabelText(int pageNumber);
	
	public Color getThumbLabelColor(int pageNumber);
	
	/**
	 * some documents are layered, i.e. a document has content
	 * from a child document. This method returns the count of those children.
	 * @return - the number of child documents
	 */
	public int getChildDocumentCount();

	/**
	 * Callers must handle the case where the length is not known.
	 */
	public long getSourceLength();	// return the total length of the source, if known
	
	// api to add and remove event listeners
	void addDocumentPageModelEventListener(DocumentPageModelEventListener listener);
    void removeDocumentPageModelEventListener(DocumentPageModelEventListener listener);
    /**
     * Notifies the listeners registered through addDocumentPageModelEventListener.
     */
    void fireOnPageAdded(DocumentPageModelEvent event);
    
 	public List<String> getFilterConfig();

/**
    * obtain the mime type of Document Model
    * @param observer - interact with filter to obtain mimeType
    * @return - the mimeType
    */
    public String getMimeType(jiDocumentObserver observer);
   
	/**
	 * Releases the resources held by this model.
	 */
	public void close();
	
	public void addAnnotationsListener(jiAnnotationsListener listener);

	/**
	 * Returns a Boolean object rather than a primitive, so callers must handle a null result.
	 */
	public Boolean isAnnotationEditSupported(int pageNo, jiDocumentObserver jidocumentobserver);
}
