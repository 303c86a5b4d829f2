package ji.server.repository;

import java.util.Date;

/**
 * Abstraction to allow for the use of either modified time or E-Tag based document details throughout the VQW core.
 */

public class DocumentModifiedDate implements DocumentModified {

	private static final long serialVersionUID = 1L;

	/**
	 * Milliseconds since the epoch.
	 */
	private final long date;

	/**
	 * Constructs a DocumentModifedDate instance wrapping the supplied millisecond time value
	 * 
	 * @param date
	 */
	public DocumentModifiedDate(long date) {

		this.date = date;
	}

	/**
	 * @return returns a new Date instance based on the date time millisecond offset value held in this class
	 */
	public Date getDate() {

		return new Date(this.date);
	}

	/**
	 * Tests if the date value recorded within this object is later than the date value of the
	 * supplied document modification object
	 * 
	 * @param modifiedObj modification to compare with
	 * @return true if the date value recorded within this object is later than the supplied date value,
	 * 		   or if the supplied object is not a DocumentModifiedDate;
	 * 		   false if the date value is equal or before.
	 */
	@Override
	public boolean isModified(DocumentModified modifiedObj) {

		if (modifiedObj instanceof DocumentModifiedDate) {
			
			// Strictly later counts as modified; an equal time does not.
			return this.getDate().after(((DocumentModifiedDate)modifiedObj).getDate());
		} 
		
		else {
			
			// Returns true for null, because null is not an instance of DocumentModifiedDate.
			return true; // If the types don't match then the document is treated as modified.
		}
	}

	/**
	 * Returns the time as milliseconds offset from 1st Jan 1970
	 */
	public long getTime(){
		return date;
	}

}
