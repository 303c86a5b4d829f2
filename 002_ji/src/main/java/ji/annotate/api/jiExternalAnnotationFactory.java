/*
 * Builds note-type external annotations from a bounding rectangle and text; either creation may
 * throw.
 */
package ji.annotate.api;

import java.awt.Rectangle;

public interface jiExternalAnnotationFactory
{
	jiExternalNoteAnnotation createNote(Rectangle rect, String contents) throws Exception;
	
	jiExternalNoteAnnotation createCallOut(Rectangle rect, String contents) throws Exception;
}
