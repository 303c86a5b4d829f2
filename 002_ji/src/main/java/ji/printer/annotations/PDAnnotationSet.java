package ji.printer.annotations;

import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * This is a simple extension of ArrayList to add the extra feature of the
 * annotations contained within being drawn on top of the PDF sheet as opposed
 * to underneath it.
 */
public class PDAnnotationSet extends ArrayList<PDAnnotation> {

	/**
	 * Fixed at construction, so a set's front or back placement cannot change after it is built.
	 */
	private final boolean isAlwaysInFront;
	
	/**
	 * Constructor for a PDAnnotationSet.
	 * @param isAlwaysInFront should the list of annotations be drawn on top of the sheet
	 * @param annotations annotations contained within the annotation set
	 */
	public PDAnnotationSet(boolean isAlwaysInFront, PDAnnotation... annotations) {
		this.isAlwaysInFront = isAlwaysInFront;
		// Null annotations are kept in the list; they are skipped when the set is copied to the
		// page.
		for (PDAnnotation annotation : annotations) {
			this.add(annotation);
		}
	}
	
	/**
	 * Denotes whether or not the annotation contained within this set should be drawn on top of the
	 * PDF sheet as opposed to being part of the sheet (i.e. the possibly of being covered up).
	 * @return the boolean denoting whether or not the annotation should always be on top
	 */
	public boolean isAlwaysOnTop() {
		return this.isAlwaysInFront;
	}

}
