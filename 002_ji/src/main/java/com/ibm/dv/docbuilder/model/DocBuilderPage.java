/*
 * Represents one page taken from a document source: the source, the page number in it, an optional
 * rotation and an optional annotations string. DocBuilderDocument creates these lazily for pages
 * of its original document and copies them with the copy constructor when pages are copied. When
 * pages are added, any page whose number is -1 is replaced with a DocBuilderSource standing for
 * the whole source.
 */
package com.ibm.dv.docbuilder.model;

import ji.util.Rotation;

public class DocBuilderPage implements HasDocumentSource {

	private DocumentSource originalSource;
	private int originalPageNumber;


	/*
	 * null means no rotation has been applied
	 */
	private Rotation rotation;

	private String annotationsOverride;


	public DocBuilderPage(DocumentSource originalSource,
			int originalPageNumber) {
		this.originalSource = originalSource;
		this.originalPageNumber = originalPageNumber;
	}


	/**
	 * Field-by-field copy used by DocBuilderDocument.copyPages; the source and rotation references
	 * are shared, not duplicated.
	 */
	public DocBuilderPage(DocBuilderPage p) {
		this.originalSource = p.originalSource;
		this.originalPageNumber = p.originalPageNumber;
		this.rotation = p.rotation;
		this.annotationsOverride = p.annotationsOverride;
	}


	@Override
	public DocumentSource getOriginalSource() {
		return originalSource;
	}

	public int getOriginalPageNumber() {
		return originalPageNumber;
	}


	public Rotation getRotation() {
		return rotation;
	}

	public void rotate( Rotation deltaRotation ) {
		// just for readability...
		Rotation x = rotation;
		Rotation y = deltaRotation;
		// The incoming delta goes first and the current rotation second. On a page never rotated
		// the current rotation is null, so combine receives null as its second argument.
		rotation = Rotation.combine(y,x);
	}



	public void setOverriddenAnnotations(String annotationsOverride) {
		this.annotationsOverride = annotationsOverride;
	}

	public String getOverriddenAnnotations() {
		return annotationsOverride;
	}


	/**
	 * Hash and equality both cover all four fields, so a copy compares equal to its original until
	 * one of them is rotated or given different annotations.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((annotationsOverride == null) ? 0 : annotationsOverride.hashCode());
		result = prime * result + originalPageNumber;
		result = prime * result + ((originalSource == null) ? 0 : originalSource.hashCode());
		result = prime * result + ((rotation == null) ? 0 : rotation.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DocBuilderPage other = (DocBuilderPage) obj;
		if (annotationsOverride == null) {
			if (other.annotationsOverride != null)
				return false;
		} else if (!annotationsOverride.equals(other.annotationsOverride))
			return false;
		if (originalPageNumber != other.originalPageNumber)
			return false;
		if (originalSource == null) {
			if (other.originalSource != null)
				return false;
		} else if (!originalSource.equals(other.originalSource))
			return false;
		if (rotation != other.rotation)
			return false;
		return true;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DocBuilderPage [originalSource=");
		builder.append(originalSource);
		builder.append(", originalPageNumber=");
		builder.append(originalPageNumber);
		builder.append(", rotation=");
		builder.append(rotation);
		builder.append(", annotationsOverride=");
		builder.append(annotationsOverride);
		builder.append("]");
		return builder.toString();
	}
}
