/*
 * Adds a title and a user-stamped date to the external annotation contract.
 */
package ji.annotate.api;

import java.util.Date;

public interface jiExternalNoteAnnotation extends jiExternalAnnotation
{
	void setTitle(String title);
	
	void setDate(Date date, String userId);
}
