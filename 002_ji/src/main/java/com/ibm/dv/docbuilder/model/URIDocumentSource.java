/*
 * Base for document sources identified by an annotations location and an annotation hash, with
 * subclasses adding where the document itself lives. Equality and hashing use just these two
 * fields, and the default JSON form writes only the annotations location.
 */
package com.ibm.dv.docbuilder.model;

import java.net.URI;

/**
 * Any kind of document which resides at some location
 */
public abstract class URIDocumentSource implements DocumentSource {

	/**
	 * Protected so subclasses can read them directly, as SingleURIDocumentSource does when
	 * building its JSON.
	 */
	protected final URI annotationsLocation;
	protected final String annotationHash;


	public URIDocumentSource( URI annotationsLocation, String annotationHash) {
		this.annotationsLocation = annotationsLocation;
		this.annotationHash = annotationHash;
	}

	@Override
	public URI getAnnotationLocation() {
		return annotationsLocation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((annotationHash == null) ? 0 : annotationHash.hashCode());
		result = prime * result + ((annotationsLocation == null) ? 0 : annotationsLocation.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test lets any subclass compare equal here when the annotation fields
		// match; subclasses narrow this in their own equals.
		if (!(obj instanceof URIDocumentSource))
			return false;
		URIDocumentSource other = (URIDocumentSource) obj;
		if (annotationHash == null) {
			if (other.annotationHash != null)
				return false;
		} else if (!annotationHash.equals(other.annotationHash))
			return false;
		if (annotationsLocation == null) {
			if (other.annotationsLocation != null)
				return false;
		} else if (!annotationsLocation.equals(other.annotationsLocation))
			return false;
		return true;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("URLDocumentSource [annotationsLocation=");
		builder.append(annotationsLocation);
		builder.append(", annotationHash=");
		builder.append(annotationHash);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public void addJSONData(StringBuilder sb) {
		// With annotations location "a" this appends "location":{"annotationsLocation":"a"}, and a
		// null location puts the text null inside the quotes. PageNDocumentSource wraps this
		// output in its own "source" object.
		sb.append("\"location\":{")
			.append("\"annotationsLocation\":")
			.append("\"")
			.append(this.annotationsLocation)
			.append("\"")
			.append("}");
	}

}
