package com.ibm.dv.docbuilder.model;

/**
 * A clean way to create copiable pages
 * (with a page number from a specific source)
 * as well as sources (no page number) (for example
 * when we are inserting a document at the given point).
 */
public interface HasDocumentSource {
	/**
	 * May be null for a document that was never initialised.
	 */
	DocumentSource getOriginalSource();

}
