/*
 * Load action that also keeps the source a document was converted from; equality, hashing and JSON
 * are inherited, so originalSource takes no part in them.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocumentSource;

public class LoadConvertedDocument extends LoadDocument {

  DocumentSource originalSource;

  public LoadConvertedDocument(String viewId, DocumentSource originalSource, DocumentSource source) {

    super(viewId, source);
    this.originalSource = originalSource;

  }

  public DocumentSource getOriginalSource() {
    return originalSource;
  }

}
