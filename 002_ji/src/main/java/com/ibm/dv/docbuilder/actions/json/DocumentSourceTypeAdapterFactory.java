/*
 * Chooses the concrete DocumentSource class for reading from the keys the JSON object holds, and
 * writes sources without adding any type key.
 */
package com.ibm.dv.docbuilder.actions.json;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ibm.dv.docbuilder.model.DocumentSource;
import com.ibm.dv.docbuilder.model.PageNDocumentSource;
import com.ibm.dv.docbuilder.model.SingleURIDocumentSource;

/**
 * convenience... pick the class based on e.g. presence of "location" attribute
 */
public class DocumentSourceTypeAdapterFactory extends DocumentTypeAdapterFactory<DocumentSource> {

	@Override
	protected boolean isApplicable(TypeToken<?> type) {
		return DocumentSource.class.isAssignableFrom(type.getRawType());
	}

	@Override
	protected void duringWrite(JsonElement toWrite, DocumentSource target) {
	}

	@Override
	protected Class<? extends DocumentSource> duringRead(JsonElement toRead) {
		// "location" is checked first, so an object with both "location" and "page1" reads as
		// SingleURIDocumentSource, and an object with neither throws.
		if( toRead.getAsJsonObject().get("location") != null )
			return SingleURIDocumentSource.class;
		else if( toRead.getAsJsonObject().get("page1") != null )
			return PageNDocumentSource.class;
		throw new IllegalArgumentException("Unknown DocumentSource type");
	}

}
