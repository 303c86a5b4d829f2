package com.ibm.dv.docbuilder.model;

/**
 * represent the ability to iterate over the page sources.
 * Enables the concept of a page counter only needing to work with
 * the given source document.
 */
public interface HasDocumentPageCount extends Iterable<HasDocumentSource>, HasDocumentSource {

	/**
	 * The count bounds how many original pages the iterator produces.
	 */
	public void setNumberOfPagesInOriginalDocument(int numOfPagesInOriginalDocument);

	public HasDocumentPageCount getDocumentPageCounter(DocumentSource source);
}
