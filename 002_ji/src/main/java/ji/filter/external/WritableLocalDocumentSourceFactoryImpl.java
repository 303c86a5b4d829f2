/*
 * Hands out a new FilterExternalWritableDocumentSourceImpl on each call, all sharing the parentId
 * given at construction, so each writes its own cache temp file.
 */
package ji.filter.external;

import ji.filter.WritableDocumentSource;
import ji.filter.WritableLocalDocumentSourceFactory;

public class WritableLocalDocumentSourceFactoryImpl implements WritableLocalDocumentSourceFactory {
	
	protected final String parentId;
	
	public WritableLocalDocumentSourceFactoryImpl(String parentId) {
		this.parentId = parentId;
	}

	public WritableDocumentSource getWritableLocalDocument() {
		return new FilterExternalWritableDocumentSourceImpl(parentId);
	}
}
