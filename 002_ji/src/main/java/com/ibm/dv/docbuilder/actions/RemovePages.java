/*
 * Removes the page range firstPage to lastPage from one view's document by calling removePages;
 * the range and viewId make up its equality, hashing and JSON.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;

public class RemovePages extends AbstractDocumentAction {

  int firstPage;
  int lastPage;

  
  /**
   * The no-arg constructor leaves viewId null and both pages at 0.
   */
  public RemovePages() {

    super();
  }


  public RemovePages(final String viewId, final int firstPage, final int lastPage) {
    super(viewId);
    this.firstPage = firstPage;
    this.lastPage = lastPage;
  }


  @Override
  protected void doIt(DocBuilderDocument doc) {    
    doc.removePages(firstPage, lastPage);
  }


  @Override
  protected void addJSONData(StringBuilder sb) {

    sb.append("{");

    // Output is one object: firstPage, lastPage, viewId, then the type "RemovePages".
    sb.append("\"firstPage\":").append(firstPage).append(",").append("\"lastPage\":").append(lastPage).append(",");

    super.addJSONData(sb);
    sb.append(",").append("\"type\":\"").append(RemovePages.class.getSimpleName()).append("\"").append("}");
  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + firstPage;
    result = prime * result + lastPage;
    return result;
  }


  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // The base check compares viewId and accepts any AbstractDocumentAction, so the type test
    // after it is what rejects other actions.
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof RemovePages)) {
      return false;
    }
    final RemovePages other = (RemovePages) obj;
    if (firstPage != other.firstPage) {
      return false;
    }
    if (lastPage != other.lastPage) {
      return false;
    }
    return true;
  }

}
