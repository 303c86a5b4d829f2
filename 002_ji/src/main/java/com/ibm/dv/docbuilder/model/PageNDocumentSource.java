package com.ibm.dv.docbuilder.model;

import java.net.URI;
import java.util.List;

/**
 * location with no version
 */
public class PageNDocumentSource extends URIDocumentSource {

	public PageNDocumentSource(URI annotationsLocation, String annotationHash) {
		super(annotationsLocation, annotationHash);
	}

	@Override
	public List<URI> getDocumentLocations() {
		// Any caller asking for the document locations of this source gets an exception.
		throw new UnsupportedOperationException("PageN not implemented yet");
	}

	@Override
	public void addJSONData(StringBuilder sb) {
		// Writes the inherited fields as an object under "source"; the caller supplies the
		// enclosing braces, as for SingleURIDocumentSource.
		sb.append("\"source\":{");
		super.addJSONData(sb);
		sb.append("}");
	}
}
