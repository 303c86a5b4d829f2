/*
 * Base for actions on a single view's document. doIt(Documents) looks up the document by viewId
 * and passes it to the subclass's doIt(DocBuilderDocument). Equality, hashing and JSON here cover
 * viewId only, and subclasses extend each of them.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.Documents;

public abstract class AbstractDocumentAction implements DocumentAction {

  protected String viewId;

  public AbstractDocumentAction(String viewId) {

    this.viewId = viewId;
  }

  public AbstractDocumentAction() {

    ;
  }
  
  public String getViewId() {
    return viewId;
  }

  protected abstract void doIt(DocBuilderDocument doc);

  /**
   * Whatever documents.get returns for the id goes straight to the subclass without a check.
   */
  @Override
  public void doIt(Documents documents) {

    DocBuilderDocument doc = documents.get(viewId);
    doIt(doc);
  }



  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((viewId == null) ? 0 : viewId.hashCode());
    return result;
  }



  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Because this uses instanceof, two different subclasses with the same viewId pass this check;
    // each subclass adds its own type test after calling super.
    if (!(obj instanceof AbstractDocumentAction))
      return false;
    AbstractDocumentAction other = (AbstractDocumentAction) obj;
    if (viewId == null) {
      if (other.viewId != null)
        return false;
    } else if (!viewId.equals(other.viewId))
      return false;
    return true;
  }



  @Override
  public String toJSON() {

    final StringBuilder sb = new StringBuilder();
    addJSONData(sb);
    return sb.toString();

  }

  protected void addJSONData(StringBuilder sb) {

    sb.append("\"viewId\":\"").append(viewId).append("\"");
  }

}
