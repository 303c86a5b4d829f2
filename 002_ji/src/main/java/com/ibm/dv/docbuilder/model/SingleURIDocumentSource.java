/*
 * A document source at a single URI, adding optional version info and an original page width to
 * the annotation location and hash kept by URIDocumentSource. Equality and hashing use all of
 * those fields, and the source writes itself into hand-built JSON under a "source" key.
 * DocumentSourceTypeAdapterFactory reads any source object that has a "location" key as this
 * class.
 */
package com.ibm.dv.docbuilder.model;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class SingleURIDocumentSource extends URIDocumentSource {

	private final URI location;
	private final String versionInfo;
	/**
	 * Zero means unset; addJSONData writes the width only when it is positive.
	 */
	private int originalPageWidth; // zero indicates it was not set


	public SingleURIDocumentSource(URI location, String versionInfo, URI annotationsLocation, String annotationHash) {
		// Delegates with a width of 0, leaving the width unset.
		this(location, versionInfo, annotationsLocation, annotationHash, 0);
	}

	public SingleURIDocumentSource(URI location, String versionInfo, URI annotationsLocation, String annotationHash, int originalPageWidth) {
		super(annotationsLocation, annotationHash);

		this.location = location;
		this.versionInfo = versionInfo;
		this.originalPageWidth = originalPageWidth;
	}


	/**
	 * May not be set, check for zero
	 * @return
	 */
	public int getOriginalPageWidth() {
		return originalPageWidth;
	}


	public URI getLocation() {
		return location;
	}

	@Override
	public List<URI> getDocumentLocations() {
		// Returns an immutable one-element list holding the location, even when the location is
		// null.
		return Collections.singletonList(location);
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	/**
	 * Returns the same field as the inherited getAnnotationLocation.
	 */
	public URI getAnnotationsLocation() {
		return super.annotationsLocation;
	}

	public String getAnnotationHash() {
		return super.annotationHash;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash of the annotation fields so that every field feeds the result.
		int result = super.hashCode();
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((versionInfo == null) ? 0 : versionInfo.hashCode());
		result = prime * result + originalPageWidth;
		return result;
	}

	@Override
	/**
	 * Includes originalPageWidth check.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base check covers null and the two annotation fields. The class check then keeps
		// this unequal to any other URIDocumentSource subclass with matching annotation fields.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleURIDocumentSource other = (SingleURIDocumentSource) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;

		if (originalPageWidth != other.originalPageWidth)
			return false;

		if (versionInfo == null) {
			if (other.versionInfo != null)
				return false;
		} else if (!versionInfo.equals(other.versionInfo))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SingleURLDocumentSource [annotationsLocation=");
		builder.append(annotationsLocation);
		builder.append(", annotationHash=");
		builder.append(annotationHash);
		builder.append(", location=");
		builder.append(location);
		builder.append(", versionInfo=");
		builder.append(versionInfo);
		builder.append(", originalPageWidth=");
		builder.append(originalPageWidth);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public void addJSONData(StringBuilder sb) {
		// Null fields and a width of 0 are left out. With location "u", annotations location "a"
		// and the rest unset, this appends "source":{"location":"u","annotationsLocation":"a"}.
		sb.append("\"source\"").append(":{");

		if( location != null )
			sb.append("\"location\":\"").append(location.toString()).append("\"");
		if( versionInfo != null )
			sb.append(",\"versionInfo\":\"").append(versionInfo).append("\"");
		if( annotationsLocation != null )
			sb.append(",\"annotationsLocation\":\"").append(annotationsLocation.toString()).append("\"");
		if( annotationHash != null )
			sb.append(",\"annotationHash\":\"").append(annotationHash).append("\"");
		if( originalPageWidth > 0 )
			sb.append(",\"originalPageWidth\":\"").append(originalPageWidth).append("\"");

		sb.append("}");
	}
}
