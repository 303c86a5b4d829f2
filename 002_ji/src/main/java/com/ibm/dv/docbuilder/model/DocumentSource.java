package com.ibm.dv.docbuilder.model;

import java.net.URI;
import java.util.List;

public interface DocumentSource {

	/**
	 * @return locations of the document
	 */
	List<URI> getDocumentLocations();

	URI getAnnotationLocation();


	/**
	 * Used to write as JSON
	 * @param output	where to write the json
	 */
	void addJSONData(StringBuilder output);

}
