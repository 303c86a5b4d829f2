package ji.filter;

import ji.annotate.jiAnnotations;
import ji.image.jiImageHeader;

/**
 * A filter whose page layout can change between versions of its renderer, so annotations saved
 * against an earlier layout may need moving onto the current pages.
 */
public interface jiFilterAnnotationsMigrateable {

	/**
	 * The filter id the annotations of this document are saved under.
	 */
	String getAnnotationsFilterId();

	/**
	 * True when an annotation (on pageNr only, when pageOnly is set) lies outside the pages that
	 * headers describe.
	 */
	boolean annotationsOutOfBounds(jiAnnotations annotations, jiImageHeader[] headers, boolean pageOnly, int pageNr);

	/**
	 * Moves annotations saved under oldFilterId onto the pages that headers describe. Returns true
	 * when any annotation changed.
	 */
	boolean migrateAnnotations(jiAnnotations annotations, jiImageHeader[] headers, String oldFilterId,
			String inputImagesKey, boolean isInOwningDocSession, Object document, boolean isPageFilterContext,
			int contextPage);
}
