/*
 * Action that initialises one view's document from a DocumentSource; the source joins viewId in
 * equality, hashing and JSON.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.DocumentSource;

public class LoadDocument extends AbstractDocumentAction {


  DocumentSource source;

  public LoadDocument(String viewId, DocumentSource source) {

    super(viewId);
    this.source = source;

  }

  public LoadDocument() {

    ;
  }


  public DocumentSource getSource() {
    return source;
  }



  /**
   * Delegates all loading to initialise on the document that the base class looked up by viewId.
   */
  @Override
  protected void doIt(DocBuilderDocument doc) {
    doc.initialise(source);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Checks viewId through the base class before comparing sources.
    if (!super.equals(obj))
      return false;
    if (obj == null)
      return false;
    if (!(obj instanceof LoadDocument))
      return false;
    LoadDocument other = (LoadDocument) obj;
    if (source == null) {
      if (other.source != null)
        return false;
    } else if (!source.equals(other.source))
      return false;
    return true;
  }

  @Override
  protected void addJSONData(StringBuilder sb) {

    sb.append("{");
    
    // The source writes its own fields first, then viewId, then a type of "LoadDocument", which
    // LoadConvertedDocument also emits because the name is fixed here.
    source.addJSONData(sb);
    sb.append(",");

    super.addJSONData(sb);
    sb.append(",");

    
    sb.append("\"type\":\"").append(LoadDocument.class.getSimpleName()).append("\"");

    
    sb.append("}");

  }
}
