package ji.document;

import java.util.EventObject;

/**
 * An event that characterizes a potential change in the pages of a
 * <code>jiDocument</code>.
 */
public class DocumentPageModelEvent extends EventObject {

	
	private boolean shiftRequired = false;
	enum TYPES {ADDED, DELETED, CHANGED};

	/**
	 * The primary affected position. E.g. a change at page 5, would be 5.
	 */
	private int primaryAffectedPosition;
	/**
	 * The secondary affected position. E.g. moving from page 1 to 6, would be 6.
	 */
	private int secondaryAffectedPosition;
	/**
	 * Only Applicable to pages that have been added.
	 */
	private String pageFileName;
	/**
	 * The new page count for a change to the model.
	 */
	private int newPageCount;

	/**
	 * @param source The document model that changed.
	 * @param primaryPosition The primary position for change. E.g. moving from 1 to 6, would be 1.
	 * @param secondaryPosition The secondary position for change. E.g. moving from 1 to 6, would be 6.
	 * @param file The filename of the page that represents the page.
	 * @param pageCount The new page count after the change. 
	 * @param primaryPageRotation The rotation of the page that has been changed. 
	 */
	public DocumentPageModelEvent(jiDocumentModel source, int primaryPosition, int secondaryPosition, String file, int pageCount, int primaryPageRotation) {
		// Values are stored as given, with no range checks.
		super(source);
		this.primaryAffectedPosition = primaryPosition;
		this.secondaryAffectedPosition = secondaryPosition;
		this.pageFileName = file;
		this.newPageCount = pageCount;
		// The rotation field is declared at the end of the class.
		this.primaryPageRotation = primaryPageRotation;
	}

	/**
	 * Method to provide the second affected position. Depends on the type of change to the structure.
	 * @return Secondary position of the change.
	 */
	public int getSecondaryAffectedPosition() {
		return secondaryAffectedPosition;
	}

	/**
	 * Method to provide the primary affected position. Depends on the type of change to the structure.
	 * @return Primary position of the change.
	 */
	public int getPrimaryAffectedPosition() {
		return primaryAffectedPosition;
	}
	
	/**
	 * The new page count, if pages were added or deleted.
	 */
	public int getNewPageCount() {
		return newPageCount;
	}

	/**
	 * The page rotation if this event corresponds to a page added at a given page rotation
	 */
	public int getPrimaryRotation() {
		return primaryPageRotation;
	}

	/**
	 * Set only by the constructor.
	 */
	private int primaryPageRotation;
	
}
