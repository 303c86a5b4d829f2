/*
 * Clears the overridden annotations on each page of an inclusive range in one view; firstPage and
 * lastPage join viewId in equality, hashing and JSON.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.DocBuilderPage;

public class RemoveAnnotations extends AbstractDocumentAction {


  int firstPage;
  int lastPage;

  public RemoveAnnotations(final String viewId, final int firstPage, final int lastPage) {

    super(viewId);
    this.firstPage = firstPage;
    this.lastPage = lastPage;
  }


  public RemoveAnnotations() {

    ;
  }


  @Override
  protected void doIt(DocBuilderDocument doc) {

    // Inclusive on both ends, so 2 to 4 visits three pages; if lastPage is below firstPage nothing
    // happens, and null pages are skipped.
    for (int i = firstPage; i <= lastPage; i++) {
      // The cast throws ClassCastException if getPage returns anything other than a
      // DocBuilderPage.
      final DocBuilderPage page = (DocBuilderPage) doc.getPage(i);
      if (page != null) {
        // An empty string, not null, is stored as the override.
        page.setOverriddenAnnotations("");
      }
    }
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
  protected void addJSONData(StringBuilder sb) {

    sb.append("{");

    // Page fields come first, then viewId, then the type, all in one object.
    sb.append("\"firstPage\":").append(firstPage).append(",").append("\"lastPage\":").append(lastPage).append(",");

    super.addJSONData(sb);
    sb.append(",").append("\"type\":\"").append(RemoveAnnotations.class.getSimpleName()).append("\"").append("}");
  }


  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof RemoveAnnotations)) {
      return false;
    }
    final RemoveAnnotations other = (RemoveAnnotations) obj;
    if (firstPage != other.firstPage) {
      return false;
    }
    if (lastPage != other.lastPage) {
      return false;
    }
    return true;
  }


}
