package com.ibm.dv.docbuilder.model;

/**
 * Represents a full source within a document
 * Is used when the entire source gets added to an
 * existing or new document.
 */
public class DocBuilderSource implements HasDocumentSource {

	private final DocumentSource originalSource;

	public DocBuilderSource( DocumentSource originalSource ) {
		this.originalSource = originalSource;
	}


	@Override
	public DocumentSource getOriginalSource() {
		return this.originalSource;
	}

}
